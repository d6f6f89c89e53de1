#!/bin/bash
# Run by Maven (exec-maven-plugin) after maven-dependency-plugin has copied the AARs to target/aar.
# Maven puts no AAR on a class path, so this unpacks each one: its classes go to target/classes
# (target/test-classes for the test AARs), and Debian's aapt compiles its resources with
# src/main/res into target/resources.ap_, the file that Robolectric reads, writing the R classes of
# every AAR package.
set -euo pipefail
cd "$(dirname "$0")"
gen=target/generated-sources/r
rm -rf target/aar/unpacked "$gen"
mkdir -p target/aar/unpacked "$gen" target/classes target/test-classes
res=(); packages=()
for aar in target/aar/main/*.aar target/aar/test/*.aar; do
    dir=target/aar/unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    classes=target/classes; [[ $aar == target/aar/test/* ]] && classes=target/test-classes
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
    if [ -d "$dir/res" ]; then
        # aapt 1 reads neither <id name="x"/> nor API 31's android:lStar.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" ?/>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
# The app's own R is src/main/java/com/garlator/vdsverifier/R.java; public.xml keeps its theme id.
rm -r "$gen/com/garlator"
javac -nowarn -d target/classes $(find "$gen" -name R.java)
