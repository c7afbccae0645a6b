/*
 * Runs PIN entry on a touch screen that K21 takes over. initPed checks the caller's key layout,
 * fills in default length, timeout and encryption settings, and asks the Ped singleton to take
 * over the screen. It then sends every button rectangle and maps the randomized reply back to key
 * ids. startPinInput checks the key index and PAN, turns the algorithm or storage type into a key
 * type code, and starts a TouchPedAsynTask that reports to the listener. While input runs,
 * setTouchPinModel2 hands the touch panel to K21 and watches screen sleep, either with a broadcast
 * receiver or a polling thread, switching the panel away on screen off and back once it is
 * prepared. The singleton, context, task, watcher thread and saved status-bar state are static;
 * endInputPin tears them down and clears the singleton, so the next use must call getInstance and
 * initPed again.
 */
package com.evretec.smartposapi.ped;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.evretec.SoSDKManager;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.systemupdate.util.CommonHelper;
import com.evretec.smartposapi.systemupdate.util.CommonUtils;
import com.evretec.smartposapi.terminal.DeviceInfo;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.HardWareInfoUtil;
import com.evretec.utils.StringUtil;

import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * define: security pinpad
 * 
 * @see OperationPedListener
 */
public class SafetyPed {
    /** debug tag */
    private static final String TAG = "SafetyPed";
    private static final boolean DEBUG = false;
    /** smart context */
    private static Context mContext = null;

    /** key coo info list */
    private List<KeyCoorInfo> keyCoorInfoList = null;
    /** time out */
    private int timeout = 60;

    /**
     * The running PIN task. It is static so the receiver and the watcher thread can tell it to
     * stop or resume status polling; startPinInput replaces it and cancelPinInput clears it.
     */
    private static TouchPedAsynTask mTask = null;

    /**
     * Singleton built by getInstance; cancelPinInput nulls it, so the next getInstance creates a
     * fresh instance with no layout or init parameters.
     */
    private static SafetyPed self = null;

    /**
     * Polling watcher used when sleepBroadcast is false; setTouchPinModel2 creates one only while
     * this is null and clears it on exit.
     */
    private static PowerWatchThread mPowerThread = null;

    /**
     * Set by unlockSystemScreen and cleared by releaseScreenLock only when the lock is actually
     * held.
     */
    private static PowerManager.WakeLock mWakeLock = null;

    /**
     * Cleared when the proc state file reaches end of stream before the state marker is found.
     */
    private static boolean isSupportProcFile = true;

    /**
     * Caches the last isSupported result; startPinInput calls isSupported again only while this is
     * false.
     */
    private static boolean mIsSupported = false;

    /**
     * Chosen in startPinInput before setTouchPinModel2(true). It must still hold the same value
     * when setTouchPinModel2(false) runs, so that the matching mechanism is undone: the receiver
     * unregistered or the thread stopped.
     */
    private static boolean isSleepUseBroadcast = false;

    /**
     * Private "PinPadConfig" preferences, opened once in getInstance and kept across singleton
     * resets; setPinLength and getPinLength use it.
     */
    private static SharedPreferences mPreferences;

    /**
     * Status bar state read on entry to K21 mode and written back on exit; it stays false if no
     * entry has read it yet.
     */
    private static boolean mStatusBarState = false;

    /**
     * Each button is encoded as "tag|Z|x1|y1|x2|y2", and "-" follows every button, e.g.
     * "N|Z|0|0|100|50-E|Z|200|0|300|50-".
     */
    private static final String SEPARATOR_HORIZONTAL_LINE = "-";
    private static final String SEPARATOR_VERTICAL_LINE = "|";
    /**
     * Regex form of the pipe, because String.split takes a regular expression and a bare "|" would
     * split between every character.
     */
    private static final String SEPARATOR_VERTICAL_LINE_DE = "\\|";
    /**
     * Button tags: N digit, C cancel, E confirm, B delete, R delete all; Z fills the second field
     * when sending, and the reply puts the digit there instead.
     */
    private static final String TAG_NUM = "N";
    private static final String TAG_CANCEL = "C";
    private static final String TAG_CONF = "E";
    private static final String TAG_DEL = "B";
    private static final String TAG_DEL_ALL = "R";
    private static final String TAG_DEF = "Z";

