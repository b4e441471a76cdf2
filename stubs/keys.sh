#!/usr/bin/env bash
# Stand-in for the site's server: makes its key pair (target/site-key.p12) and a trust store with its
# certificate (target/site-trust.p12), both with the password given as $1. Nothing of it is committed.
set -euo pipefail
cd "$(dirname "$0")/../target"
[ -f site-trust.p12 ] && exit 0
rm -f site-key.p12 site.crt
keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname CN=xy.site.example \
    -ext SAN=dns:xy.site.example -storetype PKCS12 -keystore site-key.p12 -storepass "$1" -keypass "$1"
keytool -exportcert -alias site -keystore site-key.p12 -storepass "$1" -file site.crt
keytool -importcert -noprompt -alias site -file site.crt -storetype PKCS12 -keystore site-trust.p12 -storepass "$1"
