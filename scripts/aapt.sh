#!/usr/bin/env bash
# Packages the manifest, res/ and assets/ with Debian's aapt into target/resources.ap_, and writes
# home.garrizo.R with the R classes of the AndroidX libraries that read their own ids at run time
# (androidx.core keeps the given R.java and its numbers). Robolectric finds the package through
# com/android/tools/test_config.properties on the class path.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/generated-sources/r" "$T/classes/com/android/tools"
libs=()
pkgs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -l "$aar" 'res/*' >/dev/null 2>&1 || continue
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$T/aar-res/$name"
  pkg=$(tr '\n' ' ' < "$T/aar-res/$name/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  [ "$pkg" = androidx.core ] && continue
  # Debian's aapt reads ids only in their older form, <item type="id">.
  find "$T/aar-res/$name/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id ([^>]*)/>#<item type="id" \1/>#g' {} +
  libs+=(-S "$T/aar-res/$name/res")
  pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
# Debian's framework-res is API 29, which lacks the newer foreground service types: aapt gets the
# manifest without them; Robolectric reads the manifest itself (android_merged_manifest).
mkdir -p "$T/aapt"
sed -E 's# android:foregroundServiceType="[^"]*"##' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${libs[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --custom-package home.garrizo ${extra:+--extra-packages "$extra"} \
  -F "$T/resources.ap_"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=home.garrizo
PROPS
