#!/usr/bin/env bash
# Builds R (for com.zenvetor.janus and the packages that import the same R) and the resource
# package with Debian's aapt, then tells Robolectric where the manifest, resources and assets are.
set -euo pipefail
app=$(cd "$1" && pwd); src=$(cd "$app/../src/main" && pwd); aars=$(cd "$app/../build/android-deps/target/aars" && pwd)
gen=$app/target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$app/target/test-classes/com/android/tools"
res=(-S "$src/res")
for d in "$aars"/*/res; do [ -d "$d" ] && res+=(-S "$d"); done
extra=$(tr '\n' ':' < "$aars/packages.txt")app.pinlock:pinlock:app.camera:app.patternlock
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$src/assets" \
  -J "$gen" -F "$app/target/app.ap_" --extra-packages "$extra"
cat > "$app/target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$src/AndroidManifest.xml
android_merged_assets=$src/assets
android_resource_apk=$app/target/app.ap_
android_custom_package=com.zenvetor.janus
PROPS
