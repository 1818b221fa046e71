#!/bin/bash
# Unpacks the AARs that Maven copied (Maven puts no AAR on a class path): their classes go to
# target/classes (test-only AARs to target/test-classes), their res/ is linked with the app's by
# Debian's aapt, which writes R for the app and for each library package.
set -e
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar-x"
res=()
pkgs=()
unpack() {
    local d="$T/aar-x/$(basename "$1" .aar)"
    rm -rf "$d" && mkdir -p "$d"
    (cd "$d" && jar xf "$1")
    if [ -f "$d/classes.jar" ]; then (cd "$2" && jar xf "$d/classes.jar"); fi
    rm -rf "$2/META-INF"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # Debian's aapt 1 refuses the short <id name="x"/> form
        find "$d/res" -path '*/values*' -name '*.xml' -exec \
            sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
}
for aar in "$T"/aar/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar-test/*.aar; do
    [ -f "$T/aar/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J "$T/generated-sources/r" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$FRAMEWORK" \
    -F "$T/resources.ap_"
