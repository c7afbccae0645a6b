package com.evretec.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Helpers of the camera scan: the screen's orientation and saving a preview frame.
 */
public class Utils {

    public static int getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Saves an NV21 preview frame as a JPEG under external storage's barcode folder, named by
     * decode type, whether it decoded, and time.
     */
    public static void savaPicture(byte[] data, int width, int height, int decodeType, boolean success) {
        File dir = new File(Environment.getExternalStorageDirectory(), "barcode");
        dir.mkdirs();
        File file = new File(dir, decodeType + "_" + (success ? "ok" : "fail") + "_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            new YuvImage(data, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 90, out);
        } catch (IOException e) {
            Log.e("Utils", "savaPicture", e);
        }
    }
}
