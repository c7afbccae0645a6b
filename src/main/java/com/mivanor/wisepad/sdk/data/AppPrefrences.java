/*
 * Keeps SDK settings, gateway endpoint URLs, stored credentials and last-transaction details as
 * key/value pairs in the one SharedPreferences object held statically by ApplicationData, which
 * must be assigned before any method here runs. Setters open their own editor and call commit(),
 * which writes synchronously, so each value is flushed on its own with no batching across setters.
 * setGatewayEnvironment fills the endpoint keys that getSOAPurl, getUTILSurl, getSUPPORTurl,
 * getCardBinDataURL and getWebserviceVersion later read, so those getters return their defaults
 * until it has run. clearData erases every key at once, endpoints included.
 */
package com.mivanor.wisepad.sdk.data;

import android.content.SharedPreferences;

import com.mivanor.wisepad.sdk.MSWisepadController.GATEWAY_ENVIRONMENT;
import com.mivanor.wisepad.sdk.util.Constants;

/**
 * All state lives in the shared preferences file, not in fields, so static and instance members
 * see the same values.
 */
public class AppPrefrences {
	
	/**
	 * No method in this class writes this key, so the result stays "" unless other code stores it.
	 */
	public static String getAppVersion()
	{
			return ApplicationData.mSharedPreferences.getString("4406261100111", "");
	}
	
	/**
	 * The default is the same string setGatewayEnvironment writes, so this returns "VER4.0.0"
	 * whether or not an environment has been chosen, unless another writer stores something else
	 * under this key.
	 */
	public static String getWebserviceVersion()
	{
			return ApplicationData.mSharedPreferences.getString("4406261100211", "VER4.0.0");
	}
	
