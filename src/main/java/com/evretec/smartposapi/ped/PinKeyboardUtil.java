/*
 * Drives an on-screen PIN pad built on the Android KeyboardView. The constructor loads a key
 * layout, scrambles the digit keys with SecureRandom and installs an action listener. Each digit
 * press adds to an in-memory buffer, up to the longest allowed length. Backspace, clear and
 * confirm edit or finish that buffer, and every key reaching onKey is echoed to the
 * PinKeyBoardListener, as '*' for digits or as its raw code otherwise. On confirm the length must
 * match an allowed length; the PIN is then returned as bytes or, once setPinEncryptParams has
 * given a key index, encrypted through Ped first.
 */
package com.evretec.smartposapi.ped;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.utils.StringUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @类名: PinKeyboardUtil
 * @描述: 密码键盘处理工具类
 */
public class PinKeyboardUtil {
    /**
     * 输入的密码
     */
    private StringBuffer password = new StringBuffer();
    /**
     * Card number passed to Ped.encryptPIN; only read when a key index has been set.
     */
    private byte[] PAN = null;
    /**
     * Key index for encryption; -1, the default, makes confirm return the typed characters as
     * plain bytes instead of a ciphertext.
     */
    private int mKeyIdx = -1;

    /**
     * Algorithm mode passed unchanged to Ped.encryptPIN.
     */
    private int pinAlgMode = -1;

    /* 允许的密码长度 */
    private int pinLen[] = {0, 4, 6, 8, 10, 12};

    /* 键盘view */
    private KeyboardView mKeyboardView;

    /* 键盘 */
    private Keyboard k1;//数字键盘

    /* 密码键盘回调接口 */
    private PinKeyBoardListener keyBoardListener;

    private final String TAG = (PinKeyboardUtil.class.getSimpleName());

    /**
     * 构造方法
     *
     * @param keyboardView
     * @param keypadXmlId
     * @param listener
     */
    public PinKeyboardUtil(Context ctx, KeyboardView keyboardView, int keypadXmlId, PinKeyBoardListener listener) {
        // Order matters below: k1 must be loaded before randomNumKey reads its keys, and the
        // shuffle happens before setKeyboard so the view first draws the scrambled layout.
        mKeyboardView = keyboardView;
        keyBoardListener = listener;
        /* 加载键盘布局xml文件 */
        k1 = new Keyboard(ctx, keypadXmlId);
        /* 随机生成数字键盘 */
        randomNumKey();

        /* 设置数字键盘view */
        mKeyboardView.setKeyboard(k1);
        mKeyboardView.setEnabled(true);
        // Key previews are off, so a pressed key is not shown enlarged above the pad.
        mKeyboardView.setPreviewEnabled(false);
        /* 设置监听事件 */
        mKeyboardView.setOnKeyboardActionListener(this.listener);
    }

    /**
     * 判断是否为字母字符
     *
     * @param str 字符串
     * @return
     */
    @SuppressWarnings("unused")
    private boolean isWord(String str) {
        // Case-insensitive test; indexOf matches substrings, so a run such as "cde" also returns
        // true.
        String wordStr = "abcdefghijklmnopqrstuvwxyz";
        return wordStr.indexOf(str.toLowerCase()) > -1;
    }

