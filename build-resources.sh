#!/bin/bash
# Build step that Maven runs in generate-sources: Maven puts no AAR on a class path, so this
# unpacks the AARs that maven-dependency-plugin copied to target/aar (their classes go to
# target/classes, those of test-scoped ones to target/test-classes), makes R and the
# resource package with aapt, and tells Robolectric where that package and the manifest are.
set -e
cd "$(dirname "$0")"
out=target
for aar in $out/aar/*/*.aar; do
  dir=$out/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  case "$aar" in */test/*) classes=$out/test-classes ;; *) classes=$out/classes ;; esac
  mkdir -p $classes
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d $classes; fi
done
mkdir -p $out/generated-sources/r $out/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S $out/aar-unpacked/appcompat-v7/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages android.support.v7.appcompat \
  -J $out/generated-sources/r -F $out/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$out/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > $out/test-classes/com/android/tools/test_config.properties
