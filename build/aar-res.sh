#!/bin/bash
# Called by pom.xml (generate-sources): unpacks the AARs in target/aars into target/classes,
# rewrites their resources for aapt v1, runs aapt (R.java + target/resources.ap_) and writes
# Robolectric's test_config.properties. See build-notes.md, "aapt v1 and library resources".
set -e
cd "$(dirname "$0")/.."
T=$PWD/target R=$PWD/target/generated-sources/r
rm -rf "$T/aar" "$R"; mkdir -p "$T/aar" "$T/classes" "$R" "$T/test-classes/com/android/tools"
S=() P=()
for a in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$T/classes"; done
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -aq "${p//.//}/R\\$" && P+=("$p")
  [ -d "$d/res" ] || continue
  S+=(-S "$d/res")
  rm -rf "$d"/res/*-v3[1-9] "$d"/res/*-v[4-9][0-9]
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' {} +
  find "$d/res" -path '*/values*' -prune -o -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
done
aapt package -f -m --auto-add-overlay --min-sdk-version 26 --target-sdk-version 34 \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J "$R" -F "$T/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.valbetia.admin\n' \
  "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
