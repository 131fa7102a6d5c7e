#!/usr/bin/env bash
# Does the Android build's resource step with Debian's aapt, as there is no Android Gradle plugin here:
# puts the AARs' classes (copied to target/aar by Maven) on the class paths, packages the app's resources
# with Capacitor's and the libraries' into target/resources.ap_, writes the libraries' R classes, and
# tells Robolectric where the app is.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-x/$name"
  unzip -qo "$aar" -d "$dir"
  if [ ! -e "$t/aar/main/$name.aar" ]; then
    unzip -qo "$dir/classes.jar" -d "$t/test-classes"; continue
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$t/classes"; done
  # aapt 1 knows neither API 31's android:lStar nor the short <id> form: write both the old way.
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' \
    -e 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#' {} + 2>/dev/null || true
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.viewpager's R class is committed with the sources.
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.viewpager ]; then packages="$packages:$package"; fi
done
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
  -F "$t/resources.ap_" -J "$t/generated-sources/r" --extra-packages "$packages"
# The committed com.melnevio.app.R stays the app's R class.
rm -f "$t/generated-sources/r/com/melnevio/app/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.melnevio.app
PROPERTIES
