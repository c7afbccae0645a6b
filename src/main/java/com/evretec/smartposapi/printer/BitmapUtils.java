package com.evretec.smartposapi.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 图片处理: scaling, and turning a Bitmap into the printer's dot rows.
 */
public class BitmapUtils {
    private static final int MAX_PX = 384;

    /**
     * Scales to newWidth x newHeight; a newHeight of 0 keeps the aspect ratio.
     */
    public static Bitmap ratio(Bitmap b, int newWidth, int newHeight) {
        if (newHeight <= 0) {
            newHeight = Math.max(1, b.getHeight() * newWidth / b.getWidth());
        }
        return Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
    }

    /**
     * Stretches to newWidth x newHeight without smoothing, so bars stay sharp.
     */
    public static Bitmap ratio2(Bitmap b, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(b, newWidth, newHeight, false);
    }

    /**
     * Bands of up to 32 dot rows, each row 384 dots (48 bytes, most significant bit first), the
     * image's w x h pixels starting at dot offset. A dot is black where the pixel is opaque and its
     * gray is below th; reverse swaps black and white within the image.
     */
    public static byte[][] drawPxPonit(Bitmap b, int w, int h, int offset, boolean reverse, int th) {
        byte[][] bands = new byte[(h + 31) / 32][];
        int[] row = new int[w];
        for (int band = 0; band < bands.length; band++) {
            int rows = Math.min(32, h - band * 32);
            bands[band] = new byte[rows * MAX_PX / 8];
            for (int r = 0; r < rows; r++) {
                b.getPixels(row, 0, w, 0, band * 32 + r, w, 1);
                for (int x = 0; x < w; x++) {
                    int c = row[x];
                    int gray = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                    boolean black = Color.alpha(c) >= 128 && gray < th;
                    if (black != reverse) {
                        int pos = r * MAX_PX + offset + x;
                        bands[band][pos / 8] |= 0x80 >> (pos % 8);
                    }
                }
            }
        }
        return bands;
    }
}
