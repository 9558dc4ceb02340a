#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/{main,test} and puts their classes (classes.jar
# and libs/*.jar) into target/classes or target/test-classes, where javac and the tests find them.
# Then it links the app's resources with those of the main AARs through Debian's aapt: R for the
# app, for the shop module and for every AAR's own package, and the resources APK that
# Robolectric's binary resource mode reads (named in com/android/tools/test_config.properties).
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # unpack SCOPE CLASSES_DIR
    mkdir -p "$2"
    for file in "$target/aar/$1"/*.aar; do
        [ -e "$file" ] || continue
        local dir="${file%.aar}"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            (cd "$dir" && jar xf "$file")
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                if [ -e "$jar" ]; then (cd "$2" && jar xf "$jar" && rm -rf META-INF); fi
            done
        fi
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

libraries=()
packages=(com.miletix.shopmodule)
for aar in "$target"/aar/main/*/; do
    if [ -d "$aar/res" ]; then libraries+=(-S "$aar/res"); fi
    packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)")
done

mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${libraries[@]}" \
    -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.miletix.acshirt
PROPERTIES
