#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that Maven copied to target/aars (their classes into
# target/classes, Robolectric's androidx.test:monitor into target/test-classes), links the app's, Capacitor's
# and the AARs' resources with Debian's aapt into target/resources.ap_, and writes the R classes of Capacitor
# and of the AAR packages. The app's own R (src/main/java/ir/caldabex/app/R.java) is not generated.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d $CAP ] || npm ci
rm -rf $T/aar $T/assets $T/lstar $T/generated-sources/r
mkdir -p $T/aar $T/assets $T/lstar/res/values $T/classes $T/test-classes $T/generated-sources/r
res=(-S src/main/res -S $CAP/res)
pkgs=(com.getcapacitor.android)
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  out=$T/classes
  case "$a" in */monitor-*|*/espresso-idling-resource-*) out=$T/test-classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then
    # aapt 1 reads no <id name="x"/>, the short form that aapt2 wrote into some AARs.
    grep -rlZ '<id name=' "$d/res" | xargs -0 -r sed -i 's/<id name=/<item type="id" name=/g' || true
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# androidx.core uses android:attr/lStar (API 31), which Debian's framework-res.apk lacks: a package
# "android" that declares only that attribute, at its real id, is linked beside it.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/attrs.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar/lstar.apk
cp -r src/main/assets/. $CAP/assets/. $T/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $T/lstar/lstar.apk -F $T/resources.ap_ \
  -m -J $T/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
