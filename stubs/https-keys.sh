#!/usr/bin/env bash
# Build-time set-up for the HTTPS stand-in servers in stubs/ (run by the pom before the tests).
# For each host name given it makes the server's self-signed key (<out>/<host>.p12, SAN dns:<host>
# and ip:127.0.0.1, kept once made), and writes <out>/truststore.p12 holding every such certificate
# and <out>/hosts mapping every host to 127.0.0.1. The test JVM reads the last two through
# -Djavax.net.ssl.trustStore and -Djdk.net.hosts.file (surefire argLine), so the app's own URLs
# reach the stand-ins on this machine.
# Usage: bash stubs/https-keys.sh <out dir> <host>...
set -euo pipefail
out=$1; shift
pass=changeit
mkdir -p "$out"
rm -f "$out/truststore.p12"
printf '127.0.0.1 localhost\n' > "$out/hosts.new"
for host in "$@"; do
  if [ ! -f "$out/$host.p12" ]; then
    keytool -genkeypair -noprompt -keystore "$out/$host.p12" -storetype PKCS12 -storepass "$pass" \
      -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$host" -ext "SAN=dns:$host,ip:127.0.0.1"
  fi
  keytool -exportcert -rfc -keystore "$out/$host.p12" -storepass "$pass" -alias server -file "$out/$host.pem"
  keytool -importcert -noprompt -keystore "$out/truststore.p12" -storetype PKCS12 -storepass "$pass" \
    -alias "$host" -file "$out/$host.pem"
  printf '127.0.0.1 %s\n' "$host" >> "$out/hosts.new"
done
mv "$out/hosts.new" "$out/hosts"