    /**
     * 随机生成数字键盘方法
     */
    private void randomNumKey() {

        // getKeys gives the keyboard's own key list, so the Key objects changed below are the ones
        // the view draws.
        List<Keyboard.Key> keyList = k1.getKeys();
        // 随机的list
        List<Keyboard.Key> newList = new ArrayList<Keyboard.Key>();
        // newList is a separate list over the same Key objects; removing entries from it leaves
        // the layout untouched.
        newList.addAll(keyList);

        // 从newList中移除不参与随机排列的按键
        newList.remove(3);
        // Indices shift after each removal: removing 3 and then 10 three times drops original keys
        // 3, 11, 12 and 13. This leaves originals 0-2 and 4-10 as the ten shuffled keys, and a
        // layout with fewer than 14 keys throws IndexOutOfBoundsException.
        newList.remove(10);
        newList.remove(10);
        newList.remove(10);

        // count is 10 for such a layout, so ten random swaps are made; index1 and index2 may
        // coincide, which leaves that pass unchanged.
        int count = newList.size();
        SecureRandom random = new SecureRandom();

        for (int i = 0; i < count; i++) {
            // 随机生成两个用来交换位置的数
            int index1 = random.nextInt(count);
            int index2 = random.nextInt(count);

            // 交换newList 中两个数字的位置
            int code_temp = newList.get(index1).codes[0];
            Drawable drawmable = newList.get(index1).icon;
            newList.get(index1).codes[0] = newList.get(index2).codes[0];
            newList.get(index1).icon = newList.get(index2).icon;
            newList.get(index2).codes[0] = code_temp;
            newList.get(index2).icon = drawmable;
        }

        // 将newList中的数字依次从新写入到keyList中
        keyList.set(0, newList.get(0));
        // Each set puts a Key back in the slot it came from (newList 3..9 are originals 4..10), so
        // after the in-place swaps the list order stays as it was.
        keyList.set(1, newList.get(1));
        keyList.set(2, newList.get(2));
        keyList.set(4, newList.get(3));
        keyList.set(5, newList.get(4));
        keyList.set(6, newList.get(5));
        keyList.set(7, newList.get(6));
        keyList.set(8, newList.get(7));
        keyList.set(9, newList.get(8));
        keyList.set(10, newList.get(9));
    }

