#!/bin/sh
# Unpacks each library AAR that Maven copied into target/aar, then compiles the app's resources
# with theirs through Debian's aapt, writing R.java for the app and for each library package.
set -e
framework_res=$1
cd target/aar
res=''
pkgs=''
for aar in *.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    mkdir "$dir"
    (cd "$dir" && unzip -qo "../$aar")
    if [ -d "$dir/res" ]; then
        res="$res -S target/aar/$dir/res"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ]; then
        pkgs="$pkgs:$pkg"
    fi
done
cd ../..
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I "$framework_res" -J target/generated-sources/r -F target/app.ap_ --extra-packages "${pkgs#:}"
