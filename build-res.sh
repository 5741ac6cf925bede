#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into target/aars/{main,test} into something javac,
# Robolectric and aapt can use:
#  - classes.jar (+ libs/*.jar) of main AARs -> target/classes, of test AARs -> target/test-classes
#  - aapt (v1) compiles src/main/res + every AAR's res into target/resources.ap_ (assets included) and
#    writes R.java for cn.hzw.doodle and for each AAR package whose classes use their own R
#  - target/test-classes/com/android/tools/test_config.properties tells Robolectric where they are
set -eu
cd "$(dirname "$0")"
APP_R_PACKAGE=cn.hzw.doodle
T=$PWD/target X=$PWD/target/aar GEN=$PWD/target/generated-sources/r
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
RES=(-S src/main/res); PKGS=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$T"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$X/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out"; done
    [ $scope = main ] || continue
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # only packages whose compiled classes reference <pkg>/R or <pkg>/R$...
    if [ "$pkg" != "$APP_R_PACKAGE" ] && [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -aq "${pkg//.//}/R[\$;]"; then PKGS+=("$pkg"); fi
  done
done
# aapt2-era AAR resources that aapt 1 rejects: <id name=".."/>, android: attrs re-declared with a
# format, and forward @id/ references (turned into @+id/)
find "$X" -path '*/res/*/*.xml' -exec sed -i -E -e 's#="@id/#="@+id/#g' \
  -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package "$APP_R_PACKAGE" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$GEN" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS
