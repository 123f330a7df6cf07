#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): puts each AAR's classes on the class path, links the app's
# resources with the AARs' through Debian's aapt, and hands the result to Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
out=target
gen=$out/generated-sources/aapt
rm -rf "$gen"
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools"
res=()
pkgs=()
for file in "$out"/aar/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar"
    unzip -qo "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then unzip -qo "$aar/classes.jar" -d "$out/classes"; fi
    if [ -d "$aar/res" ]; then
        # aapt 10 refuses <id name="..."/> in values files.
        find "$aar/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$aar/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/resources.ap_" -J "$gen"
# The app's own R is src/main/java/br/com/melvilio/telaelevador/R.java; its numbers are pinned in public.xml.
rm "$gen/br/com/melvilio/telaelevador/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$out/resources.ap_" > "$out/test-classes/com/android/tools/test_config.properties"
