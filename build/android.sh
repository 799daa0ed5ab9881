#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom in generate-sources:
# unpack the served AARs onto the class path, make R and the resources apk with Debian's aapt,
# write Robolectric's test config, and build the engine stand-in (stubs/engine) with gcc.
# $1 = the JDK home (for the JNI headers).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native $T/assets

res=() pkgs=()
for aar in $T/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  dest=$T/classes
  [ "$scope" = test ] && dest=$T/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$dest"
  done
  [ "$scope" = test ] && continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  # The support libraries that have an androidx twin here carry the same resources, and aapt stops
  # on an attr defined twice: their R still comes from the merged table.
  case "$name" in com.android.support.appcompat-v7-*|com.android.support.cardview-v7-*|com.android.support.customtabs-*) ;;
    com.android.support.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." $T/assets/
done
cp -r src/main/assets/. $T/assets/

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A $T/assets --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.galnetra.gb_jp
EOF

gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" stubs/engine/engine.c -o $T/native/libgb_jp.so
