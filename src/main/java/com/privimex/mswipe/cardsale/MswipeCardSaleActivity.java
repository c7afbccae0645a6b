/*
 * Runs one card sale or cash-at-POS transaction on a card reader and returns the outcome to the
 * calling activity as an Intent result. After creation, RequestTask reads the amount and options
 * from the launching Intent and picks the gateway environment. It then either reuses a stored
 * session or authenticates the merchant through MSWisepadController before starting the reader
 * connection. Reader callbacks inherited from MswipeWisepadView update the status text, and when
 * the base calls processCardSaleOnline the sale is submitted and
 * MSWisepadControllerResponseListenerObserver handles the login and sale responses. Cancellations
 * and sale outcomes go through doneWithCreditSale, which records a task type in
 * mEMVPPROCESSTASTTYPE and runs EMVProcessTask; that task waits briefly, then finishes the
 * activity or opens the signature screen, and onDoneWithCreditSaleCalled lets this happen only
 * once.
 */
package com.privimex.mswipe.cardsale;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import com.medlifeLabsPhlebo.app.R;
import com.privimex.mswipe.AppSharedPrefrences;
import com.privimex.mswipe.MswipeWisepadView;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.device.WisePadConnection;
import com.mivanor.wisepad.sdk.device.WisePadTransactionState;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

public class MswipeCardSaleActivity extends MswipeWisepadView {
    /**
     * Created in RequestTask.onPostExecute after the gateway environment is saved, and used by
     * processLoginRequest, so it stays null until that step has run.
     */
    private MSWisepadController mMSWisepadController = null;
    /**
     * Shown while a login or an online sale request is pending, and dismissed by the observer on
     * any response or in onDestroy.
     */
    private ProgressDialog mProgressActivity = null;

    /**
     * Amount sent to the reader and shown on screen. It is copied from mSaleCahAmt or mAmount and
     * reformatted to two decimals when it parses, so "150" becomes "150.00".
     */
    public String mTOtAmount = "";
    public String mAmount = "";
    /**
     * Read only when isSaleWithCash is true, and submitted online with commas stripped.
     */
    public String mSaleCahAmt = "";
    public String mPhoneNo = "";
    public String mReceipt = "";
    public String mNotes = "";
    public String mExtra1 = "";
    public String mExtra2 = "";
    public String mExtra3 = "";
    public String mEmailId = "";
    /**
     * When true, an approved sale opens the signature screen instead of finishing. onStop then
     * skips the cancel path, because leaving for that screen stops this activity.
     */
    public boolean mISSignatureRequired = false;
    public String mAmexSecurityCode = "";
    /**
     * Selects the PRODUCTION gateway environment instead of LABS.
     */
    public boolean mProduction = false;
    public boolean isSaleWithCash = false;
    /**
     * Credentials come from the Intent. The session token and reference id come either from shared
     * preferences or from a successful login response.
     */
    private String mUserId;
    private String mPassword;
    private String mSessionToken;
    private String mReferenceId;

