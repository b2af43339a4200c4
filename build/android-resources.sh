#!/usr/bin/env bash
# Android resource step of the Maven build (pom.xml, phase generate-sources).
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go onto the
# class path (target/classes), their res/ is linked by Debian's aapt together with the app's and
# Capacitor's res/ into one resource apk, with one R per library package. Robolectric finds that
# apk through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
t=$root/target
cap=$root/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/assets" "$t/classes" "$t/generated-sources/r" "$t/generated-test-resources/com/android/tools"

res_dirs=(-S "$root/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  x=$t/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$t/classes"
  done
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # aapt v1 knows neither <id name=".."/> nor android:lStar (API 31).
    find "$x/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#android:lStar#lStar#g' {} +
    res_dirs+=(-S "$x/res")
  fi
  if [ -s "$x/R.txt" ]; then
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  fi
done

cp -r "$cap/assets/." "$t/assets/"
cp -r "$root/src/main/assets/." "$t/assets/"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" "${res_dirs[@]}" \
  -A "$t/assets" --extra-packages "$packages" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's own R is src/main/java/com/alberex/messenger/R.java.
rm -rf "$t/generated-sources/r/com/alberex"

cat > "$t/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.alberex.messenger
PROPS
