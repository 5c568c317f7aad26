#!/usr/bin/env bash
# Generates R.java for the app, com.cyrelor.base and every AAR, and the resource APK Robolectric reads.
set -euo pipefail
t=$PWD/target; mkdir -p $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res); pk=(com.cyrelor.base)
for a in $t/aars/*.aar; do
  d=${a%.aar}; mkdir -p $d; (cd $d && jar xf $a)
  [ -f "$d/classes.jar" ] && (cd $t/classes && jar xf "$d/classes.jar")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pk+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -F $t/resources.ap_
# aapt writes no folder entries; Robolectric lists an asset folder's subfolders only from them.
rm -rf $t/asset-dirs; (cd src/main && find assets -mindepth 1 -type d -exec mkdir -p $t/asset-dirs/{} \;)
[ -d $t/asset-dirs/assets ] && jar -u -0 -M -f $t/resources.ap_ -C $t/asset-dirs assets
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cyrelor.reader
P
