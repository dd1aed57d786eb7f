#!/bin/bash
# Stops the stand-in node servers started by start.sh (parse.js, s3.js) through their pid files.
# PostgreSQL is left running.
cd "$(dirname "$0")"
for name in parse s3; do
  pid=$(cat "run/$name.pid" 2>/dev/null) || continue
  if grep -qs "$name.js" "/proc/$pid/cmdline"; then
    kill "$pid" && echo "stopped $name (pid $pid)"
  fi
  rm -f "run/$name.pid"
done
exit 0
