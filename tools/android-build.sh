#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes onto the class path) and runs Debian's aapt
# on the app's and the AARs' resources, giving R sources and target/android/resources.ap_.
set -euo pipefail
base=$1
target=$2
work=$target/aars/unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/android"
res_args=()
packages=()
for aar in "$target"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dest=$target/test-classes
    [ -f "$target/aars/main/$name.aar" ] && dest=$target/classes
    mkdir -p "$work/$name"
    (cd "$work/$name" && unzip -qo "$aar")
    for jar in "$work/$name"/classes.jar "$work/$name"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$dest" && unzip -qo "$jar" -x 'META-INF/*')
    done
    [ "$dest" = "$target/classes" ] || continue
    if [ -d "$work/$name/res" ]; then
        # aapt 1 reads no <id name="x"/> in values files
        find "$work/$name/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$work/$name/res")
    fi
    if [ -s "$work/$name/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$work/$name/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" ${extra:+--extra-packages "$extra"} \
    -F "$target/android/resources.ap_"
