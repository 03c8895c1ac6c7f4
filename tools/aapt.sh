#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes) and builds the
# app's resources with aapt: target/resources.ap_ and the libraries' R classes. The app's own R
# is src/main/java/com/example/urlguard/R.java, whose ids res/values/public.xml pins.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/generated-sources/r $T/classes
res=() pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    # aapt1 does not know aapt2's <id> tag.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id /<item type="id" /g; s#</id>#</item>#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f $T/generated-sources/r/com/example/urlguard/R.java
