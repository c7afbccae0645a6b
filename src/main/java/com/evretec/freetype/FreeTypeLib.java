/*
 * Binds native font-rendering calls, loading the library from a fixed device path when that file
 * exists and otherwise by name from the system library path.
 */
package com.evretec.freetype;

import java.io.File;

public class FreeTypeLib {
    static {
        String path = "";
        if(new File("/data/cloudpossdk/libFreeTypelib.so").exists()){
            path = "/data/cloudpossdk/libFreeTypelib.so";
            System.load(path);
        }else{
            System.loadLibrary("FreeTypelib");
        }
    }

    public native int init(String path);

    public native int deinit();

    public native byte[] getCharMonoBitmap(int unicode, int renderHeight);
}
