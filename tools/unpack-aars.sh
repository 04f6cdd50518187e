#!/usr/bin/env bash
# Puts the AARs that Maven copied into TARGET/aar on the class paths, and makes their R classes.
# Classes of the app's AARs go to TARGET/classes, those of test-only AARs to TARGET/test-classes.
# Debian's aapt builds R.java for the app and every AAR package, and the resource table that
# Robolectric reads through com/android/tools/test_config.properties.
# Usage: bash tools/unpack-aars.sh TARGET   (run from the project's root)
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
work="$target/aar/unpacked"
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res=()
packages=()
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$work/$name"
    unzip -q -o "$aar" -d "$dir"
    classes="$target/test-classes"
    [ -e "$target/aar/main/$name.aar" ] && classes="$target/classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name="x"/> in values files nor android:lStar (API 31; the
        # framework-res.apk here is API 29): a local attr android_lStar keeps the R field's name.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$dir/res")
    fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.mimetor.mimetor
PROPS
