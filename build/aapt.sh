#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied to BUILD/aar/<scope>
# (classes.jar and libs/*.jar into BUILD/classes or BUILD/test-classes), then runs Debian's aapt once over the
# app's and the AARs' resources and assets: R.java for the app and every library package that reads its own R
# (BUILD/generated-sources/r) and the resources package Robolectric loads (BUILD/resources.ap_).
# Usage: build/aapt.sh BUILD_DIR   (run from the project folder)
set -euo pipefail
B=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # scope, class folder
  mkdir -p "$2" "$B/aar-unpacked/$1"
  for aar in "$B/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    stamp="$B/aar-unpacked/$1/$(basename "$aar")"
    if [ "$stamp" -nt "$aar" ]; then continue; fi
    tmp=$(mktemp -d)
    unzip -q -o "$aar" classes.jar 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    rm -rf "$tmp"
    touch "$stamp"
  done
}
unpack compile "$B/classes"
unpack test "$B/test-classes"

# The AARs' res folders are used from copies, mended for the API 29 framework that aapt links against:
# android:lStar is unknown there (a local attr takes its place, giving the same R field name), and
# aapt refuses the <id name="x"/> shorthand.
LIBS=$B/aar-res
rm -rf "$LIBS" "$B/assets" "$B/generated-sources/r" "$B/manifest"
mkdir -p "$LIBS" "$B/assets" "$B/generated-sources/r" "$B/manifest"
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$B/assets/"; fi
res_args=()
packages=()
for aar in "$B"/aar/compile/*.aar; do
  dir=$LIBS/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -q -o "$aar" AndroidManifest.xml R.txt 'res/*' 'assets/*' -d "$dir" 2>/dev/null || true
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$B/assets/"; fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"); fi
  if [ -n "$(find "$dir/res" -name '*.xml' 2>/dev/null | head -1)" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' \
      -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
done

# foregroundServiceType="specialUse" (API 34) is unknown to the API 29 framework: aapt gets a copy without it.
# Robolectric reads src/main/AndroidManifest.xml itself (test_config.properties).
sed '/android:foregroundServiceType=/d' src/main/AndroidManifest.xml > "$B/manifest/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay \
  -M "$B/manifest/AndroidManifest.xml" \
  -S src/main/res "${res_args[@]}" \
  -A "$B/assets" \
  -I "$FRAMEWORK" \
  -J "$B/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$B/resources.ap_"
