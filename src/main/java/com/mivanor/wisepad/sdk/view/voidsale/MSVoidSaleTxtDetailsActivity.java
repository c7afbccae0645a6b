/*
 * Shows a card sale's details and voids it when the user taps Next. initViews reads the sale
 * fields from the launching Intent, whose keys match those returned by MSVoidSaleActivity, and
 * puts them on screen. A tap calls processCardSaleVoid_MCR_IC, which sends the void request
 * through the controller obtained in onCreate. The inner observer re-enables the button and, for a
 * VoidTransactionResponseData reply, finishes with RESULT_OK plus the sale fields or
 * RESULT_CANCELED plus the failure reason. The back key and any exception thrown while sending
 * also end with RESULT_CANCELED.
 */
package com.mivanor.wisepad.sdk.view.voidsale;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.VoidTransactionResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.cardsale.VoidSaleController;
import com.mivanor.wisepad.sdk.view.login.MSLoginActivity;

/**
* 
* Shows the details of a card sale and voids it when the user confirms.
*/
public class MSVoidSaleTxtDetailsActivity extends Activity {
	
	private VoidSaleController voidSaleController = null;
	private ProgressDialog mProgressActivity = null;
	ApplicationData applicationData = null;
	private MSWisepadController mMSWisepadController=null;
	/**
	 * These fields are filled once in initViews and then shown, sent in the void request and
	 * echoed back in the success result.
	 */
	String txtDate;
	String stanId;
	String voucherNo;
	String cardNo;
	String trxAmnt;
	String authCode;
	String rrNo;
	String formatedDate;
	
