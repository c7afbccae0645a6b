/*
 * Polls the secure PIN pad's touch-screen entry on its own thread and turns the status packets
 * into OperationPedListener callbacks. run asks Ped for the state every 30 ms. Byte 0 of each
 * packet is the phase, and byte 1 is the number of digits entered so far, which is compared with
 * lastPwdNum to send one '*' per new digit or a backspace code. On confirm, cancel, timeout or an
 * unknown phase the loop ends, touch PIN mode is switched off through SafetyPed and the outcome is
 * reported. Confirm returns either the PIN bytes from the packet or a ciphertext from
 * Ped.encryptPin, and cancel() sets a volatile flag that most callbacks check and that ends the
 * loop.
 */
package com.evretec.smartposapi.ped;

import android.content.Context;
import android.util.Log;

import com.evretec.utils.HexUtil;
import com.evretec.utils.StringUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @ClassName TouchPedAsynTask
 * @Description 触屏密码获取任务线程
 */
public class TouchPedAsynTask extends Thread {
    private static final String TAG = "TouchPedAsynTask";
    private static final boolean DEBUG = false;

    private Context mContext = null;
    /**
     * Defaults used by the short constructor: key index 1, panFlags 3, keysType 4, desType 1 and
     * no salt.
     */
    private int keyIndex = 1;                // 密钥索引
    // 结果处理类型
    private int panFlags = 3;
    private int keysType = 4;// 算法类型
    private byte desType = 1;                // DES生成PinBlock的加密方式
    private String mPan = null;                // 卡号
    private byte[] ramdoms = null;             // 加密盐
    private boolean isEncrypt = false;        // 是否加密处理
    private OperationPedListener mListener = null;

    /**
     * inputedLen is the digit count from the latest input packet and decides whether confirm
     * yields data or an empty result; lastPwdNum is the count already echoed to the listener.
     */
    private int inputedLen = 0;
    protected int lastPwdNum = 0;
    /**
     * volatile because cancel() is called from another thread while run polls the flag.
     */
    private volatile boolean isInputCanceled = false;// 输入是否已取消
    /**
     * Set just before the final callback on cancel, confirm, timeout or an unknown phase.
     */
    public boolean isExitTouchScreen = false;// 是否退出触屏
    /**
     * Unlike cancel, this flag lets the loop finish its current pass, including the 30 ms sleep,
     * before exiting.
     */
    private boolean isStopGetStatus = false;// 是否停止获取状态信息

    public TouchPedAsynTask(Context context, int keyIndex, int panFlags, int keyType, byte desType,
                            String pan, byte[] ramdoms, boolean isEncrypt, OperationPedListener listener) {
        mContext = context;
        this.keyIndex = keyIndex;
        this.panFlags = panFlags;
        this.keysType = keyType;
        this.desType = desType;
        this.mPan = pan;
        this.ramdoms = ramdoms;
        this.isEncrypt = isEncrypt;
        this.mListener = listener;
    }

    public TouchPedAsynTask(Context context, int keyIndex, int panFlags, String pan, boolean isEncrypt,
                            OperationPedListener listener) {
        mContext = context;
        this.keyIndex = keyIndex;
        this.panFlags = panFlags;
        this.mPan = pan;
        this.isEncrypt = isEncrypt;
        this.mListener = listener;
    }

