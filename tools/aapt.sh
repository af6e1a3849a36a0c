#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the classes of every AAR dependency into
# target/classes, and runs Debian's aapt (v1) over the app's resources and the AARs' resources,
# making org.telegram.messenger.R, the AARs' R classes, target/merged-assets (with the string id
# table StringResources reads) and target/resources.ap_ for Robolectric.
# aapt v1 predates two things AARs use: <id> tags in values (rewritten as <item type="id">) and
# the android:lStar attribute (API 31), whose lines are dropped.
set -euo pipefail
base=$1; target=$2; framework=$3
cd "$target"
rm -rf aar-res generated-sources/r; mkdir -p classes aar-jars aar-res generated-sources/r
res_args=(); packages=()
for a in aars/*.aar; do
  n=$(basename "$a" .aar)
  unzip -qo -p "$a" classes.jar > "aar-jars/$n.jar" && unzip -qo "aar-jars/$n.jar" -x 'META-INF/*' -d classes
  if [ "$(unzip -Z1 "$a" | grep -c '^res/.*\.xml$')" -gt 0 ]; then
    unzip -qo "$a" 'res/*' -d "aar-res/$n"
    pkg=$(unzip -p "$a" AndroidManifest.xml | grep -oE 'package="[^"]+"' | head -1 | cut -d'"' -f2)
    res_args+=(-S "aar-res/$n/res"); packages+=("$pkg")
  fi
done
find aar-res -name '*.xml' -print0 | xargs -0 -r sed -i -E '/android:lStar/d; s#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
extra=$(IFS=:; echo "${packages[*]}")
# the app's assets plus the string id table made from the fresh R (tools/StringResourceIds.java)
rm -rf merged-assets; mkdir -p merged-assets
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." merged-assets/
common=(-M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" ${extra:+--extra-packages "$extra"} -I "$framework")
aapt package -f -m --auto-add-overlay "${common[@]}" -J generated-sources/r
java "$base/tools/StringResourceIds.java" generated-sources/r/org/telegram/messenger/R.java merged-assets/string_resource_ids.bin
aapt package -f --auto-add-overlay "${common[@]}" -A merged-assets -F resources.ap_
