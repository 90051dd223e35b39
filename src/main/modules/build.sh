#!/bin/sh
# Builds the modular JARs that Conveyor links into JVM apps: install/launchers/launcher.jar and control.jar
# (app.dir points at install/). Needs a JDK 11 or later.
set -eu
cd "$(dirname "$0")"
out=../../../install/launchers
mkdir -p "$out"
for m in hydraulic.conveyor.launcher:launcher dev.hydraulic.conveyor.control:control; do
    module=${m%%:*}; jar=${m#*:}
    tmp=$(mktemp -d)
    javac --release 11 -d "$tmp" $(find "$module" -name '*.java')
    rm -f "$out/$jar.jar"
    jar --create --file "$out/$jar.jar" --date=2020-01-01T00:00:00Z -C "$tmp" .
    rm -rf "$tmp"
done