    /**
     * 获取密码键盘输入密码密文返回
     */
    private void getTouchEncryptPwd() {
        try {
            if (inputedLen != 0) {// 输入的长度不为0时进行加密处理
                if (mListener != null) {
                    // An empty string is passed in place of a PIN and the card number is decoded
                    // from hex. Element 0 of the result is the hex ciphertext, turned into bytes,
                    // and element 1 is passed on as onConfirm's second argument.
                    String[] dataString = Ped.getInstance().encryptPin(keyIndex, keysType, panFlags,
                            HexUtil.toByte(mPan), "", ramdoms, desType);

                    if (dataString != null) {// 密文不为空时回调
                        if (!isCancelled()) {
                            mListener.onConfirm(StringUtil.hexStr2Bytes(dataString[0]), dataString[1], false);
                        }
                    } else {
                        if (!isCancelled()) {
                            // -4 marks an encryption failure both here and for any exception
                            // below, including a card number that is not valid hex.
                            mListener.onError(-4);
                        }
                    }
                }
            } else {// 为0时直接回调，返回数据为空
                if (mListener != null) {
                    if (!isCancelled()) {
                        mListener.onConfirm(null, null, true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mListener != null) {
                if (!isCancelled()) {
                    mListener.onError(-4);
                }
            }
        }
    }

    /**
     * @param getData 触屏状态数据
     * @return void 返回类型
     * @Title: getTouchPlaintextPwd
     * @Description: 触屏键盘输入密码明文返回
     */
    private void getTouchPlaintextPwd(byte[] getData) {
        byte[] dataString = null;
        try {
            if (inputedLen != 0) {// 输入的长度不为0时截取密码数据
                // Example: a 9-byte packet yields the 4 bytes at offsets 5 to 8; a packet shorter
                // than 5 bytes throws NegativeArraySizeException, which is reported as
                // onError(255).
                dataString = new byte[getData.length - 5];// 跳过前5字节状态数据
                System.arraycopy(getData, 5, dataString, 0, dataString.length);

                // 回调响应
                if (mListener != null) {
                    if (!isCancelled()) {
                        mListener.onConfirm(dataString, null, false);
                    }
                }
            } else {// 为0时直接回调，返回数据为空
                if (mListener != null) {
                    if (!isCancelled()) {
                        mListener.onConfirm(null, null, true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mListener != null) {
                try {
                    // Unlike the other callbacks, this one is sent even after cancel().
                    mListener.onError(255);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * @param getData 触屏状态数据
     * @return void 返回类型
     * @Title: getTouchPwd
     * @Description: 触屏键盘获取密码总体结果处理方法
     */
    private void getTouchPwd(byte[] getData) {
        /* 密码获取总体处理回调 */
        if (isEncrypt == false) {
            getTouchPlaintextPwd(getData);// 明文
        } else {
            getTouchEncryptPwd();// 密文返回
        }
    }

    /**
     * @param key 密码键盘输入卡号
     * @return String MD5摘要的十六进制字符串
     */
    public static String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            // MD5 digest of the key's default-charset bytes as hex. If no MD5 provider exists, the
            // decimal String.hashCode is used instead, so the result format differs; a null key
            // throws NullPointerException.
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes());
            cacheKey = StringUtil.byte2HexStr(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    /**
     * 返回线程是否被取消
     *
     * @return
     */
    private boolean isCancelled() {
        return isInputCanceled;
    }

    /**
     * 取消线程
     */
    public void cancel() {
        Log.d(TAG, "TouchPinAsynTask.cancel()");
        // Only sets the flag: run returns at its next check with no callback, and touch PIN mode
        // is not reset here.
        isInputCanceled = true;
    }

    @Override
    public void run() {
        byte getData[] = null;
        byte state, oldState, cardLen;
        // Each pass checks cancel, reads the state, acts on byte 0, checks cancel again and sleeps
        // 30 ms; null packets or packets shorter than 3 bytes are skipped and polled again.
        while (!isStopGetStatus) {// 循环状态获取
            try {
                if (isCancelled()) {
                    return;
                }

                getData = Ped.getInstance().getTouchScreenState();// 获取触屏密码输入状态信息

                /* 判断获取结果 */
                if (getData != null && getData.length >= 3) {
                    oldState = getData[0];// 触屏输入状态
                    cardLen = getData[2];
                    state = getData[1];// 已输入密码位数

                    /* 处于输入阶段 */
                    if (oldState == 0x00/* TOUCH_STATUS_INPUTING */
                            || oldState == 0x04/* TOUCH_STATUS_INPUT_MAX */) {
                        // Example: with lastPwdNum 2 and byte 1 reading 4, onInput is called with
                        // counts 3 and 4. If byte 1 then drops to 3, a single onInput(3, 8)
                        // reports the deletion however many digits were removed.
                        int inputLen = state - lastPwdNum;// 输入长度
                        if (inputLen > 0) {// 输入
                            if (mListener != null) {
                                /* 以'*'方式显示 */
                                if (mListener != null) {
                                    if (!isCancelled()) {
                                        for (int j = 0; j < inputLen; j++) {
                                            ++lastPwdNum;
                                            mListener.onInput(lastPwdNum, '*');
                                        }
                                    }
                                }
                            }
                        } else if (inputLen < 0) {// 删除
                            if (mListener != null) {
                                if (!isCancelled()) {
                                    mListener.onInput(state, 8);
                                }
                            }
                        }
                        // Both counters follow the device, even when callbacks were skipped after
                        // cancel.
                        lastPwdNum = state;
                        inputedLen = state;
                        if (oldState == 0x04/* TOUCH_STATUS_INPUT_MAX */) {
                            Log.v(TAG, "输入密码达到最大个数");
                        }
                        /* 用户取消 */
                    } else if (oldState == 0X01 /* TOUCH_STATUS_USERCANCEL */) {
                        Log.i(TAG, "user cancel");
                        // Terminal phases set the stop flag first, so the loop ends after this
                        // pass even with no listener or after cancel; the break only leaves early
                        // when a callback was sent.
                        setStopGetStatus(true);// 停止状态获取
                        if (mListener != null) {
                            if (!isCancelled()) {
                                isExitTouchScreen = true;// 触屏退出
                                SafetyPed.setTouchPinModel2(mContext, false);
                                // 24 is sent before onCancel, the same code PinKeyboardUtil.onKey
                                // handles as exit.
                                mListener.onInput(state, 24);
                                mListener.onCancel();// 输入取消回调
                                break;
                            }
                        }
                        /* 处于用户确认阶段 */
                    } else if (oldState == 0X02 /* TOUCH_STATUS_USERCONFIRM */) {
                        Log.d(TAG, "user confirm");
                        setStopGetStatus(true);// 停止状态获取
                        if (mListener != null) {
                            if (!isCancelled()) {
                                isExitTouchScreen = true;// 触屏退出
                                // 13 is echoed before touch mode is switched off and the PIN is
                                // fetched; the whole packet is passed on because plaintext mode
                                // reads the digits from byte 5 onward.
                                mListener.onInput(state, 13);
                                SafetyPed.setTouchPinModel2(mContext, false);
                                getTouchPwd(getData);// 密码获取回调处理
                                break;
                            }
                        }
                        /* 触屏状态获取超时 */
                    } else if (oldState == 0X03 /* TOUCH_STATUS_TIMEOUT */) {
                        Log.e(TAG, "input timeout");
                        setStopGetStatus(true);// 停止状态获取
                        if (mListener != null) {
                            if (!isCancelled()) {
                                isExitTouchScreen = true;// 触屏退出
                                SafetyPed.setTouchPinModel2(mContext, false);
                                mListener.onError(-2);// 错误回调退出
                                break;// 循环状态获取退出
                            }
                        }
                        /* 密码位数不足 */
                    } else if (oldState == 0X05 /* TOUCH_STATUS_NOTENOUGH */) {
                        // Too few digits does not end entry: polling goes on so the user can keep
                        // typing.
                        Log.e(TAG, "输入密码位数不足");

                        /* 触屏结果获取出错 */
                    } else {
                        // Any other phase ends the loop with onError(-1) after a 15 ms pause,
                        // without setting the stop flag.
                        Log.e(TAG, "获取输入状态异常: " + oldState);
                        Thread.sleep(15);
                        if (mListener != null) {
                            if (!isCancelled()) {
                                isExitTouchScreen = true;// 触屏退出
                                SafetyPed.setTouchPinModel2(mContext, false);
                                mListener.onError(-1);
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // A failed poll, including an exception from Ped, ends with onError(255); with no
                // listener or after cancel the loop keeps polling instead.
                e.printStackTrace();
                if (mListener != null) {
                    if (!isCancelled()) {
                        SafetyPed.setTouchPinModel2(mContext, false);
                        mListener.onError(255);
                        break;
                    }
                }
            }
            if (isCancelled()) {
                return;
            }
            try {// 休眠30ms
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt only resets touch PIN mode and the loop continues, so interrupt()
                // alone does not stop this thread.
                SafetyPed.setTouchPinModel2(mContext, false);
            }
        }
    }

    /**
     * 设置是否停止获取信息
     *
     * @param isStopGetStatus
     */
    public void setStopGetStatus(boolean isStopGetStatus) {
        // Called from run on terminal phases; a call from outside ends the loop after its current
        // pass with no callback.
        this.isStopGetStatus = isStopGetStatus;
    }
}
