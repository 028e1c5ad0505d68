#!/usr/bin/env bash
# Run by Maven (antrun, phase generate-sources) after maven-dependency-plugin has copied
# every AAR into target/aar/{main,test}/.
#  1. unpacks each AAR to target/aar-unpacked/<name>/
#  2. expands classes.jar (+ libs/*.jar) of main AARs into target/classes,
#     of test-only AARs into target/test-aar-classes (added to surefire's class path)
#  3. aapt (v1, Debian) over src/main/res + every AAR res/ -> target/resources.ap_ and
#     R.java for the app package and every AAR that has a non-empty R.txt
# usage: android-prep.sh <project basedir> <build dir> <java.home>
set -euo pipefail
base=$1
build=$2
jhome=$3
fw=/usr/share/android-framework-res/framework-res.apk
unp=$build/aar-unpacked
gen=$build/generated-sources/r
rm -rf "$unp" "$gen" "$build/test-aar-classes"
mkdir -p "$unp" "$gen" "$build/classes" "$build/test-aar-classes"

expand() { (cd "$2" && "$jhome/bin/jar" xf "$1"); }  # <jar/zip> <dest dir>

args=(package -f -m --auto-add-overlay --non-constant-id
      -M "$base/src/main/AndroidManifest.xml" -I "$fw"
      -J "$gen" -F "$build/resources.ap_" -S "$base/src/main/res")
pkgs=(com.github.kr328.clash)  # the second R package, named by ApkBrokenActivity and GuideClickCallback
for scope in main test; do
  dest=$build/classes
  [ $scope = test ] && dest=$build/test-aar-classes
  for aar in "$build/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$unp/$(basename "$aar" .aar)
    mkdir -p "$d"
    expand "$aar" "$d"
    if [ -f "$d/classes.jar" ]; then expand "$d/classes.jar" "$dest"; fi
    for j in "$d"/libs/*.jar; do if [ -e "$j" ]; then expand "$j" "$dest"; fi; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
args+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
if [ -d "$base/src/main/assets" ]; then args+=(-A "$base/src/main/assets"); fi
echo "aapt ${args[*]}" > "$build/aapt-command.txt"
aapt "${args[@]}"

mkdir -p "$gen/com/whaleonsky/kitevpnm"
cat > "$gen/com/whaleonsky/kitevpnm/BuildConfig.java" <<'JAVA'
package com.whaleonsky.kitevpnm;

public final class BuildConfig {
  public static final boolean UI_LINE_STATUS = true;
}
JAVA
