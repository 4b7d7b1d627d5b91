#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources).
#  1. unpacks each AAR copied by maven-dependency-plugin:
#       target/aar/main/*.aar -> classes into target/classes, res/ + manifest kept
#       target/aar/test/*.aar -> classes into target/test-classes
#  2. runs Debian's aapt once over src/main/res and every AAR's res/ to write
#     R.java for com.iap.sdk.billingclient and for each AAR's package (same ids),
#     and target/resources.ap_ (the resource APK Robolectric loads).
# Usage: android-prep.sh <basedir> <builddir>
set -euo pipefail
base="$1"; build="$2"
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install android-framework-res" >&2; exit 1; }

unpack() { # <aar-dir> <classes-dest>
  local dir="$1" dest="$2" aar name x
  mkdir -p "$dest"
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    name="$(basename "$aar" .aar)"
    x="$dir/$name"
    rm -rf "$x"; mkdir -p "$x"
    (cd "$x" && jar xf "$aar")
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$j" ] || continue
      (cd "$dest" && jar xf "$j")
    done
  done
  rm -rf "$dest/META-INF"
}
unpack "$build/aar/main" "$build/classes"
unpack "$build/aar/test" "$build/test-classes"

gen="$build/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
args=(-S "$base/src/main/res")
extra=()
for x in "$build"/aar/main/*/; do
  [ -d "$x" ] || continue
  x="${x%/}"
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # aapt2 syntax that Debian's aapt (v1) rejects: <id name="x"/>
    find "$x/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    args+=(-S "$x/res")
  fi
  if [ -f "$x/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n1)
    if [ -n "$p" ]; then extra+=("$p"); fi
  fi
done
opts=()
if [ ${#extra[@]} -gt 0 ]; then opts+=(--extra-packages "$(IFS=:; echo "${extra[*]}")"); fi
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${args[@]}" "${opts[@]}" \
  -I "$fw" -J "$gen" -F "$build/resources.ap_"
