#!/usr/bin/env bash
# Compiles the app's manifest, res and assets with the AARs' res into the resource package that
# Robolectric loads, writes R (final ids) for the app and each AAR package, and puts each AAR's
# classes on the class path (target/classes).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$gen" "$target/test-classes/com/android/tools"
res=()
packages=()
for file in "$target"/aar/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" '*.class' -d "$target/classes" || true; fi
    done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=("$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done

python3 build/aapt1_res.py "$framework" "${res[@]}"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res $(printf -- '-S %s ' "${res[@]}") -A src/main/assets \
    -I "$framework" -J "$gen" -F "$target/resources.ap_" \
    ${extra:+--extra-packages "$extra"}
# src/main/java already holds the app's Manifest class
rm -f "$gen/com/dalverio/alcofindUnited/Manifest.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.dalverio.alcofindUnited
PROPS
