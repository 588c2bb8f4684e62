#!/usr/bin/env bash
# Build step (generate-sources): gathers the sources to compile, unpacks the AARs onto the
# class path and makes R for every package plus the resource apk that Robolectric loads.
# Usage: resources.sh <project dir> <build dir> [extra exclusion file] [test paths to compile, comma-separated]
set -euo pipefail
P=$1; T=$2; EXTRA=${3:-}; TESTS=${4:-}
cd "$P"

# Sources: src/main/java less the sources listed in the extra exclusion file, if any.
rm -rf "$T/src"; mkdir -p "$T"; cp -rs "$P/src/main/java" "$T/src"
for f in $EXTRA; do
  [ -f "$f" ] || continue
  { grep -vE "^\s*(#|$)" "$f" || true; } | while read -r x; do rm -rf "$T/src/$x"; done
done

# Tests: src/test/java, or only the given paths of it (and the shared testing/ helpers).
rm -rf "$T/test-src"
if [ -z "$TESTS" ]; then
  [ -d src/test/java ] && cp -rs "$P/src/test/java" "$T/test-src"
else
  mkdir -p "$T/test-src"
  for x in testing ${TESTS//,/ }; do
    [ -e "src/test/java/$x" ] && mkdir -p "$T/test-src/$(dirname "$x")" && cp -rs "$P/src/test/java/$x" "$T/test-src/$x"
  done
fi

# AARs: unzip each, put its classes (and bundled jars) on the class path.
mkdir -p "$T/aar" "$T/classes"
pkgs=()
resdirs=()
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar); d="$T/aar/$n"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
    # Kotlin finds top-level functions (viewModelScope, ...) through the .kotlin_module files.
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" 'META-INF/*.kotlin_module' -d "$T/classes" 2>/dev/null || true
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true; }; done
    # Into the forms Debian's aapt (v1) reads.
    [ -d "$d/res" ] && python3 "$P/build/fix_aar_res.py" "$d/res"
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] && resdirs+=(-S "$d/res")
done

# R for the app, the project's other R packages and the AARs.
own=com.zenvetix.android.update:com.zenvetix.android.log:com.zenvetix.android.sandbox:com.zenvetix.scanplugin.scan_plugin:com.obreno.ocr
extra=$(IFS=:; echo "$own:${pkgs[*]}")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --non-constant-id \
  --extra-packages "$extra" -F "$T/resources.ap_"

# Robolectric finds the app through this file on the test class path.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_merged_assets=$P/src/main/assets
android_custom_package=com.obreno.jmsdrive.mexico_car_app
PROPS
