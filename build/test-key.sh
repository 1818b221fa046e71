#!/bin/bash
# The self-signed key of the CRM stand-in (stubs/crm), for the host names that the app uses;
# the test JVM trusts it through surefire's argLine.
set -e
[ -f "$1" ] && exit 0
mkdir -p "$(dirname "$1")"
keytool -genkeypair -alias crm -keyalg RSA -keysize 2048 -validity 3650 -dname CN=crm.example \
    -ext SAN=dns:crm.example,dns:www.crm.example,dns:crm-server.example,dns:portal.example \
    -keystore "$1" -storetype PKCS12 -storepass changeit -keypass changeit
