#!/usr/bin/env bash
# Run by pom.xml as "aar.sh main" and "aar.sh test". Maven puts no AAR on a class path: this
# unpacks the AARs that Maven copied and puts their classes in the class folder. For main, aapt
# then makes R and target/malabar.ap_; for test, Robolectric is told to load that package.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/target"
if [ "$1" = test ]; then aars=test-aar classes=test-classes; else aars=aar classes=classes; fi
mkdir -p "$classes"
res=() packages=()
for aar in "$aars"/*.aar; do
  # The test scope's copy holds the main AARs too; only the rest go in test-classes.
  [ "$1" = test ] && [ -f "aar/$(basename "$aar")" ] && continue
  dir=unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    # Debian's aapt is aapt1, which rejects the <id name="x"/> shorthand.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
if [ "$1" = test ]; then
  mkdir -p test-classes/com/android/tools
  echo "android_resource_apk=$PWD/malabar.ap_" > test-classes/com/android/tools/test_config.properties
  exit 0
fi
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F malabar.ap_
