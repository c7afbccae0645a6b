/*
 * Acts as an intent-driven front door that turns one incoming request into one SDK screen flow and
 * hands a single result back to the caller. onCreate shows a progress dialog and starts an
 * AsyncTask whose doInBackground does nothing, so all the real work happens in its onPostExecute
 * on the main thread. That step reads session and credential extras, picks the gateway
 * environment, and then does one of four things: opens the logout screen, reuses a session,
 * validates credentials and logs in, or returns an error. Once a session exists,
 * processAPKKITRequest checks the amount and launches the requested screen with
 * startActivityForResult. onActivityResult then relays that screen's result with setResult and
 * finish, or chains a signature or void-details screen first. mIsSignatureRequired,
 * mAPKKITREQUESTTYPE and mProgressActivity are the state these steps pass between them.
 */
package com.mivanor.wisepad.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.customviews.CustomProgressDlgFullScreen;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.MSwipeData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.BasicFunctions;
import com.mivanor.wisepad.sdk.util.Constants;
import com.mivanor.wisepad.sdk.view.cardsale.MSCardSaleActivity;
import com.mivanor.wisepad.sdk.view.cardsale.MSCardSaleSignatureActivity;
import com.mivanor.wisepad.sdk.view.cardsale.MSEmiListView;
import com.mivanor.wisepad.sdk.view.cashorbanksale.MSCashSaleActivity;
import com.mivanor.wisepad.sdk.view.cashorbanksale.MSCashSaleSignatureView;
import com.mivanor.wisepad.sdk.view.changepin.MSChangePinActivity;
import com.mivanor.wisepad.sdk.view.lasttransaction.MSLastTransactionActivity;
import com.mivanor.wisepad.sdk.view.login.MSLogOutActivity;
import com.mivanor.wisepad.sdk.view.login.MSLoginActivity;
import com.mivanor.wisepad.sdk.view.voidsale.MSVoidSaleActivity;
import com.mivanor.wisepad.sdk.view.voidsale.MSVoidSaleTxtDetailsActivity;

/**
 * The Class MSAARHandlerActivity.
 */
public class MSAARHandlerActivity extends Activity {

    /**
     * Request codes handed to startActivityForResult. onActivityResult matches on them to learn
     * which screen returned, so each value must stay distinct from every other code used here.
     */
    private static final int MSWIPEWISEPAD_LOGIN_UI_REQUEST      = 4040011;
    private static final int MSWIPEWISEPAD_CARDSALE_REQUEST      = 4040012;
    private static final int MSWIPEWISEPAD_CARDSALE_SIGNATURE_REQUEST      = 4040013;
    private static final int MSWIPEWISEPAD_EMISALE_REQUEST       = 4040014;
    private static final int MSWIPEWISEPAD_LASTTRANSACTION_REQUEST = 4040015;
    private static final int MSWIPEWISEPAD_CASHSALE_REQUEST = 4040016;
    private static final int MSWIPEWISEPAD_BANKSALE_REQUEST = 4040017;
    private static final int MSWIPEWISEPAD_VOIDSALE = 4040018;
    private static final int MSWIPEWISEPAD_VOIDSALE_DETAILS = 4040019;
    private static final int MSWIPEWISEPAD_GET_VOIDSALE_REQUEST       = 4040020;
    private static final int MSWIPEWISEPAD_SET_VOIDSALE_REQUEST       = 4040021;
    private static final int MSWIPEWISEPAD_LOGOUT_REQUEST             = 4040022;
    private static final int MSWIPEWISEPAD_CHANGEPASSWORD_REQUEST     = 4040023;
    private static final int MSWIPEWISEPAD_CASHSALE_SIGNATURE_REQUEST = 4040024;
    private static final int MSWIPEWISEPAD_CASHATPOS_REQUEST          = 4040025;
    private static final int MSWIPEWISEPAD_PREAUTH_REQUEST            = 4040026;
    private static final int MSWIPEWISEPAD_EMILIST_REQUEST            = 4040027;

    /**
     * The Enum APKKIT_REQUESTTYPE.
     *
     */
    public enum APKKIT_REQUESTTYPE {

        /**
         * The login listener tests only for REQUESTTYPE_LOGIN. With that value, a successful login
         * ends the activity with the session data. With any other value, including NO_TASK, the
         * listener goes on to run the requested action.
         */
        REQUESTTYPE_NO_TASK,
        REQUESTTYPE_LOGIN,
        REQUESTTYPE_LOGIN_UI,
        REQUESTTYPE_CARDSALE,
        REQUESTTYPE_CARDSALE_SIGNATURE,
    }

    /**
     * Created in onPostExecute and passed to the controller's login call. It stays null until
     * then, so a login must not start before the request task has run.
     */
    private MSWisepadControllerResponseListenerObserver mMSWisepadControllerResponseListenerObserver = null;
    /**
     * Taken from the "refrenceId" extra, with a missing extra stored as "". It is paired with
     * mSessionTokeniser: when both are non-empty they are written to preferences and login is
     * skipped.
     */
    private String mRefrenceId;
    private String mSessionTokeniser;
    /**
     * Taken from the "username" and "password" extras, with missing values stored as "". They are
     * checked for length, compared with the stored credentials, sent to the login call and saved
     * after a successful login.
     */
    private String mUserId;
    private String mPassword;
    /**
     * Set only by the card sale, cash-at-POS and preauth branches of processAPKKITRequest.
     * onActivityResult reads it to decide whether a successful card-type result goes to the
     * signature screen or straight back to the caller.
     */
    private boolean mIsSignatureRequired=false;
    /**
     * Shared controller fetched in onPostExecute after the environment is stored. It is used to
     * log in, and its gateway connection is stopped once the login answer arrives.
     */
    private MSWisepadController mMSWisepadController=null;
    /**
     * Only one progress dialog is kept at a time. Every place that shows a new one, or leaves the
     * activity, first dismisses the old one and sets this field to null.
     */
    private CustomProgressDlgFullScreen mProgressActivity = null;
    /**
     * Written before a login starts and read by the login listener when the answer arrives.
     */
    public APKKIT_REQUESTTYPE mAPKKITREQUESTTYPE = APKKIT_REQUESTTYPE.REQUESTTYPE_NO_TASK;
    /**
     * Taken from the "production" extra, default false. It selects the PRODUCTION or LABS
     * environment and is forwarded to the card, cash-at-POS, preauth and EMI screens.
     */
    private boolean production;


    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh instance this field is already null; the new dialog below replaces any
        // earlier reference.
        if(mProgressActivity != null) {
            mProgressActivity = null;
        }

        // This dialog stays up until processAPKKITRequest, the login flow or onPause dismisses it.
        mProgressActivity = new CustomProgressDlgFullScreen(
                MSAARHandlerActivity.this, getResources().getString(R.string.loginactivity_login), getString(R.string.processing));
        mProgressActivity.show();

