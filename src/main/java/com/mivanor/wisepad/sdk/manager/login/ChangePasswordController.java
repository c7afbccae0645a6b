/*
 * Builds a SOAP change-password request, sends it through the NetworkManager base, and turns the
 * server's reply into a ChangePasswordResponseData that is handed to the listener on the main
 * thread. changePassword validates its input, assembles an escaped request document inside the
 * SOAP body, stores it in mPostData and calls start(). parse, which overrides a base-class method,
 * runs two parsing stages that share hashMember. First the wm5Result text is extracted and stored
 * under "TxMessage"; then the map is cleared and that payload's "de" children are loaded and
 * checked by ValidateXmlResponseMessage.
 */
package com.mivanor.wisepad.sdk.manager.login;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.ChangePasswordResponseData;
import com.mivanor.wisepad.sdk.exceptions.DataDecryptionException;
import com.mivanor.wisepad.sdk.exceptions.InvalidRequestException;
import com.mivanor.wisepad.sdk.exceptions.LoginException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * ChangePassword Class is used to send the request to the mswipe Servers and
 * Receives the response back from the Server
 * 
 **/

public class ChangePasswordController extends NetworkManager {
	public static final String log_tab = "ChangePasswordController=>";

	public static final String XML_DOCUMENT_TAG = "de";

	private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;
	public static final String XML_ROW_TAG = "mt1";

	/**
	 * Tags read from the response payload by ValidateXmlResponseMessage: the value under "t1" is
	 * the status flag and the value under "t2" is the message shown on failure or on success.
	 */
	public static final String XML_ERROR_TAG = "t1";
	public static final String XML_ERROR_MSG_TAG = "t2";
		
	
	private Context mContext = null;

	public ChangePasswordController(Context context,
			MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener) {
		super(context);
		
		this.mContext = context;
		this.mMswipeWisepadControllerResponseListener = mMswipeWisepadControllerResponseListener;
		// The endpoint is read once here, so this instance keeps the SOAP URL that was current
		// when it was constructed.
		mRequestUrl = AppPrefrences.getSOAPurl();

	}

	/**
	 * sends an Request to the Server
	 * 
	 * @param mobilenumber
	 *            -- Registered Mobile number of the Merchant
	 * @param password
	 *            -- password for the Mobile number.
	 * @param passwordtype
	 *            -- type of the password
	 * @param oldpassword
	 *            -- Old password of the Merchant
	 * @param networkSource
	 *            -- network source to be validated
	 * 
	 * @throws Exception
	 *             with code and error description when the request is invalid
	 *             or cannot be built.
	 */
	public void changePassword(final String mobilenumber, String password,
			final String passwordtype, final String oldpassword,
			MSWisepadController.NETWORK_SOURCE networkSource) throws LoginException, Exception {
		// Checks run in a fixed order: an empty password gives code 106, an empty mobile number
		// gives 107, and a missing listener gives 101. These are thrown before the try block, so
		// they reach the caller unwrapped.
		if (password.length() == 0) {
			throw new InvalidRequestException(
					Constants.getString(mContext,20007),
					106,
					Constants.getString(mContext,20001));
		} else if (mobilenumber.length() == 0) {
			throw new InvalidRequestException(
					Constants.getString(mContext,20014),
					107,
					Constants.getString(mContext,20001));
		} else if (null == this.mMswipeWisepadControllerResponseListener) {
			throw new InvalidRequestException(
					Constants.getString(mContext,20002),
					101,
					Constants.getString(mContext,20001));
		}
		Constants.validateNetworkSource(mContext, networkSource);

		// Any exception while building or starting the request is rethrown as a
		// DataDecryptionException with code 104.
		try {
			// The new password is kept in ApplicationData.mPassword and read back from there when
			// the t3 element of mt1 is written below.
			ApplicationData.mPassword = password;
			isPost = true;

			String xmlData = null;
			StringBuffer requestBuffer = new StringBuffer();

			// Inner document built from the IMEI, the old password and the password type. The two
			// user values are HTML-encoded so that characters such as < or & cannot break its
			// structure.
			xmlData = "<mt3><t1>" + ApplicationData.mImei + "</t1>";
			xmlData += "<t2>" + TextUtils.htmlEncode(oldpassword) + "</t2>";
			xmlData += "<t3>" + TextUtils.htmlEncode(passwordtype) + "</t3></mt3>";

			// soap template
			requestBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			requestBuffer
					.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
			requestBuffer.append("<soap12:Body>");
			requestBuffer.append("<wm5 xmlns=\"MSWIPEGATEWAY\">");
			// The request document is escaped with &lt; and &gt; because it travels as the text of
			// p1, not as child elements of the SOAP body.
			requestBuffer.append("<p1>&lt;de&gt;");
			// Request xml

			requestBuffer.append("&lt;mt1&gt;");
			// Each field of mt1 is passed through Constants.compressMetaData, while the whole
			// inner document goes through Constants.compressData with the context.
			requestBuffer.append("&lt;t1&gt;"
					+ Constants.compressMetaData(mobilenumber) + "&lt;/t1&gt;");
			requestBuffer.append("&lt;t2&gt;"
					+ Constants
							.compressMetaData(AppPrefrences.getWebserviceVersion())
					+ "&lt;/t2&gt;");
			requestBuffer.append("&lt;t3&gt;"
					+ Constants.compressMetaData(ApplicationData.mPassword)
					+ "&lt;/t3&gt;");

			requestBuffer.append("&lt;/mt1&gt;");

			requestBuffer
					.append("&lt;mt2&gt;&lt;t1&gt;"
							+ Constants.compressData(xmlData, mContext)
							+ "&lt;/t1&gt;&lt;/mt2&gt;");
			requestBuffer.append("&lt;/de&gt;</p1>");
			// eof requestXML
			requestBuffer.append("</wm5>");
			requestBuffer.append("</soap12:Body>");
			requestBuffer.append("</soap12:Envelope>");

			isSoap = true;
			// mPostData, isPost and isSoap are all assigned before start() is called.
			mPostData = requestBuffer.toString();

			start();
		} catch (Exception e) {
			e.printStackTrace();
			final StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));

