/*
 * Declares what a card-reader client implements and the enums its callbacks carry: the link state
 * with its Bluetooth device, the step the reader needs the app to handle, the outcome of an
 * offline card transaction, text to show, errors with a message, NFC and network-setting results,
 * and device information as string pairs. The enums are plain constants with no fields or methods,
 * so callers can switch on them or compare them by identity.
 */
package com.mivanor.wisepad.sdk.device;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Receives the card reader's events from MSWisepadDeviceController, on the main thread.
 */
public interface MSWisepadDeviceControllerResponseListener {

    enum CARDSCHEMERRESULTS {
        ICC_CARD, MAG_CARD, MAG_AMEXCARD
    }

    enum TransactionType {
        GOODS
    }

    enum CheckCardProcess {
        CheckCardProcess_WAITING_FOR_CARD, CheckCardProcess_SET_AMOUNT, CheckCardProcess_PIN_ENTRY_MAG_CARD,
        CheckCardProcess_PIN_ENTRY_ICC_CARD, CheckCardProcess_SELECT_APPLICATION
    }

    enum CheckCardProcessResults {
        ON_REQUEST_ONLINEPROCESS, NO_CARD, NOT_ICC, BAD_SWIPE, MAG_HEAD_FAIL, USE_ICC_CARD, PIN_ENTERED, PIN_BYPASS,
        PIN_CANCEL, PIN_TIMEOUT, PIN_UNKNOWN_ERROR, PIN_Asterisk, PIN_WRONG_PIN_LENGTH, PIN_INCORRECT_PIN,
        TRANSACTION_TERMINATED, TRANSACTION_DECLINED, TRANSACTION_CANCELED_OR_TIMEOUT, TRANSACTION_CAPK_FAIL,
        TRANSACTION_NOT_ICC, TRANSACTION_SELECT_APP_FAIL, TRANSACTION_DEVICE_ERROR, TRANSACTION_APPLICATION_BLOCKED,
        TRANSACTION_ICC_CARD_REMOVED, TRANSACTION_CARD_BLOCKED, TRANSACTION_CARD_NOT_SUPPORTED,
        TRANSACTION_CONDITION_NOT_SATISFIED, TRANSACTION_INVALID_ICC_DATA, TRANSACTION_MISSING_MANDATORY_DATA,
        TRANSACTION_NO_EMV_APPS, CANCEL_CHECK_CARD
    }

    enum DisplayText {
        APPROVED, CALL_YOUR_BANK, DECLINED, ENTER_PIN_BYPASS, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED,
        PIN_OK, PLEASE_WAIT, REMOVE_CARD, USE_MAG_STRIPE, TRY_AGAIN, REFER_TO_YOUR_PAYMENT_DEVICE,
        TRANSACTION_TERMINATED, PROCESSING, LAST_PIN_TRY, SELECT_ACCOUNT, LOW, CRITICALLY_LOW
    }

    /**
     * Holds the same constants in the same order as MswipeWiseposBarcodeListener.Error, so a
     * mapping between the two by name or by ordinal lines up; adding or moving a constant in only
     * one of them breaks that.
     */
    enum Error {
        UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_INVALID,
        CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, FAIL_TO_START_BT, FAIL_TO_START_AUDIO, COMM_LINK_UNINITIALIZED
    }

    enum NfcDetectCardResult {
    }

    enum WispadNetwrokSetting {
    }

    void onReturnWisepadConnection(WisePadConnection wisePadConnection, BluetoothDevice device);

    void onRequestWisePadCheckCardProcess(CheckCardProcess checkCardProcess, ArrayList<String> appLabelList);

    void onError(Error error, String errorMessage);

    void onRequestDisplayWispadStatusInfo(DisplayText displayText);

    /**
     * retData, like the other Hashtable arguments here, can hold no null key or value, since
     * Hashtable rejects both.
     */
    void onReturnWisePadOfflineCardTransactionResults(CheckCardProcessResults results, Hashtable<String, Object> retData);

    void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> data);

    void onReturnNfcDataExchangeResult(boolean status, Hashtable<String, String> resultValue);

    void onReturnWispadNetwrokSettingInfo(WispadNetwrokSetting wispadNetwrokSetting, boolean status, Hashtable<String, Object> data);

    void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);
}
