#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into TARGET/aars, puts their classes on the class path,
# links the app's res with theirs through Debian's aapt (R.java for the app and each AAR package,
# and the resource APK), merges assets, and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1 package=$2 framework=$3
root=$(pwd)
unpacked=$target/aar
rm -rf "$unpacked" "$target/generated-sources/r" "$target/merged-assets"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/merged-assets"

res_args=(-S "$root/src/main/res")
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
    dir=$unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 knows neither the aapt2-only <id name="x"/> tag nor a format on an android: attr.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$target/merged-assets/"; fi
  done
done
if [ -d "$root/src/main/assets" ]; then cp -r "$root/src/main/assets/." "$target/merged-assets/"; fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -A "$target/merged-assets" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  --custom-package "$package" \
  ${extra:+--extra-packages "$extra"} \
  -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/merged-assets
android_custom_package=$package
PROPS
