#!/usr/bin/env bash
# The part of an Android build that Maven lacks: puts the classes of the AARs that Maven copied to
# target/aar onto the class paths, links the app's, Capacitor's and the AARs' resources with
# Debian's aapt into target/app.ap_ and the libraries' R classes, tells Robolectric where both are,
# and makes the certificate of the server stand-in (stubs/run/stub/server) and the settings that point
# app.example at this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar/x" "$target/generated-sources/r"
mkdir -p "$target/aar/x" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/stub"
resources=(); packages=()
for aar in "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar); dir="$target/aar/x/$name"; out="$target/test-classes"
  [ -f "$target/aar/main/$name.aar" ] && out="$target/classes"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"; done
  [ "$out" = "$target/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither the <id name="x"/> shorthand nor the attribute android:lStar (API 31).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$capacitor/res" "${resources[@]}" -A "$capacitor/assets" \
  --custom-package com.getcapacitor.android --extra-packages "$extra" \
  --min-sdk-version 23 --target-sdk-version 35 \
  -m -J "$target/generated-sources/r" -F "$target/app.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/app.ap_
android_custom_package=at.norvilio.gemeindecockpit
PROPERTIES

# The server stand-in's certificate for app.example, trusted by the JVM that runs the app.
if [ ! -f "$target/stub/truststore.p12" ]; then
  keytool -genkeypair -alias app.example -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.example \
    -ext SAN=dns:app.example -keystore "$target/stub/server.p12" -storetype PKCS12 -storepass stubstub -noprompt
  keytool -exportcert -alias app.example -keystore "$target/stub/server.p12" -storepass stubstub -file "$target/stub/server.cer"
  keytool -importcert -alias app.example -file "$target/stub/server.cer" -keystore "$target/stub/truststore.p12" \
    -storetype PKCS12 -storepass stubstub -noprompt
fi
echo "127.0.0.1 app.example localhost" > "$target/stub/hosts"
