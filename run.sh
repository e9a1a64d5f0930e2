#!/bin/bash
# Starts the game in MicroEmulator's Swing window (the "Large device" skin, 240x320 screen).
# Builds it first if the JAR is missing. Without a display, run it as: xvfb-run ./run.sh
# The game's JAR and its JAD (for getAppProperty) are given apart, so the MIDlet starts at once
# instead of in MicroEmulator's launcher list. Extra MicroEmulator options may be passed as arguments.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f target/gloftmtos.jar ] || [ ! -f target/gloftmtos.jad ] || [ ! -f target/emulator/microemulator.jar ]; then
  mvn -q package -DskipTests
fi
exec java -cp target/emulator/microemulator.jar:target/emulator/microemu-device-large.jar \
  org.microemu.app.Main --device org/microemu/device/large/device.xml \
  --appclasspath target/gloftmtos.jar --propertiesjad target/gloftmtos.jad "$@" GloftMTOS
