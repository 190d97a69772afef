#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, links the resources with Debian's aapt
# (R classes and target/resources.ap_), builds the station database asset from its SQL and
# writes the Robolectric test configuration.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
out=target
rm -rf "$out/aar-unpacked" "$out/generated-sources/r" "$out/assets"
mkdir -p "$out/aar-unpacked" "$out/classes" "$out/generated-sources/r" "$out/assets" \
  "$out/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar-unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not know the <id name=.../> tag
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

cp -r src/main/assets/. "$out/assets/"
sqlite3 "$out/assets/s.db" < src/main/sql/s.sql

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A "$out/assets" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/$out/assets
android_custom_package=am.radiogr
PROPS
