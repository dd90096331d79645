#!/usr/bin/env bash
# Android resource and AAR processing for the Maven build, run by exec-maven-plugin in generate-sources.
# Usage: android-res.sh BASEDIR TARGETDIR
#   expects  TARGETDIR/aar/main/*.aar, TARGETDIR/aar/test/*.aar   (maven-dependency-plugin copy-dependencies)
#            TARGETDIR/android-framework/{resources.arsc,AndroidManifest.xml}  (from android-all 14 jar)
#   produces TARGETDIR/classes/**            classes of main AARs (compile + test class path)
#            TARGETDIR/android-res/test-aar-classes/**  classes of test-only AARs (surefire additionalClasspathElements)
#            TARGETDIR/generated-sources/aapt/**        library R classes (not the app's, not androidx.recyclerview)
#            TARGETDIR/android-res/resources.ap_        linked resources apk for Robolectric
#            TARGETDIR/generated-test-resources/robolectric/com/android/tools/test_config.properties
set -euo pipefail

BASEDIR=$(cd "$1" && pwd)
TARGET=$(cd "$2" && pwd)
APP_PKG=com.belvatia.remote
# R classes that are committed in src/main/java and must not be generated
COMMITTED_R_PKGS="com.belvatia.remote androidx.recyclerview"
AAPT2=${AAPT2:-aapt2}

WORK=$TARGET/android-res
rm -rf "$WORK" "$TARGET/generated-sources/aapt"
mkdir -p "$WORK/aars" "$WORK/compiled" "$WORK/fw" "$WORK/test-aar-classes" "$TARGET/classes" \
         "$TARGET/generated-sources/aapt" "$TARGET/generated-test-resources/robolectric/com/android/tools"

# ---- 1. unpack AARs; classes.jar -> class path dirs ------------------------------------------
for kind in main test; do
  for aar in "$TARGET/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$WORK/aars/$kind/$name
    mkdir -p "$dir"
    # exit code 11 = some of the listed entries are absent (e.g. no res/ or no R.txt): fine
    rc=0; unzip -q -o "$aar" 'classes.jar' 'AndroidManifest.xml' 'R.txt' 'res/*' -d "$dir" > "$WORK/unzip.log" 2>&1 || rc=$?
    [ "$rc" = 0 ] || [ "$rc" = 11 ] || { cat "$WORK/unzip.log" >&2; echo "[android-res] unzip $aar failed ($rc)" >&2; exit 1; }
    if [ -f "$dir/classes.jar" ]; then
      if [ "$kind" = main ]; then dest=$TARGET/classes; else dest=$WORK/test-aar-classes; fi
      rc=0; unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$dest" > "$WORK/unzip.log" 2>&1 || rc=$?
      [ "$rc" = 0 ] || [ "$rc" = 11 ] || { cat "$WORK/unzip.log" >&2; echo "[android-res] unzip $dir/classes.jar failed ($rc)" >&2; exit 1; }
    fi
  done
done
echo "[android-res] AARs unpacked"

# ---- 2. inline <macro> resources (Debian's aapt2 10 does not know them) ------------------------
for res in "$WORK"/aars/main/*/res; do
  grep -rlq '<macro ' "$res" 2>/dev/null || continue
  perl -e '
    use strict; my $res = shift; my %m;
    for my $f (glob("$res/values*/*.xml")) {
      open(my $h, "<", $f) or die; while (<$h>) { $m{$1} = $2 if /<macro name="([^"]+)">([^<]*)<\/macro>/ } close $h;
    }
    # a macro may refer to another macro: resolve to a fixed point
    for (1..5) { for my $k (keys %m) { $m{$k} =~ s/\@macro\/([A-Za-z0-9_.]+)/exists $m{$1} ? $m{$1} : die "unknown macro $1"/ge } }
    my $n = 0;
    for my $f (glob("$res/*/*.xml")) {
      open(my $h, "<", $f) or die; local $/; my $s = <$h>; close $h;
      my $o = $s;
      $s =~ s/^[ \t]*<macro name="[^"]+">[^<]*<\/macro>[ \t]*\r?\n//mg;
      $s =~ s/\@macro\/([A-Za-z0-9_.]+)/exists $m{$1} ? $m{$1} : die "unknown macro $1 in $f"/ge;
      if ($s ne $o) { open(my $w, ">", $f) or die; print $w $s; close $w; $n++ }
    }
    print "[android-res] inlined ", scalar(keys %m), " macros in $n files of $res\n";
  ' "$res"
  if grep -rlE '<macro |@macro/' "$res"; then echo "[android-res] macros left in $res" >&2; exit 1; fi
