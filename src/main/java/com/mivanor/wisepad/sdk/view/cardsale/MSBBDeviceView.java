/*
 * Abstract card-sale screen that binds to the in-process reader controller service, turns the
 * reader's callbacks into localised text and dialogs, and leaves the on-screen display to
 * subclasses through empty hook methods. onStart posts the bind one second later.
 * onServiceConnected stores the controller and hands it the observer plus the configuration flags.
 * From then on the controller calls MSWisepadDeviceObserver, which maps each reported enum to a
 * string resource and passes it to setWisePadStateInfo, setWisePadStateErrorInfo or
 * setWisePadConnectionStateResult, or opens a selection or security-code dialog. The controller
 * reference, the PIN-bypass flag and the card data are shared between the activity's request
 * methods and the observer callbacks.
 */
package com.mivanor.wisepad.sdk.view.cardsale;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.CardData;
import com.mivanor.wisepad.sdk.data.ListAdapter;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.device.WisePadConnection;
import com.mivanor.wisepad.sdk.device.WisePadTransactionState;
import com.mivanor.wisepad.sdk.util.Constants;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Subclasses must implement showCardDetails and showMultiplePairedDeviceDialog. They override the
 * empty hooks to render connection, status and error text, and they set the public flags before
 * the service connects so that the values reach the controller.
 */
public abstract class MSBBDeviceView extends Activity {
    /**
     * Null until onServiceConnected runs and null again after onServiceDisconnected; every request
     * method below checks it, so a call made before binding completes does nothing.
     */
    public MSWisepadDeviceController mMSWisepadDeviceController = null;
    /**
     * Built in onCreate so it already exists when the delayed bind in onStart connects and passes
     * it to the controller.
     */
    public MSWisepadDeviceObserver mMSWisepadDeviceObserver = null;
    /**
     * Replaced by the controller's "cardData" entry when an online process is requested; the
     * initial empty instance keeps reads non-null before any card is read.
     */
    public CardData mCardData = new CardData();

    /**
     * processDeviceConnetionWithAutoInitiation sends CHECKCARD to checkCard and any other value to
     * getDeviceInfo.
     */
    public enum AutoInitiationDevice {
        CHECKCARD, START, DEVICE_INFO,
    }

    /**
     * Title passed to every dialog built through Constants.showDialog in this class.
     */
    public String mCardSaleDlgTitle = "";

    /**
     * These flags are read once, in onServiceConnected, and passed to
     * initMswipeWisepadDeviceController; a value set after the service has connected does not
     * reach the controller through this class.
     */
    public boolean mAutoConnect = false;
    public boolean mCallCheckCardAfterConnection = true;     //Run Checkcard By Default
    public boolean mAllowFirmwareUpdatge = false;
    /**
     * Latch for initiateWisepadConnection; no code in this class clears it, so that method
     * connects at most once per activity instance.
     */
    protected boolean isConnetCalled = false;
    /**
     * Set from the bindService result and again in onServiceConnected; it decides whether
     * doUnbindMswipeWisepadDeviceService calls unbindService.
     */
    public boolean mIsMSWisepasConnectionServiceBound;
    /**
     * Name of the reader captured on a CONNECTED callback; it keeps its previous value if reading
     * the name fails.
     */
    protected String mBlueToothMcId = "";
    /**
     * Created in each onStart to post the delayed bind; onStop clears its queue so a bind still
     * pending does not run after the activity stops.
     */
    private Handler mBindHandler;
    /**
     * Set true by a PIN_BYPASS result and cleared when a new card read starts; read when the
     * online process is requested to decide whether card details may be shown.
     */
    public boolean mIsPinBypassed = false;
    /**
     * Holds the four-character code accepted in showAmexPinEntry; it is stored before
     * processCardSaleOnline runs so the hook can read it.
     */
    public String mAmexSecurityCode = "";

    public abstract void showMultiplePairedDeviceDialog();

    /**
     * Called by the observer once card data is ready, for chip and magstripe cards whose PIN was
     * entered or whose bypass is allowed by AppPrefrences.
     */
    public abstract void showCardDetails();

    /**
     * Hook run after the Amex security code dialog accepts a code; empty here.
     */
    public void processCardSaleOnline() {
    }

