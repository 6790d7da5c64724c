#!/usr/bin/env bash
# Test certificates for the middleware stand-in and the library's certificate logins, made with
# the JDK's keytool: a CA (ca.crt), server.p12 for the stand-in, and the client keystores
# client.p12 (third-party type "3") and client-internal.p12 (the internal type that
# JAComm.connect accepts). Every keystore's password is "changeit".
# Usage: certs.sh DIR
set -e
mkdir -p "$1"
cd "$1"
rm -f ca.p12 ca.crt server.p12 client.p12 client-internal.p12
pw=changeit
k() { "${JAVA_HOME:+$JAVA_HOME/bin/}keytool" -storetype PKCS12 -storepass $pw "$@"; }
# the Netscape comment extension holding TEXT as a DER IA5String, in keytool's hex form
comment() { printf '2.16.840.1.113730.1.13=16%02x' ${#1}; printf %s "$1" | od -An -tx1 | tr -d ' \n'; }

k -genkeypair -keystore ca.p12 -alias ca -keyalg RSA -keysize 2048 -dname "CN=Test CA" -ext bc:c -validity 36500
k -exportcert -keystore ca.p12 -alias ca -rfc -file ca.crt

# issue NAME DNAME KEYSIZE [GENCERT OPTION...]: a key in NAME.p12, signed by the CA, its chain holding the CA
issue() {
	local name=$1 dname=$2 size=$3
	shift 3
	k -genkeypair -keystore $name.p12 -alias $name -keyalg RSA -keysize $size -dname "$dname" -validity 36500
	k -certreq -keystore $name.p12 -alias $name -file $name.csr
	k -gencert -keystore ca.p12 -alias ca -infile $name.csr -outfile $name.crt -validity 36500 "$@"
	k -importcert -noprompt -keystore $name.p12 -alias ca -file ca.crt
	k -importcert -keystore $name.p12 -alias $name -file $name.crt
	rm $name.csr $name.crt
}
issue server CN=localhost 2048
issue client CN=japp 1024 -ext "$(comment 3)"
issue client-internal CN=japp 1024 -ext "$(comment apexsoft)"
