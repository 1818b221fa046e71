#!/bin/bash
# Test data made at build time: the self-signed key of the CRM stand-in (stubs/crm) for the host
# names that the app uses, which the test JVM trusts through surefire's argLine; and update APKs
# for the updater's tests, linked by Debian's aapt from the app's own manifest.
set -e
mkdir -p target/apk
if [ ! -f "$1" ]; then
    keytool -genkeypair -alias crm -keyalg RSA -keysize 2048 -validity 3650 -dname CN=crm.example \
        -ext SAN=dns:crm.example,dns:www.crm.example,dns:crm-server.example,dns:portal.example \
        -keystore "$1" -storetype PKCS12 -storepass changeit -keypass changeit
fi
apk() { # name, version code, aapt options
    sed "s/android:versionCode=\"[0-9]*\"/android:versionCode=\"$2\"/" src/main/AndroidManifest.xml \
        > target/apk/AndroidManifest.xml
    aapt package -f -M target/apk/AndroidManifest.xml -S src/main/res \
        -I /usr/share/android-framework-res/framework-res.apk -F "target/apk/$1" "${@:3}"
}
apk newer.apk 2
apk other.apk 5 --rename-manifest-package com.other.app
