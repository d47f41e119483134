#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aars, target/test-aars), puts their classes on the
# class paths (target/classes, target/test-classes) and runs Debian's aapt once: R.java for the
# app and every library package, and the resource apk that Robolectric reads.
# Usage: build/aapt.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
unpack() { # <folder of AAR folders> <classes dir>
  mkdir -p "$2"
  for aar in "$1"/*/*.aar; do
    [ -e "$aar" ] || continue
    dir=$(dirname "$aar")
    unzip -o -q "$aar" -d "$dir/unpacked"
    for jar in "$dir"/unpacked/classes.jar "$dir"/unpacked/libs/*.jar; do
      [ -e "$jar" ] && unzip -o -q "$jar" -d "$2" -x 'META-INF/*'
    done
    # aapt v1 rejects <id name="x"/> in values files
    find "$dir/unpacked/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"( /|/)>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

res=(-S src/main/res)
packages=()
for dir in "$target"/aars/*/unpacked; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p "$target/generated-sources/r" "$target/robolectric"
aapt package -f -m --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/robolectric/resources.ap_"
