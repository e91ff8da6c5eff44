#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AndroidX AARs that
# maven-dependency-plugin copied to target/aar, puts their classes on the class path
# (target/classes, test-only ones in target/test-classes) and compiles the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_ and the R classes.
set -euo pipefail
T=${1:?target dir}
BASE=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "needs Debian's aapt and android-framework-res" >&2; exit 1; }
X=$T/aar-x
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"

unpack() { # aar, class dir
  local name; name=$(basename "$1" .aar); local d=$X/$name
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    if [ -d "$d/res" ]; then # aapt 10 cannot read <id name="x"/>
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    touch "$d/.done"
  fi
}

for a in "$T"/aar/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

RES=(); PKGS=()
for a in "$T"/aar/main/*.aar; do
  d=$X/$(basename "$a" .aar)
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

# framework-res is API 29: android:lStar (API 31), used by androidx.core, comes from a tiny package.
L=$T/lstar
if [ ! -f "$L.ap_" ]; then
  mkdir -p "$L/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
  cat > "$L/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -I "$FW" -F "$L.ap_"
fi

aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES[@]}" \
  -I "$FW" -I "$L.ap_" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_" 2> >(grep -v "beyond type entryCount" >&2)
