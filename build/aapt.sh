#!/usr/bin/env bash
# Explodes the library AARs, puts their classes on the compile class path (target/classes) and
# generates R for the app and every library package with Debian's aapt, plus the resource APK that
# Robolectric reads (see ../shared/NOTES.md: Maven puts no AAR on a class path).
set -euo pipefail
base="$1"; target="$2"; framework="$3"
aars="$target/aars/main"; res="$target/aars/res"; gen="$target/generated-sources/r"
mkdir -p "$res" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
packages=()
resargs=()
for aar in "$aars"/*.aar; do
  name="$(basename "$aar" .aar)"; dir="$aars/$name"
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qqo "$jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
    done
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    if [ ! -d "$res/$name" ]; then
      cp -r "$dir/res" "$res/$name"
      # aapt 1 reads neither aapt2's <id name="x"/> nor the API 31 attribute android:lStar.
      find "$res/$name" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
    fi
    resargs+=(-S "$res/$name")
  fi
done
extra="$(printf '%s\n' "${packages[@]}" | grep -v '^cn\.belnevex\.suibo$' | sort -u | paste -sd: -)"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${resargs[@]}" "${assets[@]}" --auto-add-overlay \
  --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=cn.belnevex.suibo
PROPS
