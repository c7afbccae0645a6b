/*
 * Singleton front end to CmdMagcard for reading magnetic stripe data and waiting for a card.
 * search hands the whole wait to the device in one command. search2 polls from this side instead:
 * it opens the stripe reader when asked, checks each source selected in loopFlag in turn on every
 * pass, and closes the reader on leaving. The private status helpers each make a single CmdMagcard
 * call.
 */
package com.evretec.controller;

import android.content.Context;

import com.evretec.command.magcard.CmdMagcard;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.RFSearchResult;
import com.evretec.smartposapi.magcard.CardInfo;

public class MagCardController {
    private static MagCardController magCardController = null;
    private Context context = null;

    private MagCardController() {
    }

    private MagCardController(Context context) {
        this.context = context;
    }

    public static MagCardController getInstance() {

        if (magCardController == null) {
            synchronized (MagCardController.class) {
                if (magCardController == null) {
                    magCardController = new MagCardController();
                }
            }
        }
        return magCardController;
    }

    public static MagCardController getInstance(Context context) {

        if (magCardController == null) {
            synchronized (MagCardController.class) {
                if (magCardController == null) {
                    // Keeps the application context; a context passed after the instance exists is
                    // ignored.
                    magCardController = new MagCardController(context.getApplicationContext());
                }
            }
        }
        return magCardController;
    }

    /**
     * 读磁条卡
     *
     * @throws SDKException
     */
    public CardInfo read() throws SDKException {
        return CmdMagcard.getInstance().readTrackUnEncrypt(false);
    }


    /**
     * 关闭磁条卡读卡器，取消读卡等待状态
     *
     * @throws SDKException
     */
    private void colsedMagCardReader() throws SDKException {
        CmdMagcard.getInstance().colsedMagCardReader();
    }


    /**
     * 获取IC卡插卡状态
     *
     * @throws SDKException
     */
    private int getInsertCardStatus() throws SDKException {
        return CmdMagcard.getInstance().getInsertCardStatus();

    }


    /**
     * 寻卡
     *
     * @param timeout 超时时间，单位为秒
     * @throws SDKException
     */
    public int search(int timeout) throws SDKException {
        return search(1, timeout);
    }


    /**
     * 寻卡
     *
     * @param timeout 超时时间，单位为秒
     * @throws SDKException
     */
    public int search(int loopFlag, int timeout) throws SDKException {
        // The timeout is sent in milliseconds (10 s becomes 10000), and the result is byte 1 of
        // the reply, sign-extended to int.
        byte[] data = CmdMagcard.getInstance().searchCard((byte) loopFlag, timeout * 1000);
        return data[1];
    }


    /**
     * loopFlag is a bit mask: 1 polls stripe swiping, 2 polls IC card insertion and 4 polls RF
     * status. For example, 7 polls all three on each pass, each after its own 50 ms sleep, so one
     * pass takes at least 150 ms.
     */
    public int search2(int loopFlag, int timeout) throws SDKException {
        long timeoutMills = timeout * 1000;
        long start = System.currentTimeMillis();

        int retFlag = 0;

        // The stripe reader is opened only when bit 1 is set, and the same test guards each close
        // below, so a reader opened here is closed on every exit from the loop.
        if ((loopFlag & 1) == 1) {
            openMagCardReader();
        }

        OUT:
        while (true) {
            long spendTime = System.currentTimeMillis() - start;
            if (spendTime < timeoutMills) {
                try {
                if ((loopFlag & 1) == 1) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    retFlag = getSwipingCardStatus();
                    // Swipe status 0 ends the wait and is returned as 1, which keeps it apart from
                    // the insert codes 2 and 4.
                    if (retFlag == 0) {
                        // a swiped card is reported as 1
                        retFlag = 1;
                        break OUT;
                    }
                }

                if ((loopFlag & 2) == 2) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    retFlag = getInsertCardStatus();
                    if (retFlag == 2 || retFlag == 4) {
                        break OUT;
                    }
                }

                if ((loopFlag & 4) == 4) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Masking with 0xFF reads the status byte as unsigned, so a byte of -124
                    // becomes 132 and can match the last accepted value.
                    retFlag = getRFIDCardStatus() & 0xFF;

                    if (retFlag == 20
                            || retFlag == 36
                            || retFlag == 68
                            || retFlag == 132) {
                        break OUT;
                    }


                }
                } catch (Exception e) {
                    // A status call that throws still closes a reader opened above before the
                    // exception propagates.
                    if ((loopFlag & 1) == 1) {
                        colsedMagCardReader();
                    }
                    throw e;
                }


                // With none of bits 1, 2 or 4 set, nothing sleeps, so the loop spins without pause
                // until the budget runs out and then throws the timeout.
                continue OUT;
            }

            System.out.println("超时啦" + retFlag);
            if ((loopFlag & 1) == 1) {
                colsedMagCardReader();
            }

            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT);

        }

        if ((loopFlag & 1) == 1) {
            colsedMagCardReader();
        }


        return retFlag;
    }


    /**
     * 获取磁条卡刷卡状态
     *
     * @throws SDKException
     */
    private int getSwipingCardStatus() throws SDKException {
        return CmdMagcard.getInstance().getSwipingCardStatus();

    }

    /**
     * 打开磁条卡读卡器，进入读卡等待状态
     *
     * @throws SDKException
     */
    private void openMagCardReader() throws SDKException {
        CmdMagcard.getInstance().openMagCardReader();
    }


    /**
     * 获取RF卡状态
     *
     * @return 卡片类型
     *
     * @throws SDKException
     */
    private byte getRFIDCardStatus() throws SDKException {
        RFSearchResult rfSearchResult = CmdMagcard.getInstance().getRFCardStatus();
        if (rfSearchResult != null) {
            return rfSearchResult.getCaryType();
        }
        // A null RF result reads as 0, which is not an accepted value, so search2 keeps polling.
        return 0;

    }
}
