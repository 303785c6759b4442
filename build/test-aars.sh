#!/usr/bin/env bash
# Puts the classes of the test-only AARs (Robolectric's androidx.test ones) on the test class path.
set -euo pipefail
target="$1"; aars="$target/aars/test"
mkdir -p "$target/test-classes"
for aar in "$aars"/*.aar; do
  [ -f "$aar" ] || continue
  dir="$aars/$(basename "$aar" .aar)"
  [ -d "$dir" ] && continue
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$target/test-classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
  done
done
exit 0
