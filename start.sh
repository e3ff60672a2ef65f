#!/bin/bash
# Starts the stand-in map server on 127.0.0.1:18080 and the MIDlet in MicroEmulator's window
# (on Xvfb :99 when there is no display). Pids in target/*.pid, logs in target/*.log; ./stop.sh ends them.
# Arguments go to the stand-in (its settings, e.g. ./start.sh --latest 2.0.0 --expiry 2020-01-01).
# DEVICE chooses MicroEmulator's device (default: the large one), e.g.
# DEVICE=org/microemu/device/default/keypad.xml ./start.sh for a keypad phone without a pointer.
set -e
cd "$(dirname "$0")"
T=$PWD/target
mvn -B -q test-compile
[ -s "$T/cp.txt" ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile="$T/cp.txt" -Dmdep.includeScope=test
CP=$(cat "$T/cp.txt"):$T/classes:$T/test-classes
if [ -f "$T/test-classes/stubs/MapServer.class" ]; then
    java -cp "$CP" stubs.MapServer --port 18080 "$@" > "$T/mapserver.log" 2>&1 &
    echo $! > "$T/mapserver.pid"
fi
if [ -z "$DISPLAY" ]; then
    export DISPLAY=:99
    if ! xdpyinfo > /dev/null 2>&1; then
        Xvfb :99 -screen 0 1024x768x24 > "$T/xvfb.log" 2>&1 &
        echo $! > "$T/xvfb.pid"
        for i in $(seq 50); do xdpyinfo > /dev/null 2>&1 && break; sleep 0.1; done
    fi
fi
# user.home keeps the emulator's config, record stores and JSR-75 roots in target/emuhome
java -Duser.home="$T/emuhome" -cp "$CP" launch.HostLauncher \
    --device "${DEVICE:-org/microemu/device/large/device.xml}" --impl org.microemu.cldc.file.FileSystem \
    com.google.googlenav.GoogleNav --propertiesjad "$PWD/GoogleNav.jad" > "$T/emulator.log" 2>&1 &
echo $! > "$T/emulator.pid"
for i in $(seq 100); do
    xdotool search --name '^MicroEmulator' > /dev/null 2>&1 && break; sleep 0.2
done
sleep 1
# no window manager under Xvfb: one click on the menu bar gives the window the keyboard focus
xdotool mousemove 60 10 click 1 key Escape 2> /dev/null || true
echo "emulator pid $(cat "$T/emulator.pid") on DISPLAY=$DISPLAY; log target/emulator.log"
