#!/usr/bin/env bash
# Build step for Maven's generate-sources: unpacks the AndroidX AARs that the dependency plugin copied
# to target/aar (their classes onto the main or the test class path), packages the app's resources
# with theirs by Debian's aapt into target/resources.ap_, writes the library R classes to $1 and
# points Robolectric at the resources.
set -euo pipefail
gen=$1
t=target
rm -rf "$t/aar/x" "$gen"
mkdir -p "$t/aar/x" "$gen" "$t/classes" "$t/test-classes/com/android/tools"
res=()
packages=()
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/x/$name
    dest=$t/test-classes
    [ -e "$t/aar/main/$name.aar" ] && dest=$t/classes
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    [ -d "$dir/res" ] || continue
    # aapt v1 knows neither API 31's framework colours nor these two forms.
    rm -rf "$dir"/res/*-v3?
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/"android:lStar"\/>/"android_lStar" format="float"\/>/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$t/resources.ap_"
# The app's own R.java is the hand-written one; res/values/public.xml keeps its ids.
rm "$gen/com/zennevik/mibis/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zennevik.mibis
PROPERTIES
