#!/usr/bin/env bash
# Makes the key of the numbers server stand-in (stubs/server): a self-signed certificate naming
# every host in stubs/server/hosts, in <folder>/keystore.p12, and a trust store holding that
# certificate, in <folder>/truststore.p12 (both with password changeit), plus the certificate
# as <folder>/numbers.pem for curl. Old files are replaced. Usage: make-cert.sh <folder>
set -euo pipefail
out="${1:?usage: make-cert.sh <folder>}"
here="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$out"
rm -f "$out/keystore.p12" "$out/truststore.p12" "$out/numbers.pem"

san="ip:127.0.0.1"
for host in $(awk '!/^[[:space:]]*#/ { for (i = 2; i <= NF; i++) print $i }' "$here/hosts" | sort -u); do
  san="$san,dns:$host"
done

log="$(mktemp)"
trap 'rm -f "$log"' EXIT
run() { "$@" >"$log" 2>&1 || { cat "$log" >&2; exit 1; }; }
run keytool -genkeypair -alias numbers -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=www.numbers-host.example, O=numbers server stand-in" -ext "SAN=$san" \
  -storetype PKCS12 -keystore "$out/keystore.p12" -storepass changeit -keypass changeit
run keytool -exportcert -rfc -alias numbers -file "$out/numbers.pem" \
  -storetype PKCS12 -keystore "$out/keystore.p12" -storepass changeit
run keytool -importcert -noprompt -alias numbers -file "$out/numbers.pem" \
  -storetype PKCS12 -keystore "$out/truststore.p12" -storepass changeit
