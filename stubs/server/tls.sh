#!/usr/bin/env bash
# TLS wiring for the stand-in server (server.py), made in <outdir> when absent; nothing here is committed:
#   cert.pem, key.pem  self-signed, subjectAltName = every host the app calls
#   trust.jks          Java trust store with that certificate (password "changeit")
#   hosts              "127.0.0.1 host…" for the test JVM's -Djdk.net.hosts.file
set -eu
out=${1:?usage: tls.sh <outdir>}
HOSTS="chat.company.example tongdai.company.example portal.example chat.appserver.example chat.kivo.example
 chat.acmeweb.example chat.example updates.example app-updates.example pbx.example"
mkdir -p "$out"
for h in $HOSTS; do   # a certificate missing a host is made again
  openssl x509 -in "$out/cert.pem" -noout -ext subjectAltName 2>/dev/null | grep -q "DNS:$h\b" || rm -f "$out/cert.pem"
done
if [ ! -s "$out/cert.pem" ] || [ ! -s "$out/key.pem" ]; then
  san=$(printf 'DNS:%s,' $HOSTS)
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=hvsc stand-in server" \
    -addext "subjectAltName=${san%,}" -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
  rm -f "$out/trust.jks"
fi
[ -s "$out/trust.jks" ] || keytool -importcert -noprompt -alias hvsc-stub -file "$out/cert.pem" \
  -keystore "$out/trust.jks" -storetype JKS -storepass changeit >/dev/null
# localhost and this machine's name too: with a hosts file the JVM resolves no other name.
echo "127.0.0.1 localhost $(hostname) "$HOSTS > "$out/hosts"
