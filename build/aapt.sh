#!/usr/bin/env bash
# Maven cannot unpack an .aar: this unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes into target/classes, and builds R and the resource package with
# Debian's aapt from the app's res and every AAR's res. Robolectric finds the package through
# com/android/tools/test_config.properties on the test classpath.
set -eu
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=()
packages=""
for aar in "$T"/aar/*.aar; do
  dir="$T/aar-unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$T/classes"; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages="$packages${packages:+:}$package"
done
# Test-scope AARs (Robolectric's androidx.test) only give classes to the test classpath.
for aar in "$T"/aar-test/*.aar; do
  if [ ! -f "$T/aar/$(basename "$aar")" ]; then
    unzip -q -o "$aar" classes.jar -d "$T/aar-unpacked/test"
    unzip -q -o "$T/aar-unpacked/test/classes.jar" -d "$T/test-classes"
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.velverex.fun.levinstonekapula
PROPS
