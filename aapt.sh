#!/usr/bin/env bash
# Unpacks the support library AARs into the class path and makes R and target/resources.ap_ with aapt.
# $1 = the target folder; run from the project root.
set -e
t=$1; S=(); P=()
for a in "$t"/aar/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  case "$(basename "$a")" in *monitor*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
  mkdir -p "$out"; unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  [ -d "$d/res" ] && S+=(-S "$d/res")
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${A[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${P[*]}")"
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.welrano.bandams\n' \
  "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
