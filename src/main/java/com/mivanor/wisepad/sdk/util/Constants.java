/*
 * Static helpers for a payment SDK on Android. They check connectivity and pick a device
 * identifier from SIM, WiFi or Ethernet, storing it in shared ApplicationData. They send payload
 * compression and extraction to one of three implementations chosen by data type, and map numeric
 * error codes to display text in the language saved in preferences. The rest builds the SDK's
 * custom dialogs, classifies card numbers into brands, formats amounts with separators, reformats
 * date strings and generates view ids. Every member is static; no instance state exists beyond one
 * id counter.
 */
package com.mivanor.wisepad.sdk.util;

import android.accounts.NetworkErrorException;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.manager.impl.ImplData;
import com.mivanor.wisepad.sdk.manager.impl.ImplementationData;
import com.mivanor.wisepad.sdk.manager.impl.data.DataImpl;
import com.mivanor.wisepad.sdk.manager.impl.data.MetaDataImpl;
import com.mivanor.wisepad.sdk.manager.impl.data.RepositoryImpl;
import com.mivanor.wisepad.sdk.view.CreditSaleSDKEnumClass;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds only static members and is never instantiated here; callers use each method directly on
 * the class.
 */
public class Constants {
	/**
	 * Tag prefix for log lines that come from this class.
	 */
	public static final String log_tab = "Constants=>";

    /**
     * Counter behind generateViewId on platforms below API 17; it starts at 1, so the first id
     * handed out there is 1.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Selectors passed to compress as dataType; each picks a different implementation from the
	 * ImplementationData factory.
	 */
	public static final int META_DATA = 1;
	public static final int DATA = 2;
	public static final int REP_DATA = 3;

