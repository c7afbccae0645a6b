/*
 * Singleton wrapper over CmdCard for the ID card reader: power control, presence checks, SAM
 * passthrough and reading card info. Most methods call CmdCard once and rewrap any failure as a
 * new SDKException, keeping only the error code of an SDKException or the message of any other
 * exception. readIDCard2 builds a timed read on top of these: it powers the reader on, polls
 * isReady, then polls searchCard, all against one shared time budget, and powers off afterwards on
 * success and on failure.
 */
package com.evretec.controller;

import android.content.Context;

import com.evretec.command.card.CmdCard;
import com.evretec.command.card.IDCardInfo;
import com.evretec.exception.SDKException;

public class IDCardController
{
    /**
     * Public and set only by the Context constructor; the instance made by the no-argument
     * getInstance leaves it null.
     */
    public Context context = null;

    private static IDCardController idCardController = null;

    private IDCardController()
    {
    }

    private IDCardController(Context context)
    {
        this.context = context;
    }

    public static IDCardController getInstance()
    {

        if (idCardController == null) {
            synchronized (IDCardController.class) {
                if (idCardController == null) {
                    idCardController = new IDCardController();
                }
            }
        }
        return idCardController;
    }

    public static IDCardController getInstance(Context context)
    {

        if (idCardController == null) {
            synchronized (IDCardController.class) {
                if (idCardController == null)
                {
                    // Stores the context as passed, not its application context, and only on the
                    // call that creates the instance.
                    idCardController = new IDCardController(context);
                }

            }
        }
        return idCardController;

    }


    /**
     * 通过APDU指令，透传数据到SAM卡槽
     *
     * @param type
     *            SAM卡槽编号
     * @throws SDKException
     */
    public byte[] SAMCommond(ICCardController.CardType  type, byte imeiLen, byte[]  command) throws SDKException
    {
        // The slot value and imeiLen go to CmdCard.samCommand as bytes, and its reply is returned
        // as is.
        return CmdCard.getInstance().samCommand((byte) type.getValue(), imeiLen, command);
    }

    /**
     * 描述：读身份证卡电源状态
     *
     * @throws SDKException
     */
    public boolean isPowerUpForIDCard() throws SDKException
    {
        try
        {
            return CmdCard.getInstance().isIDCardPoweredUp();
        }
        catch (Exception e)
        {
            if (e instanceof SDKException)
            {
                // Rebuilding from the error code alone keeps the code but drops the original stack
                // trace and message; the wrappers below follow the same pattern.
                throw new SDKException(((SDKException) e).getErrCode());
            }
            else
            {
                throw new SDKException(e.getMessage());
            }
        }
    }

    /**
     * 描述：检测身份证是否在位
     *
     * @throws SDKException
     */
    public boolean isReady() throws SDKException
    {
        try
        {
            return CmdCard.getInstance().isIDCardReady();
        }
        catch (Exception e)
        {
            if (e instanceof SDKException)
            {
                throw new SDKException(((SDKException) e).getErrCode());
            }
            else
            {
                throw new SDKException(e.getMessage());
            }
        }
    }

    /**
     * 描述：身份证关电源
     *
     * @throws SDKException
     */
    public boolean powerOff() throws SDKException
    {
        try
        {
            return CmdCard.getInstance().idCardPowerOff();
        }
        catch (Exception e)
        {
            if (e instanceof SDKException)
            {
                throw new SDKException(((SDKException) e).getErrCode());
            }
            else
            {
                throw new SDKException(e.getMessage());
            }
        }
    }

    /**
     * 描述：读身份证卡电源打开
     *
     * @throws SDKException
     */
    public boolean powerOn() throws SDKException
    {
        try
        {
            return CmdCard.getInstance().idCardPowerOn();
        }
        catch (Exception e)
        {
            if (e instanceof SDKException)
            {
                throw new SDKException(((SDKException) e).getErrCode());
            }
            else
            {
                throw new SDKException(e.getMessage());
            }
        }
    }