	//Invoked when the activity is initially created
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ms_voidsale_trx_detailsview);
		// Obtained once here and reused by processCardSaleVoid_MCR_IC for the void request.
		mMSWisepadController=MSWisepadController.getSharedMSWisepadController(this, AppPrefrences.getARRKITEnvironment(),  MSWisepadController.NETWORK_SOURCE.SIM, null);
		
		initViews();
	}
	/**
	   * This method initializes different textview,imagebutton
	*/
	public void initViews()
	{
		((TextView) findViewById(R.id.topbar_LBL_heading)).setText(getResources().getString(R.string.void_sale));
		// Not shown on screen; it is passed to processVoidTransaction as the sale's date.
		formatedDate=getIntent().getStringExtra("formatedDate");
		txtDate = getIntent().getStringExtra("trxDate");
		stanId = getIntent().getStringExtra("stanId");
		voucherNo = getIntent().getStringExtra("voucherNo");
		cardNo = getIntent().getStringExtra("cardNo");
		trxAmnt = getIntent().getStringExtra("trxAmnt");
		authCode = getIntent().getStringExtra("authCode");
		rrNo = getIntent().getStringExtra("rrNo");
		((TextView) findViewById(R.id.voidsaletxtdetails_LBL_TxDateTime)).setText(txtDate.toLowerCase());
		((TextView) findViewById(R.id.voidsaletxtdetails_LBL_last4digits)).setText(cardNo);
		((TextView) findViewById(R.id.creditsale_LBL_Amtprefix)).setText(ApplicationData.mCurrency);
		((TextView) findViewById(R.id.voidsaletxtdetails_LBL_AmtRs)).setText(trxAmnt);
		((TextView) findViewById(R.id.voidsaletxtdetails_LBL_AuthNo)).setText(authCode);
		((TextView) findViewById(R.id.voidsaletxtdetails_LBL_RRNo)).setText(rrNo);
		
		((ImageButton) findViewById(R.id.voidsaletxtdetails_BTN_next)).setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					// ignore taps that come within two seconds of the previous one
					if ((System.currentTimeMillis() - MSLoginActivity.mProcessedEndTime) >= 2000){
						// Disabling the button blocks further taps until the observer enables it
						// again.
						v.setEnabled(false);
						processCardSaleVoid_MCR_IC();
					}
					// The timestamp is a static shared with MSLoginActivity and is updated on
					// every tap, including ignored ones, so a tap 1500 ms after an accepted one is
					// ignored and resets the clock, and a tap 1500 ms after that is ignored too.
					MSLoginActivity.mProcessedEndTime = System.currentTimeMillis();
				}
		});	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Cancels with the cancel string, sets the result before finishing, and returns true to
		// consume the key.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			Intent mIntent = new Intent();
			mIntent.putExtra("status", false);
			mIntent.putExtra("statusMessage", getString(R.string.cancel));
			mIntent.putExtra("errorMsg", getString(R.string.cancel));
			setResult(Activity.RESULT_CANCELED, mIntent);
			doneWithCreditSale();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	/**
	   * This method sends the void request for the shown card sale
	*/

	public boolean processCardSaleVoid_MCR_IC() {
		
		try {
			// Argument order is date, amount, last four digits, stan, voucher, then an empty
			// string; the reply arrives later at the observer.
			mMSWisepadController.processVoidTransaction(AppPrefrences.getReferenceId(), AppPrefrences.getSessionToken(), formatedDate,trxAmnt,cardNo,stanId,voucherNo,"",new MSWisepadControllerResponseListenerObserver());
		}
		catch (Exception e)
		{
			Intent mIntent = new Intent();
			mIntent.putExtra("status", false);
			mIntent.putExtra("statusMessage", getString(R.string.voidsaleactivity_the_void_sale_transaction_was_not_processed_successfully_please_try_again));
			mIntent.putExtra("errorMsg", getString(R.string.voidsaleactivity_the_void_sale_transaction_was_not_processed_successfully_please_try_again));
			setResult(Activity.RESULT_CANCELED, mIntent);
			// Because the screen finishes here, the Next button is never enabled again after this
			// path.
			doneWithCreditSale();
		}
		// Always true; the click handler ignores the value.
		return true;
	}

	public void doneWithCreditSale() {
		creditSaleViewDestory();
		finish();
	}

	public void creditSaleViewDestory() {
		if (voidSaleController != null) {
			voidSaleController = null;
		}
	}
	/**
	 * Inner class, so it reads the outer sale fields and the Next button directly.
	 */
	class MSWisepadControllerResponseListenerObserver implements MSWisepadControllerResponseListener{

		@Override
		public void onReponseData(MSDataStore reponse) {
			if (mProgressActivity != null) {
				mProgressActivity.dismiss();
				mProgressActivity = null;
			}
			// Re-enabled before the type check, so a reply of any other type leaves the screen
			// open with the button usable for another try.
			findViewById(R.id.voidsaletxtdetails_BTN_next).setEnabled(true);
			// A reply of any other type sets no result and does not finish the screen.
			if (reponse instanceof VoidTransactionResponseData){
				VoidTransactionResponseData mVoidTransactionResponseData = (VoidTransactionResponseData) reponse;			
			if(mVoidTransactionResponseData.getResponseStatus()) {
				Intent mIntent = new Intent();
				mIntent.putExtra("status", true);
				// The server's success message goes under both message keys, and the original sale
				// fields follow unchanged.
				mIntent.putExtra("statusMessage", mVoidTransactionResponseData.getResponseSuccessMessage());
				mIntent.putExtra("errorMsg", mVoidTransactionResponseData.getResponseSuccessMessage());
				mIntent.putExtra("trxDate", txtDate);
				mIntent.putExtra("stanId", stanId);
				mIntent.putExtra("voucherNo", voucherNo);
				mIntent.putExtra("cardNo", cardNo);
				mIntent.putExtra("trxAmnt", trxAmnt);
				mIntent.putExtra("authCode", authCode);
				mIntent.putExtra("rrNo", rrNo);
				setResult(Activity.RESULT_OK, mIntent);
				doneWithCreditSale();
			}
			else {
				// Failure returns the server's reason under both message keys; any exception
				// thrown while building it is swallowed, leaving the screen open.
				try {
					Intent mIntent = new Intent();
					mIntent.putExtra("status", false);
					mIntent.putExtra("statusMessage",
							mVoidTransactionResponseData.getResponseFailureReason());
					mIntent.putExtra("errorMsg",
							mVoidTransactionResponseData.getResponseFailureReason());
					setResult(Activity.RESULT_CANCELED, mIntent);
					doneWithCreditSale();
				} catch (Exception e) {
			 
				}
			}
			}
		}
		
	}
}
