#!/usr/bin/env bash
# Runs before the compile: lays out the sources that are built, and links the resources.
#  1. target/included-src: links to every file of src/main/java and stubs/, less those named in
#     build/not-yet-built.txt.
#  2. target/lib-res: each AAR's res/, changed where Debian's aapt (v1) can't read what aapt2 can.
#  3. aapt links the app's res with every library's res into target/resources.apk and writes R for the
#     app's package and for each library's package into target/generated-sources/r.
#  4. test_config.properties tells Robolectric where the resource apk and the manifest are.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
libs=$root/build/libs/target/aars
framework=/usr/share/android-framework-res/framework-res.apk

# 1. the sources that are built
rm -rf "$target/included-src"
mkdir -p "$target/included-src"
skip=$(grep -v '^\s*#' "$root/build/not-yet-built.txt" | sed '/^\s*$/d' || true)
for dir in src/main/java stubs; do
  [ -d "$root/$dir" ] || continue
  (cd "$root/$dir" && find . -type f \( -name '*.java' -o -name '*.kt' \)) | sed 's#^\./##' | while read -r f; do
    if [ "$dir" = src/main/java ] && grep -qxF "$f" <<<"$skip"; then continue; fi
    mkdir -p "$target/included-src/$(dirname "$f")"
    ln -sf "$root/$dir/$f" "$target/included-src/$f"
  done
done

# 2. library res that aapt v1 reads
stamp=$target/lib-res/.done
if [ ! -f "$stamp" ] || [ "$libs" -nt "$stamp" ]; then
  rm -rf "$target/lib-res"
  for aar in "$libs"/*/; do
    name=$(basename "$aar")
    [ -d "$aar/res" ] || continue
    out=$target/lib-res/$name
    mkdir -p "$out"
    cp -r "$aar/res" "$out/res"
    cp "$aar/AndroidManifest.xml" "$out/"
    # framework resources newer than the API 29 framework aapt links against
    find "$out/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)' -exec rm -rf {} +
    # aapt2 macros: put each value in place of its reference, in every file
    macros=$(find "$out/res" -name '*.xml' -path '*/values*' -exec cat {} + | perl -0ne \
      'while (/<macro name="([^"]+)">([^<]*)<\/macro>/g) { print "$1\t$2\n" }')
    if [ -n "$macros" ]; then
      MACROS=$macros find "$out/res" -name '*.xml' -exec perl -0pi -e '
        BEGIN { %m = map { split /\t/, $_, 2 } split /\n/, $ENV{MACROS} }
        s/[ \t]*<macro name="[^"]+">[^<]*<\/macro>\n?//g;
        s/\@macro\/([A-Za-z0-9_.]+)/$m{$1}/g;' {} +
    fi
    find "$out/res" -name '*.xml' -path '*/values*' -exec perl -0pi -e '
      s/<id name="([^"]+)"\s*\/>/<item name="$1" type="id"\/>/g;
      s/<id name="([^"]+)"\s*><\/id>/<item name="$1" type="id"\/>/g;
      s/<attr format="[^"]*" (name="android:[A-Za-z]+")/<attr $1/g;
      s/(<attr name="android:[A-Za-z]+") format="[^"]*"/$1/g;
      s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
      # android:lStar (API 31): a library attribute of the name the generated R needs
      s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;
      s/\s*<item name="android:lStar">[^<]*<\/item>//g;
      s/ android:lStar="[^"]*"//g;
      # the same attribute twice in one declare-styleable
      s{(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)}{
        my ($o, $b, $c) = ($1, $2, $3); my %seen;
        $b =~ s/(\s*<attr name="([^"]+)"[^>]*\/>)/$seen{$2}++ ? "" : $1/ge; "$o$b$c" }gse;
    ' {} +
    find "$out/res" -name '*.xml' -path '*/layout*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    find "$out/res" -name '*.xml' -path '*/color*' -exec perl -pi -e 's/ android:lStar="[^"]*"//g' {} +
  done
  touch "$stamp"
fi

# 3. one aapt run for the app's res and every library's res
packages=$(for m in "$target"/lib-res/*/AndroidManifest.xml; do
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -n 1; done | sort -u | paste -sd: -)
resdirs=()
[ -d "$root/src/main/assets" ] && resdirs+=(-A "$root/src/main/assets")
for d in "$target"/lib-res/*/res; do resdirs+=(-S "$d"); done
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resdirs[@]}" \
  -I "$framework" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.apk"

# 4. where Robolectric finds them
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=live.yidaobo.app
PROPS
