#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the aar libraries onto the classpath and runs
# Debian's aapt to write R (app and libraries) and the binary resources that Robolectric loads.
# Usage: android.sh <target dir> [<classes dir for main aars>] [<classes dir for test-only aars>]
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
main_classes=${2:-$target/classes}
test_classes=${3:-$target/test-classes}
work=$target/aar
mkdir -p "$work" "$main_classes" "$test_classes" "$target/generated-sources/r"

unpack() { # aar, classes dir
	local name; name=$(basename "$1" .aar)
	if [ ! -d "$work/$name" ]; then
		mkdir -p "$work/$name"
		unzip -qo "$1" -d "$work/$name"
	fi
	[ -f "$work/$name/classes.jar" ] && unzip -qo "$work/$name/classes.jar" -d "$2"
	for jar in "$work/$name"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$2"
	done
	return 0
}

res_args=()
packages=()
for aar in "$target"/aars/main/*.aar; do
	unpack "$aar" "$main_classes"
	name=$(basename "$aar" .aar)
	[ -d "$work/$name/res" ] && res_args+=(-S "$work/$name/res")
	if [ -s "$work/$name/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -1)")
	fi
done
for aar in "$target"/aars/test/*.aar; do
	[ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$test_classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M "${MANIFEST:-$root/src/main/AndroidManifest.xml}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-S "$root/src/main/res" "${res_args[@]}" \
	-A "$root/src/main/assets" \
	--extra-packages "$extra" \
	-J "$target/generated-sources/r" \
	-F "$target/resources.ap_"
