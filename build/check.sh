#!/bin/sh
# Developer aid: compiles main and test sources in a private build dir so that several people can
# build at once, and prints only the compiler's errors (optionally those whose line matches $2).
# Usage: build/check.sh <name> [grep pattern]
dir=/tmp/check-$1
mvn -o -q -B test-compile -Dbuild.dir="$dir" > "$dir.log" 2>&1
status=$?
grep -E '^\[ERROR\] (file:|/)|error:' "$dir.log" | sed 's#file:///work/main/##; s#/work/main/##' | grep -E "${2:-.}" | sort -u
[ $status -eq 0 ] && echo "BUILD OK" || { grep -Eq '^\[ERROR\] (file:|/)' "$dir.log" || tail -30 "$dir.log"; echo "BUILD FAILED (log: $dir.log)"; }
