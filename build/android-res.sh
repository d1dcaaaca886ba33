#!/usr/bin/env bash
# Build step for Maven (no Android Gradle plugin here): unpacks the AARs that
# maven-dependency-plugin copied to target/aars, gathers their classes, and makes R
# for the app and the libraries with Debian's aapt (packages aapt, android-framework-res).
set -euo pipefail
target=$1
aars=$target/aar
rm -rf "$aars" "$target/aar-classes" "$target/generated-sources/r"
mkdir -p "$aars" "$target/aapt" "$target/aar-classes" "$target/generated-sources/r" "$target/classes"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$aars/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$target/aar-classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -n 1)" ]; then
        # aapt1 knows neither <id name=.../> in values nor android:lStar (framework-res is API 29).
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
            -e 's|<id name=|<item type="id" name=|g' -e '/name="android:lStar"/d' {} +
        res_args+=(-S "$dir/res")
    fi
done
# specialUse (API 34) is past framework-res: aapt gets the manifest without it; Robolectric reads the source.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    -M "$target/aapt/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
# ColorStateListInflaterCompat reads the android:lStar index; it shares the slot of lStar.
core_r=$target/generated-sources/r/androidx/core/R.java
sed -i 's|\(public static final int ColorStateListItem_lStar = \)\([0-9]*\);|&\n        public static final int ColorStateListItem_android_lStar = \2;|' "$core_r"
cp -r "$target/aar-classes/." "$target/classes/"
