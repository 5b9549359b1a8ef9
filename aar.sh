#!/usr/bin/env bash
# Build step, run by pom.xml in generate-sources: unpacks the AARs that maven-dependency-plugin
# copied, puts their classes on the class paths (test AARs on the test's alone), and runs Debian's
# aapt over the app's and the libraries' resources for R and the resource apk that Robolectric reads.
set -eu
cd target
res=() packages=()
for kind in main test; do
    out=classes; [ $kind = test ] && out=test-classes
    mkdir -p $out
    for aar in aar-$kind/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "../$(basename "$aar")")
        (cd $out && jar xf "../$dir/classes.jar")
        [ $kind = main ] || continue
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
