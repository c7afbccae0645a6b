/*
 * Stand-in for the BBPOS card reader SDK's BBDeviceController (outside code, not served): a plain
 * reader with no radio behind it. It "reads" the card that the system property bbdevice.card gives
 * it, "MODE,NUMBER,NAME,YYMM[,PIN]": MODE chip (inserted) or swipe; no PIN: none is asked; PIN
 * "bypass": asked and bypassed on the keypad. The barcode reader reads bbdevice.barcode. Events go
 * back to the listener on the main thread, in the order a reader sends them; the PIN block it
 * returns is the clear ISO format 0 block, not encrypted.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BBDeviceController {
    public enum CheckCardMode { SWIPE, INSERT, SWIPE_OR_INSERT }
    public enum CheckCardResult { NONE, INSERTED_CARD, NOT_ICC, BAD_SWIPE, MSR, MAG_HEAD_FAIL, USE_ICC_CARD }
    public enum DisplayText { APPROVED, DECLINED, PROCESSING, REMOVE_CARD, ENTER_PIN, PIN_OK, PLEASE_WAIT }
    public enum PinEntrySource { KEYPAD }
    public enum PinEntryResult { ENTERED, BYPASS, CANCEL, TIMEOUT }
    public enum TransactionResult { APPROVED, DECLINED, TERMINATED, CANCEL }
    public enum BatteryStatus { LOW, CRITICALLY_LOW }
    public enum CurrencyCharacter { RUPEE }
    public enum Error {
        UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_INVALID,
        CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, FAIL_TO_START_BT, FAIL_TO_START_AUDIO, COMM_LINK_UNINITIALIZED
    }
    public enum DisplayPromptResult {}
    public enum ContactlessStatus {}
    public enum ContactlessStatusTone {}
    public enum FunctionKey {}
    public enum PrintResult {}
    public enum TerminalSettingStatus {}
    public enum NfcDetectCardResult {}
    public enum VASResult {}
    public enum PhoneEntryResult {}
    public enum SessionError {}
    public enum AudioAutoConfigError {}
    public enum AccountSelectionResult {}

    /** Card presented this long after the reader starts waiting; with no card set it times out. */
    static final long CARD_DELAY_MS = 1000, CARD_TIMEOUT_MS = 30000;

    private static BBDeviceController sInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BBDeviceControllerListener mListener;
    private BluetoothDevice mDevice;
    private boolean mBarcodeReaderOn;
    private String[] mCard;
    private Runnable mPendingCard;
    private boolean mEmvOpen;
    private String mAmount = "0.00";
    private int mCounter;

    public static synchronized BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        if (sInstance == null) {
            sInstance = new BBDeviceController();
        }
        sInstance.mListener = listener;
        return sInstance;
    }

    private void send(Runnable event) {
        mHandler.post(event);
    }

    private boolean linked() {
        if (mDevice == null) {
            send(() -> mListener.onError(Error.COMM_LINK_UNINITIALIZED, "reader not connected"));
        }
        return mDevice != null;
    }

    public void connectBT(BluetoothDevice device) {
        mDevice = device;
        send(() -> mListener.onBTConnected(device));
    }

    public void disconnectBT() {
        mDevice = null;
        mEmvOpen = false;
        mHandler.removeCallbacks(mPendingCard);
        send(() -> mListener.onBTDisconnected());
    }

    private String ksn() {
        // Built from the Bluetooth address and the check-card counter, where a real BBPOS reader
        // reports a DUKPT KSN kept in the device.
        return String.format("FFFF%12s%04X", mDevice.getAddress().replace(":", ""), mCounter).replace(' ', '0');
    }

    public void getDeviceInfo() {
        if (!linked()) return;
        Hashtable<String, String> info = new Hashtable<>();
        info.put("serialNumber", mDevice.getAddress().replace(":", ""));
        // Fixed values: a real reader reports its own firmware version and battery level.
        info.put("firmwareVersion", "stand-in 1.0");
        info.put("batteryPercentage", "100");
        info.put("emvKsn", ksn());
        info.put("trackKsn", ksn());
        send(() -> mListener.onReturnDeviceInfo(info));
    }

    public void checkCard(Hashtable<String, Object> data) {
        if (!linked()) return;
        CheckCardMode mode = (CheckCardMode) data.get("checkCardMode");
        send(() -> mListener.onWaitingForCard(mode));
        String setting = System.getProperty("bbdevice.card", "");
        mCard = setting.isEmpty() ? null : (setting + ",,,,").split(",", -1);
        mCounter++;
        mPendingCard = () -> {
            mPendingCard = null;
            if (mCard == null) {
                mListener.onReturnCheckCardResult(CheckCardResult.NONE, null);
            } else if (mCard[0].equals("chip") && mode != CheckCardMode.SWIPE) {
                mEmvOpen = true;
                mListener.onReturnCheckCardResult(CheckCardResult.INSERTED_CARD, null);
            } else if (mCard[0].equals("swipe") && mode != CheckCardMode.INSERT) {
                Hashtable<String, String> track = new Hashtable<>();
                String pan = mCard[1];
                track.put("maskedPAN", pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4));
                track.put("cardholderName", mCard[2]);
                track.put("expiryDate", mCard[3]);
                track.put("serviceCode", serviceCode());
                // The track is only hex-encoded here, not encrypted as a real reader's encTrack2
                // is.
                track.put("encTrack2", hex(track2().getBytes()));
                track.put("ksn", ksn());
                mListener.onReturnCheckCardResult(CheckCardResult.MSR, track);
            } else {
                mListener.onReturnCheckCardResult(mCard[0].equals("chip") ? CheckCardResult.NOT_ICC : CheckCardResult.BAD_SWIPE, null);
            }
        };
        mHandler.postDelayed(mPendingCard, mCard == null ? CARD_TIMEOUT_MS : CARD_DELAY_MS);
    }

    /** Chip cards say "chip present" in the first digit; the last digit asks for the PIN or not. */
    private String serviceCode() {
        return (mCard[0].equals("chip") ? "2" : "1") + "0" + (mCard[4].isEmpty() ? "1" : "0");
    }

    private String track2() {
        return mCard[1] + "=" + mCard[3] + serviceCode() + "00000";
    }

    public void cancelCheckCard() {
        if (mPendingCard != null) {
            mHandler.removeCallbacks(mPendingCard);
            mPendingCard = null;
            send(() -> mListener.onReturnCancelCheckCardResult(true));
        } else if (mEmvOpen) {
            mEmvOpen = false;
            send(() -> mListener.onReturnTransactionResult(TransactionResult.CANCEL));
        } else {
            send(() -> mListener.onReturnCancelCheckCardResult(false));
        }
    }

    public void startEmv(Hashtable<String, Object> data) {
        if (!mEmvOpen) {
            send(() -> mListener.onError(Error.CMD_NOT_AVAILABLE, "no card inserted"));
            return;
        }
        send(() -> mListener.onRequestSetAmount());
    }

    /** An amount it can't take (none, or not a number) it answers with an error, as a reader does. */
    public void setAmount(Hashtable<String, Object> data) {
        String amount = (String) data.get("amount");
        if (amount == null || !amount.replace(",", "").matches("\\d+(\\.\\d+)?")) {
            send(() -> mListener.onError(Error.INPUT_INVALID, "invalid amount"));
            return;
        }
        mAmount = amount;
        if (mEmvOpen) {
            ArrayList<String> apps = new ArrayList<>();
            apps.add(application()[1]);
            send(() -> mListener.onRequestSelectApplication(apps));
        }
    }

    private String[] application() {
        switch (mCard[1].charAt(0)) {
            case '4': return new String[]{"A0000000031010", "VISA CREDIT"};
            case '5': case '2': return new String[]{"A0000000041010", "MASTERCARD"};
            case '3': return new String[]{"A00000002501", "AMERICAN EXPRESS"};
            default: return new String[]{"A0000005241010", "RUPAY"};
        }
    }

    public void selectApplication(int index) {
        if (!mEmvOpen || index != 0) {
            mEmvOpen = false;
            send(() -> mListener.onReturnTransactionResult(TransactionResult.TERMINATED));
            return;
        }
        if (!mCard[4].isEmpty()) {
            send(() -> mListener.onRequestPinEntry(PinEntrySource.KEYPAD));
            enterPin();
        }
        String amount = String.format("%012d", Math.round(Double.parseDouble(mAmount.replace(",", "")) * 100));
        String pan = mCard[1] + (mCard[1].length() % 2 == 1 ? "F" : "");
        // Tag 9F26 here is a SHA-1 hash, not a cryptogram generated by the card as in EMV; the
        // same holds for 9F26 in the batch data.
        String arqc = hex(sha1(mCard[1] + amount + mCounter)).substring(0, 16);
        String tlv = tlv("5A", pan) + tlv("5F20", hex(mCard[2].getBytes())) + tlv("5F24", mCard[3] + "31")
                + tlv("57", track2().replace('=', 'D') + (track2().length() % 2 == 1 ? "F" : "")) + tlv("5F30", "0" + serviceCode())
                + tlv("9F06", application()[0]) + tlv("50", hex(application()[1].getBytes())) + tlv("9F02", amount)
                + tlv("5F2A", "0356") + tlv("95", "0000000000") + tlv("9B", "E800") + tlv("9F26", arqc)
                + tlv("9F36", String.format("%04X", mCounter)) + tlv("C0", ksn());
        send(() -> mListener.onRequestOnlineProcess(tlv));
    }

    /** For a swiped card the app starts the PIN entry; a chip card asks for it itself. */
    public void startPinEntry(Hashtable<String, Object> data) {
        if (!linked()) return;
        enterPin();
    }

    private void enterPin() {
        String pin = mCard[4];
        if (pin.equals("bypass")) {
            send(() -> mListener.onReturnPinEntryResult(PinEntryResult.BYPASS, new Hashtable<>()));
            return;
        }
        for (int i = 1; i <= pin.length(); i++) {
            int digits = i;
            send(() -> mListener.onRequestDisplayAsterisk(digits));
        }
        String block = "0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF".substring(pin.length());
        String pan = "0000" + mCard[1].substring(mCard[1].length() - 13, mCard[1].length() - 1);
        Hashtable<String, String> result = new Hashtable<>();
        result.put("epb", String.format("%016X", Long.parseUnsignedLong(block, 16) ^ Long.parseUnsignedLong(pan, 16)));
        result.put("ksn", ksn());
        send(() -> mListener.onReturnPinEntryResult(PinEntryResult.ENTERED, result));
    }

    /** The host's answer: tag 8A "00" approves, anything else declines. */
    public void sendOnlineProcessResult(String tlv) {
        if (!mEmvOpen) {
            send(() -> mListener.onError(Error.CMD_NOT_AVAILABLE, "no transaction in progress"));
            return;
        }
        mEmvOpen = false;
        boolean approved = tlv != null && tlv.startsWith("8A023030");
        String batch = tlv("95", "0000000000") + tlv("9B", "E800")
                + tlv("9F27", approved ? "40" : "00") + tlv("9F26", hex(sha1(tlv + mCounter)).substring(0, 16));
        send(() -> mListener.onRequestDisplayText(approved ? DisplayText.APPROVED : DisplayText.DECLINED));
        send(() -> mListener.onReturnBatchData(batch));
        send(() -> mListener.onReturnTransactionResult(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED));
        send(() -> mListener.onRequestDisplayText(DisplayText.REMOVE_CARD));
    }

    public void startBarcodeReader() {
        mBarcodeReaderOn = true;
        send(() -> mListener.onBarcodeReaderConnected());
    }

    public void stopBarcodeReader() {
        mBarcodeReaderOn = false;
        send(() -> mListener.onBarcodeReaderDisconnected());
    }

    public void getBarcode() {
        String barcode = System.getProperty("bbdevice.barcode", "");
        if (!mBarcodeReaderOn) {
            send(() -> mListener.onError(Error.COMM_LINK_UNINITIALIZED, "barcode reader not started"));
        } else if (barcode.isEmpty()) {
            send(() -> mListener.onError(Error.TIMEOUT, "no barcode read"));
        } else {
            send(() -> mListener.onReturnBarcode(barcode));
        }
    }

    private static String tlv(String tag, String value) {
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    private static byte[] sha1(String s) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(s.getBytes());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    public interface BBDeviceControllerListener {
        default void onBarcodeReaderConnected() {}
        default void onBarcodeReaderDisconnected() {}
        default void onReturnBarcode(String barcode) {}
        default void onError(Error error, String message) {}
        default void onWaitingForCard(CheckCardMode checkCardMode) {}
        default void onRequestOnlineProcess(String tlv) {}
        default void onRequestTerminalTime() {}
        default void onRequestDisplayText(DisplayText displayText) {}
        default void onRequestSelectApplication(ArrayList<String> arrayList) {}
        default void onReturnReversalData(String tlv) {}
        default void onRequestSetAmount() {}
        default void onRequestPinEntry(PinEntrySource pinEntrySource) {}
        default void onReturnAmountConfirmResult(boolean b) {}
        default void onReturnTransactionResult(TransactionResult transactionResult) {}
        default void onReturnBatchData(String tlv) {}
        default void onReturnReadAIDResult(Hashtable<String, Object> tags) {}
        default void onReturnCAPKList(List<CAPK> list) {}
        default void onReturnCAPKLocation(String s) {}
        default void onReturnUpdateCAPKResult(boolean b) {}
        default void onReturnDisplayPromptResult(DisplayPromptResult displayPromptResult) {}
        default void onRequestDisplayLEDIndicator(ContactlessStatus contactlessStatus) {}
        default void onRequestProduceAudioTone(ContactlessStatusTone contactlessStatusTone) {}
        default void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> stringStringHashtable) {}
        default void onReturnFunctionKey(FunctionKey functionKey) {}
        default void onRequestPrintData(int i, boolean b) {}
        default void onReturnPrintResult(PrintResult printResult) {}
        default void onPrintDataEnd() {}
        default void onWaitingReprintOrPrintNext() {}
        default void onReturnRemoveCAPKResult(boolean b) {}
        default void onReturnEmvCardDataResult(boolean b, String tlvResult) {}
        default void onReturnEmvCardNumber(boolean b, String cardNumber) {}
        default void onReturnEmvReport(String emvReport) {}
        default void onReturnEmvReportList(Hashtable<String, String> stringStringHashtable) {}
        default void onReturnPowerOnIccResult(boolean b, String tlvResult, String s2, int i) {}
        default void onReturnPowerOffIccResult(boolean b) {}
        default void onReturnApduResult(boolean b, Hashtable<String, Object> stringHex) {}
        default void onReturnDeviceInfo(Hashtable<String, String> stringStringHashtable) {}
        default void onReturnEncryptPinResult(boolean b, Hashtable<String, String> stringStringHashtable) {}
        default void onReturnEncryptDataResult(boolean b, Hashtable<String, String> stringStringHashtable) {}
        default void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus) {}
        default void onReturnReadTerminalSettingResult(Hashtable<String, Object> tags) {}
        default void onReturnControlLEDResult(boolean b, String singleColorTlvData) {}
        default void onReturnInjectSessionKeyResult(boolean b, Hashtable<String, String> tags) {}
        default void onReturnNfcDataExchangeResult(boolean b, Hashtable<String, String> stringStringHashtable) {}
        default void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> stringObjectHashtable) {}
        default void onReturnReadGprsSettingsResult(boolean b, Hashtable<String, Object> stringObjectHashtable) {}
        default void onReturnReadWiFiSettingsResult(boolean b, Hashtable<String, Object> stringObjectHashtable) {}
        default void onReturnUpdateGprsSettingsResult(boolean b, Hashtable<String, TerminalSettingStatus> terminalSettingStatusHashtable) {}
        default void onReturnUpdateWiFiSettingsResult(boolean b, Hashtable<String, TerminalSettingStatus> terminalSettingStatusHashtable) {}
        default void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> stringObjectHashtable) {}
        default void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String s) {}
        default void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> stringStringHashtable) {}
        default void onDeviceHere(boolean b) {}
        default void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> terminalSettingStatusHashtable) {}
        default void onRequestStartEmv() {}
        default void onRequestFinalConfirm() {}
        default void onRequestKeypadResponse() {}
        default void onRequestDisplayAsterisk(int i) {}
        default void onRequestClearDisplay() {}
        default void onEnterStandbyMode() {}
        default void onDeviceDisplayingPrompt() {}
        default void onPrintDataCancelled() {}
        default void onPowerButtonPressed() {}
        default void onDeviceReset() {}
        default void onBatteryLow(BatteryStatus batteryStatus) {}
        default void onUsbConnected() {}
        default void onUsbDisconnected() {}
        default void onSerialConnected() {}
        default void onSerialDisconnected() {}
        default void onBTReturnScanResults(List<BluetoothDevice> list) {}
        default void onBTScanStopped() {}
        default void onBTScanTimeout() {}
        default void onBTConnected(BluetoothDevice bluetoothDevice) {}
        default void onBTDisconnected() {}
        default void onBTRequestPairing() {}
        default void onSessionInitialized() {}
        default void onSessionError(SessionError sessionError, String s) {}
        default void onAudioAutoConfigCompleted(boolean b, String s) {}
        default void onAudioAutoConfigError(AudioAutoConfigError audioAutoConfigError) {}
        default void onAudioAutoConfigProgressUpdate(double v) {}
        default void onAudioDevicePlugged() {}
        default void onAudioDeviceUnplugged() {}
        default void onNoAudioDeviceDetected() {}
        default void onReturnAmount(Hashtable<String, String> stringStringHashtable) {}
        default void onPowerDown() {}
        default void onReturnEnableInputAmountResult(boolean b) {}
        default void onReturnDisableInputAmountResult(boolean b) {}
        default void onReturnCancelCheckCardResult(boolean b) {}
        default void onReturnEnableAccountSelectionResult(boolean b) {}
        default void onReturnDisableAccountSelectionResult(boolean b) {}
        default void onReturnAccountSelectionResult(AccountSelectionResult accountSelectionResult, int i) {}
        default void onReturnCAPKDetail(CAPK capk) {}
    }
}
