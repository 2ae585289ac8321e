#!/usr/bin/env bash
# Makes the TLS material for the web-services stand-in (WebServices.java):
#   <out>/stand-in-keystore.p12    key pair + self-signed certificate, for the server (--keystore)
#   <out>/stand-in-truststore.p12  that certificate alone, for the JVM under test (-Djavax.net.ssl.trustStore)
#   <out>/stand-in.pem             the certificate as PEM, for curl --cacert
# The certificate's SAN lists the HTTPS host names the app uses (plus localhost / 127.0.0.1).
# Usage: make-certs.sh <out-dir> [password, default changeit]
# Existing files are kept (so a running stand-in and the trust store stay in step); pass FORCE=1 to remake.
set -euo pipefail

out="${1:?usage: make-certs.sh <out-dir> [password]}"
pass="${2:-changeit}"
keystore="$out/stand-in-keystore.p12"
truststore="$out/stand-in-truststore.p12"
pem="$out/stand-in.pem"

if [[ "${FORCE:-0}" != 1 && -s "$keystore" && -s "$truststore" && -s "$pem" ]]; then
  echo "make-certs: keeping existing $keystore and $truststore"
  exit 0
fi

mkdir -p "$out"
rm -f "$keystore" "$truststore" "$pem"

keytool -genkeypair -noprompt \
  -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=itunes.apple.com, OU=Test stand-in, O=music-player tests" \
  -ext "SAN=dns:itunes.apple.com,dns:api-v2.hearthis.at,dns:localhost,ip:127.0.0.1" \
  -storetype PKCS12 -keystore "$keystore" -storepass "$pass" -keypass "$pass"

keytool -exportcert -rfc -alias stand-in -keystore "$keystore" -storetype PKCS12 -storepass "$pass" -file "$pem"

keytool -importcert -noprompt -alias stand-in -file "$pem" \
  -storetype PKCS12 -keystore "$truststore" -storepass "$pass"

echo "make-certs: wrote $keystore, $truststore and $pem"
