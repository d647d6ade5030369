#!/usr/bin/env bash
# Build step run by Maven (see pom.xml): unpacks the AARs that copy-dependencies left in target/,
# puts their classes on the class path and, for "main", makes R and the resources apk with aapt.
set -euo pipefail
t=target
if [ "$1" = test ]; then
    for aar in "$t"/test-aar-files/*.aar; do
        [ -e "$t/aar-files/$(basename "$aar")" ] && continue
        d="$t/test-aars/$(basename "$aar" .aar)"
        mkdir -p "$d" && unzip -oq "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -oq "$jar" -x 'META-INF/*' -d "$t/test-classes"
        done
    done
    exit 0
fi
mkdir -p "$t/classes" "$t/generated-sources/r"
res=(-S src/main/res)
packages=""
for aar in "$t"/aar-files/*.aar; do
    d="$t/aars/$(basename "$aar" .aar)"
    mkdir -p "$d" && unzip -oq "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -oq "$jar" -x 'META-INF/*' -d "$t/classes"
    done
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I "$2" -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "${packages#:}"
