#!/bin/sh
# Build step (called by pom.xml): unpacks the AARs that Maven copied to target/aar, puts their
# classes into target/classes, links the app's res/ with theirs through Debian's aapt (R.java into
# target/generated-sources/r, resources into target/resources.apk) and tells Robolectric where the
# manifest and the resource APK are.
set -e
cd "$(dirname "$0")/target"
rm -rf aar-unpacked && mkdir -p aar-unpacked classes generated-sources/r test-classes/com/android/tools
libraries= packages=
for aar in aar/*.aar; do
	dir=aar-unpacked/$(basename "$aar" .aar)
	unzip -q "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d classes
	[ -d "$dir/res" ] || continue
	# Debian's aapt knows ids only in their long form.
	grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
	libraries="$libraries -S $dir/res"
	packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $libraries \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
	-J generated-sources/r -F resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
	"$(cd .. && pwd)/src/main/AndroidManifest.xml" "$(pwd)/resources.apk" \
	> test-classes/com/android/tools/test_config.properties
