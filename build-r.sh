#!/bin/sh
# Puts the AARs' classes on the class path and builds R, the resource apk and its assets with Debian's aapt.
# Usage: build-r.sh <build directory>   (run by Maven in generate-sources)
set -e
T="$1"
cd "$(dirname "$0")"
rm -rf "$T/aar"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
RES=""
PKGS="com.fenvevo.merchant"
for scope in main test; do
  dest="$T/classes"
  [ "$scope" = test ] && dest="$T/test-classes"
  for f in "$T"/aar-files/$scope/*.aar; do
    [ -e "$f" ] || continue
    d="$T/aar/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
    for j in "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d "$dest"
    done
    if [ "$scope" = main ] && [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
      # aapt v1 wants the long form of id items
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
      RES="$RES -S $d/res"
      PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $RES -A src/main/assets \
  -J "$T/generated-sources/r" -F "$T/app.ap_" --extra-packages "$PKGS"
