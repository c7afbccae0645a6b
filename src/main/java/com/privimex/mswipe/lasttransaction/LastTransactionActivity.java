/*
 * Shows the details of the most recent card transaction, logging the merchant in first when
 * needed, and returns the outcome to the caller through setResult extras "status", "statusMessage"
 * and sometimes "errMsg". onCreate reads the credentials and environment from the intent, then
 * either fetches the last transaction with the session kept in shared preferences or authenticates
 * first. Both login and last-transaction replies arrive on the inner listener class, which saves a
 * new session, schedules the fetch, and fills the screen through initViews on success. Any
 * validation or gateway failure ends the activity with RESULT_CANCELED.
 */
package com.privimex.mswipe.lasttransaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.medlifeLabsPhlebo.app.R;
import com.privimex.mswipe.AppSharedPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.MSWisepadController.GATEWAY_ENVIRONMENT;
import com.mivanor.wisepad.sdk.MSWisepadController.NETWORK_SOURCE;
import com.mivanor.wisepad.sdk.data.LastTransactionResponseData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

public class LastTransactionActivity extends Activity {

	private String mUserId;
	private String mPassword;

	/**
	 * Starts as an empty object and is replaced by the gateway reply before initViews reads it.
	 */
	private LastTransactionResponseData mLastTransactionResponseData = new LastTransactionResponseData();

	/**
	 * Loaded from shared preferences in onCreate, overwritten after a successful login, then saved
	 * back by saveLoginDetails.
	 */
	private String mReferenceId, mSessionToken;

	/**
	 * Shared by onCreate, processLoginRequest and the response listener; the listener dismisses it
	 * and sets it to null once any reply arrives.
	 */
	ProgressDialog mProgressActivity = null;

	/**
	 * Taken from the "production" extra; true selects the PRODUCTION gateway, false selects LABS.
	 */
	public boolean mProduction = false;

