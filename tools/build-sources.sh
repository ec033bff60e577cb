#!/usr/bin/env bash
# Run by the build (exec, initialize): copies src/main/java into OUT, less the files listed in
# tools/out-of-build.txt (one path under src/main/java a line; '#' starts a comment). Those files
# don't compile yet; the README says why for each.
set -euo pipefail
base=$1; out=$2
rm -rf "$out"; mkdir -p "$out"
cp -r "$base/src/main/java/." "$out/"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$base/tools/out-of-build.txt" | while read -r f; do
  [ -n "$f" ] && rm -f "$out/$f"
done
exit 0