done

# ---- 3. compile resources -------------------------------------------------------------------
# library order = overlay order (later overrides earlier); the app comes last
ORDER_LAST="appcompat-resources appcompat material"
libs=()
for d in "$WORK"/aars/main/*/; do
  n=$(basename "$d"); case " $ORDER_LAST " in *" $n "*) continue;; esac; libs+=("$n")
done
for n in $ORDER_LAST; do [ -d "$WORK/aars/main/$n" ] && libs+=("$n"); done

overlays=()
for n in "${libs[@]}"; do
  dir=$WORK/aars/main/$n
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -name '*.*' -print -quit)" ]; then
    "$AAPT2" compile --dir "$dir/res" -o "$WORK/compiled/$n.zip"
    overlays+=(-R "$WORK/compiled/$n.zip")
  fi
done
"$AAPT2" compile --dir "$BASEDIR/src/main/res" -o "$WORK/compiled/app.zip"
echo "[android-res] compiled ${#overlays[@]} overlay args + app"

# ---- 4. stable ids from the committed R classes ---------------------------------------------
# lines like: com.belvatia.remote:id/toolbar = 0x7f0801b4 ; style names: '_' in the field is '.'
STABLE=$WORK/stable-ids.txt
for r in "$BASEDIR/src/main/java/com/belvatia/remote/R.java" "$BASEDIR/src/main/java/androidx/recyclerview/R.java"; do
  awk -v pkg="$APP_PKG" '
    /class [a-z]+ *\{/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1); next }
    type != "styleable" && /static int [A-Za-z0-9_]+ *= *[0-9]+;/ {
      line = $0; sub(/.*static int /, "", line); split(line, kv, /[ =;]+/)
      name = kv[1]; if (type == "style") gsub(/_/, ".", name)
      printf "%s:%s/%s = 0x%08x\n", pkg, type, name, kv[2]
    }' "$r"
done | sort -u > "$STABLE"
echo "[android-res] $(wc -l < "$STABLE") stable ids"

# ---- 5. link --------------------------------------------------------------------------------
jar --create --no-manifest --no-compress --file "$WORK/fw/android.apk" -C "$TARGET/android-framework" resources.arsc -C "$TARGET/android-framework" AndroidManifest.xml
"$AAPT2" link -o "$WORK/resources.ap_" \
  -I "$WORK/fw/android.apk" \
  --manifest "$BASEDIR/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${overlays[@]}" -R "$WORK/compiled/app.zip" \
  --stable-ids "$STABLE" --emit-ids "$WORK/emitted-ids.txt" \
  --output-text-symbols "$WORK/R.txt" \
  --min-sdk-version 24 --target-sdk-version 34 --version-code 1 --version-name 1.0 \
  2> >(grep -v "Unknown chunk type '200'" >&2)
echo "[android-res] linked"

# ---- 6. library R classes: each library's own R.txt symbols, values from the linked table ---
# (like AGP: non-final fields; the committed R classes are not generated)
for n in "${libs[@]}"; do
  dir=$WORK/aars/main/$n
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  case " $COMMITTED_R_PKGS " in *" $pkg "*) continue;; esac
  out=$TARGET/generated-sources/aapt/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FNR == NR { want[$2 " " $3] = $1; next }
    !(($2 " " $3) in want) { next }
    { emit($1, $2, $3, $0); found[$2 " " $3] = 1 }
    function emit(kind, type, name, line,   v) {
      if (!(type in body)) types[++nt] = type
      if (kind == "int[]") { v = line; sub(/^[^{]*\{/, "", v); sub(/\}.*$/, "", v); v = "{" v "}" }
      else { v = $4; if (line == "") v = "0" }
      body[type] = body[type] "      public static " kind " " name " = " v ";\n"
    }
    END {
      # symbols of the library R.txt that the linked table does not have (e.g. dropped by a newer
      # dependency): keep the field so the class still links; value 0 / empty array
      for (k in want) if (!(k in found)) {
        split(k, tn, " "); missing++
        if (want[k] == "int[]") emit("int[]", tn[1], tn[2], "{ }"); else emit("int", tn[1], tn[2], "")
      }
      if (missing) printf "[android-res] %s: %d symbols of its R.txt not in the linked table, set to 0\n", pkg, missing > "/dev/stderr"
      for (i = 1; i <= nt; i++) printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]]
    }
  ' "$dir/R.txt" "$WORK/R.txt" | { printf 'package %s;\n\n/** Generated from the linked resource table. */\npublic final class R {\n  private R() {}\n' "$pkg"; cat; echo '}'; } > "$out"
