#!/usr/bin/env bash
# Run by the pom (generate-sources): puts the AARs' classes on the class path and compiles the
# resources with Debian's aapt into the library R classes and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar"

res_dirs=()
packages=()
unpack() { # unpack AAR_DIR CLASSES_DIR
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$1" != "$T/aars" ] && [ -e "$T/aars/$name.aar" ] && continue
    dir="$T/aar/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
      for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$2"; done
      if [ -d "$dir/res" ]; then
        # aapt1 knows neither android:lStar (API 31) nor <id name="x"/>
        cp -r "$dir/res" "$dir/res-aapt"
        find "$dir/res-aapt" -name '*.xml' -exec sed -i \
          -e 's/<attr name="android:lStar"[^>]*\/>/<attr name="android_lStar" format="float"\/>/' \
          -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
          -e 's/ android:lStar="[^"]*"//' \
          -e 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' {} +
      fi
    fi
    if [ -d "$dir/res-aapt" ] && [ -n "$(ls -A "$dir/res-aapt")" ]; then
      res_dirs+=(-S "$dir/res-aapt")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack "$T/aars" "$T/classes"
unpack "$T/test-aars" "$T/test-classes"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I "$FRAMEWORK_RES" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
# The app's own R classes are the checked-in ones.
rm -f "$T/generated-sources/r/com/ixtania/android/med/app/R.java" "$T/generated-sources/r/com/ixtania/android/sdk/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ixtania.android.med.app
EOF
