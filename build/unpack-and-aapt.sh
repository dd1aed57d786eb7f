#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs and the apklib that maven-dependency-plugin
# copied to target/libs, puts their classes into target/classes, and has Debian's aapt make R for
# the app and for every library package that has resources.
set -euo pipefail
t=target
mkdir -p $t/aars $t/apklib $t/classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for f in $t/libs/*.aar $t/libs/*.apklib; do
  n=$(basename "${f%.*}")
  case $f in *.aar) d=$t/aars/$n;; *) d=$t/apklib/$n;; esac
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  fi
  case $n in monitor|espresso-idling-resource) continue;; esac   # test libraries: surefire adds their classes.jar
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'; fi
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/*'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} -J $t/generated-sources/r \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
