#!/bin/bash
# Called by exec-maven-plugin in generate-test-resources: hosts.sh <basedir> <build dir> <keytool>
# Points every host name the app's code uses at this machine, where the backend stand-in listens:
# a hosts file for the JVM (-Djdk.net.hosts.file) and a self-signed certificate for those names,
# used by the stand-in as its key and by the app's JVM as its trust store.
set -euo pipefail
base=$1; out=$2; keytool=$3
names=$(grep -rhoE 'https?://[a-zA-Z0-9.-]+' "$base/src/main/java" | sed 's#.*://##' | sort -u)
echo "127.0.0.1 localhost $(echo $names)" > "$out/hosts"
echo "::1 localhost" >> "$out/hosts"
if [ ! -f "$out/tls/server.p12" ]; then
  mkdir -p "$out/tls"
  san=$(for n in $names localhost; do printf 'dns:%s,' "$n"; done)ip:127.0.0.1
  "$keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$out/tls/server.p12" -storepass changeit -keypass changeit >/dev/null
fi
