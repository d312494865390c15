#!/usr/bin/env bash
# Android resource step of the Maven build (no Android SDK, no Gradle).
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has written
# target/aars-main.txt and target/aars-test.txt (':'-separated paths of the resolved *.aar files).
#
#  1. unpacks every AAR into target/aars/<name>/
#  2. puts its classes.jar (and libs/*.jar) into target/classes (test-only AARs: target/test-classes)
#  3. runs aapt once over src/main/res + every AAR's res/ (+ assets) and writes
#       target/generated-sources/r/**/R.java   app R + one R per library package (same ids)
#       target/resources.apk                     compiled resources + manifest + assets
#  4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail

basedir=$(cd "${1:-.}" && pwd)
target="$basedir/target"
framework="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
manifest="$basedir/src/main/AndroidManifest.xml"
aapt_bin="${AAPT:-aapt}"

command -v "$aapt_bin" >/dev/null && [ -f "$framework" ] || {
  echo "android-res.sh: needs Debian's aapt and framework-res.apk: apt-get install -y aapt android-framework-res" >&2
  exit 1
}

# Skip when nothing changed since the last run (same AAR list, no newer app resource/manifest/script).
stamp="$target/android-res.stamp"
if [ -f "$stamp" ] && cmp -s "$stamp" "$target/aars-test.txt" && [ -f "$target/resources.apk" ] \
   && [ -z "$(find "$basedir/src/main/res" "$basedir/src/main/assets" "$manifest" "${BASH_SOURCE[0]}" \
                -newer "$stamp" 2>/dev/null | head -1)" ]; then
  echo "android-res.sh: up to date"
  exit 0
fi

extract() { # zip file -> directory (unzip is much faster than one JVM per `jar xf`)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

rm -rf "$target/aars" "$target/generated-sources/r" "$target/merged-assets"
mkdir -p "$target/aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/merged-assets"

res_args=()
extra_pkgs=()
[ -d "$basedir/src/main/res" ] && res_args+=(-S "$basedir/src/main/res")   # first -S wins: app overrides libraries
[ -d "$basedir/src/main/assets" ] && cp -R "$basedir/src/main/assets/." "$target/merged-assets/"

main_aars=$(tr ':' '\n' < "$target/aars-main.txt")
for aar in $(tr ':' '\n' < "$target/aars-test.txt"); do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  extract "$aar" "$dir"

  # classes: main AARs -> target/classes, test-only AARs (androidx.test:monitor...) -> target/test-classes
  if grep -qxF "$aar" <<<"$main_aars"; then dest="$target/classes"; else dest="$target/test-classes"; fi
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && extract "$j" "$dest"
  done
  rm -f "$dest/META-INF/MANIFEST.MF"

  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt2-only shorthand that aapt 1 rejects ("Found tag id where item is expected"): <id name="x"/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -d "$dir/assets" ]; then cp -R "$dir/assets/." "$target/merged-assets/"; fi
  if [ -s "$dir/R.txt" ]; then   # library code reads <its package>.R: generate one with the app's ids
    extra_pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

extra_pkgs+=(com.norvolin.android.core)   # the core layer reads its own R, with the app's ids
extra=$(IFS=:; echo "${extra_pkgs[*]}")
"$aapt_bin" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$framework" \
  "${res_args[@]}" -A "$target/merged-assets" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.apk"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$target/resources.apk
android_custom_package=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
EOF
cp "$target/aars-test.txt" "$stamp"
