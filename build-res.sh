#!/usr/bin/env bash
set -euo pipefail
T=target; mkdir -p $T/aar $T/classes $T/generated-sources/r $T/classes/com/android/tools
S=(); P=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S+=(-S "$d/res"); P+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
extra=$(IFS=:; echo "${P[*]}")
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${A[@]}" \
  -0 mp3 -0 ogg -0 wav -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_ --extra-packages "$extra"
cat > $T/classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/app.ap_
EOT
