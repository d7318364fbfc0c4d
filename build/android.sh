#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources):
# unpacks each AAR that maven-dependency-plugin copied, puts its classes.jar into the class output folder (Maven puts no AAR on a class path),
# links src/main/res with the AARs' res/ through Debian's aapt, once per program manifest,
# writes R for the programs' packages and each AAR's package, and Robolectric's test_config.properties.
#   $1: work folder (target/android, holding aar/ from maven-dependency-plugin)   $2: class output folder
set -euo pipefail
out=$1; classes=$2; top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$classes" "$out/gen" "$out/apk"
for aar in $(find "$out/aar" -name '*.aar'); do
  [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"
done
res=(-S "$top/src/main/res"); packages=com.evlatia.authenticator:com.evlatia.fido.u2f.client:com.evlatia.ui
for manifest in $(find "$out/aar" -name AndroidManifest.xml | sort); do
  aar=$(dirname "$manifest")
  if [ -f "$aar/classes.jar" ]; then (cd "$classes" && unzip -qo "$aar/classes.jar" -x 'META-INF/*'); fi
  if [ -d "$aar/res" ]; then res+=(-S "$aar/res"); fi
  packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)"
done
for program in authenticator fido; do
  manifest=$top/src/main/manifests/$program/AndroidManifest.xml
  gen=(); [ $program = authenticator ] && gen=(-m -J "$out/gen" --extra-packages "$packages")
  aapt package -f --auto-add-overlay -M "$manifest" "${res[@]}" -I "$framework" "${gen[@]}" -F "$out/apk/$program.apk"
  rm -f "$out/gen/com/evlatia/authenticator/Manifest.java"  # the sources hold it
  config=$out/config/$program/com/android/tools
  mkdir -p "$config"
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
    "$out/apk/$program.apk" "$manifest" "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)" \
    > "$config/test_config.properties"
done
