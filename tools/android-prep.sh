#!/usr/bin/env bash
# Runs inside the Maven build (exec-maven-plugin, phase generate-sources), after
# maven-dependency-plugin copied every AAR to target/aar/main (compile scope) and
# target/aar/test (test scope, a superset).
#
#  1. explodes each AAR; its classes.jar (and libs/*.jar) are unzipped into
#     target/classes (main AARs) or target/test-classes (test-only AARs), which
#     Maven already puts on the compile / test class paths;
#  2. runs Debian's aapt (v1) over src/main/res + every AAR's res/ to build
#     target/android/resources.apk (binary resource table + manifest) and R.java
#     for the app package AND every library package (--extra-packages), so the ids
#     in androidx.core.R, androidx.compose.ui.R, ... match the packaged table;
#  3. writes target/test-classes/com/android/tools/test_config.properties, the file
#     Robolectric reads to find the manifest, the resource apk and the package.
#
# Usage: android-prep.sh unpack|resources BASEDIR TARGETDIR FRAMEWORK_RES_APK
#   unpack:    step 1, and writes target/aar/merge.properties (library manifests, for the merger)
#   resources: steps 2-3 (uses target/android/AndroidManifest.xml, the merged manifest, if present)
set -euo pipefail
mode=$1
base=$2
target=$3
fw=${4:-/usr/share/android-framework-res/framework-res.apk}
# Highest API level whose resources aapt can link: the one of framework-res.apk (Android 10).
fw_api=${ANDROID_FRAMEWORK_API:-29}

die() { echo "android-prep: $*" >&2; exit 1; }
command -v aapt >/dev/null || die "aapt not found: apt-get install -y aapt android-framework-res"
[ -f "$fw" ] || die "$fw not found: apt-get install -y android-framework-res"
command -v unzip >/dev/null || die "unzip not found: apt-get install -y unzip"

src_manifest=$base/src/main/AndroidManifest.xml
manifest=$src_manifest
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$src_manifest" | head -1)
[ -n "$app_pkg" ] || die "no package= in $manifest"

ex=$target/aar/x          # exploded AARs
res_out=$target/aar/res   # sanitized copies of library res/ dirs
gen=$target/generated-sources/aapt
out=$target/android
stamp=$ex/.done
mkdir -p "$target/classes" "$target/test-classes" "$out"

unjar() { # jar destdir   (unzip prints a 'caution' for every -x pattern that matches nothing)
  { unzip -qq -o "$1" -d "$2" -x 'META-INF/versions/*' 'module-info.class' 'META-INF/MANIFEST.MF' \
    'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' || die "unzip $1 failed"; } 2>&1 | { grep -v '^caution: excluded filename' || true; }
}

explode() { # aarfile classesdir
  local d=$ex/$(basename "$1" .aar)
  mkdir -p "$d"
  unzip -q -o "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$2"; done
  return 0
}

