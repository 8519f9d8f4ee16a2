#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each AAR's classes on the class path (target/classes)
# and links the app's resources with the AARs' into target/resources.ap_ and R sources, as Android's build would.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-work
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/flat" "$target/classes" "$target/generated-sources/r"
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$work/$name"
  unzip -qo "$aar" -d "$work/$name"
  if [ -f "$work/$name/classes.jar" ]; then
    unzip -qo "$work/$name/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  if [ -d "$work/$name/res" ] && [ -n "$(ls -A "$work/$name/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -1)
    aapt2 compile --dir "$work/$name/res" -o "$work/flat/$name.zip"
    packages+=("$pkg")
  fi
done
aapt2 compile --dir "$base/src/main/res" -o "$work/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
args=(link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay --warn-manifest-validation
  --stable-ids "$base/src/main/res-ids.txt" -A "$base/src/main/assets"
  --java "$target/generated-sources/r" -o "$target/resources.ap_")
[ -n "$extra" ] && args+=(--extra-packages "$extra")
for f in "$work"/flat/*.zip; do
  [ "$f" = "$work/flat/app.zip" ] || args+=(-R "$f")
done
args+=(-R "$work/flat/app.zip")
aapt2 "${args[@]}"
# Robolectric reads the linked resources (with the assets) through this file on the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.dorsazo.browse
PROPS
