#!/usr/bin/env python3
# Stand-in for libconveyor, the macOS dylib that MacAppTask puts in each app's Contents/Frameworks: writes one without code for each CPU.
# The real one starts Sparkle updates; a macOS library can't be built here. Each is a minimal but well-formed
# 64-bit Mach-O dylib with no code: a header, LC_ID_DYLIB and LC_BUILD_VERSION (the minimum macOS version Conveyor
# supports for that CPU, so the app's min-version scan accepts it). The files are stored obfuscated as
# deobfuscateBinary() (hydraulic/conveyor/mac/BinaryObfuscation.kt) expects: every byte XORed with 0x5A.
# Usage: python3 make-libconveyor-standin.py <src/main/resources dir>
import os, struct, sys

KEY = 0x5A
CPUS = {
    # name: (cputype, cpusubtype, minos xxxx.yy.zz)
    "amd64": (0x01000007, 3, (10 << 16) | (14 << 8)),
    "aarch64": (0x0100000C, 0, (11 << 16)),
}

def pad8(b):
    return b + b"\0" * (-len(b) % 8)

def dylib(cputype, cpusubtype, minos):
    name = pad8(b"@rpath/libconveyor.dylib\0")
    id_dylib = struct.pack("<IIIIII", 0xD, 24 + len(name), 24, 1, 0x10000, 0x10000) + name
    build_version = struct.pack("<IIIIII", 0x32, 24, 1, minos, minos, 0)
    cmds = id_dylib + build_version
    header = struct.pack("<IIIIIIII", 0xFEEDFACF, cputype, cpusubtype, 6, 2, len(cmds), 0x85, 0)
    return header + cmds + b"\0" * 64 + b"Conveyor libconveyor stand-in: contains no code.\n"

root = sys.argv[1] if len(sys.argv) > 1 else "src/main/resources"
for cpu, (t, s, minos) in CPUS.items():
    out = os.path.join(root, "launchers", "mac", cpu, "libconveyor")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "wb") as f:
        f.write(bytes(b ^ KEY for b in dylib(t, s, minos)))
    print("wrote", out)
