#!/bin/sh
# Copies src/main/java less the paths in build/not-yet-built.txt (one a line), and the
# library stand-ins in stubs/java, into $1, and src/test/java less the same list into $3:
# kotlin-maven-plugin has no excludes. A test stays listed until the screens it runs are built.
# $2 (optional): a file of paths to build although the list still names them.
set -e
out=$1; try=$2; tests=$3
rm -rf "$out" "$tests"; mkdir -p "$out" "$tests"
skip=$(mktemp)
if [ -n "$try" ] && [ -f "$try" ]; then grep -vxFf "$try" build/not-yet-built.txt > "$skip" || true
else cp build/not-yet-built.txt "$skip"; fi
find src/main/java src/test/java stubs/java -type f \( -name '*.java' -o -name '*.kt' \) | sort | grep -vxFf "$skip" | while read -r f; do
  case $f in
    src/main/java/*) d=$out/${f#src/main/java/} ;;
    src/test/java/*) d=$tests/${f#src/test/java/} ;;
    *) d=$out/${f#stubs/java/} ;;
  esac
  mkdir -p "$(dirname "$d")"; cp "$f" "$d"
done
rm -f "$skip"
