#!/bin/bash
# Installs what a clean machine lacks (Debian's aapt and framework-res.apk, the /etc/hosts line
# that points the CRM host names at the stand-in on this machine), then builds and runs all tests.
set -e
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
grep -q "crm-server.example" /etc/hosts ||
    echo "127.0.0.1 crm.example www.crm.example crm-server.example portal.example" >> /etc/hosts
mvn -B test "$@"
