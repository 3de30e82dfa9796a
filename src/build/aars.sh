#!/bin/sh
# Unpacks the AAR dependencies that Maven copied to target/aars, puts their classes into
# target/classes and packs every resource with aapt: R.java for the app and each library, and
# target/resources.ap_ for Robolectric.
set -e
cd target
for aar in aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
done
res=""
packages=""
for dir in aar/*; do
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -A ../src/main/assets $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages "${packages#:}"
# The stand-in web server's certificate, valid for every name in stubs/hosts; runs trust it.
if [ ! -f stubs.jks ]; then
    names=$(sed -n 's/^127\.0\.0\.1[[:space:]]\{1,\}\([^[:space:]]*\).*/dns:\1/p' ../stubs/hosts | paste -sd, -)
    keytool -genkeypair -keystore stubs.jks -storepass changeit -keypass changeit -alias stubs -keyalg RSA \
        -keysize 2048 -validity 3650 -dname CN=stubs -ext "SAN=$names" >/dev/null 2>&1
fi
