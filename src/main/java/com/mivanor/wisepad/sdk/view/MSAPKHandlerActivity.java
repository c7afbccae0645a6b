/*
 * Receives a payment request from another app through the launching intent's action and extras,
 * signs the merchant in if needed, and forwards the request to the matching sale, void, report,
 * password or logout screen, then hands that screen's result back to the caller and finishes.
 * onCreate starts an AsyncTask whose onPostExecute reads the session or credentials on the main
 * thread. It then calls processAPKKITRequest directly, or first calls authenticateMerchant, whose
 * response listener saves the login and later calls processAPKKITRequest. onActivityResult either
 * chains a follow-up screen (signature capture, void details) or copies the child result and
 * finishes. The fields mIsSignatureRequired and mAPKKITREQUESTTYPE carry decisions from the
 * request phase into the result and login-response phases.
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

public class MSAPKHandlerActivity extends Activity {
	
	/**
	 * Request codes for startActivityForResult. onActivityResult relies on them to tell which
	 * child screen returned, so each value must stay distinct.
	 */
	private static final int MSWIPEWISEPAD_LOGIN_UI_REQUEST		= 4040011;
	private static final int MSWIPEWISEPAD_CARDSALE_REQUEST		= 4040012;
	private static final int MSWIPEWISEPAD_CARDSALE_SIGNATURE_REQUEST		= 4040013;
	private static final int MSWIPEWISEPAD_LASTTRANSACTION_REQUEST  		= 4040015;
	private static final int MSWIPEWISEPAD_EMISALE_REQUEST	= 4040014;
	private static final int MSWIPEWISEPAD_CASHSALE_REQUEST		= 4040016;
	private static final int MSWIPEWISEPAD_CASHSALE_SIGNATURE_REQUEST	= 4040024;
	private static final int MSWIPEWISEPAD_BANKSALE_REQUEST	= 4040017;
	private static final int MSWIPEWISEPAD_VOIDSALE	= 4040018;
	private static final int MSWIPEWISEPAD_VOIDSALE_DETAILS	= 4040019;
	private static final int MSWIPEWISEPAD_GET_VOIDSALE_REQUEST = 4040020;
	private static final int MSWIPEWISEPAD_SET_VOIDSALE_REQUEST = 4040021;
	private static final int MSWIPEWISEPAD_LOGOUT_REQUEST = 4040022;
	private static final int MSWIPEWISEPAD_CHANGEPASSWORD_REQUEST = 4040023; 
	private static final int MSWIPEWISEPAD_CASHATPOS_REQUEST		= 4040025;
	private static final int MSWIPEWISEPAD_PREAUTH_REQUEST		= 4040026;
	private static final int MSWIPEWISEPAD_EMILIST_REQUEST		= 4040027;
	
	/**
	 * Created in onPostExecute before any login can start, and passed to the controller as the
	 * callback for authenticateMerchant.
	 */
	private MSWisepadControllerResponseListenerObserver mMSWisepadControllerResponseListenerObserver = null;
	/**
	 * Assigned from the isSignatureRequired extra only in the card sale, cash at POS and preauth
	 * branches of processAPKKITRequest. It is read when those children return, to choose between
	 * the signature screen and an immediate result. The EMI branch does not assign it, so for EMI
	 * results it keeps its default of false.
	 */
	private boolean mIsSignatureRequired								= false;
	/**
	 * Obtained in onPostExecute for the chosen gateway environment. It performs the login, and its
	 * gateway connection is stopped once the login response arrives.
	 */
	private MSWisepadController mMSWisepadController					= null;
	/**
	 * Full-screen progress dialog shown only while a login is in flight. Every place that touches
	 * it checks for null and sets it back to null after dismissing, so a second dismiss is
	 * skipped.
	 */
	private CustomProgressDlgFullScreen mProgressActivity				= null;
	
	/**
	 * Set before a login starts and read by the response listener. Only REQUESTTYPE_LOGIN makes
	 * the listener return the session data instead of going on to processAPKKITRequest. The
	 * default NO_TASK therefore means "log in, then run the requested action".
	 */
	public APKKIT_REQUESTTYPE mAPKKITREQUESTTYPE				= APKKIT_REQUESTTYPE.REQUESTTYPE_NO_TASK;
	
	/**
	 * Filled from the launching intent in onPostExecute, with a missing extra mapped to "". The
	 * length checks there therefore never see null.
	 */
	private String mRefrenceId, mSessionTokeniser, mUserId, mPassword;
	/**
	 * Chooses between the production and labs gateway environments, and is forwarded as the
	 * production extra to the card, cash at POS, preauth and EMI screens.
	 */
	private boolean production;
	
	/**
	 * Request kinds that decide what happens after a successful login. Of these, the shown code
	 * assigns only REQUESTTYPE_LOGIN and REQUESTTYPE_LOGIN_UI.
	 */
	public enum APKKIT_REQUESTTYPE
	{
		REQUESTTYPE_NO_TASK,
		REQUESTTYPE_LOGIN,
		REQUESTTYPE_LOGIN_UI,
		REQUESTTYPE_CARDSALE,
		REQUESTTYPE_CARDSALE_SIGNATURE,
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ApplicationData.getApplicationDataSharedInstance().setApplicationSharedpreferencesDelegate(this);
		ApplicationData.getApplicationDataSharedInstance().setCustomFont();
		
		try	{
			// The orientation extra is compared case-insensitively, and any value other than
			// portrait or landscape leaves the orientation unchanged. If the extra is absent, the
			// null result throws inside the try, and the empty catch keeps the default
			// orientation.
			if (getIntent().getStringExtra("orientation").equalsIgnoreCase("portrait")) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (getIntent().getStringExtra("orientation").equalsIgnoreCase("landscape")) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

		}catch (Exception e){
			
		}
		
		// A placeholder layout. The real screens are the child activities started later.
		setContentView(R.layout.ms_layout_apkkit_dummy);
		
		// doInBackground returns immediately, so the task only delays the request logic.
		// onPostExecute runs on the main thread after onCreate has returned.
		APKKITRequestTask pAPKKITRequestTask	= new APKKITRequestTask();
		pAPKKITRequestTask.execute();
	} // End of onCreate()
	
	@Override
    protected void onPause() {
    	super.onPause();
    	if(mProgressActivity != null)
		{
    		mProgressActivity.dismiss();
    		mProgressActivity	= null;
		}
    }
	
	/**
	 * Dispatches on the intent action. Every amount-based branch validates first: an empty amount,
	 * or one that BasicFunctions.isBelowMinimumAmount rejects after commas are removed, ends the
	 * activity with RESULT_CANCELED, status false and a formatted minimum-amount message.
	 * Otherwise the caller's extras are renamed to the child's keys and the child is started with
	 * its own request code.
	 */
	private void processAPKKITRequest()
	{
		// This method is also reached after a login, so any dialog still showing is closed before
		// a child screen starts.
		if(mProgressActivity != null)
		{
    		mProgressActivity.dismiss();
    		mProgressActivity	= null;
		}
		
		String pMSWiseAction	= getIntent().getAction();
		// Actions are matched case-insensitively, and the null check comes first so that an intent
		// without an action matches no branch.
		if(pMSWiseAction != null && pMSWiseAction.equalsIgnoreCase("mswipe.wisepad.sdk.CardSaleAction"))
		{
			// Stored for onActivityResult, which runs after the child finishes and can no longer
			// tell from its own data whether a signature was requested.
			mIsSignatureRequired	= getIntent().getBooleanExtra("isSignatureRequired", false);
			
			// A missing Amount extra becomes "", so it is caught by the empty check below instead
			// of reaching removeChar.
			String pAmount	= getIntent().getStringExtra("Amount") == null ? "" : getIntent().getStringExtra("Amount");
			// The resource string is formatted with ApplicationData.mCurrency. The same message
			// serves both the empty-amount rejection and the below-minimum rejection.
			String valueFormat = String.format(getString(R.string.creitsaleamountfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed),ApplicationData.mCurrency);
			if(pAmount.length() == 0)
			{
				Intent intent						= new Intent();
				intent.putExtra("status",false);
    			intent.putExtra("statusMessage",valueFormat);	
    			intent.putExtra("errMsg",valueFormat);
				setResult(RESULT_CANCELED, intent);
				finish();
				
				return;
			}
			else
			{
				// Thousands separators are removed before the minimum check, e.g. "1,250.00"
				// becomes "1250.00".
				String value2	= removeChar(pAmount,',');
				if(BasicFunctions.isBelowMinimumAmount(value2))
				{
					Intent intent						= new Intent();
					intent.putExtra("status",false);
	    			intent.putExtra("statusMessage",valueFormat);	
	    			intent.putExtra("errMsg",valueFormat);
					setResult(RESULT_CANCELED, intent);
					finish();
					
					return;
				}
			}
			
			String pTitle	= getIntent().getStringExtra("title");
			
			// The caller's capitalised keys (Amount, MailId, MobileNumber, Reciept, Notes) are
			// passed on under lower-case names, with null mapped to "" so the child always
			// receives a string.
			Intent intent	= new Intent(MSAPKHandlerActivity.this, MSCardSaleActivity.class);
			intent.putExtra("amount",		getIntent().getStringExtra("Amount") == null ? "" : getIntent().getStringExtra("Amount"));
			intent.putExtra("mailId",		getIntent().getStringExtra("MailId") == null ? "" : getIntent().getStringExtra("MailId"));
			intent.putExtra("mobileNumber",	getIntent().getStringExtra("MobileNumber") == null ? "" : getIntent().getStringExtra("MobileNumber"));
			intent.putExtra("reciept",		getIntent().getStringExtra("Reciept") == null ? "" : getIntent().getStringExtra("Reciept"));
			intent.putExtra("notes",		getIntent().getStringExtra("Notes") == null ? "" : getIntent().getStringExtra("Notes"));
			intent.putExtra("production",	production);
			// An empty or missing caller title falls back to "card sale".
			if(pTitle != null && pTitle.length() > 0)
			{
				intent.putExtra("title", pTitle);
			}else
			{
				intent.putExtra("title",	"card sale");
			}
			
			intent.putExtra("extra1",		getIntent().getStringExtra("extra1") == null ? "" : getIntent().getStringExtra("extra1"));
			intent.putExtra("extra2",		getIntent().getStringExtra("extra2") == null ? "" : getIntent().getStringExtra("extra2"));
			intent.putExtra("extra3",		getIntent().getStringExtra("extra3") == null ? "" : getIntent().getStringExtra("extra3"));
			intent.putExtra("isSignatureRequired", getIntent().getBooleanExtra("isSignatureRequired", false));
			startActivityForResult(intent, MSWIPEWISEPAD_CARDSALE_REQUEST);
		}else if(pMSWiseAction != null && pMSWiseAction.equalsIgnoreCase("mswipe.wisepad.sdk.CashAtPosAction"))
		{
			mIsSignatureRequired	= getIntent().getBooleanExtra("isSignatureRequired", false);
			
			String pAmount	= getIntent().getStringExtra("cashAmount") == null ? "" : getIntent().getStringExtra("cashAmount");
			String valueFormat = String.format(getString(R.string.creitsaleamountfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed),ApplicationData.mCurrency);
			if(pAmount.length() == 0)
			{
				Intent intent						= new Intent();
				intent.putExtra("status",false);
    			intent.putExtra("statusMessage",valueFormat);	
    			intent.putExtra("errMsg",valueFormat);
				setResult(RESULT_CANCELED, intent);
				finish();
				
				return;
			}
			else
			{
				String value2	= removeChar(pAmount,',');
				if(BasicFunctions.isBelowMinimumAmount(value2))
				{
					Intent intent						= new Intent();
					intent.putExtra("status",false);
	    			intent.putExtra("statusMessage",valueFormat);	
	    			intent.putExtra("errMsg",valueFormat);
					setResult(RESULT_CANCELED, intent);
					finish();
					
					return;
				}
			}
			
			String pTitle	= getIntent().getStringExtra("title");
			
			Intent intent							= new Intent(MSAPKHandlerActivity.this, MSCardSaleActivity.class);
			intent.putExtra("isSaleWithCash",		true);
			intent.putExtra("cashAmount",		getIntent().getStringExtra("cashAmount") == null ? "" : getIntent().getStringExtra("cashAmount"));
			intent.putExtra("mailId",			getIntent().getStringExtra("MailId") == null ? "" : getIntent().getStringExtra("MailId"));
			intent.putExtra("mobileNumber",		getIntent().getStringExtra("MobileNumber") == null ? "" : getIntent().getStringExtra("MobileNumber"));
			intent.putExtra("reciept",			getIntent().getStringExtra("Reciept") == null ? "" : getIntent().getStringExtra("Reciept"));
			intent.putExtra("notes",			getIntent().getStringExtra("Notes") == null ? "" : getIntent().getStringExtra("Notes"));
			intent.putExtra("production",		production);
			// putExtra replaces a value stored under the same key, so the title that is sent is
			// whichever one the if/else below writes: the caller's title, or "cash at pos" when it
			// is empty or missing.
			intent.putExtra("title",			getIntent().getStringExtra("title"));
			if(pTitle != null && pTitle.length() > 0)
			{
				intent.putExtra("title", pTitle);
			}else
			{
				intent.putExtra("title",	"cash at pos");
			}
			intent.putExtra("extra1",			getIntent().getStringExtra("extra1") == null ? "" : getIntent().getStringExtra("extra1"));
			intent.putExtra("extra2",			getIntent().getStringExtra("extra2") == null ? "" : getIntent().getStringExtra("extra2"));
			intent.putExtra("extra3",			getIntent().getStringExtra("extra3") == null ? "" : getIntent().getStringExtra("extra3"));
			intent.putExtra("isSignatureRequired", getIntent().getBooleanExtra("isSignatureRequired", false));
			startActivityForResult(intent, MSWIPEWISEPAD_CASHATPOS_REQUEST);
		}else if(pMSWiseAction != null && pMSWiseAction.equalsIgnoreCase("mswipe.wisepad.sdk.PreauthAction"))
		{
			mIsSignatureRequired	= getIntent().getBooleanExtra("isSignatureRequired", false);
			
			String pAmount	= getIntent().getStringExtra("Amount") == null ? "" : getIntent().getStringExtra("Amount");
			String valueFormat = String.format(getString(R.string.creitsaleamountfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed),ApplicationData.mCurrency);
			if(pAmount.length() == 0)
			{
				Intent intent						= new Intent();
				intent.putExtra("status",false);
    			intent.putExtra("statusMessage",valueFormat);	
    			intent.putExtra("errMsg",valueFormat);
				setResult(RESULT_CANCELED, intent);
				finish();
				
				return;
			}
			else
			{
				String value2	= removeChar(pAmount,',');
				if(BasicFunctions.isBelowMinimumAmount(value2))
				{
					Intent intent						= new Intent();
					intent.putExtra("status",false);
	    			intent.putExtra("statusMessage",valueFormat);	
	    			intent.putExtra("errMsg",valueFormat);
					setResult(RESULT_CANCELED, intent);
					finish();
					
					return;
				}
			}
			
			String pTitle	= getIntent().getStringExtra("title");
			
			Intent intent	= new Intent(MSAPKHandlerActivity.this, MSCardSaleActivity.class);
			intent.putExtra("isPreauthSale",		true);
			intent.putExtra("amount",		getIntent().getStringExtra("Amount") == null ? "" : getIntent().getStringExtra("Amount"));
			intent.putExtra("mailId",		getIntent().getStringExtra("MailId") == null ? "" : getIntent().getStringExtra("MailId"));
			intent.putExtra("mobileNumber",	getIntent().getStringExtra("MobileNumber") == null ? "" : getIntent().getStringExtra("MobileNumber"));
			intent.putExtra("reciept",		getIntent().getStringExtra("Reciept") == null ? "" : getIntent().getStringExtra("Reciept"));
			intent.putExtra("notes",		getIntent().getStringExtra("Notes") == null ? "" : getIntent().getStringExtra("Notes"));
			intent.putExtra("production",	production);
			intent.putExtra("title",		getIntent().getStringExtra("title"));
			if(pTitle != null && pTitle.length() > 0)
			{
				intent.putExtra("title", pTitle);
			}else
			{
				intent.putExtra("title",	"preauth sale");
			}
			intent.putExtra("extra1",			getIntent().getStringExtra("extra1") == null ? "" : getIntent().getStringExtra("extra1"));
			intent.putExtra("extra2",			getIntent().getStringExtra("extra2") == null ? "" : getIntent().getStringExtra("extra2"));
			intent.putExtra("extra3",			getIntent().getStringExtra("extra3") == null ? "" : getIntent().getStringExtra("extra3"));
			intent.putExtra("isSignatureRequired", getIntent().getBooleanExtra("isSignatureRequired", false));
			startActivityForResult(intent, MSWIPEWISEPAD_PREAUTH_REQUEST);
		}else if(pMSWiseAction != null && pMSWiseAction.equalsIgnoreCase("mswipe.wisepad.sdk.EmiAction"))
		{
			String pAmount	= getIntent().getStringExtra("EmiAmount") == null ? "" : getIntent().getStringExtra("EmiAmount");	
			String valueFormat = String.format(getString(R.string.creitsaleamountfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed),ApplicationData.mCurrency);
			if(pAmount.length() == 0)
			{
				
				Intent intent						= new Intent();
				intent.putExtra("status",false);
    			intent.putExtra("statusMessage",valueFormat);	
    			intent.putExtra("errMsg",valueFormat);
				setResult(RESULT_CANCELED, intent);
				finish();
				
				return;
			}
			else
			{
				String value2	= removeChar(pAmount,',');
				if(BasicFunctions.isBelowMinimumAmount(value2))
				{
					Intent intent						= new Intent();
					intent.putExtra("status",false);
	    			intent.putExtra("statusMessage",valueFormat);	
	    			intent.putExtra("errMsg",valueFormat);
					setResult(RESULT_CANCELED, intent);
					finish();
					
					return;
				}
			}
			String pTitle	= getIntent().getStringExtra("title");
			
			Intent intent	= new Intent(MSAPKHandlerActivity.this, MSEmiListView.class);
			intent.putExtra("mIsEmiSale",				true);
			intent.putExtra("cardFirstSixDigit",		getIntent().getStringExtra("CardFirstSixDigit") == null ? "" : getIntent().getStringExtra("CardFirstSixDigit"));
			intent.putExtra("emiAmount",				getIntent().getStringExtra("EmiAmount") == null ? "" : getIntent().getStringExtra("EmiAmount"));
			intent.putExtra("amount",					getIntent().getStringExtra("EmiAmount") == null ? "" : getIntent().getStringExtra("EmiAmount"));
			intent.putExtra("mailId",					getIntent().getStringExtra("MailId") == null ? "" : getIntent().getStringExtra("MailId"));
			intent.putExtra("mobileNumber",				getIntent().getStringExtra("MobileNumber") == null ? "" : getIntent().getStringExtra("MobileNumber"));
			intent.putExtra("reciept",					getIntent().getStringExtra("Reciept") == null ? "" : getIntent().getStringExtra("Reciept"));
			intent.putExtra("notes",					getIntent().getStringExtra("Notes") == null ? "" : getIntent().getStringExtra("Notes"));
			intent.putExtra("production",				production);
			if(pTitle != null && pTitle.length() > 0)
			{
				intent.putExtra("title", pTitle);
			}else
			{
				intent.putExtra("title",	"emi sale");
			}
			intent.putExtra("extra1",					getIntent().getStringExtra("extra1") == null ? "" : getIntent().getStringExtra("extra1"));
			intent.putExtra("extra2",					getIntent().getStringExtra("extra2") == null ? "" : getIntent().getStringExtra("extra2"));
			intent.putExtra("extra3",					getIntent().getStringExtra("extra3") == null ? "" : getIntent().getStringExtra("extra3"));
			intent.putExtra("isSignatureRequired", getIntent().getBooleanExtra("isSignatureRequired", false));
			startActivityForResult(intent, MSWIPEWISEPAD_EMILIST_REQUEST);
		}else if(pMSWiseAction != null && pMSWiseAction.equalsIgnoreCase("mswipe.wisepad.sdk.LastTrx"))
		{
			Intent intent	= new Intent(MSAPKHandlerActivity.this, MSLastTransactionActivity.class);
			startActivityForResult(intent, MSWIPEWISEPAD_LASTTRANSACTION_REQUEST);
		}else if(pMSWiseAction != null && pMSWiseAction.equalsIgnoreCase("mswipe.wisepad.sdk.CashSaleAction"))
		{
			String pAmount	= getIntent().getStringExtra("Amount") == null ? "" : getIntent().getStringExtra("Amount");	
			String valueFormat = String.format(getString(R.string.creditsalesalecashfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed),ApplicationData.mCurrency);
			if(pAmount.length() == 0)
			{
				
				Intent intent						= new Intent();
				intent.putExtra("status",false);
    			intent.putExtra("statusMessage",valueFormat);	
    			intent.putExtra("errMsg",valueFormat);
				setResult(RESULT_CANCELED, intent);
				finish();
				
				return;
			}
			else
			{
				String value2	= removeChar(pAmount,',');
				if(BasicFunctions.isBelowMinimumAmount(value2))
				{
					Intent intent						= new Intent();
					intent.putExtra("status",false);
	    			intent.putExtra("statusMessage",valueFormat);	
	    			intent.putExtra("errMsg",valueFormat);
					setResult(RESULT_CANCELED, intent);
					finish();
					
					return;
				}
			}
			
			Intent intent	= new Intent(MSAPKHandlerActivity.this, MSCashSaleActivity.class);
			intent.putExtra("amount",			getIntent().getStringExtra("Amount") == null ? "" : getIntent().getStringExtra("Amount"));
			intent.putExtra("mailId",			getIntent().getStringExtra("MailId") == null ? "" : getIntent().getStringExtra("MailId"));
			intent.putExtra("mobileNumber",		getIntent().getStringExtra("MobileNumber") == null ? "" : getIntent().getStringExtra("MobileNumber"));
			intent.putExtra("reciept",			getIntent().getStringExtra("Reciept") == null ? "" : getIntent().getStringExtra("Reciept"));
			intent.putExtra("notes",			getIntent().getStringExtra("Notes") == null ? "" : getIntent().getStringExtra("Notes"));
			intent.putExtra("isSignatureRequired", getIntent().getBooleanExtra("isSignatureRequired", false));
			startActivityForResult(intent, MSWIPEWISEPAD_CASHSALE_REQUEST);
		}else if(pMSWiseAction != null && pMSWiseAction.equalsIgnoreCase("mswipe.wisepad.sdk.BankSaleAction"))
		{
			String pAmount	= getIntent().getStringExtra("Amount") == null ? "" : getIntent().getStringExtra("Amount");	
			String valueFormat = String.format(getString(R.string.creditsalesalecashfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed),ApplicationData.mCurrency);
			if(pAmount.length() == 0)
			{
				Intent intent						= new Intent();
				intent.putExtra("status",false);
    			intent.putExtra("statusMessage",valueFormat);	
    			intent.putExtra("errMsg",valueFormat);
				setResult(RESULT_CANCELED, intent);
				finish();
				
				return;
			}
			else
			{
				String value2	= removeChar(pAmount,',');
				if(BasicFunctions.isBelowMinimumAmount(value2))
				{
					Intent intent						= new Intent();
					intent.putExtra("status",false);
	    			intent.putExtra("statusMessage",valueFormat);	
	    			intent.putExtra("errMsg",valueFormat);
					setResult(RESULT_CANCELED, intent);
					finish();
					
					return;
				}
			}	
			
			Intent intent	= new Intent(MSAPKHandlerActivity.this, MSCashSaleActivity.class);
			intent.putExtra("mIsBankSale",		true);
			intent.putExtra("amount",			getIntent().getStringExtra("Amount") == null ? "" : getIntent().getStringExtra("Amount"));
			intent.putExtra("mailId",			getIntent().getStringExtra("MailId") == null ? "" : getIntent().getStringExtra("MailId"));
			intent.putExtra("mobileNumber",		getIntent().getStringExtra("MobileNumber") == null ? "" : getIntent().getStringExtra("MobileNumber"));
			intent.putExtra("cheque",			getIntent().getStringExtra("Cheque") == null ? "" : getIntent().getStringExtra("Cheque"));
			intent.putExtra("formatedDate",		getIntent().getStringExtra("FormatedDate") == null ? "" : getIntent().getStringExtra("FormatedDate"));
			intent.putExtra("reciept",			getIntent().getStringExtra("Reciept") == null ? "" : getIntent().getStringExtra("Reciept"));		
			intent.putExtra("notes",			getIntent().getStringExtra("Notes") == null ? "" : getIntent().getStringExtra("Notes"));
			intent.putExtra("isSignatureRequired", getIntent().getBooleanExtra("isSignatureRequired", false));
			startActivityForResult(intent, MSWIPEWISEPAD_BANKSALE_REQUEST);
		}else if(pMSWiseAction != null && pMSWiseAction.equalsIgnoreCase("mswipe.wisepad.sdk.VoidSaleAction"))
		{
			Intent intent	= new Intent(MSAPKHandlerActivity.this, MSVoidSaleActivity.class);
			intent.putExtra("mIsRequestForSubmitVoidDetails",		false);
			intent.putExtra("amount",			getIntent().getStringExtra("Amount") == null ? "" : getIntent().getStringExtra("Amount"));
			intent.putExtra("last4digits",		getIntent().getStringExtra("Last4digits") == null ? "" : getIntent().getStringExtra("Last4digits"));
			intent.putExtra("selectedDate",		getIntent().getStringExtra("SelectedDate") == null ? "" : getIntent().getStringExtra("SelectedDate"));
			startActivityForResult(intent, MSWIPEWISEPAD_VOIDSALE);
		}else if(pMSWiseAction != null && pMSWiseAction.equalsIgnoreCase("mswipe.wisepad.sdk.ChangePassword"))
		{
			Intent intent	= new Intent(MSAPKHandlerActivity.this, MSChangePinActivity.class);
			intent.putExtra("orignalPassword",			getIntent().getStringExtra("orignalPassword") == null ? "" : getIntent().getStringExtra("orignalPassword"));
			intent.putExtra("newPassword",		getIntent().getStringExtra("newPassword") == null ? "" : getIntent().getStringExtra("newPassword"));
			startActivityForResult(intent, MSWIPEWISEPAD_CHANGEPASSWORD_REQUEST);
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login screen's result is passed on unchanged, whether it succeeded or not.
		if(requestCode == MSWIPEWISEPAD_LOGIN_UI_REQUEST )
		{
			if(resultCode == RESULT_OK)
			{
				setResult(resultCode, data);
				finish();
			}
			else
			{
				setResult(resultCode, data);
				finish();
			}
		}else if(requestCode == MSWIPEWISEPAD_CARDSALE_REQUEST)
		{
			
			
			// Status and message are read before resultCode is checked, because both the success
			// and the failure replies carry them.
			boolean status				= data.getBooleanExtra("status",false);
			String message				= data.getStringExtra("statusMessage");
			
			if (resultCode == RESULT_OK) {
				
				if(mIsSignatureRequired)
				{
					// The serialized sale response goes to the signature screen. Its result
					// arrives later under the card sale signature request code and is passed on as
					// it is.
					Intent intent	=	new Intent(MSAPKHandlerActivity.this, MSCardSaleSignatureActivity.class);
					intent.putExtra("Title",						"card sale");
					intent.putExtra("cardSaleResponseData",			data.getSerializableExtra("cardSaleResponseData"));
					startActivityForResult(intent, MSWIPEWISEPAD_CARDSALE_SIGNATURE_REQUEST);
				}else
				{
					// Without a signature step, the receipt fields (RRNo, AuthCode, TVR, TSI,
					// receiptDetail) are copied into a fresh intent. Only these keys and the
					// status fields reach the caller.
					String RR_No				= data.getExtras().getString("RRNo");
					String Auth_Code			= data.getExtras().getString("AuthCode");
					String TVR					= data.getExtras().getString("TVR");
					String TSI					= data.getExtras().getString("TSI");
					String receiptDetail		= data.getExtras().getString("receiptDetail");
					
					Intent intent				= new Intent();
	    			intent.putExtra("status",status);
	    			intent.putExtra("statusMessage",message);
	    			intent.putExtra("Title", "card sale");
					intent.putExtra("RRNo",RR_No);	
					intent.putExtra("AuthCode",Auth_Code);	
					intent.putExtra("TVR",TVR);	
					intent.putExtra("TSI",TSI);	
					intent.putExtra("receiptDetail",receiptDetail);	
					setResult(Activity.RESULT_OK, intent);
					finish();
					
				}
				
				
				return;
			} 
			else  
			{
				
				// On failure, the error message and error number from the child are copied to the
				// caller along with status and message.
				Intent intent				= new Intent();
    			intent.putExtra("status",status);
    			intent.putExtra("statusMessage",message);	
				intent.putExtra("errMsg",data.getExtras().getString("errMsg"));	
				intent.putExtra("errNo",data.getExtras().getString("errNo"));	
				setResult(Activity.RESULT_CANCELED, intent);	
				finish();
				
				return;
			} 
		}else if(requestCode == MSWIPEWISEPAD_CASHATPOS_REQUEST)
		{
			
			
			// Cash at POS mirrors card sale, with the title "cash at pos". Its failure reply
			// copies errMsg but not errNo.
			boolean status				= data.getBooleanExtra("status",false);
			String message				= data.getStringExtra("statusMessage");
			
			if (resultCode == RESULT_OK) {
				
				if(mIsSignatureRequired)
				{
					Intent intent	=	new Intent(MSAPKHandlerActivity.this, MSCardSaleSignatureActivity.class);
					intent.putExtra("Title",						"cash at pos");
					intent.putExtra("cardSaleResponseData",			data.getSerializableExtra("cardSaleResponseData"));
					startActivityForResult(intent, MSWIPEWISEPAD_CARDSALE_SIGNATURE_REQUEST);
				}else
				{
					String RR_No				= data.getExtras().getString("RRNo");
					String Auth_Code			= data.getExtras().getString("AuthCode");
					String TVR					= data.getExtras().getString("TVR");
					String TSI					= data.getExtras().getString("TSI");
					String receiptDetail		= data.getExtras().getString("receiptDetail");
					
					
					Intent intent				= new Intent();
	    			intent.putExtra("status",status);
	    			intent.putExtra("statusMessage",message);
	    			intent.putExtra("Title", "cash at pos");
					intent.putExtra("RRNo",RR_No);	
					intent.putExtra("AuthCode",Auth_Code);	
					intent.putExtra("TVR",TVR);	
					intent.putExtra("TSI",TSI);	
					intent.putExtra("receiptDetail",receiptDetail);	
					setResult(Activity.RESULT_OK, intent);
					finish();
					
				}
				
				
				return;
			} 
			else  
			{
				
				Intent intent				= new Intent();
    			intent.putExtra("status",status);
    			intent.putExtra("statusMessage",message);	
				intent.putExtra("errMsg",data.getExtras().getString("errMsg"));	
				setResult(Activity.RESULT_CANCELED, intent);	
				finish();
				
				return;
			} 
		}else if(requestCode == MSWIPEWISEPAD_PREAUTH_REQUEST )
		{
			
			
			// Preauth mirrors card sale, with its own title text for the signature screen and for
			// the direct result.
			boolean status				= data.getBooleanExtra("status",false);
			String message				= data.getStringExtra("statusMessage");
			
			if (resultCode == RESULT_OK) {
				
				if(mIsSignatureRequired)
				{
					Intent intent	=	new Intent(MSAPKHandlerActivity.this, MSCardSaleSignatureActivity.class);
					intent.putExtra("Title",						"preauth sale");
					intent.putExtra("cardSaleResponseData",			data.getSerializableExtra("cardSaleResponseData"));
					startActivityForResult(intent, MSWIPEWISEPAD_CARDSALE_SIGNATURE_REQUEST);
				}else
				{
					String RR_No				= data.getExtras().getString("RRNo");
					String Auth_Code			= data.getExtras().getString("AuthCode");
					String TVR					= data.getExtras().getString("TVR");
					String TSI					= data.getExtras().getString("TSI");
					String receiptDetail		= data.getExtras().getString("receiptDetail");
					
					Intent intent				= new Intent();
	    			intent.putExtra("status",status);
	    			intent.putExtra("statusMessage",message);
	    			intent.putExtra("Title", "preuath sale");
					intent.putExtra("RRNo",RR_No);	
					intent.putExtra("AuthCode",Auth_Code);	
					intent.putExtra("TVR",TVR);	
					intent.putExtra("TSI",TSI);	
					intent.putExtra("receiptDetail",receiptDetail);	
					setResult(Activity.RESULT_OK, intent);
					finish();
					
				}
				
				
				return;
			} 
			else  
			{
				
				Intent intent				= new Intent();
    			intent.putExtra("status",status);
    			intent.putExtra("statusMessage",message);	
				intent.putExtra("errMsg",data.getExtras().getString("errMsg"));	
				intent.putExtra("errNo",data.getExtras().getString("errNo"));	
				setResult(Activity.RESULT_CANCELED, intent);	
				finish();
				
				return;
			} 
		}else if(requestCode == MSWIPEWISEPAD_EMILIST_REQUEST )
		{
			
			
			// EMI mirrors card sale. Because the EMI request branch leaves mIsSignatureRequired
			// unassigned, the value tested here is the field's default.
			boolean status				= data.getBooleanExtra("status",false);
			String message				= data.getStringExtra("statusMessage");
			
			if (resultCode == RESULT_OK) {
				
				if(mIsSignatureRequired)
				{
					Intent intent	=	new Intent(MSAPKHandlerActivity.this, MSCardSaleSignatureActivity.class);
					intent.putExtra("Title",						"emi sale");
					intent.putExtra("cardSaleResponseData",			data.getSerializableExtra("cardSaleResponseData"));
					startActivityForResult(intent, MSWIPEWISEPAD_CARDSALE_SIGNATURE_REQUEST);
				}else
				{
					String RR_No				= data.getExtras().getString("RRNo");
					String Auth_Code			= data.getExtras().getString("AuthCode");
					String TVR					= data.getExtras().getString("TVR");
					String TSI					= data.getExtras().getString("TSI");
					String receiptDetail		= data.getExtras().getString("receiptDetail");
					
					Intent intent				= new Intent();
	    			intent.putExtra("status",status);
	    			intent.putExtra("statusMessage",message);
	    			intent.putExtra("Title", "emi sale");
					intent.putExtra("RRNo",RR_No);	
					intent.putExtra("AuthCode",Auth_Code);	
					intent.putExtra("TVR",TVR);	
					intent.putExtra("TSI",TSI);	
					intent.putExtra("receiptDetail",receiptDetail);	
					setResult(Activity.RESULT_OK, intent);
					finish();
					
				}
				
				
				return;
			} 
			else  
			{
				
				Intent intent				= new Intent();
    			intent.putExtra("status",status);
    			intent.putExtra("statusMessage",message);	
				intent.putExtra("errMsg",data.getExtras().getString("errMsg"));	
				intent.putExtra("errNo",data.getExtras().getString("errNo"));	
				setResult(Activity.RESULT_CANCELED, intent);	
				finish();
				
				return;
			} 
		}else if(requestCode == MSWIPEWISEPAD_CARDSALE_SIGNATURE_REQUEST)
		{
			if(resultCode == RESULT_OK)
			{
				setResult(resultCode, data);
				finish();
			}
			else
			{
				setResult(resultCode, data);
				finish();
			}
		}else if(requestCode == MSWIPEWISEPAD_LASTTRANSACTION_REQUEST)
		{
			if(resultCode == RESULT_OK)
			{
				setResult(resultCode, data);
				finish();
			}
			else
			{
				setResult(resultCode, data);
				finish();
			}
		}else if(requestCode == MSWIPEWISEPAD_VOIDSALE )
		{
			// A selected transaction is handed to the void details screen with status true. Its
			// date, stan, voucher, card, amount, auth code and RR number are copied key by key.
			if(resultCode == RESULT_OK)
			{
				Intent intent = new Intent(MSAPKHandlerActivity.this, MSVoidSaleTxtDetailsActivity.class);
				intent.putExtra("status", true);
				intent.putExtra("trxDate",		data.getStringExtra("trxDate"));
				intent.putExtra("formatedDate",	data.getStringExtra("formatedDate"));
				intent.putExtra("stanId",		data.getStringExtra("stanId"));
				intent.putExtra("voucherNo",	data.getStringExtra("voucherNo"));
				intent.putExtra("cardNo",		data.getStringExtra("cardNo"));
				intent.putExtra("trxAmnt",		data.getStringExtra("trxAmnt"));
				intent.putExtra("authCode",		data.getStringExtra("authCode"));
				intent.putExtra("rrNo",			data.getStringExtra("rrNo"));
				startActivityForResult(intent, MSWIPEWISEPAD_VOIDSALE_DETAILS);
				
			}
			else
			{
				setResult(resultCode, data);
				finish();
			}
		}else if(requestCode == MSWIPEWISEPAD_VOIDSALE_DETAILS )
		{
			if(resultCode == RESULT_OK) {
				setResult(resultCode, data);
				finish();
			}
			else
			{
				setResult(resultCode, data);
				finish();
			}
		}else if(requestCode == MSWIPEWISEPAD_CASHSALE_REQUEST )
		{
			// new Intent(data) copies every extra the cash sale screen returned, and setClass
			// retargets that copy to the signature view. A successful cash sale therefore always
			// goes through signature capture here, whatever mIsSignatureRequired holds.
			if(resultCode == RESULT_OK)
			{
				
				Intent intent	= new Intent(data);
				intent.setClass(MSAPKHandlerActivity.this, MSCashSaleSignatureView.class) ;
				startActivityForResult(intent, MSWIPEWISEPAD_CASHSALE_SIGNATURE_REQUEST);
			}
			else
			{
				setResult(resultCode, data);
				finish();
			}
		}else if(requestCode == MSWIPEWISEPAD_BANKSALE_REQUEST)
		{
			// Bank sale goes to the same signature view under the same request code, so both flows
			// finish in the branch below.
			if(resultCode == RESULT_OK)
			{
				
				Intent intent	= new Intent(data);
				intent.setClass(MSAPKHandlerActivity.this, MSCashSaleSignatureView.class) ;
				startActivityForResult(intent, MSWIPEWISEPAD_CASHSALE_SIGNATURE_REQUEST);
			}
			else
			{
				setResult(resultCode, data);
				finish();
			}
		}else if(requestCode == MSWIPEWISEPAD_CASHSALE_SIGNATURE_REQUEST)
		{
			if(resultCode == RESULT_OK)
			{
				setResult(resultCode, data);
				finish();
			}
			else
			{
				setResult(resultCode, data);
				finish();
			}
		}else if(requestCode == MSWIPEWISEPAD_CHANGEPASSWORD_REQUEST)
		{
			if(resultCode == RESULT_OK)
			{
				setResult(resultCode, data);
				finish();
			}
			else
			{
				setResult(resultCode, data);
				finish();
			}
		}else if(requestCode == MSWIPEWISEPAD_LOGOUT_REQUEST)
		{
			
			setResult(resultCode, data);
			finish();
			
		}
	}
    
    /**
     * Has no background work. It exists so that onPostExecute runs the credential checks and
     * dispatch on the main thread after the activity has been created.
     */
    class APKKITRequestTask extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			
			String pMSWiseAction	= getIntent().getAction();
			
			// Session values and credentials are copied into fields, with missing extras mapped to
			// "". The login request and saveLoginDetails read these same fields later.
			mRefrenceId				= getIntent().getStringExtra("refrenceId") == null ? "" : getIntent().getStringExtra("refrenceId");
			mSessionTokeniser		= getIntent().getStringExtra("sessionTokeniser") == null ? "" : getIntent().getStringExtra("sessionTokeniser");
			mUserId					= getIntent().getStringExtra("username") == null ? "" : getIntent().getStringExtra("username");
			mPassword				= getIntent().getStringExtra("password") == null ? "" : getIntent().getStringExtra("password");
			production				= getIntent().getBooleanExtra("production", false);
			boolean pIsPrinterSupported		= getIntent().getBooleanExtra("isPrinterSupported", false);
			boolean pIsPrintSignatureOnReceipt		= getIntent().getBooleanExtra("isPrintSignatureOnReceipt", false);
			
			// The environment must be stored before the controller is obtained, because the next
			// call reads it back from AppPrefrences.
			if(production)
			{
				AppPrefrences.setARRKITEnvironment(MSWisepadController.GATEWAY_ENVIRONMENT.PRODUCTION);
			}else {
				AppPrefrences.setARRKITEnvironment(MSWisepadController.GATEWAY_ENVIRONMENT.LABS);
			}
			
			// The shared controller is fetched for the stored environment with the SIM network
			// source. It is used only if a login runs.
			mMSWisepadController							= MSWisepadController.getSharedMSWisepadController(MSAPKHandlerActivity.this,AppPrefrences.getARRKITEnvironment(), MSWisepadController.NETWORK_SOURCE.SIM,null);
			mMSWisepadControllerResponseListenerObserver	= new MSWisepadControllerResponseListenerObserver();
			
			// The printer choices are written to preferences before any child screen starts, so
			// every screen sees the same values.
			AppPrefrences.setPrinterSupportRequired(pIsPrinterSupported);
			AppPrefrences.setPrintSignatureRequired(pIsPrintSignatureOnReceipt);
			
			// Logout is checked before any credential validation, so it works with no session and
			// no credentials.
			if(pMSWiseAction != null && pMSWiseAction.equalsIgnoreCase("mswipe.wisepad.sdk.LogOut"))
			{
				MSAPKHandlerActivity pinUi = MSAPKHandlerActivity.this;
				Intent intent							= new Intent(MSAPKHandlerActivity.this, MSLogOutActivity.class);
				startActivityForResult(intent, MSWIPEWISEPAD_LOGOUT_REQUEST);
				
			}else{
				// A caller-supplied reference id and session token are both required. They replace
				// the stored pair, and the request runs without a login.
				if(mRefrenceId.length() > 0 && mSessionTokeniser.length() > 0 )
				{
					AppPrefrences.setReferenceId(mRefrenceId);
					AppPrefrences.setSessionToken(mSessionTokeniser);
					processAPKKITRequest();
				}
				else if(mUserId.length() > 0 && mPassword.length() > 0 )
				{
					if(mUserId.length() < 10){
						Intent intent						= new Intent();
						intent.putExtra("status",false);
						intent.putExtra("statusMessage",getString(R.string.apkhandler_activity_minimum_length_userid_should_be_10_characters));
						intent.putExtra("errMsg",getResources().getString(R.string.apkhandler_activity_minimum_length_userid_should_be_10_characters));
						setResult(RESULT_CANCELED, intent);
						finish();
						
						return;
					}
					else if(mUserId.startsWith("0")){
						Intent intent						= new Intent();
						intent.putExtra("status",false);
						intent.putExtra("statusMessage",getString(R.string.apkhandler_activity_user_id_cannot_start_with_0));
						intent.putExtra("errMsg",getResources().getString(R.string.apkhandler_activity_user_id_cannot_start_with_0));
						setResult(RESULT_CANCELED, intent);
						finish();
						
						return;
					}
					
					if(mPassword.length() == 0 || mPassword.length() < 6)
					{
						Intent intent						= new Intent();
						intent.putExtra("status",false);
						intent.putExtra("statusMessage",getResources().getString(R.string.apkhandler_activity_minimum_length_password_should_be_6_characters));
						intent.putExtra("errMsg",getResources().getString(R.string.apkhandler_activity_minimum_length_password_should_be_6_characters));
						setResult(RESULT_CANCELED, intent);
						finish();
						
						return;
					}
					
					if(pMSWiseAction != null && pMSWiseAction.equalsIgnoreCase("mswipe.wisepad.sdk.LoginAction"))
					{
						mAPKKITREQUESTTYPE	= APKKIT_REQUESTTYPE.REQUESTTYPE_LOGIN;
						authenticateMerchant();
					}else if(pMSWiseAction != null && pMSWiseAction.equalsIgnoreCase("mswipe.wisepad.sdk.LoginActionUI"))
					{
						// Login through the SDK's own screen, pre-filled with the given
						// credentials. That screen's result is relayed by onActivityResult.
						mAPKKITREQUESTTYPE	= APKKIT_REQUESTTYPE.REQUESTTYPE_LOGIN_UI;
						MSAPKHandlerActivity pinUi = MSAPKHandlerActivity.this;
						Intent intent							= new Intent(MSAPKHandlerActivity.this, MSLoginActivity.class);
						intent.putExtra("username", mUserId );
						intent.putExtra("password", mPassword );
						startActivityForResult(intent, MSWIPEWISEPAD_LOGIN_UI_REQUEST);
					}else if(AppPrefrences.getUserId().length() == 0 || AppPrefrences.getUserPassword().length() == 0 || AppPrefrences.getReferenceId().length() == 0 || AppPrefrences.getSessionToken().length() == 0)
					{
						authenticateMerchant();
					}
					else
					{
						// The stored credentials equal the ones supplied, so the stored session is
						// reused and no login is made.
						if((AppPrefrences.getUserId().equals(mUserId)) && (AppPrefrences.getUserPassword().equals(mPassword)))
						{
							processAPKKITRequest();
						}
						else
						{
							// The stored and supplied credentials differ, so the user confirms
							// first. Yes logs in with the new ones and then runs the action. No
							// ends with RESULT_CANCELED and the transaction-cancel message.
							final Dialog dialog1	= Constants.showDialog(MSAPKHandlerActivity.this, getResources().getString(R.string.mswipe) , "the change in userid or password detected for authentication, do you wish to continue with the new login credentials?", Constants.CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_CONFIRMATION ,getString(R.string.yes),  getString(R.string.no) );
							RelativeLayout mRLT_yes = (RelativeLayout) dialog1.findViewById(R.id.customdlg_sdk_RLT_yes);
							mRLT_yes.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									dialog1.dismiss();
									authenticateMerchant();
									
									
								}
							});
							
							RelativeLayout mRLT_no = (RelativeLayout) dialog1.findViewById(R.id.customdlg_sdk_RLT_no);
							mRLT_no.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									dialog1.dismiss();
									Intent intent						= new Intent();
									intent.putExtra("status",false);
					    			intent.putExtra("statusMessage",getString(R.string.transaction_cancel));	
					    			intent.putExtra("errMsg",getString(R.string.transaction_cancel));
									setResult(RESULT_CANCELED, intent);
									finish();
								}
							});
							dialog1.show();
						}
					}
				}else
				{
					// Reached when neither a complete session pair nor a complete user id and
					// password pair was supplied.
					Intent intent						= new Intent();
	    			intent.putExtra("status",false);
	    			intent.putExtra("statusMessage","invalid user credentials");	
	    			intent.putExtra("errMsg","invalid user credentials");	
					setResult(RESULT_CANCELED, intent);
					finish();
				}
			}
		}
	}
    
    /**
     * Public entry to the login. It delegates to processLoginRequest, which shows progress and
     * starts the controller's authentication.
     */
    public void authenticateMerchant() 
    {
		processLoginRequest();
	}
	/**
	 * Shows the progress dialog and then starts authentication. The outcome arrives asynchronously
	 * in MSWisepadControllerResponseListenerObserver.onReponseData, which also closes the dialog.
	 */
	private void processLoginRequest() 
	{
		// Any exception thrown while building the dialog or starting the login is caught and
		// ignored.
		try 
		{
			mProgressActivity	= null;
			mProgressActivity	= new CustomProgressDlgFullScreen(MSAPKHandlerActivity.this,getResources().getString(R.string.loginactivity_login),getString(R.string.authenticating));
			mProgressActivity.show();
			
			mMSWisepadController.authenticateMerchant(mUserId,mPassword,mMSWisepadControllerResponseListenerObserver);
		} 
		catch (Exception e) 
		{
			
		}
	}
	
	class MSWisepadControllerResponseListenerObserver implements MSWisepadControllerResponseListener
	{
		@Override
		public void onReponseData(MSDataStore response) 
		{
			if(mProgressActivity != null)
			{
	    		mProgressActivity.dismiss();
	    		mProgressActivity	= null;
			}
	    	try
	    	{
	    		// Errors while stopping the connection are ignored, so the response is still
	    		// processed.
	    		if(mMSWisepadController != null )
	    		{mMSWisepadController.stopMSGatewayConnection();}
	    	}
	    	catch (Exception e) 
	    	{
	    		
	    	}  
			
			// In this class the observer is registered only through authenticateMerchant, so the
			// response is handled as login data.
			LoginResponseData mLoginResponseData = (LoginResponseData) response;
			if(mLoginResponseData.getResponseStatus())
			{
				// Saved before either success branch. A later launch with the same credentials
				// then passes the comparison in onPostExecute and skips the login.
				saveLoginDetails(mLoginResponseData);
				if(mAPKKITREQUESTTYPE == APKKIT_REQUESTTYPE.REQUESTTYPE_LOGIN)
				{
					Intent intent						= new Intent();
	    			intent.putExtra("status",true);
	    			intent.putExtra("Reference_Id",mLoginResponseData.getReferenceId());	
	    			intent.putExtra("Session_Tokeniser",mLoginResponseData.getSessionTokeniser());
					setResult(Activity.RESULT_OK, intent);
					finish();
				}else
				{
					// For every type other than REQUESTTYPE_LOGIN, the requested action runs after
					// 3000 ms. The no-argument Handler posts to the looper of the thread that
					// delivers this callback.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() 
						{					
							processAPKKITRequest();
						}
					}, 3000);
					
				}
			}
			else
			{
				// On failure, the gateway's failure reason becomes both the status message and the
				// error message.
				Intent intent						= new Intent();
    			intent.putExtra("status",false);
    			intent.putExtra("statusMessage",mLoginResponseData.getResponseFailureReason());	
    			intent.putExtra("errMsg",mLoginResponseData.getResponseFailureReason());	
				setResult(Activity.RESULT_CANCELED, intent);
				finish();	
			}
		}
	}
	
	/**
	 * Stores the entered credentials and the new session in AppPrefrences, the values
	 * onPostExecute compares on the next launch. It then saves the full response through
	 * MSwipeData, ignoring any exception from that step.
	 */
	public void saveLoginDetails(LoginResponseData loginResponseData)
	{
		MSwipeData mswipeData = new MSwipeData(MSAPKHandlerActivity.this);
		AppPrefrences.setUserId(mUserId);
		AppPrefrences.setUserPassword(mPassword);
		AppPrefrences.setSessionToken(loginResponseData.getSessionTokeniser());
		AppPrefrences.setReferenceId(loginResponseData.getReferenceId());
		try {
			mswipeData.saveLoginDetails(loginResponseData);
		}catch(Exception e) {}
		
	}
	
	/**
	 * Returns s with every occurrence of c removed, built one character at a time. For example,
	 * removeChar("1,23,456", ',') gives "123456", and an empty s gives "". The callers pass
	 * amounts already defaulted to "", so s is not null there.
	 */
	public String removeChar(String s, char c) {

		   String r = "";

		   for (int i = 0; i < s.length(); i ++) {
		      if (s.charAt(i) != c) r += s.charAt(i);
		   }

		   return r;
		}
}
