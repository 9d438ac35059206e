#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the support library AARs, puts their classes
# on the class path and compiles every res/ folder with aapt into R classes and a resource apk.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target

case "${1:-}" in
resources)
    # Nothing to do when the resource apk is newer than every input
    if [ -f "$out/resources.ap_" ] && [ -d "$out/generated-sources/r" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$out/aar" -newer "$out/resources.ap_" | head -n 1)" ]; then
        exit 0
    fi
    rm -rf "$out/aar-unpacked" "$out/generated-sources/r"
    mkdir -p "$out/aar-unpacked" "$out/classes" "$out/generated-sources/r"
    res_args=(-S src/main/res)
    packages=()
    for aar in "$out"/aar/*.aar; do
        dir="$out/aar-unpacked/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'
        done
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
    assets=()
    [ -d src/main/assets ] && assets=(-A src/main/assets)
    aapt package -f -m --auto-add-overlay --no-version-vectors \
        -M src/main/AndroidManifest.xml \
        -I /usr/share/android-framework-res/framework-res.apk \
        "${res_args[@]}" "${assets[@]}" \
        --extra-packages "$(IFS=:; echo "${packages[*]}")" \
        -J "$out/generated-sources/r" -F "$out/resources.ap_"
    ;;
test-classes)
    for aar in "$out"/test-aar/*.aar; do
        [ -f "$aar" ] || continue
        dir="$out/aar-unpacked/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        unzip -qo "$dir/classes.jar" -d "$out/test-classes" -x 'META-INF/*'
    done
    ;;
*)
    echo "usage: $0 resources|test-classes" >&2
    exit 2
    ;;
esac