	/**
	 * Returns true only when an active network exists and reports both available and connected; no
	 * active network (null) or any exception, such as a missing service, yields false.
	 */
	public static boolean checkInternetConnection(Context context) {
		try {
			ConnectivityManager conectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when no network is active; the null check below
			// turns that into false instead of throwing.
			NetworkInfo netInfo = conectivityManager.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isAvailable()
					&& netInfo.isConnected()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads the identifier for the requested source and stores it in ApplicationData.mImei. For
	 * APP and APK_KIT integrations an empty result falls back along SIM to WIFI to EHTERNET, so a
	 * device without a SIM id can still register with its WiFi or Ethernet address. For other
	 * integration types the first empty result throws, with a message that hints at the cause.
	 */
	public static void validateNetworkSource(Context context, MSWisepadController.NETWORK_SOURCE source) throws NetworkErrorException {
		try{
			
			// Never null here, because getNetworkSourceId maps null and all-zero ids to an empty
			// string.
			String sorceId = getNetworkSourceId(context, source);
			
			// An empty id means the source gave nothing usable, so fall back or throw depending on
			// source and integration type.
			if(sorceId.length() == 0){
				if(source == MSWisepadController.NETWORK_SOURCE.SIM){
					if(ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APP ||
						ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APK_KIT){
						
						// The recursive call stores mImei itself on success, so nothing more is
						// needed here after it returns.
						validateNetworkSource(context, MSWisepadController.NETWORK_SOURCE.WIFI);
					}else{
						// Non-app integrations get no fallback; a SIM-based setup with no readable
						// id fails at once.
						throw new NetworkErrorException("unknown network source identified, please make sure to add the proper permissions in  android manifest file.");	
					}
				}else if(source == MSWisepadController.NETWORK_SOURCE.WIFI){
					if(ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APP ||
						ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APK_KIT){
						
						validateNetworkSource(context, MSWisepadController.NETWORK_SOURCE.EHTERNET);	
					}else{
						// Only the message depends on the WiFi state: enabled WiFi with an empty
						// address points at permissions, disabled WiFi points at the radio being
						// off.
						WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						if(manager.isWifiEnabled()){
							throw new NetworkErrorException("error identifying WIFI soruce, please use the proper permission in manifest file.");
						}else{
							throw new NetworkErrorException("error identifying WIFI soruce, please make sure if WIFI exists or turned on mobile device.");
						}
					}
				}else if(source == MSWisepadController.NETWORK_SOURCE.EHTERNET){
					// Ethernet is the last step in the fallback chain, so an empty Ethernet id
					// always fails, whatever the integration type.
					throw new NetworkErrorException("error identifying Ethernet source, please make sure if ethernet adapter exists on mobile device or use the proper permission in manifest file.");
				}else{
					throw new NetworkErrorException("unknown network source identified, please make sure to add the proper permissions in  android manifest file.");	
				}
			}
			else {
				// Whatever source succeeded, its id lands in the same mImei field, so later code
				// cannot tell a SIM id from a MAC address.
				ApplicationData.mImei = sorceId;
			}
			
		}catch(Exception e){
			// Every failure, including the NetworkErrorExceptions thrown above and those from
			// nested recursive calls, is rewrapped with the same message. Callers therefore see
			// one NetworkErrorException type.
			e.printStackTrace();
			throw new NetworkErrorException(e.getMessage());
		}
	}

	/**
	 * Dispatches on source to the matching Utils reader and normalises the result: null, or an id
	 * starting with thirteen zeros, becomes "". A source other than the three handled also yields
	 * "", which validateNetworkSource treats as missing.
	 */
	public static String getNetworkSourceId(Context context, MSWisepadController.NETWORK_SOURCE source) throws Exception
	{
		String returnMacAddress = null;
		try {
			if(source == MSWisepadController.NETWORK_SOURCE.WIFI){
				returnMacAddress = Utils.getWifiAddress(context);
			}else if(source == MSWisepadController.NETWORK_SOURCE.SIM){
				returnMacAddress = Utils.getIMEIId(context);
			}else if(source == MSWisepadController.NETWORK_SOURCE.EHTERNET){
				// Ethernet identity is the MAC of the interface named eth0; devices whose wired
				// adapter has another name return no usable id here.
				returnMacAddress = Utils.getMACAddress("eth0");
			}

		} catch (Exception e) {
			// Rethrown unchanged, so reader failures reach validateNetworkSource, which wraps
			// them.
			throw e;
		}

		if(returnMacAddress == null) {
			returnMacAddress = "";
		} else if(returnMacAddress.startsWith("0000000000000")) {
			returnMacAddress = "";
		}
		
		return returnMacAddress;
	}
	/**
	 * Layout variants understood by showDialog; each decides which buttons are visible and which
	 * of them dismiss the dialog by themselves.
	 */
	public enum CUSTOM_DLG_TYPE {
		CUSTOM_DLG_TYPE_SHOW_DLG_INFO, CUSTOM_DLG_TYPE_RETURN_DLG_INFO, CUSTOM_DLG_TYPE_RETURN_DLG_CONFIRMATION, CUSTOM_DLG_TYPE_RETURN_DLG_WITH_ACTIONS
	}

	// mode 1 compresses, any other mode extracts
	public static String compress(String data, int dataType, int mode ) throws Exception
	{
		ImplData mImplData = null;

		// dataType picks the implementation: META_DATA uses MetaDataImpl, DATA uses DataImpl,
		// REP_DATA uses RepositoryImpl. Each call asks the ImplementationData singleton for a
		// fresh implementation.
		if(dataType == META_DATA) {
			mImplData = ImplementationData.getInstance().createImplementation(new MetaDataImpl());
		}else if(dataType == DATA) {
			mImplData = ImplementationData.getInstance().createImplementation(new DataImpl());
		} else if (dataType == REP_DATA){
			mImplData = ImplementationData.getInstance().createImplementation(new RepositoryImpl());
		} else {
			mImplData = null;
		}

		// Only mode 1 compresses; every other value, including the 0 used by the extract wrappers,
		// extracts.
		if(mode == 1) {
			return mImplData.compressData(data);
		}
		// Extraction passes a new one-byte array alongside the input, as the implementation's
		// extractData signature requires.
		return mImplData.extractData(data,new byte[1]);
	}

    /**
     * Compresses metadata through MetaDataImpl, the compress path with META_DATA and mode 1.
     */
    public static String compressMetaData(String data) throws Exception {
        return compress(data, META_DATA, 1);
    }

    /**
     * Compresses a general payload through DataImpl; the context argument is not passed on.
     */
    public static String compressData(String data, Context context) throws Exception{
        return compress(data, DATA, 1);
    }

    /**
     * Reverses compressData, using the same DataImpl with mode 0.
     */
    public static String extractData(String input, Context context) throws Exception{
        return compress(input, DATA, 0);
    }

    /**
     * Extracts a payload through RepositoryImpl, the counterpart of compressRespData.
     */
    public static String extractRespData(String input, Context context) throws Exception{
        return compress(input, REP_DATA, 0);
    }

    /**
     * String form of metadata extraction; the byte[] overload below handles raw bytes.
     */
    public static String extractMetaData(String input) throws Exception{
        return compress(input, META_DATA, 0);
    }

    /**
     * Byte-array variant: the factory result is cast to MetaDataImpl to reach its byte[]
     * extractData, and the extracted bytes are decoded as UTF-8.
     */
    public static String extractMetaData(byte[] input) throws Exception{
        MetaDataImpl mImplData = (MetaDataImpl) ImplementationData.getInstance().createImplementation(new MetaDataImpl());
        return new String(mImplData.extractData(input), "UTF-8");
    }

	/**
	 * Compresses through RepositoryImpl, the REP_DATA counterpart of extractRespData.
	 */
	public static String compressRespData(String data, Context context) throws Exception {
		return compress(data, REP_DATA, 1);
	}

    /**
     * Returns a view id that does not clash with resource ids: View.generateViewId from API 17
     * onward, otherwise the local counter.
     */
    public static int genNewViewId() {
        // View.generateViewId exists only from API 17, so older devices need the local fallback.
        if (Build.VERSION.SDK_INT < 17) {
            return generateViewId();
        } else {
            return View.generateViewId();
        }
    }

    /**
     * Lock-free id allocator. It reads the counter, computes the successor and retries if another
     * thread changed the counter in between, so concurrent callers never get the same id. It
     * returns the value read, then advances; after 0x00FFFFFF the next stored value is 1.
     */
    private static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            // compareAndSet fails when another thread advanced the counter first; the loop then
            // rereads and tries again.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

	/**
	 * Error codes from 20001 to 20041 that getString maps to messages; most have an English text
	 * and an alternate-language text.
	 */
	public static final int invalid_mswipe_listener_handler 			= 20002;
	public static final int data_decryption_error 						= 20003;
	public static final int data_encryption_error 						= 20004;
	public static final int invalid_response_from_the_server_please_try_again = 20005;
	public static final int multiple_request_exceeds 					= 20006;
	public static final int invalid_session_tokenizer 					= 20007;
	public static final int duplicate_transactions_exceeds_please_execute_the_transaction_by_using_the_card_again = 20008;
	public static final int unable_to_login_please_tryagain 			= 20010;
	public static final int error_in_processing_your_change_password_request = 20011;
	public static final int invalid_reference_id 						= 20014;
	public static final int transaction_has_been_auto_reversed 			= 20015;
	public static final int invalid_mswipe_device_controller_handler 	= 20017;
	public static final int invalid_mswipe_controller_handler 			= 20018;
	public static final int error_in_uploading_the_receipt_to_server 	= 20020;
	public static final int receipt_successfully_uploaded 				= 20021;
	public static final int unable_to_uploaded_receipt_to_server 		= 20022;
	public static final int error_in_processing_the_voidsale_request 	= 20023;
	public static final int invalid_invoice_no            = 20013;
	public static final int error_in_processing_the_preauth_sale_request = 20024;
	public static final int error_in_processing_the_refund_sale_request  = 20025;
	public static final int error_in_processing_the_last_transaction_request = 20027;
	public static final int unable_to_validate_the_order_id_please_trygain = 20029;
	public static final int no_preauth_sale_data_found_on_the_server = 20030;
	public static final int the_cash_sale_history_was_not_processed_successfully_please_try_again = 20031;
	public static final int error_in_processing_the_cashsale_request = 20032;
	public static final int no_data_found = 20035;
	public static final int the_receipt_was_successfully_resent = 20039;
	public static final int the_void_sale_transaction_was_not_processed_successfully_please_try_again = 20041;
	
	/**
	 * These codes map in getString to short tags rather than full sentences, and are named as
	 * prefixes.
	 */
	public static final int cardsale_error_prefix 						= 20012;
	public static final int lasttrx_error_prefix 						= 20026;
	public static final int verifytrx_error_prefix 						= 20028;
	public static final int network_error_prefix 						= 20037;
	public static final int gateway_error_prefix 						= 20001;
	public static final int error_in_processing_cardsale 				= 20016;
	public static final int cardsalesignature_error_prefix 				= 20019;

	public static final int the_history_was_not_processed_successfully_please_try_again = 20033;
	public static final int no_cash_sale_history_found_on_the_mswipe_server = 20036;

	public static final int error_in_processing_the_emisale_request = 20038;
	public static final int error_in_processing_the_resend_receipt_request = 20040;

	public static final int login_error_prefix 							= 20009;
	public static final int the_summary_was_not_processed_successfully_please_try_again = 20034;

	//Constant error message without codes
	public static final int CONNECTION_TIMEDOUT							= 803;
	/**
	 * Connection-level codes; their messages carry a %s placeholder that getString leaves
	 * unfilled.
	 */
	public static final int READ_TIMEDOUT								= 804;
	public static final int NO_CONNECTION								= 801;
	public static final int CONNECT_ERROR								= 802;
	public static final int UNKNOWN_HOST								= 805;

	//Network layer messages
	public static final int network_connection_error					= 10001;
	/**
	 * Network-layer codes whose getString text is English only, whatever the saved language.
	 */
	public static final int network_request_in_progress				= 10005;
	public static final int invalid_network_connection					= 10006;

	/**
	 * Looks up the display text for a code. The language comes from the "language" key of the
	 * private "mswipeprefrences" preferences, defaulting to "en"; any other value selects the
	 * alternate text. Unknown codes, and any exception, give an empty string.
	 */
	public static String getString(Context context, int errorCode){

		try {
			// Stays "" for codes matched by no case, so callers can test for an empty result.
			String displayString = "";
			String language = "en";
			try {
				// A failure reading preferences, for example a null context, falls back to English
				// instead of aborting the lookup.
				SharedPreferences prefs = context.getSharedPreferences("mswipeprefrences", Context.MODE_PRIVATE);
				language = prefs.getString("language", "en");
			} catch (Exception e) {
				language = "en";
			}

			// Example: code 20003 with language "EN" matches case-insensitively and returns "data
			// decryption error."; with any other stored language it returns the alternate text.
			switch (errorCode) {
				// Prefix codes return short tags; for several of them both language branches
				// return the same tag.
				case gateway_error_prefix:
					displayString = (language.equalsIgnoreCase("en")) ? "msgw" : "MSGW";
					break;
				case cardsale_error_prefix:
					displayString = (language.equalsIgnoreCase("en")) ? "mscs" : "MSCS";
					break;
				case lasttrx_error_prefix:
					displayString = (language.equalsIgnoreCase("en")) ? "mslt" : "mslt";
					break;
				case verifytrx_error_prefix:
					displayString = (language.equalsIgnoreCase("en")) ? "msvt" : "msvt";
					break;
				case network_error_prefix:
					displayString = (language.equalsIgnoreCase("en")) ? "MSNW" : "MSNW";
					break;
				case login_error_prefix:
					displayString = (language.equalsIgnoreCase("en")) ? "msln" : "MSLN";
					break;
				case cardsalesignature_error_prefix:
					displayString = (language.equalsIgnoreCase("en")) ? "mscssg" : "mscssg";
					break;
				case invalid_mswipe_listener_handler:
					displayString = (language.equalsIgnoreCase("en")) ? "invalid mswipe listener handler." : "\u0905\u0935\u0948\u0927 \u0915\u0921\u093c\u0940 \u091a\u094b\u091f \u0936\u094d\u0930\u094b\u0924\u093e \u0939\u0948\u0902\u0921\u0932\u0930\u0964";
					break;
				case data_decryption_error:
					displayString = (language.equalsIgnoreCase("en")) ? "data decryption error." : "\u0921\u0947\u091f\u093e \u0921\u093f\u0915\u094d\u0930\u093f\u092a\u094d\u0936\u0928 \u0917\u0932\u0924\u0940";
					break;
				case data_encryption_error:
					displayString = (language.equalsIgnoreCase("en")) ? "data encryption error." : "\u0921\u0947\u091f\u093e \u090f\u0928\u094d\u0915\u094d\u0930\u093f\u092a\u094d\u0936\u0928 \u0917\u0932\u0924\u0940";
					break;
				case invalid_response_from_the_server_please_try_again:
					displayString = (language.equalsIgnoreCase("en")) ? "invalid response from the mswipe server, please try  again." : "mswipe \u0938\u0930\u094d\u0935\u0930 \u0938\u0947 \u0905\u092e\u093e\u0928\u094d\u092f \u092a\u094d\u0930\u0924\u093f\u0915\u094d\u0930\u093f\u092f\u093e, \u092a\u0941\u0928: \u092a\u094d\u0930\u092f\u093e\u0938 \u0915\u0930\u0947\u0902\u0964";
					break;
				case multiple_request_exceeds:
					displayString = (language.equalsIgnoreCase("en")) ? "multiple request exceeds." : "\u0915\u0908 \u0905\u0928\u0941\u0930\u094b\u0927 \u0938\u0947 \u0905\u0927\u093f\u0915";
					break;
				case invalid_session_tokenizer:
					displayString = (language.equalsIgnoreCase("en")) ? "invalid session tokenizer." : "\u0905\u0935\u0948\u0927 \u0938\u0924\u094d\u0930 tokenizer\u0964";
					break;
				case duplicate_transactions_exceeds_please_execute_the_transaction_by_using_the_card_again:
					displayString = (language.equalsIgnoreCase("en")) ? "duplicate transactions exceeds, please execute the transaction by using the card again." : "\u0921\u0941\u092a\u094d\u0932\u0940\u0915\u0947\u091f \u0932\u0947\u0928\u0926\u0947\u0928 \u0938\u0947 \u0905\u0927\u093f\u0915 \u0939\u0948, \u0924\u094b \u0915\u0943\u092a\u092f\u093e \u0915\u093e\u0930\u094d\u0921 \u0915\u093e \u0909\u092a\u092f\u094b\u0917 \u0915\u0930\u0915\u0947 \u092b\u093f\u0930 \u0938\u0947 \u0932\u0947\u0928\u0926\u0947\u0928 \u0928\u093f\u0937\u094d\u092a\u093e\u0926\u093f\u0924\u0964";
					break;
				case unable_to_login_please_tryagain:
					displayString = (language.equalsIgnoreCase("en")) ? "unable to login, please try again." : "\u0932\u0949\u0917 \u0907\u0928 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0905\u0938\u092e\u0930\u094d\u0925, \u0915\u0943\u092a\u092f\u093e \u092a\u0941\u0928\u0903 \u092a\u094d\u0930\u092f\u093e\u0938 \u0915\u0930\u0947\u0902";
					break;
				case error_in_processing_your_change_password_request:
					displayString = (language.equalsIgnoreCase("en")) ? "error processing your change password request." : "\u0906\u092a\u0915\u0947 \u092a\u093e\u0938\u0935\u0930\u094d\u0921 \u092c\u0926\u0932\u0947\u0902 \u0905\u0928\u0941\u0930\u094b\u0927 \u0938\u0902\u0938\u093e\u0927\u093f\u0924 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0924\u094d\u0930\u0941\u091f\u093f\u0964";
					break;
				case invalid_invoice_no:
					displayString = (language.equalsIgnoreCase("en")) ? "Invalid Invoice No." : "\u0905\u0935\u0948\u0927 \u091a\u093e\u0932\u093e\u0928 \u0928\u0902";
					break;
				case invalid_reference_id:
					displayString = (language.equalsIgnoreCase("en")) ? "invalid reference id." : "\u0905\u0935\u0948\u0927 \u0938\u0902\u0926\u0930\u094d\u092d \u0906\u0908\u0921\u0940\u0964";
					break;
				case transaction_has_been_auto_reversed:
					displayString = (language.equalsIgnoreCase("en")) ? "transaction has been auto reversed." : "\u0932\u0947\u0928\u0926\u0947\u0928 \u0911\u091f\u094b \u0909\u0932\u091f \u0926\u093f\u092f\u093e \u0917\u092f\u093e \u0939\u0948\u0964";
					break;
				case error_in_processing_cardsale:
					displayString = (language.equalsIgnoreCase("en")) ? "error in processing card sale." : "\u092a\u094d\u0930\u0938\u0902\u0938\u094d\u0915\u0930\u0923 \u0915\u093e\u0930\u094d\u0921 \u092c\u093f\u0915\u094d\u0930\u0940 \u092e\u0947\u0902 \u0924\u094d\u0930\u0941\u091f\u093f\u0964";
					break;
				case invalid_mswipe_device_controller_handler:
					displayString = (language.equalsIgnoreCase("en")) ? "invalid mswipe device controller handler." : "\u0905\u0935\u0948\u0927 mswipe \u0921\u093f\u0935\u093e\u0907\u0938 \u0928\u093f\u092f\u0902\u0924\u094d\u0930\u0915 \u0939\u0948\u0902\u0921\u0932\u0930";
					break;
				case invalid_mswipe_controller_handler:
					displayString = (language.equalsIgnoreCase("en")) ? "invalid mswipe controller handler." : "\u0905\u0935\u0948\u0927 mswipe \u0928\u093f\u092f\u0902\u0924\u094d\u0930\u0915 \u0939\u0948\u0902\u0921\u0932\u0930";
					break;
				case error_in_uploading_the_receipt_to_server:
					displayString = (language.equalsIgnoreCase("en")) ? "error in uploading the receipt to mswipe server." : "\u0938\u0930\u094d\u0935\u0930 mswipe \u0915\u094b \u092a\u094d\u0930\u093e\u092a\u094d\u0924\u093f \u0905\u092a\u0932\u094b\u0921 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0924\u094d\u0930\u0941\u091f\u093f";
					break;
				case receipt_successfully_uploaded:
					displayString = (language.equalsIgnoreCase("en")) ? "receipt successfully uploaded." : "\u0930\u0938\u0940\u0926 \u0938\u092b\u0932\u0924\u093e\u092a\u0942\u0930\u094d\u0935\u0915 \u0905\u092a\u0932\u094b\u0921";
					break;
				case unable_to_uploaded_receipt_to_server:
					displayString = (language.equalsIgnoreCase("en")) ? "unable to uploaded receipt to mswipe server." : "mswipe \u0938\u0930\u094d\u0935\u0930 \u0938\u0947 \u0930\u0938\u0940\u0926 \u0905\u092a\u0932\u094b\u0921 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0905\u0938\u092e\u0930\u094d\u0925 \u0939\u0948\u0964";
					break;
				case error_in_processing_the_voidsale_request:
					displayString = (language.equalsIgnoreCase("en")) ? "error in processing the void sale request." : "\u0936\u0942\u0928\u094d\u092f \u092c\u093f\u0915\u094d\u0930\u0940 \u0905\u0928\u0941\u0930\u094b\u0927 \u0938\u0902\u0938\u093e\u0927\u093f\u0924 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0924\u094d\u0930\u0941\u091f\u093f\u0964";
					break;
				case error_in_processing_the_last_transaction_request:
					displayString = (language.equalsIgnoreCase("en")) ? "error in processing the last transaction request." : "\u092a\u093f\u091b\u0932\u0947 \u0932\u0947\u0928\u0926\u0947\u0928 \u0905\u0928\u0941\u0930\u094b\u0927 \u0938\u0902\u0938\u093e\u0927\u093f\u0924 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0924\u094d\u0930\u0941\u091f\u093f\u0964";
					break;
				case error_in_processing_the_preauth_sale_request:
					displayString = (language.equalsIgnoreCase("en")) ? "error in processing the preAuth sale request." : "\u092a\u0942\u0930\u094d\u0935\u092a\u094d\u0930\u093e\u0927\u093f\u0915\u093e\u0930 \u092c\u093f\u0915\u094d\u0930\u0940 \u0905\u0928\u0941\u0930\u094b\u0927 \u0938\u0902\u0938\u093e\u0927\u093f\u0924 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0924\u094d\u0930\u0941\u091f\u093f\u0964";
					break;
				case error_in_processing_the_refund_sale_request:
					displayString = (language.equalsIgnoreCase("en")) ? "error in processing the refund sale request." : "\u0935\u093e\u092a\u0938\u0940 \u092c\u093f\u0915\u094d\u0930\u0940 \u0905\u0928\u0941\u0930\u094b\u0927 \u0938\u0902\u0938\u093e\u0927\u093f\u0924 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0924\u094d\u0930\u0941\u091f\u093f\u0964";
					break;
				case unable_to_validate_the_order_id_please_trygain:
					displayString = (language.equalsIgnoreCase("en")) ? "unable to validate the order id, please try gain." : "\u0906\u0926\u0947\u0936 \u0906\u0908\u0921\u0940 \u0915\u094b \u092e\u093e\u0928\u094d\u092f \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0905\u0938\u092e\u0930\u094d\u0925 \u0939\u0948, \u092a\u0941\u0928: \u092a\u094d\u0930\u092f\u093e\u0938 \u0915\u0930\u0947\u0902\u0964";
					break;
				case no_preauth_sale_data_found_on_the_server:
					displayString = (language.equalsIgnoreCase("en")) ? "no preauth sale data found on the mswipe's server." : "\u0915\u094b\u0908 \u092a\u0942\u0930\u094d\u0935\u092a\u094d\u0930\u093e\u0927\u093f\u0915\u093e\u0930 \u092c\u093f\u0915\u094d\u0930\u0940 \u0921\u0947\u091f\u093e mswipe's \u0938\u0930\u094d\u0935\u0930 \u092a\u0930 \u092a\u093e\u092f\u093e";
					break;
				case the_cash_sale_history_was_not_processed_successfully_please_try_again:
					displayString = (language.equalsIgnoreCase("en")) ? "the cash sale history was not processed successfully. please try again." : "\u0928\u0915\u0926 \u092c\u093f\u0915\u094d\u0930\u0940 \u0907\u0924\u093f\u0939\u093e\u0938 \u0938\u092b\u0932\u0924\u093e\u092a\u0942\u0930\u094d\u0935\u0915 \u0915\u094d\u0930\u093f\u092f\u093e\u0928\u094d\u0935\u093f\u0924 \u0928\u0939\u0940\u0902 \u0915\u093f\u092f\u093e \u0917\u092f\u093e \u0925\u093e\u0964 \u0915\u0943\u092a\u092f\u093e \u092a\u0941\u0928: \u092a\u094d\u0930\u092f\u093e\u0938 \u0915\u0930\u0947\u0902\u0964";
					break;
				case error_in_processing_the_cashsale_request:
					displayString = (language.equalsIgnoreCase("en")) ? "error in processing the cash sale request." : "\u0928\u0915\u0926 \u092c\u093f\u0915\u094d\u0930\u0940 \u0905\u0928\u0941\u0930\u094b\u0927 \u0938\u0902\u0938\u093e\u0927\u093f\u0924 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0924\u094d\u0930\u0941\u091f\u093f \u0964";
					break;
				case the_summary_was_not_processed_successfully_please_try_again:
					displayString = (language.equalsIgnoreCase("en")) ? "the summary was not processed successfully, please try again." : "\u0938\u093e\u0930\u093e\u0902\u0936 \u0938\u092b\u0932\u0924\u093e\u092a\u0942\u0930\u094d\u0935\u0915 \u0915\u094d\u0930\u093f\u092f\u093e\u0928\u094d\u0935\u093f\u0924 \u0928\u0939\u0940\u0902 \u0915\u093f\u092f\u093e \u0917\u092f\u093e \u0925\u093e, \u092a\u0941\u0928: \u092a\u094d\u0930\u092f\u093e\u0938 \u0915\u0930\u0947\u0902 \u0964";
					break;
				case the_history_was_not_processed_successfully_please_try_again:
					displayString = (language.equalsIgnoreCase("en")) ? "the history was not processed successfully, please try again." : "\u0907\u0924\u093f\u0939\u093e\u0938 \u0938\u092b\u0932\u0924\u093e\u092a\u0942\u0930\u094d\u0935\u0915 \u0915\u094d\u0930\u093f\u092f\u093e\u0928\u094d\u0935\u093f\u0924 \u0928\u0939\u0940\u0902 \u0915\u093f\u092f\u093e \u0917\u092f\u093e \u0925\u093e, \u092a\u0941\u0928: \u092a\u094d\u0930\u092f\u093e\u0938 \u0915\u0930\u0947\u0902 \u0964";
					break;
				case no_data_found:
					displayString = (language.equalsIgnoreCase("en")) ? "no data found." : "\u0915\u094b\u0908 \u0921\u0947\u091f\u093e \u0928\u0939\u0940\u0902 \u092e\u093f\u0932\u093e\u0964";
					break;
				case no_cash_sale_history_found_on_the_mswipe_server:
					displayString = (language.equalsIgnoreCase("en")) ? "No Cash sale history found on the Mswipe server." : "\u0915\u094b\u0908 \u0928\u0915\u0926 \u092c\u093f\u0915\u094d\u0930\u0940 \u0907\u0924\u093f\u0939\u093e\u0938 Mswipe \u0938\u0930\u094d\u0935\u0930 \u092a\u0930 \u092a\u093e\u092f\u093e";
					break;
				case error_in_processing_the_emisale_request :
					displayString = (language.equalsIgnoreCase("en")) ? "error in processing the emi sale request." : "\u0936\u0942\u0928\u094d\u092f \u092c\u093f\u0915\u094d\u0930\u0940 \u0905\u0928\u0941\u0930\u094b\u0927 \u0938\u0902\u0938\u093e\u0927\u093f\u0924 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0924\u094d\u0930\u0941\u091f\u093f\u0964";
					break;
				case the_receipt_was_successfully_resent :
					// Both branches hold the same English text, so the language setting has no
					// effect for this code and the next.
					displayString = (language.equalsIgnoreCase("en")) ? "the receipt was successfully resent." : "the receipt was successfully resent.";
					break;
				case error_in_processing_the_resend_receipt_request :
					displayString = (language.equalsIgnoreCase("en")) ? "error in processing the resend receipt request." : "error in processing the resend receipt request.";
					break;
				// This and the next message end with "(error code %s)", which the caller must
				// fill, for example with String.format.
				case CONNECTION_TIMEDOUT:
					displayString = (language.equalsIgnoreCase("en")) ? "internet connection reset during a transaction, please check last tx status (error code %s)." : "\u090f\u0915 \u0938\u094c\u0926\u0947 \u0915\u0947 \u0926\u094c\u0930\u093e\u0928 \u0907\u0902\u091f\u0930\u0928\u0947\u091f \u0915\u0928\u0947\u0915\u094d\u0936\u0928 \u0930\u0940\u0938\u0947\u091f, \u092a\u093f\u091b\u0932\u0947 TX \u0938\u094d\u0925\u093f\u0924\u093f \u0915\u0940 \u091c\u093e\u0901\u091a \u0915\u0943\u092a\u092f\u093e (\u090f\u0930\u0930 \u0915\u094b\u0921 %s)";
					break;
				case READ_TIMEDOUT:
					displayString = (language.equalsIgnoreCase("en")) ? "no response received after transaction post to mswipe / read timeout, please check last tx status (error code %s)." : "\u0932\u0947\u0928-\u0926\u0947\u0928 \u0915\u0947 \u092a\u0926 mswipe \u0915\u0930\u0928\u0947 \u0915\u0947 \u0932\u093f\u090f / \u092a\u0922\u093c \u092e\u0927\u094d\u092f\u093e\u0902\u0924\u0930 \u0915\u0947 \u092c\u093e\u0926 \u092a\u094d\u0930\u093e\u092a\u094d\u0924 \u0915\u094b\u0908 \u091c\u0935\u093e\u092c \u0928\u0939\u0940\u0902 \u0939\u0948, \u092a\u093f\u091b\u0932\u0947 TX \u0938\u094d\u0925\u093f\u0924\u093f \u0915\u0940 \u091c\u093e\u0901\u091a \u0915\u0943\u092a\u092f\u093e (\u090f\u0930\u0930 \u0915\u094b\u0921 %s)";
					break;
				// From here on the text ignores the language setting and is always English.
				case NO_CONNECTION:
					displayString = "no internet connection, please check the network and try again (error code %s).";
					break;
				case CONNECT_ERROR:
					displayString = "unable to connect to the mswipe server, please try again (error code %s).";
					break;
				case UNKNOWN_HOST:
					displayString = "unable to reach the mswipe server: unknown host, please try again (error code %s).";
					break;
				case network_connection_error:
					displayString = "unable to connect to the mswipe server ";
					break;
				case network_request_in_progress:
					displayString = "a request to the mswipe server is already in progress, please try again.";
					break;
				case invalid_network_connection:
					displayString = "invalid network connection.";
					break;
				// Unlisted codes leave displayString as "".
				default:
					break;
			}
			return displayString;
		}catch(Exception e){
			// Any unexpected failure in the lookup yields an empty string rather than an
			// exception.
			return "";
		}
	}

	/**
	 * Shows an information dialog with a single OK button. The base dialog is non-cancelable, so a
	 * key listener is added to let the back key close it.
	 */
	public static void showDialog(final Context context, String title, String info) {

		// The six-argument overload already builds and shows the dialog; this call adds only the
		// back-key behaviour and shows it again.
		Dialog dialog = showDialog(context, title, info, CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_SHOW_DLG_INFO, context.getString(R.string.ok), context.getString(R.string.cancel));
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				// Acts on key release only, and skips events the system canceled, so one back
				// press dismisses exactly once.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP
						&& !event.isCanceled()) {
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
		dialog.show();
	}

	/**
	 * Builds and shows a dialog of the given type, labelling its buttons with the SDK's ok and
	 * cancel strings.
	 */
	public static Dialog showDialog(final Context context, String title,
									String info, CUSTOM_DLG_TYPE customDlgType) {

		return showDialog(context, title, info, customDlgType, context.getString(R.string.ok), context.getString(R.string.cancel));
	}

	/**
	 * Builds, shows and returns the SDK dialog. Title and info use the shared ApplicationData
	 * font, and the dialog ignores outside touches and the back key. Depending on the type it
	 * shows or hides the No area and wires dismissal. Areas left unwired must be handled by the
	 * caller on the returned dialog.
	 */
	public static Dialog showDialog(final Context context, String title,
									 String info, CUSTOM_DLG_TYPE customDlgType, String yesString, String noString) {
		// Uses the SDK layout ms_customdlg, so every id looked up below must exist in that layout.
		final Dialog dialog = new Dialog(context , R.style.StyleCustomDlg_white);

		dialog.setContentView(R.layout.ms_customdlg);
		dialog.setCanceledOnTouchOutside(false);
		// With cancelable off, the back key does nothing unless a caller adds a key listener, as
		// the three-argument showDialog does.
		dialog.setCancelable(false);

		ApplicationData mApplicationData = ApplicationData.getApplicationDataSharedInstance();

		TextView titleTxt = (TextView) dialog.findViewById(R.id.customdlg_sdk_TXT_title);
		titleTxt.setText(title);
		titleTxt.setTypeface(mApplicationData.font);

		TextView infoTxt = (TextView) dialog
				.findViewById(R.id.customdlg_sdk_TXT_Info);
		infoTxt.setText(info);
		infoTxt.setTypeface(mApplicationData.font);

		RelativeLayout relativeLayoutYes = (RelativeLayout) dialog
				.findViewById(R.id.customdlg_sdk_RLT_yes);
		RelativeLayout relativeLayoutNo = (RelativeLayout) dialog
				.findViewById(R.id.customdlg_sdk_RLT_no);

		// Labels are set on the buttons, but click listeners go on the surrounding
		// RelativeLayouts, so touches on the larger area count.
		Button yesBtn = (Button) dialog.findViewById(R.id.customdlg_sdk_BTN_yes);
		yesBtn.setText(yesString);
		Button noBtn = (Button) dialog.findViewById(R.id.customdlg_sdk_BTN_no);
		noBtn.setText(noString);
		// Info type: one button. The No area and the divider view are hidden, and the Yes area
		// dismisses.
		if (customDlgType == CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_SHOW_DLG_INFO) {

			RelativeLayout relativeLayoutNoTemp = (RelativeLayout) dialog
					.findViewById(R.id.customdlg_sdk_RLT_no);
			relativeLayoutNoTemp.setVisibility(View.GONE);
			// customdlg_sdk_view is hidden along with the No area so no divider is left beside the
			// single button.
			dialog.findViewById(R.id.customdlg_sdk_view).setVisibility(View.GONE);
			Button yesBtnTemp = (Button) dialog.findViewById(R.id.customdlg_sdk_BTN_yes);
			yesBtnTemp.setText(yesString);

			relativeLayoutYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
		} else if (customDlgType == CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_INFO) {
			// Return-info type: same one-button look, but no listener is attached, so the caller
			// must give the Yes area an action.
			RelativeLayout relativeLayoutNoTemp = (RelativeLayout) dialog
					.findViewById(R.id.customdlg_sdk_RLT_no);
			relativeLayoutNoTemp.setVisibility(View.GONE);
			dialog.findViewById(R.id.customdlg_sdk_view).setVisibility(View.GONE);

		} else if (customDlgType == CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_CONFIRMATION) {
			// Confirmation type: both areas visible; only No dismisses here, and Yes is left for
			// the caller.
			RelativeLayout relativeLayoutNoTemp = (RelativeLayout) dialog
					.findViewById(R.id.customdlg_sdk_RLT_no);
			relativeLayoutNoTemp.setVisibility(View.VISIBLE);

			relativeLayoutNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
		}
		else if (customDlgType == CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_WITH_ACTIONS) {

			// With-actions type: icons are removed from both buttons, the No label is resized, and
			// No dismisses; Yes is again the caller's to wire.
			Button yesBtnTemp = (Button) dialog.findViewById(R.id.customdlg_sdk_BTN_yes);
			yesBtnTemp.setCompoundDrawables(null,null,null,null);
			Button noBtnTemp = (Button) dialog.findViewById(R.id.customdlg_sdk_BTN_no);
			noBtnTemp.setCompoundDrawables(null,null,null,null);

			Button noBtnTextSizeTemp = (Button) dialog.findViewById(R.id.customdlg_sdk_BTN_no);
			// setTextSize with a single float uses scaled pixels, so 20 is 20sp.
			noBtnTextSizeTemp.setTextSize(20);

			RelativeLayout relativeLayoutNoTemp = (RelativeLayout) dialog
					.findViewById(R.id.customdlg_sdk_RLT_no);
			relativeLayoutNoTemp.setVisibility(View.VISIBLE);

			relativeLayoutNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
		}
		// Set after setContentView so the window spans the full width and wraps its content in
		// height.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Already shown on return; callers add listeners to a visible dialog.
		dialog.show();

		return dialog;
	}

	/**
	 *
	 * action to be provided by developer
	 *
	 */
	public static Dialog showAppCustomDialog(final Context context, String title) {

		// Builds a title-only dialog from ms_customsdkdlg and returns it unshown; the caller adds
		// its actions and calls show.
		Dialog dialog = new Dialog(context, R.style.styleCustDlg);
		dialog.setContentView(R.layout.ms_customsdkdlg);
		dialog.setCanceledOnTouchOutside(false);
		// Consumes every back key event, so back never closes this dialog even though it is marked
		// cancelable below.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
		// Cancelable is on, but the key listener above already consumes the back key and outside
		// touches are off, so nothing in this method dismisses it.
		dialog.setCancelable(true);

		TextView titleTxt = (TextView) dialog.findViewById(R.id.ms_customapplicationdlg_TXT_title);
		titleTxt.setText(title);
		// Not shown here; the caller must call show after wiring its controls.
		return dialog;
	}

	/**
	 *
	 * action to be provided by developer
	 *
	 */
	public static Dialog shwoAppCustionDialog(final Context context,
											  String Info, String yesBtnString, String noBtnString) {

		// Builds an info dialog with Yes and No buttons from ms_application_cust_dialog. No click
		// listeners are attached and the dialog is not shown, so the caller does both.
		Dialog dialog = new Dialog(context , R.style.StyleCustomDlg_white);
		dialog.setContentView(R.layout.ms_application_cust_dialog);
		dialog.setCanceledOnTouchOutside(false);
		// Returns true for every back key event, so the back key never dismisses this dialog.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
		dialog.setCancelable(true);

		ApplicationData mApplicationData = ApplicationData.getApplicationDataSharedInstance();

		TextView infoTxtView = (TextView) dialog
				.findViewById(R.id.application_customdlg_TXT_Info);
		infoTxtView.setText(Info);
		// Info text uses the shared bold font; the buttons below use the regular one.
		infoTxtView.setTypeface(mApplicationData.fontBold);

		Button yesButton = (Button) dialog.findViewById(R.id.application_customdlg_BTN_yes);
		yesButton.setText(yesBtnString);
		yesButton.setTypeface(mApplicationData.font);

		Button noButton = (Button) dialog.findViewById(R.id.application_customdlg_BTN_no);
		noButton.setText(noBtnString);
		noButton.setTypeface(mApplicationData.font);

		// Full width, wrapped height, set before the caller shows it.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Returned unshown with no button actions attached.
		return dialog;
	}

	/**
	 * Classifies a possibly masked card number by prefix. Masking letters X and F become 0, then a
	 * bank code from 222100 to 272099 wins first as MASTER. Fixed RuPay prefixes come next, then
	 * brand regexes in order; the first match decides, and UNKNOWN is returned when none match.
	 */
	public static CreditSaleSDKEnumClass.CARDTYPE checkCardType(String card, String bankCode){

		// Example: "4111XXXXXXXX1111" becomes "411100000000" + "1111" so the digit-only regexes
		// below can match.
		card = replaceCreditCardAlphaToNumeric(card);
		bankCode = replaceCreditCardAlphaToNumeric(bankCode);

		try {
			// Example: bank code "222345" parses to 222345, which is in range, so MASTER is
			// returned whatever the card number. A non-numeric or null bank code throws inside the
			// try and is skipped.
			if (Integer.parseInt(bankCode) >= 222100 && Integer.parseInt(bankCode) <= 272099)
				return CreditSaleSDKEnumClass.CARDTYPE.MASTER;
		}catch (Exception e){}


		// Checked before every regex, so a number beginning with 60, 64 or 65 returns RUPAY even
		// where a later Discover or Maestro pattern would also match; for example "6011..."
		// returns RUPAY.
		if (card.startsWith("11") || card.startsWith("22") || card.startsWith("36")  || card.startsWith("50")  || card.startsWith("60")  || card.startsWith("64") || card.startsWith("65"))
			return CreditSaleSDKEnumClass.CARDTYPE.RUPAY;
		// Patterns are anchored and digit-only: a 4 followed by at least six digits, so at least
		// seven digits in all; spaces or dashes prevent a match.
		if (card.matches("^4[0-9]{6,}$"))
			return  CreditSaleSDKEnumClass.CARDTYPE.VISA;
		if (card.matches("^5[1-5][0-9]{5,}$"))
			return CreditSaleSDKEnumClass.CARDTYPE.MASTER;
		if (card.matches("^3[47][0-9]{5,}$"))
			return CreditSaleSDKEnumClass.CARDTYPE.EXPRESS;
		if (card.matches("^3(?:0[0-5]|[68][0-9])[0-9]{4,}$"))
			return CreditSaleSDKEnumClass.CARDTYPE.DINERS;
		if (card.matches("^6(?:011|5[0-9]{2})[0-9]{3,}$"))
			return CreditSaleSDKEnumClass.CARDTYPE.DISCOVER;
		if (card.matches("^(?:2131|1800|35[0-9]{3})[0-9]{3,}$"))
			return CreditSaleSDKEnumClass.CARDTYPE.JCB;
		// Maestro needs one of the listed four-digit prefixes plus 8 to 15 digits, 12 to 19 digits
		// in all.
		if (card.matches("^(5018|5020|5038|5612|5893|6304|6759|6761|6762|6763|0604|6390|6220)[0-9]{8,15}$"))
			return CreditSaleSDKEnumClass.CARDTYPE.MAESTRO;

		// Reached when no prefix rule and no pattern matched.
		return CreditSaleSDKEnumClass.CARDTYPE.UNKNOWN;
	}
	/**
	 * Replaces masking letters X, F, x and f with 0. A null input makes replace throw, which is
	 * caught, and null is returned unchanged.
	 */
	private static String replaceCreditCardAlphaToNumeric(String card){
		try{
			return card.replace("X","0").replace("F","0").replace("x","0").replace("f","0");
		}catch(Exception e){
			return card;
		}
	}

	/**
	 * Returns s with every occurrence of cToRemove dropped, keeping the order of the other
	 * characters; an empty s gives "".
	 */
	public static String removeChar(String s,char cToRemove) {
		// Builds the result by string concatenation, one character per iteration.
		String r = "";
		for (int i = 0; i < s.length(); i ++) {
			if (s.charAt(i) != cToRemove)
				r += s.charAt(i);
		}
		return r;
	}

	/**
	 * Treats the input as an amount in minor units and returns it with a decimal point and
	 * separators. The point, commas and minus are stripped, one leading zero is dropped, the point
	 * goes before the last two digits, and commas go at six and nine characters from the right.
	 * Example: "1234567.89" becomes "123456789", then "1234567.89", then "1234,567.89", then
	 * "12,34,567.89".
	 */
	public static String getAmountWithComma(String amount){

		amount = removeChar(amount,'.');
		amount = removeChar(amount,',');
		// Stripping '-' drops the sign, so "-12.00" is formatted as "12.00".
		amount = removeChar(amount,'-');

		// Only one leading zero is removed: "0.50" becomes "050", then "50", then "0.50"; and
		// "0050" ends as "0.50".
		if(amount.indexOf("0") == 0){

			// Special cases: "0" stays "0" and ends as "0.0"; "00000" loses two zeros, giving
			// "000" and then "0.00".
			if(amount.equals("0"))
				amount = amount.substring(0);
			else if(amount.equals("00000"))
				amount = amount.substring(2);
			else
				amount = amount.substring(1);
		}

		int length  = amount.length();

		// One or two digits are all fractional: "5" becomes "0.5" and "50" becomes "0.50".
		if(length == 2 || length == 1)
		{
			amount = "0." + amount;
		}
		else if(length > 2)
		{
			amount = amount.substring(0,length-2)+"."+ amount.substring(length-2,length);
		}

		length = amount.length();

		// Counting from the right, six characters cover "ddd.dd", so the first comma goes after
		// thousands; "1234567.89" gives "1234,567.89".
		if(length > 6)
		{
			amount = amount.substring(0,length-6)+","+ amount.substring(length-6,length);
		}

		length  = amount.length();

		// Nine characters cover "dd,ddd.dd", so the second comma gives two-digit grouping above
		// that; only two commas are ever inserted.
		if(length > 9)
		{
			amount = amount.substring(0,length-9)+","+ amount.substring(length-9,length);
		}
		if(amount.equals(amount)){
			return amount;
		}
		else
			return amount;
	}

	/**
	 * Parses dtStart with inputFormate and prints it with outputFormat, both in English locale,
	 * then lowercases the result. If parsing fails, the input is returned lowercased and
	 * unconverted.
	 */
	public static String getDateWithFormate(String dtStart, String inputFormate, String outputFormat){

		try {

			// Locale.ENGLISH keeps month and day names, and AM/PM markers, parsed and printed the
			// same on every device locale.
			SimpleDateFormat format = new SimpleDateFormat(inputFormate,Locale.ENGLISH);
			Date date = format.parse(dtStart);
			SimpleDateFormat outpuTextFormate = new SimpleDateFormat(outputFormat,Locale.ENGLISH);
			dtStart = outpuTextFormate.format(date);

		} catch (Exception e) {
			// A parse failure is only logged; dtStart keeps its original value and still goes
			// through the lowercasing below.
			e.printStackTrace();
		}
		// Convert UPPERCASE to LOWERCASE
		return dtStart.toLowerCase();
	}

}
