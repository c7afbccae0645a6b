/*
 * Singleton front end that forwards IC card operations to CmdCard, turning each CardType into its
 * byte value before the call. The instance is created lazily by whichever getInstance overload
 * runs first. A caller typically checks for a card, powers it up, exchanges APDUs through
 * isoCommand and powers it down, though the shown code enforces no order.
 */
package com.evretec.controller;

import android.content.Context;

import com.evretec.command.CommandResponse;
import com.evretec.command.card.CmdCard;
import com.evretec.exception.SDKException;

public class ICCardController {
    private static ICCardController icCardController = null;
    public static final int ICC_CARD_0 = 1;
    private Context context = null;

    private ICCardController() {
    }

    private ICCardController(Context context) {
        this.context = context;
    }

    public static ICCardController getInstance() {

        if (icCardController == null) {
            // Locks on IDCardController's class object, so this shares that lock with
            // IDCardController.getInstance; the second null check stops two threads that both saw
            // null from each creating an instance.
            synchronized (IDCardController.class) {
                if (icCardController == null) {
                    icCardController = new ICCardController();
                }
            }
        }
        return icCardController;
    }

    public static ICCardController getInstance(Context context) {

        if (icCardController == null) {
            synchronized (IDCardController.class) {
                if (icCardController == null) {
                    // Keeps the application context rather than the one passed; once an instance
                    // exists, the argument is ignored.
                    icCardController = new ICCardController(context.getApplicationContext());
                }
            }
        }
        return icCardController;
    }

    public void start() {

    }

    public void stop() {
    }


    /**
     * 检测卡片
     *
     * @throws SDKException
     */
    public byte[] checkCard(CardType iccType, int iExitCardTime) throws SDKException {
        // Both arguments are narrowed to byte, so an exit time above 127 wraps, e.g. 200 becomes
        // -56.
        return CmdCard.getInstance().checkCard(((byte) iccType.getValue()), (byte) iExitCardTime);
    }

    public boolean iccPowerDown(CardType iccType) throws SDKException {
        return CmdCard.getInstance().iccPowerDown(((byte) iccType.getValue()));
    }

    public byte[] iccPowerUp(CardType iccType) throws SDKException {
        return CmdCard.getInstance().iccPowerUp((byte) iccType.getValue());
    }

    /**
     * APDU数据交互
     *
     * @throws SDKException
     */
    public CommandResponse isoCommand(ICCardController.CardType cardtype, byte[] commandApdu) throws SDKException {
        CommandResponse commanResponse = new CommandResponse();
        byte[] info = CmdCard.getInstance().isoCommand((byte) cardtype.getValue(),commandApdu);
        // A null or empty reply still yields a CommandResponse, only with no params set.
        if (info != null && info.length != 0) {
            commanResponse.setParams(info);
        }
        return commanResponse;
    }

    public enum CardType {
        ICC_CARD_0(0),

        ICC_CARD_1(1),

        ICC_CARD_2(2),

        ICC_CARD_3(3),

        ICC_CARD_NO(4);

        private final int value;

        CardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

}
