/*
 * Finds contactless cards by polling and passes APDU-level calls through to the NfcCommand
 * singleton. checkCard stores the app listener and a deadline. searchCard then powers the reader
 * on, installs an internal callback that stops the search before forwarding to that listener, and
 * calls startSearchCard(4), which sets rfOpen and starts NfcSearchThread. The thread calls
 * searchRFCard about once a second until a card is found, a non-timeout error occurs, or the
 * deadline passes. Timeout and null-result errors are retried.
 */
package com.evretec.smartposapi.card.rf;

import com.evretec.command.mifare.NfcCommand;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.RFSearchResult;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

/**
 * NFC驱动类
 */
public class NfcDriver {

    /**
     * Polling continues only while this is true. startSearchCard sets it, and it is cleared on a
     * found card, a non-timeout error, checkCard's timeout, stopSearch, endSearch or nfcPowerOff.
     */
    private volatile boolean rfOpen = false;
    /**
     * Keeps the thread loop alive. It is cleared by the thread itself once rfOpen is false, and by
     * stopSearch and endSearch.
     */
    private volatile boolean isStartSearch = false;

    private static final String TAG = "NfcDriver.class";

    private static NfcDriver self;
    /**
     * While set, startSearchCard reuses the running thread instead of starting a new one.
     */
    private NfcSearchThread searchCardThread = null;
    /**
     * The internal callback installed by searchCard. It is nulled after a successful find and by
     * nfcPowerOff.
     */
    private NfcSearchCallback nfcSearchCallback = null;
    /**
     * The app's callback from checkCard. The internal callback forwards every result to it.
     */
    private NfcSearchCallback listener = null;
    /** When the search ends without a card: set by checkCard from its timeout, in ms. */
    private volatile long deadline = Long.MAX_VALUE;


