#!/bin/bash
# Called by exec-maven-plugin (generate-sources) after maven-dependency-plugin has
# copied the AARs to target/aar-main (compile scope) and target/aar-test (test scope).
# 1. unpacks each AAR, extracts classes.jar into target/classes (resp. test-classes)
# 2. runs aapt once: target/resources.ap_ + R.java (app package + library packages)
set -euo pipefail
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

res=() pkgs=()
unpack() {  # $1 = aar, $2 = class output dir, $3 = main|test
  local d="$T/aar/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d "$2"
  [ "$3" = test ] && return 0
  [ -d "$d/res" ] && res+=(-S "$d/res")
  local pkg; pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # library classes that use their own R class need an R.java under that package
  if [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -a "${pkg//.//}/R\\$" >/dev/null; then pkgs+=("$pkg"); fi
}
for a in "$T"/aar-main/*.aar; do unpack "$a" "$T/classes" main; done
for a in "$T"/aar-test/*.aar; do [ -e "$a" ] && unpack "$a" "$T/test-classes" test; done

extra=$(IFS=:; echo "${pkgs[*]}")
echo "aapt: $((${#res[@]} / 2)) library res dirs; extra packages: $extra"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FW" -F "$T/resources.ap_" -J "$T/generated-sources/r" \
  ${extra:+--extra-packages "$extra"}
