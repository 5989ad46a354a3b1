#!/bin/sh
# Build step (pom.xml, generate-sources): unpacks the AARs' classes and resources into the build,
# then makes R with Debian's aapt. $1 = the build folder.
set -e
T="$1"
mkdir -p "$T/classes" "$T/generated-sources/r"
for a in "$T"/aar/*.aar; do
  d="${a%.aar}"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "$a")
    if [ -f "$d/classes.jar" ]; then (cd "$T/classes" && jar xf "$d/classes.jar"); fi
  fi
done
rm -rf "$T/classes/META-INF"
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.recyclerview \
  -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$T/aar/com.android.support.recyclerview-v7/res" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