    /**
     * View references bound in initViews. RequestTask later writes the title and amount into them.
     */
    TextView lblAmtMsg = null;
    TextView title = null;
    TextView txtProgMsg = null;
    LinearLayout mLINCancel = null;
    /**
     * The task type is reset to NO_TASK before RequestTask runs. RequestTask does no background
     * work, so its onPostExecute defers Intent parsing and login to a later main-thread pass after
     * onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mswipe_creditsale_view);
        initViews();

        mEMVPPROCESSTASTTYPE = EMVPPROCESSTASTTYPE.NO_TASK;
        (new RequestTask()).execute();

    }

    /**
     * Binds the views and wires the cancel and swipe buttons. The status starts as "connecting"
     * before any reader callback arrives.
     */
    private void initViews(){
        lblAmtMsg = (TextView) findViewById(R.id.creditsale_totalamountview_LBL_totalamount);
        title = (TextView) findViewById(R.id.topbar_LBL_heading);

        mLINCancel = (LinearLayout) findViewById(R.id.topbar_LNR_topbar_cancel);
        mLINCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The top-bar cancel uses the same STOP_BLUETOOTH exit as the back key.
                cancelTransaction();
            }
        });

        txtProgMsg = (TextView) findViewById(R.id.creditsale_swiperview_EDT_swipe_progmsg);

        Button btnConnect = (Button) findViewById(R.id.creditsale_swiperview_BTN_swipe);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The swipe button retries the reader connection through connect().
                setWisepadStatusMsg(getString(R.string.connecting));

                connect();
            }
        });

        setWisepadStatusMsg(getString(R.string.connecting));
    }

    public void setWisepadStatusMsg(String msg) {
        txtProgMsg.setText(msg);
    }
    /**
     * Leaving the screen starts the cancel path unless doneWithCreditSale already ran or a
     * signature is required. super.onStop runs in every branch.
     */
    @Override
    protected void onStop() {
        if (onDoneWithCreditSaleCalled == false) {
            if(mISSignatureRequired == false) {
                doneWithCreditSale(EMVPPROCESSTASTTYPE.STOP_BLUETOOTH);
            }
            super.onStop();
        }
        else {
            super.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the progress dialog from outliving the activity window.
        if (mProgressActivity != null) {
            mProgressActivity.dismiss();
            mProgressActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Asks the base view to connect the reader with AutoInitiationDevice.CHECKCARD.
     */
    public void connect() {
        processDeviceConnetionWithAutoInitiation(AutoInitiationDevice.CHECKCARD);
    }
    /**
     * Time of the last back press that only showed the warning toast. A second press within 2000
     * ms of it cancels the transaction.
     */
    private long mBackPressed = 0;
    public void cancelTransaction() {
        doneWithCreditSale(EMVPPROCESSTASTTYPE.STOP_BLUETOOTH);
    }

    /**
     * Maps reader connection states to status text. Every handled state except DEVICE_DETECTED,
     * FAIL_TO_START_BT and BLUETOOTH_DISABLED clears the back-key guard. Some states also cancel a
     * pending EMVProcessTask so that its exit runs at once.
     */
    @Override
    public void setWisePadConnectionStateResult(WisePadConnection wisePadConnection) {
        if(wisePadConnection == WisePadConnection.WisePadConnection_CONNECTING) {
            setWisepadStatusMsg(getString(R.string.connecting_device));
            setIgnoreBackDevicekeyOnCardProcess(false);
        } else if(wisePadConnection == WisePadConnection.WisePadConnection_NOT_CONNECTED) {

            // Cancelling the pending exit task makes onCancelled perform the same finish step as
            // onPostExecute, so a lost connection skips the remaining delay. Here only BACK_BUTTON
            // and ONLINE_SUBMIT qualify; the disconnect branches below also include
            // STOP_BLUETOOTH.
            if(mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.BACK_BUTTON || mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.ONLINE_SUBMIT) {
                if(mEMVProcessTask != null) {
                    if (mEMVProcessTask.getStatus() != AsyncTask.Status.FINISHED) {
                        mEMVProcessTask.cancel(true);
                    }
                }
            }
            setIgnoreBackDevicekeyOnCardProcess(false);
        } else if(wisePadConnection == WisePadConnection.WisePadConnection_CONNECTED) {
            setWisepadStatusMsg(getString(R.string.device_connected));
            setIgnoreBackDevicekeyOnCardProcess(false);
        } else if(wisePadConnection == WisePadConnection.WisePadConnection_DEVICE_NOTFOUND) {
            setWisepadStatusMsg(getString(R.string.device_not_found));
            if(mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.BACK_BUTTON || mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.ONLINE_SUBMIT) {
                if(mEMVProcessTask != null) {
                    if (mEMVProcessTask.getStatus() != AsyncTask.Status.FINISHED) {
                        mEMVProcessTask.cancel(true);
                    }
                }
            }
            setIgnoreBackDevicekeyOnCardProcess(false);
        } else if(wisePadConnection == WisePadConnection.WisePadConnection_DIS_CONNECTED) {
            setWisepadStatusMsg(getString(R.string.device_disconnected));
            if(mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.BACK_BUTTON || mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.ONLINE_SUBMIT || mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.STOP_BLUETOOTH) {
                if(mEMVProcessTask != null) {
                    if (mEMVProcessTask.getStatus() != AsyncTask.Status.FINISHED) {
                        mEMVProcessTask.cancel(true);
                    }
                }
            }
            setIgnoreBackDevicekeyOnCardProcess(false);


        } else if(wisePadConnection == WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND) {
            if(mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.BACK_BUTTON || mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.ONLINE_SUBMIT || mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.STOP_BLUETOOTH) {
                if(mEMVProcessTask != null) {
                    if (mEMVProcessTask.getStatus() != AsyncTask.Status.FINISHED) {
                        mEMVProcessTask.cancel(true);
                    }
                }
            }
            setIgnoreBackDevicekeyOnCardProcess(false);

            // The dialog cannot be dismissed by tapping outside, so the user must press OK, which
            // starts the cancel path. doInBackground uses a zero delay in this connection state,
            // so the activity finishes right away.
            AlertDialog.Builder builder = new AlertDialog.Builder(MswipeCardSaleActivity.this);
            builder.setMessage(getResources().getString(R.string.no_paired_wisePad_found_please_pair_the_wisePad_from_your_phones_bluetooth_settings_and_try_again));
            builder.setCancelable(false);

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    doneWithCreditSale(EMVPPROCESSTASTTYPE.STOP_BLUETOOTH);
                }
            });

            builder.create().show();



        } else if(wisePadConnection == WisePadConnection.WisePadConnection_DEVICE_DETECTED) {
            setWisepadStatusMsg(getString(R.string.device_detected));
        } else if(wisePadConnection == WisePadConnection.WisePadConnection_FAIL_TO_START_BT) {
            setWisepadStatusMsg(getString(R.string.fail_to_start_bluetooth_v2));
        } else if(wisePadConnection == WisePadConnection.WisePadConnection_BLUETOOTH_DISABLED) {
            setWisepadStatusMsg(getString(R.string.creditsaleswiperfragment_enable_bluetooth));
        } else if(wisePadConnection == WisePadConnection.WisePadConnection_MULTIPLE_PAIRED_DEVCIES_FOUND) {

        }
    }

    @Override
    public void setWisePadStateInfo(String info) {
        // Shows reader state text. On a PIN entry request, the raw info is shown only when it
        // equals the bypass string; otherwise a generic enter-PIN prompt appears and the pin pad
        // is requested.
        if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_WaitingForCard) {
            isPinBypassed = false;
            setWisepadStatusMsg(info);
        }  else if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_Pin_Entry_Request) {
            isPinBypassed = false;
            if(info.equalsIgnoreCase(getString(R.string.bypass))) {
                setWisepadStatusMsg(info);
            } else {
                setWisepadStatusMsg(getString(R.string.creditsale_swiperview_lable_enter_pin));
            }
            showPinpad();
        } else if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_Pin_Entry_Results) {
            isPinBypassed = false;
            setWisepadStatusMsg(info);
        } else if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_ICC_SetAmount) {
            setWisepadStatusMsg(info);
        } else if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_CheckCard) {
            isPinBypassed = false;
            setWisepadStatusMsg(info);
        } else if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_CancelCheckCard) {
            setWisepadStatusMsg(info);
        } else if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_Ready) {
            setWisepadStatusMsg(info);
        } else {

            setWisepadStatusMsg(info);
        }
    }

    @Override
    public void setWisePadStateErrorInfo(String errorInfo) {
        // In the Ready state a device-busy error gets the status label and ": " as a prefix. Every
        // other error is shown unchanged.
        if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_Pin_Entry_Results) {
            isPinBypassed = false;
            setWisepadStatusMsg(errorInfo);
        } else if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_Ready) {
            if(errorInfo.equalsIgnoreCase(getString(R.string.device_busy))){
                setWisepadStatusMsg(getString(R.string.creditsaleswiperfragment_status)+": "+errorInfo);
            } else {
                setWisepadStatusMsg(errorInfo);
            }
        } else {
            setWisepadStatusMsg(errorInfo);
        }
    }

    /**
     * Sends mTOtAmount to the reader as a GOODS transaction, and does nothing while the device
     * controller is null.
     */
    @Override
    public void setWisepadAmount() {
        if(mMSWisepadDeviceController != null) {
            mMSWisepadDeviceController.setAmount(mTOtAmount, MSWisepadDeviceControllerResponseListener.TransactionType.GOODS);
        }
    }

    /**
     * Once the reader waits for a card, a single back press no longer cancels; onKeyDown then
     * requires a double press.
     */
    @Override
    public void setWisepadWaitingForCardResult() {
        setIgnoreBackDevicekeyOnCardProcess(true);
    }

    /**
     * The one exit task, created only by doneWithCreditSale.
     */
    public EMVProcessTask mEMVProcessTask = null;
    /**
     * Decides what EMVProcessTask does when it ends, and which connection events cancel it early.
     * Both exit paths reset it to NO_TASK.
     */
    public EMVPPROCESSTASTTYPE mEMVPPROCESSTASTTYPE =
            EMVPPROCESSTASTTYPE.NO_TASK;

    /**
     * Set on the first doneWithCreditSale call and never cleared, so later exit requests in this
     * activity are ignored.
     */
    public boolean onDoneWithCreditSaleCalled = false;
    public boolean mIsIgnoreBackDevicekeyOnCardProcess = false;
    /**
     * Only the first call has an effect. For example, after a back-key cancel, a late sale
     * response that asks for ONLINE_SUBMIT or SHOW_SIGNATURE starts no second task.
     */
    public void doneWithCreditSale(EMVPPROCESSTASTTYPE emvpprocesstasttype) {
        if(onDoneWithCreditSaleCalled == false) {
            if(mEMVProcessTask != null) {
                if (mEMVProcessTask.getStatus() != AsyncTask.Status.FINISHED) {
                    mEMVProcessTask.cancel(true);
                }
            }

            // The type must be stored before execute, because doInBackground reads it to choose
            // the delay.
            mEMVPPROCESSTASTTYPE = emvpprocesstasttype;
            mEMVProcessTask = new EMVProcessTask();
            mEMVProcessTask.execute();
            onDoneWithCreditSaleCalled = true;
        }
    }

    /**
     * The back key is always consumed. While a card is being processed, a press at t=0 shows the
     * toast and records 0. A press at t=1500 passes the 0+2000 check and cancels; a press at
     * t=2500 would instead show the toast again and restart the window.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(isIgnoreBackDevicekeyOnCardProcess() == true) {
                if (mBackPressed + 2000 > System.currentTimeMillis()) {
                    doneWithCreditSale(EMVPPROCESSTASTTYPE.STOP_BLUETOOTH);
                } else {
                    Toast.makeText(this,  getResources().getString(R.string.processing_card_in_progress_press_back_key_twice_in_succession_to_terminate_the_transaction), Toast.LENGTH_SHORT).show();
                    mBackPressed = System.currentTimeMillis();
                }

            } else {
                doneWithCreditSale(EMVPPROCESSTASTTYPE.STOP_BLUETOOTH);
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    boolean isPinBypassed = false;


    /**
     * NO_TASK means no exit is pending. Each other value selects what EMVProcessTask does once its
     * delay ends or it is cancelled.
     */
    public enum EMVPPROCESSTASTTYPE {
        NO_TASK,
        STOP_BLUETOOTH,
        BACK_BUTTON,
        ONLINE_SUBMIT,
        SHOW_SIGNATURE;
    }
    /**
     * Waits in 500 ms steps, then performs the exit for the current task type. Cancelling it runs
     * the same exit through onCancelled without the remaining wait.
     */
    class EMVProcessTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onCancelled() {

            // BACK_BUTTON and STOP_BLUETOOTH return RESULT_CANCELED with "transaction cancelled".
            // ONLINE_SUBMIT only finishes, because the observer already set the result.
            if (mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.BACK_BUTTON) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("status", false);
                resultIntent.putExtra("statusMessage", "transaction cancelled");
                setResult(android.app.Activity.RESULT_CANCELED, resultIntent);
                finish();
            } else if (mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.ONLINE_SUBMIT) {
                finish();
            } else if (mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.STOP_BLUETOOTH) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("status", false);
                resultIntent.putExtra("statusMessage", "transaction cancelled");
                setResult(android.app.Activity.RESULT_CANCELED, resultIntent);
                finish();
            } else if (mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.SHOW_SIGNATURE) {
                // This base-class field is set before the signature activity starts.
                mIsCallFromSignature = true;
                Intent intent = new Intent(MswipeCardSaleActivity.this, CreditSaleSignatureActivity.class);
                intent.putExtra("cardSaleResponseData", cardSaleResponseData);
                // Request code 1001 is the one onActivityResult matches to build the approved
                // result.
                startActivityForResult(intent, 1001);
            }
            mEMVPPROCESSTASTTYPE = EMVPPROCESSTASTTYPE.NO_TASK;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Four steps give about 2 s, two steps give about 1 s for STOP_BLUETOOTH, and zero
            // steps when no paired device exists, so onPostExecute runs at once.
            int counter = 4;
            if (mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.STOP_BLUETOOTH) {
                counter = 2;
            }
            if (getWisePadConnectionState() == WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND) {
                counter = 0;
            }

            int i = 0;
            // The loop checks isCancelled on each step. cancel(true) can interrupt the sleep; the
            // exception is swallowed and the loop exits on the next check.
            while (!isCancelled() && i < counter) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                i++;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Mirrors onCancelled, so a finished delay and an early cancel lead to the same
            // outcome.
            if ((mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.BACK_BUTTON)) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("status", false);
                resultIntent.putExtra("statusMessage", "transaction cancelled");
                setResult(android.app.Activity.RESULT_CANCELED, resultIntent);
                finish();
            } else if ((mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.ONLINE_SUBMIT)) {
                finish();
            } else if ((mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.STOP_BLUETOOTH)) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("status", false);
                resultIntent.putExtra("statusMessage", "transaction cancelled");
                setResult(android.app.Activity.RESULT_CANCELED, resultIntent);
                finish();
            } else if ((mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.SHOW_SIGNATURE)) {
                mIsCallFromSignature = true;
                Intent intent = new Intent(MswipeCardSaleActivity.this, CreditSaleSignatureActivity.class);
                intent.putExtra("cardSaleResponseData", cardSaleResponseData);
                startActivityForResult(intent, 1001);
            }
            mEMVPPROCESSTASTTYPE = EMVPPROCESSTASTTYPE.NO_TASK;
        }
    }

    /**
     * Read by onKeyDown to choose between single-press and double-press cancel.
     */
    public boolean isIgnoreBackDevicekeyOnCardProcess() {
        return mIsIgnoreBackDevicekeyOnCardProcess;
    }
    public void setIgnoreBackDevicekeyOnCardProcess(boolean mIsIgnoreBackDevicekeyOnCardProcess) {
        this.mIsIgnoreBackDevicekeyOnCardProcess = mIsIgnoreBackDevicekeyOnCardProcess;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("status", true);
            resultIntent.putExtra("statusMessage", "transaction approved");
            resultIntent.putExtra("RRNo", cardSaleResponseData.getRRNO());
            resultIntent.putExtra("AuthCode", cardSaleResponseData.getAuthCode());
            resultIntent.putExtra("TVR", cardSaleResponseData.getTVR());
            resultIntent.putExtra("TSI", cardSaleResponseData.getTSI());
            resultIntent.putExtra("receiptDetail", cardSaleResponseData.getStrReceiptData());

            // data is read only when resultCode is RESULT_OK. signatureUploadStatus is true only
            // if the signature screen also reported signatureUpdateStatus as true.
            if (resultCode == android.app.Activity.RESULT_OK && data.getBooleanExtra("signatureUpdateStatus", false)) {
                resultIntent.putExtra("signatureUploadStatus", true);
            } else {
                resultIntent.putExtra("signatureUploadStatus", false);
            }

            setResult(android.app.Activity.RESULT_OK, resultIntent);
            finish();
        }
    }
    /**
     * The on-screen pin pad is requested only for the WISEPOS_PLUS device type.
     */
    public void showPinpad() {
        if (mMSWisepadDeviceController != null &&
                mMSWisepadDeviceController.getDeviceType() == MSWisepadDeviceController.DeviceType.WISEPOS_PLUS) {
            mMSWisepadDeviceController.showPinPad();
        }
    }
    /**
     * Runs nothing in the background. Its onPostExecute loads the transaction parameters,
     * configures the gateway and decides between reusing a session, logging in and rejecting the
     * request.
     */
    class RequestTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            String strTitle = "";

            {

                // Each string extra falls back to an empty string when it is absent.
                strTitle = getIntent().getStringExtra("title") == null ? "" : getIntent().getStringExtra("title");
                mPhoneNo = getIntent().getStringExtra("MobileNumber") == null ? "" : getIntent().getStringExtra("MobileNumber");
                mReceipt = getIntent().getStringExtra("Reciept") == null ? "" : getIntent().getStringExtra("Reciept");
                mNotes = getIntent().getStringExtra("Notes") == null ? "" : getIntent().getStringExtra("Notes");
                mEmailId = getIntent().getStringExtra("MailId") == null ? "" : getIntent().getStringExtra("MailId");
                mExtra1 = getIntent().getStringExtra("extra1") == null ? "" : getIntent().getStringExtra("extra1");
                mExtra2 = getIntent().getStringExtra("extra2") == null ? "" : getIntent().getStringExtra("extra2");
                mExtra3 = getIntent().getStringExtra("extra3") == null ? "" : getIntent().getStringExtra("extra3");
                mISSignatureRequired = getIntent().getBooleanExtra("isSignatureRequired", false);
                mProduction = getIntent().getBooleanExtra("production", false);
                isSaleWithCash = getIntent().getBooleanExtra("isSaleWithCash", false);
                // Cash-at-POS takes its total from cashAmount and card sale takes it from Amount.
                // The chosen value becomes mTOtAmount, and the title reflects the mode.
                if (isSaleWithCash) {
                    mSaleCahAmt = getIntent().getStringExtra("cashAmount") == null ? "" : getIntent().getStringExtra("cashAmount");
                    mTOtAmount = mSaleCahAmt;
                    title.setText("cash at pos");
                } else {
                    mAmount = getIntent().getStringExtra("Amount") == null ? "" : getIntent().getStringExtra("Amount");
                    mTOtAmount = mAmount;
                    title.setText("card sale");
                }
                lblAmtMsg.setText(mTOtAmount);
                try {
                    // Double.parseDouble rejects commas, so "1,250" is shown and sent to the
                    // reader unformatted. The online request strips commas separately with
                    // removeChar.
                    double totalAmt = Double.parseDouble(mTOtAmount);
                    mTOtAmount = String.format(Locale.US, "%.2f", totalAmt);
                    lblAmtMsg.setText(mTOtAmount);
                } catch (Exception e) {
                }

                // A non-empty title extra replaces the default mode title.
                if (strTitle != null) {
                    if (strTitle.length() > 0) {
                        title.setText(strTitle);
                    }
                }
            }

            // Pushes the formatted amount before any reader connection is started here.
            setWisepadAmount();
            // LABS is the default. The chosen environment is saved to shared preferences, and
            // processCardSaleOnline reads it back from there.
            MSWisepadController.GATEWAY_ENVIRONMENT env = MSWisepadController.GATEWAY_ENVIRONMENT.LABS;
            if (mProduction == true) {
                env = MSWisepadController.GATEWAY_ENVIRONMENT.PRODUCTION;
            }
            AppSharedPrefrences.getAppSharedPrefrencesInstace().setGatewayEnvironment(env);
            // The controller used for login is created with the SIM network source.
            // processCardSaleOnline uses the network source stored in preferences.
            mMSWisepadController = MSWisepadController.getSharedMSWisepadController(MswipeCardSaleActivity.this, AppSharedPrefrences.getAppSharedPrefrencesInstace().getGatewayEnvironment(), MSWisepadController.NETWORK_SOURCE.SIM, null);

            mUserId = getIntent().getStringExtra("username") == null ? "" : getIntent().getStringExtra("username");
            mPassword = getIntent().getStringExtra("password") == null ? "" : getIntent().getStringExtra("password");

            mReferenceId = AppSharedPrefrences.getAppSharedPrefrencesInstace().getReferenceId();
            mSessionToken = AppSharedPrefrences.getAppSharedPrefrencesInstace().getSessionToken();
            // A stored session is reused only after the supplied credentials pass these checks in
            // order: user id of at least 10 characters, no leading "0", and a password of at least
            // 6 characters. "0123456789" passes the length check but is rejected by the second
            // one.
            if (mReferenceId.length() > 0 && mSessionToken.length() > 0) {

                if (mUserId.length() < 10) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("status", false);
                    resultIntent.putExtra("statusMessage", "minimum length userid should be 10 characters");
                    setResult(android.app.Activity.RESULT_CANCELED, resultIntent);
                    finish();

                } else if (mUserId.startsWith("0") == true) {

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("status", false);
                    resultIntent.putExtra("statusMessage", "user id cannot start with 0");
                    setResult(android.app.Activity.RESULT_CANCELED, resultIntent);
                    finish();

                } else if(mPassword.length() == 0 || mPassword.length() < 6){
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("status", false);
                        resultIntent.putExtra("statusMessage", "minimum length password should be 6 characters");
                        setResult(android.app.Activity.RESULT_CANCELED, resultIntent);
                        finish();

                } else {
                    String SessionUsername = AppSharedPrefrences.getAppSharedPrefrencesInstace().getUserId();
                    String SessionPassword = AppSharedPrefrences.getAppSharedPrefrencesInstace().getUserPassword();

                    // Stored and supplied credentials are compared case-insensitively. A match
                    // skips the login call and starts the reader connection directly.
                    if (SessionUsername.equalsIgnoreCase(mUserId) == true && SessionPassword.equalsIgnoreCase(mPassword) == true) {

                        mAutoConnect = true;
                        initiateWisepadConnection();

                    } else {

                        // Different credentials need confirmation. OK logs in with the new ones,
                        // and Cancel returns RESULT_CANCELED.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MswipeCardSaleActivity.this);
                        builder.setMessage("the change in userid or password detected for authentication, do you wish to continue with the new login credentials?");
                        builder.setCancelable(false);

                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                processLoginRequest();
                            }
                        });

                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("status", false);
                                resultIntent.putExtra("statusMessage", getString(R.string.transaction_cancel));
                                setResult(android.app.Activity.RESULT_CANCELED, resultIntent);
                                finish();
                            }
                        });

                        builder.create().show();

                    }
                }
            } else if (mUserId.length() > 0 && mPassword.length() > 0) {
                // With no stored session, login runs only when both a user id and a password were
                // supplied.
                processLoginRequest();

            } else {

                Intent resultIntent = new Intent();
                resultIntent.putExtra("status", false);
                resultIntent.putExtra("statusMessage", "invalid username or password");
                setResult(android.app.Activity.RESULT_CANCELED, resultIntent);
                finish();
            }
        }
    }

    /**
     * Receives login and sale responses from MSWisepadController on a fresh instance for each
     * request, and tells them apart by response type.
     */
    class MSWisepadControllerResponseListenerObserver implements MSWisepadControllerResponseListener {

        @Override
        public void onReponseData(MSDataStore msDataStore) {

            if ((mProgressActivity != null)) {
                mProgressActivity.dismiss();
                mProgressActivity = null;
            }

            if (msDataStore instanceof LoginResponseData) {
                LoginResponseData loginResponseData = (LoginResponseData) msDataStore;
                if (loginResponseData.getResponseStatus() == true) {

                    // A successful login saves the new session and credentials to preferences, so
                    // a later launch can reuse them, and records the pin-bypass flag.
                    mReferenceId = loginResponseData.getReferenceId();
                    mSessionToken = loginResponseData.getSessionTokeniser();

                    saveLoginDetails();
                    AppPrefrences.setPinBypassEnabled(loginResponseData.isPinBypass());

                    mAutoConnect = true;

                    // The reader connection starts 3000 ms after a successful login.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initiateWisepadConnection();
                        }
                    }, 3 * 1000);

                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("status", false);
                    resultIntent.putExtra("statusMessage", loginResponseData.getResponseFailureReason());
                    setResult(android.app.Activity.RESULT_CANCELED, resultIntent);
                    finish();
                }

            } else if (msDataStore instanceof CardSaleResponseData) {
                // Kept in a field because the signature screen and onActivityResult read it after
                // this callback returns.
                cardSaleResponseData = (CardSaleResponseData) msDataStore;

                if ((cardSaleResponseData.getResponseStatus() == true)) {


                    // On the signature path no result is set here; onActivityResult builds it
                    // after the signature screen returns.
                    if (mISSignatureRequired == true) {
                        doneWithCreditSale(EMVPPROCESSTASTTYPE.SHOW_SIGNATURE);
                    } else {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("status", true);
                        resultIntent.putExtra("statusMessage", "transaction approved");
                        resultIntent.putExtra("RRNo", cardSaleResponseData.getRRNO());
                        resultIntent.putExtra("AuthCode", cardSaleResponseData.getAuthCode());
                        resultIntent.putExtra("TVR", cardSaleResponseData.getTVR());
                        resultIntent.putExtra("TSI", cardSaleResponseData.getTSI());
                        resultIntent.putExtra("receiptDetail", cardSaleResponseData.getStrReceiptData());


                        // The result is set before doneWithCreditSale, so the ONLINE_SUBMIT exit
                        // only needs to finish.
                        setResult(android.app.Activity.RESULT_OK, resultIntent);
                        doneWithCreditSale(EMVPPROCESSTASTTYPE.ONLINE_SUBMIT);
                    }

                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("status", false);
                    resultIntent.putExtra("statusMessage", cardSaleResponseData.getResponseFailureReason());
                    setResult(android.app.Activity.RESULT_CANCELED, resultIntent);
                    doneWithCreditSale(EMVPPROCESSTASTTYPE.ONLINE_SUBMIT);
                }

            }
        }
    }

    CardSaleResponseData cardSaleResponseData;
    /**
     * Shows a progress dialog and starts merchant authentication. The observer dismisses the
     * dialog and handles the LoginResponseData.
     */
    private void processLoginRequest() {


        try {
            mProgressActivity = new ProgressDialog(MswipeCardSaleActivity.this);
            mProgressActivity.setMessage("processing...");
            mProgressActivity.show();

            mMSWisepadController.authenticateMerchant(mUserId, mPassword, new MswipeCardSaleActivity.MSWisepadControllerResponseListenerObserver());
        } catch (Exception e) {
        }
    }

    /**
     * Called through the base class once the card is read. It submits the sale with the reference
     * id and session token held in preferences, which were saved either earlier or by the login
     * just made.
     */
    @Override
    public void processCardSaleOnline() {
        mProgressActivity = new ProgressDialog(MswipeCardSaleActivity.this);
        mProgressActivity.setMessage("processing...");
        mProgressActivity.show();

        // For cash-at-POS the sale amount is sent as "0.00" with the comma-stripped cash amount.
        // For a card sale the comma-stripped mAmount goes first. In both cases the phone number
        // gets a "+91" prefix.
        if (isSaleWithCash == true) {
            MSWisepadController.getSharedMSWisepadController(MswipeCardSaleActivity.this, AppSharedPrefrences.getAppSharedPrefrencesInstace().getGatewayEnvironment(),
                    AppSharedPrefrences.getAppSharedPrefrencesInstace().getNetworkSource(), null).
                    processSaleWithCashOnline(AppSharedPrefrences.getAppSharedPrefrencesInstace().getReferenceId(), AppSharedPrefrences.getAppSharedPrefrencesInstace().getSessionToken(),
                            "0.00", "0.00", "+91" + mPhoneNo, mReceipt, mEmailId, mNotes, false, false, mAmexSecurityCode, removeChar(mSaleCahAmt, ','),
                            mExtra1, mExtra2, mExtra3, "", "", "", "", "", "", "", new MswipeCardSaleActivity.MSWisepadControllerResponseListenerObserver());
        } else {
            MSWisepadController.getSharedMSWisepadController(MswipeCardSaleActivity.this, AppSharedPrefrences.getAppSharedPrefrencesInstace().getGatewayEnvironment(),
                    AppSharedPrefrences.getAppSharedPrefrencesInstace().getNetworkSource(), null).
                    processCardSaleOnline(AppSharedPrefrences.getAppSharedPrefrencesInstace().getReferenceId(), AppSharedPrefrences.getAppSharedPrefrencesInstace().getSessionToken(),
                            removeChar(mAmount, ','), "0.00", "+91" + mPhoneNo, mReceipt, mEmailId, mNotes, false, false, mAmexSecurityCode, 0.00, 0.00,
                            "", mExtra1, mExtra2, mExtra3, "", "", "", "", "", "", "", new MswipeCardSaleActivity.MSWisepadControllerResponseListenerObserver());
        }
    }

    /**
     * Persists the credentials and session so that RequestTask can reuse the session on the next
     * launch.
     */
    public void saveLoginDetails() {
        try {

            AppSharedPrefrences.getAppSharedPrefrencesInstace().setUserId(mUserId);
            AppSharedPrefrences.getAppSharedPrefrencesInstace().setUserPassword(mPassword);
            AppSharedPrefrences.getAppSharedPrefrencesInstace().setSessionToken(mSessionToken);
            AppSharedPrefrences.getAppSharedPrefrencesInstace().setReferenceId(mReferenceId);
        } catch (Exception e) {
        }
    }

    /**
     * Returns s with every occurrence of c removed, for example removeChar("1,250.00", ',') gives
     * "1250.00". s must be non-null.
     */
    public String removeChar(String s, char c) {
        String r = "";

        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != c) {
                r += s.charAt(i);
            }
        }
        return r;
    }
}
