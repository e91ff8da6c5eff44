#!/usr/bin/env bash
# Starts the player: the backend stand-in on 127.0.0.1 and the app in its Robolectric host.
# Usage: scripts/start.sh [seconds]   (no seconds: until stopped; taps on stdin: tap <view id name>)
# USB=<folder> mounts that folder as a USB stick; CERT=<certificate .der> is the installed app's signer.
# STATE (default ./state) keeps the app's storage, the backend's data and screen.png; PORT, default 8765.
set -euo pipefail
cd "$(dirname "$0")/.."
STATE=${STATE:-$PWD/state}; PORT=${PORT:-8765}
mkdir -p "$STATE"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/host.cp >&2
python3 stubs/backend.py --port "$PORT" --data "$STATE/backend" &
BACKEND=$!
trap 'kill $BACKEND 2>/dev/null' EXIT
PATH="$PWD/stubs/bin:$PATH" java -Drobolectric.usePreinstrumentedJars=false -Xmx3g \
  -Dhost.state="$STATE" -Dhost.backend="http://127.0.0.1:$PORT" -Dhost.seconds="${1:-0}" -Dhost.usb="${USB:-}" -Dhost.cert="${CERT:-}" \
  -cp "target/test-classes:target/classes:$(cat target/host.cp)" com.welbevia.player.host.HostMain
