#!/usr/bin/env bash
# Packages the app's resources the way the Android build would, with Debian's aapt2:
# every library AAR's res/ and src/main/res are compiled and linked against framework-res.apk into
# target/resources/app.apk, with the ids that the checked-in R.java pins (a public.xml made from it).
# The libraries' R classes go to target/generated-sources/r (the app's R stays the checked-in one),
# and Robolectric finds the apk through com/android/tools/test_config.properties.
# Arguments: the build directory (target) and framework-res.apk. Run by the pom at generate-sources.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$1" && target=$(cd "$1" && pwd)
framework=$2
out="$target/resources"
gen="$target/generated-sources/r"
manifest="$root/src/main/AndroidManifest.xml"
rjava="$root/src/main/java/net/dalritec/android/R.java"
classpath=$(cat "$target/resources-classpath.txt")

write_test_config() {
  mkdir -p "$target/test-classes/com/android/tools"
  cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/app.apk
android_merged_manifest=$out/AndroidManifest.xml
android_custom_package=net.dalritec.android
EOF
}

stamp="$out/inputs.sha1"
inputs=$( { echo "$classpath"; cat "$0" "$manifest" "$rjava"; find "$root/src/main/res" -type f | sort | xargs cat; } | sha1sum)
if [ -f "$out/app.apk" ] && [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$inputs" ] && [ -d "$gen" ]; then
  write_test_config
  exit 0
fi
rm -rf "$out" "$gen"
mkdir -p "$out/libs" "$out/public/values" "$gen"

# Library resources: each jar on the class path that has an .aar beside it.
links=()
packages=()
IFS=: read -ra jars <<< "$classpath"
for jar in "${jars[@]}"; do
  aar="${jar%.jar}.aar"
  [ -f "$aar" ] || continue
  name=$(basename "${jar%.jar}")
  dir="$out/libs/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" 'AndroidManifest.xml' 'R.txt' 'res/*' -d "$dir" 2>/dev/null || true
  if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  # framework-res is API 29: it has no android:lStar (androidx.core reads the attr as R.attr.android_lStar)
  grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i \
    -e 's|<attr name="android:lStar"[^>]*/>|<attr name="android_lStar" format="float"/>|g' \
    -e 's|<item name="android:lStar">[^<]*</item>||g' \
    -e 's|android:lStar="[^"]*"||g' || true
  aapt2 compile --dir "$dir/res" -o "$out/libs/$name.zip"
  links+=(-R "$out/libs/$name.zip")
done

# The ids of the checked-in R.java, as a public.xml.
awk '
  /public static final class/ { type = $5; next }
  /public static int/ {
    name = $4; id = $6; sub(/;$/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    printf "    <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, id
  }' "$rjava" > "$out/public/body.xml"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; cat "$out/public/body.xml"; echo '</resources>'; } \
  > "$out/public/values/public.xml"
aapt2 compile --dir "$out/public" -o "$out/public.zip"
aapt2 compile --dir "$root/src/main/res" -o "$out/app.zip"

# The manifest Robolectric reads: the app's, plus the host activity that Compose's test rule starts
# (what ui-test-manifest would merge in).
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
  "$manifest" > "$out/AndroidManifest.xml"

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^net\.dalritec\.android$' | sort -u | paste -sd: -)
aapt2 link -o "$out/app.apk" -I "$framework" --manifest "$out/AndroidManifest.xml" --auto-add-overlay \
  --java "$out/java" --non-final-ids --extra-packages "$extra" \
  "${links[@]}" -R "$out/app.zip" -R "$out/public.zip"

# Library R classes as generated sources; the generated app R is dropped for the checked-in one.
(cd "$out/java" && find . -name R.java ! -path './net/dalritec/android/R.java' -exec cp --parents {} "$gen" \;)
echo "$inputs" > "$stamp"
write_test_config
