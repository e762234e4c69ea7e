#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (the support library, and androidx.test:monitor for
# Robolectric): their classes go to the class path (target/classes), their res/ to aapt.
# Then makes R.java (the app's and each library's) and the resource package that Robolectric
# reads, with Debian's aapt over src/main/res and every AAR's res/.
# Usage: android-res.sh OUT_DIR (Maven's target)
set -euo pipefail
out=$(cd "$1" && pwd)
top=$(cd "$(dirname "$0")/.." && pwd)
res=(-S "$top/src/main/res")
pkgs=()
mkdir -p "$out/classes" "$out/generated-sources/r"
for file in "$out"/aar-files/*.aar; do
    dir="$out/aar/$(basename "$file" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$file")
        [ -f "$dir/classes.jar" ] && (cd "$out/classes" && jar xf "$dir/classes.jar")
    fi
    [ -d "$dir/res" ] || continue
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M "$top/src/main/AndroidManifest.xml" "${res[@]}" -A "$top/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/app.apk"
