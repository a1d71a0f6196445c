#!/bin/sh
# Prepares the AARs that maven-dependency-plugin copied to target/aar-files/ for compile + Robolectric:
#  0. unzips each into target/aar/<groupId.artifactId>/
#  1. extracts every AAR's classes.jar (+ libs/*.jar) into target/classes (=> on javac/kotlinc/surefire classpath)
#  2. runs aapt over app res + every AAR res => R.java for app + each library package, and a resource apk
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
# usage: aar-prep.sh <basedir> <builddir> <app-package> [extra packages...]
set -eu
BASE=$1; OUT=$2; APP_PKG=$3; shift 3
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAR=$OUT/aar
rm -rf "$AAR"
for f in "$OUT"/aar-files/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "$AAR/$n"
  unzip -qo "$f" -d "$AAR/$n" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'AndroidManifest.xml' 2>/dev/null || true
done
mkdir -p "$OUT/classes" "$OUT/generated-sources/r" "$OUT/test-classes/com/android/tools"

RES_ARGS="-S $BASE/src/main/res"
PKGS="$*"
for d in "$AAR"/*/; do
  d=${d%/}
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$OUT/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? -eq 11 ]   # 11 = empty jar
  done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS="$RES_ARGS -S $d/res"
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS="$PKGS $p"
  fi
done
EXTRA=$(for p in $PKGS; do [ "$p" != "$APP_PKG" ] && echo "$p"; done | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" $RES_ARGS -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK" -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_" \
  --custom-package "$APP_PKG" --extra-packages "$EXTRA"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
P
