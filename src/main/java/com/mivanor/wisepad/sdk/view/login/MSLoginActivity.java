/*
 * Collects a merchant user id and password and returns the login outcome to the calling screen.
 * onCreate gets the shared MSWisepadController with a gateway-connection observer, wires the
 * fields in initViews, then prefills them from the "username" and "password" intent extras. The
 * text watchers enable the login button only for a 10-character id and a password of at least 6
 * characters. Both the button and the keyboard Done action run validate. When validate passes,
 * authenticateMerchant sends the request and shows a progress dialog. The response listener stops
 * the gateway connection. On success it saves the credentials and tokens and finishes with
 * RESULT_OK; on failure it finishes with RESULT_CANCELED. Typing in the password field starts the
 * gateway connection, and onStop stops it.
 */
package com.mivanor.wisepad.sdk.view.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivanor.sdk.network.MSGatewayConnectionListener;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.customviews.CustomSDKProgressDlgFullScreen;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

public class MSLoginActivity extends Activity {

	/**
	 * The shared instance supplies the typeface applied to both input fields.
	 */
	ApplicationData applicationData = null;

	public ImageView imgBlueToothStatus, imgHostConnectionStatus;

	private CustomSDKProgressDlgFullScreen mProgressActivity = null;

	private boolean mIsRememberMe = false;

	private ImageView mImageUsername = null, mImagePassword = null;

	private TextView mTxtUsername = null, mTxtPassword = null;

	private ImageButton mBtnLogin = null;

	private String mUserId = "";
	private String mPassword = "";

	/**
	 * One listener instance is created in onCreate and reused for every login attempt.
	 */
	private MSWisepadControllerResponseListenerObserver mMSWisepadControllerResponseListenerObserver = null;

	private LoginResponseData mLoginResponseData = null;

	/**
	 * Holds the time of the last submission that passed every validate check. Because it is
	 * static, the two-second throttle applies across every instance of this activity.
	 */
	public static long mProcessedEndTime;

	public Animation alphaAnim;

	private MSWisepadController mMSWisepadController = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		applicationData = ApplicationData.getApplicationDataSharedInstance();
		setContentView(R.layout.ms_loginview);

		alphaAnim = AnimationUtils.loadAnimation(MSLoginActivity.this, R.anim.ms_alpha_anim);

		// The connection observer passed here drives the host-status icon in the top bar.
		mMSWisepadController = MSWisepadController.getSharedMSWisepadController(this, AppPrefrences.getARRKITEnvironment(),
				MSWisepadController.NETWORK_SOURCE.SIM, new MSGatewayConncetionObserver());
		mMSWisepadControllerResponseListenerObserver = new MSWisepadControllerResponseListenerObserver();

		// initViews must run before the fields are set below, because it assigns mTxtUsername and
		// mTxtPassword and attaches their watchers.
		initViews();

		// A missing extra becomes "". Setting the fields fires the watchers, so a prefilled
		// 10-character id and 6-character password enable the button at once, and the password
		// text also starts the gateway connection.
		mUserId = (getIntent().getStringExtra("username") == null) ? "" : getIntent().getStringExtra("username");

		mPassword = (getIntent().getStringExtra("password") == null) ? "" : getIntent().getStringExtra("password");

		mTxtUsername.setText(mUserId);
		mTxtUsername.requestFocus();
		mTxtPassword.setText(mPassword);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is treated as cancelling: it returns RESULT_CANCELED with the transaction-cancel
		// text in both message extras.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Intent returnObj = new Intent();

			returnObj.putExtra("status", false);
			returnObj.putExtra("statusMessage", getString(R.string.transaction_cancel));
			returnObj.putExtra("errMsg", getString(R.string.transaction_cancel));

