/*
 * Moves login state between a LoginResponseData and AppPrefrences. saveLoginDetails copies a
 * chosen subset of the response's fields into preferences. clearLoginDetails wipes preferences but
 * first saves the printer, signature and gateway settings and writes them back afterwards. Both
 * methods declare throws Exception, so any failure from AppPrefrences reaches the caller. Both
 * also leave pin-based login set to true.
 */
package com.mivanor.wisepad.sdk.data;

import android.content.Context;

import com.mivanor.wisepad.sdk.MSWisepadController;

public class MSwipeData {
	public final static String log_tab = "MSWipeData=>";

	ApplicationData applicationData = null;

	Context context;

	/**
	 * Keeps the given Context and fetches the ApplicationData object through its shared-instance
	 * getter.
	 */
	public MSwipeData(Context con) {
		context = con;
		applicationData = ApplicationData.getApplicationDataSharedInstance();
	}

	/**
	 * Wipes stored login state but keeps the printer and signature settings and the gateway environment.
	 */
	public void clearLoginDetails() throws Exception {
		boolean printerSupported;
		boolean singnatureStatus;

		AppPrefrences.getUserId();
		// These settings must be read before clearData, or they would be lost with everything else.
		printerSupported = AppPrefrences.isPrinterSupportRequired();
		singnatureStatus = AppPrefrences.isPrintSignatureRequired();
		// The environment is held as the MSWisepadController enum value so that exactly the same
		// value can be written back after the wipe.
		MSWisepadController.GATEWAY_ENVIRONMENT gatewayEnvironment = AppPrefrences.getARRKITEnvironment();
		AppPrefrences.clearData();
		AppPrefrences.setPrinterSupportRequired(printerSupported);
		AppPrefrences.setPrintSignatureRequired(singnatureStatus);
		AppPrefrences.setARRKITEnvironment(gatewayEnvironment);
		// The saved value goes into both the ARRKIT and the gateway environment settings, so
		// readers of either key agree after a clear.
		AppPrefrences.setGatewayEnvironment(gatewayEnvironment);
		// Pin-based login is turned back on after the wipe, the same value saveLoginDetails
		// stores.
		AppPrefrences.setPinBasedUserLogin(true);
	
	}

	/**
	 * loginResDta must not be null. firstName and currency are lowercased before storing, so "INR"
	 * is stored as "inr", and a null in either throws NullPointerException partway through.
	 * Earlier values are then already written and later ones are not. Fields the method does not
	 * read, such as pinBasedLogin and the wallet and bank details, never reach AppPrefrences.
	 */
	public void saveLoginDetails(LoginResponseData loginResDta)
			throws Exception {
		AppPrefrences.setPinBasedUserLogin(true);
		AppPrefrences.setReferenceId(loginResDta.getReferenceId());
		AppPrefrences.setSessionToken(loginResDta.getSessionTokeniser());
		AppPrefrences.setIMEINo(loginResDta.getImeiNo());
		AppPrefrences.setFirstName(loginResDta.getFirstName().toLowerCase());
		AppPrefrences.setCurrencyCode(loginResDta.getCurrency().toLowerCase());
		AppPrefrences.setAdminUser(loginResDta.isAdminUser());
		AppPrefrences.setTipEnabled(loginResDta.isTipsRequired());
		AppPrefrences.setReceiptEnabled(loginResDta.isReceiptRequired());
		AppPrefrences.setPreauthEnabled(loginResDta.isPreauthEnabled());
		AppPrefrences.setEMIEnabled(loginResDta.isEmiEnabled());
		AppPrefrences.setSaleWithCashEnabled(loginResDta.isSaleWithCashEnabled());
		AppPrefrences.setCashSaleEnabled(loginResDta.isCashSaleEnabled());
		AppPrefrences.setVoidEnabled(loginResDta.isVoidEnabled());
		AppPrefrences.setRefundEnabled(loginResDta.isRefundEnabled());
		AppPrefrences.setCAATEnabled(loginResDta.isCAATEnabled());
		AppPrefrences.setGroupLoginUser(loginResDta.isGroupLoginUser());
		// The two float rates are stored unchanged; serviceTax goes under the
		// service-percentage-on-convenience setting.
		AppPrefrences.setConveniencePercentage(loginResDta.getConveniencePercentage());
		AppPrefrences.setServicePercentageOnConvenience(loginResDta.getServiceTax());
		AppPrefrences.setMerchantName(loginResDta.getMerchantName());
		AppPrefrences.setMerchantAddress(loginResDta.getMerchantAddress());
		AppPrefrences.setMerchantAccNo(loginResDta.getMerchantAccNo());
		AppPrefrences.setMerchantBankName(loginResDta.getMerchantBankName());
		AppPrefrences.setVisaId(loginResDta.getVisaId());
		AppPrefrences.setCity(loginResDta.getCity());
		AppPrefrences.setState(loginResDta.getState());
		AppPrefrences.setMID(loginResDta.getMID());
		AppPrefrences.setTID(loginResDta.getTID());
		AppPrefrences.setMCC(loginResDta.getMCC());
		AppPrefrences.setPinBypassEnabled(loginResDta.isPinBypass());
		AppPrefrences.setG2User(loginResDta.isG2User());
		AppPrefrences.setMVisaEnabled(loginResDta.isMvisaEnabled());

	}
	

}
