#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that target/aar holds onto the class paths and
# makes R (and the resource package Robolectric loads) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/../target"
for scope in main test; do
  out=$([ $scope = main ] && echo classes || echo test-classes)
  mkdir -p "$out"
  for aar in aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
    if [ -f "$dir/classes.jar" ]; then (cd "$out" && jar xf "../$dir/classes.jar"); fi
  done
done
res=() pkgs=()
for dir in aar/main/*/; do
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p generated-sources/aapt
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J generated-sources/aapt -F notificationbox.ap_
