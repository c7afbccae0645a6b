/*
 * Switches power and reads or sets GPIO lines on several device models, choosing the mechanism
 * from Build.MODEL. HI96 paths use sysfs files under /sys/class/gpio. Most other models, and any
 * unrecognised model, go through native calls in the k21power library, which is loaded once when
 * the class initialises. Public methods such as K21PowerOn, getSafeValue and setGpioDirectionIn
 * hide the per-model choice and return an int status. The sysfs helpers give 0 on success and -1
 * on any exception.
 */
package com.evretec.k21gpio;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class K21GpioController {

    private static final String TAG = "K21GpioController";
    /**
     * Read once per instance; every model test compares it case-insensitively, so "x990" also
     * takes the X990 branch.
     */
    private String model = Build.MODEL;

    static {
        System.loadLibrary("k21power");
    }

    private native int HI96K21PowerOn(int paramInt);

    /**
     * Writes the level as decimal text, so 1 becomes the byte "1"; returns -1 if opening, writing
     * or closing throws.
     */
    private int HI96SetGpioValue(int GpioNum, int highLevel) {
        try {
            File gpioValueFile = new File("/sys/class/gpio/gpio" + GpioNum
                    + "/value");
            FileOutputStream fos = new FileOutputStream(gpioValueFile);
            try {
                fos.write(("" + highLevel).getBytes());
                fos.flush();
                Log.d("", "write = " + highLevel);
            } finally {
                fos.close();
            }
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    private native int X990GetGpioDir(int GpioNum);

    private native int X990GetGpioValue(int GpioNum);

    private native int X990K21PowerOn(int paramInt);

    public native int ChargeLedOnOff(int paramInt);

    /**
     * Reads only the first byte and parses it, so a file holding "1\n" yields 1; an unopenable
     * file or a non-digit byte falls into the catch and returns -1.
     */
    public int HI96GetGpioValue(int GpioNum) {
        try {
            File gpioValueFile = new File("/sys/class/gpio/gpio" + GpioNum
                    + "/value");
            FileInputStream fis = new FileInputStream(gpioValueFile);
            byte[] buf = new byte[1];
            fis.read(buf);
            String res = new String(buf, "UTF-8");
            Log.d("", "res = " + res);
            fis.close();
            return Integer.valueOf(res).intValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    public native int HI96GetInputValue();

    public native int HI96GetTPINT();

    public native int HI96GetTPRST();

    /**
     * Writes the direction string as given, such as "in" or "out"; 0 on success, -1 on any
     * exception.
     */
    public int HI96SetGpioDirection(int GpioNum, String direction) {
        try {
            File gpioDirectionFile = new File("/sys/class/gpio/gpio" + GpioNum
                    + "/direction");
            FileOutputStream fos = new FileOutputStream(gpioDirectionFile);
            try {
                fos.write(direction.getBytes());
                fos.flush();
                Log.d("", "write = " + direction);
            } finally {
                fos.close();
            }
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * On HI96-family models the native result 1 means success and maps to 0, anything else to -1;
     * other branches return the native result unchanged.
     */
    public int K21PowerOff() {
        if (model.equalsIgnoreCase("HI96")
                || model.equalsIgnoreCase("ZW-DT200")
                || model.equalsIgnoreCase("ZW-WT200")) {
            return HI96K21PowerOn(0) == 1 ? 0 : -1;
        } else if (model.equalsIgnoreCase("X990")){
            return X990K21PowerOn(0);
        }
        else if (model.equalsIgnoreCase("A9")
                || model.equalsIgnoreCase("i80")){
            return X990SetGpioValue(95, 0);
        }
        else if (model.equalsIgnoreCase("P990-XD")){
            return P990K21PowerOn(0);
        }
        else if (model.equalsIgnoreCase("X970")){
            // X970 is power-cycled: off, a 100 ms pause, then on, and the final on call's result
            // is returned.
            X990K21PowerOn(0);
            SystemClock.sleep(100);
            return X990K21PowerOn(1);
        }
        // Any model not listed falls back to the X990 native call.
        return X990K21PowerOn(0);
    }

    public int K21PowerOn() {
        if (model.equalsIgnoreCase("HI96")
                || model.equalsIgnoreCase("ZW-DT200")
                || model.equalsIgnoreCase("ZW-WT200")) {
            return HI96K21PowerOn(1) == 1 ? 0 : -1;
        } else if (model.equalsIgnoreCase("X990")){
            return X990K21PowerOn(1);
        }else if(model.equalsIgnoreCase("A9")
                || model.equalsIgnoreCase("i80")){
            return X990SetGpioValue(95, 1);
        }else if(model.equalsIgnoreCase("P990-XD")){
            return P990K21PowerOn(1);
        }else if(model.equalsIgnoreCase("X970")){
            // X970 makes no call when powering on and always reports 0.
            return 0;
        }
        return X990K21PowerOn(1);
    }

    /**
     * Uses the same native setter as the A9 and i80 power branch, but with 96 instead of 95.
     */
    public int RussiaTaxPowerOff() {
        return X990SetGpioValue(96, 0);
    }

    public int RussiaTaxPowerOn() {
        return X990SetGpioValue(96, 1);
    }

    public native int X990SetGpioDir(int paramInt1, int paramInt2,
                                     int paramInt3);

    public native int X990SetGpioValue(int paramInt1, int paramInt2);

    public native int P990KeyScan(int paramInt);

    public native int P990KeyCamera(int paramInt);

    public native int P990KeyFunc(int paramInt);

    public native int P990KeyVolup(int paramInt);

    public native int P990KeyBack(int paramInt);

    public native int P990KeyHome(int paramInt);

    public native int P990KeyAppSwitch(int paramInt);

    public native int P990K21Download(int paramInt);

    public native int P990K21PowerOn(int paramInt);

    public native int UsbOTGEn(int paramInt);

    public int getGpioDirection() {
        // Only HI96 reads sysfs gpio28 here; A9, i80 and unlisted models use the native getter
        // with 3.
        if (model.equalsIgnoreCase("HI96")) {
            // sysfs returns the direction with a trailing newline
            if ("in"
                    .equalsIgnoreCase(HI96getGpioDirection(28).trim()))
                return 0;
            else {
                // Anything other than "in", including the empty string returned when the read
                // fails, is reported as 1.
                return 1;
            }
        } else if (model.equalsIgnoreCase("X990")){
            return X990GetGpioDir(3);
        }
        return X990GetGpioDir(3);
    }

    /**
     * Keeps only the bytes actually read; on any exception, including an empty file where read
     * returns -1 and the array size goes negative, it returns the empty string.
     */
    private String HI96getGpioDirection(int GpioNum) {
        String res = "";
        try {
            File gpioDirectionFile = new File("/sys/class/gpio/gpio"
                    + GpioNum + "/direction");
            FileInputStream fis = new FileInputStream(gpioDirectionFile);
            byte[] buf = new byte[1024];
            int numRead = fis.read(buf);
            byte[] buf2 = new byte[numRead];
            System.arraycopy(buf, 0, buf2, 0, numRead);
            res = new String(buf2, "UTF-8");
            Log.d("", "res = " + res);
            fis.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * HI96 reads gpio28 through sysfs and gets -1 on failure; every other model reads 3 through
     * the native getter.
     */
    public int getSafeValue() {
        if (model.equalsIgnoreCase("HI96")) {
            return HI96GetGpioValue(28);
        } else if (model.equalsIgnoreCase("X990")
                || model.equalsIgnoreCase("i80")
                || model.equalsIgnoreCase("A9")){
            return X990GetGpioValue(3);
        }
        return X990GetGpioValue(3);
    }

    /**
     * On HI96 the flag is written as its decimal text; all other models, listed or not, take the
     * same native path.
     */
    public int safetyUpdateSystem(int safetyMangerFlag) {
        if (model.equalsIgnoreCase("HI96")) {
            return HI96SetGpioValue(28, safetyMangerFlag);
        } else if (model.equalsIgnoreCase("X990")
                || model.equalsIgnoreCase("A9")
                || model.equalsIgnoreCase("i80")) {
            return X990SetGpioValue(3, safetyMangerFlag);
        }else {
            return X990SetGpioValue(3, safetyMangerFlag);
        }
    }

    /**
     * Non-HI96 models pass 3, 0, 1 to the native setter, while setGpioDirectionOut passes 3, 1, 0.
     */
    public int setGpioDirectionIn() {
        if (model.equalsIgnoreCase("HI96")) {
            return HI96SetGpioDirection(28, "in");
        } else if (model.equalsIgnoreCase("X990")
                || model.equalsIgnoreCase("A9")
                || model.equalsIgnoreCase("i80")) {
            return X990SetGpioDir(3,0,
                    1);
        }
        return X990SetGpioDir(3,0,
                1);
    }

    public int setGpioDirectionOut() {
        if (model.equalsIgnoreCase("HI96")) {
            return HI96SetGpioDirection(28, "out");
        } else if (model.equalsIgnoreCase("X990")
                || model.equalsIgnoreCase("A9")
                || model.equalsIgnoreCase("i80")){
            return X990SetGpioDir(3,1,
                    0);
        }
        return X990SetGpioDir(3,1,
                0);
    }
}
