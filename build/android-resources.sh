#!/usr/bin/env bash
# Run by pom.xml (generate-sources): unpacks the androidx AARs that Maven copied into target/aar
# and target/test-aar, links the app's, Capacitor's and the AARs' res with Debian's aapt into
# target/app.apk (the resource apk that Robolectric loads), generates the R classes that
# Capacitor's and androidx's classes read, and writes Robolectric's test_config.properties.
# The R classes of golf.activitee.app and androidx.viewpager are committed and not generated.
set -euo pipefail
capacitor="$1"
t="$PWD/target"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-unpacked" "$t/assets" "$t/lstar" "$t/generated-sources/aapt"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes/com/android/tools" "$t/assets" \
  "$t/lstar/res/values" "$t/generated-sources/aapt"

# Each AAR's classes go to the class path: main AARs into target/classes, the tests' into
# target/test-classes.
resources=()
for aar in "$t"/aar/*.aar "$t"/test-aar/*.aar; do
  [ -e "$aar" ] || continue
  dir="$t/aar-unpacked/$(basename "$aar" .aar)"
  unzip -qq -o "$aar" -d "$dir"
  classes="$t/classes"
  case "$aar" in "$t"/test-aar/*) classes="$t/test-classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # unzip's 11: the jar holds nothing beside META-INF.
    if [ -e "$jar" ]; then unzip -qq -o "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither <id name="x"/> in values nor the API 30+ attributes of -v30 and up.
    rm -rf "$dir"/res/*-v3[0-9]*
    find "$dir/res" -path '*/values*/*.xml' -exec \
      sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    resources+=(-S "$dir/res")
  fi
done

# android:lStar (API 31), which androidx.core's ColorStateListItem names, pinned to its id in
# android-all 15, as a second framework apk.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$t/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$t/lstar/res/values/attrs.xml"
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I "$framework" \
  -F "$t/lstar.apk"
# Past API 29, framework-res.apk ends before lStar's entry: aapt warns of it for every use.
quiet() { "$@" 2>&1 | { grep -vE 'entryCount|entry count' || true; }; }

cp -r "$capacitor"/assets/. src/main/assets/. "$t/assets/"
# The app's res goes first: with --auto-add-overlay the earlier folder wins.
quiet aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$capacitor/res" "${resources[@]}" -A "$t/assets" \
  -I "$framework" -I "$t/lstar.apk" -F "$t/app.apk" -m -J "$t/generated-sources/aapt" \
  --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.biometric:androidx.coordinatorlayout:androidx.core:androidx.core.splashscreen:androidx.core.viewtree:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.navigationevent:androidx.savedstate:androidx.startup

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$t/app.apk" "$PWD/src/main/AndroidManifest.xml" \
  > "$t/test-classes/com/android/tools/test_config.properties"
