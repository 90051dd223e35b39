#!/usr/bin/env python3
# Stand-in for libconveyor, the macOS dylib that MacAppTask puts in each app's Contents/Frameworks: writes one without code for each CPU (and Sparkle's, both CPUs in one, into install/mac/Sparkle.framework).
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

def dylib(cputype, cpusubtype, minos, lib="libconveyor"):
    name = pad8(b"@rpath/" + lib.encode() + b".dylib\0")
    id_dylib = struct.pack("<IIIIII", 0xD, 24 + len(name), 24, 1, 0x10000, 0x10000) + name
    build_version = struct.pack("<IIIIII", 0x32, 24, 1, minos, minos, 0)
    cmds = id_dylib + build_version
    header = struct.pack("<IIIIIIII", 0xFEEDFACF, cputype, cpusubtype, 6, 2, len(cmds), 0x85, 0)
    return header + cmds + b"\0" * 64 + b"Conveyor " + lib.encode() + b" stand-in: contains no code.\n"

root = sys.argv[1] if len(sys.argv) > 1 else "src/main/resources"
for cpu, (t, s, minos) in CPUS.items():
    out = os.path.join(root, "launchers", "mac", cpu, "libconveyor")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "wb") as f:
        f.write(bytes(b ^ KEY for b in dylib(t, s, minos)))
    print("wrote", out)

# Sparkle.framework's binary: a fat file with a slice for each CPU (its Info.plist is written by hand).
slices = [dylib(t, s, minos, "Sparkle") for t, s, minos in CPUS.values()]
fat = struct.pack(">II", 0xCAFEBABE, len(slices))
offset = 0x1000
for (t, s, _), sl in zip(CPUS.values(), slices):
    fat += struct.pack(">IIIII", t, s, offset, len(sl), 12)
    offset += 0x1000
with open("install/mac/Sparkle.framework/Sparkle", "wb") as f:
    f.write(b"".join(part.ljust(0x1000, b"\0") for part in [fat] + slices[:-1]) + slices[-1])
print("wrote install/mac/Sparkle.framework/Sparkle")
