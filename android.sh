#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs' classes into target/classes (test AARs into
# target/test-classes), then builds the resource apk and the libraries' R classes with aapt.
set -euo pipefail
t=target
rm -rf $t/aar/x $t/gen
mkdir -p $t/aar/x $t/gen $t/classes $t/test-classes
res=() pkgs=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for aar in $t/aar/$kind/*.aar; do
    name=$(basename "$aar" .aar); x=$t/aar/x/$name
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] || continue
      c=$x/c; rm -rf "$c"; unzip -qo "$jar" -d "$c"
      rm -f "$c"/META-INF/MANIFEST.MF
      for m in "$c"/META-INF/*.kotlin_module; do [ -f "$m" ] && mv "$m" "$c/META-INF/$name-$(basename "$m")"; done
      cp -r "$c"/. $out/
    done
    [ $kind = main ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x"/AndroidManifest.xml | head -1)")
    if [ -d "$x"/res ] && [ -n "$(ls -A "$x"/res)" ]; then
      # aapt v1 reads neither android:lStar nor <id name="x"/>.
      find "$x"/res -name '*.xml' -exec sed -i '/android:lStar/d; s/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
      res+=(-S "$x"/res)
    fi
  done
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/openclawchat.ap_ -J $t/gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# src/main/java/.../R.java stays the app's R class.
rm $t/gen/in/sollemex/openclawchat/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
