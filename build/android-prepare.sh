#!/usr/bin/env bash
# Makes what an Android build would: unpacks each AAR that Maven copied to target/aars (its classes
# into target/classes, its res/ beside it), then links the app's res/ with the support library's
# and their assets through Debian's aapt into R.java files and the resource table (with the assets)
# that Robolectric reads.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
out=$target/aar-unpacked
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || { echo "aapt and android-framework-res are needed: see .ci/install" >&2; exit 1; }

mkdir -p "$target/classes" "$target/generated-sources/r" "$out"
assets=$target/assets  # the AARs' assets, merged into one folder for aapt's -A
rm -rf "$assets"
mkdir -p "$assets"
resargs=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 wants ids as items
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -qq -o "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
    fi
  done
  case "$name" in androidx.*) continue ;; esac  # one resource set serves at run time: the support library's
  if [ -d "$dir/assets" ]; then
    cp -r "$dir/assets/." "$assets/"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
packages+=(com.fenvevo)  # the card-reader library reads its audio-modem patch as com.fenvevo.R.raw.a
packages+=(com.fenvevo.merchant)  # the payment SDK's R
packages+=(com.fenvevo.merchant.reader)  # the SDK's newer generation reads its R there
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${resargs[@]}" \
  -A "$assets" \
  ${extra:+--extra-packages "$extra"} \
  -I "$framework" \
  -F "$target/resources.ap_"
