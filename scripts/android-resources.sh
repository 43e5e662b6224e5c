#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied into target/,
# puts their classes on the class path, and has Debian's aapt merge src/main/res with the AARs'
# res/ into one resource apk (read by Robolectric) and generate R for the app and the libraries.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
PKG=com.torsaren.miaoxiaoguanggao
LIBS=android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat:cn.jzvd
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-aar-classes $T/generated-sources/r $T/aar
unpack() { # aar dir, classes dir
  local n; n=$(basename "$1" .aar)
  rm -rf "$T/aar/$n"; mkdir -p "$T/aar/$n"; unzip -qo "$1" -d "$T/aar/$n"
  for j in "$T/aar/$n"/classes.jar "$T/aar/$n"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'
  done
  return 0
}
for a in $T/aars/*.aar; do unpack "$a" $T/classes; done
for a in $T/test-aars/*.aar; do unpack "$a" $T/test-aar-classes; done
res=()
for d in $(ls -d $T/aar/*/res 2>/dev/null | sort); do res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${res[@]}" --extra-packages $LIBS \
  -J $T/generated-sources/r -F $T/resources.ap_
