#!/usr/bin/env bash
# Unzips every AAR that copy-dependencies put in target/aar-files to target/aars/<name>/, merges
# their classes into target/classes, and rewrites the three resource forms that aapt v1 rejects.
set -euo pipefail
cd "$1"
rm -rf target/aars && mkdir -p target/aars target/classes
: > target/aars/packages.txt
for aar in target/aar-files/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=target/aars/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d target/classes
  done
  if [ -d "$dir/res" ]; then
    grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2 >> target/aars/packages.txt
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#(<attr name="android:[A-Za-z]+") format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:[A-Za-z]+")#<attr \1#g' {} +
    find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
  fi
done
rm -f target/classes/META-INF/MANIFEST.MF target/classes/META-INF/*.SF target/classes/META-INF/*.RSA target/classes/META-INF/*.DSA
find target/classes -name module-info.class -delete
