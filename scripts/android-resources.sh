#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries that maven-dependency-plugin
# copied to target/aars and target/aars-test, puts their classes on the class paths, and runs
# Debian's aapt to make R (app and libraries) and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# unpack <aar folder> <classes folder>: each AAR once into target/aar/<name>, classes into <classes folder>
unpack() {
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$1" = $T/aars ] || [ ! -e "$T/aars/$(basename "$aar")" ] || continue
        out=$T/aar/$(basename "$aar" .aar)
        if [ ! -d "$out" ]; then
            mkdir -p "$out"
            unzip -qo "$aar" -d "$out"
            if [ -d "$out/res" ]; then
                # aapt v1 reads neither formats on android: attributes in a styleable, <id> tags,
                # nor forward @id references in layouts.
                find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                    -e 's/<attr (format="[^"]*" )?name="(android:[^"]*)"( format="[^"]*")?/<attr name="\2"/g' \
                    -e 's/<id name="([^"]*)" ?\/>/<item type="id" name="\1"\/>/g' {} +
                find "$out/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
            fi
        fi
        for jar in "$out"/classes.jar "$out"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
        done
    done
    rm -rf "$2/module-info.class" "$2/META-INF/versions"
}

unpack $T/aars $T/classes
unpack $T/aars-test $T/test-classes

res_args=()
packages=()
for aar in $T/aars/*.aar; do
    out=$T/aar/$(basename "$aar" .aar)
    [ -d "$out/res" ] && res_args+=(-S "$out/res")
    if [ -s "$out/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    fi
done

mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -I "$FRAMEWORK" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_
