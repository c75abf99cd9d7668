#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars onto the class paths, builds
# the resource apk with aapt (the app's res first, then each AAR's). aapt writes
# the FButton library's R class to target/r, and Robolectric finds the app through
# com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/r
mkdir -p $T/aar $T/r $T/classes $T/test-classes/com/android/tools
res="-S src/main/res"
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar)
  d=$T/aar/$n
  unzip -qo "$a" -d "$d"
  case $n in
    androidx.test*) unzip -qo "$d/classes.jar" -d $T/test-classes ;;
    *) unzip -qo "$d/classes.jar" -d $T/classes
       if [ -d "$d/res" ]; then res="$res -S $d/res"; fi ;;
  esac
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -m -J $T/r \
  --custom-package info.hoang8f.fbutton
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ixrovia
PROPS
