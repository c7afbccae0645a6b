/*
 * Logs the merchant out after a fixed three-second pause. onCreate shows a full-screen progress
 * dialog, and initViews posts logout to a Handler created on the main thread. logout dismisses the
 * dialog, blanks the four stored credentials and finishes.
 */
package com.mivanor.wisepad.sdk.view.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.customviews.CustomSDKProgressDlgFullScreen;
import com.mivanor.wisepad.sdk.data.AppPrefrences;

public class MSLogOutActivity extends Activity {

	CustomSDKProgressDlgFullScreen mProgressActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ms_layout_apkkit_dummy);

		mProgressActivity = null;
		mProgressActivity = new CustomSDKProgressDlgFullScreen(this, "", getString(R.string.processing));
		mProgressActivity.show();

		initViews();
	}

	private void initViews() {

		// The Handler is created inside onCreate, so the delayed runnable runs on the main thread,
		// which is needed to dismiss the dialog and finish.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				logout();
			}
		}, 3000);
	}

	private void logout() {

		if (null != mProgressActivity) {
			mProgressActivity.dismiss();
			mProgressActivity = null;
		}

		try {
			// The last-transaction screen reads the reference id and session token blanked here.
			AppPrefrences.setUserId("");
			AppPrefrences.setUserPassword("");
			AppPrefrences.setSessionToken("");
			AppPrefrences.setReferenceId("");
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}

		setResult(RESULT_OK);
		finish();
	}
}
