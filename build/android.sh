#!/bin/bash
# Run by Maven (generate-sources). Unpacks the AARs that maven-dependency-plugin copied into
# target/aars, puts their classes on the class paths, and makes R and target/resources.ap_ with
# Debian's aapt, which Robolectric's binary resource mode reads through test_config.properties.
set -e
target="$PWD/target"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=() packages=()
for aar in "$target"/aars/*/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    case "$aar" in
        */aars/test/*) (cd "$target/test-classes" && jar xf "$dir/classes.jar"); continue ;;
    esac
    [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
manifest="$PWD/src/main/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=com.talbeno.deletr
EOF