    /** PIN transfer key mode(MK/SK) */
    /** PIN TDES */
    public final static int PIN_ALGO_MKSK_3DES = 1;
    /** PIN AES */
    public final static int PIN_ALGO_MKSK_AES = 2;
    /** PIN SM4 */
    public final static int PIN_ALGO_MKSK_SM4 = 3;

    /** PIN transfer key mode(DUKPT) */
    /** PIN DUKPT TDES */
    public final static int PIN_ALGO_DUPKPT_3DES = 4;

    /** PIN block format */
    /** ISO9564 FORMAT0 */
    public final static int PIN_BLOCK_FORMAT_0 = 0x3;
    /** ISO9564 FORMAT1 */
    public final static int PIN_BLOCK_FORMAT_1 = 0x4;
    /** ISO9564 FORMAT2 */
    public final static int PIN_BLOCK_FORMAT_2 = 0x5;
    /** ISO9564 FORMAT3 */
    public final static int PIN_BLOCK_FORMAT_3 = 0x6;

    /** PIN KEY storage<br> */
    /** PIN key storage DES/3DES ALG(ECB) */
    public final static int PIN_KEYSTOR_MKSK_DES = 0x01;
    /** PIN AES */
    public final static int PIN_KEYSTOR_MKSK_AES = 0x02;
    /** PIN SM4 */
    public final static int PIN_KEYSTOR_MKSK_SM4 = 0x03;
    /** PIN key storage DUKPT 3DES ALG(ECB) */
    public final static int PIN_KEYSTOR_DUKPT_DES = 0x04;

    /** Customise block 1 */
    public final static int PIN_BLOCK_CUSTOM_1 = 0x07;
    /** Customise block 2 */
    public final static int PIN_BLOCK_CUSTOM_2 = 0x08;
    /** Customise block 3 */
    public final static int PIN_BLOCK_CUSTOM_3 = 0x83;
    /** Customise block 4 */
    public final static int PIN_BLOCK_CUSTOM_4 = 0x84;
    /** Customise block 5 */
    public final static int PIN_BLOCK_CUSTOM_5 = 0x85;
    /** Customise block 6 */
    public final static int PIN_BLOCK_CUSTOM_6 = 0x86;

    /**
     * The init Bundle with defaults filled in; startPinInput refuses to run while it is null and
     * takes "encrypted" from it rather than from the PIN parameters.
     */
    private Bundle tempParam;

