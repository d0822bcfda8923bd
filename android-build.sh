#!/usr/bin/env bash
# The part of an Android build that Maven lacks, run by the pom in generate-sources:
# unpacks each AAR's classes onto the class path (test-scope ones onto the test class path),
# links the app's and the AARs' resources with aapt into target/agentdock-res.apk (which
# Robolectric loads, see src/test/resources/com/android/tools/test_config.properties) and
# compiles the R classes.
set -euo pipefail
cd "$(dirname "$0")"
list=$1
out=target
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install aapt android-framework-res" >&2; exit 1; }
stamp=$out/android-build.stamp
if [ -f "$stamp" ] && [ "$stamp" -nt pom.xml ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer "$stamp" 2>/dev/null)" ]; then
    exit 0
fi
rm -rf "$out/aars" "$out/generated-sources/r"
mkdir -p "$out/aars" "$out/classes" "$out/test-classes" "$out/generated-sources/r"

# The API 29 framework has no android:canTakeScreenshot (API 30): a copy of the app's resources
# without it is linked.
rm -rf "$out/res" && cp -r src/main/res "$out/res"
find "$out/res" -name '*.xml' -exec sed -i '/android:canTakeScreenshot=/d' {} +
resources=(-S "$out/res")
packages=()
# Lines read "group:artifact:aar:version:scope:/path/to/file.aar", maybe followed by " -- module x".
grep -E ':aar:' "$list" | sed -e 's/ -- .*//' -e 's/^ *//' | while IFS=: read -r group artifact type version scope path; do
    echo "$scope $group.$artifact $path"
done > "$out/aars.txt"

while read -r scope name path; do
    dir=$out/aars/$name
    mkdir -p "$dir"
    unzip -q -o "$path" -d "$dir"
    classes=$out/classes
    [ "$scope" = test ] && classes=$out/test-classes
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 2>/dev/null
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 reads <item type="id" name="x"/>, not <id name="x"/>, and the API 29 framework
        # has no android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done < "$out/aars.txt"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${resources[@]}" -I "$framework" \
    --extra-packages "$extra" -J "$out/generated-sources/r" -F "$out/agentdock-res.apk"
# ColorStateListInflaterCompat reads ColorStateListItem_android_lStar: give it lStar's index.
find "$out/generated-sources/r" -name R.java -exec sed -i \
    's/^\(\s*public static \(final \)\?int ColorStateListItem_\)lStar\s*=\s*\([0-9]*\);/&\n\1android_lStar = \3;/' {} +
find "$out/generated-sources/r" -name R.java > "$out/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$out/classes" @"$out/r-sources.txt"
touch "$stamp"
