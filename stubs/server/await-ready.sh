#!/usr/bin/env bash
# Waits until the web-services stand-in (WebServices.java) answers on 127.0.0.1, so tests do not start
# before it. Usage: await-ready.sh [seconds, default 60] [http port, default 80]
set -uo pipefail
limit="${1:-60}"
port="${2:-80}"
probe='exec 3<>"/dev/tcp/127.0.0.1/$0" || exit 1
printf "GET /__stand-in__/ping HTTP/1.0\r\nHost: localhost\r\n\r\n" >&3
grep -q "WebServices stand-in" <&3'
for ((i = 0; i < limit * 4; i++)); do
  if timeout 3 bash -c "$probe" "$port" 2>/dev/null; then
    echo "await-ready: stand-in is serving on 127.0.0.1:$port"
    exit 0
  fi
  sleep 0.25
done
echo "await-ready: no stand-in on 127.0.0.1:$port after ${limit}s" >&2
exit 1
