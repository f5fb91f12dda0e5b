#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt: R.java for the compile, resources.ap_ and the
# test_config.properties through which Robolectric finds them. Called by the pom at generate-sources.
set -euo pipefail
base="$1"; framework="$2"; target="$base/target"
mkdir -p "$target/aar-res" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
args=(); pkgs=()
for file in "$target"/aar-files/*.aar; do
  name=$(basename "$file" .aar); aar="$target/aar/$name"
  [ -d "$aar" ] || { mkdir -p "$aar" && unzip -qo "$file" -d "$aar"; }
  [ -f "$aar/classes.jar" ] && (cd "$target/classes" && unzip -qo "$aar/classes.jar" -x 'META-INF/*')
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    rm -rf "$target/aar-res/$name"; cp -r "$aar/res" "$target/aar-res/$name"
    # Debian's aapt knows no <id> tag
    find "$target/aar-res/$name" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
    args+=(-S "$target/aar-res/$name")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:-}")
aapt package -f -m --auto-add-overlay --non-constant-id --min-sdk-version 26 --target-sdk-version 34 \
  -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  ${extra:+--extra-packages "$extra"} -I "$framework" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.dralaro.btlogger
PROPS
