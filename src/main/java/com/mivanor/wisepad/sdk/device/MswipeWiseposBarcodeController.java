/*
 * Wraps a BBDeviceController for barcode scanning and forwards its events to one caller-supplied
 * listener. A static factory hands out a shared wrapper, registers a nested listener with the
 * device library and keeps the caller's listener in a static field. Start, stop and get-barcode
 * calls go straight to the device controller. The library reports back through the nested
 * listener, which forwards connect, disconnect, barcode and error events and ignores every other
 * callback. State is static, so the latest listener and controller passed through the factory
 * serve every holder of the wrapper, and the factory must have run once with a non-null listener
 * before any reader call.
 */
package com.mivanor.wisepad.sdk.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MswipeWiseposBarcodeController {
    /**
     * Device-library controller shared by every wrapper; it stays null until the factory is called
     * with a non-null listener, and the reader methods below use it without a check.
     */
    private static BBDeviceController bbDeviceController;
    /**
     * Caller's callback target, read by the nested listener at each event; each factory call with
     * a non-null listener replaces it, so only the most recent listener receives events.
     */
    private static MswipeWiseposBarcodeListener mswipeWiseposBarcodeListener;
    /**
     * The wrapper the factory returns; it is replaced only while the device controller is still
     * null.
     */
    private static MswipeWiseposBarcodeController mMswipeWisepadController;
    /**
     * Held per instance, but since the factory returns the shared wrapper, the context from the
     * latest factory call is the one every caller sees.
     */
    Context mContext;


    /**
     * Private so instances come only from the factory.
     */
    private MswipeWiseposBarcodeController() {
    }

    public Context getContext() {
        return this.mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }


    /**
     * Builds or reuses the shared wrapper. For example, a first call with listener L creates the
     * wrapper, stores L and obtains the device controller; a second call with listener M reuses
     * that wrapper, swaps in M and asks the library for the controller again with a new nested
     * listener; a later call with a null listener only updates the context.
     */
    public static MswipeWiseposBarcodeController getSharedWiseposBarcodeController(Context mContext, MswipeWiseposBarcodeListener mswipeWisepadListener) {

        // Tests the device controller, not the wrapper, so after a first call with a null listener
        // the controller is still null and the next call builds a fresh wrapper.
        if (MswipeWiseposBarcodeController.bbDeviceController == null) {
            MswipeWiseposBarcodeController.mMswipeWisepadController = new MswipeWiseposBarcodeController();
         }

        // A null listener skips both the listener swap and the controller lookup, keeping whatever
        // was registered before.
        if (mswipeWisepadListener != null) {
            MswipeWiseposBarcodeController.mswipeWiseposBarcodeListener = mswipeWisepadListener;
            // The nested listener holds no state of its own and reads the static listener field
            // when each event arrives, so swapping the field redirects events.
            bbDeviceController =
                    BBDeviceController.getInstance(mContext, new MyBarcodeReaderControllerListener());
        }
        // Runs on every call, so the context given last replaces any earlier one.
        MswipeWiseposBarcodeController.mMswipeWisepadController.setContext(mContext);
        return MswipeWiseposBarcodeController.mMswipeWisepadController;

    }

    /**
     * Needs a prior factory call with a non-null listener; otherwise the device controller is null
     * and this throws NullPointerException.
     */
    public void startBarcodeReader() {
        bbDeviceController.startBarcodeReader();
    }

    /**
     * Same precondition as startBarcodeReader.
     */
    public void stopBarcodeReader() {
        bbDeviceController.stopBarcodeReader();
    }

    /**
     * Returns nothing itself; any barcode the library reports comes back through the nested
     * listener's onReturnBarcode.
     */
    public void getBarcode(){
        bbDeviceController.getBarcode();
    }

    /**
     * Static, so it has no link to a wrapper instance and reaches the caller only through the
     * static listener field; only the connect, disconnect, barcode and error callbacks do
     * anything.
     */
    static class MyBarcodeReaderControllerListener implements BBDeviceController.BBDeviceControllerListener {

        @Override
        public void onBarcodeReaderConnected() {
            // This and the next two forwards reach the listener without a null check, so they rely
            // on the factory having stored a listener first.
            mswipeWiseposBarcodeListener.onBarcodeReaderConnected();
        }

        @Override
        public void onBarcodeReaderDisconnected() {
            mswipeWiseposBarcodeListener.onBarcodeReaderDisconnected();
        }

        @Override
        public void onReturnBarcode(String barcode) {
            mswipeWiseposBarcodeListener.onReturnBarcode(barcode);
        }

        @Override
        public void onError(BBDeviceController.Error error, String message) {
            // Only this callback guards against a missing listener, so an error reported before
            // any listener was stored is dropped.
            if (mswipeWiseposBarcodeListener != null) {
                // Maps by enum position: a device error with ordinal 2 becomes the listener enum's
                // constant at index 2. Both enums must list matching errors in the same order, and
                // an ordinal beyond the listener enum's last index throws
                // ArrayIndexOutOfBoundsException.
                mswipeWiseposBarcodeListener.onError(MswipeWiseposBarcodeListener.Error.values()[error.ordinal()], message);
            }
        }

        /**
         * From here to the end of the class every callback has an empty body, so card, EMV, PIN,
         * printing, terminal-setting and similar device events reach no caller.
         */
        @Override
        public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {

        }

        @Override
        public void onRequestOnlineProcess(String tlv) {

        }

        @Override
        public void onRequestTerminalTime() {

        }

        @Override
        public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {

        }

        @Override
        public void onRequestSelectApplication(ArrayList<String> arrayList) {

        }

        @Override
        public void onReturnReversalData(String tlv) {

        }

        @Override
        public void onRequestSetAmount() {

        }

        @Override
        public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {

        }

        @Override
        public void onReturnAmountConfirmResult(boolean b) {

        }

        @Override
        public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {

        }

        @Override
        public void onReturnBatchData(String tlv) {

        }

        @Override
        public void onReturnReadAIDResult(Hashtable<String, Object> tags) {

        }

        @Override
        public void onReturnCAPKList(List<CAPK> list) {

        }

        @Override
        public void onReturnCAPKLocation(String s) {

        }

        @Override
        public void onReturnUpdateCAPKResult(boolean b) {

        }

        @Override
        public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult displayPromptResult) {

        }

        @Override
        public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) {

        }

        @Override
        public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone contactlessStatusTone) {

        }

        @Override
        public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> stringStringHashtable) {

        }

        @Override
        public void onReturnFunctionKey(BBDeviceController.FunctionKey functionKey) {

        }

        @Override
        public void onRequestPrintData(int i, boolean b) {

        }

        @Override
        public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {

        }

        @Override
        public void onPrintDataEnd() {

        }

        @Override
        public void onWaitingReprintOrPrintNext() {

        }


        @Override
        public void onReturnRemoveCAPKResult(boolean b) {

        }

        @Override
        public void onReturnEmvCardDataResult(boolean b, String tlvResult) {

        }

        @Override
        public void onReturnEmvCardNumber(boolean b, String cardNumber) {

        }

        @Override
        public void onReturnEmvReport(String emvReport) {

        }

        @Override
        public void onReturnEmvReportList(Hashtable<String, String> stringStringHashtable) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean b, String tlvResult, String s2, int i) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean b) {

        }

        @Override
        public void onReturnApduResult(boolean b, Hashtable<String, Object> stringHex) {

        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> stringStringHashtable) {

        }

        @Override
        public void onReturnEncryptPinResult(boolean b, Hashtable<String, String> stringStringHashtable) {

        }

        @Override
        public void onReturnEncryptDataResult(boolean b, Hashtable<String, String> stringStringHashtable) {

        }

        @Override
        public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus) {

        }

        @Override
        public void onReturnReadTerminalSettingResult(Hashtable<String, Object> tags) {

        }


        @Override
        public void onReturnControlLEDResult(boolean b, String singleColorTlvData) {

        }


        @Override
        public void onReturnInjectSessionKeyResult(boolean b, Hashtable<String, String> tags) {

        }

        @Override
        public void onReturnNfcDataExchangeResult(boolean b, Hashtable<String, String> stringStringHashtable) {

        }

        @Override
        public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> stringObjectHashtable) {

        }

        @Override
        public void onReturnReadGprsSettingsResult(boolean b, Hashtable<String, Object> stringObjectHashtable) {

        }

        @Override
        public void onReturnReadWiFiSettingsResult(boolean b, Hashtable<String, Object> stringObjectHashtable) {

        }

        @Override
        public void onReturnUpdateGprsSettingsResult(boolean b, Hashtable<String, BBDeviceController.TerminalSettingStatus> terminalSettingStatusHashtable) {

        }

        @Override
        public void onReturnUpdateWiFiSettingsResult(boolean b, Hashtable<String, BBDeviceController.TerminalSettingStatus> terminalSettingStatusHashtable) {

        }

        @Override
        public void onReturnVasResult(BBDeviceController.VASResult vasResult, Hashtable<String, Object> stringObjectHashtable) {

        }

        @Override
        public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult phoneEntryResult, String s) {

        }

        @Override
        public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> stringStringHashtable) {

        }

        @Override
        public void onDeviceHere(boolean b) {

        }

        @Override
        public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> terminalSettingStatusHashtable) {

        }

        @Override
        public void onRequestStartEmv() {

        }

        @Override
        public void onRequestFinalConfirm() {

        }

        @Override
        public void onRequestKeypadResponse() {

        }

        @Override
        public void onRequestDisplayAsterisk(int i) {

        }

        @Override
        public void onRequestClearDisplay() {

        }

        @Override
        public void onEnterStandbyMode() {

        }

        @Override
        public void onDeviceDisplayingPrompt() {

        }

        @Override
        public void onPrintDataCancelled() {

        }

        @Override
        public void onPowerButtonPressed() {

        }

        @Override
        public void onDeviceReset() {

        }

        /**
         * Battery, USB and serial connection events are dropped as well.
         */
        @Override
        public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {

        }

        @Override
        public void onUsbConnected() {

        }

        @Override
        public void onUsbDisconnected() {

        }

        @Override
        public void onSerialConnected() {

        }

        @Override
        public void onSerialDisconnected() {

        }

        /**
         * Bluetooth scan and connection events are likewise ignored; this class never starts a
         * scan or a connection itself.
         */
        @Override
        public void onBTReturnScanResults(List<BluetoothDevice> list) {

        }

        @Override
        public void onBTScanStopped() {

        }

        @Override
        public void onBTScanTimeout() {

        }

        @Override
        public void onBTConnected(BluetoothDevice bluetoothDevice) {

        }

        @Override
        public void onBTDisconnected() {

        }

        @Override
        public void onBTRequestPairing() {

        }

        @Override
        public void onSessionInitialized() {

        }

        @Override
        public void onSessionError(BBDeviceController.SessionError sessionError, String s) {

        }

        /**
         * Audio auto-configuration progress, results and errors are discarded too.
         */
        @Override
        public void onAudioAutoConfigCompleted(boolean b, String s) {

        }

        @Override
        public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError audioAutoConfigError) {

        }

        @Override
        public void onAudioAutoConfigProgressUpdate(double v) {

        }

        @Override
        public void onAudioDevicePlugged() {

        }

        @Override
        public void onAudioDeviceUnplugged() {

        }

        @Override
        public void onNoAudioDeviceDetected() {

        }

        @Override
        public void onReturnAmount(Hashtable<String, String> stringStringHashtable) {

        }

        @Override
        public void onPowerDown() {

        }

        @Override
        public void onReturnEnableInputAmountResult(boolean b) {

        }

        @Override
        public void onReturnDisableInputAmountResult(boolean b) {

        }

        @Override
        public void onReturnCancelCheckCardResult(boolean b) {

        }

        @Override
        public void onReturnEnableAccountSelectionResult(boolean b) {

        }

        @Override
        public void onReturnDisableAccountSelectionResult(boolean b) {

        }

        @Override
        public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult accountSelectionResult, int i) {

        }

        /**
         * Last of the ignored callbacks; any CAPK details the library reports are discarded.
         */
        @Override
        public void onReturnCAPKDetail(CAPK capk) {

        }
    }

}