done
echo "[android-res] R classes: $(find "$TARGET/generated-sources/aapt" -name R.java | wc -l)"

# ---- 6b. the committed R classes must agree with the linked table (ids, styleable arrays, indices)
perl -e '
  use strict; my $rtxt = shift; my (%t, $bad, $n);
  open(my $h, "<", $rtxt) or die;
  while (<$h>) {
    if (my ($ty, $nm, $vs) = /^int\[\] (\w+) (\w+) \{(.*)\}/) { $t{"$ty $nm"} = join(",", map { hex } grep { /\S/ } split(/[\s,]+/, $vs)) }
    elsif (my ($ty2, $nm2, $v) = /^int (\w+) (\w+) (\S+)/) { $t{"$ty2 $nm2"} = $v =~ /^0x/ ? hex($v) : $v }
  }
  for my $f (@ARGV) {
    open(my $j, "<", $f) or die; local $/; my $src = <$j>; close $j;
    $src =~ s{//[^\n]*|/\*.*?\*/}{}gs;
    my @classes; while ($src =~ /class\s+(\w+)\s*\{/g) { push @classes, [pos($src), $1] }
    while ($src =~ /static\s+(?:final\s+)?int\s*(\[\])?\s*(\w+)\s*(?:=\s*(\{[^}]*\}|[^;]+))?;/g) {
      my ($arr, $name, $val, $at) = ($1, $2, $3, pos($src));
      my $type = (grep { $_->[0] < $at } @classes)[-1][1];
      next if $type eq "R";
      if ($arr) { $val = join(",", map { /^0x/i ? hex($_) : $_ } grep { /\S/ } split(/[\s,{}]+/, $val // "")) }
      else { $val = defined $val ? ($val =~ /^\s*0x/i ? hex($val) : $val + 0) : 0 }
      $n++;
      my $k = "$type $name";
      if (!exists $t{$k}) { print STDERR "[android-res] committed $f: $k not in linked table\n"; $bad++ }
      elsif ("$t{$k}" ne "$val") { print STDERR "[android-res] committed $f: $k = $val, linked table has $t{$k}\n"; $bad++ }
    }
  }
  die "[android-res] committed R classes disagree with the linked resources ($bad)\n" if $bad;
  print "[android-res] committed R classes verified: $n fields match the linked table\n";
' "$WORK/R.txt" "$BASEDIR/src/main/java/com/belvatia/remote/R.java" "$BASEDIR/src/main/java/androidx/recyclerview/R.java"

# ---- 7. Robolectric build-system properties -------------------------------------------------
cat > "$TARGET/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$WORK/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "[android-res] done"
