#!/usr/bin/env bash
# Stand-in for the Android SDK's platforms folder, which no registry here serves: makes
# FlowDroid/platforms/android-16/android.jar from the android jar given as $1 (the registry's
# com.google.android:android) plus the java.* classes of the JDK at $2, which that jar leaves out.
# Run by the build from the repo root; does nothing when the jar is already there.
set -e
out=FlowDroid/platforms/android-16
[ -f $out/android.jar ] && exit 0
tmp=$(mktemp -d)
"$2/bin/jimage" extract --dir "$tmp" --include 'regex:/java.base/java/.*' "$2/lib/modules"
mkdir -p $out
cp "$1" $tmp/android.jar
"$2/bin/jar" uf $tmp/android.jar -C "$tmp/java.base" java
mv $tmp/android.jar $out/android.jar
rm -rf "$tmp"
