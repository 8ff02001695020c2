#!/usr/bin/env bash
# Build step run by Maven (generate-sources): expands the AARs' classes onto the class paths and
# compiles the app's and the libraries' resources with Debian's aapt (shared/BUILD.md).
#   $1 target directory, $2 framework-res.apk to link against
set -euo pipefail
target=$1
fwres=$2
aars=$target/aars
gen=$target/generated-sources/aapt
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$gen"
tr ':' '\n' < "$target/aar-main.txt" | sed '/^$/d' | sort -u > "$aars/main.list"
tr ':' '\n' < "$target/aar-all.txt" | sed '/^$/d' | sort -u > "$aars/all.list"

res_args=()
pkgs=()
while read -r aar; do
  dir=$aars/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # Debian's aapt reads neither <id name=..> nor android:lStar
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's#</id>#</item>#g' -e 's/ android:lStar="[^"]*"//g' -e '/"android:lStar"/d' {} +
    fi
  fi
  dest=$target/test-classes
  main=false
  if grep -qxF "$aar" "$aars/main.list"; then dest=$target/classes; main=true; fi
  if [ ! -f "$dest/.aar-$(basename "$aar")" ]; then
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
    touch "$dest/.aar-$(basename "$aar")"
  fi
  if $main && [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  if $main && [ -s "$dir/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done < "$aars/all.list"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$fwres" -F "$target/resources.ap_" -J "$gen" --extra-packages "$extra"
# the app keeps its own R.java (ids pinned by res/values/public.xml)
rm -f "$gen/com/veltevik/canteen/R.java"
