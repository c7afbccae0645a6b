/*
 * Base activity that submits a cash or bank sale through the shared MSWisepadController and turns
 * the asynchronous reply into an activity result. A subclass fills mCashSaleData and mIsBankSale,
 * then calls processCashSale or processBankSale; both register a
 * MSWisepadControllerResponseListenerObserver, and an exception while starting ends the activity
 * with RESULT_CANCELED. A successful reply plays an approval sound and returns invoice, voucher,
 * date, MID, TID, amount and receipt data with RESULT_OK. A failed reply closes the socket client
 * and returns the failure reason. The progress dialog shown in onCreate stays up until a reply or
 * a handler message dismisses it.
 */
package com.mivanor.wisepad.sdk.view.cashorbanksale;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mivanor.sdk.network.MSWebSocketsClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.privimex.mswipe.voidsale.TransactionData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

public class MSCashTransactionActivity extends Activity {

	private ProgressDialog mProgressActivity = null;
	/**
	 * Must be filled by the subclass before a process method runs; mBaseAmount is also echoed back
	 * as "mAmt" on success.
	 */
	public TransactionData mCashSaleData;
	CashSaleResponseData mCashSaleResponseData;
	/**
	 * Only decides the "title" extra of a successful result; the request itself is chosen by which
	 * process method is called.
	 */
	public boolean mIsBankSale = false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressActivity = null;
		mProgressActivity = new ProgressDialog(this);
		mProgressActivity.show();
	}

	public void processCashSale() {
		try {
			// The trailing empty strings fill the controller's optional parameters that a cash
			// sale leaves unused; the reply arrives later on the observer, not as a return value.
			MSWisepadController.getSharedMSWisepadController(this, AppPrefrences.getARRKITEnvironment(),
			MSWisepadController.NETWORK_SOURCE.SIM, null).processCashSaleOnline(AppPrefrences.getReferenceId(), AppPrefrences.getSessionToken(), mCashSaleData.mBaseAmount,
			mCashSaleData.mReceipt, mCashSaleData.mPhoneNo, mCashSaleData.mEmail, mCashSaleData.mNotes, "", "", "", "", "", "", "", "", "", "", "",
			new MSWisepadControllerResponseListenerObserver());
		} catch (Exception e) {
			// Unlike the other failure results, this one puts a numeric code rather than text in
			// both message extras.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("status", false);
			returnIntent.putExtra("statusMessage", 20003);
			returnIntent.putExtra("errMsg", 20003);
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		}
	}
	
	public void processBankSale() {
		try {
			// Same call shape as processCashSale, except that the selected date and cheque number
			// take the first two optional slots.
			MSWisepadController.getSharedMSWisepadController(this, AppPrefrences.getARRKITEnvironment(),
			MSWisepadController.NETWORK_SOURCE.SIM, null).processBankSaleOnline(AppPrefrences.getReferenceId(), AppPrefrences.getSessionToken(), mCashSaleData.mBaseAmount,
					mCashSaleData.mReceipt, mCashSaleData.mPhoneNo, mCashSaleData.mEmail, mCashSaleData.mNotes,mCashSaleData.mSelectedDate, mCashSaleData.mChequeNo, "", "", "", "", "", "",
			"", "", "", "", "", new MSWisepadControllerResponseListenerObserver());
		} catch (Exception e) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("status", false);
			returnIntent.putExtra("statusMessage", 20003);
			returnIntent.putExtra("errMsg", 20003);
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		}
	}
	
	/**
	 * Plays a raw sound resource after a delay without blocking the UI thread; for example,
	 * playSound(100, R.raw.approved) waits 100 ms in the background and then starts playback.
	 */
	private void playSound(long delay, int file) {
		new playBeepTask(file).execute(new Long[] { delay });
	}

	private class playBeepTask extends AsyncTask<Long, Void, Void> {
		int soundfile;

		playBeepTask(int soundfile) {
			this.soundfile = soundfile;
		}

		@Override
		protected Void doInBackground(Long... delay) {
			try {
				// An interrupt only cuts the wait short; onPostExecute still runs and the sound
				// still plays.
				Thread.sleep(delay[0]);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the UI thread, so the player is created and started there; the
			// completion listener resets and releases it, so each beep frees its own player.
			MediaPlayer mp = MediaPlayer.create(MSCashTransactionActivity.this, soundfile);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.reset();
					mp.release();
				}
			});
			mp.start();
		}
	}
	
	/**
	 * Reads an "httperror" string from each message's data bundle and dismisses the dialog for
	 * every message. A non-empty error closes the socket client and ends with RESULT_CANCELED,
	 * with the error text in both message extras. An empty error leaves the activity open.
	 */
	public Handler CashsaleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mProgressActivity != null) {
				mProgressActivity.dismiss();
				mProgressActivity = null;
			}
			Bundle data = msg.getData();
			String error = data.getString("httperror");
			if (error.length() != 0) {

			MSWebSocketsClient.tempclose();

			Intent returnIntent = new Intent();
						returnIntent.putExtra("status", false);
						returnIntent.putExtra("statusMessage", error);
						returnIntent.putExtra("errMsg", error);
						setResult(RESULT_CANCELED, returnIntent);
						finish();
			}
		}
	};
	
	class MSWisepadControllerResponseListenerObserver implements MSWisepadControllerResponseListener {

		public MSWisepadControllerResponseListenerObserver() {
		}

		@Override
		public void onReponseData(final MSDataStore data) {
			// The dialog is dismissed here, but the field keeps its reference, unlike in the
			// handler.
			if (mProgressActivity != null) {
				mProgressActivity.dismiss();
			}
			// Replies of any other type fall through, and the activity stays open with no result
			// set.
			if (data instanceof CashSaleResponseData) {
				mCashSaleResponseData = (CashSaleResponseData) data;
					if (!mCashSaleResponseData.getResponseStatus()) {
					
					MSWebSocketsClient.tempclose();

						Intent returnIntent = new Intent();
									returnIntent.putExtra("status", false);
									returnIntent.putExtra("statusMessage", mCashSaleResponseData.getResponseFailureReason());
									returnIntent.putExtra("errMsg", mCashSaleResponseData.getResponseFailureReason());
									setResult(RESULT_CANCELED, returnIntent);
									finish();
								} else {
									// The beep is queued on a background task and sounds after the
									// 100 ms wait, while finish() below runs straight away.
									playSound(100, R.raw.approved);
									Intent returnIntent = new Intent();
									if(mIsBankSale)
									{
										returnIntent.putExtra("title",getString(R.string.cashsaleactivity_bank_sale));	
									}else {
										returnIntent.putExtra("title",getString(R.string.cashsaleactivity_cash_sale));
									}
									returnIntent.putExtra("mInvoiceNo", mCashSaleResponseData.getInvoiceNo());
									returnIntent.putExtra("mVoucherNo", mCashSaleResponseData.getVoucherNo());
									returnIntent.putExtra("mDate", mCashSaleResponseData.getDate());
									returnIntent.putExtra("mMID", mCashSaleResponseData.getMID());
									returnIntent.putExtra("mTID", mCashSaleResponseData.getTID());
									returnIntent.putExtra("mAmt", mCashSaleData.mBaseAmount);
									// receiptDetail is always empty; the receipt content travels
									// in receiptData, and the whole response object goes under
									// cashSaleResponseData, which putExtra accepts only as a
									// Serializable or Parcelable.
									returnIntent.putExtra("receiptDetail", "");
									returnIntent.putExtra("receiptData", mCashSaleResponseData.getReceiptData());
									returnIntent.putExtra("cashSaleResponseData", mCashSaleResponseData);
									setResult(RESULT_OK, returnIntent);
									finish();
								}
							}
					}
				}
}
