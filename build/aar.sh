#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
# target/classes (test ones to target/test-classes), their res to aapt, which makes R for the
# app and each library and links target/resources.ap_ for Robolectric.
set -e
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar/x/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$j" ] && (cd $out && jar xf "$OLDPWD/$j")
    done
    [ $scope = main ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
