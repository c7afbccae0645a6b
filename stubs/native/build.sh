#!/usr/bin/env bash
# Builds each stand-in native library stubs/native/NAME.c into target/native/libNAME.so with this
# machine's gcc, so that it loads on x86 and Arm alike. Extra flags for a library: a line
# "// LIBS: ..." in its C file.
set -euo pipefail
shopt -s nullglob
jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
for c in stubs/native/*.c; do
  name=$(basename "$c" .c)
  libs=$(sed -n 's#^// LIBS: ##p' "$c")
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "target/native/lib$name.so" "$c" $libs
done
# FreeTypelib's fonts: Printer2 opens system/fonts/fzzdx.ttf and fzzdxct.ttf (bold) relative to the
# working directory ("/" on the terminal); copies of Debian's DejaVu Sans Mono stand under those names.
mkdir -p system/fonts
cp /usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf system/fonts/fzzdx.ttf
cp /usr/share/fonts/truetype/dejavu/DejaVuSansMono-Bold.ttf system/fonts/fzzdxct.ttf