        // Hands this activity to the shared application data object before onPostExecute starts
        // reading and writing AppPrefrences.
        ApplicationData.getApplicationDataSharedInstance().setApplicationSharedpreferencesDelegate(MSAARHandlerActivity.this);
        ApplicationData.getApplicationDataSharedInstance().setCustomFont();

        // The "orientation" extra is matched case-insensitively against "portrait" and
        // "landscape", and any other value keeps the default orientation. When the extra is
        // absent, getStringExtra returns null and the call on it throws. The catch below then
        // leaves the orientation unchanged.
        try {
            if(getIntent().getStringExtra("orientation").equalsIgnoreCase("portrait")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }else if(getIntent().getStringExtra("orientation").equalsIgnoreCase("landscape")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }catch (Exception e){
        }

        // The layout is set after the orientation request, so the first layout pass uses the
        // requested orientation.
        setContentView(R.layout.ms_layout_apkkit_dummy);

        // doInBackground returns at once, so this only defers onPostExecute to a later turn of the
        // main thread, after onCreate has returned.
        APKKITRequestTask mTask = new APKKITRequestTask();
        mTask.execute();
    }

    @Override
    protected void onPause() {
        // The dialog is dismissed every time the activity pauses, including when a launched SDK
        // screen covers it, so it is not left attached to a hidden window.
        super.onPause();
        if(mProgressActivity != null){
            mProgressActivity.dismiss();
            mProgressActivity = null;
        }
    }

