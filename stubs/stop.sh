#!/usr/bin/env bash
# Stops the stand-in server that start.sh started (by the PID in run/server.pid).
cd "$(dirname "$0")"
PIDFILE=run/server.pid
[ -f "$PIDFILE" ] || exit 0
PID=$(cat "$PIDFILE")
if kill -0 "$PID" 2>/dev/null; then
  kill "$PID"
  for _ in $(seq 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
fi
rm -f "$PIDFILE"