	/**
	 * Writes the endpoint URLs for the chosen environment in one editor and commits them together,
	 * so readers see either the whole old set or the whole new set.
	 */
	public static void setGatewayEnvironment(GATEWAY_ENVIRONMENT mGatewayEnvironment)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		// For any integration type other than SDK nothing is put, the commit below changes
		// nothing, and previously stored URLs stay in effect.
		if(ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.SDK){
			// PRODUCTION writes five keys but not the card-bin key, so getCardBinDataURL keeps
			// whatever an earlier call stored, or "".
			if(mGatewayEnvironment == GATEWAY_ENVIRONMENT.PRODUCTION){
				mEditor.putString("4406161100111", "wss://live.gateway.example/wisepad/TxHandler.ashx");
				mEditor.putString("4406161100211", "https://live.gateway.example/wisepad/ws1.asmx");
				mEditor.putString("4406161100611", "https://www.vendor.example/verificationapi/api/VerificationApi/");
				mEditor.putString("4406161100311", "https://chip.vendor.example/VendorInternal/vendorERP.asmx");
				mEditor.putString("4406261100211","VER4.0.0");
			}else{
				// A development URL type that is neither CHIP nor UAT writes none of the three
				// per-environment URLs in this block; only the support URL and version below are
				// written, plus the local overrides if a port is set.
				if(ApplicationData.mDevelopmentURLType == ApplicationData.DevelopmentURLType.CHIP){
					mEditor.putString("4406161100111", "wss://chip.vendor.example/labstest/TxHandler.ashx");
					mEditor.putString("4406161100211", "https://chip.vendor.example/labstest/ws1.asmx");
					mEditor.putString("4406161100611", "https://chip.vendor.example/labstest/util.asmx");
				}else if (ApplicationData.mDevelopmentURLType == ApplicationData.DevelopmentURLType.UAT){
					mEditor.putString("4406161100111", "wss://uat.vendor.example/CertificationGateway/TxHandler.ashx");
					mEditor.putString("4406161100211", "https://uat.vendor.example/CertificationGateway/ws1.asmx");
					mEditor.putString("4406161100611", "https://uat.vendor.example/VerificationApi/api/VerificationApi/");
					// Only the UAT branch and the local-port block write the card-bin key.
					mEditor.putString("44061611019911", "https://uat.vendor.example/WebRocket/api/WebRocket/");
				}
					// Runs for every non-production choice, whatever the development URL type.
					mEditor.putString("4406161100311", "https://chip.vendor.example/VendorInternal/vendorERP.asmx");
					mEditor.putString("4406261100211","VER4.0.0");
				// The LABS gateway on this machine: the stand-in in stubs/gateway.
				if(ApplicationData.mLabsGatewayPort > 0){
					// For example, a port of 8080 makes the host part end in ":8080", and the four
					// URLs built from it use the plain ws and http schemes rather than wss and
					// https.
					String labsHost = "127.0.0.1:" + ApplicationData.mLabsGatewayPort;
					mEditor.putString("4406161100111", "ws://" + labsHost + "/labstest/TxHandler.ashx");
					mEditor.putString("4406161100211", "http://" + labsHost + "/labstest/ws1.asmx");
					mEditor.putString("4406161100611", "http://" + labsHost + "/VerificationApi/api/VerificationApi/");
					mEditor.putString("44061611019911", "http://" + labsHost + "/WebRocket/api/WebRocket/");
				}
			}
		}
		// One commit covers every put above; nothing is written to disk before this line.
		mEditor.commit();
	}
	
	/**
	 * Stores the enum ordinal, not the name, so reordering GATEWAY_ENVIRONMENT constants would
	 * change which environment a saved value maps back to.
	 */
	public static void setARRKITEnvironment(GATEWAY_ENVIRONMENT mGatewayEnvironment)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putInt("4406461100111", mGatewayEnvironment.ordinal());
		mEditor.commit();
	}
	
	public static GATEWAY_ENVIRONMENT getARRKITEnvironment()
	{
		// With nothing stored, LABS is returned.
		int ordinal = ApplicationData.mSharedPreferences.getInt("4406461100111", GATEWAY_ENVIRONMENT.LABS.ordinal());
		// An ordinal outside the current values() range, such as one saved before constants were
		// removed, makes this index throw ArrayIndexOutOfBoundsException.
		return GATEWAY_ENVIRONMENT.values()[ordinal];
	}
	
	/**
	 * Removes every key, including the endpoint URLs and stored credentials, so
	 * setGatewayEnvironment has to run again before the URL getters return anything but "".
	 */
	public static void clearData()
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.clear();
		mEditor.commit();
	}
	
	public static String getSOAPurl()
	{
		// Returns "" until setGatewayEnvironment has run with the SDK integration type, or after
		// clearData.
		return ApplicationData.mSharedPreferences.getString("4406161100211", "");
	}
	
	public static String getUTILSurl()
	{
			return ApplicationData.mSharedPreferences.getString("4406161100611", "");
	}
	
	public static String getSUPPORTurl()
	{
			return ApplicationData.mSharedPreferences.getString("4406161100311", "");
	}

	public static String getCardBinDataURL()
	{
		// Holds a value only after a UAT setup or a local-port setup, or from an earlier call that
		// left it in place.
		return ApplicationData.mSharedPreferences.getString("44061611019911", "");
	}
	
	public static void setLastTrxKSN(String ksn)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putString("4406261100311", ksn);
		mEditor.commit();
	}
	
	/**
	 * Returns "" when no KSN has been saved since install or the last clearData.
	 */
	public static String getLastTrxKSN()
	{
			return ApplicationData.mSharedPreferences.getString("4406261100311", "");
	}
	
	public static void setInvoiceNo(String invoiceno)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putString("4406261100411", invoiceno);
		mEditor.commit();
	}
	public static String getInvoiceNo()
	{
			return ApplicationData.mSharedPreferences.getString("4406261100411", "");
	}
	
	public static void setLastTrxAmount(String amount)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putString("4406261100511", amount);
		mEditor.commit();
	}
	public static String getLastTrxAmount()
	{
			return ApplicationData.mSharedPreferences.getString("4406261100511", "");
	}
	
	public static void setVerifyLastTrxAmount(String amount)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		// Its key differs from the UTILS endpoint key written in setGatewayEnvironment even though
		// the two look alike; mixing them up would overwrite an endpoint with an amount.
		mEditor.putString("4406261100611", amount);
		mEditor.commit();
	}
	public static String getVerifyLastTrxAmount()
	{
			return ApplicationData.mSharedPreferences.getString("4406261100611", "");
	}
	
	public static void setLastTrxCardLastFourDigits(String cardDigits)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putString("4406261100711", cardDigits);
		mEditor.commit();
	}
	public static String getLastTrxCardLastFourDigits()
	{
			return ApplicationData.mSharedPreferences.getString("4406261100711", "");
	}
	
	public static void setVerifyTrxCardLastFourDigits(String cardDigits)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putString("4406261100811", cardDigits);
		mEditor.commit();
	}
	public static String getVerifyTrxCardLastFourDigits()
	{
			return ApplicationData.mSharedPreferences.getString("4406261100811", "");
	}
	
	public static void setUserId(String userId)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		// If compressMetaData throws, the exception is dropped and commit is never reached, so the
		// previously stored user id stays unchanged.
		try {
			mEditor.putString("userId", Constants.compressMetaData(userId));
			mEditor.commit();
		} catch (Exception e) {
		}
	}
	public static String getUserId()
	{
			// With no stored value, "" is what gets passed to extractMetaData.
			String userId = ApplicationData.mSharedPreferences.getString("userId", "");
			try {
				return Constants.extractMetaData(userId);
			} catch (Exception e) {
			}
			// Reached only when extractMetaData throws; callers then see the same "" as for a
			// missing value and cannot tell the two cases apart.
			return "";
	}
	
	public static void setUserPassword(String payload)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		try {
			// Same flow as setUserId: the value goes through compressMetaData, and a thrown
			// exception leaves the old stored value in place.
			mEditor.putString("userPassword", Constants.compressMetaData(payload));
			mEditor.commit();
		} catch (Exception e) {
		}
	}
	public static String getUserPassword()
	{
			String password = ApplicationData.mSharedPreferences.getString("userPassword", "");
			try {
				// Any exception from extractMetaData falls through to the "" return below.
				return Constants.extractMetaData(password);
			} catch (Exception e) {
			}
			return "";
	}
	
	public static void setSessionToken(String payload)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		try {
			// Stored through compressMetaData like the credentials; the reference id below, by
			// contrast, is stored as given.
			mEditor.putString("sessiontoken", Constants.compressMetaData(payload));
			mEditor.commit();
		} catch (Exception e) {
		}
	}
	
	public static String getSessionToken()
	{
			String sessionToken = ApplicationData.mSharedPreferences.getString("sessiontoken", "");
			try {
				// A failed extraction yields "", the same result as having no token at all.
				return Constants.extractMetaData(sessionToken);
			} catch (Exception e) {
			}
			return "";
	}
	
	public static void setReferenceId(String payload)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		// Unlike the session token, the value is written as passed, without compressMetaData.
		mEditor.putString("referenceid", payload);
		mEditor.commit();
	}
	public static String getReferenceId()
	{
			return ApplicationData.mSharedPreferences.getString("referenceid", "");
	}
	
	
	public static  void setPrinterSupportRequired(boolean isPrinterSupportRequired)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		// Read back by isPrinterSupportRequired, which returns false when the key is absent.
		mEditor.putBoolean("printerSupport", isPrinterSupportRequired);
		mEditor.commit();
	}
	public static boolean isPrinterSupportRequired()
	{
			return ApplicationData.mSharedPreferences.getBoolean("printerSupport", false);
	}
	
	public static void setPrintSignatureRequired(boolean isSignRequired)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putBoolean("printsignature", isSignRequired);
		mEditor.commit();
	}
	public static boolean isPrintSignatureRequired()
	{
			return ApplicationData.mSharedPreferences.getBoolean("printsignature", false);
	}
	
	public static void setIMEINo(String imeino)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		// Read back by getIMEINo, which returns "" when nothing has been stored.
		mEditor.putString("imeino", imeino);
		mEditor.commit();
	}
	
	public static void setPinBasedUserLogin(boolean isPinBasedUserLogin)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putBoolean("pinBasedUserLogin", isPinBasedUserLogin);
		mEditor.commit();
	}
	/**
	 * An instance method, so callers need an AppPrefrences object even though it reads only the
	 * shared static preferences; several getters below follow the same pattern while their setters
	 * are static.
	 */
	public boolean isPinBasedUserLogin()
	{
			return ApplicationData.mSharedPreferences.getBoolean("pinBasedUserLogin", false);
	}
	
	public static boolean isPinBypassEnabled()
	{
			// Returns false until setPinBypassEnabled stores a value.
			return ApplicationData.mSharedPreferences.getBoolean("pinbypass", false);
	}
	
	public static void setPinBypassEnabled(boolean isPinBypassEnabled)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putBoolean("pinbypass", isPinBypassEnabled);
		mEditor.commit();
	}
	
	public boolean getG2User()
	{
			// Returns false until setG2User stores a value.
			return ApplicationData.mSharedPreferences.getBoolean("g2user", false);
	}
	
	public static void setG2User(boolean isG2User)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putBoolean("g2user", isG2User);
		mEditor.commit();
	}
	
	public static void setGroupLoginUser(boolean isGroupLoginUser)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putBoolean("groupLoginUser", isGroupLoginUser);
		mEditor.commit();
	}
	
	public boolean isGroupLoginUser()
	{
			return ApplicationData.mSharedPreferences.getBoolean("groupLoginUser", false);
	}
	
	public static String getIMEINo()
	{
			return ApplicationData.mSharedPreferences.getString("imeino", "");
	}
	
	public static void setFirstName(String firstName)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putString("firstName", firstName);
		mEditor.commit();
	}
	
	public String getFirstName()
	{
			return ApplicationData.mSharedPreferences.getString("firstName", "");
	}
	
	public static void setAdminUser(boolean isAdminUser)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putBoolean("adminuser", isAdminUser);
		mEditor.commit();
	}
	public boolean isAdminUser()
	{
			return ApplicationData.mSharedPreferences.getBoolean("adminuser", false);
	}
	
	public static void setTipEnabled(boolean isTipEnabled)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		// Each feature flag from here down is a separate boolean key that reads as false until its
		// setter has run.
		mEditor.putBoolean("tipenabled", isTipEnabled);
		mEditor.commit();
	}
	public boolean isTipEnabled()
	{
			return ApplicationData.mSharedPreferences.getBoolean("tipenabled", false);
	}

	public static void setCAATEnabled(boolean isCAATEnabled)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putBoolean("caatenabled", isCAATEnabled);
		mEditor.commit();
	}
	public boolean isCAATEnabled()
	{
		return ApplicationData.mSharedPreferences.getBoolean("caatenabled", false);
	}
	
	public static void setReceiptEnabled(boolean isReceiptEnabled)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putBoolean("receiptEnabled", isReceiptEnabled);
		mEditor.commit();
	}
	public boolean isReceiptEnabled()
	{
			return ApplicationData.mSharedPreferences.getBoolean("receiptEnabled", false);
	}
	
	public static void setCashSaleEnabled(boolean isCashSaleEnabled)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putBoolean("cashSaleEnabled", isCashSaleEnabled);
		mEditor.commit();
	}
	public boolean isCashSaleEnabled()
	{
			return ApplicationData.mSharedPreferences.getBoolean("cashSaleEnabled", false);
	}
	
	public static void setSaleWithCashEnabled(boolean isSaleWithCashEnabled)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putBoolean("saleWithCashEnabled", isSaleWithCashEnabled);
		mEditor.commit();
	}
	public boolean isSaleWithCashEnabled()
	{
			return ApplicationData.mSharedPreferences.getBoolean("saleWithCashEnabled", false);
	}
	
	public static void setPreauthEnabled(boolean isPreauthEnabled)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putBoolean("preauthEnabled", isPreauthEnabled);
		mEditor.commit();
	}
	public boolean isPreauthEnabled()
	{
			return ApplicationData.mSharedPreferences.getBoolean("preauthEnabled", false);
	}
	
	public static void setEMIEnabled(boolean isEMIEnabled)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putBoolean("emiEnabled", isEMIEnabled);
		mEditor.commit();
	}
	public boolean isEMIEnabled()
	{
			return ApplicationData.mSharedPreferences.getBoolean("emiEnabled", false);
	}
	
	public static void setVoidEnabled(boolean isVoidEnabled)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putBoolean("voidEnabled", isVoidEnabled);
		mEditor.commit();
	}
	public boolean isVoidEnabled()
	{
			return ApplicationData.mSharedPreferences.getBoolean("voidEnabled", false);
	}
	
	public static void setRefundEnabled(boolean isRefundEnabled)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putBoolean("refundEnabled", isRefundEnabled);
		mEditor.commit();
	}
	public boolean isRefundEnabled()
	{
			return ApplicationData.mSharedPreferences.getBoolean("refundEnabled", false);
	}
	
	public static void setCurrencyCode(String currencyCode)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		// The setter and getCurrencyCode share this exact key literal, so any change to it must be
		// made in both places or saved codes become unreadable.
		mEditor.putString("currenyCode", currencyCode);
		mEditor.commit();
	}
	
	public static String getCurrencyCode()
	{
			// Falls back to "inr" when no currency code has been saved.
			return ApplicationData.mSharedPreferences.getString("currenyCode", "inr");
	}
	
	public static void setConveniencePercentage(float percentage)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		// Stored as a float, so getConveniencePercentage must read it with getFloat; reading the
		// same key with another type getter would throw ClassCastException.
		mEditor.putFloat("conveniencePercentage", percentage);
		mEditor.commit();
	}
	
	public float getConveniencePercentage()
	{
			// Returns 0 when nothing has been saved.
			return ApplicationData.mSharedPreferences.getFloat("conveniencePercentage", 0);
	}
	
	public static void setServicePercentageOnConvenience(float percentage)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putFloat("servicePercentageOnConvenience", percentage);
		mEditor.commit();
	}
	public float getServicePercentageOnConvenience()
	{
			// Returns 0 when nothing has been saved, like the convenience percentage it is paired
			// with.
			return ApplicationData.mSharedPreferences.getFloat("servicePercentageOnConvenience", 0);
	}
	
	public static void setMerchantName(String merchantName)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putString("merchantName", merchantName);
		mEditor.commit();
	}
	
	public String getMerchantName()
	{
			return ApplicationData.mSharedPreferences.getString("merchantName", "");
	}
	
	public static void setMID(String mid)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putString("mid", mid);
		mEditor.commit();
	}
	
	public String getMID()
	{
			return ApplicationData.mSharedPreferences.getString("mid", "");
	}
	
	public static void setTID(String tid)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putString("tid", tid);
		mEditor.commit();
	}
	
	public String getTID()
	{
			return ApplicationData.mSharedPreferences.getString("tid", "");
	}
	
	public static void setMerchantAddress(String address)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putString("merchantAddress", address);
		mEditor.commit();
	}
	
	public String getMerchantAddress()
	{
			return ApplicationData.mSharedPreferences.getString("merchantAddress", "");
	}
	
	public static void setMerchantAccNo(String accountNo)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putString("merchantAccNo", accountNo);
		mEditor.commit();
	}
	
	public String getMerchantAccNo()
	{
			return ApplicationData.mSharedPreferences.getString("merchantAccNo", "");
	}
	
	public static void setMerchantBankName(String bankName)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putString("merchantBankName", bankName);
		mEditor.commit();
	}
	
	public String getMerchantBankName()
	{
			return ApplicationData.mSharedPreferences.getString("merchantBankName", "");
	}
	
	public static void setVisaId(String visaId)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putString("visaId", visaId);
		mEditor.commit();
	}
	
	public String getVisaId()
	{
			return ApplicationData.mSharedPreferences.getString("visaId", "");
	}
	
	public static void setMCC(String merchantCategoryCode)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putString("mcc", merchantCategoryCode);
		// Read back by getMCC further down, which returns "" when the key is absent.
		mEditor.commit();
	}
	
	public boolean isMVisaEnabled()
	{
			return ApplicationData.mSharedPreferences.getBoolean("mvisa", false);
	}
	
	public static void setMVisaEnabled(boolean isMVisa)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		// Read back by isMVisaEnabled above, which returns false when the key is absent.
		mEditor.putBoolean("mvisa", isMVisa);
		mEditor.commit();
	}
	public String getMCC()
	{
			return ApplicationData.mSharedPreferences.getString("mcc", "");
	}

	public static void setCity(String city)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putString("city", city);
		mEditor.commit();
	}
	
	public String getCity()
	{
			return ApplicationData.mSharedPreferences.getString("city", "");
	}

	public static void setState(String state)
	{
		SharedPreferences.Editor mEditor = ApplicationData.mSharedPreferences.edit();
		mEditor.putString("state", state);
		mEditor.commit();
	}
	
	public String getState()
	{
			return ApplicationData.mSharedPreferences.getString("state", "");
	}
	
	public int getPasswordLength()
	{
			// No method in this class writes "passwordLength", so this returns 4 unless other code
			// stores the key.
			return ApplicationData.mSharedPreferences.getInt("passwordLength", 4);
	}
	
	public static boolean isProcessInitiatedCardSale()
	{
			// No method in this class writes "initiationType", so this returns false unless other
			// code stores the key.
			return ApplicationData.mSharedPreferences.getBoolean("initiationType", false);
	}

}
