#!/usr/bin/env bash
# Build step run by Maven (generate-sources): what the Android Gradle plugin would do for this
# app. Installs Capacitor from npm, puts the AARs' classes on the class path (target/classes),
# links all resources with Debian's aapt into target/android/resources.ap_, writes R for every
# library package, and tells Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=$top/target/android
cap=$top/node_modules/@capacitor/android/capacitor/src/main
[ -d "$cap" ] || npm ci --no-audit --no-fund

rm -rf "$out" target/generated-sources/r
mkdir -p "$out/res" "$out/assets" target/classes target/generated-sources/r
res=(-S src/main/res)
pkgs=(com.getcapacitor.android)
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    [ -n "$(find "$dir/res" -type f 2>/dev/null | head -1)" ] || continue
    # aapt v1 with the API-29 framework: <id name/> is written <item type="id"/>, folders for
    # API 30 and up are left out, and core's android:lStar (API 31) is added to R below.
    rm -rf "$dir"/res/*-v3[0-9]
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
done
res+=(-S "$cap/res")
cp -r "$cap/assets/." "$out/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$out/assets/"

extra=$(printf '%s\n' "${pkgs[@]}" | grep -v -x -e com.bravovan.app -e androidx.coordinatorlayout \
    | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
    "${res[@]}" --extra-packages "$extra" -J target/generated-sources/r \
    -F "$out/resources.ap_" -A "$out/assets"

# The first commit's R classes of these two packages are the ones compiled.
rm -f target/generated-sources/r/com/bravovan/app/R.java \
   target/generated-sources/r/androidx/coordinatorlayout/R.java
# ColorStateListItem gains android:lStar (0x01010647) after android:alpha, shifting app attrs.
find target/generated-sources/r -name R.java -exec perl -0pi -e '
    s/(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f),/$1, 0x01010647,/;
    s/(int ColorStateListItem_(?:alpha|lStar) = )(\d+)/$1.($2+1)/ge;
    s/(int ColorStateListItem_android_alpha = 1;)/$1\n        public static int ColorStateListItem_android_lStar = 2;/;
' {} +

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.bravovan.app
EOF
