package com.mivanor.wisepad.sdk.device;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.bbpos.bbdevice.BBDeviceController;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.CardData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.CheckCardProcess;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.CheckCardProcessResults;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.DisplayText;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.TransactionType;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Bound service that drives the card reader: it finds the paired reader, connects, checks for a
 * card, hands the card data and the online request to its listener and passes the host's answer
 * back to the reader. The answer arrives by the NOTIFICAION_sendOnlineProcessResultNotification
 * broadcast that the gateway controllers send, or by sendOnlineProcessResult.
 */
public class MSWisepadDeviceController extends Service {
    public static boolean isWiseposDevice = false;
    public static boolean isWiseposPlusDevice = false;

    public enum DeviceType {
        WISEPAD, WISEPOS, WISEPOS_PLUS
    }

    public enum WisepadCheckCardMode {
        SWIPE, INSERT, SWIPE_OR_INSERT
    }

    public class LocalBinder extends Binder {
        public MSWisepadDeviceController getService() {
            return MSWisepadDeviceController.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final ReaderListener mReaderListener = new ReaderListener();
    private MSWisepadDeviceControllerResponseListener mListener;
    private boolean mCheckCardAfterConnection;
    private WisepadCheckCardMode mCheckCardMode = WisepadCheckCardMode.SWIPE_OR_INSERT;
    private WisePadConnection mConnection = WisePadConnection.WisePadConnection_NOT_CONNECTED;
    private WisePadTransactionState mState = WisePadTransactionState.WisePadTransactionState_Ready;
    private DeviceType mDeviceType = DeviceType.WISEPAD;
    private CardData mCardData = new CardData();
    private String mEncTrack = "", mBatchData = "";

    private final BroadcastReceiver mOnlineResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendOnlineProcessResult(intent.getStringExtra("issuerScript"));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("NOTIFICAION_sendOnlineProcessResultNotification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mOnlineResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mOnlineResultReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mOnlineResultReceiver);
        mListener = null;
        if (mConnection == WisePadConnection.WisePadConnection_CONNECTED
                || mConnection == WisePadConnection.WisePadConnection_CONNECTING) {
            reader().disconnectBT();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** The reader is shared with the barcode controller, so each use takes it back with this service's listener. */
    private BBDeviceController reader() {
        return BBDeviceController.getInstance(this, mReaderListener);
    }

    public void initMswipeWisepadDeviceController(MSWisepadDeviceControllerResponseListener listener, boolean autoConnect, boolean unusedFlag,
                                                  boolean checkCardAfterConnection, boolean allowFirmwareUpdate, WisepadCheckCardMode checkCardMode) {
        mListener = listener;
        mCheckCardAfterConnection = checkCardAfterConnection;
        mCheckCardMode = checkCardMode;
        if (mConnection == WisePadConnection.WisePadConnection_CONNECTED) {
            setConnection(mConnection, null);
            if (mCheckCardAfterConnection && mState == WisePadTransactionState.WisePadTransactionState_Ready) {
                checkCard(mCheckCardMode);
            }
        } else if (autoConnect) {
            connect();
        }
    }

    private void setConnection(WisePadConnection connection, BluetoothDevice device) {
        mConnection = connection;
        if (mListener != null) {
            mListener.onReturnWisepadConnection(connection, device);
        }
    }

    private void report(CheckCardProcessResults results, Hashtable<String, Object> data) {
        if (mListener != null) {
            mListener.onReturnWisePadOfflineCardTransactionResults(results, data);
        }
    }

    private void report(CheckCardProcess process, ArrayList<String> appLabels) {
        if (mListener != null) {
            mListener.onRequestWisePadCheckCardProcess(process, appLabels);
        }
    }

    /** Connects to the one paired reader; with none or several it says so and waits for connect(device). */
    public void connect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (mConnection == WisePadConnection.WisePadConnection_CONNECTED) {
            // already connected: the reader keeps its link and the card it is reading
        } else if (adapter == null) {
            setConnection(WisePadConnection.WisePadConnection_FAIL_TO_START_BT, null);
        } else if (!adapter.isEnabled()) {
            setConnection(WisePadConnection.WisePadConnection_BLUETOOTH_SWITCHEDOFF, null);
        } else {
            ArrayList<BluetoothDevice> devices = getMswipeWisepadPairedDevices();
            if (devices.isEmpty()) {
                setConnection(WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND, null);
            } else if (devices.size() > 1) {
                setConnection(WisePadConnection.WisePadConnection_MULTIPLE_PAIRED_DEVCIES_FOUND, null);
            } else {
                connect(devices.get(0));
            }
        }
    }

    public void connect(BluetoothDevice device) {
        String name = device.getName().toUpperCase();
        mDeviceType = !name.startsWith("WISEPOS") ? DeviceType.WISEPAD
                : name.contains("PLUS") || name.contains("+") ? DeviceType.WISEPOS_PLUS : DeviceType.WISEPOS;
        isWiseposDevice = mDeviceType == DeviceType.WISEPOS;
        isWiseposPlusDevice = mDeviceType == DeviceType.WISEPOS_PLUS;
        setConnection(WisePadConnection.WisePadConnection_CONNECTING, device);
        reader().connectBT(device);
    }

    /** The paired devices whose names show a WisePad or WisePOS reader. */
    public ArrayList<BluetoothDevice> getMswipeWisepadPairedDevices() {
        ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                String name = device.getName() == null ? "" : device.getName().toUpperCase();
                if (name.startsWith("WISEPAD") || name.startsWith("WISEPOS")) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    public void disconnect() {
        reader().disconnectBT();
    }

    public WisePadConnection getWisepadConnectionState() {
        return mConnection;
    }

    public WisePadTransactionState getWisePadTransactionState() {
        return mState;
    }

    public boolean isDevicePresent() {
        return mConnection == WisePadConnection.WisePadConnection_CONNECTED;
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    public void checkCard(WisepadCheckCardMode checkCardMode) {
        mState = WisePadTransactionState.WisePadTransactionState_CheckCard;
        ApplicationData.cleanCardData();
        ApplicationData.setIsUserPinBypass(false);
        ApplicationData.setOnOnlineTransactionSubmitted(false);
        ApplicationData.setOnOnlineTransactionApproved(false);
        mEncTrack = "";
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("checkCardMode", BBDeviceController.CheckCardMode.valueOf(checkCardMode.name()));
        reader().checkCard(data);
    }

    /** Stops the card wait, or the chip transaction that is under way. */
    public void cancelOnlineProcess() {
        reader().cancelCheckCard();
    }

    public void getDeviceInfo() {
        reader().getDeviceInfo();
    }

    public void setAmount(String amount, TransactionType transactionType) {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("amount", amount);
        data.put("transactionType", transactionType.name());
        reader().setAmount(data);
    }

    public void selectApplication(int index) {
        reader().selectApplication(index);
    }

    /** The reader's own keypad takes the PIN once the reader asks for it; there is no pad to raise here. */
    public void showPinPad() {
    }

    /**
     * The host's answer for the card in hand: null declines; the host's tag 55 data (possibly
     * empty) approves unless it carries its own response code, tag 8A. A chip card gets the
     * answer with tag 8A first and decides; a swiped card is done here.
     */
    public void sendOnlineProcessResult(String issuerScript) {
        if (mState == WisePadTransactionState.WisePadTransactionState_MAG_Online_Process) {
            mState = WisePadTransactionState.WisePadTransactionState_Ready;
            String hostCode = issuerScript == null ? null : parseTlv(issuerScript).get("8A");
            if (issuerScript == null || (hostCode != null && !hostCode.equals("3030"))) {
                report(CheckCardProcessResults.TRANSACTION_DECLINED, null);
            } else if (mListener != null) {
                mListener.onRequestDisplayWispadStatusInfo(DisplayText.APPROVED);
            }
        } else {
            String responseCode = issuerScript == null ? "3035" : parseTlv(issuerScript).get("8A");
            reader().sendOnlineProcessResult("8A02" + (responseCode == null ? "3030" : responseCode) + (issuerScript == null ? "" : issuerScript));
        }
    }

    private static Hashtable<String, String> parseTlv(String tlv) {
        Hashtable<String, String> tags = new Hashtable<String, String>();
        for (int i = 0; i + 4 <= tlv.length(); ) {
            int tagLength = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            String tag = tlv.substring(i, i + tagLength);
            int length = Integer.parseInt(tlv.substring(i + tagLength, i + tagLength + 2), 16);
            i += tagLength + 2;
            if (length > 0x80) {
                int count = (length & 0x7F) * 2;
                length = Integer.parseInt(tlv.substring(i, i + count), 16);
                i += count;
            }
            length *= 2;
            tags.put(tag, tlv.substring(i, i + length));
            i += length;
        }
        return tags;
    }

    private static String ascii(String hex) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 2 <= hex.length(); i += 2) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return text.toString().trim();
    }

    /** Fills the card record that the sale reads. */
    private void setCard(CARDSCHEMERRESULTS scheme, String pan, String name, String expiry, String serviceCode) {
        mCardData = new CardData();
        mCardData.setCardSchemeResults(scheme);
        mCardData.setCreditCardNo(pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4));
        mCardData.setFirst4Digits(pan.substring(0, 4));
        mCardData.setLast4Digits(pan.substring(pan.length() - 4));
        mCardData.setCardHolderName(name);
        mCardData.setExpiryDate(expiry);
        mCardData.setServiceCode(serviceCode);
    }

    /** The sale controllers read the card just read from ApplicationData. */
    private void requestOnlineProcess(WisePadTransactionState state) {
        mState = state;
        mCardData.setSignatureRequired(!mCardData.isPin());
        ApplicationData.setCardSchemeResults(mCardData.getCardSchemeResults());
        ApplicationData.setCreditCardNo(mCardData.getCreditCardNo());
        ApplicationData.setCardHolderName(mCardData.getCardHolderName());
        ApplicationData.setExpiryDate(mCardData.getExpiryDate());
        ApplicationData.setFirst4Digit(mCardData.getFirst4Digits());
        ApplicationData.setLast4Digits(mCardData.getLast4Digits());
        ApplicationData.setServiceCode(mCardData.getServiceCode());
        ApplicationData.setAppIdentifier(mCardData.getAppIdentifier());
        ApplicationData.setApplicationName(mCardData.getApplicationName());
        ApplicationData.setTVR(mCardData.getTVR());
        ApplicationData.setTSI(mCardData.getTSI());
        ApplicationData.setCertif(mCardData.getCertif());
        ApplicationData.setIsPin(mCardData.isPin());
        ApplicationData.setIsSignatureRequired(mCardData.isSignatureRequired());
        ApplicationData.setmKsn(mCardData.getDeviceId());
        ApplicationData.setmTlvDataCoAndC3(mCardData.getTlvData());
        ApplicationData.setmEncTrackData(mEncTrack);
        ApplicationData.setmEPB(mCardData.getEPB());
        ApplicationData.setmEPBKsn(mCardData.getEPBKsn());
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("cardData", mCardData);
        report(CheckCardProcessResults.ON_REQUEST_ONLINEPROCESS, data);
    }

    /**
     * Turns the reader's events into this service's states and listener calls.
     */
    class ReaderListener implements BBDeviceController.BBDeviceControllerListener {
        @Override
        public void onBTConnected(BluetoothDevice device) {
            mState = WisePadTransactionState.WisePadTransactionState_Ready;
            setConnection(WisePadConnection.WisePadConnection_CONNECTED, device);
            if (mCheckCardAfterConnection) {
                checkCard(mCheckCardMode);
            }
        }

        @Override
        public void onBTDisconnected() {
            mState = WisePadTransactionState.WisePadTransactionState_Ready;
            setConnection(WisePadConnection.WisePadConnection_DIS_CONNECTED, null);
        }

        @Override
        public void onError(BBDeviceController.Error error, String message) {
            mState = WisePadTransactionState.WisePadTransactionState_Ready;
            if (mListener != null) {
                mListener.onError(MSWisepadDeviceControllerResponseListener.Error.valueOf(error.name()), message);
            }
        }

        @Override
        public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
            mState = WisePadTransactionState.WisePadTransactionState_WaitingForCard;
            report(CheckCardProcess.CheckCardProcess_WAITING_FOR_CARD, null);
        }

        @Override
        public void onReturnCheckCardResult(BBDeviceController.CheckCardResult result, Hashtable<String, String> track) {
            mState = WisePadTransactionState.WisePadTransactionState_Ready;
            if (result == BBDeviceController.CheckCardResult.INSERTED_CARD) {
                mCardData = new CardData();
                mCardData.setCardSchemeResults(CARDSCHEMERRESULTS.ICC_CARD);
                mState = WisePadTransactionState.WisePadTransactionState_CheckCard;
                reader().startEmv(new Hashtable<String, Object>());
            } else if (result == BBDeviceController.CheckCardResult.MSR) {
                String pan = track.get("maskedPAN");
                setCard(pan.startsWith("34") || pan.startsWith("37") ? CARDSCHEMERRESULTS.MAG_AMEXCARD : CARDSCHEMERRESULTS.MAG_CARD,
                        pan, track.get("cardholderName").trim(), track.get("expiryDate"), track.get("serviceCode"));
                mEncTrack = track.get("encTrack2");
                mCardData.setDeviceId(track.get("ksn"));
                // A last service-code digit of 0, 3, 5, 6 or 7 asks for the PIN.
                if ("03567".indexOf(track.get("serviceCode").charAt(2)) >= 0) {
                    mState = WisePadTransactionState.WisePadTransactionState_Pin_Entry_Request;
                    report(CheckCardProcess.CheckCardProcess_PIN_ENTRY_MAG_CARD, null);
                    reader().startPinEntry(new Hashtable<String, Object>());
                } else {
                    requestOnlineProcess(WisePadTransactionState.WisePadTransactionState_MAG_Online_Process);
                }
            } else {
                report(result == BBDeviceController.CheckCardResult.NONE ? CheckCardProcessResults.NO_CARD
                        : CheckCardProcessResults.valueOf(result.name()), null);
            }
        }

        @Override
        public void onReturnCancelCheckCardResult(boolean cancelled) {
            if (cancelled) {
                mState = WisePadTransactionState.WisePadTransactionState_CancelCheckCard;
                report(CheckCardProcessResults.CANCEL_CHECK_CARD, null);
            }
        }

        @Override
        public void onRequestSetAmount() {
            mState = WisePadTransactionState.WisePadTransactionState_ICC_SetAmount;
            report(CheckCardProcess.CheckCardProcess_SET_AMOUNT, null);
        }

        @Override
        public void onRequestSelectApplication(ArrayList<String> appLabels) {
            report(CheckCardProcess.CheckCardProcess_SELECT_APPLICATION, appLabels);
        }

        @Override
        public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
            mState = WisePadTransactionState.WisePadTransactionState_Pin_Entry_Request;
            report(CheckCardProcess.CheckCardProcess_PIN_ENTRY_ICC_CARD, null);
        }