			// The original stack trace is kept as text on the new exception because the original
			// exception itself is not chained.
			DataDecryptionException ddE = new DataDecryptionException(
					Constants.getString(mContext,20004),
					104,
					Constants.getString(mContext,20001));
			ddE.setExceptionStackStrace(sw.toString());
			throw ddE;
		}
	}

	/**
	 * Holds the tags parsed by the current stage of parse. Each stage clears it first, so after a
	 * successful parse it holds only the payload's "de" children.
	 */
	private HashMap<String, String> hashMember = new HashMap<String, String>();

	@Override
	public void parse(String response, String error, String errorCode) {

		// errorCodeStr is filled only when a non-empty errorCode arrives; it is reported only on
		// the failure path.
		String errorCodeStr = "";
		if (errorCode != null && errorCode.length() > 0)
			errorCodeStr = Constants.getString(mContext,20037);

		// Parsing is attempted only when no error text came with the response; otherwise that text
		// goes straight into the failure result.
		if (error.length() == 0) {

			try {

				hashMember.clear();

				// Stage one: if the SOAP body has no wm5Result, this returns "" without storing
				// "TxMessage", and the null check below then reports message 20005.
				error = processChangePasswordXmlResponse(response);

				if (error.length() == 0) {

					response = hashMember.get("TxMessage");

					if (null == response) {
						error = Constants.getString(mContext,20005);
					} else {
						// Clearing before stage two drops "TxMessage", so only the payload tags
						// are left for validation and for filling the result.
						hashMember.clear();

						error = processChangePasswordResponseData(response);

						if (error.length() == 0) {
							error = ValidateXmlResponseMessage();
						}
					}

				}
			} catch (Exception e) {
				// Any parser or extraction exception in either stage collapses into the single
				// message 20011.
				error = Constants.getString(mContext,20011);
			}

		}

		// The result object is built on the calling thread, but the listener is invoked through a
		// Handler on the main looper.
		Handler handlar = new Handler(mContext.getMainLooper());

		final ChangePasswordResponseData changePasswordResponseData = new ChangePasswordResponseData();

		if (error.length() > 0) {
			changePasswordResponseData.setResponseStatus(false);
			changePasswordResponseData.setResponseFailureReason(error);

			if (errorCode != null && errorCode.length() > 0)
				changePasswordResponseData
						.setErrorNo(Integer.parseInt(errorCode));

			changePasswordResponseData.setErrorCode(errorCodeStr);

		} else {
			changePasswordResponseData.setResponseStatus(true);

			// On success the "t2" text becomes the success message, and "t3" becomes the session
			// tokeniser; missing tags become "".
			changePasswordResponseData
					.setResponseSuccessMessage(hashMember.get(XML_ERROR_MSG_TAG) == null ? ""
							: hashMember.get(XML_ERROR_MSG_TAG));
			changePasswordResponseData
					.setSessionTokeniser(hashMember.get("t3") == null ? ""
							: hashMember.get("t3"));

			// The rate and limit fields are copied only when a "t4" tag was present in the
			// payload; otherwise they stay at the object's defaults.
			if (null != hashMember.get("t4")) {
				changePasswordResponseData
						.setIntlMDRRate(hashMember.get("IntlMDRRate") == null ? ""
								: hashMember.get("IntlMDRRate"));
				changePasswordResponseData
						.setCreditPremium(hashMember.get("CreditPremium") == null ? ""
								: hashMember.get("CreditPremium"));
				changePasswordResponseData
						.setCreditNormal(hashMember.get("CreditNormal") == null ? ""
								: hashMember.get("CreditNormal"));
				changePasswordResponseData
						.setCustNetDL2(hashMember.get("Cust_Net_DL2") == null ? ""
								: hashMember.get("Cust_Net_DL2"));
				changePasswordResponseData
						.setCustNetDG2(hashMember.get("Cust_Net_DG2") == null ? ""
								: hashMember.get("Cust_Net_DG2"));
				changePasswordResponseData
						.setDLCorporate(hashMember.get("DL2000_Corporate") == null ? ""
								: hashMember.get("DL2000_Corporate"));
				changePasswordResponseData
						.setDGCorporate(hashMember.get("DG2000_Corporate") == null ? ""
								: hashMember.get("DG2000_Corporate"));
				changePasswordResponseData
						.setDLPremium(hashMember.get("DL2000_Premium") == null ? ""
								: hashMember.get("DL2000_Premium"));
				changePasswordResponseData
						.setDGPremium(hashMember.get("DG2000_Premium") == null ? ""
								: hashMember.get("DG2000_Premium"));
				changePasswordResponseData
						.setAmexMDRPer(hashMember.get("Amex_MDR_Per") == null ? ""
								: hashMember.get("Amex_MDR_Per"));
				changePasswordResponseData
						.setAdvanceRent(hashMember.get("AdvanceRent") == null ? ""
								: hashMember.get("AdvanceRent"));
				changePasswordResponseData
						.setServiceCharge(hashMember.get("ServiceCharge") == null ? ""
								: hashMember.get("ServiceCharge"));
				changePasswordResponseData
						.setBillingDate(hashMember.get("BillingDate") == null ? ""
								: hashMember.get("BillingDate"));
				changePasswordResponseData
						.setAmexActivated(hashMember.get("AmexActivated") == null ? ""
								: hashMember.get("AmexActivated"));
				changePasswordResponseData
						.setMaxValPerTxn(hashMember.get("MaxValPerTxn") == null ? ""
								: hashMember.get("MaxValPerTxn"));
				changePasswordResponseData
						.setTxnCountLimit(hashMember.get("TxnCountLimit") == null ? ""
								: hashMember.get("TxnCountLimit"));
				changePasswordResponseData
						.setMaxValPerDayTxn(hashMember.get("MaxValPerDayTxn") == null ? ""
								: hashMember.get("MaxValPerDayTxn"));

			}
		}

		handlar.post(new Runnable() {
			@Override
			public void run() {
				// The process flag is cleared and the end time recorded on the main thread, just
				// before the listener receives the data.
				ApplicationData.mIsProcessStarted = false;

				ApplicationData.mProcessedEndTime = System
						.currentTimeMillis();
				mMswipeWisepadControllerResponseListener
						.onReponseData(changePasswordResponseData);
			}
		});

	}

	/**
	 * Validating the response XML Message recieved from the Server
	 * 
	 * @return an empty string on success, otherwise the error message
	 */
	protected String ValidateXmlResponseMessage() {
		String errorString = "";

		// The size check requires at least one tag besides the "de" marker. A payload of only
		// <de></de> yields {de:""} and gives message 20005.
		if (hashMember.get(XML_DOCUMENT_TAG) != null
				&& hashMember.size() > 1) {
			errorString = hashMember.get(XML_ERROR_TAG);

			if (errorString != null && errorString.length() > 0) {

				// Example: {de:"", t1:"false", t2:"Old password wrong"} returns "Old password
				// wrong". With t1 "true", or any other non-empty value, it returns "" and parse
				// treats the reply as a success.
				if (errorString.equalsIgnoreCase("false")) {
					errorString = hashMember.get(XML_ERROR_MSG_TAG);
					if (null != errorString && errorString.length() > 0) {
						return errorString;
					} else {
						return Constants.getString(mContext,20005);
					}
				} else {
					return "";
				}
			} else {
				return Constants.getString(mContext,20005);
			}
		} else {
			return Constants.getString(mContext,20005);
		}
	}

	/**
	 * Reads the SOAP result and stores the extracted payload under "TxMessage".
	 * 
	 * @param XmlResponse
	 *            the SOAP response
	 * @return an empty string on success, otherwise the error message
	 * @throws Exception
	 */
	protected String processChangePasswordXmlResponse(String XmlResponse)
			throws Exception {

		XmlPullParser xmlParser = Xml.newPullParser();
		int event;

		boolean proceed = false;
		String error = "";

		try {

			xmlParser.setInput(new StringReader(XmlResponse));

			event = xmlParser.getEventType();

			// Events are scanned until a wm5Result element has been handled or the end of the
			// document is reached.
			while (proceed == false) {
				switch (event) {

				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName().trim();

					if ("wm5Result".equalsIgnoreCase(tag)) {

						event = xmlParser.next();

						String xmlResult = "";
						if (event == XmlPullParser.TEXT) {
							xmlResult = xmlParser.getText();
						}

						StringBuffer status = new StringBuffer();

						// status receives the first five characters only when the text is at least
						// five long; a shorter text leaves status empty and takes the extraction
						// branch.
						for (int i = 0; i < 5; i++) {
							if (xmlResult.length() >= 5) {
								status.append(xmlResult.charAt(i));
							} else {
								break;
							}
						}
						// Example: "false:Bad request" starts with "false", so substring(6) skips
						// those five characters plus one more and returns "Bad request". A text of
						// exactly "false" or "false:" falls back to message 20005.
						if (status.toString().equalsIgnoreCase("false")) {
							error = xmlResult.length() > 6 ? xmlResult.substring(6)
									: Constants.getString(mContext,20005);
							proceed = true;

						} else {
							// A failure inside Constants.extractData becomes message 20003 rather
							// than propagating, but proceed still ends the scan.
							try {
								xmlResult = Constants.extractData(xmlResult,
										mContext);

								hashMember.put("TxMessage",
										(xmlResult == null ? "" : xmlResult));
							} catch (Exception e) {
								error = Constants.getString(mContext,20003);
							}
							proceed = true;
						}

					}

				default:
					break;
				}
				// Reaching END_DOCUMENT without a wm5Result leaves error as "", so the outcome is
				// decided by the missing "TxMessage" check in parse.
				if (event != XmlPullParser.END_DOCUMENT) {
					event = xmlParser.next();
				} else {
					proceed = true;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();

			throw e;
		} catch (Exception e) {
			e.printStackTrace();

			throw e;
		}
		return error;
	}

	/**
	 * Collects the child tags of the first-level "de" element into hashMember.
	 * 
	 * @param XmlResponse
	 *            the extracted response payload
	 * @return always an empty string
	 * @throws Exception
	 */
	protected String processChangePasswordResponseData(String XmlResponse)
			throws Exception {

		XmlPullParser xmlParser = Xml.newPullParser();
		int event;

		// innerLoop tracks "de" depth: 0 before the first "de", 1 inside it, more than 1 inside a
		// nested "de", and -1 once the first "de" has closed, after which no further tags are
		// stored.
		int innerLoop = 0;

		try {
			xmlParser.setInput(new StringReader(XmlResponse));

			// The loop calls next() before handling each event, so the opening event is never
			// processed directly.
			event = XmlPullParser.START_TAG;
			while (event != XmlPullParser.END_DOCUMENT) {

				event = xmlParser.next();

				switch (event) {

				case XmlPullParser.START_TAG:

					String tag = xmlParser.getName().toString();

					// Example: for <de><t1>true</t1><t2></t2></de>, t1 is stored as "true" and t2
					// as "" because its next event is END_TAG. Only direct children of the first
					// "de" are stored.
					if (innerLoop == 1) {

						event = xmlParser.next();
						if (event == XmlPullParser.TEXT) {
							hashMember
									.put(tag,
											(xmlParser.getText() == null ? ""
													: xmlParser.getText()));
						} else if (event == XmlPullParser.END_TAG) {
							hashMember.put(tag, "");
						}

					}
					if (innerLoop > 0
							&& tag.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) {
						innerLoop++;
						continue;

					}
					// The opening "de" is recorded with an empty value; ValidateXmlResponseMessage
					// later uses its presence to confirm the payload had this root.
					if (innerLoop == 0
							&& tag.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) {
						innerLoop++;
						hashMember.put(XML_DOCUMENT_TAG, "");
						continue;
					}
					continue;

				case XmlPullParser.END_TAG:
					String tagTxt = xmlParser.getName().toString();

					// Closing the top-level "de" sets innerLoop to -1, which matches neither depth
					// check, so later elements in the payload are ignored.
					if (innerLoop == 1
							&& tagTxt.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) {
						innerLoop = -1;
						continue;
					}
					// Closing a nested "de" steps the depth back down, so storing resumes at depth
					// 1.
					if (innerLoop > 1
							&& tagTxt.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) {
						innerLoop--;
						continue;
					}

				default:
					break;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();

			throw e;
		} catch (Exception e) {
			e.printStackTrace();

			throw e;
		}
		return "";
	}
}
