#!/usr/bin/env bash
# Builds the game and opens it in MicroEmulator's window (under Xvfb where there is no display).
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="$(cat target/classpath.txt):target/classes:emulator"
run=(java -cp "$cp" org.microemu.app.Main --device org/microemu/device/default/motorola.xml GameMidlet)
if [ -z "$DISPLAY" ]; then
  exec xvfb-run -a -s "-screen 0 640x480x24" "${run[@]}"
fi
exec "${run[@]}"
