#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's and the AARs' resources with Debian's aapt
# (see README). Argument: the Maven build directory.
set -euo pipefail
out=${1:-target}
aars=$out/aar-unpacked res=$out/aar-res gen=$out/generated-sources/r
mkdir -p "$aars" "$res" "$gen" "$out/classes"
resdirs=() packages=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
  fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    if [ ! -d "$res/$name" ]; then
      cp -r "$dir/res" "$res/$name"
      # aapt 1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31).
      find "$res/$name" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
    resdirs+=(-S "$res/$name")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com\.app\.dxf$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -J "$gen" -M src/main/AndroidManifest.xml \
  -S src/main/res "${resdirs[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "$out/resources.ap_"
# src/main/java/com/app/dxf/R.java stays the app's R; public.xml pins the same ids.
rm -f "$gen/com/app/dxf/R.java"
