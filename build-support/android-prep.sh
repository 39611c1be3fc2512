#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (env: BASEDIR, BUILD_DIR, FRAMEWORK_RES, EXCLUDED).
# Input: target/aar/{main,test}-aars.txt written by dependency:build-classpath (resolution order).
#  1. unpack every AAR to target/aar/<name>/
#  2. main AARs: classes.jar (+ libs/*.jar) -> target/classes ; test-only AARs -> target/test-classes
#  3. aapt (v1): the resource APK that Robolectric loads, the app's R.java and R.txt; then one
#     R.java per library package (symbols from the AAR's R.txt, ids from the app's R.txt)
#  4. target/test-classes/com/android/tools/test_config.properties for Robolectric
#  5. target/generated-sources/included: src/main/java as links, less the EXCLUDED paths (pom's
#     excluded.sources), the tree that kotlinc and javac compile
set -euo pipefail
: "${BASEDIR:?}" "${BUILD_DIR:?}" "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

AAR_DIR="$BUILD_DIR/aar"; CLASSES="$BUILD_DIR/classes"; TEST_CLASSES="$BUILD_DIR/test-classes"
GEN="$BUILD_DIR/generated-sources/aapt"; APK="$BUILD_DIR/android/resources.ap_"
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
mkdir -p "$AAR_DIR" "$CLASSES" "$TEST_CLASSES" "$(dirname "$APK")"

split() { tr ':' '\n' < "$1" | sed '/^$/d'; }
mapfile -t MAIN < <(split "$AAR_DIR/main-aars.txt")
mapfile -t ALL  < <(split "$AAR_DIR/test-aars.txt")

# AAR set changed (a version bump, a removal): drop classes unpacked for the old set
if ! cmp -s "$AAR_DIR/test-aars.txt" "$AAR_DIR/.unpacked-set"; then
  rm -rf "$CLASSES" "$TEST_CLASSES" "$GEN"; mkdir -p "$CLASSES" "$TEST_CLASSES"
  cp "$AAR_DIR/test-aars.txt" "$AAR_DIR/.unpacked-set"
fi

# <last group segment>_<artifactId>-<version>, e.g. core_core-1.5.0
unpacked() { local a=$1 g; g=$(basename "$(dirname "$(dirname "$(dirname "$a")")")"); echo "$AAR_DIR/${g}_$(basename "$a" .aar)"; }

# Rewrite aapt2-only syntax that aapt v1 rejects:
#  values: <id name="x"/>; format="" on a framework (android:) attr inside <declare-styleable>
#  other xml: forward references "@id/x" (v1 needs "@+id/x" when x is declared further down)
sanitize_res() {
  find "$1" -path '*/values*/*.xml' -exec sed -E -i \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
  find "$1" -name '*.xml' ! -path '*/values*/*' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
}

unpack_to() {   # $1 = aar, $2 = class output dir
  local d; d=$(unpacked "$1")
  if [ ! -f "$d/.stamp" ] || [ "$1" -nt "$d/.stamp" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
    [ -d "$d/res" ] && sanitize_res "$d/res"
    touch "$d/.stamp"
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqou "$j" -d "$2"
  done
  return 0
}

APP_RES="$BUILD_DIR/aar/app-res"   # sanitized copy of src/main/res
if [ ! -d "$APP_RES" ] || [ -n "$(find "$BASEDIR/src/main/res" -newer "$APP_RES" -print -quit)" ]; then
  rm -rf "$APP_RES"; cp -r "$BASEDIR/src/main/res" "$APP_RES"; sanitize_res "$APP_RES"; touch "$APP_RES"
fi
RES_ARGS=(-S "$APP_RES"); ASSET_ARGS=(); PKGS=(); declare -A RTXT=()
[ -d "$BASEDIR/src/main/assets" ] && ASSET_ARGS+=(-A "$BASEDIR/src/main/assets")
for a in "${MAIN[@]}"; do
  unpack_to "$a" "$CLASSES"; d=$(unpacked "$a")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
  [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ] && ASSET_ARGS+=(-A "$d/assets")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS+=("$p"); RTXT[$p]="${RTXT[$p]:-} $d/R.txt"
  fi
done
for a in "${ALL[@]}"; do
  printf '%s\n' "${MAIN[@]}" | grep -qxF "$a" || unpack_to "$a" "$TEST_CLASSES"
done

LIBS=(); for p in "${!RTXT[@]}"; do LIBS+=("$p=${RTXT[$p]}"); done

# aapt only when an input changed
INPUTS_ID="$AAR_DIR/aapt-inputs.txt"
printf '%s\n' "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" "${PKGS[@]}" > "$INPUTS_ID.new"
if [ -f "$APK" ] && cmp -s "$INPUTS_ID.new" "$INPUTS_ID" && [ -d "$GEN" ] \
   && [ -z "$(find "$BASEDIR/src/main/res" "$MANIFEST" $( [ -d "$BASEDIR/src/main/assets" ] && echo "$BASEDIR/src/main/assets") -newer "$APK" -print -quit)" ]; then
  echo "android-prep: resources up to date"
else
  rm -rf "$GEN"; mkdir -p "$GEN"; OUT=$(dirname "$APK")
  set -x
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$MANIFEST" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" -I "$FRAMEWORK_RES" \
    -J "$GEN" --output-text-symbols "$OUT" -F "$APK"
  { set +x; } 2>/dev/null
  # Library R classes: the library's own symbols (its R.txt), with the ids of the app's table.
  for entry in "${LIBS[@]}"; do
    pkg=${entry%%=*}; rtxt=${entry#*=}
    out="$GEN/${pkg//.//}/R.java"; mkdir -p "$(dirname "$out")"
    awk -v pkg="$pkg" '
      NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; kind[$2 " " $3] = $1; next }
      { k = $2 " " $3; if (!(k in val)) next   # stale transitive symbol: dropped, as AGP does
        if (!(k in seen)) { seen[k] = 1; n[$2]++; line[$2, n[$2]] = "    public static final " kind[k] " " $3 " = " val[k] ";" } }
      END {
        print "package " pkg ";\n\npublic final class R {"
        for (t in n) {
          print "  public static final class " t " {"
          for (i = 1; i <= n[t]; i++) print line[t, i]
          print "  }"
        }
        print "}"
      }' "$OUT/R.txt" $rtxt > "$out"
  done
  mv "$INPUTS_ID.new" "$INPUTS_ID"
fi

PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$PKG
PROPS

INC="$BUILD_DIR/generated-sources/included"
rm -rf "$INC"; mkdir -p "$INC"; cp -rs "$BASEDIR/src/main/java/." "$INC/"
for p in ${EXCLUDED:-}; do rm -rf "${INC:?}/$p"; done