    /**
     * 隐藏安全键盘
     */
    public void hideKeyboard() {

        // Hiding uses INVISIBLE, so the view keeps its layout space; showKeyboard also accepts
        // GONE.
        if (mKeyboardView.getVisibility() == (View.VISIBLE)) {
            mKeyboardView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only onRelease and onKey react; swipe, text and press events are ignored.
     */
    private KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener() {

        @Override
        public void swipeUp() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void onRelease(int primaryCode) {
            // Cancel hides the pad on key release; onKey's cancel case only echoes the code, and
            // the buffer is kept.
            if (primaryCode == Keyboard.KEYCODE_CANCEL) {
                hideKeyboard();
            }
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            boolean isInputFull = false;
            // Sorting on every key keeps the largest allowed length last. Because setInputLen
            // stores the caller's array, the caller's copy is reordered too. The default
            // {0,4,6,8,10,12} gives maxLen 12.
            Arrays.sort(pinLen);
            int maxLen = pinLen[pinLen.length - 1];// 获取输入密码长度的最大值
            switch (primaryCode) {
                // Backspace on an empty buffer changes nothing but still echoes code 8.
                case 8:// 回退
                    if (password.length() > 0) {
                        password.deleteCharAt(password.length() - 1);
                    }
                    isInputFull = false;
                    break;
                // Both codes discard the buffer by replacing it, with no onInputResult call.
                case 24: // EXIT
                case 254: // BACKTAB TAB+LeftShift
                    password = new StringBuffer();
                    break;
                case 13:// 确定
                    boolean isOk = false;
                    // Length must equal an allowed entry exactly: with the default list, 5 digits
                    // fails while 0 passes, so an empty confirm is accepted. A failing length
                    // gives no result callback, only the echo of 13, and the buffer stays for more
                    // input.
                    int len = password.length();
                    for (int i = 0; i < pinLen.length; i++) {
                        if (len == pinLen[i]) {
                            isOk = true;
                        }
                    }
                    Log.d(TAG, "isOk =" + isOk);
                    if (isOk) {
                        if (mKeyIdx == -1) {
                            if (keyBoardListener != null) {
                                PINPADException e = new PINPADException(PINPADException.PINPAD_CODE_OK);
                                byte[] pinBlock = null;
                                // Plain mode returns the characters in the platform default
                                // charset, or null when nothing was typed.
                                if (!TextUtils.isEmpty(password.toString())) {
                                    pinBlock = password.toString().getBytes();
                                }
                                keyBoardListener.onInputResult(e, pinBlock);
                            }
                        } else {
                            try {
                                if (!TextUtils.isEmpty(password.toString())) {
                                    // Ped gets the PIN as a string with a fixed second argument of
                                    // 0; its hex result is turned into the byte array handed back.
                                    String encryPwd = Ped.getInstance().encryptPIN(mKeyIdx, 0, pinAlgMode,
                                            PAN, password.toString());
                                    if (keyBoardListener != null) {
                                        if (encryPwd != null) {
                                            PINPADException e = new PINPADException(PINPADException.PINPAD_CODE_OK);
                                            keyBoardListener.onInputResult(e, StringUtil.hexStr2Bytes(encryPwd));
                                        } else {
                                            PINPADException e = new PINPADException(PINPADException.PINPAD_CODE_ERR_OTHER);
                                            keyBoardListener.onInputResult(e, null);
                                        }
                                    }
                                } else {
                                    // An empty PIN in encrypted mode skips Ped and reports success
                                    // with null data.
                                    PINPADException e = new PINPADException(PINPADException.PINPAD_CODE_OK);
                                    keyBoardListener.onInputResult(e, null);
                                }
                            } catch (SDKException e1) {
                                // An SDKException from Ped is reported as a generic error, while a
                                // PINPADException is forwarded unchanged with its own code.
                                e1.printStackTrace();
                                if (keyBoardListener != null) {
                                    PINPADException e = new PINPADException(PINPADException.PINPAD_CODE_ERR_OTHER);
                                    keyBoardListener.onInputResult(e, null);
                                }
                            } catch (PINPADException e1) {
                                e1.printStackTrace();
                                if (keyBoardListener != null) {
                                    keyBoardListener.onInputResult(e1, null);
                                }
                            }
                        }
                    }
                    break;
                case Keyboard.KEYCODE_CANCEL:
                    break;
                default:
                    // 当输入的密码长度超过设置的密码框输入长度的最大值时，点击请求键码被系统阻断
                    if (password.length() < maxLen) {
                        // The key code itself is stored as a char, so the layout's codes decide
                        // which characters make up the PIN.
                        char code = (char) primaryCode;
                        password.append(Character.toString(code));
                    }
                    // Set even when the buffer is full, so a 13th digit with maxLen 12 is dropped
                    // yet still echoed as '*'.
                    isInputFull = true;
                    break;
            }
            // 输入字符时回调'*'，其它按键回调原键码
            if (keyBoardListener != null) {
                // This masking is all the listener sees of digits; confirm, backspace, clear and
                // cancel pass their raw codes.
                if (isInputFull) {
                    keyBoardListener.onKeyCodeCallback('*');
                } else {
                    keyBoardListener.onKeyCodeCallback(primaryCode);
                }
            }
        }
    };

    /**
     * 判断安全输入键盘是否显示
     *
     * @return
     */
    public boolean isShowKeyboard() {
        // INVISIBLE and GONE both count as hidden.
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    /* 设置密码框输入长度 */
    public void setInputLen(int len[]) {
        // The array is stored without copying, and onKey sorts it in place on the next key press.
        pinLen = len;
    }

    public void setPinEncryptParams(byte[] pan, int keyIdx, int algType) {
        // Encryption applies only while keyIdx is not -1; passing -1 switches confirm back to
        // plaintext.
        PAN = pan;
        mKeyIdx = keyIdx;
        pinAlgMode = algType;
    }

    /**
     * 弹出安全键盘
     */
    public void showKeyboard() {
        int visibility = mKeyboardView.getVisibility();
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            mKeyboardView.setVisibility(View.VISIBLE);
        }
    }
}
