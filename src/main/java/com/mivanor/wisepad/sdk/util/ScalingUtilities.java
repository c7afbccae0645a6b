/*
 * Returns a new ARGB_8888 bitmap drawn from the source with bitmap filtering. CROP always returns
 * exactly dstWidth by dstHeight and draws a centred part of the source that matches the
 * destination's aspect. FIT draws the whole source and shrinks one side instead, so its result can
 * be smaller than requested.
 */
package com.mivanor.wisepad.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Scales a bitmap into a destination size: FIT keeps the whole picture inside it, CROP fills it
 * and cuts the overflow.
 */
public class ScalingUtilities {

	public enum ScalingLogic {
		CROP, FIT
	}

	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		float srcAspect = (float) src.getWidth() / src.getHeight();
		float dstAspect = (float) dstWidth / dstHeight;
		Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
		int width = dstWidth, height = dstHeight;
		if (scalingLogic == ScalingLogic.CROP) {
			if (srcAspect > dstAspect) {
				// Source is wider than the target, so CROP keeps a centred strip of the source's
				// full height and drops the sides.
				int srcWidth = (int) (src.getHeight() * dstAspect);
				srcRect = new Rect((src.getWidth() - srcWidth) / 2, 0, (src.getWidth() + srcWidth) / 2, src.getHeight());
			} else {
				int srcHeight = (int) (src.getWidth() / dstAspect);
				srcRect = new Rect(0, (src.getHeight() - srcHeight) / 2, src.getWidth(), (src.getHeight() + srcHeight) / 2);
			}
		} else if (srcAspect > dstAspect) {
			// Example: 800x100 into 384x120 has aspect 8 > 3.2, so height becomes 384/8 = 48.
			// Math.max keeps each side at least 1 pixel.
			height = Math.max(1, (int) (dstWidth / srcAspect));
		} else {
			width = Math.max(1, (int) (dstHeight * srcAspect));
		}
		Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(scaled).drawBitmap(src, srcRect, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaled;
	}
}
