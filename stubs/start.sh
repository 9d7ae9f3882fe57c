#!/usr/bin/env bash
# Starts the stand-in for the app's servers (server.js) in the background, for tests and the start
# command. Idempotent: makes run/ with a self-signed certificate (run/server.p12), a trust store
# holding only that certificate for the JVM (run/trust.p12, password changeit) and a hosts file for
# -Djdk.net.hosts.file (run/hosts); installs the one npm package when missing; starts node unless it
# already runs (PID in run/server.pid, output in run/server.log); waits until 443 and 1901 answer.
# The SMS codes it "sends" are the lines "mobile code" of run/sms.txt. Stop it with stop.sh.
set -euo pipefail
cd "$(dirname "$0")"
RUN="$PWD/run"; PW=changeit
NAMES="start.example web.example member.example chat.example chat-server.example video-service.example video.service.example"
mkdir -p "$RUN"

if [ ! -f "$RUN/server.p12" ]; then
  rm -f "$RUN/trust.p12" "$RUN/server.crt"
  SAN="DNS:localhost,IP:127.0.0.1"; for n in $NAMES; do SAN="DNS:$n,$SAN"; done
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=web.example \
    -ext "SAN=$SAN" -storetype PKCS12 -keystore "$RUN/server.p12" -storepass $PW -keypass $PW >/dev/null 2>&1
fi
if [ ! -f "$RUN/trust.p12" ]; then
  keytool -exportcert -rfc -alias server -keystore "$RUN/server.p12" -storepass $PW -file "$RUN/server.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stand-in -file "$RUN/server.crt" -storetype PKCS12 \
    -keystore "$RUN/trust.p12" -storepass $PW >/dev/null 2>&1
fi
echo "127.0.0.1 localhost $(hostname) $NAMES" > "$RUN/hosts"

[ -d node_modules/ws ] || npm ci --no-audit --no-fund >/dev/null

if [ -f "$RUN/server.pid" ] && kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then
  echo "stand-in server already running (pid $(cat "$RUN/server.pid"))"
else
  : > "$RUN/sms.txt" # a new server has no codes yet: drop the lines of the last one
  nohup node server.js >>"$RUN/server.log" 2>&1 </dev/null &
  echo $! > "$RUN/server.pid"
fi

# Wait (at most ~30 s) until both ports complete a TLS handshake with the trusted certificate.
node -e '
const tls = require("tls"), fs = require("fs");
const ca = fs.readFileSync(process.argv[1]);
const up = (port) => new Promise((ok) => {
  const s = tls.connect({ host: "127.0.0.1", port, servername: "web.example", ca }, () => { s.end(); ok(true); });
  s.on("error", () => ok(false));
});
(async () => {
  for (let i = 0; i < 60; i++) {
    if ((await up(443)) && (await up(1901))) process.exit(0);
    try { process.kill(+process.argv[2], 0); } catch { break; }
    await new Promise((r) => setTimeout(r, 500));
  }
  console.error("stand-in server did not come up; see stubs/run/server.log"); process.exit(1);
})();' "$RUN/server.crt" "$(cat "$RUN/server.pid")"
echo "stand-in server up (pid $(cat "$RUN/server.pid")): 127.0.0.1:443 and :1901"
