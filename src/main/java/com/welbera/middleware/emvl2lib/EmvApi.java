/*
 * Loads a native library once, when the class is first initialised, and exposes its functions as
 * native methods. Those methods take and return EmvAid, EmvCapk, EmvTermConfig,
 * EmvStartProcessParam, byte arrays and ints. Each instance keeps three callback references: an
 * EmvCallback, a NativeEmvDriverCallback and a Vi218ModeCallBack. The driver callback is fixed by
 * the constructor, while the other two can be replaced later through their setters.
 */
package com.welbera.middleware.emvl2lib;

import com.welbera.smartposapi.emv2.NativeEmvDriverCallback;

import java.io.File;

public class EmvApi {

    /**
     * Set by the two-argument constructor or setCallback; the one-argument constructor leaves it
     * null.
     */
    private EmvCallback mCallBack = null;
    private NativeEmvDriverCallback mDriverCallBack = null;
    private Vi218ModeCallBack vi218ModeCallBack = null;

    static {
        // Runs before any instance exists or any native method can be called. It prefers the
        // library at this absolute path when the file is present.
        File file1 = new File("/data/cloudpossdk/libemvL2.so");
        if (file1.exists()) {
            System.load("/data/cloudpossdk/libemvL2.so");
        } else {
            // Otherwise the JVM searches its library path for the platform name of "emv", such as
            // libemv.so; if that fails, UnsatisfiedLinkError is thrown and the class fails to
            // initialise.
            System.loadLibrary("emv");

        }
    }

    public EmvApi(EmvCallback callback, NativeEmvDriverCallback driverapi) {
        mCallBack = callback;
        mDriverCallBack = driverapi;
    }

    public EmvApi(NativeEmvDriverCallback driverapi) {
        mCallBack = null;
        mDriverCallBack = driverapi;
    }

    /**
     * Native methods bind to symbols in the library loaded above and have no Java body.
     */
    public native void SDK_Test();

    public native int addAid(EmvAid emvAid);

    public native int addCapk(EmvCapk emvCapk);

    public native int clearAids();

    public native int clearCapk();

    public native int deleteAid(byte[] aid);

    public native int deleteCapk(byte[] rid, int pki);

    public native byte[] doCommand(byte[] apduCmd);

    public native int emvTest();

    public native EmvAid getAid(int emvAid);

    public native int getAidsNum(int emvAidType);

    public native int getAidsNum();

    public native EmvCapk getCapk(int emvCapk);

    public native int getCapksNum();

    public native byte[] getCurrencyCode(boolean transCurrencyCode);

    public native byte[] getDataFromIcc(int dataTag);

    public native long getECBalance(boolean ecBalance);

    public native byte[] getKernelData(int[] kernelTags, int timeout);

    public native String getKernelVersion();

    public native EmvTermConfig getTermConfig();

    public native int init(byte[] termConfig, int cvm);

    public native int onlineProcess(byte[] iccScript, byte[] responseCode);

    /**
     * Separate native entry point from the byte-array overload above, taking an int code and host
     * data instead.
     */
    public native int onlineProcess(int authRespCode, byte[] hostData);

    public native int qPBOCExceptionDeal(EmvStartProcessParam param);

    public native int qPBOCExceptionRecClear();

    public native EmvAid readFirstAid();

    public native EmvCapk readFirstCapk();

    public native byte[] readIccLog(int timeout, int emvL2);

    public native EmvAid readNextAid();

    public native EmvCapk readNextCapk();

    public native void restProcess();

    /**
     * Replaces the stored callback; passing null clears it.
     */
    public void set218ModeCallback(Vi218ModeCallBack callback) {
        this.vi218ModeCallBack = callback;
    }

    public void setCallback(EmvCallback callback) {
        this.mCallBack = callback;
    }

    public native void setCoreData(int acquirerTransCounter, byte[] checkRandom);

    public native void setDebugFlag(byte flag);

    public native int setKernelData(int emvCoreTag, byte[] dataBuffer);

    public native void setTermConfig(EmvTermConfig termConfig);

    public native int startGetIccLog(int waitTimeout);

    public native int startProcess(EmvStartProcessParam param);

}
