#!/usr/bin/env bash
# Maven runs this in generate-sources: Maven puts no AAR on a class path and links no Android
# resources. It unpacks the AARs that the dependency plugin copied into target/aar/main and
# target/aar/test (classes.jar and libs/*.jar into target/classes or target/test-classes), links
# the app's and the AARs' resources with Debian's aapt into target/resources.ap_, writes the AARs'
# R classes to target/generated-sources/r, and tells Robolectric where the manifest and the
# resources are. The app's own R.java is hand-written: res/values/public.xml pins its ids.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$t/classes
  if [[ $aar == $t/aar/test/* ]]; then
    [ -e $t/aar/main/"$name".aar ] && continue
    out=$t/test-classes
  fi
  d=$t/aar/x/$name
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $out
  done
  [ $out = $t/test-classes ] && continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -n 1)")
  if [ -d "$d"/res ]; then
    # Debian's aapt (v1, API 29) rejects <id name="…"/> and knows no android:lStar.
    find "$d"/res -name '*.xml' -path '*/values*' -exec sed -i -e '/android:lStar/d' \
      -e 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d"/res)
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm $t/generated-sources/r/com/dortelin/pokerapp/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.dortelin.pokerapp
PROPS
