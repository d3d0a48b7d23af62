#!/usr/bin/env bash
# Build step (process-classes): compiles each JNI stand-in stubs/native/NAME.c into OUT/libNAME.so for
# java.library.path in the tests; nothing to do when there are none.
# Usage: build/native.sh OUT JAVA_HOME   (run from the project folder)
set -euo pipefail
out=$1
jdk=$2
mkdir -p "$out"
for src in stubs/native/*.c; do
  if [ ! -e "$src" ]; then continue; fi
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$(basename "$src" .c).so" "$src"
done
