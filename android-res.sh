#!/bin/bash
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies put the AARs in target/aars.
# 1. classes.jar (+ libs/*.jar) of every AAR -> unzipped into target/classes (compile + test classpath).
# 2. aapt (Debian, v10, -I API 29 framework-res.apk) compiles src/main/res + every AAR's res/ into
#    target/resources.ap_ and writes R.java for the app package and each library package (target/generated-sources/r).
# 3. writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")"
T=target FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/src $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
res=() pkgs=()
[ -d src/main/res ] && res+=(-S src/main/res)          # first -S wins: app res overrides library res
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi; done
  if [ -d "$d/res" ]; then
    # aapt 1 cannot take: API 30+ variants (android: refs missing from API 29), <id/> tags, android: attrs
    # re-declared with a format, percentages in <dimen>, forward @id/ references (needs @+id/)
    rm -rf "$d"/res/*-v3[0-9]*
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
      -e 's|<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(pkg "$d/AndroidManifest.xml")"); fi   # library code uses its own R class
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $FW \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$T/resources.ap_" "$(pkg src/main/AndroidManifest.xml)" > $T/test-classes/com/android/tools/test_config.properties
rm -rf $T/aars   # copy-dependencies never deletes: start afresh next build so no stale version is unpacked