    /**
     * 描述：读身份证信息
     *
     * @throws SDKException
     */
    public IDCardInfo readIDCard(int time) throws SDKException
    {
        try
        {

            return CmdCard.getInstance().readIDCard(time);
        }
        catch (Exception e)
        {
            if (e instanceof SDKException)
            {
                throw new SDKException(((SDKException) e).getErrCode());
            }
            else
            {
                throw new SDKException(e.getMessage());
            }
        }
    }

    /**
     * 描述：读身份证信息
     *
     * @param time 超时时间，单位为秒
     * @throws SDKException
     */
    public IDCardInfo readIDCard2(int time) throws SDKException
    {
        IDCardInfo info = null;
        try {
            try {
                // The budget is in milliseconds: time 5 gives 5000. With time 0 or less the check
                // below throws the timeout at once, since the elapsed time is never negative.
                long timeoutMills = time * 1000;
                long start = System.currentTimeMillis();
                long spendTime = System.currentTimeMillis() - start;
                if (timeoutMills <= spendTime) {
                    System.out.println("超时啦1");
                    throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT[0]);
                }
                // Detection gets what is left of the budget, and reading gets what detection left:
                // with 5000 ms and a card found after 1200 ms, readIDcardInfoWhile gets about 3800
                // ms.
                detectIDCardWhile(timeoutMills - spendTime);
                spendTime = System.currentTimeMillis() - start;
                if (timeoutMills <= spendTime) {
                    System.out.println("超时啦2");
                    throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT[0]);
                }

                info = readIDcardInfoWhile(timeoutMills - spendTime);

            } catch (Exception e) {
                if (e instanceof SDKException) {
                    throw new SDKException(((SDKException) e).getErrCode());
                } else {
                    throw new SDKException(e.getMessage());
                }
            }
        } catch (Throwable e) {
            // Any failure, including the timeouts above, calls powerOff before the rethrow, so the
            // power-on done in detectIDCardWhile is undone before the error reaches the caller.
            powerOff();
            throw e;
        }

        // Both branches power off, so the reader is switched off after a successful read as well,
        // and the next readIDCard2 call powers it on anew.
        if (info == null) {
            powerOff();
            return null;
        } else {
            powerOff();
            return info;
        }

    }

    /**
     * 描述：读识别卡
     * @return 读识别卡
     * @throws SDKException
     */
    public IDCardInfo searchCard() throws SDKException{
        try{
            return CmdCard.getInstance().searchIDCard();
        } catch (Exception e ) {
            if ( e instanceof SDKException ) {
                throw new SDKException(((SDKException) e).getErrCode());
            } else {
                throw new SDKException(e.getMessage());
            }
        }
    }


    /**
     * Powers on first, then polls isReady every 50 ms until it reports true and returns 1. An
     * interrupt during the sleep is only printed and polling goes on, while an exception from
     * isReady ends the loop at once.
     */
    private int detectIDCardWhile(long timeoutMills) throws SDKException {
        this.powerOn();
        long start = System.currentTimeMillis();
        OUT:
        while (true) {
            long spendTime = System.currentTimeMillis() - start;
            // Elapsed time is checked before each sleep, so the last poll can finish up to one
            // sleep plus one isReady call past the budget.
            if (spendTime < timeoutMills) {
                try {

                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!this.isReady()) {
                    continue OUT;
                }

                return 1;
            }

            System.out.println("超时啦");
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT[0]);

        }
    }

    /**
     * Polls searchCard every 50 ms, treating null as no card yet. The first non-null result is
     * returned, so this method never returns null; running out of budget throws the timeout
     * instead.
     */
    private IDCardInfo readIDcardInfoWhile(long timeoutMills) throws SDKException {
        long start = System.currentTimeMillis();
        IDCardInfo info = null;
        OUT:
        while (true) {
            long spendTime = System.currentTimeMillis() - start;
            if (spendTime < timeoutMills) {
                try {

                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                info = this.searchCard();
                if (info == null) {
                    continue OUT;
                }
                return info;

            }

            System.out.println("超时啦");
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT[0]);

        }
    }
}
