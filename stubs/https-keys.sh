#!/usr/bin/env bash
# Build-time set-up for the HTTPS stand-in servers in stubs/ (the pom runs it before the tests).
# Makes one self-signed server key, <out>/server.p12 (PKCS12, password changeit; SAN: each host
# given and ip:127.0.0.1; made again only when the host list changes), <out>/truststore.p12
# holding its certificate, and <out>/hosts mapping each host to 127.0.0.1. The test JVM reads the
# last two through -Djavax.net.ssl.trustStore and -Djdk.net.hosts.file (surefire argLine), so the
# app's own URLs reach the stand-ins on this machine. Every stand-in server uses server.p12.
# Usage: bash stubs/https-keys.sh <out dir> <host>...
set -euo pipefail
out=$1; shift
pass=changeit
san="ip:127.0.0.1"
for host in "$@"; do san="dns:$host,$san"; done
mkdir -p "$out"
if [ ! -f "$out/server.p12" ] || [ "$(cat "$out/server.san" 2>/dev/null)" != "$san" ]; then
  rm -f "$out/server.p12" "$out/truststore.p12"
  keytool -genkeypair -noprompt -keystore "$out/server.p12" -storetype PKCS12 -storepass "$pass" \
    -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=${1:-localhost}" -ext "SAN=$san"
  keytool -exportcert -rfc -keystore "$out/server.p12" -storepass "$pass" -alias server -file "$out/server.pem"
  keytool -importcert -noprompt -keystore "$out/truststore.p12" -storetype PKCS12 -storepass "$pass" \
    -alias stand-ins -file "$out/server.pem"
  printf '%s\n' "$san" > "$out/server.san"
fi
{ printf '127.0.0.1 localhost\n'; for host in "$@"; do printf '127.0.0.1 %s\n' "$host"; done; } > "$out/hosts"
