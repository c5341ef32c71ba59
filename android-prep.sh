#!/bin/sh
# Turns the AndroidX artifacts that maven-dependency-plugin copied to target/androidx/{main,test}
# into things Maven and Robolectric can use.  Run by exec-maven-plugin: sh android-prep.sh <java.home>
#  1. each AAR's classes.jar (+ libs/*.jar) and each plain jar is unzipped into target/classes (main)
#     or target/test-classes (test), which are on kotlinc's and surefire's class paths;
#  2. aapt (Debian's aapt 1 + its API 29 framework-res.apk) links the app manifest, src/main/assets and
#     the res/ of every main AAR that has resources into target/resources.ap_, and writes R.java for the
#     app and for each of those library packages (same ids as the apk); javac puts them in target/classes;
#  3. Robolectric's build-system file: test_config.properties naming that apk (manifest, resources and
#     assets are all read from it).
set -eu
cd "$(dirname "$0")"
JAVA_HOME=${1:-${JAVA_HOME:-}}
T=${2:-target} X=${2:-target}/androidx/x
rm -rf $X $T/r && mkdir -p $X $T/r $T/classes $T/test-classes/com/android/tools
res= pkgs=
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in $T/androidx/$scope/*; do
    jars=$f
    case $f in *.aar)
      d=$X/$(basename "$f" .aar)
      unzip -qo "$f" -d "$d"
      jars=$(ls "$d"/classes.jar "$d"/libs/*.jar 2>/dev/null || true)
      if [ $scope = main ] && [ -s "$d/R.txt" ]; then
        if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
      fi ;;
    esac
    for j in $jars; do unzip -qo "$j" -d $out; done
  done
  rm -rf $out/module-info.class $out/META-INF/versions
done
# aapt 1 knows neither aapt2's <id name=".."/> shorthand nor, with the API 29 framework-res.apk,
# android:lStar (API 31) of androidx.core's ColorStateListItem styleable.
sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/name="android:lStar"/d' $X/*/res/values*/*.xml
appres=; if [ -d src/main/res ]; then appres="-S src/main/res"; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets $appres $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J $T/r -F $T/resources.ap_
"$JAVA_HOME/bin/javac" -nowarn -d $T/classes $(find $T/r -name R.java)
echo "android_resource_apk=$(cd $T && pwd)/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
