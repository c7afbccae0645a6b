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
# The printer's fonts: Printer2 opens system/fonts/* relative to the working directory ("/" on the
# terminal); copies of Debian's DejaVu fonts stand under the names it asks for (FreeTypelib renders
# fzzdx.ttf and fzzdxct.ttf, the bold one; the others are Typefaces).
mkdir -p system/fonts
for pair in fzzdx.ttf:SansMono fzzdxct.ttf:SansMono-Bold simsun.ttc:Serif SIMKAI.TTF:Serif-Bold \
    MSGOTHIC.TTC:SansMono MSYH.TTF:Sans IMPACT_REGULAR.TTF:Sans-Bold AVENIR_NEXT_CONDENSED_BLOD.TTF:Sans-Bold; do
  cp "/usr/share/fonts/truetype/dejavu/DejaVu${pair#*:}.ttf" "system/fonts/${pair%%:*}"
done