        @Override
        public void onRequestDisplayAsterisk(int digits) {
            mState = WisePadTransactionState.WisePadTransactionState_Pin_Entry_Asterisk;
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("key", String.valueOf(digits));
            report(CheckCardProcessResults.PIN_Asterisk, data);
        }

        @Override
        public void onReturnPinEntryResult(BBDeviceController.PinEntryResult result, Hashtable<String, String> data) {
            mState = WisePadTransactionState.WisePadTransactionState_Pin_Entry_Results;
            if (result == BBDeviceController.PinEntryResult.ENTERED) {
                mCardData.setPin(true);
                mCardData.setEPB(data.get("epb"));
                mCardData.setEPBKsn(data.get("ksn"));
                report(CheckCardProcessResults.PIN_ENTERED, null);
            } else {
                ApplicationData.setIsUserPinBypass(result == BBDeviceController.PinEntryResult.BYPASS);
                report(result == BBDeviceController.PinEntryResult.BYPASS ? CheckCardProcessResults.PIN_BYPASS
                        : CheckCardProcessResults.valueOf("PIN_" + result.name()), null);
            }
            if (mCardData.getCardSchemeResults() != CARDSCHEMERRESULTS.ICC_CARD && (result == BBDeviceController.PinEntryResult.ENTERED
                    || result == BBDeviceController.PinEntryResult.BYPASS)) {
                requestOnlineProcess(WisePadTransactionState.WisePadTransactionState_MAG_Online_Process);
            }
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
            Hashtable<String, String> tags = parseTlv(tlv);
            boolean pin = mCardData.isPin();
            String epb = mCardData.getEPB(), epbKsn = mCardData.getEPBKsn();
            setCard(CARDSCHEMERRESULTS.ICC_CARD, tags.get("5A").replace("F", ""), tags.get("5F20") == null ? "" : ascii(tags.get("5F20")),
                    tags.get("5F24").substring(0, 4), tags.get("5F30").substring(1));
            mCardData.setPin(pin);
            mCardData.setEPB(epb);
            mCardData.setEPBKsn(epbKsn);
            mCardData.setAppIdentifier(tags.get("9F06"));
            mCardData.setApplicationName(ascii(tags.get("50")));
            mCardData.setTVR(tags.get("95"));
            mCardData.setTSI(tags.get("9B"));
            mCardData.setCertif(tags.get("9F26"));
            mCardData.setDeviceId(tags.get("C0"));
            mCardData.setTlvData(tlv);
            requestOnlineProcess(WisePadTransactionState.WisePadTransactionState_ICC_Online_Process);
        }

