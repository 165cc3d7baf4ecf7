#!/usr/bin/env bash
# Prepares Android library (aar) classes and resources for a plain-Maven + Robolectric build.
#  1. unzips every aar copied by maven-dependency-plugin into target/aar/<name>/
#  2. extracts each aar's classes.jar (and libs/*.jar) into target/classes (compile + test classpath);
#     test-scope aars (Robolectric's androidx.test:monitor, ...) go to target/test-classes
#  3. patches aar resources that Debian's aapt v1 cannot read (aapt2-only syntax)
#  4. runs aapt v1: R.java for the app (final ids) + one R per library package, and resources.ap_
#  5. prunes each library R to the symbols in that aar's R.txt
# Usage: android-res.sh <project.basedir> <project.build.directory>
set -euo pipefail
BASE=${1:?basedir}; OUT=${2:?build dir}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets
AAR_FILES=$OUT/aar-files          # compile/runtime-scope aars (dependency:copy-dependencies, includeTypes=aar)
AAR_TEST_FILES=$OUT/aar-test-files  # test-scope aars, e.g. Robolectric's androidx.test:monitor
AAR_DIR=$OUT/aar
GEN=$OUT/generated-sources/aapt
CLASSES=$OUT/classes

command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-res.sh: unzip not found: apt-get install -y unzip" >&2; exit 1; }

shopt -s nullglob
# up-to-date check: same aar set, same app resources/manifest/assets, same script -> nothing to do
STAMP_VALUE=$( { ls -l "$AAR_FILES" "$AAR_TEST_FILES" 2>/dev/null; find "$MANIFEST" "$APP_RES" "$APP_ASSETS" "$0" -type f -printf '%p %T@ %s\n' 2>/dev/null || true; } | sort | sha1sum | cut -d' ' -f1)
if [ -f "$OUT/resources.ap_" ] && [ -f "$CLASSES/.aar-classes.stamp" ] && [ -d "$GEN" ] && [ -d "$OUT/test-classes" ] \
   && [ "$(cat "$CLASSES/.aar-classes.stamp")" = "$STAMP_VALUE" ]; then
  echo "android-res.sh: up to date"; exit 0
fi
rm -rf "$AAR_DIR" "$OUT/aar-test" "$GEN" "$CLASSES/.aar-classes.stamp"; mkdir -p "$AAR_DIR" "$GEN" "$CLASSES" "$OUT/test-classes"
# forget classes extracted by a previous run (a dependency may have been removed or changed)
for l in "$OUT/aar-classes.list:$CLASSES" "$OUT/aar-test-classes.list:$OUT/test-classes"; do
  list=${l%%:*}; dir=${l#*:}
  [ -f "$list" ] && (cd "$dir" && xargs -d '\n' -r rm -f < "$list"); rm -f "$list"
done
extract() {  # extract <jar> <dir> <list>: unzip a jar's entries into dir, remembering the files
  unzip -Z1 "$1" | grep -v '/$' >> "$3" || true
  unzip -qo "$1" -d "$2"
}
# test-scope aars: classes only, onto the test classpath
for f in "$AAR_TEST_FILES"/*.aar; do
  n=$(basename "$f" .aar); d=$OUT/aar-test/$n
  mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && extract "$d/classes.jar" "$OUT/test-classes" "$OUT/aar-test-classes.list"
done
for f in "$AAR_FILES"/*.aar; do
  n=$(basename "$f" .aar); d=$AAR_DIR/$n
  mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && extract "$d/classes.jar" "$CLASSES" "$OUT/aar-classes.list"
  for j in "$d"/libs/*.jar; do extract "$j" "$CLASSES" "$OUT/aar-classes.list"; done
done

# aapt v1 compatibility fixes (only touches the unzipped copies under target/aar)
res_dirs=("$AAR_DIR"/*/res)
if [ ${#res_dirs[@]} -gt 0 ]; then
  # <id name="x"/> is aapt2-only  ->  <item type="id" name="x"/>
  # <attr name="android:foo" format="..."/> redefinition is rejected by aapt v1  ->  drop the format
  find "${res_dirs[@]}" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
    s{(<attr\b[^>]*?name="android:[^"]*"[^>]*?)\s+format="[^"]*"}{$1}g;
    s{(<attr\b[^>]*?)\s+format="[^"]*"([^>]*?name="android:[^"]*")}{$1$2}g;'
  # aapt v1 cannot forward-reference an id created later in the same file: declare it at each use
  find "${res_dirs[@]}" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
fi

S_ARGS=(-S "$APP_RES"); PKGS=(); declare -A RTXT=()
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
for d in "${res_dirs[@]}"; do
  S_ARGS+=(-S "$d")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname "$d")/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$app_pkg" ] && PKGS+=("$p") && RTXT[$p]+="$(dirname "$d")/R.txt "
done
A_ARGS=(); [ -d "$APP_ASSETS" ] && A_ARGS=(-A "$APP_ASSETS")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" "${S_ARGS[@]}" "${A_ARGS[@]}" \
  -J "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$OUT/resources.ap_"

# aapt writes every resource into every library R (~5000 fields each); keep only the symbols a
# library declares in its own R.txt (as AGP does), which cuts javac time for R classes ~10x.
# (values stay consistent: all R classes come from the same aapt run)
for p in "${!RTXT[@]}"; do
  rjava="$GEN/${p//.//}/R.java"; [ -f "$rjava" ] || continue
  perl -e '
    my ($java, @txt) = @ARGV; my %keep;
    my $seen = 0;
    for my $t (@txt) { open(my $f, "<", $t) or next; $seen = 1; while (<$f>) { $keep{"$1/$2"} = 1 if /^int(?:\[\])? (\w+) (\w+)/ } }
    exit 0 unless $seen;                                          # no R.txt: keep everything
    open(my $in, "<", $java) or die; my $src = do { local $/; <$in> }; close $in;
    $src =~ s{/\*.*?\*/}{}gs;                                   # drop javadoc
    my ($cls, $skip, @ann, @out) = ("", 0);
    for (split /\n/, $src) {
      next if /^\s*$/;
      if ($skip) { $skip = 0 if /;\s*$/; next }
      if (/^\s*@\w+\s*$/) { push @ann, $_; next }                 # e.g. @Deprecated before a field
      if (/^\s*public static final class (\w+)/) { $cls = $1 }
      elsif (/^\s*public static final int(?:\[\])? (\w+)\s*=/ && !$keep{"$cls/$1"}) { $skip = !/;\s*$/; @ann = (); next }
      push @out, @ann, $_; @ann = ();
    }
    open(my $o, ">", $java) or die; print $o join("\n", @out), "\n";
  ' "$rjava" ${RTXT[$p]}
done

echo "$STAMP_VALUE" > "$CLASSES/.aar-classes.stamp"
echo "android-res.sh: $(ls "$AAR_FILES"/*.aar | wc -l) aars, $(find "$GEN" -name R.java | wc -l) R classes, $OUT/resources.ap_"
