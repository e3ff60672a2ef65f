#!/bin/bash
# Sends keys to the running emulator, then saves a screenshot.
# F1/F2 = left/right soft key, Return = select, Up/Down/Left/Right, 0..9, asterisk, numbersign, BackSpace.
# usage: ./keys.sh out.png key...
export DISPLAY=${DISPLAY:-:99}
OUT=$1; shift
for k in "$@"; do xdotool key "$k"; sleep 0.3; done
sleep 0.7
import -window root "$OUT"
echo "$OUT"
