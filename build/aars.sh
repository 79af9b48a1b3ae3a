#!/bin/bash
# Fetches the AARs of aars.txt without their dependencies, unzips their classes into
# target/classes (test ones into target/test-classes), and links their resources with
# Debian's aapt2 into target/resources.apk plus R classes, for kotlinc and Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target/aar
[ -f target/resources.apk ] && [ target/resources.apk -nt aars.txt ] && exit 0
rm -rf $T && mkdir -p $T/res $T/gen target/classes target/test-classes/com/android/tools
grep -v '^#' aars.txt | tr ':' ' ' >$T/list
deps=$(while read -r g a v s; do
  echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done <$T/list)
echo "<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><artifactId>aars</artifactId><version>1</version><dependencies>$deps</dependencies></project>" >$T/pom.xml
mvn -q -B -Dstyle.color=never -f $T/pom.xml dependency:copy-dependencies -DoutputDirectory=files
res=() pkgs=()
while read -r g a v s; do
  f=$a-$v d=$T/x/$a-$v; mkdir -p $d; unzip -qo $T/files/$f.aar -d $d
  out=target/classes; [ "$s" = test ] && out=target/test-classes
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  rm -f $out/module-info.class
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then aapt2 compile --dir $d/res -o $T/res/$f.zip; res+=(-R $T/res/$f.zip); fi
done <$T/list
# framework-res (API 29) lacks android:attr/lStar, which core 1.16 uses: a tiny package adds it.
mkdir -p $T/lstar/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' >$T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' >$T/lstar/res/values/attrs.xml
aapt2 compile --dir $T/lstar/res -o $T/lstar.zip
aapt2 link -o $T/lstar.apk --manifest $T/lstar/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk $T/lstar.zip
aapt2 link -o target/resources.apk -I /usr/share/android-framework-res/framework-res.apk -I $T/lstar.apk \
  --manifest src/main/AndroidManifest.xml --java $T/gen --auto-add-overlay "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd:)"
javac -nowarn -d target/classes $(find $T/gen -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=app.yxi\n' \
  "$PWD/target/resources.apk" "$PWD/src/main/AndroidManifest.xml" >target/test-classes/com/android/tools/test_config.properties
