/*
 * Reads a cash or bank sale request from the launching intent's extras into a TransactionData,
 * then starts the matching online submission inherited from MSCashTransactionActivity, which
 * reports back through setResult. Missing string extras become empty strings, and the signature
 * flag defaults to false. The bank path also copies the cheque number and the selected date.
 * Pressing back finishes at once with RESULT_CANCELED and the transaction-cancel text.
 */
package com.mivanor.wisepad.sdk.view.cashorbanksale;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.mivanor.wisepad.sdk.R;
import com.privimex.mswipe.voidsale.TransactionData;

public class MSCashSaleActivity extends MSCashTransactionActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ms_layout_apkkit_dummy);
		mIsBankSale = getIntent().getBooleanExtra("isBankSale", false);
		// mCashSaleData must exist before either branch fills it, since processCashSale and
		// processBankSale read its fields.
		mCashSaleData = new TransactionData();
		// This read replaces the value taken on the line above, so the branch below is chosen by
		// the "mIsBankSale" extra alone; when it is absent the cash path runs.
		mIsBankSale = getIntent().getBooleanExtra("mIsBankSale", false);
		
		if(mIsBankSale) {
			
			// Base and total amount both come from the single "amount" extra, so the two always
			// match; each extra is read once for the null check and again for the value.
			mCashSaleData.mBaseAmount = getIntent().getStringExtra("amount") == null ? ""
					: getIntent().getStringExtra("amount");
			mCashSaleData.mTotAmount = getIntent().getStringExtra("amount") == null ? ""
					: getIntent().getStringExtra("amount");
			mCashSaleData.mEmail = getIntent().getStringExtra("mailId") == null ? ""
					: getIntent().getStringExtra("mailId");
			mCashSaleData.mPhoneNo = getIntent().getStringExtra("mobileNumber") == null ? ""
					: getIntent().getStringExtra("mobileNumber");
			mCashSaleData.mNotes = getIntent().getStringExtra("notes") == null ? ""
					: getIntent().getStringExtra("notes");
			mCashSaleData.mReceipt = getIntent().getStringExtra("reciept") == null ? ""
					: getIntent().getStringExtra("reciept");
			mCashSaleData.mChequeNo = getIntent().getStringExtra("cheque") == null ? ""
					: getIntent().getStringExtra("cheque");
			// Cheque number and date are filled only on this path, because processBankSale passes
			// them to the controller while processCashSale does not.
			mCashSaleData.mSelectedDate = getIntent().getStringExtra("formatedDate") == null ? ""
					: getIntent().getStringExtra("formatedDate");
			mCashSaleData.mIsSignatureRequired = getIntent().getBooleanExtra("isSignatureRequired", false);
			
			processBankSale();
		} else{
			
		mCashSaleData.mBaseAmount = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount");
		mCashSaleData.mTotAmount = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount");
		mCashSaleData.mEmail = getIntent().getStringExtra("mailId") == null ? "" : getIntent().getStringExtra("mailId");
		mCashSaleData.mPhoneNo = getIntent().getStringExtra("mobileNumber") == null ? "" : getIntent().getStringExtra("mobileNumber");
		mCashSaleData.mNotes = getIntent().getStringExtra("notes") == null ? "" : getIntent().getStringExtra("notes");
		mCashSaleData.mReceipt = getIntent().getStringExtra("reciept") == null ? "" : getIntent().getStringExtra("reciept");
		mCashSaleData.mIsSignatureRequired = getIntent().getBooleanExtra("isSignatureRequired", false);

		processCashSale();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the activity with status false and the cancel text in both message extras;
		// every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("status", false);
			returnIntent.putExtra("errMsg", getString(R.string.transaction_cancel));
			returnIntent.putExtra("statusMessage", getString(R.string.transaction_cancel));
			setResult(RESULT_CANCELED, returnIntent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