	private MSWisepadController mMSWisepadController = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lasttransaction_view);

		mProgressActivity = null;
		mProgressActivity = new ProgressDialog(this);
		mProgressActivity.show();

		mProduction = getIntent().getBooleanExtra("production", false);

		// A missing extra becomes an empty string, so the length checks below can call length()
		// without a null check.
		mUserId = getIntent().getStringExtra("username") == null ? ""
				: getIntent().getStringExtra("username");
		mPassword = getIntent().getStringExtra("password") == null ? ""
				: getIntent().getStringExtra("password");


		GATEWAY_ENVIRONMENT gatewayEnvironment = GATEWAY_ENVIRONMENT.LABS;
		if (mProduction) {
			gatewayEnvironment = GATEWAY_ENVIRONMENT.PRODUCTION;
		}

		// The environment must be stored before the controller is obtained, because the controller
		// reads it back from preferences.
		AppSharedPrefrences.getAppSharedPrefrencesInstace()
				.setGatewayEnvironment(gatewayEnvironment);

		mMSWisepadController = MSWisepadController
				.getSharedMSWisepadController(this, AppSharedPrefrences
						.getAppSharedPrefrencesInstace()
						.getGatewayEnvironment(), NETWORK_SOURCE.SIM,
						null);

		this.mReferenceId = AppSharedPrefrences.getAppSharedPrefrencesInstace()
				.getReferenceId();
		this.mSessionToken = AppSharedPrefrences
				.getAppSharedPrefrencesInstace().getSessionToken();

		// A non-empty stored reference id and session token count as an existing session. Example:
		// user id "0123456789" passes the 10-character check but is rejected by the leading-zero
		// check.
		if (mReferenceId.length() > 0 && mSessionToken.length() > 0) {

			if( mUserId.length() <10){

				Intent i = new Intent();
				i.putExtra("status", false);
				i.putExtra("statusMessage", "minimum length userid should be 10 characters");
				setResult(Activity.RESULT_CANCELED, i);
				finish();
			}
			else if( mUserId.startsWith("0"))
			{
				Intent i = new Intent();
				i.putExtra("status", false);
				i.putExtra("statusMessage", "user id cannot start with 0");
				setResult(Activity.RESULT_CANCELED, i);
				finish();
			}
			else if( mPassword.length() == 0 || mPassword.length() < 6 ){
				Intent i = new Intent();
				i.putExtra("status", false);
				i.putExtra("statusMessage", "minimum length password should be 6 characters");
				setResult(Activity.RESULT_CANCELED, i);
				finish();
			}
			else{  
				String userid = AppSharedPrefrences.getAppSharedPrefrencesInstace().getUserId();

				String password = AppSharedPrefrences.getAppSharedPrefrencesInstace().getUserPassword();
				// check if userid , password and sessiontokenizer exist in shared
				// preference then assume user is already authenticated else reprocess
				// login
				if (userid.equalsIgnoreCase(mUserId)
						&& password.equals(mPassword)) {

					getLastTransaction();
				} else {

					// The dialog cannot be dismissed without a choice: Ok re-authenticates with
					// the new credentials, Cancel returns RESULT_CANCELED with the
					// transaction_cancel string.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("the change in userid or password detected for authentication, do you wish to continue with the new login credentials?");
					builder.setCancelable(false);
					builder.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									dialog.cancel();
									processLoginRequest();
								}
							});

					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									dialog.cancel();
									Intent i = new Intent();
									i.putExtra("status", false);
									i.putExtra(
											"statusMessage",
											getString(R.string.transaction_cancel));
									setResult(Activity.RESULT_CANCELED, i);
									finish();
								}
							});

					builder.create().show();

				}
			}
		} else if ( mUserId.length() <= 0 || mPassword.length() <= 0 ){
			Intent i = new Intent();
			i.putExtra("status", false);
			i.putExtra("statusMessage", "invalid username or password");
			setResult(Activity.RESULT_CANCELED, i);
			finish();
		}
		else{

			processLoginRequest();
		}
	}

	/**
	 * Runs only after a successful last-transaction reply. Each field is lowercased, so a null
	 * field throws inside the try and is only printed, leaving the remaining views unset.
	 */
	private void initViews() {

		try {
			ImageView cancel = (ImageView) findViewById(R.id.topbar_IMG_cancel);
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.putExtra("status", false);
					i.putExtra("statusMessage", "");
					i.putExtra("errMsg", "");
					setResult(Activity.RESULT_CANCELED, i);
					finish();

				}
			});

			RelativeLayout content = (RelativeLayout) findViewById(R.id.lasttxstatus_REL_content);
			// The content block becomes visible only here, after data has arrived.
			content.setVisibility(View.VISIBLE);

			TextView status = (TextView) findViewById(R.id.lasttxstatus_TXT_status);
			String statusValue = mLastTransactionResponseData
					.getTrxStatus().toLowerCase();
			status.setText(statusValue);

			// The status was already lowercased, so only "approved" turns green; any other value,
			// for example "declined", is shown in red.
			if (statusValue.equalsIgnoreCase("approved"))
				status.setTextColor(getResources().getColor(R.color.green));
			else
				status.setTextColor(getResources().getColor(R.color.red));

			TextView totalAmount = (TextView) findViewById(R.id.lasttxstatus_TXT_totalamount);
			// The amount is prefixed with ApplicationData.mCurrency and a space.
			totalAmount.setText(ApplicationData.mCurrency
					+ " "
					+ mLastTransactionResponseData
					.getTrxAmount());

			TextView date = (TextView) findViewById(R.id.lasttxstatus_TXT_date);
			date.setText(mLastTransactionResponseData.getTrxDate()
					.toLowerCase());

			TextView type = (TextView) findViewById(R.id.lasttxstatus_TXT_type);
			type.setText(mLastTransactionResponseData.getTrxType()
					.toLowerCase().toLowerCase());

			TextView cardHolderName = (TextView) findViewById(R.id.lasttxstatus_TXT_cardholder);
			cardHolderName.setText(mLastTransactionResponseData
					.getCardHolderName().toLowerCase());

			TextView maskedCardNumber = (TextView) findViewById(R.id.lasttxstatus_TXT_last4digits);
			maskedCardNumber.setText(mLastTransactionResponseData
					.getCardLastFourDigits().toLowerCase());

			TextView authorisingcode = (TextView) findViewById(R.id.lasttxstatus_TXT_authorisingcode);
			authorisingcode.setText(mLastTransactionResponseData.getAuthNo()
					.toLowerCase());

			TextView rrno = (TextView) findViewById(R.id.lasttxstatus_TXT_rrno);
			rrno.setText(mLastTransactionResponseData.getRRNo()
					.toLowerCase());

			TextView stanId = (TextView) findViewById(R.id.lasttxstatus_TXT_standid);
			stanId.setText(mLastTransactionResponseData.getStanNo()
					.toLowerCase());

			TextView voucherNo = (TextView) findViewById(R.id.lasttxstatus_TXT_voucher);
			voucherNo.setText(mLastTransactionResponseData.getVoucherNo()
					.toLowerCase());

			TextView message = (TextView) findViewById(R.id.lasttxstatus_TXT_txmsg);
			message.setText(mLastTransactionResponseData
					.getTerminalMessage().toLowerCase());

			TextView notes = (TextView) findViewById(R.id.lasttxstatus_TXT_notes);
			notes.setText(mLastTransactionResponseData.getTrxNotes()
					.toLowerCase());

			ImageButton done = (ImageButton) findViewById(R.id.lasttxstatus_BTN_done);
			done.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent();
					i.putExtra("status", true);
					i.putExtra("statusMessage", "");
					i.putExtra("errMsg", "");
					// Done reports success to the caller with RESULT_OK and status true.
					setResult(Activity.RESULT_OK, i);
					finish();

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back also returns RESULT_OK with status true, whether or not the transaction details
		// have loaded.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent();
			i.putExtra("status", true);
			i.putExtra("statusMessage", "");
			i.putExtra("errMsg", "");
			setResult(Activity.RESULT_OK, i);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads the reference id and session token from shared preferences rather than the fields, so
	 * after a login saveLoginDetails must run before this call. The reply arrives on a new
	 * listener instance; an exception from the call finishes with RESULT_CANCELED.
	 */
	private void getLastTransaction() {

		try {

			MSWisepadController controller = MSWisepadController
					.getSharedMSWisepadController(
							this,
							AppSharedPrefrences
									.getAppSharedPrefrencesInstace()
									.getGatewayEnvironment(), NETWORK_SOURCE.SIM,null);

			controller.getLastTransactionDetails(
					AppSharedPrefrences.getAppSharedPrefrencesInstace()
					.getReferenceId(), AppSharedPrefrences
					.getAppSharedPrefrencesInstace().getSessionToken(),
					new MSWisepadControllerResponseListenerObserver());

		} catch (Exception e) {
			Intent i = new Intent();
			i.putExtra("status", false);
			i.putExtra("statusMessage",
					getString(R.string.lasttransactionactivity_unable_to_process_last_transaction));
			i.putExtra("errMsg", getString(R.string.lasttransactionactivity_unable_to_process_last_transaction));
			setResult(Activity.RESULT_CANCELED, i);
			finish();
		}
	}

	
	/**
	 * Replaces any open progress dialog with a "processing..." one and sends the entered
	 * credentials to authenticateMerchant; the outcome comes back on the listener.
	 */
	private void processLoginRequest() {

		try {
			if (null != mProgressActivity) {
				mProgressActivity.dismiss();
			}
			mProgressActivity = new ProgressDialog(this);
			mProgressActivity.setMessage("processing...");
			mProgressActivity.show();
			mMSWisepadController.authenticateMerchant(mUserId, mPassword,
					new MSWisepadControllerResponseListenerObserver());

		} catch (Exception e) {
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * One listener handles both reply kinds and dispatches on the runtime type of the MSDataStore
	 * it receives.
	 */
	class MSWisepadControllerResponseListenerObserver implements
			MSWisepadControllerResponseListener {

		@Override
		public void onReponseData(final MSDataStore msdata) {


			// Setting the dialog to null lets a later processLoginRequest skip the dismiss.
			if (null != mProgressActivity) {
				mProgressActivity.dismiss();
				mProgressActivity = null;
			}

			if (msdata instanceof LoginResponseData) {

				LoginResponseData loginResponseData = (LoginResponseData) msdata;
				boolean loginStatus = loginResponseData.getResponseStatus();
				if (loginStatus) {

					// The new session replaces the one loaded in onCreate and is persisted before
					// the fetch below reads it from preferences.
					mReferenceId = loginResponseData.getReferenceId();
					mSessionToken = loginResponseData.getSessionTokeniser();

					saveLoginDetails();

					// The fetch runs 3000 ms later on the looper of the thread that created this
					// Handler.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							getLastTransaction();
						}
					}, 3000);

				} else {
					// Only statusMessage carries the login failure reason here; errMsg is not set.
					Intent i = new Intent();
					i.putExtra("status", false);
					i.putExtra("statusMessage",
							loginResponseData.getResponseFailureReason());
					setResult(Activity.RESULT_CANCELED, i);
					finish();
				}
			} else if (msdata instanceof LastTransactionResponseData) {

				// Kept in the field because initViews reads it.
				mLastTransactionResponseData = (LastTransactionResponseData) msdata;

				boolean status = mLastTransactionResponseData
						.getResponseStatus();

				if (!status) {
					Intent i = new Intent();
					i.putExtra("status", false);
					i.putExtra("statusMessage",
							mLastTransactionResponseData.getResponseFailureReason());
					i.putExtra("errMsg",
							mLastTransactionResponseData.getResponseFailureReason());
					setResult(Activity.RESULT_CANCELED, i);
					finish();

				} else if (status) {
					initViews();
				}

			}

		}

	}

	/**
	 * Persists user id, password, session token and reference id, so a later launch with the same
	 * credentials goes straight to getLastTransaction without logging in.
	 */
	public void saveLoginDetails() {
		try {

			AppSharedPrefrences.getAppSharedPrefrencesInstace().setUserId(
					mUserId);

			AppSharedPrefrences.getAppSharedPrefrencesInstace()
			.setUserPassword(mPassword);
			AppSharedPrefrences.getAppSharedPrefrencesInstace()
			.setSessionToken(mSessionToken);

			AppSharedPrefrences.getAppSharedPrefrencesInstace()
			.setReferenceId(mReferenceId);

		} catch (Exception e) {
		}
	}

}