    /**
     * Handles the setting of amount to the device. May be overridden by sub
     * classes.
     */
    public void setWisepadAmount() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Keeps the display awake while the reader works through a sale; any exception is
            // swallowed so a failure here does not stop creation.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }
        // Must exist before onServiceConnected, which passes it to the controller.
        mMSWisepadDeviceObserver = new MSWisepadDeviceObserver();
    }

    @Override
    protected void onStart() {
        // Created on the thread running onStart, so the posted bind also runs on that thread's
        // looper.
        mBindHandler = new Handler();
        // The bind runs 1000 ms after onStart; if onStop comes first, the pending runnable is
        // removed and no bind happens.
        mBindHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    doBindMswipeWisepadDeviceService();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            // Passing null removes every pending callback and message, including the delayed bind,
            // before any existing binding is released.
            mBindHandler.removeCallbacksAndMessages(null);
            doUnbindMswipeWisepadDeviceService();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * Binds to the controller service in this process. The bound flag follows the result of
     * bindService; the controller reference is set only later, in onServiceConnected.
     */
    void doBindMswipeWisepadDeviceService() {
        mIsMSWisepasConnectionServiceBound = bindService(new Intent(MSBBDeviceView.this, MSWisepadDeviceController.class), mMSWisepadDeviceControllerService, Context.BIND_AUTO_CREATE);
    }

    public void doUnbindMswipeWisepadDeviceService() {
        // unbindService throws IllegalArgumentException for a connection that is not bound. The
        // flag is set when bindService succeeds, so an unbind before the service connects still
        // releases the binding.
        if (mIsMSWisepasConnectionServiceBound) {
            unbindService(mMSWisepadDeviceControllerService);
            mIsMSWisepasConnectionServiceBound = false;
        }
    }

    /**
     * The latch is set even when the controller is still null, so a call made before the service
     * connects does not connect and later calls are skipped as well.
     */
    public void initiateWisepadConnection() {
        if (!isConnetCalled) {
            if (mMSWisepadDeviceController != null) {
                mMSWisepadDeviceController.connect();
            }
            isConnetCalled = true;
        }
    }

    /**
     * Reports NOT_CONNECTED while no controller is bound instead of asking the service.
     */
    public WisePadConnection getWisePadConnectionState() {
        if (mMSWisepadDeviceController != null) {
            return mMSWisepadDeviceController.getWisepadConnectionState();
        }
        return WisePadConnection.WisePadConnection_NOT_CONNECTED;
    }

    /**
     * Reports Ready while no controller is bound, so callers see an idle reader before the service
     * connects.
     */
    public WisePadTransactionState getWisePadTranscationState() {
        if (mMSWisepadDeviceController != null) {
            return mMSWisepadDeviceController.getWisePadTransactionState();
        }
        return WisePadTransactionState.WisePadTransactionState_Ready;
    }

    /**
     * Clears the bypass flag before a new read so that a bypass recorded for an earlier card
     * cannot release card details for this one.
     */
    public void requestCheckCard() {
        if (mMSWisepadDeviceController != null) {
            mIsPinBypassed = false;
            mMSWisepadDeviceController.checkCard(MSWisepadDeviceController.WisepadCheckCardMode.SWIPE_OR_INSERT);
        }
    }

    /**
     * Like the two request methods that follow, this one is a no-op until the service has
     * connected.
     */
    public void requestCancelOnlineProcess() {
        if (mMSWisepadDeviceController != null) {
            mMSWisepadDeviceController.cancelOnlineProcess();
        }
    }

    public void requestDeviceInfo() {
        if (mMSWisepadDeviceController != null) {
            mMSWisepadDeviceController.getDeviceInfo();
        }
    }

    public void requestDisconnect() {
        if (mMSWisepadDeviceController != null) {
            mMSWisepadDeviceController.disconnect();
        }
    }

    /**
     * The first check lets the method continue only when a controller exists and is not
     * connecting; otherwise it shows an info dialog and returns. A reader that is not present gets
     * a dialog whose OK button reconnects; a present reader starts a card read or a device-info
     * request.
     */
    public void processDeviceConnetionWithAutoInitiation(AutoInitiationDevice AutoInitiationDevice) {
        // The then-branch is empty on purpose, so execution falls through to the presence check
        // below.
        if (mMSWisepadDeviceController != null && mMSWisepadDeviceController.getWisepadConnectionState() != WisePadConnection.WisePadConnection_CONNECTING) {
        } else {
            // Reached when the controller is null or still connecting; the single button only
            // closes the dialog and no request is sent.
            Dialog dialog = Constants.showDialog(MSBBDeviceView.this, mCardSaleDlgTitle, getResources().getString(R.string.mswisepadview_connecting_to_wisepad_if_its_taking_longer_than_usual_please_restart_the_wisepad_and_try_reconnecting), Constants.CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);
            Button button1 = (Button) dialog.findViewById(R.id.customdlg_sdk_BTN_yes);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return;
        }
        // isDevicePresent is asked only when the controller exists; a null controller was already
        // handled by the early return above.
        if (mMSWisepadDeviceController != null && !mMSWisepadDeviceController.isDevicePresent()) {
            String message = getString(R.string.mswisepadview_wisepad_not_connected_please_make_sure_that_the_wisepad_is_switched_on);
            Dialog dialog = Constants.showDialog(MSBBDeviceView.this, mCardSaleDlgTitle, message, Constants.CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_INFO, getString(R.string.ok), "");
            Button button1 = (Button) dialog.findViewById(R.id.customdlg_sdk_BTN_yes);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMSWisepadDeviceController != null) {
                        // Reconnects with the controller's default connect before closing, so the
                        // user can retry the sale afterwards.
                        mMSWisepadDeviceController.connect();
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            if (mMSWisepadDeviceController != null) {
                // The parameter shadows the enum's type name, so the constant has to be qualified
                // through MSBBDeviceView to compile.
                if (AutoInitiationDevice == MSBBDeviceView.AutoInitiationDevice.CHECKCARD) {
                    mMSWisepadDeviceController.checkCard(MSWisepadDeviceController.WisepadCheckCardMode.SWIPE_OR_INSERT);
                } else {
                    mMSWisepadDeviceController.getDeviceInfo();
                }
            }
        }
    }

    public void setWisepadWaitingForCardResult() {
    }

    /**
     * Collects the security code for Amex magstripe cards. The dialog can be cancelled with Back
     * but not by touching outside it. Cancel only dismisses, so processCardSaleOnline is not
     * called and the sale stays at this step.
     */
    public void showAmexPinEntry() {
        final Dialog dialog = new Dialog(MSBBDeviceView.this, R.style.styleCustDlg);
        dialog.setContentView(R.layout.ms_custom_input_dlg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        final EditText input = (EditText) dialog.findViewById(R.id.customdlg_sdk_TXT_Info);
        Button btnYes = (Button) dialog.findViewById(R.id.customdlg_BTN_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the trimmed length is checked, not whether the characters are digits: "
                // 1234 " is accepted as "1234", while "123" shows the toast and leaves the dialog
                // open.
                if (input.getText().toString().trim().length() != 4) {
                    Toast.makeText(MSBBDeviceView.this, MSBBDeviceView.this.getResources().getString(R.string.invalid_pin_input_should_be_4_digits_in_length), Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    mAmexSecurityCode = input.getText().toString().trim();
                    processCardSaleOnline();
                }
            }
        });
        Button btnNo = (Button) dialog.findViewById(R.id.customdlg_BTN_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Empty display hooks called by the observer; subclasses override them to show the reported
     * state.
     */
    public void setWisePadConnectionStateResult(WisePadConnection wisePadConnection) {
    }

    /**
     * Receives text already resolved from string resources for errors, declines and refusals.
     */
    public void setWisePadStateErrorInfo(String errInfo) {
    }

    /**
     * Receives progress text from string resources and also the raw "key" string reported for
     * PIN_Asterisk results.
     */
    public void setWisePadStateInfo(String stateDescription) {
    }

    /**
     * Receives the controller's device-info table unchanged from onReturnDeviceInfo.
     */
    public void setWisepadDeviceInfo(Hashtable<String, String> retData) {
    }

    /**
     * Links the bind started in onStart to the controller service. The controller is usable only
     * after onServiceConnected has run.
     */
    private ServiceConnection mMSWisepadDeviceControllerService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // The cast works only for the service's local binder, which the bind to
                // MSWisepadDeviceController inside this process delivers; any exception is
                // swallowed and leaves the controller unset.
                MSWisepadDeviceController.LocalBinder binder = (MSWisepadDeviceController.LocalBinder) service;
                mMSWisepadDeviceController = binder.getService();
                mIsMSWisepasConnectionServiceBound = true;
                if (mMSWisepadDeviceController != null) {
                    // Hands over the observer together with the flags and the same SWIPE_OR_INSERT
                    // mode that requestCheckCard uses; the flags' values at this moment are the
                    // ones that count.
                    mMSWisepadDeviceController.initMswipeWisepadDeviceController(mMSWisepadDeviceObserver, mAutoConnect, false, mCallCheckCardAfterConnection, mAllowFirmwareUpdatge, MSWisepadDeviceController.WisepadCheckCardMode.SWIPE_OR_INSERT);
                }
            } catch (Exception err) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the bound service is lost, not on a normal unbind; clearing
            // the reference turns every request method into a no-op, and the cleared flag keeps
            // onStop from calling unbindService.
            mIsMSWisepasConnectionServiceBound = false;
            mMSWisepadDeviceController = null;
        }
    };

    /**
     * Inner class, so each callback reaches the activity's hooks and fields directly. It
     * translates the controller's enums into string resources, choosing the error hook for
     * refusals and failures and the info hook for progress.
     */
    class MSWisepadDeviceObserver implements MSWisepadDeviceControllerResponseListener {
        /**
         * Returns current connection state of device
         */
        public void onReturnWisepadConnection(WisePadConnection wisePadConnection, BluetoothDevice device) {
            // On CONNECTED the reader's name is stored first; a null device or a failing getName
            // is swallowed, and the state is still reported.
            if (wisePadConnection == WisePadConnection.WisePadConnection_CONNECTED) {
                try {
                    mBlueToothMcId = device.getName();
                } catch (Exception err) {
                }
                // Each branch forwards the same state it received; a state not listed in this
                // chain is not reported to the hook.
                MSBBDeviceView.this.setWisePadConnectionStateResult(WisePadConnection.WisePadConnection_CONNECTED);
            } else if (wisePadConnection == WisePadConnection.WisePadConnection_CONNECTING) {
                MSBBDeviceView.this.setWisePadConnectionStateResult(WisePadConnection.WisePadConnection_CONNECTING);
            } else if (wisePadConnection == WisePadConnection.WisePadConnection_DEVICE_DETECTED) {
                MSBBDeviceView.this.setWisePadConnectionStateResult(WisePadConnection.WisePadConnection_DEVICE_DETECTED);
            } else if (wisePadConnection == WisePadConnection.WisePadConnection_DEVICE_NOTFOUND) {
                MSBBDeviceView.this.setWisePadConnectionStateResult(WisePadConnection.WisePadConnection_DEVICE_NOTFOUND);
            } else if (wisePadConnection == WisePadConnection.WisePadConnection_NOT_CONNECTED) {
                MSBBDeviceView.this.setWisePadConnectionStateResult(WisePadConnection.WisePadConnection_NOT_CONNECTED);
            } else if (wisePadConnection == WisePadConnection.WisePadConnection_DIS_CONNECTED) {
                MSBBDeviceView.this.setWisePadConnectionStateResult(WisePadConnection.WisePadConnection_DIS_CONNECTED);
            } else if (wisePadConnection == WisePadConnection.WisePadConnection_FAIL_TO_START_BT) {
                MSBBDeviceView.this.setWisePadConnectionStateResult(WisePadConnection.WisePadConnection_FAIL_TO_START_BT);
            } else if (wisePadConnection == WisePadConnection.WisePadConnection_BLUETOOTH_DISABLED) {
                MSBBDeviceView.this.setWisePadConnectionStateResult(WisePadConnection.WisePadConnection_BLUETOOTH_DISABLED);
            } else if (wisePadConnection == WisePadConnection.WisePadConnection_BLUETOOTH_SWITCHEDOFF) {
                MSBBDeviceView.this.setWisePadConnectionStateResult(WisePadConnection.WisePadConnection_BLUETOOTH_SWITCHEDOFF);
                // After reporting the state, asks the system to turn Bluetooth on; the answer
                // comes back in onActivityResult under request code 0.
                bluetoothReq();
            } else if (wisePadConnection == WisePadConnection.WisePadConnection_MULTIPLE_PAIRED_DEVCIES_FOUND) {
                MSBBDeviceView.this.setWisePadConnectionStateResult(WisePadConnection.WisePadConnection_MULTIPLE_PAIRED_DEVCIES_FOUND);
                // Opens the list built in showDeviceListDialog, which connects to the device the
                // user confirms.
                showDeviceListDialog();
            } else if (wisePadConnection == WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND) {
                MSBBDeviceView.this.setWisePadConnectionStateResult(WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND);
            }
        }

        /**
         * Returns current transaction state of device
         */
        @Override
        public void onRequestWisePadCheckCardProcess(CheckCardProcess checkCardProcess, ArrayList<String> appLabelList) {
            if (checkCardProcess == CheckCardProcess.CheckCardProcess_WAITING_FOR_CARD) {
                // A fresh wait for a card clears any bypass recorded for an earlier card.
                mIsPinBypassed = false;
                setWisepadWaitingForCardResult();
                setWisePadStateInfo(getString(R.string.waiting_for_card));
            } else if (checkCardProcess == CheckCardProcess.CheckCardProcess_SET_AMOUNT) {
                // The amount hook runs before the status text changes, so a subclass can send the
                // amount at the step where the reader asks for it.
                setWisepadAmount();
                setWisePadStateInfo(getString(R.string.processing));
            } else if (checkCardProcess == CheckCardProcess.CheckCardProcess_PIN_ENTRY_MAG_CARD) {
                setWisePadStateInfo(getString(R.string.please_enter_pin_on_wisepad_or_press_enter_green_key_to_bypass_pin));
            } else if (checkCardProcess == CheckCardProcess.CheckCardProcess_PIN_ENTRY_ICC_CARD) {
                setWisePadStateInfo(getString(R.string.please_enter_pin_on_wisepad_or_press_enter_green_key_to_bypass_pin));
            } else if (checkCardProcess == CheckCardProcess.CheckCardProcess_SELECT_APPLICATION) {
                setWisePadStateInfo(getString(R.string.please_select_app));
                // With exactly one application on the card, index 0 is selected without showing a
                // dialog.
                if (appLabelList.size() == 1) {
                    if (mMSWisepadDeviceController != null) {
                        mMSWisepadDeviceController.selectApplication(0);
                    }
                } else {
                    // The dialog lists every application label with the first one preselected, so
                    // pressing the button without tapping a row selects index 0.
                    final Dialog dlgApps = Constants.shwoAppCustionDialog(MSBBDeviceView.this, getResources().getString(R.string.please_select_app), getString(R.string.done), "");
                    final String[] appNameList = new String[appLabelList.size()];
                    for (int appCount = 0; appCount < appNameList.length; appCount++) {
                        appNameList[appCount] = appLabelList.get(appCount);
                    }
                    ListView lsv = (ListView) dlgApps.findViewById(R.id.application_customdlg_LST_applications);
                    // Parallel list to appLabelList holding "yes" or "no" per row; AppViewAdapter
                    // reads it by position to draw the radio images.
                    final ArrayList<String> arrSelectedItem = new ArrayList<String>();
                    for (int arrCount = 0; arrCount < appLabelList.size(); arrCount++) {
                        if (arrCount == 0) {
                            arrSelectedItem.add("yes");
                        } else {
                            arrSelectedItem.add("no");
                        }
                    }

                    final AppViewAdapter appViewAdapter = new AppViewAdapter(MSBBDeviceView.this, appLabelList, arrSelectedItem);
                    lsv.setAdapter(appViewAdapter);
                    lsv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
                            // Marks the tapped row "yes" and every other row "no"; set keeps the
                            // list size equal to the label count.
                            for (int appCount = 0; appCount < appNameList.length; appCount++) {
                                if (appCount == arg2) {
                                    arrSelectedItem.set(arg2, "yes");
                                } else {
                                    arrSelectedItem.set(appCount, "no");
                                }
                            }
                            appViewAdapter.notifyDataSetChanged();
                        }
                    });

                    RelativeLayout btnSelect = (RelativeLayout) dlgApps.findViewById(R.id.application_customdlg_RLT_yes);
                    btnSelect.setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(View v) {
                            // Sends selectApplication for each row marked "yes"; the click handler
                            // keeps exactly one such row, so one index is sent before the dialog
                            // closes.
                            for (int appSelectCount = 0; appSelectCount < arrSelectedItem.size(); appSelectCount++) {
                                if (arrSelectedItem.get(appSelectCount).equalsIgnoreCase("yes")) {
                                    if (mMSWisepadDeviceController != null) {
                                        mMSWisepadDeviceController.selectApplication(appSelectCount);
                                    }
                                }
                            }
                            dlgApps.dismiss();
                        }
                    });
                    dlgApps.show();
                }
            }
        }

        /**
         * Returns errors from device
         */
        @Override
        public void onError(Error error, String errorMessage) {
            // Maps each reader error to a string resource; UNKNOWN and any value not listed share
            // the unknown-error text, and the errorMessage argument is not passed on.
            String errorText;
            if (error == Error.UNKNOWN) {
                errorText = getString(R.string.unknown_error);
            } else if (error == Error.CMD_NOT_AVAILABLE) {
                errorText = getString(R.string.command_not_available);
            } else if (error == Error.TIMEOUT) {
                errorText = getString(R.string.device_no_response);
            } else if (error == Error.DEVICE_BUSY) {
                errorText = getString(R.string.device_busy);
            } else if (error == Error.INPUT_OUT_OF_RANGE) {
                errorText = getString(R.string.out_of_range);
            } else if (error == Error.INPUT_INVALID_FORMAT) {
                errorText = getString(R.string.invalid_format);
            } else if (error == Error.INPUT_INVALID) {
                errorText = getString(R.string.input_invalid);
            } else if (error == Error.CASHBACK_NOT_SUPPORTED) {
                errorText = getString(R.string.cashback_not_supported);
            } else if (error == Error.CRC_ERROR) {
                errorText = getString(R.string.crc_error);
            } else if (error == Error.COMM_ERROR) {
                errorText = getString(R.string.comm_error);
            } else if (error == Error.FAIL_TO_START_BT) {
                errorText = getString(R.string.fail_to_start_bluetooth_v2);
            } else if (error == Error.FAIL_TO_START_AUDIO) {
                errorText = getString(R.string.fail_to_start_audio);
            } else if (error == Error.COMM_LINK_UNINITIALIZED) {
                errorText = getString(R.string.comm_link_uninitialized);
            } else {
                errorText = getString(R.string.unknown_error);
            }
            MSBBDeviceView.this.setWisePadStateErrorInfo(errorText);
        }

        /**
         * Returns information to display on device
         */
        @Override
        public void onRequestDisplayWispadStatusInfo(DisplayText displayText) {
            // Outcomes that stop or refuse the sale, such as DECLINED or LAST_PIN_TRY, go to the
            // error hook, while progress prompts go to the info hook; values not listed are
            // ignored.
            if (displayText == DisplayText.APPROVED) {
                setWisePadStateInfo(getString(R.string.approved));
            } else if (displayText == DisplayText.CALL_YOUR_BANK) {
                setWisePadStateErrorInfo(getString(R.string.call_your_bank));
            } else if (displayText == DisplayText.DECLINED) {
                setWisePadStateErrorInfo(getString(R.string.decline));
            } else if (displayText == DisplayText.ENTER_PIN_BYPASS) {
                setWisePadStateInfo(getString(R.string.please_enter_pin_on_wisepad_or_press_enter_green_key_to_bypass_pin));
            } else if (displayText == DisplayText.ENTER_PIN) {
                setWisePadStateInfo(getString(R.string.enter_pin));
            } else if (displayText == DisplayText.INCORRECT_PIN) {
                setWisePadStateErrorInfo(getString(R.string.incorrect_pin));
            } else if (displayText == DisplayText.INSERT_CARD) {
                setWisePadStateInfo(getString(R.string.insert_card));
            } else if (displayText == DisplayText.NOT_ACCEPTED) {
                setWisePadStateErrorInfo(getString(R.string.not_accepted));
            } else if (displayText == DisplayText.PIN_OK) {
                setWisePadStateInfo(getString(R.string.pin_ok));
            } else if (displayText == DisplayText.PLEASE_WAIT) {
                // While the transaction is in the PIN entry results state, PLEASE_WAIT is not
                // shown, so the text already displayed for the PIN result stays on screen.
                if (getWisePadTranscationState() != WisePadTransactionState.WisePadTransactionState_Pin_Entry_Results)
                    setWisePadStateInfo(getString(R.string.wait));
            } else if (displayText == DisplayText.REMOVE_CARD) {
                setWisePadStateInfo(getString(R.string.remove_card));
            } else if (displayText == DisplayText.USE_MAG_STRIPE) {
                setWisePadStateErrorInfo(getString(R.string.use_mag_stripe));
            } else if (displayText == DisplayText.TRY_AGAIN) {
                setWisePadStateErrorInfo(getString(R.string.try_again));
            } else if (displayText == DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE) {
                setWisePadStateErrorInfo(getString(R.string.refer_payment_device));
            } else if (displayText == DisplayText.TRANSACTION_TERMINATED) {
                setWisePadStateErrorInfo(getString(R.string.transaction_terminated));
            } else if (displayText == DisplayText.PROCESSING) {
                setWisePadStateInfo(getString(R.string.processing));
            } else if (displayText == DisplayText.LAST_PIN_TRY) {
                setWisePadStateErrorInfo(getString(R.string.last_pin_try));
            } else if (displayText == DisplayText.SELECT_ACCOUNT) {
                setWisePadStateInfo(getString(R.string.select_account));
            } else if (displayText == DisplayText.LOW) {
                setWisePadStateErrorInfo(getString(R.string.battery_low));
            } else if (displayText == DisplayText.CRITICALLY_LOW) {
                setWisePadStateErrorInfo(getString(R.string.battery_critically_low));
            }
        }

        /**
         * Returns emv card decoded data
         */
        @Override
        public void onReturnWisePadOfflineCardTransactionResults(CheckCardProcessResults results, Hashtable<String, Object> retData) {
            // Only ON_REQUEST_ONLINEPROCESS reads card data; the value under "cardData" is cast to
            // CardData and replaces the field before the card scheme is checked.
            if (results == CheckCardProcessResults.ON_REQUEST_ONLINEPROCESS) {
                mCardData = (CardData) retData.get("cardData");
                if (mCardData.getCardSchemeResults() == CARDSCHEMERRESULTS.ICC_CARD) {
                    // A chip card whose PIN was bypassed shows the details only when bypass is
                    // allowed in AppPrefrences. Otherwise the online result is sent as null, so
                    // the reader declines the card, and the screen ends with the refusal.
                    if (mIsPinBypassed) {
                        if (AppPrefrences.isPinBypassEnabled()) {
                            showCardDetails();
                        } else {
                            if (mMSWisepadDeviceController != null) {
                                mMSWisepadDeviceController.sendOnlineProcessResult(null);
                            }
                            String refusal = getString(R.string.creditsale_swiperview_pin_bypass_disabled);
                            setResult(RESULT_CANCELED, new Intent().putExtra("status", false).putExtra("statusMessage", refusal).putExtra("errMsg", refusal));
                            finish();
                        }
                    } else showCardDetails();
                } else if (mCardData.getCardSchemeResults() == CARDSCHEMERRESULTS.MAG_CARD) {
                    // For a magstripe card with a disallowed bypass, only the error text is shown;
                    // unlike the chip path, no online result is sent and the activity stays open.
                    if (mIsPinBypassed) {
                        if (AppPrefrences.isPinBypassEnabled()) {
                            showCardDetails();
                        } else {
                            setWisePadStateErrorInfo(getString(R.string.creditsale_swiperview_pin_bypass_disabled));
                        }
                    } else showCardDetails();
                } else if (mCardData.getCardSchemeResults() == CARDSCHEMERRESULTS.MAG_AMEXCARD) {
                    // Amex magstripe cards always go to security-code entry, whatever the bypass
                    // flag says; a scheme not matched here gets no action.
                    showAmexPinEntry();
                }
            } else if (results == CheckCardProcessResults.NO_CARD) {
                setWisePadStateErrorInfo(getString(R.string.no_card_detected));
            } else if (results == CheckCardProcessResults.NOT_ICC) {
                setWisePadStateErrorInfo(getString(R.string.card_inserted));
            } else if (results == CheckCardProcessResults.BAD_SWIPE) {
                setWisePadStateErrorInfo(getString(R.string.bad_swipe));
            } else if (results == CheckCardProcessResults.MAG_HEAD_FAIL) {
                setWisePadStateErrorInfo(getString(R.string.mag_head_fail));
            } else if (results == CheckCardProcessResults.USE_ICC_CARD) {
                setWisePadStateErrorInfo(getString(R.string.please_use_chip_card));
            } else if (results == CheckCardProcessResults.PIN_ENTERED) {
                setWisePadStateInfo(getString(R.string.pin_entered));
            } else if (results == CheckCardProcessResults.PIN_BYPASS) {
                // Recorded here so the later ON_REQUEST_ONLINEPROCESS branch can apply the
                // AppPrefrences bypass setting.
                mIsPinBypassed = true;
                setWisePadStateInfo(getString(R.string.bypass));
            } else if (results == CheckCardProcessResults.PIN_CANCEL) {
                setWisePadStateErrorInfo(getString(R.string.pin_canceled));
            } else if (results == CheckCardProcessResults.PIN_TIMEOUT) {
                setWisePadStateErrorInfo(getString(R.string.pin_timeout));
            } else if (results == CheckCardProcessResults.PIN_UNKNOWN_ERROR) {
                setWisePadStateErrorInfo(getString(R.string.key_error));
            } else if (results == CheckCardProcessResults.PIN_Asterisk) {
                // The string stored under "key" is shown as it is, through the info hook.
                String pinAsterisk = (String) retData.get("key");
                setWisePadStateInfo(pinAsterisk);
            } else if (results == CheckCardProcessResults.PIN_WRONG_PIN_LENGTH) {
                setWisePadStateErrorInfo(getString(R.string.pin_wrong_pin_length));
            } else if (results == CheckCardProcessResults.PIN_INCORRECT_PIN) {
                setWisePadStateErrorInfo(getString(R.string.no_pin));
            } else if (results == CheckCardProcessResults.TRANSACTION_TERMINATED) {
                setWisePadStateErrorInfo(getString(R.string.transaction_terminated));
            } else if (results == CheckCardProcessResults.TRANSACTION_DECLINED) {
                setWisePadStateErrorInfo(getString(R.string.transaction_declined));
            } else if (results == CheckCardProcessResults.TRANSACTION_CANCELED_OR_TIMEOUT) {
                setWisePadStateErrorInfo(getString(R.string.transaction_cancel));
            } else if (results == CheckCardProcessResults.TRANSACTION_CAPK_FAIL) {
                setWisePadStateErrorInfo(getString(R.string.transaction_capk_fail));
            } else if (results == CheckCardProcessResults.TRANSACTION_NOT_ICC) {
                setWisePadStateErrorInfo(getString(R.string.transaction_not_icc));
            } else if (results == CheckCardProcessResults.TRANSACTION_SELECT_APP_FAIL) {
                setWisePadStateErrorInfo(getString(R.string.transaction_app_fail));
            } else if (results == CheckCardProcessResults.TRANSACTION_DEVICE_ERROR) {
                setWisePadStateErrorInfo(getString(R.string.transaction_device_error));
            } else if (results == CheckCardProcessResults.TRANSACTION_APPLICATION_BLOCKED) {
                setWisePadStateErrorInfo(getString(R.string.transaction_application_blocked));
            } else if (results == CheckCardProcessResults.TRANSACTION_ICC_CARD_REMOVED) {
                setWisePadStateErrorInfo(getString(R.string.transaction_icc_card_removed));
            } else if (results == CheckCardProcessResults.TRANSACTION_CARD_BLOCKED) {
                setWisePadStateErrorInfo(getString(R.string.transaction_card_blocked));
            } else if (results == CheckCardProcessResults.TRANSACTION_CARD_NOT_SUPPORTED) {
                setWisePadStateErrorInfo(getString(R.string.transaction_card_not_supported));
            } else if (results == CheckCardProcessResults.TRANSACTION_CONDITION_NOT_SATISFIED) {
                setWisePadStateErrorInfo(getString(R.string.transaction_condition_not_satisfied));
            } else if (results == CheckCardProcessResults.TRANSACTION_INVALID_ICC_DATA) {
                setWisePadStateErrorInfo(getString(R.string.transaction_invalid_icc_data));
            } else if (results == CheckCardProcessResults.TRANSACTION_MISSING_MANDATORY_DATA) {
                setWisePadStateErrorInfo(getString(R.string.transaction_missing_mandatory_data));
            } else if (results == CheckCardProcessResults.TRANSACTION_NO_EMV_APPS) {
                setWisePadStateErrorInfo(getString(R.string.transaction_no_emv_apps));
            } else if (results == CheckCardProcessResults.CANCEL_CHECK_CARD) {
                setWisePadStateErrorInfo(getString(R.string.canceled_please_try_again));
            } else {
                // Any result not matched above is shown as the unknown-error text.
                setWisePadStateErrorInfo(getString(R.string.unknown_error));
            }
        }


        /**
         * NFC detection, NFC data exchange and network-setting callbacks are accepted and take no
         * action in this class.
         */
        @Override
        public void onReturnNfcDetectCardResult(NfcDetectCardResult arg0, Hashtable<String, Object> arg1) {
        }

        @java.lang.Override
        public void onReturnNfcDataExchangeResult(boolean status, Hashtable<String, String> resultValue) {

        }

        @Override
        public void onReturnWispadNetwrokSettingInfo(WispadNetwrokSetting wispadNetwrokSetting, boolean b, Hashtable<String, Object> hashtable) {

        }

        /**
         * Returns device information
         */
        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
            // Passes the controller's table straight to the overridable hook.
            setWisepadDeviceInfo(deviceInfo);
        }
    }

    /**
     * The background step does nothing and returns an empty string; onPostExecute then builds the
     * paired-device dialog on the UI thread. It reads the controller without a null check, so it
     * must run only after the service has connected.
     */
    public class TaskShowMultiplePairedDevices extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            final Dialog dlgPairedDevices = Constants.showAppCustomDialog(MSBBDeviceView.this, MSBBDeviceView.this.getResources().getString(R.string.mswisepadview_select_wisepad));
            dlgPairedDevices.setCancelable(true);
            final ArrayList<BluetoothDevice> mswipeWisepadPairedDevices = mMSWisepadDeviceController.getMswipeWisepadPairedDevices();
            ArrayList<String> deviceNameList = new ArrayList<String>();
            for (int i = 0; i < mswipeWisepadPairedDevices.size(); i++) {
                // Names are added in the same order as the devices, so a list position indexes
                // both lists.
                deviceNameList.add(mswipeWisepadPairedDevices.get(i).getName());
            }
            ListView lsvDevices = (ListView) dlgPairedDevices.findViewById(R.id.customapplicationdlg_LST_applications);
            ListAdapter listAdapter = new ListAdapter(MSBBDeviceView.this, deviceNameList);
            lsvDevices.setAdapter(listAdapter);
            lsvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if (mMSWisepadDeviceController != null) {
                        // A tap connects straight away to the device at that position; there is no
                        // separate confirm step in this dialog.
                        mMSWisepadDeviceController.connect(mswipeWisepadPairedDevices.get(arg2));
                    }
                    dlgPairedDevices.dismiss();
                }
            });
            View btnCancel = dlgPairedDevices.findViewById(R.id.customapplicationdlg_BTN_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dlgPairedDevices.dismiss();
                }
            });
            dlgPairedDevices.show();
        }
    }

    /**
     * Draws one row per label with a radio image taken from the parallel "yes"/"no" list. Both
     * lists are shared with the caller by reference, so updating the caller's lists and calling
     * notifyDataSetChanged redraws the rows. getItem and getItemId return placeholders because
     * callers work only with positions.
     */
    public class AppViewAdapter extends BaseAdapter {
        ArrayList<String> listData = null;
        ArrayList<String> arrSelectedItem = null;
        Context context;

        public AppViewAdapter(Context context, ArrayList<String> listData, ArrayList<String> arrSelectedItem) {
            this.listData = listData;
            this.arrSelectedItem = arrSelectedItem;
            this.context = context;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return listData.size();
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates a row only when no recycled view is offered; the text and image below
                // are then set for the current position.
                convertView = LayoutInflater.from(context).inflate(R.layout.ms_appcustomlstitem, null);
            }
            TextView listItem = (TextView) convertView.findViewById(R.id.appcustomlistitem_TXT_title);
            // A null label leaves the row's text unchanged, so a recycled row keeps whatever text
            // it showed before.
            if (listData.get(position) != null) {
                listItem.setText(listData.get(position));
            }
            ImageView radioButton = (ImageView) convertView.findViewById(R.id.appcustomlistitem_IMG_radiobutton);
            // Only "no", in any letter case, is drawn inactive; every other value shows the active
            // image.
            if (arrSelectedItem.get(position).equalsIgnoreCase("no")) {
                radioButton.setBackgroundResource(R.drawable.ms_radio_button_inactive);
            } else {
                radioButton.setBackgroundResource(R.drawable.ms_radio_button_active);
            }
            return convertView;
        }
    }

    /**
     * Lists the paired readers the controller reports, with the first one preselected, and
     * connects to the row marked "yes" when the button is pressed. It dereferences the controller
     * without a null check, so it must run only after the service has connected.
     */
    private void showDeviceListDialog() {
        final Dialog dlgPairedDevices = Constants.shwoAppCustionDialog(this, getResources().getString(R.string.mswisepadview_select_wisepad), getString(R.string.done), "");
        dlgPairedDevices.setCancelable(true);
        final ArrayList<BluetoothDevice> mswipeWisepadPairedDevices = mMSWisepadDeviceController.getMswipeWisepadPairedDevices();
        ArrayList<String> deviceNameList = new ArrayList<String>();
        for (int i = 0; i < mswipeWisepadPairedDevices.size(); i++) {
            deviceNameList.add(mswipeWisepadPairedDevices.get(i).getName());
        }
        ListView lsvDevices = (ListView) dlgPairedDevices.findViewById(R.id.application_customdlg_LST_applications);
        final ArrayList<String> arrSelectedItem = new ArrayList<String>();
        for (int arrCount = 0; arrCount < deviceNameList.size(); arrCount++) {
            if (arrCount == 0) {
                arrSelectedItem.add("yes");
            } else {
                arrSelectedItem.add("no");
            }
        }
        final AppViewAdapter appViewAdapter = new AppViewAdapter(this, deviceNameList, arrSelectedItem);
        lsvDevices.setAdapter(appViewAdapter);
        lsvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                for (int appCount = 0; appCount < deviceNameList.size(); appCount++) {
                    if (appCount == arg2) {
                        arrSelectedItem.add(arg2, "yes");
                    } else {
                        arrSelectedItem.add(appCount, "no");
                    }
                }
                appViewAdapter.notifyDataSetChanged();
            }
        });
        RelativeLayout btnSelect = (RelativeLayout) dlgPairedDevices.findViewById(R.id.application_customdlg_RLT_yes);
        btnSelect.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // Uses the first row marked "yes" and falls back to position 0 when none is found.
                int selectPos = 0;
                for (int appSelectCount = 0; appSelectCount < deviceNameList.size(); appSelectCount++) {
                    if (arrSelectedItem.get(appSelectCount).equalsIgnoreCase("yes")) {
                        selectPos = appSelectCount;
                        break;
                    }
                }
                if (mMSWisepadDeviceController != null) {
                    mMSWisepadDeviceController.connect(mswipeWisepadPairedDevices.get(selectPos));
                }
                dlgPairedDevices.dismiss();

            }
        });
        dlgPairedDevices.show();
    }

    /**
     * Request code 0 is the value onActivityResult checks to recognise this Bluetooth prompt.
     */
    public void bluetoothReq() {
        Intent serverIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(serverIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode 0 is Activity.RESULT_CANCELED: a refusal shows a dialog whose OK asks again,
        // so the prompt repeats until Bluetooth is enabled. Any other result connects with the
        // controller's default connect.
        if (requestCode == 0) {
            if (resultCode == 0) {
                Dialog dialog = Constants.showDialog(MSBBDeviceView.this, mCardSaleDlgTitle, "bluetooth should be enabled to perform cardsale", Constants.CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_INFO, MSBBDeviceView.this.getString(R.string.ok), "");
                Button button1 = (Button) dialog.findViewById(R.id.customdlg_sdk_BTN_yes);
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bluetoothReq();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                if (mMSWisepadDeviceController != null) {
                    mMSWisepadDeviceController.connect();
                }
            }
        }
    }
}
