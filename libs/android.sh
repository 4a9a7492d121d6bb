#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes.jar and libs/*.jar onto the class path, their res for aapt)
# and links the app's resources with every library's into one resource APK, writing the libraries' R classes.
set -euo pipefail
T=$1; MAIN=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/res" "$T/gen"; mkdir -p "$T/aar" "$T/res" "$T/gen" "$T/classes" "$T/test-libs"
pkgs=(); resdirs=()
unpack() { # aar, classes dir
  local n; n=$(basename "$1" .aar); local d="$T/aar/$n"
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
  if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 rejects <id name="x"/> and attributes newer than its framework (android:lStar).
    cp -r "$d/res" "$T/res/$n"
    find "$T/res/$n" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)">\s*</id>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    find "$T/res/$n" -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +
    resdirs+=(-S "$T/res/$n")
  fi
}
for a in "$T"/aars/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/test-aars/*.aar; do if [ -f "$a" ]; then unpack "$a" "$T/test-libs"; fi; done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
mkdir -p "$T/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$MAIN/AndroidManifest.xml" -S "$MAIN/res" "${resdirs[@]}" \
  -I "$FRAMEWORK" -A "$T/assets" --extra-packages "$extra" -J "$T/gen" -F "$T/resources.ap_"
# The app keeps its own R.java, whose ids res/values/public.xml pins.
rm -f "$T/gen/co/raldevio/workspace/R.java"
# The test AARs' classes, as one jar for the tests' class path.
rm -f "$T/test-libs.jar"; jar cf "$T/test-libs.jar" -C "$T/test-libs" .
