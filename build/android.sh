#!/usr/bin/env bash
# Build step for the Android side of the Maven build: puts the classes of the AARs on the class
# paths, makes the resources with Debian's aapt (R classes of the libraries, resources.ap_ for
# Robolectric, with the stand-in DeepCW models of stubs/deepcw among its assets) and writes
# Robolectric's test_config.properties.
set -euo pipefail
base="$1"
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/gen-r"

extract() { # $1 = folder of AARs, $2 = where their classes go
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$t/aar-x/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
      if [ -d "$dir/res" ]; then
        # Debian's aapt (v1) knows neither <id name=".."/> in values nor android:lStar (API 31)
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' {} +
        find "$dir/res" -name '*.xml' -exec sed -i -E '/android:lStar/d; s#<item name="lStar">[^<]*</item>##g' {} +
      fi
    fi
  done
}
extract "$t/aar/main" "$t/classes"
extract "$t/aar/all" "$t/test-classes"   # main AARs are already taken above

args=()
pkgs=()
for aar in "$t"/aar/main/*.aar; do
  dir="$t/aar-x/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$t/gen-r" && mkdir -p "$t/gen-r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
  $( [ -d "$t/stub-assets" ] && echo -A "$t/stub-assets" ) \
  -I "$fw" -J "$t/gen-r" --extra-packages "$extra" -F "$t/resources.ap_"
# The app's own R.java stands in the sources; only the libraries' R classes are taken.
rm -rf "$t/gen-r/com/welmevio"
cp -r "$t/gen-r/." "$t/src-main/"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_custom_package=com.welmevio.welmevio_sdr
PROPS
