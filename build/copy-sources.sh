#!/bin/sh
# Copies src/main/java less the paths in build/not-yet-built.txt (one a line), and the
# library stand-ins in stubs/java, into $1: kotlin-maven-plugin has no excludes.
# $2 (optional): a file of paths to build although the list still names them.
set -e
out=$1; try=$2
rm -rf "$out"; mkdir -p "$out"
skip=$(mktemp)
if [ -n "$try" ] && [ -f "$try" ]; then grep -vxFf "$try" build/not-yet-built.txt > "$skip" || true
else cp build/not-yet-built.txt "$skip"; fi
find src/main/java stubs/java -type f \( -name '*.java' -o -name '*.kt' \) | sort | grep -vxFf "$skip" | while read -r f; do
  case $f in src/main/java/*) d=${f#src/main/java/} ;; *) d=${f#stubs/java/} ;; esac
  mkdir -p "$out/$(dirname "$d")"; cp "$f" "$out/$d"
done
rm -f "$skip"
