#!/usr/bin/env bash
# Run by maven-antrun-plugin in generate-sources, after dependency:copy-dependencies.
# $1 = project basedir, $2 = project build dir
set -euo pipefail
BASE=$1; T=$2
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
rm -rf "$GEN" "$T/aars-main" "$T/aars-test"; mkdir -p "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
# 0) explode the AARs that dependency:copy-dependencies put in target/aar-{main,test}
for s in main test; do
  for a in "$T/aar-$s"/*.aar; do [ -f "$a" ] || continue; o="$T/aars-$s/$(basename "$a" .aar)"; mkdir -p "$o"; unzip -qo "$a" -d "$o"; done
done
# 0b) aapt v1 (Android 10) cannot parse two aapt2-era constructs found in androidx res:
#     <id name="x"/> (-> <item type="id" name="x"/>) and android:lStar (API 31 attr, absent from API 29 framework-res)
find "$T"/aars-main "$T"/aars-test -path '*/res/values*/*.xml' -print0 2>/dev/null | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d'
# 1) AAR classes.jar (+ libs/*.jar) -> target/classes (main) / target/test-classes (test)
for pair in "aars-main:classes" "aars-test:test-classes"; do
  src=${pair%%:*}; dst=${pair##*:}
  for d in "$T/$src"/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$T/$dst"; fi
    done
  done
done
# 2) resources of app + every AAR; R classes for every AAR package that has resources
RES=(-S "$BASE/src/main/res"); PKGS=()
for d in "$T"/aars-main/*/ "$T"/aars-test/*/; do
  [ -d "$d" ] || continue
  [ -d "${d}res" ] && RES+=(-S "${d}res")
  if [ -s "${d}R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" com.velrevik.core.accountpanel | sort -u | paste -sd: -)
set -x
aapt package -f -m --auto-add-overlay -0 ttf \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "${RES[@]}" \
  -J "$GEN" --extra-packages "$EXTRA" -F "$T/vault-res.apk"
set +x
# 2b) core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar: alias it to the app-namespace lStar
grep -rl 'ColorStateListItem_lStar' "$GEN" | xargs -r sed -i -E \
  's#(public static (final )?int ColorStateListItem_lStar ?= ?([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar = \3;#'
# 3) the app's own R is hand-written (ids pinned by res/values/public.xml): drop aapt's copy
cp "$GEN/com/velrevik/vault/R.java" "$T/aapt-app-R.java.txt"
rm "$GEN/com/velrevik/vault/R.java"
# 4) tell Robolectric where the resources are
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/vault-res.apk
android_merged_assets=$BASE/src/main/assets
android_custom_package=com.velrevik.vault
PROPS
