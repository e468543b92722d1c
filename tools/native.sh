#!/usr/bin/env bash
# Build step (generate-sources): builds the JNI libraries in stubs/ into target/native.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/native
# libpngt.so: the Leptonica wrappers' natives (stubs/native), linked against Debian's liblept.
jdk="$(dirname "$(readlink -f "$(which javac)")")/.."
gcc -O2 -fPIC -shared -Wall -Wl,--no-undefined -I"$jdk/include" -I"$jdk/include/linux" \
  -I/usr/include/leptonica -o target/native/libpngt.so stubs/native/*.c -llept
# System.loadLibrary("lept") looks in java.library.path (target/native) for liblept.so.
ln -sfn "/usr/lib/$(gcc -print-multiarch)/liblept.so" target/native/liblept.so
