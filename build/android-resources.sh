#!/usr/bin/env bash
# Runs inside the Maven build (generate-sources): puts each AAR's classes.jar on the class path,
# makes R for the app and every library package with Debian's aapt, and tells Robolectric where
# the compiled resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
APP=ru.jaldarel.ascmanager
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/assets
res=() pkgs=()
for file in $T/aars/*.aar; do
  name=$(basename "$file" .aar)
  aar=$T/aars/$name
  unzip -qo "$file" 'classes.jar' 'res/*' 'assets/*' AndroidManifest.xml -d "$aar" >/dev/null 2>&1 || [ -d "$aar" ]
  [ -d "$aar/assets" ] && cp -r "$aar/assets/." $T/assets/
  if [ -f "$aar/classes.jar" ]; then
    case "$name" in
      androidx.test*|monitor*) unzip -qo "$aar/classes.jar" -d $T/test-classes ;;
      *) unzip -qo "$aar/classes.jar" -d $T/classes ;;
    esac
  fi
  case "$name" in androidx.test*|monitor*) continue ;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    pkgs+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}:app")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A $T/assets \
  --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP
PROPS
