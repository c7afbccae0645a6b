package com.evretec.smartposapi.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * 条码/二维码图片: zxing encodes, the result is a black on white Bitmap. null when zxing can't
 * encode the content or the code doesn't fit.
 */
public class GraphicsCodeUtils {

    /**
     * A code of at least width x height dots with a quiet zone of positionCut modules.
     */
    public static Bitmap Create2DCode(String content, BarcodeFormat format, int width, int height, int positionCut) {
        try {
            return toBitmap(new MultiFormatWriter().encode(content, format, width, height, hints(positionCut)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A QR code of at least width x height dots with zxing's usual quiet zone of 4 modules.
     */
    public static Bitmap generateQRCode(String content, int width, int height) {
        return Create2DCode(content, BarcodeFormat.QR_CODE, width, height, 4);
    }

    /**
     * A 1-D code without quiet zone, each module pixelPoint dots wide; null when it is wider than width.
     */
    public static Bitmap CreateOneDCodeByPixel(String content, int width, int height, BarcodeFormat format, int pixelPoint) {
        BitMatrix natural;
        try {
            natural = new MultiFormatWriter().encode(content, format, 1, 1, hints(0));
        } catch (Exception e) {
            return null;
        }
        int codeWidth = natural.getWidth() * pixelPoint;
        if (pixelPoint < 1 || height < 1 || codeWidth > width) {
            return null;
        }
        BitMatrix m = new BitMatrix(codeWidth, height);
        for (int x = 0; x < codeWidth; x++) {
            if (natural.get(x / pixelPoint, 0)) {
                m.setRegion(x, 0, 1, height);
            }
        }
        return toBitmap(m);
    }

    private static Map<EncodeHintType, Object> hints(int margin) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, margin);
        return hints;
    }

    private static Bitmap toBitmap(BitMatrix m) {
        int w = m.getWidth(), h = m.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.setPixels(pixels, 0, w, 0, 0, w, h);
        return b;
    }
}
