#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpack the AARs onto the class paths, compile the app's and the
# AARs' resources with aapt against framework-res.apk (ids of the committed R.java kept), build the JNI stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
mkdir -p $T/classes $T/test-classes $T/aar-res $T/native $GEN

unpack() { # aar, destination classes dir
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' -d "$2" > /dev/null 2>&1 || true
  done
  rm -rf "$tmp"
}

if [ ! -f $T/aar/.unpacked ] || [ -n "$(find $T/aar -name '*.aar' -newer $T/aar/.unpacked)" ] || [ ! -d $T/classes/androidx ]; then
  packages=()
  for aar in $T/aar/main/*.aar; do
    name=$(basename "$aar" .aar)
    unpack "$aar" $T/classes
    res=$T/aar-res/$name
    rm -rf "$res"; mkdir -p "$res"
    unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$res" 2>/dev/null || true
    if [ -d "$res/res" ]; then
      find "$res/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      find "$res/res" -path '*/values*/*.xml' -exec perl -0pi -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#$1#g; s#<attr\s+format="[^"]*"\s+(name="android:[^"]*")#<attr $1#g' {} +
      find "$res/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
    if [ -s "$res/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$res/AndroidManifest.xml" | head -1)")
    fi
  done
  for aar in $T/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
  done
  (IFS=:; echo "${packages[*]}") > $T/aar/packages
  touch $T/aar/.unpacked
fi

if [ ! -f $T/resources.apk ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer $T/resources.apk)" ]; then
  libres=()
  for d in $T/aar-res/*/res; do libres+=(-S "$d"); done
  rm -rf $GEN; mkdir -p $GEN
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" \
    -I $FRAMEWORK --extra-packages "$(cat $T/aar/packages)" -J $GEN -F $T/resources.apk
  # Every resource the app pins in public.xml must get the id the committed R.java gives it.
  python3 - "$GEN/cnpc/c/csc/R.java" src/main/java/cnpc/c/csc/R.java src/main/res/values/public.xml <<'EOF'
import re, sys
def ids(path):
    out, kind = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class (\w+)', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
        if m and kind: out[(kind, m.group(1))] = int(m.group(2), 16)
    return out
got, want = ids(sys.argv[1]), ids(sys.argv[2])
pinned = re.findall(r'<public type="(\w+)" name="([\w.]+)" id="(0x[0-9a-fA-F]+)"', open(sys.argv[3]).read())
bad = [f'{t}/{n}: aapt {hex(got.get((t, n.replace(".", "_")), 0))}, R.java {hex(want.get((t, n.replace(".", "_")), 0))}'
       for t, n, _ in pinned if got.get((t, n.replace(".", "_"))) != want.get((t, n.replace(".", "_")))]
if bad:
    sys.exit('resource ids differ from R.java:\n' + '\n'.join(bad))
EOF
  rm "$GEN/cnpc/c/csc/R.java"
fi

JNI=stubs/jni/webrtcdemo-jni.c
if [ -f $JNI ] && { [ ! -f $T/native/libwebrtcdemo-jni.so ] || [ $JNI -nt $T/native/libwebrtcdemo-jni.so ]; }; then
  JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" $JNI -o $T/native/libwebrtcdemo-jni.so
fi

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=cnpc.c.csc
EOF
