/*
 * Stand-in for the terminal's native libFreeTypelib.so (com.evretec.freetype.FreeTypeLib): hands
 * glyph rendering on to Debian's libfreetype. One face is loaded at a time.
 * getCharMonoBitmap returns renderHeight x renderHeight dots, rows of renderHeight bits packed
 * one after another, most significant bit first; the glyph stands on the face's baseline.
 */
// LIBS: -I/usr/include/freetype2 -lfreetype
#include <jni.h>
#include <stdlib.h>
#include <ft2build.h>
#include FT_FREETYPE_H

static FT_Library library;
static FT_Face face;

JNIEXPORT jint JNICALL Java_com_evretec_freetype_FreeTypeLib_deinit(JNIEnv *env, jobject self) {
    if (face) FT_Done_Face(face);
    face = NULL;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_evretec_freetype_FreeTypeLib_init(JNIEnv *env, jobject self, jstring path) {
    if (!library && FT_Init_FreeType(&library)) return -1;
    Java_com_evretec_freetype_FreeTypeLib_deinit(env, self);
    if (path == NULL) return -1;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FT_Error err = FT_New_Face(library, p, 0, &face);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (err) face = NULL;
    return err ? err : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_evretec_freetype_FreeTypeLib_getCharMonoBitmap(JNIEnv *env, jobject self, jint unicode, jint h) {
    if (!face || h <= 0) return NULL;
    /* the face's ascender to descender span fills the cell's height */
    int span = face->ascender - face->descender;
    if (span <= 0) span = face->units_per_EM;
    if (FT_Set_Pixel_Sizes(face, 0, (FT_UInt) (h * face->units_per_EM / span))) return NULL;
    if (FT_Load_Char(face, (FT_ULong) unicode, FT_LOAD_RENDER | FT_LOAD_TARGET_MONO)) return NULL;
    FT_GlyphSlot g = face->glyph;
    int baseline = (int) ((face->size->metrics.ascender + 32) >> 6);
    int size = (h * h + 7) / 8;
    unsigned char *out = calloc(size, 1);
    for (int r = 0; r < (int) g->bitmap.rows; r++) {
        int y = baseline - g->bitmap_top + r;
        if (y < 0 || y >= h) continue;
        unsigned char *row = g->bitmap.buffer + r * g->bitmap.pitch;
        for (int c = 0; c < (int) g->bitmap.width; c++) {
            int x = g->bitmap_left + c;
            if (x < 0 || x >= h || !(row[c >> 3] & (0x80 >> (c & 7)))) continue;
            int pos = y * h + x;
            out[pos >> 3] |= 0x80 >> (pos & 7);
        }
    }
    jbyteArray result = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) out);
    free(out);
    return result;
}
