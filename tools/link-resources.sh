#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (Robolectric's test-only AARs on the test class path) and links the app's resources with
# theirs by Debian's aapt into R classes for every package and the .ap_ that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/tmp"
res=(-S src/main/res)
pkgs=()
for f in "$t"/aars/*.aar; do
    name=$(basename "$f" .aar)
    d="$t/aar/$name"
    unzip -qo "$f" -d "$d"
    out="$t/classes"
    case "$name" in monitor-*|espresso-*) out="$t/test-classes";; esac
    # -n: never over the project's own class of the same name (ImageHeaderParserUtils)
    [ -f "$d/classes.jar" ] && unzip -qn "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qn "$j" -d "$out"
    done
    if [ "$out" = "$t/classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/aar" -F "$t/app.ap_"
# One resource table serves every package: the same R class under each package name
for pkg in com.lanrino.rb.pothole.guard "${pkgs[@]}"; do
    mkdir -p "$t/generated-sources/r/${pkg//.//}"
    sed "s/^package .*;/package $pkg;/" "$t/aar/R.java" > "$t/generated-sources/r/${pkg//.//}/R.java"
done
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lanrino.rb.pothole.guard
PROPS
