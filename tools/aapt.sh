#!/bin/bash
# Runs Debian's aapt (phase generate-sources): R.java for the app package and for every package whose
# code uses an R it lacks, plus the AARs' packages, into target/build-src; and the resource package
# target/resources.ap_ (resources and assets) that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-res
mkdir -p $t/aar-res $t/build-src
pkgs=""
res=()
for d in $t/aar/*/; do
  n=$(basename "$d")
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$t/aar-res/$n"
  res+=(-S "$t/aar-res/$n")
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
# aapt1 reads no aapt2-isms: three textual fixes on the copies
grep -rl '<id name=' $t/aar-res | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
sed -i -E 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' $t/aar-res/*/values/values.xml
find $t/aar-res -path '*/layout*/*.xml' | xargs -r sed -i -E 's#"@id/#"@+id/#g'
# the project's packages that use an R of their own package and hold no hand-written R.java
own=$(grep -rhoE '^import com\.selrinix\.[a-z0-9_]+\.R;?$' src/main/java | sed -E 's/^import (.*)\.R;?$/\1/' | sort -u | tr '\n' ':')
own="${own}com.selrinix.dkbsplashscreen:com.selrinix.map_custom_components:com.selrinix.mapdkb3dsecure:com.selrinix.mapfingerprint:com.selrinix.mapfingerprintweb:com.selrinix.mappermission:com.selrinix.map_fingerprint_nativeui:com.selrinix.dkb_fingerprint_webinterface"
aapt package -f -m -J $t/build-src -F $t/resources.ap_ -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${own}${pkgs}"