newer=$(find "$target/aar/main" "$target/aar/test" -name '*.aar' -newer "$stamp" 2>/dev/null | head -1 || true)
if [ ! -f "$stamp" ] || [ -n "$newer" ] || [ ! -f "$target/classes/.aar-classes" ]; then
  rm -rf "$ex" "$res_out"; mkdir -p "$ex" "$res_out"
  n=0
  for f in "$target"/aar/main/*.aar; do [ -f "$f" ] || continue; explode "$f" "$target/classes"; n=$((n+1)); done
  t=0
  for f in "$target"/aar/test/*.aar; do
    [ -f "$f" ] || continue
    [ -f "$target/aar/main/$(basename "$f")" ] && continue
    explode "$f" "$target/test-classes"; t=$((t+1))
  done
  touch "$target/classes/.aar-classes" "$stamp"
  echo "android-prep: unpacked $n main AARs into target/classes, $t test-only AARs into target/test-classes"
fi

if [ "$mode" = unpack ]; then
  # library manifests, in dependency order, for com.android.manifmerger.Merger (run next by exec:java)
  libs=""
  for f in "$target"/aar/main/*.aar; do
    m=$ex/$(basename "$f" .aar)/AndroidManifest.xml
    [ -f "$m" ] && libs="$libs${libs:+:}$m"
  done
  { echo "android.lib.manifests=$libs"; echo "android.app.package=$app_pkg"; } > "$target/aar/merge.properties"
  rm -f "$out/AndroidManifest.xml"
  exit 0
fi
[ -f "$out/AndroidManifest.xml" ] && manifest=$out/AndroidManifest.xml

# ---- resources -------------------------------------------------------------------------
# Library res/ dirs, copied and sanitized for aapt v1 + an API-$fw_api framework-res.apk:
#  * drop qualifier dirs for API levels above $fw_api (values-v31, drawable-v33, ...): they may
#    name android: attributes that framework-res.apk does not have;
#  * drop references to a few newer android: attributes in values*.xml (android:lStar, ...);
#  * rewrite aapt2-only syntax <id name="x"/> to <item name="x" type="id"/>.
s_args=()
pkgs=()
for d in "$ex"/*/; do
  name=$(basename "$d")
  [ -f "$d/AndroidManifest.xml" ] || continue
  # only main-scope AARs carry resources into the app
  [ -f "$target/aar/main/$name.aar" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    if [ ! -d "$res_out/$name" ]; then
      mkdir -p "$res_out/$name"
      for q in "$d"/res/*/; do
        qn=$(basename "$q")
        v=$(echo "$qn" | sed -n 's/.*-v\([0-9][0-9]*\)$/\1/p')
        if [ -n "$v" ] && [ "$v" -gt "$fw_api" ]; then continue; fi
        cp -r "$q" "$res_out/$name/$qn"
      done
      # attributes newer than API 29 that some libraries reference
      find "$res_out/$name" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
        -e '/<attr name="android:lStar"[^>]*\/>/d' \
        -e '/<item name="android:(lStar)">/d' \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
      find "$res_out/$name" -name '*.xml' -path '*color*' -print0 | xargs -0 -r sed -i -E \
        -e 's/ android:lStar="[^"]*"//g' -e 's/ app:lStar="[^"]*"//g'
    fi
    s_args+=(-S "$res_out/$name")
  fi
  # every library that has resources (non-empty R.txt) gets its R class, ids identical to the app's table
  if [ -n "$p" ] && [ "$p" != "$app_pkg" ] && [ -s "$d/R.txt" ]; then pkgs+=("$p"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$gen"; mkdir -p "$gen"
a_args=()
[ -d "$base/src/main/assets" ] && a_args+=(-A "$base/src/main/assets")
[ -n "$extra" ] && a_args+=(--extra-packages "$extra")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" \
  -S "$base/src/main/res" "${s_args[@]}" \
  "${a_args[@]}" \
  -I "$fw" \
  -J "$gen" \
  -F "$out/resources.apk"
echo "android-prep: aapt built target/android/resources.apk; R.java for $app_pkg + $(echo "$extra" | tr ':' '\n' | wc -l) library packages"

# BuildConfig, as the Android Gradle plugin would generate it (only if the sources have none).
if ! find "$base/src/main/java" -name BuildConfig.java -o -name BuildConfig.kt | grep -q .; then
  bc=$gen/$(echo "$app_pkg" | tr . /)/BuildConfig.java
  mkdir -p "$(dirname "$bc")"
  cat > "$bc" <<EOT
package $app_pkg;

public final class BuildConfig {
  public static final boolean DEBUG = ${ANDROID_DEBUG:-true};
  public static final String APPLICATION_ID = "$app_pkg";
  public static final String BUILD_TYPE = "${ANDROID_BUILD_TYPE:-debug}";
  public static final int VERSION_CODE = $(sed -n 's/.*android:versionCode="\([0-9]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml");
  public static final String VERSION_NAME = "$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml")";
  public static final String REMOTE_DIAGNOSTICS_URL = "${REMOTE_DIAGNOSTICS_URL:-https://diagnostics.example}";
}
EOT
fi

# ---- Robolectric ------------------------------------------------------------------------
cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
{
  echo "android_merged_manifest=$manifest"
  echo "android_resource_apk=$out/resources.apk"
  echo "android_custom_package=$app_pkg"
} > "$cfg/test_config.properties"
