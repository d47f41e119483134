#!/usr/bin/env bash
# The start command: starts the server stand-in (stubs/server) on a free localhost port, points the app at it
# through its "site" setting, launches MainActivity under Robolectric and prints the start screen, then stops.
set -euo pipefail
cd "$(dirname "$0")/.."
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
python3 stubs/server/server.py "$port" &
server=$!
trap 'kill $server' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
mvn -q -B -Dstyle.color=never test -Dtest=StartScreenLauncher -Dsite="localhost:$port" 2>&1 | grep -v -e 'Robolectric] WARN' -e '^Invalid ID'
