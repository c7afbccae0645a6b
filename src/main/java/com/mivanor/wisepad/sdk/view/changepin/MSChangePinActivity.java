/*
 * Changes the user's password through the shared MSWisepadController and returns the outcome to
 * the caller as an activity result. onCreate shows a progress dialog and calls chagnePassword.
 * That method reads the old and new passwords from the intent, with missing ones becoming empty
 * strings, and sends them with the stored reference id and session token. The response observer
 * dismisses the dialog. On success it clears the saved login details and returns RESULT_OK with
 * the new session tokeniser; otherwise it returns RESULT_CANCELED with the server's failure
 * reason.
 */
package com.mivanor.wisepad.sdk.view.changepin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ChangePasswordResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.MSwipeData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

public class MSChangePinActivity extends Activity {

	ProgressDialog mProgressActivity = null;
	String mOldPassword = "";
	String mNewPassword = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ms_settings_changepin_view);
		
		mProgressActivity = null;
		mProgressActivity = new ProgressDialog(this);
		mProgressActivity.show();
		
		chagnePassword();
	}

	private void chagnePassword() {
		mOldPassword = getIntent().getStringExtra("orignalPassword") == null ? "" : getIntent().getStringExtra("orignalPassword");
		mNewPassword = getIntent().getStringExtra("newPassword") == null ? "" : getIntent().getStringExtra("newPassword");
		try {
			MSWisepadController.getSharedMSWisepadController(this, AppPrefrences.getARRKITEnvironment(),
					MSWisepadController.NETWORK_SOURCE.SIM, null).changePassword(AppPrefrences.getReferenceId(),
						AppPrefrences.getSessionToken(), mOldPassword, mNewPassword, new MSWisepadControllerResponseListenerObserver());
		} catch (Exception e) {
			
			// An exception while starting the request is reported with the generic not-changed
			// message, since no server reason exists yet.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("status", false);
			returnIntent.putExtra("statusMessage", getString(R.string.changepinactivity_the_password_was_not_changed_successfully_please_try_again));
			returnIntent.putExtra("errMsg", getString(R.string.changepinactivity_the_password_was_not_changed_successfully_please_try_again));
			setResult(RESULT_CANCELED, returnIntent);
			finish();
			
		}

	}

	class MSWisepadControllerResponseListenerObserver implements MSWisepadControllerResponseListener {
		@Override
		public void onReponseData(final MSDataStore data) {
			if (mProgressActivity != null) {
				mProgressActivity.dismiss();
				mProgressActivity = null;
			}
			// The cast assumes the controller answers changePassword with
			// ChangePasswordResponseData.
			ChangePasswordResponseData changePasswordResponseData = (ChangePasswordResponseData) data;
			if (changePasswordResponseData.getResponseStatus()) {
				// Saved login details are cleared only after a successful change; any exception
				// while clearing is ignored, and the success result is still sent.
				MSwipeData mSwipeData = new MSwipeData(MSChangePinActivity.this);
				try {
					mSwipeData.clearLoginDetails();
				} catch (Exception ignore) {
				}

				Intent returnIntent = new Intent();
				returnIntent.putExtra("status", true);
				returnIntent.putExtra("statusMessage", getString(R.string.changepinactivity_password_changed_successfully));
				returnIntent.putExtra("errMsg", getString(R.string.changepinactivity_password_changed_successfully));
				// Hands the caller the session tokeniser from the reply, since the caller has no
				// other way to obtain it here.
				returnIntent.putExtra("sessionTokeniser", changePasswordResponseData.getSessionTokeniser());
				setResult(RESULT_OK, returnIntent);
				finish();
			} else {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("status", false);
				returnIntent.putExtra("statusMessage", changePasswordResponseData.getResponseFailureReason());
				returnIntent.putExtra("errMsg", changePasswordResponseData.getResponseFailureReason());
				setResult(RESULT_CANCELED, returnIntent);
				finish();
			}
		}
	}

}
