/*
 * One eagerly created instance that the whole app shares. Only the gateway environment lives in
 * this object: it is a plain field that starts as LABS each time the class loads and is never
 * written to storage here. Every other getter and setter passes straight through to the static
 * AppPrefrences methods, and the network source comes from MSWisepadController. Two instances
 * would still share every value except the environment.
 */
package com.privimex.mswipe;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.MSWisepadController.GATEWAY_ENVIRONMENT;
import com.mivanor.wisepad.sdk.MSWisepadController.NETWORK_SOURCE;
import com.mivanor.wisepad.sdk.data.AppPrefrences;

/**
 * The app's preferences: the gateway environment it chose, and the SDK's stored login, session
 * and printer settings (AppPrefrences, readable once the controller has been given a context).
 */
public class AppSharedPrefrences {
	/**
	 * Created when the class loads, so getAppSharedPrefrencesInstace never returns null.
	 */
	private static AppSharedPrefrences mAppSharedPrefrences = new AppSharedPrefrences();
	/**
	 * LABS is used until setGatewayEnvironment is called.
	 */
	private GATEWAY_ENVIRONMENT mGatewayEnvironment = GATEWAY_ENVIRONMENT.LABS;

	public static AppSharedPrefrences getAppSharedPrefrencesInstace() {
		return mAppSharedPrefrences;
	}

	public void setGatewayEnvironment(GATEWAY_ENVIRONMENT gatewayEnvironment) {
		mGatewayEnvironment = gatewayEnvironment;
	}

	public GATEWAY_ENVIRONMENT getGatewayEnvironment() {
		return mGatewayEnvironment;
	}

	public NETWORK_SOURCE getNetworkSource() {
		return MSWisepadController.getNetworkSource();
	}

	public String getReferenceId() {
		return AppPrefrences.getReferenceId();
	}

	public void setReferenceId(String referenceId) {
		AppPrefrences.setReferenceId(referenceId);
	}

	public String getSessionToken() {
		return AppPrefrences.getSessionToken();
	}

	public void setSessionToken(String sessionToken) {
		AppPrefrences.setSessionToken(sessionToken);
	}

	public String getUserId() {
		return AppPrefrences.getUserId();
	}

	public void setUserId(String userId) {
		AppPrefrences.setUserId(userId);
	}

	public String getUserPassword() {
		return AppPrefrences.getUserPassword();
	}

	public void setUserPassword(String password) {
		AppPrefrences.setUserPassword(password);
	}

	public boolean isPrinterSupportRequired() {
		return AppPrefrences.isPrinterSupportRequired();
	}

	public boolean isPrintSignatureRequired() {
		return AppPrefrences.isPrintSignatureRequired();
	}

	public String getCurrencyCode() {
		return AppPrefrences.getCurrencyCode();
	}
}
