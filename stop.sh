#!/bin/bash
# Stops what ./start.sh started (emulator, stand-in server, Xvfb), by the pids in target/*.pid.
cd "$(dirname "$0")"
for name in emulator mapserver xvfb; do
    f=target/$name.pid
    [ -f "$f" ] || continue
    pid=$(cat "$f")
    if kill "$pid" 2> /dev/null; then
        for i in $(seq 50); do kill -0 "$pid" 2> /dev/null || break; sleep 0.1; done
        kill -0 "$pid" 2> /dev/null && kill -9 "$pid"
        echo "stopped $name ($pid)"
    fi
    rm -f "$f"
done