    /**
     * Process api request.
     */
    private void processAPKKITRequest() {

        // The dialog is dismissed before any branch below either starts a screen or finishes the
        // activity.
        if(mProgressActivity != null){
            mProgressActivity.dismiss();
            mProgressActivity = null;
        }

        // The action is chosen from the intent's MIME type, compared case-insensitively. If the
        // type is null or matches no branch, nothing is started and the activity is not finished
        // here.
        String mActionCode = getIntent().getType();

        if(mActionCode != null
                && mActionCode.equalsIgnoreCase("mswipe.wisepad.sdk.CardSaleAction")){

            // Kept in the field so that onActivityResult, which runs after the card screen
            // returns, knows whether to show the signature screen.
            mIsSignatureRequired = getIntent().getBooleanExtra("isSignatureRequired", false);

            // A missing "Amount" extra becomes "", so the empty-amount check below handles both an
            // absent amount and a blank one.
            String mAmount = "";
            if(getIntent().getStringExtra("Amount") == null) {
                mAmount = "";
            }else {
                mAmount = getIntent().getStringExtra("Amount");
            }

            // The currency from ApplicationData is formatted into the minimum-amount message. That
            // message is the reply for both a missing amount and one that is too small.
            String message = String.format(getString(R.string.creitsaleamountfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed), ApplicationData.mCurrency);

            // An empty amount ends the request at once: status false, the same text in
            // statusMessage and errMsg, and RESULT_CANCELED.
            if (mAmount.length() == 0) {

                Intent intent = new Intent();
                intent.putExtra("status",false);

                intent.putExtra("statusMessage", message);
                intent.putExtra("errMsg", message);
                setResult(RESULT_CANCELED, intent);
                finish();

            } else if (BasicFunctions.isBelowMinimumAmount(mAmount)) {

                // Amounts that BasicFunctions.isBelowMinimumAmount flags get the same cancelled
                // reply as an empty amount.
                Intent intent = new Intent();
                intent.putExtra("status",false);

                intent.putExtra("statusMessage", message);
                intent.putExtra("errMsg", message);
                setResult(RESULT_CANCELED, intent);
                finish();

            } else {

                // Builds the card sale screen's intent by copying the caller's extras under
                // lower-camel keys ("MailId" becomes "mailId", and so on). Any missing string
                // becomes "", so the screen always receives a non-null string.
                String title = getIntent().getStringExtra("title");
                Intent intent = new Intent(MSAARHandlerActivity.this, MSCardSaleActivity.class);
                intent.putExtra("amount", getIntent().getStringExtra("Amount") == null ? "" :getIntent().getStringExtra("Amount"));
                intent.putExtra("mailId", getIntent().getStringExtra("MailId") == null ? "" :getIntent().getStringExtra("MailId"));
                intent.putExtra("mobileNumber", getIntent().getStringExtra("MobileNumber") == null ? "" :getIntent().getStringExtra("MobileNumber"));
                intent.putExtra("reciept", getIntent().getStringExtra("Reciept") == null ? "" :getIntent().getStringExtra("Reciept"));
                intent.putExtra("notes", getIntent().getStringExtra("Notes") == null ? "" :getIntent().getStringExtra("Notes"));
                intent.putExtra("production", production);

                // A missing or empty title falls back to "card sale".
                if(title != null && title.length()>0){
                    intent.putExtra("title", title);
                }else {
                    intent.putExtra("title", "card sale");
                }

                intent.putExtra("extra1", getIntent().getStringExtra("extra1") == null ? "" :getIntent().getStringExtra("extra1"));
                intent.putExtra("extra2", getIntent().getStringExtra("extra2") == null ? "" :getIntent().getStringExtra("extra2"));
                intent.putExtra("extra3", getIntent().getStringExtra("extra3") == null ? "" :getIntent().getStringExtra("extra3"));

                intent.putExtra("isSignatureRequired", getIntent().getBooleanExtra("isSignatureRequired", false));

                // The card screen's answer comes back to onActivityResult under
                // MSWIPEWISEPAD_CARDSALE_REQUEST.
                startActivityForResult(intent,MSWIPEWISEPAD_CARDSALE_REQUEST);
            }

        }else if(mActionCode != null
                && mActionCode.equalsIgnoreCase("mswipe.wisepad.sdk.CashAtPosAction")){
            // This branch validates "cashAmount" instead of "Amount". It reuses the card sale
            // screen with isSaleWithCash set, and sends cashAmount rather than an amount extra.
            mIsSignatureRequired = getIntent().getBooleanExtra("isSignatureRequired", false);

            String mAmount = "";
            if(getIntent().getStringExtra("cashAmount")==null) {
                mAmount = "";
            }else {
                mAmount = getIntent().getStringExtra("cashAmount");
            }

            String message = String.format(getString(R.string.creitsaleamountfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed), ApplicationData.mCurrency);

            if (mAmount.length() == 0) {

                Intent intent = new Intent();
                intent.putExtra("status",false);

                intent.putExtra("statusMessage", message);
                intent.putExtra("errMsg", message);
                setResult(RESULT_CANCELED, intent);
                finish();

            } else if (BasicFunctions.isBelowMinimumAmount(mAmount)) {

                Intent intent = new Intent();
                intent.putExtra("status",false);

                intent.putExtra("statusMessage", message);
                intent.putExtra("errMsg", message);
                setResult(RESULT_CANCELED, intent);
                finish();

            } else {

                String title = getIntent().getStringExtra("title");
                Intent intent = new Intent(MSAARHandlerActivity.this, MSCardSaleActivity.class);
                intent.putExtra("isSaleWithCash", true);
                intent.putExtra("cashAmount", getIntent().getStringExtra("cashAmount") == null ? "" :getIntent().getStringExtra("cashAmount"));
                intent.putExtra("mailId", getIntent().getStringExtra("MailId") == null ? "" :getIntent().getStringExtra("MailId"));
                intent.putExtra("mobileNumber", getIntent().getStringExtra("MobileNumber") == null ? "" :getIntent().getStringExtra("MobileNumber"));
                intent.putExtra("reciept", getIntent().getStringExtra("Reciept") == null ? "" :getIntent().getStringExtra("Reciept"));
                intent.putExtra("notes", getIntent().getStringExtra("Notes") == null ? "" :getIntent().getStringExtra("Notes"));
                intent.putExtra("production", production);
                // putExtra replaces a value stored under the same key, so the if/else below
                // decides the final title: the caller's non-empty title, or "cash at pos".
                intent.putExtra("title", getIntent().getStringExtra("title"));

                if(title != null && title.length()>0){
                    intent.putExtra("title", title);
                }else {
                    intent.putExtra("title", "cash at pos");
                }

                intent.putExtra("extra1", getIntent().getStringExtra("extra1") == null ? "" :getIntent().getStringExtra("extra1"));
                intent.putExtra("extra2", getIntent().getStringExtra("extra2") == null ? "" :getIntent().getStringExtra("extra2"));
                intent.putExtra("extra3", getIntent().getStringExtra("extra3") == null ? "" :getIntent().getStringExtra("extra3"));

                intent.putExtra("isSignatureRequired", getIntent().getBooleanExtra("isSignatureRequired", false));

                // The result returns under the cash-at-POS code, which sends a successful answer
                // to the same signature screen the card sale uses.
                startActivityForResult(intent,MSWIPEWISEPAD_CASHATPOS_REQUEST);
            }

        } else if(mActionCode != null
                && mActionCode.equalsIgnoreCase("mswipe.wisepad.sdk.PreauthAction")){
            // Preauth runs the same checks as a card sale on "Amount" and opens the card sale
            // screen with isPreauthSale set.
            mIsSignatureRequired = getIntent().getBooleanExtra("isSignatureRequired", false);

            String mAmount = "";
            if(getIntent().getStringExtra("Amount")==null) {
                mAmount = "";
            }else {
                mAmount = getIntent().getStringExtra("Amount");
            }

            String message = String.format(getString(R.string.creitsaleamountfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed), ApplicationData.mCurrency);

            if (mAmount.length() == 0) {

                Intent intent = new Intent();
                intent.putExtra("status",false);

                intent.putExtra("statusMessage", message);
                intent.putExtra("errMsg", message);
                setResult(RESULT_CANCELED, intent);
                finish();

            } else if (BasicFunctions.isBelowMinimumAmount(mAmount)) {

                Intent intent = new Intent();
                intent.putExtra("status",false);

                intent.putExtra("statusMessage", message);
                intent.putExtra("errMsg", message);
                setResult(RESULT_CANCELED, intent);
                finish();

            } else {

                String title = getIntent().getStringExtra("title");
                Intent intent = new Intent(MSAARHandlerActivity.this, MSCardSaleActivity.class);
                intent.putExtra("isPreauthSale", true);
                intent.putExtra("amount", getIntent().getStringExtra("Amount") == null ? "" :getIntent().getStringExtra("Amount"));
                intent.putExtra("mailId", getIntent().getStringExtra("MailId") == null ? "" :getIntent().getStringExtra("MailId"));
                intent.putExtra("mobileNumber", getIntent().getStringExtra("MobileNumber") == null ? "" :getIntent().getStringExtra("MobileNumber"));
                intent.putExtra("reciept", getIntent().getStringExtra("Reciept") == null ? "" :getIntent().getStringExtra("Reciept"));
                intent.putExtra("notes", getIntent().getStringExtra("Notes") == null ? "" :getIntent().getStringExtra("Notes"));
                intent.putExtra("production", production);
                // The value stored here is replaced by the if/else below, which falls back to
                // "preauth sale" for a missing or empty title.
                intent.putExtra("title", getIntent().getStringExtra("title"));

                if(title != null && title.length()>0){
                    intent.putExtra("title", title);
                }else {
                    intent.putExtra("title", "preauth sale");
                }

                intent.putExtra("extra1", getIntent().getStringExtra("extra1") == null ? "" :getIntent().getStringExtra("extra1"));
                intent.putExtra("extra2", getIntent().getStringExtra("extra2") == null ? "" :getIntent().getStringExtra("extra2"));
                intent.putExtra("extra3", getIntent().getStringExtra("extra3") == null ? "" :getIntent().getStringExtra("extra3"));

                intent.putExtra("isSignatureRequired", getIntent().getBooleanExtra("isSignatureRequired", false));

                startActivityForResult(intent,MSWIPEWISEPAD_PREAUTH_REQUEST);
            }

        } else if(mActionCode != null
                && mActionCode.equalsIgnoreCase("mswipe.wisepad.sdk.EmiAction")){

            // The EMI branch validates "EmiAmount" and does not touch mIsSignatureRequired, so
            // that field keeps whatever value it already holds.
            String mAmount = "";
            if(getIntent().getStringExtra("EmiAmount")==null) {
                mAmount = "";
            }else {
                mAmount = getIntent().getStringExtra("EmiAmount");
            }

            String message = String.format(getString(R.string.creitsaleamountfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed), ApplicationData.mCurrency);

            if (mAmount.length() == 0) {

                Intent intent = new Intent();
                intent.putExtra("status",false);

                intent.putExtra("statusMessage", message);
                intent.putExtra("errMsg", message);
                setResult(RESULT_CANCELED, intent);
                finish();

            } else if (BasicFunctions.isBelowMinimumAmount(mAmount)) {

                Intent intent = new Intent();
                intent.putExtra("status",false);

                intent.putExtra("statusMessage", message);
                intent.putExtra("errMsg", message);
                setResult(RESULT_CANCELED, intent);
                finish();

            } else {

                String title = getIntent().getStringExtra("title");
                // Opens the EMI list screen rather than the card sale screen. The EMI amount is
                // sent under both "emiAmount" and "amount", together with the card's first six
                // digits.
                Intent intent = new Intent(MSAARHandlerActivity.this, MSEmiListView.class);
                intent.putExtra("mIsEmiSale", true);
                intent.putExtra("cardFirstSixDigit", getIntent().getStringExtra("CardFirstSixDigit") == null ? "" :getIntent().getStringExtra("CardFirstSixDigit"));
                intent.putExtra("emiAmount", getIntent().getStringExtra("EmiAmount") == null ? "" :getIntent().getStringExtra("EmiAmount"));
                intent.putExtra("amount", getIntent().getStringExtra("EmiAmount") == null ? "" :getIntent().getStringExtra("EmiAmount"));
                intent.putExtra("mailId", getIntent().getStringExtra("MailId") == null ? "" :getIntent().getStringExtra("MailId"));
                intent.putExtra("mobileNumber", getIntent().getStringExtra("MobileNumber") == null ? "" :getIntent().getStringExtra("MobileNumber"));
                intent.putExtra("reciept", getIntent().getStringExtra("Reciept") == null ? "" :getIntent().getStringExtra("Reciept"));
                intent.putExtra("notes", getIntent().getStringExtra("Notes") == null ? "" :getIntent().getStringExtra("Notes"));
                intent.putExtra("production", production);

                if(title != null && title.length()>0){
                    intent.putExtra("title", title);
                }else {
                    intent.putExtra("title", "emi sale");
                }

                intent.putExtra("extra1", getIntent().getStringExtra("extra1") == null ? "" :getIntent().getStringExtra("extra1"));
                intent.putExtra("extra2", getIntent().getStringExtra("extra2") == null ? "" :getIntent().getStringExtra("extra2"));
                intent.putExtra("extra3", getIntent().getStringExtra("extra3") == null ? "" :getIntent().getStringExtra("extra3"));

                intent.putExtra("isSignatureRequired", getIntent().getBooleanExtra("isSignatureRequired", false));

                // The result is routed with MSWIPEWISEPAD_EMILIST_REQUEST, the code the EMI result
                // branch in onActivityResult checks.
                startActivityForResult(intent,MSWIPEWISEPAD_EMILIST_REQUEST);
            }

        } else if(mActionCode != null
                && mActionCode.equalsIgnoreCase("mswipe.wisepad.sdk.LastTrx")){

            // The last-transaction screen needs no amount or extras; its result is forwarded
            // unchanged.
            Intent intent = new Intent(MSAARHandlerActivity.this, MSLastTransactionActivity.class);
            startActivityForResult(intent,MSWIPEWISEPAD_LASTTRANSACTION_REQUEST);

        } else if(mActionCode != null
                && mActionCode.equalsIgnoreCase("mswipe.wisepad.sdk.CashSaleAction")){

            // Cash sale uses a different message resource for its amount errors and opens the cash
            // sale screen. It sends no title, production flag or extra1 to extra3.
            String mAmount = "";
            if(getIntent().getStringExtra("Amount")==null) {
                mAmount = "";
            }else {
                mAmount = getIntent().getStringExtra("Amount");
            }

            String message = String.format(getString(R.string.creditsalesalecashfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed), ApplicationData.mCurrency);

            if (mAmount.length() == 0) {

                Intent intent = new Intent();
                intent.putExtra("status",false);

                intent.putExtra("statusMessage", message);
                intent.putExtra("errMsg", message);
                setResult(RESULT_CANCELED, intent);
                finish();

            } else if (BasicFunctions.isBelowMinimumAmount(mAmount)) {

                Intent intent = new Intent();
                intent.putExtra("status",false);

                intent.putExtra("statusMessage", message);
                intent.putExtra("errMsg", message);
                setResult(RESULT_CANCELED, intent);
                finish();

            } else {

                Intent intent = new Intent(MSAARHandlerActivity.this, MSCashSaleActivity.class);
                intent.putExtra("amount", getIntent().getStringExtra("Amount") == null ? "" :getIntent().getStringExtra("Amount"));
                intent.putExtra("mailId", getIntent().getStringExtra("MailId") == null ? "" :getIntent().getStringExtra("MailId"));
                intent.putExtra("mobileNumber", getIntent().getStringExtra("MobileNumber") == null ? "" :getIntent().getStringExtra("MobileNumber"));
                intent.putExtra("reciept", getIntent().getStringExtra("Reciept") == null ? "" :getIntent().getStringExtra("Reciept"));
                intent.putExtra("notes", getIntent().getStringExtra("Notes") == null ? "" :getIntent().getStringExtra("Notes"));
                intent.putExtra("isSignatureRequired", getIntent().getBooleanExtra("isSignatureRequired", false));

                startActivityForResult(intent,MSWIPEWISEPAD_CASHSALE_REQUEST);
            }

        } else if(mActionCode != null
                && mActionCode.equalsIgnoreCase("mswipe.wisepad.sdk.BankSaleAction")){

            // Bank sale runs the same amount checks as cash sale and opens the same cash sale
            // screen, but sets mIsBankSale.
            String mAmount = "";
            if(getIntent().getStringExtra("Amount")==null) {
                mAmount = "";
            }else {
                mAmount = getIntent().getStringExtra("Amount");
            }

            String message = String.format(getString(R.string.creditsalesalecashfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed), ApplicationData.mCurrency);

            if (mAmount.length() == 0) {

                Intent intent = new Intent();
                intent.putExtra("status",false);

                intent.putExtra("statusMessage", message);
                intent.putExtra("errMsg", message);
                setResult(RESULT_CANCELED, intent);
                finish();

            } else if (BasicFunctions.isBelowMinimumAmount(mAmount)) {

                Intent intent = new Intent();
                intent.putExtra("status",false);

                intent.putExtra("statusMessage", message);
                intent.putExtra("errMsg", message);
                setResult(RESULT_CANCELED, intent);
                finish();

            } else {

                Intent intent = new Intent(MSAARHandlerActivity.this, MSCashSaleActivity.class);
                intent.putExtra("mIsBankSale", true);
                intent.putExtra("amount", getIntent().getStringExtra("Amount") == null ? "" :getIntent().getStringExtra("Amount"));
                intent.putExtra("mailId", getIntent().getStringExtra("MailId") == null ? "" :getIntent().getStringExtra("MailId"));
                intent.putExtra("mobileNumber", getIntent().getStringExtra("MobileNumber") == null ? "" :getIntent().getStringExtra("MobileNumber"));
                // Cheque and date details from the caller are only passed on in the bank sale
                // branch.
                intent.putExtra("cheque", getIntent().getStringExtra("Cheque") == null ? "" :getIntent().getStringExtra("Cheque"));
                intent.putExtra("formatedDate", getIntent().getStringExtra("FormatedDate") == null ? "" :getIntent().getStringExtra("FormatedDate"));
                intent.putExtra("reciept", getIntent().getStringExtra("Reciept") == null ? "" :getIntent().getStringExtra("Reciept"));
                intent.putExtra("notes", getIntent().getStringExtra("Notes") == null ? "" :getIntent().getStringExtra("Notes"));
                intent.putExtra("isSignatureRequired", getIntent().getBooleanExtra("isSignatureRequired", false));

                startActivityForResult(intent,MSWIPEWISEPAD_BANKSALE_REQUEST);
            }

        } else if(mActionCode != null
                && mActionCode.equalsIgnoreCase("mswipe.wisepad.sdk.VoidSaleAction")){

            // No amount check is made for a void. The screen starts with
            // mIsRequestForSubmitVoidDetails false, and a successful lookup then moves on to the
            // void details screen in onActivityResult.
            Intent intent = new Intent(MSAARHandlerActivity.this, MSVoidSaleActivity.class);
            intent.putExtra("mIsRequestForSubmitVoidDetails", false);
            intent.putExtra("amount", getIntent().getStringExtra("Amount") == null ? "" :getIntent().getStringExtra("Amount"));
            intent.putExtra("last4digits", getIntent().getStringExtra("Last4digits") == null ? "" :getIntent().getStringExtra("Last4digits"));
            intent.putExtra("selectedDate", getIntent().getStringExtra("SelectedDate") == null ? "" :getIntent().getStringExtra("SelectedDate"));
            startActivityForResult(intent,MSWIPEWISEPAD_VOIDSALE);

        } else if(mActionCode != null
                && mActionCode.equalsIgnoreCase("mswipe.wisepad.sdk.ChangePassword")){

            // The old and new passwords from the caller are passed straight to the change-PIN
            // screen, with missing values sent as "".
            Intent intent = new Intent(MSAARHandlerActivity.this, MSChangePinActivity.class);
            intent.putExtra("orignalPassword", getIntent().getStringExtra("orignalPassword") == null ? "" :getIntent().getStringExtra("orignalPassword"));
            intent.putExtra("newPassword", getIntent().getStringExtra("newPassword") == null ? "" :getIntent().getStringExtra("newPassword"));
            startActivityForResult(intent,MSWIPEWISEPAD_CHANGEPASSWORD_REQUEST);

        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The login screen's result is passed through unchanged whatever its result code.
        if(requestCode == MSWIPEWISEPAD_LOGIN_UI_REQUEST){

            if (resultCode == RESULT_OK) {

                setResult(resultCode, data);
                finish();

            }else {

                setResult(resultCode, data);
                finish();
            }

        }else if(requestCode == MSWIPEWISEPAD_CARDSALE_REQUEST){

            // data is read before resultCode is checked, so this flow relies on the card screen
            // always returning a result intent; a null one would throw here.
            boolean mStatus = data.getBooleanExtra("status", false);
            String mStatusMessage = data.getStringExtra("statusMessage");

            if (resultCode == RESULT_OK) {

                // When a signature is wanted, the serialized card sale response goes to the
                // signature screen. That screen's result, arriving under the signature code, is
                // what finally reaches the caller.
                if(mIsSignatureRequired){

                    Intent intent = new Intent(MSAARHandlerActivity.this, MSCardSaleSignatureActivity.class);
                    intent.putExtra("Title", "card sale");
                    intent.putExtra("cardSaleResponseData", data.getSerializableExtra("cardSaleResponseData"));

                    startActivityForResult(intent,MSWIPEWISEPAD_CARDSALE_SIGNATURE_REQUEST);

                }else {

                    // Without a signature, the receipt fields are copied out of the screen's
                    // extras into a fresh reply. Any extra that is missing is copied as null.
                    String RRNo = data.getExtras().getString("RRNo");
                    String AuthCode = data.getExtras().getString("AuthCode");
                    String TVR = data.getExtras().getString("TVR");
                    String TSI = data.getExtras().getString("TSI");
                    String receiptDetail = data.getExtras().getString("receiptDetail");

                    Intent intent = new Intent();
                    intent.putExtra("status", mStatus);
                    intent.putExtra("statusMessage", mStatusMessage);
                    intent.putExtra("Title", "card sale");
                    intent.putExtra("RRNo", RRNo);
                    intent.putExtra("AuthCode", AuthCode);
                    intent.putExtra("TVR", TVR);
                    intent.putExtra("TSI", TSI);
                    intent.putExtra("receiptDetail", receiptDetail);
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }else {

                // A failed card sale passes back errMsg and errNo from the card screen, together
                // with its status and status message.
                Intent intent = new Intent();
                intent.putExtra("status", mStatus);
                intent.putExtra("statusMessage", mStatusMessage);
                intent.putExtra("errMsg", data.getExtras().getString("errMsg"));
                intent.putExtra("errNo", data.getExtras().getString("errNo"));
                setResult(RESULT_CANCELED, intent);
                finish();
            }

        }else if(requestCode == MSWIPEWISEPAD_CASHATPOS_REQUEST){

            // Cash at POS follows the card sale handling, but its failure reply carries errMsg
            // only, with no errNo.
            boolean mStatus = data.getBooleanExtra("status",false);
            String mStatusMessage = data.getStringExtra("statusMessage");

            if (resultCode == RESULT_OK) {

                if(mIsSignatureRequired){

                    Intent intent = new Intent(MSAARHandlerActivity.this, MSCardSaleSignatureActivity.class);
                    intent.putExtra("Title", "cash at pos");
                    intent.putExtra("cardSaleResponseData", data.getSerializableExtra("cardSaleResponseData"));

                    startActivityForResult(intent,MSWIPEWISEPAD_CARDSALE_SIGNATURE_REQUEST);

                }else {

                    String RRNo = data.getExtras().getString("RRNo");
                    String AuthCode = data.getExtras().getString("AuthCode");
                    String TVR = data.getExtras().getString("TVR");
                    String TSI = data.getExtras().getString("TSI");
                    String receiptDetail = data.getExtras().getString("receiptDetail");

                    Intent intent = new Intent();
                    intent.putExtra("status", mStatus);
                    intent.putExtra("statusMessage", mStatusMessage);
                    intent.putExtra("Title", "cash at pos");
                    intent.putExtra("RRNo", RRNo);
                    intent.putExtra("AuthCode", AuthCode);
                    intent.putExtra("TVR", TVR);
                    intent.putExtra("TSI", TSI);
                    intent.putExtra("receiptDetail", receiptDetail);
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }else {

                Intent intent = new Intent();
                intent.putExtra("status", mStatus);
                intent.putExtra("statusMessage", mStatusMessage);
                intent.putExtra("errMsg", data.getExtras().getString("errMsg"));
                setResult(RESULT_CANCELED, intent);
                finish();
            }

        }else if(requestCode == MSWIPEWISEPAD_PREAUTH_REQUEST){

            // Preauth results follow the card sale handling, with the preauth title in the
            // flattened reply.
            boolean mStatus = data.getBooleanExtra("status",false);
            String mStatusMessage = data.getStringExtra("statusMessage");

            if (resultCode == RESULT_OK) {

                if(mIsSignatureRequired){

                    Intent intent = new Intent(MSAARHandlerActivity.this, MSCardSaleSignatureActivity.class);
                    intent.putExtra("Title", "preauth sale");
                    intent.putExtra("cardSaleResponseData", data.getSerializableExtra("cardSaleResponseData"));

                    startActivityForResult(intent,MSWIPEWISEPAD_CARDSALE_SIGNATURE_REQUEST);

                }else {

                    String RRNo = data.getExtras().getString("RRNo");
                    String AuthCode = data.getExtras().getString("AuthCode");
                    String TVR = data.getExtras().getString("TVR");
                    String TSI = data.getExtras().getString("TSI");
                    String receiptDetail = data.getExtras().getString("receiptDetail");

                    Intent intent = new Intent();
                    intent.putExtra("status", mStatus);
                    intent.putExtra("statusMessage", mStatusMessage);
                    intent.putExtra("Title", "preuath sale");
                    intent.putExtra("RRNo", RRNo);
                    intent.putExtra("AuthCode", AuthCode);
                    intent.putExtra("TVR", TVR);
                    intent.putExtra("TSI", TSI);
                    intent.putExtra("receiptDetail", receiptDetail);
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }else {

                Intent intent = new Intent();
                intent.putExtra("status", mStatus);
                intent.putExtra("statusMessage", mStatusMessage);
                intent.putExtra("errMsg", data.getExtras().getString("errMsg"));
                intent.putExtra("errNo", data.getExtras().getString("errNo"));
                setResult(RESULT_CANCELED, intent);
                finish();
            }

        }else if(requestCode == MSWIPEWISEPAD_EMILIST_REQUEST){

            // EMI results follow the card sale handling. The signature path depends on
            // mIsSignatureRequired, which the EMI request branch leaves unchanged.
            boolean mStatus = data.getBooleanExtra("status",false);
            String mStatusMessage = data.getStringExtra("statusMessage");

            if (resultCode == RESULT_OK) {

                if(mIsSignatureRequired){

                    Intent intent = new Intent(MSAARHandlerActivity.this, MSCardSaleSignatureActivity.class);
                    intent.putExtra("Title", "emi sale");
                    intent.putExtra("cardSaleResponseData", data.getSerializableExtra("cardSaleResponseData"));

                    startActivityForResult(intent,MSWIPEWISEPAD_CARDSALE_SIGNATURE_REQUEST);

                }else {

                    String RRNo = data.getExtras().getString("RRNo");
                    String AuthCode = data.getExtras().getString("AuthCode");
                    String TVR = data.getExtras().getString("TVR");
                    String TSI = data.getExtras().getString("TSI");
                    String receiptDetail = data.getExtras().getString("receiptDetail");

                    Intent intent = new Intent();
                    intent.putExtra("status", mStatus);
                    intent.putExtra("statusMessage", mStatusMessage);
                    intent.putExtra("Title", "emi sale");
                    intent.putExtra("RRNo", RRNo);
                    intent.putExtra("AuthCode", AuthCode);
                    intent.putExtra("TVR", TVR);
                    intent.putExtra("TSI", TSI);
                    intent.putExtra("receiptDetail", receiptDetail);
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }else {

                Intent intent = new Intent();
                intent.putExtra("status", mStatus);
                intent.putExtra("statusMessage", mStatusMessage);
                intent.putExtra("errMsg", data.getExtras().getString("errMsg"));
                intent.putExtra("errNo", data.getExtras().getString("errNo"));
                setResult(RESULT_CANCELED, intent);
                finish();
            }

        }else if(requestCode == MSWIPEWISEPAD_CARDSALE_SIGNATURE_REQUEST){

            // All four card-type flows share this signature request code, and the signature
            // screen's result is forwarded as it is.
            if (resultCode == RESULT_OK) {

                setResult(resultCode, data);
                finish();

            }else {

                setResult(resultCode, data);
                finish();
            }

        }else if(requestCode == MSWIPEWISEPAD_LASTTRANSACTION_REQUEST){

            // The last-transaction result is forwarded as it is for every result code.
            if (resultCode == RESULT_OK) {

                setResult(resultCode, data);
                finish();

            }else {

                setResult(resultCode, data);
                finish();
            }

        }else if(requestCode == MSWIPEWISEPAD_VOIDSALE){

            // A successful void lookup copies the chosen transaction's fields into the details
            // screen's intent. A cancel or failure is passed straight back to the caller.
            if (resultCode == RESULT_OK) {

                Intent intent = new Intent(MSAARHandlerActivity.this, MSVoidSaleTxtDetailsActivity.class);
                intent.putExtra("status", true);
                intent.putExtra("trxDate", data.getStringExtra("trxDate"));
                intent.putExtra("formatedDate", data.getStringExtra("formatedDate"));
                intent.putExtra("stanId", data.getStringExtra("stanId"));
                intent.putExtra("voucherNo", data.getStringExtra("voucherNo"));
                intent.putExtra("cardNo", data.getStringExtra("cardNo"));
                intent.putExtra("trxAmnt", data.getStringExtra("trxAmnt"));
                intent.putExtra("authCode", data.getStringExtra("authCode"));
                intent.putExtra("rrNo", data.getStringExtra("rrNo"));
                startActivityForResult(intent, MSWIPEWISEPAD_VOIDSALE_DETAILS);

            }else {

                setResult(resultCode, data);
                finish();
            }

        }else if(requestCode == MSWIPEWISEPAD_VOIDSALE_DETAILS){

            // The void details screen's answer is the final void result and is forwarded
            // unchanged.
            if (resultCode == RESULT_OK) {

                setResult(resultCode, data);
                finish();

            }else {

                setResult(resultCode, data);
                finish();
            }

        }else if(requestCode == MSWIPEWISEPAD_CASHSALE_REQUEST){

            // new Intent(data) copies the cash sale result with all its extras. setClass then
            // retargets that copy at the cash signature view, so every field reaches the signature
            // step. This path does not check mIsSignatureRequired.
            if (resultCode == RESULT_OK) {

                Intent intent = new Intent(data);

                intent.setClass(MSAARHandlerActivity.this, MSCashSaleSignatureView.class);
                startActivityForResult(intent, MSWIPEWISEPAD_CASHSALE_SIGNATURE_REQUEST);

            }else {

                setResult(resultCode, data);
                finish();
            }

        }else if(requestCode == MSWIPEWISEPAD_BANKSALE_REQUEST){

            // A successful bank sale goes through the same cash signature view and returns under
            // the cash signature code.
            if (resultCode == RESULT_OK) {

                Intent intent = new Intent(data);

                intent.setClass(MSAARHandlerActivity.this, MSCashSaleSignatureView.class);
                startActivityForResult(intent, MSWIPEWISEPAD_CASHSALE_SIGNATURE_REQUEST);

            }else {

                setResult(resultCode, data);
                finish();
            }

        }else if(requestCode == MSWIPEWISEPAD_CASHSALE_SIGNATURE_REQUEST){

            // The cash signature view's result is the final reply for both cash and bank sales.
            if (resultCode == RESULT_OK) {

                setResult(resultCode, data);
                finish();

            }else {

                setResult(resultCode, data);
                finish();
            }

        }else if(requestCode == MSWIPEWISEPAD_CHANGEPASSWORD_REQUEST){

            // The change-PIN screen's result is passed through unchanged.
            if (resultCode == RESULT_OK) {

                setResult(resultCode, data);
                finish();

            }else {

                setResult(resultCode, data);
                finish();
            }

        }else if(requestCode == MSWIPEWISEPAD_LOGOUT_REQUEST){

            // The logout result is forwarded whatever its result code.
            setResult(resultCode, data);
            finish();

        }
    }

    /**
     * Authenticate merchant.
     */
    public void authenticateMerchant(){

        // Called from onPostExecute and from the confirmation dialog's yes button, so every login
        // goes through processLoginRequest.
        processLoginRequest();
    }

    /**
     * Process login request.
     */
    private void processLoginRequest() {

        try {

            // Any dialog still showing is dismissed first, so only one dialog is visible while
            // authenticating.
            if(mProgressActivity != null) {
                mProgressActivity.dismiss();
                mProgressActivity = null;
            }

            // This dialog stays up until the login listener answers or the activity pauses.
            mProgressActivity = new CustomProgressDlgFullScreen(
                    MSAARHandlerActivity.this, getResources().getString(R.string.loginactivity_login), getString(R.string.authenticating));
            mProgressActivity.show();

            // The login runs through the controller, and its answer arrives later in the
            // observer's onReponseData. mMSWisepadController and the observer must already have
            // been set up by onPostExecute. Any exception thrown here is caught and ignored.
            mMSWisepadController.authenticateMerchant(mUserId, mPassword, mMSWisepadControllerResponseListenerObserver);		//calling API "login"

        } catch (Exception e) {
        }
    }

    /**
     * Save login details.
     *
     * @param mLoginResponseData the m login response data
     */
    public void saveLoginDetails(LoginResponseData mLoginResponseData){

        // The user id and password saved to preferences are this request's own values, not values
        // from the response. onPostExecute compares them on the next launch to decide whether to
        // reuse the session.
        MSwipeData mswipeData = new MSwipeData(MSAARHandlerActivity.this);

        AppPrefrences.setUserId(mUserId);
        AppPrefrences.setUserPassword(mPassword);

        // The session token and reference id from the response are what later requests with no
        // session extras reuse.
        AppPrefrences.setSessionToken(mLoginResponseData.getSessionTokeniser());
        AppPrefrences.setReferenceId(mLoginResponseData.getReferenceId());
        // The full response is also persisted through MSwipeData. A failure there is ignored, and
        // the preference values above are kept.
        try {
            mswipeData.saveLoginDetails(mLoginResponseData);
        } catch (Exception e) {
        }
    }

    /**
     * The Class MSWisepadControllerResponseListenerObserver.
     */
    class MSWisepadControllerResponseListenerObserver implements MSWisepadControllerResponseListener{

        /**
         * Called by the controller with the login answer.
         */
        @Override
        public void onReponseData(MSDataStore mWiSepayData) {
            if(mProgressActivity != null) {
                mProgressActivity.dismiss();
                mProgressActivity = null;
            }

            // The gateway connection is stopped before the answer is examined. Errors while
            // stopping it are ignored, so the answer is still handled.
            try{

                if(mMSWisepadController != null){
                    mMSWisepadController.stopMSGatewayConnection();
                }

            }catch(Exception e){
            }

            // The cast assumes the controller always answers a login with LoginResponseData; any
            // other store type would throw ClassCastException.
            LoginResponseData mLoginResponseData = (LoginResponseData) mWiSepayData;
            // On success, the details are saved before deciding what to do next. The delayed
            // action below therefore finds the new session in preferences.
            if(mLoginResponseData.getResponseStatus()) {
                saveLoginDetails(mLoginResponseData);

                // A login-only request ends here and returns the new reference id and session
                // token to the caller under "Reference_Id" and "Session_Tokeniser".
                if(mAPKKITREQUESTTYPE == APKKIT_REQUESTTYPE.REQUESTTYPE_LOGIN){

                    Intent intent = new Intent();
                    intent.putExtra("status", true);
                    intent.putExtra("Reference_Id", mLoginResponseData.getReferenceId());
                    intent.putExtra("Session_Tokeniser", mLoginResponseData.getSessionTokeniser());
                    setResult(RESULT_OK, intent);
                    finish();

                }else {

                    // For any other request, the requested action runs after a 3000 ms delay,
                    // using the session just saved.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            processAPKKITRequest();
                        }
                    }, 3000);
                }

            }else{

                // A rejected login returns the response's failure reason as both statusMessage and
                // errMsg, with RESULT_CANCELED.
                Intent intent = new Intent();
                intent.putExtra("status", false);
                intent.putExtra("statusMessage", mLoginResponseData.getResponseFailureReason());
                intent.putExtra("errMsg", mLoginResponseData.getResponseFailureReason());
                setResult(RESULT_CANCELED, intent);
                finish();
            }

        }

    }

    /**
     * The Class APKKITRequestTask.
     */
    class APKKITRequestTask extends AsyncTask<Void, Void, Void> {

        /**
         * Does no work, so that onPostExecute runs on the main thread after onCreate has returned.
         */
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Every string extra is read with a missing value stored as "", so the length checks
            // below never meet null.
            String mActionCode = getIntent().getType();
            mRefrenceId = getIntent().getStringExtra("refrenceId") == null ? "" :getIntent().getStringExtra("refrenceId");
            mSessionTokeniser = getIntent().getStringExtra("sessionTokeniser") == null ? "" :getIntent().getStringExtra("sessionTokeniser");
            mUserId = getIntent().getStringExtra("username") == null ? "" :getIntent().getStringExtra("username");
            mPassword = getIntent().getStringExtra("password") == null ? "" :getIntent().getStringExtra("password");
            production = getIntent().getBooleanExtra("production", false);
            boolean mIsPrinterSupported = getIntent().getBooleanExtra("isPrinterSupported", false);
            boolean mIsPrintSignatureOnReceipt = getIntent().getBooleanExtra("isPrintSignatureOnReceipt", false);

            // The environment is stored before the controller is fetched, because the controller
            // call below reads it back from AppPrefrences.
            if(production){
                AppPrefrences.setARRKITEnvironment(MSWisepadController.GATEWAY_ENVIRONMENT.PRODUCTION);

            }else{
                AppPrefrences.setARRKITEnvironment(MSWisepadController.GATEWAY_ENVIRONMENT.LABS);
            }

            // Fetches the shared controller with the stored environment and the SIM network
            // source.
            mMSWisepadController = MSWisepadController.getSharedMSWisepadController(MSAARHandlerActivity.this, AppPrefrences.getARRKITEnvironment(), MSWisepadController.NETWORK_SOURCE.SIM, null);
            mMSWisepadControllerResponseListenerObserver = new MSWisepadControllerResponseListenerObserver();
            // The printer settings from the caller are written to preferences for the sale and
            // receipt screens to read.
            AppPrefrences.setPrinterSupportRequired(mIsPrinterSupported);
            AppPrefrences.setPrintSignatureRequired(mIsPrintSignatureOnReceipt);

            // The checks run in this order: a logout request first, whatever the credentials are;
            // then a caller-supplied session; then username and password. If none of these
            // applies, the request fails as invalid credentials.
            if(mActionCode != null
                    && mActionCode.equalsIgnoreCase("mswipe.wisepad.sdk.LogOut")){

                Intent intent = new Intent(MSAARHandlerActivity.this, MSLogOutActivity.class);
                startActivityForResult(intent, MSWIPEWISEPAD_LOGOUT_REQUEST);

            }else if(mRefrenceId.length()>0
                    && mSessionTokeniser.length()>0){

                // A caller-supplied session is stored and used directly, with no login call.
                AppPrefrences.setReferenceId(mRefrenceId);
                AppPrefrences.setSessionToken(mSessionTokeniser);

                processAPKKITRequest();

            }else if(mUserId.length()>0
                    && mPassword.length()>0){

                // The user id must be at least 10 characters long and must not start with "0". For
                // example, "012345678" fails the length rule first, while "0123456789" passes the
                // length rule but fails the zero rule.
                if(mUserId.length() < 10){
                    Intent intent = new Intent();
                    intent.putExtra("status",false);
                    intent.putExtra("statusMessage", getString(R.string.apkhandler_activity_minimum_length_userid_should_be_10_characters));
                    intent.putExtra("errMsg", getResources().getString(R.string.apkhandler_activity_minimum_length_userid_should_be_10_characters));
                    setResult(RESULT_CANCELED, intent);
                    finish();

                }else if(mUserId.startsWith("0")){

                    Intent intent = new Intent();
                    intent.putExtra("status",false);
                    intent.putExtra("statusMessage", getString(R.string.apkhandler_activity_user_id_cannot_start_with_0));
                    intent.putExtra("errMsg", getResources().getString(R.string.apkhandler_activity_user_id_cannot_start_with_0));
                    setResult(RESULT_CANCELED, intent);
                    finish();

                }else if(mPassword.length() == 0||mPassword.length()<6) {

                    // A password shorter than 6 characters ends the request here; for example,
                    // "abc12" is rejected.
                    Intent intent = new Intent();
                    intent.putExtra("status",false);
                    intent.putExtra("statusMessage", getResources().getString(R.string.apkhandler_activity_minimum_length_password_should_be_6_characters));
                    intent.putExtra("errMsg", getResources().getString(R.string.apkhandler_activity_minimum_length_password_should_be_6_characters));
                    setResult(RESULT_CANCELED, intent);
                    finish();

                }else if(mActionCode != null
                        && mActionCode.equalsIgnoreCase("mswipe.wisepad.sdk.LoginAction")){
                    // Marks the request as login-only, so the listener returns the session to the
                    // caller instead of running an action.
                    mAPKKITREQUESTTYPE = APKKIT_REQUESTTYPE.REQUESTTYPE_LOGIN;
                    authenticateMerchant();

                }else if(mActionCode != null
                        && mActionCode.equalsIgnoreCase("mswipe.wisepad.sdk.LoginActionUI")){

                    // The login screen does the work in this case. Its result comes back under the
                    // login UI code and is forwarded unchanged.
                    mAPKKITREQUESTTYPE = APKKIT_REQUESTTYPE.REQUESTTYPE_LOGIN_UI;
                    Intent intent = new Intent(MSAARHandlerActivity.this, MSLoginActivity.class);
                    intent.putExtra("username", mUserId);
                    intent.putExtra("password", mPassword);
                    startActivityForResult(intent, MSWIPEWISEPAD_LOGIN_UI_REQUEST);

                }else if(AppPrefrences.getUserId().length() == 0
                        || AppPrefrences.getUserPassword().length() == 0
                        || AppPrefrences.getReferenceId().length() == 0
                        || AppPrefrences.getSessionToken().length() == 0){

                    // If any stored credential or session value is empty, a fresh login runs. The
                    // listener then saves the result and runs the requested action.
                    authenticateMerchant();

                }else if(AppPrefrences.getUserId().equals(mUserId) && AppPrefrences.getUserPassword().equals(mPassword)){
                    // When the credentials match the stored ones, the stored session is reused and
                    // the login step is skipped.
                    processAPKKITRequest();

                }else{

                    // When the credentials differ from the stored ones, the user must confirm. Yes
                    // logs in with the new credentials, which saveLoginDetails then stores. No
                    // cancels the request with the transaction-cancel message.
                    final Dialog dialog = Constants.showDialog(MSAARHandlerActivity.this, getResources().getString(R.string.mswipe), "the change in userid or password detected for authentication, do you wish to continue with the new login credentials?", Constants.CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_CONFIRMATION, getString(R.string.yes), getString(R.string.no));
                    RelativeLayout rlt_yes = (RelativeLayout) dialog.findViewById(R.id.customdlg_sdk_RLT_yes);
                    rlt_yes.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            authenticateMerchant();
                        }
                    });
                    RelativeLayout rlt_no = (RelativeLayout) dialog.findViewById(R.id.customdlg_sdk_RLT_no);
                    rlt_no.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            Intent intent = new Intent();
                            intent.putExtra("status",false);
                            intent.putExtra("statusMessage", getResources().getString(R.string.transaction_cancel));
                            intent.putExtra("errMsg",getResources().getString(R.string.transaction_cancel));
                            setResult(RESULT_CANCELED, intent);
                            finish();

                        }
                    });
                    dialog.show();
                }
            }else {

                // Reached when there is no complete session pair and the username or password is
                // empty.
                Intent intent = new Intent();
                intent.putExtra("status",false);
                intent.putExtra("statusMessage", "invalid user credentials");
                intent.putExtra("errMsg","invalid user credentials");
                setResult(RESULT_CANCELED, intent);
                finish();

            }
        }
    }

    /**
     * Removes every occurrence of a char from a string.
     *
     * @param s the source string
     * @param c the char to remove
     * @return the string without the char
     */
    public String removeChar(String s, char c) {
        // Builds a new string by appending each character that differs from c. For example,
        // removeChar("1,234.00", ',') gives "1234.00". An empty s gives "", and a null s throws
        // NullPointerException.
        String r = "";
        for (int i = 0; i < s.length(); i ++) {
            if (s.charAt(i) != c)
                r += s.charAt(i);
        }
        return r;
    }
}
