#!/usr/bin/env bash
# Run by the pom in generate-sources: puts the AARs' classes on Maven's class path, makes the
# resources apk and R with aapt v1, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
AAR=$T/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $AAR/res $AAR/gen $AAR/assets

# 1. classes.jar and libs/*.jar of each AAR, unpacked once into the output folders.
if [ ! -f $AAR/.unpacked ]; then
  for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for f in $AAR/$scope/*.aar; do
      tmp=$(mktemp -d)
      unzip -q -o "$f" 'classes.jar' 'libs/*.jar' 'res/*' -d "$tmp" 2>/dev/null || true
      for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d $out
      done
      # 2. main resources, with what aapt v1 rejects mended.
      if [ $scope = main ] && [ -d "$tmp/res" ]; then
        dst=$AAR/res/$(basename "$f" .aar)
        rm -rf "$dst"; cp -r "$tmp/res" "$dst"
        find "$dst" -name '*.xml' -exec sed -i -E \
          's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\/>/d' {} +
      fi
      rm -rf "$tmp"
    done
  done
  touch $AAR/.unpacked
fi

# 3. The manifest Robolectric reads: the app's, with the activity that ComposeTestRule hosts.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  src/main/AndroidManifest.xml > $AAR/AndroidManifest.xml
assets=$AAR/assets; [ -d src/main/assets ] && assets=src/main/assets
libs=()
for d in $AAR/res/*/; do libs+=(-S "$d"); done
rm -rf $AAR/gen; mkdir -p $AAR/gen
aapt package -f -m --auto-add-overlay -M $AAR/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${libs[@]}" -A $assets \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.core.viewtree:androidx.customview.poolingcontainer:androidx.compose.foundation:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.compose.material3:androidx.navigation.common:androidx.navigation:androidx.savedstate:androidx.startup:androidx.compose.ui:androidx.compose.ui.graphics \
  -J $AAR/gen -F $AAR/resources.ap_

# 4. The attribute that step 2 dropped, kept as a field for ColorStateListInflaterCompat.
find $AAR/gen -name R.java -exec sed -i -E \
  's#(public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar=\3;#' {} +

# 5. R classes.
javac --release 17 -nowarn -d $T/classes $(find $AAR/gen -name R.java)

# 6. Robolectric's view of the app.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$AAR/AndroidManifest.xml
android_resource_apk=$PWD/$AAR/resources.ap_
android_merged_assets=$PWD/$assets
android_custom_package=com.jf.chaincall
EOF
