#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by maven-antrun-plugin in generate-sources:
# unpacks the AARs' classes onto the class path and makes R.java and the resource package with
# Debian's aapt from src/main/res and the AARs' res.
# Arguments: the build folder, the runtime AARs' paths, then the test-scope AARs' paths (each ':'-separated).
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target=$1
shift
framework=/usr/share/android-framework-res/framework-res.apk
IFS=: read -r -a main_aars <<< "$1"
IFS=: read -r -a test_aars <<< "$2"

unpack_classes() { # aar folder, class output folder
  local jar
  mkdir -p "$2"
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}

rm -rf "$target/aar"
res_args=() packages=()
for aar in "${main_aars[@]}"; do
  dir=$target/aar/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  unpack_classes "$dir" "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 does not know the <id name="…"/> tag: write it as the <item type="id"> it means.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "${test_aars[@]}"; do
  case ":$1:" in *":$aar:"*) continue ;; esac
  dir=$target/aar-test/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  unpack_classes "$dir" "$target/test-classes"
done

# android:lStar (API 31) is missing from Debian's framework-res.apk (API 29): a one-attribute package declares it.
stub=$target/lstar
mkdir -p "$stub/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$stub/AndroidManifest.xml"
cat > "$stub/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub/lstar.apk"

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "jp.norrilor.datdevelopment.groupchatdirect:${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -I "$stub/lstar.apk" \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" > "$target/aapt.log" 2>&1 || status=$?
grep -v 'beyond type entryCount\|entry count inconsistent' "$target/aapt.log" || true
[ "${status:-0}" = 0 ] || exit "$status"

# Robolectric's binary resource mode reads the app's manifest, assets and resource package from here.
mkdir -p "$target/test-classes/com/android/tools" "$target/assets"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=jp.norrilor.datdevelopment.groupchatdirect
EOF
