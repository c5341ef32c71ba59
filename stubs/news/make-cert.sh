#!/bin/sh
# Stand-in for the news portals' TLS: (re)creates the hosts file that maps the portals' host names to
# 127.0.0.1, a self-signed certificate + key for those names (read by news_server.py) and a Java trust
# store holding that certificate (-Djavax.net.ssl.trustStore=stubs/news/truststore.p12, password priviza).
set -eu
cd "$(dirname "$0")"
NAMES="localhost onet.pl www.onet.pl wiadomosci.onet.pl wp.pl www.wp.pl wiadomosci.wp.pl
 interia.pl www.interia.pl wydarzenia.interia.pl wyborcza.pl www.wyborcza.pl"
{ echo "# Hosts file for -Djdk.net.hosts.file: every name the news stand-in serves is on loopback."
  for n in $NAMES; do echo "127.0.0.1 $n"; done; } > hosts
SAN=$(for n in $NAMES; do printf 'DNS:%s,' "$n"; done)IP:127.0.0.1
rm -f cert.pem key.pem truststore.p12
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -subj "/CN=news stand-in" \
  -addext "subjectAltName=$SAN" -keyout key.pem -out cert.pem 2>/dev/null
keytool -importcert -noprompt -alias news-stand-in -file cert.pem -keystore truststore.p12 \
  -storetype PKCS12 -storepass priviza >/dev/null 2>&1