        @Override
        public void onReturnBatchData(String tlv) {
            Hashtable<String, String> tags = parseTlv(tlv);
            mCardData.setTVR(tags.get("95"));
            mCardData.setTSI(tags.get("9B"));
            mCardData.setCertif(tags.get("9F26"));
            ApplicationData.setTVR(mCardData.getTVR());
            ApplicationData.setTSI(mCardData.getTSI());
            ApplicationData.setCertif(mCardData.getCertif());
            mBatchData = tlv;
        }

        @Override
        public void onReturnTransactionResult(BBDeviceController.TransactionResult result) {
            mState = WisePadTransactionState.WisePadTransactionState_Ready;
            if (result == BBDeviceController.TransactionResult.APPROVED) {
                sendBroadcast(new Intent("NOTIFICATION_sendMSResponseListener"));
            } else if (result == BBDeviceController.TransactionResult.DECLINED) {
                // The card refused a sale the host had approved: the gateway controller reverses it.
                if (ApplicationData.getOnOnlineTransactionApproved()) {
                    sendBroadcast(new Intent("NOTIFICAION_processAutoReversalCardSaleNotification").putExtra("aOfflineDeclineTag", mBatchData));
                } else {
                    // The host declined: the gateway controller hands its answer on.
                    sendBroadcast(new Intent("NOTIFICATION_sendMSResponseListener"));
                }
                report(CheckCardProcessResults.TRANSACTION_DECLINED, null);
            } else if (result == BBDeviceController.TransactionResult.TERMINATED) {
                report(CheckCardProcessResults.TRANSACTION_TERMINATED, null);
            } else {
                report(CheckCardProcessResults.TRANSACTION_CANCELED_OR_TIMEOUT, null);
            }
        }

        @Override
        public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
            if (mListener != null) {
                mListener.onRequestDisplayWispadStatusInfo(DisplayText.valueOf(displayText.name()));
            }
        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
            if (mListener != null) {
                mListener.onReturnDeviceInfo(deviceInfo);
            }
        }
    }
}
