/*
 * Shows the details of the most recent transaction and then hands a result back to the screen that
 * started it. onCreate shows a progress dialog and calls getLastTransaction. That method asks the
 * shared MSWisepadController for the details, using the reference id and session token stored in
 * AppPrefrences by the login screen. The inner listener dismisses the dialog. On a failed response
 * it finishes with RESULT_CANCELED and the failure reason. On success it calls initViews, which
 * fills the labels. The Done button and the Back key both finish with RESULT_OK and a "status"
 * extra of true.
 */
package com.mivanor.wisepad.sdk.view.lasttransaction;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.LastTransactionResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

public class MSLastTransactionActivity extends Activity {

	/**
	 * Starts as an empty instance and is replaced by whatever the listener receives; initViews
	 * reads it only after a successful response.
	 */
	private LastTransactionResponseData mLastTransactionResponseData = new LastTransactionResponseData();

	/**
	 * Set to null after dismissal, so a second callback cannot dismiss the same dialog again.
	 */
	ProgressDialog mProgressActivity = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ms_lasttransaction_view);

		mProgressActivity = null;
		mProgressActivity = new ProgressDialog(this);
		mProgressActivity.show();

		// The outcome is reported through MSWisepadControllerResponseListenerObserver, which
		// dismisses the dialog shown above.
		getLastTransaction();
	}

	private void initViews() {

		// Any exception while filling the labels, such as toLowerCase on a null field, is only
		// printed. Because the Done listener is registered last, an exception earlier in the block
		// leaves that button without a handler.
		try {
			((RelativeLayout) findViewById(R.id.lasttxstatus_REL_content)).setVisibility(View.VISIBLE);

			((TextView) findViewById(R.id.topbar_LBL_heading)).setText(getResources().getString(R.string.lasttransactionactivity_last_tx));

			TextView status = (TextView) findViewById(R.id.lasttxstatus_TXT_status);
			// The status text is lower-cased for display. The colour test below ignores case
			// anyway, so "APPROVED" and "approved" both turn green.
			String status_ = mLastTransactionResponseData.getTrxStatus().toLowerCase();
			status.setText(status_);
			// Only the exact word "approved" is shown in green; any other value, such as
			// "declined" or an empty string, is shown in red.
			if (status_.equalsIgnoreCase("approved"))
				status.setTextColor(getResources().getColor(R.color.green));
			else
				status.setTextColor(getResources().getColor(R.color.red));

			((TextView) findViewById(R.id.lasttxstatus_TXT_totalamount)).setText(ApplicationData.mCurrency + " " + mLastTransactionResponseData.getTrxAmount());
			((TextView) findViewById(R.id.lasttxstatus_TXT_date)).setText(mLastTransactionResponseData.getTrxDate().toLowerCase());
			((TextView) findViewById(R.id.lasttxstatus_TXT_type)).setText(mLastTransactionResponseData.getTrxType().toLowerCase().toLowerCase());
			((TextView) findViewById(R.id.lasttxstatus_TXT_cardholder)).setText(mLastTransactionResponseData.getCardHolderName().toLowerCase());
			((TextView) findViewById(R.id.lasttxstatus_TXT_last4digits)).setText(mLastTransactionResponseData.getCardLastFourDigits().toLowerCase());
			((TextView) findViewById(R.id.lasttxstatus_TXT_authorisingcode))
					.setText(mLastTransactionResponseData.getAuthNo().toLowerCase());
			((TextView) findViewById(R.id.lasttxstatus_TXT_rrno)).setText(mLastTransactionResponseData.getRRNo().toLowerCase());
			((TextView) findViewById(R.id.lasttxstatus_TXT_standid)).setText(mLastTransactionResponseData.getStanNo().toLowerCase());
			((TextView) findViewById(R.id.lasttxstatus_TXT_voucher)).setText(mLastTransactionResponseData.getVoucherNo().toLowerCase());
			((TextView) findViewById(R.id.lasttxstatus_TXT_txmsg)).setText(mLastTransactionResponseData.getTerminalMessage().toLowerCase());
			((TextView) findViewById(R.id.lasttxstatus_TXT_notes)).setText(mLastTransactionResponseData.getTrxNotes().toLowerCase());

			((ImageButton) findViewById(R.id.lasttxstatus_BTN_done)).setOnClickListener(new View.OnClickListener() {
				// Closes with the same result as the Back key: status true, empty messages and
				// RESULT_OK.
				public void onClick(View v) {
					Intent returnObj = new Intent();

					returnObj.putExtra("status", true);
					returnObj.putExtra("statusMessage", "");
					returnObj.putExtra("errMsg", "");

					setResult(RESULT_OK, returnObj);
					finish();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so that the caller always gets an explicit result instead of the
		// default RESULT_CANCELED with no data.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Intent returnObj = new Intent();

			returnObj.putExtra("status", true);
			returnObj.putExtra("statusMessage", "");
			returnObj.putExtra("errMsg", "");

			setResult(RESULT_OK, returnObj);
			finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void getLastTransaction() {
		try {
			// A null connection listener is passed because this screen shows no gateway status.
			// The listener instance passed last receives the response.
			MSWisepadController.getSharedMSWisepadController(this, AppPrefrences.getARRKITEnvironment(), MSWisepadController.NETWORK_SOURCE.SIM,
					null).getLastTransactionDetails(AppPrefrences.getReferenceId(), AppPrefrences.getSessionToken(),
					new MSWisepadControllerResponseListenerObserver());
		} catch (Exception e) {
			// Failure to obtain the controller or to issue the request ends the screen at once,
			// with the same localized text in both message extras.
			Intent returnObj = new Intent();

			returnObj.putExtra("status", false);
			returnObj.putExtra("statusMessage", getString(R.string.lasttransactionactivity_unable_to_process_last_transaction));
			returnObj.putExtra("errMsg", getString(R.string.lasttransactionactivity_unable_to_process_last_transaction));

			setResult(RESULT_CANCELED, returnObj);
			finish();
		}
	}

	class MSWisepadControllerResponseListenerObserver implements MSWisepadControllerResponseListener {
		@Override
		public void onReponseData(MSDataStore mMSDataStore) {

			if (null != mProgressActivity) {
				mProgressActivity.dismiss();
				mProgressActivity = null;
			}

			// The cast assumes the controller answers this request with a
			// LastTransactionResponseData; any other subtype would throw ClassCastException.
			mLastTransactionResponseData = (LastTransactionResponseData) mMSDataStore;

			boolean responseStatus = mLastTransactionResponseData.getResponseStatus();
			// A failed response never reaches initViews; the server's failure reason is passed
			// back as both statusMessage and errMsg.
			if (responseStatus == false) {
				Intent returnObj = new Intent();

				returnObj.putExtra("status", false);
				returnObj.putExtra("statusMessage", mLastTransactionResponseData.getResponseFailureReason());
				returnObj.putExtra("errMsg", mLastTransactionResponseData.getResponseFailureReason());

				setResult(RESULT_CANCELED, returnObj);
				finish();
			} else if (responseStatus == true) {
				initViews();
			}
		}
	}
}