    private class NfcSearchThread extends Thread {
        public void run() {
            while (isStartSearch) {
                Log.d(TAG, "SearchCardThread  rfOpen:" + rfOpen);
                // Clearing these lets a later startSearchCard build a fresh thread; the else
                // branch below then breaks out.
                if (!rfOpen) {
                    isStartSearch = false;
                    searchCardThread = null;
                }
                // Copied to a local so that a concurrent nfcPowerOff nulling the field cannot
                // cause a call on null.
                NfcSearchCallback callback = nfcSearchCallback;
                // The deadline is checked only between polls, one second apart. A 5000 ms timeout
                // started at 10000 therefore fails on the first pass after 15000.
                if (rfOpen && System.currentTimeMillis() > deadline && callback != null) {
                    // Timed out: reported as FAIL through the internal callback, which stops the search.
                    rfOpen = false;
                    callback.onSearchResult(FAIL, 0, null, null, null);
                    break;
                }
                if (rfOpen) {
                    searchRFCard();
                } else {
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private NfcDriver() { }

    private void endSearch() {
        rfOpen = false;
        isStartSearch = false;
        searchCardThread = null;

    }

    public static NfcDriver getInstance() {
        if (self == null) {
            synchronized (NfcDriver.class) {
                if (self == null) {
                    self = new NfcDriver();
                }
            }
        }
        return self;
    }

    /**
     * A power-on failure is only printed, and the search starts anyway.
     */
    private void searchCard() {
        try {
            getInstance().nfcPowerOn(CARD_TYPE_RF_NFC);
        } catch (SDKException e) {
            e.printStackTrace();
        }
        getInstance().setRfSearchCallback(new NfcSearchCallback() {

            @Override
            public void onSearchResult(int iRet, int cardType, byte[] serialNumber, byte[] ATQA, byte[] info) {
                try {
                    if (serialNumber != null) {
                        Log.d("serialNumber:" + StringUtil.byte2HexStr(serialNumber));
                    }

                    if (ATQA != null) {
                        Log.d("ATQA:" + StringUtil.byte2HexStr(ATQA));
                    }

                    if (info != null) {
                        Log.d("info:" + StringUtil.byte2HexStr(info));

                    }
                    Log.d("----------inner___stopCheckCard");

                    // The search is stopped before the listener runs. If the listener itself
                    // throws, the catch calls it a second time with FAIL.
                    stopCheckCard();

                    listener.onSearchResult(iRet, cardType, serialNumber, ATQA, info);

                } catch (Exception e) {
                    listener.onSearchResult(FAIL, cardType, serialNumber, ATQA, info);
                    e.printStackTrace();
                }

            }
        });

        getInstance().startSearchCard(4);
    }

    private void searchRFCard() {
        try {
            Log.d(TAG, "searchRFCard--");
            RFSearchResult officialSearchResult = NfcCommand.getInstance().searchRF((byte) 1);

            // Reports at most one SUCCESS. Clearing rfOpen and the callback makes the thread exit
            // on its next pass.
            if(officialSearchResult != null && nfcSearchCallback != null) {
                nfcSearchCallback.onSearchResult(SUCCESS, officialSearchResult.getCaryType(), officialSearchResult.getSNR(),
                        officialSearchResult.getATQA(), officialSearchResult.getInfo());
                rfOpen = false;
                nfcSearchCallback = null;
            }

            return;

        } catch (SDKException e) {
            Log.e(TAG, "searchRFCard error:" + e.toString());
            e.printStackTrace();

            // Only these two error codes keep polling. Any other SDKException, and any other
            // exception, falls through to the FAIL report below.
            if(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT[0].equals(e.getErrCode()) ||
                    SDKException.COMMUNICATE_ERR_RESULT_NULL[0].equals(e.getErrCode())) {//只要是超时结果则排除在外，不做任务处理
                rfOpen = true;
                return;
            }

        } catch (Exception e) {
            //排除其他异常 不做处理
        }

        rfOpen = false;
        NfcSearchCallback callback = nfcSearchCallback;
        if (callback != null) {
            callback.onSearchResult(FAIL, 0, null, null, null);
        }
    }

    /**
     * 停止查卡
     */
    private void stopCheckCard() {
        Log.d("TAG", "stopCheckCard()-------------------------");
        // The slot argument is passed but not used by stopSearch.
        getInstance().stopSearch(4);
    }

    /**
     * 查卡
     *
     * @param timeout  超时时间
     * @param listener 查卡结果回调
     */
    public void checkCard(int timeout, NfcSearchCallback listener) {
        Log.d(TAG, "checkCard---------------------timeout:" + timeout);
        this.listener = listener;
        // Sets the deadline in milliseconds from now. For example, a timeout of 5000 at 10000
        // gives 15000.
        deadline = System.currentTimeMillis() + timeout;
        searchCard();
    }

    /**
     * 关闭读卡器
     */
    public void closeCardReader() {
    }

    /**
     * 非接CPU卡检测
     *
     * @param uCardType 卡类型
     * @return true，存在；false,不存在
     * @throws SDKException
     */
    public boolean nfcCardexist(byte uCardType) throws SDKException {
        return NfcCommand.getInstance().cardExist(uCardType);
    }

    /**
     * 非接CPU卡通信
     *
     * @param uCardType NFC卡类别
     * @param data      命令数据
     * @return 返回数据
     * @throws SDKException
     */
    public NfcCommInfo nfcComm(byte uCardType, byte[] data)
            throws SDKException {
        return NfcCommand.getInstance().comm(uCardType, data);
    }

    /**
     * 非接CPU卡下电
     *
     * @param uCardType 卡类型
     * @return 下电结果
     * @throws SDKException
     */
    public boolean nfcPowerOff(byte uCardType) throws SDKException {
        rfOpen = false;
        nfcSearchCallback = null;
        return NfcCommand.getInstance().powerOff(uCardType);
    }

    /**
     * 非接CPU卡上电
     *
     * @param uCardType 卡类型
     * @return 上电结果
     * @throws SDKException
     */
    public boolean nfcPowerOn(byte uCardType) throws SDKException {
        return NfcCommand.getInstance().powerOn(uCardType);
    }

    /**
     * 设置查卡回调接口
     *
     * @param nfcSearchCallback
     */
    public void setRfSearchCallback(NfcSearchCallback nfcSearchCallback) {
        this.nfcSearchCallback = nfcSearchCallback;
    }

    /**
     * 查卡的接口
     */
    public synchronized void startSearchCard(int slot) {
        // Only bit 0x04 enables RF polling. For example, slot 4 sets rfOpen, while slot 1 leaves
        // it unchanged.
        if ((slot & 0x04) == 0x04) {
            rfOpen = true;
        }
        if (searchCardThread == null) {
            isStartSearch = true;
            searchCardThread = new NfcSearchThread();
            searchCardThread.start();

        }

    }

    /**
     * The slot is ignored. Clearing the flags stops the thread at its next check, and no callback
     * is made.
     */
    public void stopSearch(int slot) {
        Log.e(TAG, "NfcDriver.class stopSearch excute");
        rfOpen = false;
        isStartSearch = false;
        searchCardThread = null;
    }


    public final static byte CARD_TYPE_RF_NFC = 0x01;
    public final static int SUCCESS = 0;
    public final static int FAIL = -1;

}