			setResult(RESULT_CANCELED, returnObj);
			finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void initViews() {
		((TextView) findViewById(R.id.topbar_LBL_heading)).setText(getResources().getString(R.string.loginactivity_login));

		imgHostConnectionStatus = (ImageView) findViewById(R.id.topbar_IMG_position2);
		imgHostConnectionStatus.setVisibility(View.VISIBLE);

		mTxtUsername = (TextView) findViewById(R.id.login_TXT_merchantid);
		mTxtPassword = (TextView) findViewById(R.id.login_TXT_merchantpassword);
		mImageUsername = (ImageView) findViewById(R.id.login_img_merchantid);
		mImagePassword = (ImageView) findViewById(R.id.login_img_merchantpassword);
		// These filters cap the user id at 10 characters and the password at 6. Combined with the
		// watchers, the button is enabled only when the id has exactly 10 characters and the
		// password exactly 6.
		mTxtUsername.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
		mTxtPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
		mBtnLogin = (ImageButton) findViewById(R.id.login_BTN_signin);
		// The button stays disabled until both watchers see complete input. For example, id
		// "9876543210" with password "12345" keeps it off, while "123456" turns it on.
		mBtnLogin.setEnabled(false);

		mTxtUsername.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Enabling needs both conditions, so this watcher checks the password length as
				// well. Any id shorter than 10 characters disables the button whatever the
				// password holds.
				if (mTxtUsername.getText().toString().length() == 10) {
					mImageUsername.setBackgroundResource(R.drawable.ms_userid_img_active);
					if (mTxtPassword.getText().toString().length() >= 6) mBtnLogin.setEnabled(true);
				} else {
					mImageUsername.setBackgroundResource(R.drawable.ms_userid_img_inactive);
					mBtnLogin.setEnabled(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		mTxtPassword.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (mTxtPassword.getText().toString().length() >= 6) {
					mImagePassword.setBackgroundResource(R.drawable.ms_pin_img_active);
					if (mTxtUsername.getText().toString().length() == 10) mBtnLogin.setEnabled(true);
				} else {
					mImagePassword.setBackgroundResource(R.drawable.ms_pin_img_inactive);
					mBtnLogin.setEnabled(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// This runs on every change to the password text, including the prefill in
				// onCreate, so each keystroke calls startMSGatewayConnection.
				if (mMSWisepadController != null) {
					mMSWisepadController.startMSGatewayConnection(MSLoginActivity.this);
				}
			}

		});

		mTxtUsername.setTypeface(applicationData.font);
		mTxtPassword.setTypeface(applicationData.font);

		mTxtUsername.requestFocus();

		mBtnLogin.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				// Hide soft keyboard.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

				if (imm != null)
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				validate(mTxtUsername.getText().toString(), mTxtPassword.getText().toString());

			}
		});

		// The keyboard Done action calls validate whether or not the login button is enabled, so
		// validate repeats every length check itself.
		mTxtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Hide soft keyboard.
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					if (imm != null)
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					validate(mTxtUsername.getText().toString(), mTxtPassword.getText().toString());

					handled = true;
				}
				return handled;
			}
		});

	}

	/**
	 * The checks run in this order: empty id, id starting with "0" after trimming, id shorter than
	 * 10, empty password, and password shorter than 6. Only the first failing check shows a
	 * dialog. For example, "0123456789" has the right length but is stopped by the second check.
	 */
	public void validate(String userId, String Password) {
		if (userId.length() == 0) {
			Constants.showDialog(this, getResources().getString(R.string.loginactivity_login),
					getResources().getString(R.string.loginactivity_please_enter_a_valid_user_id_and_password));
			mTxtUsername.requestFocus();
		} else if (userId.trim().startsWith("0")) {
			Constants.showDialog(this, getString(R.string.loginactivity_login), getString(R.string.loginactivity_the_user_id_cannot_start_with_0));
			mTxtUsername.requestFocus();
		} else if (userId.length() < 10) {
			String message = String.format(getResources().getString(R.string.loginactivity_length_of_the_user_id_should_be_characters), "10");
			Constants.showDialog(this, getResources().getString(R.string.loginactivity_login), message);
			mTxtUsername.requestFocus();
		} else if (Password.length() == 0) {
			Constants.showDialog(this, getResources().getString(R.string.loginactivity_login), getResources()
					.getString(R.string.loginactivity_please_enter_a_valid_user_id_and_password));
		} else if (Password.length() < 6) {
			Constants.showDialog(this, getResources().getString(R.string.loginactivity_login),
					String.format(getResources().getString(R.string.loginactivity_length_of_the_password_should_be_characters), "6"));
			mTxtPassword.requestFocus();
		} else {
			// The timestamp is updated even when a tap is ignored. For example, an accepted tap at
			// 0 ms and a repeat at 1500 ms (ignored) mean the next request is sent only at 3500 ms
			// or later.
			if ((System.currentTimeMillis() - mProcessedEndTime) >= 2000) authenticateMerchant(userId, Password);
			mProcessedEndTime = System.currentTimeMillis();
		}
	}

	/**
	 * The request is issued before the progress dialog is shown; any dialog left from an earlier
	 * attempt is dismissed and replaced.
	 */
	private void authenticateMerchant(String userId, String Password) {
		try {
			mMSWisepadController.authenticateMerchant(userId, Password, mMSWisepadControllerResponseListenerObserver);

			if (null != mProgressActivity) mProgressActivity.dismiss();
			mProgressActivity = null;
			mProgressActivity = new CustomSDKProgressDlgFullScreen(this, getResources().getString(R.string.loginactivity_login));
			mProgressActivity.show();

		} catch (Exception e) {
			// An exception while issuing the request leaves the screen open and shows a message
			// looked up by Constants.getString.
			Constants.showDialog(this, getResources().getString(R.string.loginactivity_login), Constants.getString(this, 20004));
			e.printStackTrace();
		}
	}

	class MSWisepadControllerResponseListenerObserver implements MSWisepadControllerResponseListener {
		@Override
		public void onReponseData(MSDataStore mMSDataStore) {

			if (null != mProgressActivity) {
				mProgressActivity.dismiss();
				mProgressActivity = null;
			}

			// Any response, success or failure, ends the gateway connection started while typing.
			if (mMSWisepadController != null) {
				mMSWisepadController.stopMSGatewayConnection();
			}

			mLoginResponseData = (LoginResponseData) mMSDataStore;
			if (mLoginResponseData.getResponseStatus()) {
				// The tokens are saved before finishing, so screens such as
				// MSLastTransactionActivity can read them from AppPrefrences.
				saveLoginDetails();

				Intent returnObj = new Intent();

				returnObj.putExtra("status", true);
				// A successful result carries the Reference_Id and Session_Tokeniser extras
				// instead of the statusMessage and errMsg extras used on failure.
				returnObj.putExtra("Reference_Id", mLoginResponseData.getReferenceId());
				returnObj.putExtra("Session_Tokeniser", mLoginResponseData.getSessionTokeniser());
				setResult(RESULT_OK, returnObj);
				finish();
			} else {
				Intent returnObj = new Intent();

				returnObj.putExtra("status", false);
				returnObj.putExtra("statusMessage", mLoginResponseData.getResponseFailureReason());
				returnObj.putExtra("errMsg", mLoginResponseData.getResponseFailureReason());

				setResult(RESULT_CANCELED, returnObj);
				finish();
			}
		}
	}

	/**
	 * Reads the current field text, not the values passed to validate, and stores the password
	 * along with the two tokens from the response.
	 */
	public void saveLoginDetails() {

		AppPrefrences.setUserId(mTxtUsername.getText().toString());
		AppPrefrences.setUserPassword(mTxtPassword.getText().toString());

		AppPrefrences.setSessionToken(mLoginResponseData.getSessionTokeniser());
		AppPrefrences.setReferenceId(mLoginResponseData.getReferenceId());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the gateway connection whenever the screen is no longer visible, which includes
		// the finish after a response.
		if (mMSWisepadController != null) {
			mMSWisepadController.stopMSGatewayConnection();
		}
	}

	/**
	 * Connecting blinks the host icon with the alpha animation and shows it as inactive. Connected
	 * clears the animation and shows it as active. disConnect clears the animation and shows it as
	 * inactive.
	 */
	class MSGatewayConncetionObserver implements MSGatewayConnectionListener {

		@Override
		public void Connected(String message) {
			imgHostConnectionStatus.setAnimation(null);
			imgHostConnectionStatus.setImageResource(R.drawable.ms_topbar_img_host_active);
		}

		@Override
		public void Connecting(String message) {
			imgHostConnectionStatus.startAnimation(alphaAnim);
			imgHostConnectionStatus.setImageResource(R.drawable.ms_topbar_img_host_inactive);
		}

		@Override
		public void disConnect(String message) {
			imgHostConnectionStatus.setAnimation(null);
			imgHostConnectionStatus.setImageResource(R.drawable.ms_topbar_img_host_inactive);
		}
	}

}