    /**
     * Used only when sleepBroadcast is true. Each event starts a new thread because
     * switchTouchScreen sleeps and the screen-on path polls, which would block the thread that
     * delivers broadcasts.
     */
    private static BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: action=" + action);
            Thread mThread;
            if (action == Intent.ACTION_SCREEN_OFF) {
                Log.e(TAG, "onReceive: screen off");
                mThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Moves the panel away from K21 and tells the running task to stop status
                        // polling.
                        switchTouchScreen(false);
                    }
                });
                mThread.start();
            } else if (action == Intent.ACTION_SCREEN_ON) {
                Log.e(TAG, "onReceive: screen on");
                mThread = new Thread(new Runnable() {

                    // Counts the polls on which the screen was reported prepared, local to this
                    // one screen-on thread.
                    private int count = 0;

                    @Override
                    public void run() {
                        // Claims the panel for K21 at once. The switch itself waits until the
                        // screen reports prepared.
                        setK21UsingTP(true);
                        // switch back to the touch panel twice once the screen is prepared
                        while (true) {
                            // Polls every 280 ms and calls switchTouchScreen(true) on each
                            // prepared poll, exiting after the second. For example, prepared on
                            // polls 1 and 3 gives switches at those two polls. If the screen never
                            // reports prepared, the thread keeps polling.
                            if (getScreenPrepareStatus()) {
                                if (count++ >= 0) {
                                    switchTouchScreen(true);
                                    if (count == 2) {
                                        return;
                                    }
                                }
                            }
                            try {
                                Thread.sleep(280);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                mThread.start();
            }
        }
    };

    /**
     * One button rectangle parsed from an encoded entry; the coordinates stay as the strings found
     * in the text.
     */
    class KeyCoordSpec {
        private String x1;
        private String y1;
        private String x2;
        private String y2;
        private byte state = 0;

        /**
         * @param coord
         *            -key coordinate information separated by '|', with
         *            x1|y1|x2|y2 at positions 2 to 5
         */
        public KeyCoordSpec(String coord) {
            // "N|Z|10|20|110|80" gives x1=10, y1=20, x2=110, y2=80; an entry with fewer than six
            // fields throws ArrayIndexOutOfBoundsException.
            String[] params = coord.split(SEPARATOR_VERTICAL_LINE_DE);
            x1 = params[2];
            y1 = params[3];
            x2 = params[4];
            y2 = params[5];
        }

        public byte getState() {
            return state;
        }

        public String getX1() {
            return x1;
        }

        public void setState(byte state) {
            this.state = state;
        }

        public void setX1(String x1) {
            this.x1 = x1;
        }

        public String getY1() {
            return y1;
        }

        public void setY1(String y1) {
            this.y1 = y1;
        }

        public String getX2() {
            return x2;
        }

        public void setX2(String x2) {
            this.x2 = x2;
        }

        public String getY2() {
            return y2;
        }

        public void setY2(String y2) {
            this.y2 = y2;
        }
    }

    /**
     * true hands control to K21: it starts sleep watching, saves the status bar state, then forces
     * the status bar and home key states on and sets the K21 flag. false releases the touch screen
     * through Ped, stops watching, restores the saved status bar state and turns the home key
     * state off. A RemoteException from any service call skips the service calls after it.
     */
    protected static void setTouchPinModel2(Context ctx, boolean isK21Model) {
        Log.v(TAG, "setTouchPinModel(" + isK21Model + ")");
        SoSDKManager manager = (SoSDKManager) ctx.getSystemService("SoSDKService");
        try {
            if (!isK21Model) {
                try {
                    // A failed release is only logged, so the receiver or thread is still stopped
                    // and the service flags are still reset.
                    Ped.getInstance().releaseTouchScreen();
                } catch (SDKException e) {
                    e.printStackTrace();
                }
                if (isSleepUseBroadcast) {
                    // Android requires this receiver to have been registered on the same context
                    // earlier; otherwise it throws IllegalArgumentException, which this method
                    // does not catch.
                    ctx.unregisterReceiver(mPowerReceiver);
                } else {
                    // monitor screen sleep
                    if (mPowerThread != null) {
                        // Setting stopped first lets the loop leave at its next check; interrupt
                        // cuts the current 320 ms sleep short.
                        mPowerThread.stopped = true;
                        mPowerThread.interrupt();
                        mPowerThread = null;
                    }
                }
            } else {
                // monitor screen sleep
                if (isSleepUseBroadcast) {
                    ctx.registerReceiver(mPowerReceiver, getFilter());
                } else {
                    // The null guard keeps a single watcher thread when entry is requested twice
                    // without an exit.
                    if (mPowerThread == null) {
                        mPowerThread = new PowerWatchThread();
                        mPowerThread.start();
                    }
                }
            }

            if (isK21Model) {
                // Read before the status bar is overridden, so the later exit can restore the
                // value in effect at this entry.
                getStatusBarState();
            }
            Log.v(TAG, "set control to :" + isK21Model);
            manager.setStatusbarState(isK21Model ? true : mStatusBarState);
            manager.setKeyHomeState(isK21Model ? true : false);
            manager.setK21UsingTP(isK21Model);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * cancel
     */
    private void cancelPinInput() {
        // Cancels the task, then undoes the K21 takeover. Clearing self drops this instance's
        // layout and init parameters.
        Log.d(TAG, "cancelPinInput()----");
        if (mTask != null) {
            mTask.cancel();
            mTask.interrupted();
        }
        setTouchPinModel2(mContext, false);
        mTask = null;
        self = null;
    }

    /**
     * Byte-wise equality: null on either side gives false. {4,6} against {4,6} gives true; {4,6}
     * against {4} gives false on length.
     */
    private boolean comparePinLength(byte[] pin1, byte[] pin2) {
        if (pin1 == null || pin2 == null) {
            return false;
        }
        if (pin1.length != pin2.length) {
            return false;
        }
        for (int i = 0; i < pin1.length; i++) {
            if (pin1[i] != pin2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Types 1 to 4 map to E, C, B and R; any other type, including 0, is sent as a digit N. A
     * digit at (0,0,100,50) followed by a type 1 key at (200,0,300,50) gives
     * "N|Z|0|0|100|50-E|Z|200|0|300|50-". The trailing "-" is harmless because String.split drops
     * trailing empty pieces.
     */
    private String getAllBtnCoordStr(List<KeyCoorInfo> coorList) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < coorList.size(); i++) {
            KeyCoorInfo coorInfo = coorList.get(i);
            String tag = TAG_NUM;
            // 1: confirm, 2: cancel, 3: delete, 4: delete all
            if (coorInfo.getType() == 1) {
                tag = TAG_CONF;
            } else if (coorInfo.getType() == 2) {
                tag = TAG_CANCEL;
            } else if (coorInfo.getType() == 3) {
                tag = TAG_DEL;
            } else if (coorInfo.getType() == 4) {
                tag = TAG_DEL_ALL;
            }
            buffer.append(getBtnCoordString(tag, coorList.get(i)) + SEPARATOR_HORIZONTAL_LINE);
        }
        return buffer.toString();
    }

    private String getBtnCoordString(String tag, KeyCoorInfo coorInfo) {
        // Tag, then the fixed Z field, then the four coordinates, all joined by "|".
        return tag + SEPARATOR_VERTICAL_LINE + TAG_DEF + SEPARATOR_VERTICAL_LINE + getBtnCoordinate(coorInfo);
    }

    private String getBtnCoordinate(KeyCoorInfo coorInfo) {
        // Coordinates are joined by string concatenation. parseRandomKeyBoard renders them the
        // same way, so its string comparison matches what was sent.
        return coorInfo.getX1() + SEPARATOR_VERTICAL_LINE + coorInfo.getY1() + SEPARATOR_VERTICAL_LINE + coorInfo.getX2()
                + SEPARATOR_VERTICAL_LINE + coorInfo.getY2();
    }

    private static IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        return filter;
    }

    /**
     * get instance
     * 
     * @param context
     *            android context
     * @return return SafetyPed instance
     * 
     */
    public static SafetyPed getInstance(Context context) {
        if (self == null) {
            self = new SafetyPed();
            mContext = context;
            if (mPreferences == null) {
                mPreferences = mContext.getSharedPreferences("PinPadConfig", mContext.MODE_PRIVATE);
            }
        }
        return self;
    }

    /**
     * Mirror of setPinLength: it reads the count under "KeyLength" and then each "Length"+i. A
     * missing count gives null, and a missing single entry becomes byte -1.
     */
    private byte[] getPinLength() {
        if (mPreferences != null) {
            int lengh = mPreferences.getInt("KeyLength", -1);
            if (lengh == -1) {
                return null;
            }
            byte[] pinLenth = new byte[lengh];
            for (int i = 0; i < lengh; i++) {
                pinLenth[i] = (byte) mPreferences.getInt("Length" + i, -1);
            }
            return pinLenth;
        }
        return null;
    }

    /**
     * get touch screen state
     * 
     * @return true is on
     */
    private static boolean getScreenPrepareStatus() {
        boolean isK21Screen = false;
        char[] buff = new char[512];
        FileReader reader = null;
        try {
            reader = new FileReader("/proc/gt1x_debug");
            while (true) {
                int length = reader.read(buff);
                if (length == -1) {
                    Log.e(TAG, "getScreenPrepareStatus: unsupport proc gt1x_debug, use PowerManager.isScreenOn");
                    PowerManager manager = (PowerManager) mContext.getSystemService(mContext.POWER_SERVICE);
                    reader.close();
                    isSupportProcFile = false;
                    isK21Screen = manager.isScreenOn();
                    return isK21Screen;
                }
                // get state
                String out = new String(buff, 0, length);
                if (out.contains("EvretecTpState=")) {
                    // The single state character follows the 15-character marker. "0" means the
                    // touch panel is prepared.
                    int index = out.indexOf("EvretecTpState=") + 15;
                    String state = out.substring(index, index + 1);
                    Log.d(TAG, "getScreenStatus: state={" + state + "}");
                    reader.close();
                    isK21Screen = state.equalsIgnoreCase("0") ? true : false;
                    return isK21Screen;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "getScreenPrepareStatus: get state error, use PowerManager.isScreenOn");
            PowerManager manager = (PowerManager) mContext.getSystemService(mContext.POWER_SERVICE);
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            isK21Screen = manager.isScreenOn();
            return isK21Screen;
        }
    }

    /**
     * On RemoteException mStatusBarState keeps its previous value, which the next exit will then
     * restore.
     */
    private static void getStatusBarState() {
        SoSDKManager manager = (SoSDKManager) mContext.getSystemService("SoSDKService");
        try {
            mStatusBarState = manager.getStatusbarState();
            Log.d(TAG, "status bar state=" + mStatusBarState);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the reply from touchScreenPinpad, which uses the same "-" and "|" encoding. For each
     * N entry it finds the first layout key whose four coordinates equal fields 2 to 5 and maps
     * that key id to field 1. With key "k1" at (0,0,100,50), the reply "N|7|0|0|100|50-..." yields
     * {"k1"="7"}. Non-N entries are skipped. An exception stops parsing but still returns the keys
     * mapped so far.
     */
    private Map<String, String> parseRandomKeyBoard(String keyboard) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            String[] keys = keyboard.split(SEPARATOR_HORIZONTAL_LINE);
            for (int i = 0; i < keys.length; i++) {
                String[] key = keys[i].split(SEPARATOR_VERTICAL_LINE_DE);
                for (int j = 0; j < keyCoorInfoList.size(); j++) {
                    KeyCoorInfo coord = keyCoorInfoList.get(j);
                    if (coord != null) {
                        if ((coord.getX1() + "").equals(key[2]) && (coord.getY1() + "").equals(key[3])
                                && (coord.getX2() + "").equals(key[4]) && (coord.getY2() + "").equals(key[5])
                                && ("N".equals(key[0]))) {
                            map.put(coord.getKeyId(), key[1]);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * The reference is cleared only after a release, so a lock that is not held stays referenced.
     */
    private static void releaseScreenLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * The current state is read only for the log line; the new value is then written
     * unconditionally.
     */
    private static void setK21UsingTP(boolean isTP) {
        SoSDKManager manager = (SoSDKManager) mContext.getSystemService("SoSDKService");
        try {
            boolean state = manager.getK21UsingTPState();
            Log.d(TAG, "setK21UsingTP: isK21Screen=" + isTP + " state=" + state);
            manager.setK21UsingTP(isTP);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the count, then each byte as an int under "Length"+i; commit writes synchronously.
     * For example, {4,6} stores KeyLength=2, Length0=4, Length1=6.
     */
    private void setPinLength(byte[] pinLength) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("KeyLength", pinLength.length);
        for (int i = 0; i < pinLength.length; i++) {
            editor.putInt("Length" + i, pinLength[i]);
        }
        editor.commit();
    }

    /**
     * {4,6} gives "4 6 ", with a trailing space.
     */
    private String showLength(byte[] pinLength) {
        String out = "";
        for (int i = 0; i < pinLength.length; i++) {
            out += pinLength[i] + " ";
        }
        return out;
    }

    /**
     * Polling alternative to the broadcast receiver. It checks PowerManager.isScreenOn every 320
     * ms and uses touchEnabled and screenOffHandled so each screen-off and screen-on transition is
     * acted on only once.
     */
    private static class PowerWatchThread extends Thread {
        private boolean touchEnabled = true;
        private boolean screenOffHandled = false;
        private boolean stopped = false;

        @Override
        public void run() {
            PowerManager pm = (PowerManager) mContext.getSystemService(mContext.POWER_SERVICE);
            int count = 0;
            executed: while (!stopped) {
                boolean isScreenOn = pm.isScreenOn();
                if (!isScreenOn) {
                    // screenOffHandled makes only the first off poll switch the panel away;
                    // resetting count starts a fresh screen-on sequence.
                    if (!screenOffHandled) {
                        screenOffHandled = true;
                        touchEnabled = false;
                        count = 0;
                        switchTouchScreen(false);
                    }
                }
                // Checked again between phases, so a stop that arrives during a switch exits
                // without re-enabling touch.
                if (stopped) {
                    break executed;
                }
                if (isScreenOn) {
                    // After the screen returns, every poll claims the panel for K21 and checks
                    // readiness. Each prepared poll switches the panel back, and the second one
                    // marks touch enabled and re-arms off handling. For example, prepared on polls
                    // 1 and 2 means two switches and then idle polling.
                    if (!touchEnabled) {
                        boolean isScreenOn1 = getScreenPrepareStatus();
                        setK21UsingTP(true);
                        if (isScreenOn1) {
                            if (count++ >= 0) {
                                switchTouchScreen(true);
                                if (count == 2) {
                                    touchEnabled = true;
                                    screenOffHandled = false;
                                    count = 0;
                                }
                            }
                        }
                    }
                }
                if (stopped) {
                    break executed;
                }
                try {
                    Thread.sleep(320);
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    /**
     * The order is: set the K21 flag, pause 100 ms, then switch the Ped interrupt (0 for K21, 1
     * otherwise). Leaving K21 also tells the task to stop status polling. mTask is read once into
     * a local so that cancelPinInput clearing it between the check and the call does no harm.
     */
    private static void switchTouchScreen(boolean isK21Screen) {
        Log.d(TAG, "switchTouchScreen: isK21Screen=" + isK21Screen);
        try {
            setK21UsingTP(isK21Screen);
            Thread.sleep(100);
            Ped.getInstance().switchInterruptTouchScreen(isK21Screen ? 0 : 1);
            TouchPedAsynTask task = mTask;
            if (task != null) {
                task.setStopGetStatus(isK21Screen ? false : true);
            }
        } catch (SDKException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call acquires a new full wake lock and overwrites the reference to any earlier one.
     */
    private static void unlockSystemScreen() {
        PowerManager mPowerManager = (PowerManager) mContext.getSystemService(mContext.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DPA");
        mWakeLock.acquire();
    }

    /**
     * finish pin input
     * 
     * @return true to finish pin success,otherwise failed
     */
    public boolean endInputPin() {
        Log.d(TAG, "endInputPin()---");
        try {
            cancelPinInput();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * initialize pin keyboard
     * 
     * @param paramInit
     *            -initialize security pin parameter<br>
     *            note:paramInit content includes lenLimit, timeout and encrypted<br>
     *            note:Set to null can be initialized with default parameters<br>
     * @param keyCoorInfos
     *            -interface layout<br>
     * @return key serial number<br>
     * 
     */
    public Map<String, String> initPed(Bundle paramInit, List<KeyCoorInfo> keyCoorInfos) {
        Log.d(TAG, "initPed---paramInit:" + paramInit);
        if (keyCoorInfos == null) {
            Log.e(TAG, "keyCoorInfos is null");
            return null;
        } else {
            this.keyCoorInfoList = keyCoorInfos;
            Map<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < keyCoorInfos.size(); i++) {
                String keyId = keyCoorInfos.get(i).getKeyId();
                if (StringUtil.isEmpty(keyId)) {
                    Log.e(TAG, "keyCoorInfos have key is empty");
                    return null;
                }
                if (map.containsKey(keyId)) {
                    Log.e(TAG, "keyCoorInfos have more than one of the same key:" + keyId);
                    return null;
                } else {
                    map.put(keyId, "");
                }
            }
        }
        // Missing defaults are written into the caller's own Bundle, which is then kept as
        // tempParam.
        if (paramInit != null) {
            Log.d(TAG, "lenLimit:" + paramInit.getIntArray("lenLimit"));
            Log.d(TAG, "timeout:" + paramInit.getInt("timeout"));
            if (paramInit.containsKey("encrypted")) {
                Log.d(TAG, "encrypted:" + paramInit.getBoolean("encrypted"));
            }
            if (!paramInit.containsKey("lenLimit")) {
                paramInit.putIntArray("lenLimit", new int[] { 0, 6 });
            }
            if (!paramInit.containsKey("timeout")) {
                paramInit.putInt("timeout", 60);
            }
            if (!paramInit.containsKey("encrypted")) {
                paramInit.putBoolean("encrypted", true);
            }
        } else {
            paramInit = new Bundle();
            paramInit.putIntArray("lenLimit", new int[] { 0, 6 });
            paramInit.putInt("timeout", 60);
            paramInit.putBoolean("encrypted", true);
        }
        this.tempParam = paramInit;

        int[] lenLimit = paramInit.getIntArray("lenLimit");
        // Sorting changes the array held in the Bundle. {6,4,0} becomes "0|4|6" once the trailing
        // "|" is removed.
        Arrays.sort(lenLimit);
        String limitl = "";
        for (int i = 0; i < lenLimit.length; i++) {
            limitl += lenLimit[i] + "|";
        }
        if (!StringUtil.isEmpty(limitl)) {
            limitl = limitl.substring(0, limitl.length() - 1);
        }
        timeout = paramInit.getInt("timeout");

        // Encrypted sends (byte) -1, that is 0xFF, to the takeover; plain text sends 0.
        int wait_for_ip = paramInit.getBoolean("encrypted", true) ? -1 : 0;// 0 plain text else cipher
        Log.v(TAG, "pinLength=" + limitl);
        try {
            // The takeover must succeed before the layout is sent.
            boolean isOk = Ped.getInstance().takeoverTouchScreen(limitl.getBytes(), timeout, (byte) wait_for_ip);
            Log.d(TAG, "takeoverTouchScreen=" + isOk);
            if (!isOk) {
                return null;
            }
            String allBtnCoordStr = getAllBtnCoordStr(keyCoorInfos);
            if (!StringUtil.isEmpty(allBtnCoordStr)) {
                // Mode 1, the key count and the encoded layout are sent. The reply bytes are
                // decoded with the platform default charset before parsing.
                String password = new String(Ped.getInstance().touchScreenPinpad((byte) 1, keyCoorInfos.size(),
                        allBtnCoordStr.getBytes()));
                Map<String, String> stringMap = parseRandomKeyBoard(password);
                return stringMap;
            } else {
                Log.e(TAG, "k21 return The password order is empty");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * query if pin keyboard is supported or not!
     * 
     * @return true is supported,otherwise failed
     * 
     */
    public boolean isSupported() {
        Log.d(TAG, "isSupported()");
        boolean isSupported = false;
        try {
            DeviceInfo deviceInfo = TerminalManager.getInstance().getDeviceInfo();
            if (deviceInfo != null && !StringUtil.isEmpty(deviceInfo.getAppVersion())) {
                String appPro = CommonHelper.getK21Pro(deviceInfo.getAppVersion());
                Log.v(TAG, "k21 app pro:" + appPro);
                if ("X990".equalsIgnoreCase(appPro)) {
                    String appVer = CommonHelper.getK21AppVer(deviceInfo.getAppVersion());
                    if (CommonUtils.cmpVersion(appVer, "1.4.2") < 0) {
                        Log.v(TAG, "k21 app is lower than 1.4.2");
                        mIsSupported = false;
                        return isSupported;
                    }
                }
            }
            byte[] hardwareInfo = TerminalManager.getInstance().getHardwareInfo();
            if (HardWareInfoUtil.getInstance().init(hardwareInfo)) {
                isSupported = HardWareInfoUtil.getInstance().isTouchScreenModel();
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "isSupported:" + isSupported);
        mIsSupported = isSupported;
        return isSupported;
    }

    /**
     * start to input pin
     * 
     * @param pinParam
     *            -the parameters for getting PIN block info<br>
     *            <strong><br>
     *            note:must set the following values
     *            <ol>
     *            <li>keyIndex:1-100</li>
     *            <li>pan:length 13-20</li>
     *            </ol>
     * @param listener
     *            -Listening for parameter callback
     * @throws PINPADException
     *             if the parameters are invalid, not initialized or not supported
     */
    public void startPinInput(Bundle pinParam, OperationPedListener listener) throws PINPADException {
        Log.d(TAG, "startPinInput-------");
        // check param
        if ((pinParam == null) || listener == null) {
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_ERROR);
        }
        if (keyCoorInfoList == null || tempParam == null) {
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_NO_INIT);
        }
        if (!mIsSupported) {
            boolean supported = isSupported();
            if (!supported) {
                Log.e(TAG, "please call isSupported() first， or not support-------");
                throw new PINPADException(PINPADException.PINPAD_CODE_ERR_OTHER);
            }
        }
        Log.d(TAG, "keyIndex:" + pinParam.getInt("keyIndex"));
        Log.d(TAG, "pan set:" + pinParam.containsKey("pan"));
        Log.d(TAG, "algorithmType:" + pinParam.getInt("algorithmType"));
        Log.d(TAG, "pinblockType:" + pinParam.getInt("pinblockType"));
        if (pinParam.containsKey("random")) {
            Log.d(TAG, "random:" + StringUtil.byte2HexStr(pinParam.getByteArray("random")));
        }
        Log.d(TAG, "keyStorType:" + pinParam.getInt("keyStorageType"));
        if (!pinParam.containsKey("keyIndex")) {
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_KEYIDX_INVALID);
        }
        int keyIdx = pinParam.getInt("keyIndex", 0x01);
        if (keyIdx < 0x01 || keyIdx > 100) {
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_KEYIDX_INVALID);
        }

        if (!pinParam.containsKey("pan")) {
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PAN_ERROR);
        }
        String pan = pinParam.getString("pan");
        if (pan.length() > 20 || pan.length() < 13) {
            throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PAN_ERROR);
        }
        if (!pinParam.containsKey("algorithmType")) {
            pinParam.putInt("algorithmType", PIN_ALGO_MKSK_3DES);
        }
        if (!pinParam.containsKey("pinblockType")) {
            pinParam.putInt("pinblockType", PIN_BLOCK_FORMAT_0);
        }

        // Without keyStorageType, the algorithm selects both values: 3DES and DUKPT give desType
        // 1, AES gives 3, SM4 keeps 2, and unknown values act as 3DES. With keyStorageType,
        // desType is -1 (0xFF as a byte) and only the key type follows the storage value.
        int dhKeyType = 0;
        int desType = 0;
        if (!pinParam.containsKey("keyStorageType")) {
            int keyType = pinParam.getInt("algorithmType");
            desType = 2;
            switch (keyType) {
            case PIN_ALGO_MKSK_3DES:
                dhKeyType = 0;
                desType = 0x01;
                break;
            case PIN_ALGO_MKSK_AES:
                dhKeyType = 6;
                desType = 0x03;
                break;
            case PIN_ALGO_MKSK_SM4:
                dhKeyType = 3;
                break;
            case PIN_ALGO_DUPKPT_3DES:
                dhKeyType = 1;
                desType = 0x01;
                break;
            default:
                dhKeyType = 0;
                desType = 0x01;
                break;
            }
        } else {
            int type = pinParam.getInt("keyStorageType");
            desType = -1;
            switch (type) {
            case PIN_KEYSTOR_MKSK_DES:
                dhKeyType = 0;
                break;
            case PIN_KEYSTOR_MKSK_AES:
                dhKeyType = 6;
                break;
            case PIN_KEYSTOR_MKSK_SM4:
                dhKeyType = 3;
                break;
            case PIN_KEYSTOR_DUKPT_DES:
                dhKeyType = 1;
                break;
            default:
                dhKeyType = 0;
                break;
            }
        }

        // map to the key storage type passed to the task
        if (dhKeyType == 3) {
            dhKeyType = 5;
        } else if (dhKeyType == 6) {
            dhKeyType = 7;
        } else if (dhKeyType == 0) {
            dhKeyType = 4;
        } else if (dhKeyType == 1) {
            dhKeyType = 8;
        }
        // The mapped code is written to a copy, so the caller's Bundle keeps its own
        // keyStorageType and can be passed again.
        pinParam = new Bundle(pinParam);
        pinParam.putInt("keyStorageType", dhKeyType);
        Log.d(TAG, "after desType:" + desType);
        Log.d(TAG, "after keysType:" + pinParam.getInt("keyStorageType"));

        try {
            // Read before setTouchPinModel2, because that call chooses between the receiver and
            // the thread from this flag.
            isSleepUseBroadcast = pinParam.getBoolean("sleepBroadcast", false);
            Log.v(TAG, "sleepBroadcast:" + isSleepUseBroadcast);
            setTouchPinModel2(mContext, true);

            // Any earlier task is interrupted and dropped, so only one task stays referenced.
            if (mTask != null) {
                mTask.interrupt();
            }
            mTask = null;

            // create task
            mTask = new TouchPedAsynTask(mContext, keyIdx, pinParam.getInt("pinblockType", PIN_BLOCK_FORMAT_0),
                    dhKeyType, (byte) desType, pan, pinParam.getByteArray("random"),
                    tempParam.getBoolean("encrypted", true), listener);
            // "random" may be absent, in which case Bundle.getByteArray gives null.
            mTask.start();
        } catch (Exception e) {
            // A failure while starting tears everything down through endInputPin; the caller gets
            // no exception for it.
            e.printStackTrace();
            endInputPin();
        }

    }

}
