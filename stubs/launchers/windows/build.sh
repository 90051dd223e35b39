#!/bin/bash
# Stand-in for Conveyor's Windows launchers: builds launcher.exe (amd64, aarch64) and MSIXInstallStub.exe (amd64) into src/main/resources/launchers/windows/<cpu>/.
# It uses clang and lld (Debian: apt-get install clang-14 lld-14, which bring
# llvm-rc and llvm-dlltool). No C library or Windows SDK is needed: win32.h declares what the programs call, and the
# import libraries are made from the .def files. The JDK's include/jni.h is used for the JNI declarations.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$(cd "$here/../../.." && pwd)/src/main/resources/launchers/windows
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
v=${LLVM_VERSION:-14}
build=$(mktemp -d)
trap 'rm -rf "$build"' EXIT

# The 16 KiB slots Conveyor patches: the token, then "+-------" repeated and cut to length (as patchBinary expects).
python3 - "$build" <<'PY'
import sys, struct, zlib
build = sys.argv[1]
def slot(token, size=16384):
    s = token
    while len(s) < size - 8: s += "+-------"
    return s + "+-------"[:size - len(s)]
for name, token in [("launcher", "BURNED_IN_DATA 126fc1c4b3158f8597fb902a2820cd154dba343403648f4038277c79f8345e70"),
                    ("msix-install-stub", "BURNED_IN_DATA F9C74507-94B5-4686-836C-B1958AC34633")]:
    with open(f"{build}/burned_in_{name}.h", "w") as f:
        f.write(f'volatile char burned_in_data[16384] = "{slot(token)}";\n')
# Placeholder logos (1x1 PNGs), replaced by Conveyor.
def png():
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 1, 1, 8, 6, 0, 0, 0)) + \
        chunk(b"IDAT", zlib.compress(b"\x00\x00\x00\x00\x00")) + chunk(b"IEND", b"")
for size in (64, 128):
    open(f"{build}/logo-{size}.png", "wb").write(png())
PY

build_exe() {  # cpu triple dlltool-machine source output
    local cpu=$1 triple=$2 machine=$3 source=$4 output=$5
    local obj=$build/$cpu-$source
    for lib in kernel32 shell32 user32; do
        "llvm-dlltool-$v" -m "$machine" -d "$here/$lib.def" -l "$build/$cpu-$lib.lib"
    done
    "clang-$v" --target="$triple" -O2 -ffreestanding -fno-builtin -fno-stack-protector -Wall -Wno-unused-function \
        -I"$here/include" -I"$build" -I"$java_home/include" -c "$here/$source.c" -o "$obj.o"
    "llvm-rc-$v" /no-preprocess /I "$here" /I "$build" /FO "$obj.res" "$here/$source.rc"
    mkdir -p "$out/$cpu"
    "lld-link-$v" /nologo /entry:start /subsystem:windows /nodefaultlib /dynamicbase /Brepro /out:"$out/$cpu/$output" \
        "$obj.o" "$obj.res" "$build/$cpu-kernel32.lib" "$build/$cpu-shell32.lib" "$build/$cpu-user32.lib"
}

build_exe amd64 x86_64-pc-windows-msvc i386:x86-64 launcher launcher.exe
build_exe aarch64 aarch64-pc-windows-msvc arm64 launcher launcher.exe
build_exe amd64 x86_64-pc-windows-msvc i386:x86-64 msix-install-stub MSIXInstallStub.exe
ls -l "$out"/*/*.exe
