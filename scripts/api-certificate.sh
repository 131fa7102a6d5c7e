#!/usr/bin/env bash
# Makes the certificate of the API stand-in (stubs/java/com/melnevio/app/api) for the app's fixed hosts, and a
# trust store holding it, which the JVM that runs the app is given.
set -euo pipefail
mkdir -p "$(dirname "$0")/../target" && cd "$(dirname "$0")/../target"
[ -e api-truststore.p12 ] && exit 0
keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.service.example \
  -ext SAN=dns:api.service.example,dns:api.service-es.example -keystore api-keystore.p12 -storetype PKCS12 -storepass melnevio
keytool -exportcert -rfc -alias api -keystore api-keystore.p12 -storepass melnevio -file api.crt
keytool -importcert -noprompt -alias api -file api.crt -keystore api-truststore.p12 -storetype PKCS12 -storepass melnevio
