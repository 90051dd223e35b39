#!/bin/sh
# Builds the Linux launchers into src/main/resources/launchers/linux/<cpu>/glibc/launcher, where JVMLauncher finds them.
# Needs gcc for each CPU (on Debian: gcc-x86-64-linux-gnu, gcc-aarch64-linux-gnu) and a JDK for jni.h.
set -eu
cd "$(dirname "$0")"
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
out=../../resources/launchers/linux
for cpu in amd64:x86_64 aarch64:aarch64; do
    name=${cpu%%:*}; triple=${cpu#*:}
    mkdir -p "$out/$name/glibc"
    "$triple-linux-gnu-gcc" -O2 -std=gnu11 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/$name/glibc/launcher" launcher.c -ldl -lpthread -s
done
