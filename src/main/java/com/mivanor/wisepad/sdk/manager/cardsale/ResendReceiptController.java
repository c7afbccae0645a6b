/*
 * Sends a SOAP request that asks the gateway to resend a card-sale receipt, then turns the reply
 * into a ResendReceiptResponsedata delivered to the listener on the main thread. resendReceipt
 * validates its inputs, builds the request and calls start(). The response is handled by parse in
 * two stages that share hashMember: processResendReceiptResponse pulls the wm39Result text into
 * TxMessage (or ErrMsg), and processResentReceiptResMessage reads the decoded inner XML into de,
 * ErrMsg and t1. ValidateXmlResponseMessageResentReceipt then judges those keys, and any message
 * left in msg marks the call as failed.
 */
package com.mivanor.wisepad.sdk.manager.cardsale;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.ResendReceiptResponsedata;
import com.mivanor.wisepad.sdk.exceptions.DataDecryptionException;
import com.mivanor.wisepad.sdk.exceptions.InvalidRequestException;
import com.mivanor.wisepad.sdk.exceptions.InvalidResponseException;
import com.mivanor.wisepad.sdk.exceptions.LoginException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class ResendReceiptController extends NetworkManager {

	public static final String XML_ROW_TAG = "";
	public static final String XML_ERROR_TAG = "";
	public static final String XML_ERROR_MSG_TAG = "ErrMsg";
	public static final String XML_DOCUMENT_TAG = "de";

	/**
	 * Required: resendReceipt throws InvalidRequestException with code 101 when this is null, and
	 * parse calls it on the main thread.
	 */
	private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;

	private Context mContext = null;

	/**
	 * Key/value pairs gathered while parsing a response; parse clears it before each parsing
	 * stage, so each stage reads only its own keys.
	 */
	private HashMap<String, String> hashMember = new HashMap<String, String>();

	public ResendReceiptController(
			Context context,
			MSWisepadControllerResponseListener msResponseListener) {
		super(context);
		this.mContext = context;
		this.mMswipeWisepadControllerResponseListener = msResponseListener;
		this.mRequestUrl = AppPrefrences.getSOAPurl();
	}

	public void resendReceipt(String $aStrReceiptNumber, String $aStrPassword,
			String $aStrEmail, String $aStrAmount, String $aStrCustomerMobile,
			MSWisepadController.NETWORK_SOURCE networkSource)
			throws LoginException, Exception {

		// Checks run in this order: empty password (106), empty receipt number (107), missing
		// listener (101), then the network source, so the first failing check decides the error.
		if ($aStrPassword.length() == 0) {
			throw new InvalidRequestException(
					Constants.getString(mContext, 20007), 106,
					Constants.getString(mContext, 20001));
		}

		if ($aStrReceiptNumber.length() == 0) {
			throw new InvalidRequestException(
					Constants.getString(mContext, 20014), 107,
					Constants.getString(mContext, 20001));
		}
		if (mMswipeWisepadControllerResponseListener == null) {
			throw new InvalidRequestException(
					Constants.getString(mContext, 20002), 101,
					Constants.getString(mContext, 20001));
		}

		Constants.validateNetworkSource(mContext,networkSource);

		try {

			// The password is stored globally and read back from ApplicationData when t3 of mt1 is
			// built below.
			ApplicationData.mPassword = $aStrPassword;

			isPost = true;
			// t1 to t4, sent compressed inside the mt2 block
			String $mt3 = "<mt3><t1>" + ApplicationData.mImei + "</t1>";
			$mt3 += "<t2>" + $aStrEmail + "</t2>";
			$mt3 += "<t3>" + $aStrAmount + "</t3>";
			$mt3 += "<t4>" + $aStrCustomerMobile + "</t4>";
			$mt3 += "</mt3>";

			// The inner de document is written with &lt; and &gt; entities, so it travels as
			// escaped text inside p1 rather than as child elements of wm39; the compressed values
			// are appended as they are.
			StringBuffer sb = new StringBuffer(
					"<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">")
					.append("<soap12:Body>")
					.append("<wm39 xmlns=\"MSWIPEGATEWAY\"><p1>&lt;de&gt;")
					.append("&lt;mt1&gt;")
					.append("&lt;t1&gt;"
							+ Constants
									.compressMetaData($aStrReceiptNumber)
							+ "&lt;/t1&gt;")
					.append("&lt;t2&gt;"
							+ Constants.compressMetaData(AppPrefrences
									.getWebserviceVersion()) + "&lt;/t2&gt;")
					.append("&lt;t3&gt;"
							+ Constants
									.compressMetaData(ApplicationData.mPassword)
							+ "&lt;/t3&gt;")
					.append("&lt;/mt1&gt;")
					.append("&lt;mt2&gt;&lt;t1&gt;" + Constants.compressData($mt3, mContext) + "&lt;/t1&gt;&lt;/mt2&gt;")
					.append("&lt;/de&gt;</p1></wm39>")
					.append("</soap12:Body></soap12:Envelope>");

			// isSoap and mPostData are set just before start() so the request is fully configured
			// when it is sent.
			isSoap = true;
			mPostData = sb.toString();

			start();
		} catch (Exception e) {
			// Any failure while building or starting, including from compressData, is rethrown as
			// a DataDecryptionException with code 104 that carries the stack trace text; the
			// original exception type is not kept.
			e.printStackTrace();

			StringWriter stringWriter = new StringWriter();
			e.printStackTrace(new PrintWriter(stringWriter));
			DataDecryptionException dataException = (DataDecryptionException) new DataDecryptionException(
					Constants.getString(mContext, 20004),
					104,
					Constants.getString(mContext, 20001));
			dataException.setExceptionStackStrace(stringWriter.toString());
			throw dataException;

		}
	}

	@Override
	public void parse(String $unEncryptString, String $apiErrDesc,
			String $apiErrCode) {

		if (($apiErrCode != null) && ($apiErrCode.length() > 0)) {
			Constants.getString(mContext, 20037);
		}

		// A non-empty msg means failure. A non-empty apiErrDesc is passed through unchanged and no
		// parsing is attempted.
		String msg = $apiErrDesc;

		if ($apiErrDesc.length() == 0) {
			try {
				this.hashMember.clear();
				msg = this.processResendReceiptResponse($unEncryptString);

				if (msg.length() == 0) {
					String $TxMessage = hashMember.get("TxMessage");
					if ($TxMessage == null) {
						msg = Constants.getString(mContext, 20005);
					} else {
						// Clears the outer-stage keys so the inner document's ErrMsg and de are
						// the only ones validated.
						hashMember.clear();
						msg = this.processResentReceiptResMessage($TxMessage);
						if (msg.length() == 0) {
							msg = ValidateXmlResponseMessageResentReceipt();
						}
					}
				}
			} catch (final Exception exception) {
				// Prefers an ErrMsg already captured in hashMember, such as the text after a
				// "false" prefix, over the generic message 20040.
				String $errMsg = hashMember.get(XML_ERROR_MSG_TAG);
				if ($errMsg != null && $errMsg.length() > 0) {
					msg = $errMsg;
				} else {
					msg = Constants.getString(mContext, 20040);
				}
			}
		}

		// The callback is posted to the main looper, so the listener runs on the UI thread
		// whatever thread parse runs on.
		Handler handler = new Handler(mContext.getMainLooper());
		final ResendReceiptResponsedata resendReceiptResponsedata = new ResendReceiptResponsedata();
		if (msg.length() > 0) {
			resendReceiptResponsedata.setResponseStatus(false);
			resendReceiptResponsedata.setResponseFailureReason(msg);
		} else {
			resendReceiptResponsedata.setResponseStatus(true);
			resendReceiptResponsedata.setResponseSuccessMessage(Constants.getString(mContext, 20039));
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				ApplicationData.mIsProcessStarted = (false);
				ApplicationData.mProcessedEndTime = System.currentTimeMillis();
				mMswipeWisepadControllerResponseListener
						.onReponseData(resendReceiptResponsedata);
			}
		});

	}

	/**
	 * Decides the inner document: a missing de or an empty ErrMsg throws with code 103, a
	 * non-empty ErrMsg throws with code 100, and no ErrMsg returns "" (success). The exceptions
	 * reach parse's catch, which reports the stored ErrMsg if it is non-empty. Example: inner XML
	 * <de><ErrMsg>Card declined</ErrMsg></de> throws, and parse reports "Card declined".
	 */
	protected String ValidateXmlResponseMessageResentReceipt() throws Exception {
		String de = hashMember.get("de");
		if (de == null) {
			throw new InvalidResponseException(
					Constants.getString(mContext, 20005),
					103,
					Constants.getString(mContext, 20001));
		}

		String ErrMsg = hashMember.get("ErrMsg");
		if (ErrMsg != null && (ErrMsg.length() == 0)) {
			throw new InvalidResponseException(
					Constants.getString(mContext, 20005),
					103,
					Constants.getString(mContext, 20001));
		}

		if (ErrMsg != null && (ErrMsg.length() > 0)) {
			throw new InvalidResponseException(
					ErrMsg,
					100,
					Constants.getString(mContext, 20001));
		}

		if (ErrMsg != null) {
			if (ErrMsg.length() == 0) {
				return Constants.getString(mContext, 20005);
			}
			return ErrMsg;
		} else {
			return "";
		}
	}

	/**
	 * Walks the SOAP reply until it finds the first wm39Result element (matched
	 * case-insensitively) and reads its text. If no such element appears, it returns "" without
	 * adding TxMessage, and parse then reports 20005.
	 */
	protected String processResendReceiptResponse(String strXml)
			throws Exception {

		XmlPullParser xpp = null;
		int eventType = -1;
		try {
			xpp = Xml.newPullParser();

			xpp.setInput(new StringReader(strXml));

			boolean isEndDOC = false;

			eventType = xpp.getEventType();
			while (!isEndDOC) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagName = xpp.getName().trim();
					if ("wm39Result".equalsIgnoreCase(tagName)) {
						eventType = xpp.next();
						String textValue = "";
						if (eventType == XmlPullParser.TEXT) {
							textValue = xpp.getText();
						}

						// a response starting with "false" carries the error message after it
						StringBuffer outMsg = new StringBuffer();
						// Takes the first five characters only when the text has at least five, so
						// shorter text never matches "false". Example: "false:Invalid receipt"
						// yields "false", then substring(6) skips the separator and stores
						// "Invalid receipt" as ErrMsg before throwing with code 100.
						for (int i = 0; i < 5; i++) {
							if (textValue.length() < 5)
								break;
							outMsg.append(textValue.charAt(i));
						}
						if (outMsg.toString().equalsIgnoreCase("false")) {
							outMsg = new StringBuffer(textValue);
							String errMessage = outMsg.substring(6);
							hashMember.put(XML_ERROR_MSG_TAG, errMessage);
							throw new InvalidResponseException(errMessage,
									100,
									Constants.getString(mContext, 20001));
						}
						try {
							// Text without the "false" prefix is passed to extractData. A null
							// result is stored as "", and the scan ends. An extraction failure
							// becomes a DataDecryptionException with code 102.
							String _outMsg = Constants.extractData(textValue,mContext);
							hashMember.put("TxMessage", _outMsg == null ? ""
									: _outMsg);
							isEndDOC = true;
						} catch (Exception dataEx) {
							dataEx.printStackTrace();
							StringWriter stringWriter = new StringWriter();
							dataEx.printStackTrace(new PrintWriter(
									stringWriter));
							DataDecryptionException dataException = (DataDecryptionException) new DataDecryptionException(
									Constants.getString(mContext, 20003),
									102,
									Constants.getString(mContext, 20001));
							dataException.setExceptionStackStrace(stringWriter
									.toString());
							throw dataException;
						}
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					isEndDOC = true;
					break;
				}
				// Skips next() once END_DOCUMENT is reached, so the parser is not advanced past
				// the end.
				if (eventType != XmlPullParser.END_DOCUMENT)
					eventType = xpp.next();
			}

			return "";
		} catch (InvalidResponseException invalidResponseException) {
			invalidResponseException.printStackTrace();
			StringWriter stringWriter = new StringWriter();
			invalidResponseException.printStackTrace(new PrintWriter(
					stringWriter));
			invalidResponseException.setExceptionStackStrace(stringWriter
					.toString());
			throw invalidResponseException;
		} catch (Exception exception) {
			exception.printStackTrace();
			throw exception;
		}
	}

	/**
	 * Ignores everything until a de start tag, which is matched case-insensitively and recorded as
	 * "". After it, only ErrMsg and t1, matched case-sensitively, are stored: the text right after
	 * the tag, or "" for an empty element. A later element with the same name overwrites the
	 * earlier value.
	 */
	public String processResentReceiptResMessage(String strXml)
			throws Exception {

		XmlPullParser xpp = null;
		int eventType = -1;
		try {
			xpp = Xml.newPullParser();
			String tagName = "";
			String elements[] = { "ErrMsg", "t1" };
			xpp.setInput(new StringReader(strXml));

			boolean isDocumentStart = false;
			// Seeded with START_TAG only so the loop is entered; next() at the top reads the first
			// real event.
			eventType = XmlPullParser.START_TAG;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = xpp.next();
				if (XmlPullParser.START_TAG == eventType) {
					tagName = xpp.getName().trim();
					if (ResendReceiptController.XML_DOCUMENT_TAG.equalsIgnoreCase(tagName)) {
						isDocumentStart = true;
						hashMember.put(ResendReceiptController.XML_DOCUMENT_TAG,
								"");
						continue;
					}

					if (isDocumentStart) {
						String pElement = xpp.getName().toString();

						for (int i = 0; i < elements.length; i++) {
							if (elements[i].equals(pElement)) {
								eventType = xpp.next();
								if (eventType == XmlPullParser.TEXT) {
									String pValue = xpp.getText();
									hashMember.put(pElement, pValue == null ? ""
											: pValue);
								} else if (eventType == XmlPullParser.END_TAG) {
									hashMember.put(pElement, "");
								}
								break;
							}
						}
					}
				}

			}

			return "";
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (Exception exception) {
			exception.printStackTrace();
			throw exception;
		}
	}

}
