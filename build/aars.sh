#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): puts each AAR's classes on the class path
# (target/classes) and links the app's resources with the AARs' ones through Debian's aapt,
# writing the R classes (target/generated-sources/r) and the resources apk Robolectric reads.
set -euo pipefail
aars=$1; target=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-x; gen=$target/generated-sources/r
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" "$target/classes"
res_args=(); pkgs=()
for a in "$aars"/*.aar; do
  n=$(basename "$a" .aar); d=$work/$n
  mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$target/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$target/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Android 10's aapt reads neither the API 31 attribute android:lStar nor <id name=…/> as a tag.
    find "$d/res" -name '*.xml' -exec sed -i -e '/name="android:lStar"/d' -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
# The same aapt reads neither foregroundServiceType="specialUse" (API 34) nor enableOnBackInvokedCallback
# (API 33): it links a copy of the manifest without them.
mkdir -p "$target/aapt"
sed -e 's/ android:foregroundServiceType="specialUse"//' -e 's/ android:enableOnBackInvokedCallback="true"//' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$target/aapt/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
