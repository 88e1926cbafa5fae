#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to target/aar, puts their classes on the
# class path (target/classes), links the app's and the libraries' resources with aapt, generates R,
# and writes Robolectric's test_config.properties.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
out="${OUT:-$base/target}"
fw=/usr/share/android-framework-res/framework-res.apk
[ -f "$fw" ] || { echo "android.sh: $fw missing (apt-get install android-framework-res)"; exit 1; }
rm -rf "$out/aar-unpacked" "$out/generated-sources/r"
mkdir -p "$out/aar-unpacked" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res_args=(); pkgs=()
for aar in "$out"/aar/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$out/aar-unpacked/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qqo "$jar" -d "$out/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
# AARs that only the tests use (Robolectric's androidx.test) go to the test class path
for aar in "$out"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  unzip -qqo "$aar" classes.jar -d "$out/aar-unpacked/test-$(basename "$aar" .aar)"
  unzip -qqo "$out/aar-unpacked/test-$(basename "$aar" .aar)/classes.jar" -d "$out/test-classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
done
pkgs+=(com.telbetix.common.res)
extra="$(IFS=:; echo "${pkgs[*]}")"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$fw" \
  -J "$out/generated-sources/r" \
  -F "$out/resources.ap_" \
  --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.awesome.floatingtube
PROPS
