#!/bin/bash
# Unpacks the AARs that Maven copied (it puts none on a class path): their classes go into
# target/classes (test-only AARs into target/test-classes). Then Debian's aapt makes R for the app
# and every AAR package, and the resource package that Robolectric loads, the app's res first.
# Usage: aars.sh <build dir> <manifest> <app res dir> <framework-res.apk>
set -e
cd "$1"
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=""; pkgs=""
for b in $(cd aars && ls main/*.aar test/*.aar | xargs -n1 basename | sort -u); do
  d=aars/unpacked/${b%.aar}; f=aars/main/$b; out=classes
  [ -e "$f" ] || { f=aars/test/$b; out=test-classes; }
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && { unzip -qo "$j" -d $out -x 'META-INF/*' || [ $? = 11 ]; }
    done
  fi
  if [ $out = classes ]; then
    [ -d "$d/res" ] && res="$res -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs="$pkgs${pkgs:+:}$p"
  fi
done
aapt package -f -m --auto-add-overlay -M "$2" -I "$4" -S "$3" $res \
  -J generated-sources/r -F resources.ap_ --extra-packages "$pkgs"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=jp.vellevio.thumbnailbookmark\n' \
  "$2" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
