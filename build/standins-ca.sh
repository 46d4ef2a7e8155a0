#!/usr/bin/env bash
# Build step for the stand-ins (stubs/): makes their own certificate authority with keytool.
# ca.p12 holds the CA's key, from which the stand-ins sign their servers' certificates;
# truststore.p12 holds only the CA's certificate and is the JVM's trust store in the tests
# (-Djavax.net.ssl.trustStore in surefire's argLine). Made once per target/ folder.
set -euo pipefail
dir="$1"; keytool="$2"; pass=standins
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
"$keytool" -genkeypair -alias ca -keyalg EC -groupname secp256r1 -sigalg SHA256withECDSA \
  -dname "CN=Welmevio stand-ins CA" -ext bc:c -ext ku:c=keyCertSign,cRLSign -validity 3650 \
  -storetype PKCS12 -keystore "$dir/ca.p12" -storepass "$pass" -keypass "$pass"
"$keytool" -exportcert -rfc -alias ca -keystore "$dir/ca.p12" -storepass "$pass" -file "$dir/ca.pem"
"$keytool" -importcert -noprompt -alias standins-ca -file "$dir/ca.pem" \
  -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass "$pass"
