#!/bin/bash
# Run by Maven (generate-sources): puts the classes of each AAR on the class path (the test-only
# ones on the test class path), makes R for the app and every library with Debian's aapt, and
# hands Robolectric the resources APK and the manifest.
set -e
cd "$(dirname "$0")/target"
rm -rf aar/x generated-sources/r && mkdir -p aar/x classes test-classes/com/android/tools generated-sources/r
res=() packages=()
for aar in aar/all/*.aar; do
    name=$(basename "$aar" .aar) dir=aar/x/$name
    unzip -q -o "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    classes=classes
    [ -e "aar/main/$name.aar" ] || classes=test-classes
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    [ "$classes" = classes ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_custom_package=com.elvoto.enshop
EOF
