/*
 * Looks up the card sale the caller wants to void and returns its details to the caller.
 * initAPKKITAction builds the lookup criteria from the launching Intent's "amount" and
 * "last4digits" extras plus today's date, shows a progress dialog and calls getVoidSaleDetails,
 * which sends the request through the shared MSWisepadController. The reply arrives later at the
 * inner observer, which dismisses the dialog and finishes with either the sale fields (RESULT_OK)
 * or the failure reason (RESULT_CANCELED). Every result Intent carries a boolean "status" extra,
 * and the back key and any exception thrown while sending also end with RESULT_CANCELED.
 */
package com.mivanor.wisepad.sdk.view.voidsale;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.privimex.mswipe.voidsale.TransactionData;
import com.mivanor.wisepad.sdk.data.TransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.cardsale.GetVoidSaleDetailsController;
import com.mivanor.wisepad.sdk.manager.cardsale.VoidSaleController;

import java.util.Calendar;

/**
* 
* Looks up the card sale to be voided and returns its details to the caller.
*/
public class MSVoidSaleActivity extends Activity {
	private GetVoidSaleDetailsController getVoidSaleDetailsController;
	/**
	 * Holds the lookup criteria; its mSelectedDate is also returned to the caller as
	 * "formatedDate" on success.
	 */
	public TransactionData mTransactionData;
	private ProgressDialog mProgressActivity = null;
	private VoidSaleController voidSaleController = null;
	
	//Invoked when the activity is initially created
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ms_layout_apkkit_dummy);
		initAPKKITAction();
	}
	/**
	   * This method initialize and makes transaction data to void sale
	*/
	private void initAPKKITAction() {

		mProgressActivity = null;
		// The dialog stays up until the observer replies or the catch block in getVoidSaleDetails
		// runs, since both of those dismiss it.
		mProgressActivity = new ProgressDialog(this);
		mProgressActivity.show();
		mTransactionData = new TransactionData();
		// A missing extra becomes "" so the request never receives null, and the same amount is
		// used for both the void and the total amount.
		mTransactionData.mVoidAmount = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount");
		mTransactionData.mTotAmount = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount");
		mTransactionData.mLast4Digits = getIntent().getStringExtra("last4digits") == null ? "" : getIntent().getStringExtra("last4digits");
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DATE);
		// Calendar.MONTH counts from zero, hence the +1, and nothing is zero-padded, so month
		// index 2, day 5 gives "...-3-5" rather than "...-03-05".
		mTransactionData.mSelectedDate = year + "-" + (month+1) + "-" + day;
		// Runs last so that every criteria field is filled before the request reads them.
		getVoidSaleDetails();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key so the default handling does not run as well, and
		// the result is set before finish so that it reaches the caller.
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
	 * Fetches the details of the card sale to be voided
	*/
	private void getVoidSaleDetails()
	{
		try
		{
			 // Any exception thrown while getting the controller or starting the request falls to
			 // the catch block, which ends the screen as a failure.
			 MSWisepadController mMSWisepadController=MSWisepadController.getSharedMSWisepadController(this, AppPrefrences.getARRKITEnvironment(),  MSWisepadController.NETWORK_SOURCE.SIM, null);
			 // The reference id and session token come from AppPrefrences; the answer comes later
			 // through the observer, not from this call.
			 mMSWisepadController.getCardSaleTrxDetails(AppPrefrences.getReferenceId(), AppPrefrences.getSessionToken(), mTransactionData.mSelectedDate,mTransactionData.mVoidAmount,mTransactionData.mLast4Digits, new MSWisepadControllerResponseListenerObserver());
		}
		catch (Exception e)
		{
			Intent mIntent = new Intent();
			mIntent.putExtra("status", false);
			// The same message goes under both "statusMessage" and "errorMsg", the keys used by
			// every failure result here.
			mIntent.putExtra("statusMessage", getString(R.string.voidsaleactivity_the_void_sale_transaction_was_not_processed_successfully_please_try_again));
			mIntent.putExtra("errorMsg", getString(R.string.voidsaleactivity_the_void_sale_transaction_was_not_processed_successfully_please_try_again));
			if (mProgressActivity != null)
				mProgressActivity.dismiss();
			setResult(Activity.RESULT_CANCELED, mIntent);
			doneWithCreditSale();
		}
	}
	/**
	 * Inner class, so it reads the outer dialog and mTransactionData directly.
	 */
	class MSWisepadControllerResponseListenerObserver implements MSWisepadControllerResponseListener{

		@Override
		public void onReponseData(MSDataStore reponse) 
		{
			if (mProgressActivity!=null)
			{
				mProgressActivity.dismiss();
			}
		TransactionDetailsResponseData	mTTransactionDetailsResponseData=(TransactionDetailsResponseData) reponse;
		// On success the extra keys written below match the keys
		// MSVoidSaleTxtDetailsActivity.initViews reads.
		if (mTTransactionDetailsResponseData.getResponseStatus()) {
			Intent mIntent = new Intent();
			mIntent.putExtra("status", true);
			mIntent.putExtra("trxDate", mTTransactionDetailsResponseData.getTrxDate());
			// This is the locally built lookup date, not the server's trxDate; the details screen
			// sends it back in the void request.
			mIntent.putExtra("formatedDate", mTransactionData.mSelectedDate);
			mIntent.putExtra("stanId", mTTransactionDetailsResponseData.getStanNo());
			mIntent.putExtra("voucherNo", mTTransactionDetailsResponseData.getVoucherNo());
			mIntent.putExtra("cardNo", mTTransactionDetailsResponseData.getCardLastFourDigits());
			mIntent.putExtra("trxAmnt", mTTransactionDetailsResponseData.getTrxAmount());
			mIntent.putExtra("authCode", mTTransactionDetailsResponseData.getAuthNo());
			mIntent.putExtra("rrNo", mTTransactionDetailsResponseData.getRRNo());
			 setResult(Activity.RESULT_OK, mIntent);
			 finish();
			
		}
		else {
			Intent mIntent = new Intent();
			mIntent.putExtra("status", false);
			mIntent.putExtra("statusMessage",
					mTTransactionDetailsResponseData.getResponseFailureReason());
			mIntent.putExtra("errorMsg",
					mTTransactionDetailsResponseData.getResponseFailureReason());
			setResult(Activity.RESULT_CANCELED, mIntent);
			// The server's failure reason is returned under both message keys.
			doneWithCreditSale();
		}
	}
		
	}
	/**
	 * Clears the controller reference and then finishes, so callers must call setResult before
	 * this.
	 */
	public void doneWithCreditSale() {
		
		creditSaleViewDestory();
		finish();
	}
	
	public void creditSaleViewDestory() {
		if (voidSaleController != null) {
			voidSaleController = null;
		}
		
	}
}
