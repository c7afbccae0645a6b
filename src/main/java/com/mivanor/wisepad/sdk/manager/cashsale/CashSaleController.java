/*
 * Sends cash and cheque sale requests as XML envelopes through the inherited network manager, then
 * turns the reply into a CashSaleResponseData for the registered listener. Each *Trx method checks
 * the credentials and the listener, then either builds an inner <zz> payload or takes one from the
 * caller. It wraps that payload with user, service version and password metadata and hands it to
 * processNetworkRequest. The reply comes in through the parse override, which runs
 * processCashSale, processCashSaleResMessage (with processReceiptData inside it) and
 * ValidateXmlResponseMessage in that order. Those steps share the hashMember map and the
 * mReceiptData field, and the result is posted to the main thread before the listener is called.
 */
package com.mivanor.wisepad.sdk.manager.cashsale;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkWebSocketManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.exceptions.DataDecryptionException;
import com.mivanor.wisepad.sdk.exceptions.InvalidRequestException;
import com.mivanor.wisepad.sdk.exceptions.InvalidResponseException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class CashSaleController extends NetworkWebSocketManager {

	public static final String log_tab = "CashSaleController=>";
	/**
	 * Shared scratch map for the parse steps. It first holds TxMessage, then is cleared and
	 * refilled with response tag texts (zz, ErrMsg, a to g, receiptdata), which parse reads to
	 * build the result.
	 */
	public HashMap<String, String> hashMember;
	Context mContext = null;
	/**
	 * Set only by processReceiptData when a closing g tag is reached. parse resets it to null
	 * before each reply, so a reply without a receipt reports null.
	 */
	ReceiptData mReceiptData = null;
	/**
	 * Amount from the last CashSaleTrx or BankSaleTrx call, echoed as trxAmount in a successful
	 * response. The ForApps methods never set it, so those responses carry the previous value, or
	 * "" if there was none.
	 */
	String mAmount = "";
	private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;

	/**
	 * The listener may be null here; it is only checked when a transaction starts.
	 */
	public CashSaleController(Context context,
							  MSWisepadControllerResponseListener wisepadControllerResponseListener) {
		super(context);
		hashMember = new HashMap<String, String>();
		mContext = context;
		mMswipeWisepadControllerResponseListener = wisepadControllerResponseListener;
	}

	public void CashSaleTrx(String userId, String password, String mid,
			String tid, String voucherNo, String amount, String invoiceNo,
			String remarks, String fieldM, String fieldN, String fieldO,
			String fieldP, String fieldQ, String fieldR, String fieldS,
			String fieldT, String fieldU, String fieldV, MSWisepadController.NETWORK_SOURCE source)
			throws Exception {

		// These checks sit before the try block, so their InvalidRequestExceptions reach the
		// caller unchanged instead of being rewrapped as code 104. A null password or userId fails
		// at these length() calls with a NullPointerException.
		if (password.length() == 0) {
			InvalidRequestException ex = new InvalidRequestException(
					Constants.getString(mContext, 20007),
					106,
					Constants.getString(mContext, 20001));
			throw ex;
		}

		if (userId.length() == 0) {
			InvalidRequestException ex = new InvalidRequestException(
					Constants.getString(mContext, 20014),
					107,
					Constants.getString(mContext, 20001));
			throw ex;
		}

		if (mMswipeWisepadControllerResponseListener == null) {
			InvalidRequestException ex = new InvalidRequestException(
					Constants.getString(mContext, 20002),
					101,
					Constants.getString(mContext, 20001));
			throw ex;
		}
		
		// This is also outside the try, so anything it throws escapes without being wrapped.
		Constants.validateNetworkSource(mContext, source);

		try {
			// The password is stored in the static ApplicationData field and then read back for
			// the envelope, so other code that reads that field sees this value afterwards.
			ApplicationData.mPassword = password;
			// Kept so that parse can report the requested amount, because the reply fields used on
			// success do not include it.
			mAmount = amount;
			
			String data = "";
			// Cash sale payload
			data = "<zz>" + "<a>" + ApplicationData.mImei + "</a>";
			data = data + "<b>" + xmlText(mid) + "</b>";
			data = data + "<c>" + xmlText(tid) + "</c>";
			data = data + "<d>" + xmlText(voucherNo) + "</d>";
			data = data + "<e>" + xmlText(amount) + "</e>";
			data = data + "<f>" + xmlText(invoiceNo) + "</f>";
			// Fixed tender marker. The h, i and j slots stay empty for cash; BankSaleTrx fills h
			// and i with cheque data.
			data = data + "<g>" + "Cash" + "</g>";
			data = data + "<h>" + "" + "</h>";
			data = data + "<i>" + "" + "</i>";
			data = data + "<j>" + "" + "</j>";
			data = data + "<k>" + "N" + "</k>"; 
			data = data + "<m>" + xmlText(fieldM) + "</m>";
			data = data + "<n>" + xmlText(fieldN) + "</n>";
			data = data + "<o>" + xmlText(fieldO) + "</o>";
			data = data + "<p>" + xmlText(fieldP) + "</p>";
			data = data + "<q>" + xmlText(fieldQ) + "</q>";
			data = data + "<r>" + xmlText(fieldR) + "</r>";
			data = data + "<s>" + xmlText(fieldS) + "</s>";
			data = data + "<t>" + xmlText(fieldT) + "</t>";
			data = data + "<u>" + xmlText(fieldU) + "</u>";
			data = data + "<v>" + xmlText(fieldV) + "</v>";

			// The w tag is added only for non-empty remarks. A null remarks throws inside the try
			// and so surfaces as code 104.
			if(remarks.length() >0)
			data = data + "<w>" + xmlText(remarks) + "</w>";
			
			data += "</zz>";
	
			// Envelope layout: <d
			// act="wm4"><a><b>user</b><c>version</c><d>password</d></a><b><c>payload</c></b></d>.
			// Each metadata value goes through compressMetaData, and the whole payload goes
			// through compressData.
			String requestXML = "<d act=\"wm4\"><a>";
			requestXML = requestXML + "<b>"
					+ Constants.compressMetaData(userId) + "</b>";
			requestXML = requestXML + "<c>"
					+ Constants.compressMetaData(AppPrefrences
							.getWebserviceVersion()) + "</c>";
			requestXML = requestXML + "<d>"
					+ Constants.compressMetaData((ApplicationData.mPassword)) + "</d>";
			requestXML = requestXML + "</a>";
			
			// The payload is converted only once the closing </zz> has been added, so it is always
			// handled as one complete document.
			data = Constants.compressData(data, mContext);

			requestXML = requestXML + "<b><c>" + data + "</c></b>";

			requestXML = requestXML + "</d>";

			processNetworkRequest(requestXML);
	        
		} catch (Exception ex) {
			ex.printStackTrace();
			StringWriter errors = new StringWriter();
			ex.printStackTrace(new PrintWriter(errors));

			DataDecryptionException e = new DataDecryptionException(
					Constants.getString(mContext, 20004),
					104,
					Constants.getString(mContext, 20001));
			e.setExceptionStackStrace(errors.toString());
			throw e;
		}
	}
	
	/**
	 * Same flow as CashSaleTrx, except the tender marker is "Cheque" and tags h and i carry the
	 * cheque date and cheque number.
	 */
	public void BankSaleTrx(String userId, String password, String mid,
			String tid, String voucherNo, String amount, String invoiceNo,
			String chequeDate, String chequeNo, String remarks, String fieldM, String fieldN, String fieldO,
			String fieldP, String fieldQ, String fieldR, String fieldS,
			String fieldT, String fieldU, String fieldV, MSWisepadController.NETWORK_SOURCE source)
			throws Exception {

		if (password.length() == 0) {
			InvalidRequestException ex = new InvalidRequestException(
					Constants.getString(mContext, 20007),
					106,
					Constants.getString(mContext, 20001));
			throw ex;
		}

		if (userId.length() == 0) {
			InvalidRequestException ex = new InvalidRequestException(
					Constants.getString(mContext, 20014),
					107,
					Constants.getString(mContext, 20001));
			throw ex;
		}

		if (mMswipeWisepadControllerResponseListener == null) {
			InvalidRequestException ex = new InvalidRequestException(
					Constants.getString(mContext, 20002),
					101,
					Constants.getString(mContext, 20001));
			throw ex;
		}
		
		Constants.validateNetworkSource(mContext, source);

		try {
			ApplicationData.mPassword = password;
			mAmount = amount;
			
			String data = "";
			// Cheque sale payload
			data = "<zz>" + "<a>" + ApplicationData.mImei + "</a>";
			data = data + "<b>" + xmlText(mid) + "</b>";
			data = data + "<c>" + xmlText(tid) + "</c>";
			data = data + "<d>" + xmlText(voucherNo) + "</d>";
			data = data + "<e>" + xmlText(amount) + "</e>";
			data = data + "<f>" + xmlText(invoiceNo) + "</f>";
			data = data + "<g>" + "Cheque" + "</g>";
			data = data + "<h>" + xmlText(chequeDate) + "</h>";
			data = data + "<i>" + xmlText(chequeNo) + "</i>";
			data = data + "<j>" + "" + "</j>";
			data = data + "<k>" + "N" + "</k>"; 
			data = data + "<m>" + xmlText(fieldM) + "</m>";
			data = data + "<n>" + xmlText(fieldN) + "</n>";
			data = data + "<o>" + xmlText(fieldO) + "</o>";
			data = data + "<p>" + xmlText(fieldP) + "</p>";
			data = data + "<q>" + xmlText(fieldQ) + "</q>";
			data = data + "<r>" + xmlText(fieldR) + "</r>";
			data = data + "<s>" + xmlText(fieldS) + "</s>";
			data = data + "<t>" + xmlText(fieldT) + "</t>";
			data = data + "<u>" + xmlText(fieldU) + "</u>";
			data = data + "<v>" + xmlText(fieldV) + "</v>";

			if(remarks.length() >0)
			data = data + "<w>" + xmlText(remarks) + "</w>";
			
			data += "</zz>";
	
			String requestXML = "<d act=\"wm4\"><a>";
			requestXML = requestXML + "<b>"
					+ Constants.compressMetaData(userId) + "</b>";
			requestXML = requestXML + "<c>"
					+ Constants.compressMetaData(AppPrefrences
							.getWebserviceVersion()) + "</c>";
			requestXML = requestXML + "<d>"
					+ Constants.compressMetaData((ApplicationData.mPassword)) + "</d>";
			requestXML = requestXML + "</a>";
			
			data = Constants.compressData(data, mContext);

			requestXML = requestXML + "<b><c>" + data + "</c></b>";

			requestXML = requestXML + "</d>";

			processNetworkRequest(requestXML);
	        
		} catch (Exception ex) {
			ex.printStackTrace();
			StringWriter errors = new StringWriter();
			ex.printStackTrace(new PrintWriter(errors));

			DataDecryptionException e = new DataDecryptionException(
					Constants.getString(mContext, 20004),
					104,
					Constants.getString(mContext, 20001));
			e.setExceptionStackStrace(errors.toString());
			throw e;
		}
	}

	/**
	 * The caller supplies the whole inner payload, and only the envelope is built here. mAmount is
	 * not updated, so a successful response reports the amount from an earlier call.
	 */
	public void CashSaleTrxForApps(String userId, String password,
			String WorkingKey, String data, MSWisepadController.NETWORK_SOURCE source) throws Exception {
		if (password.length() == 0) {
			InvalidRequestException ex = new InvalidRequestException(
					Constants.getString(mContext, 20007),
					106,
					Constants.getString(mContext, 20001));
			throw ex;
		}

		if (userId.length() == 0) {
			InvalidRequestException ex = new InvalidRequestException(
					Constants.getString(mContext, 20014),
					107,
					Constants.getString(mContext, 20001));
			throw ex;
		}

		if (mMswipeWisepadControllerResponseListener == null) {
			InvalidRequestException ex = new InvalidRequestException(
					Constants.getString(mContext, 20002),
					101,
					Constants.getString(mContext, 20001));
			throw ex;
		}
		
		
		Constants.validateNetworkSource(mContext, source);

		try {
			ApplicationData.mPassword = password;
			String requestXML = "<d act=\"wm4\"><a>";
			requestXML = requestXML + "<b>"
					+ Constants.compressMetaData(userId) + "</b>";
			requestXML = requestXML + "<c>"
					+ Constants.compressMetaData(AppPrefrences
							.getWebserviceVersion()) + "</c>";
			requestXML = requestXML + "<d>"
					+ Constants.compressMetaData((ApplicationData.mPassword)) + "</d>";
			requestXML = requestXML + "</a>";

			data = Constants.compressData(data, mContext);

			requestXML = requestXML + "<b><c>" + data + "</c></b>";

			requestXML = requestXML + "</d>";

			processNetworkRequest(requestXML);

		} catch (Exception ex) {
			ex.printStackTrace();
			StringWriter errors = new StringWriter();
			ex.printStackTrace(new PrintWriter(errors));

			DataDecryptionException e = new DataDecryptionException(
					Constants.getString(mContext, 20004),
					104,
					Constants.getString(mContext, 20001));
			e.setExceptionStackStrace(errors.toString());
			throw e;
		}
	}
	
	/**
	 * Body is identical to CashSaleTrxForApps; only the caller's payload decides the tender type.
	 */
	public void BankSaleTrxForApps(String userId, String password,
			String WorkingKey, String data, MSWisepadController.NETWORK_SOURCE source) throws Exception {
		if (password.length() == 0) {
			InvalidRequestException ex = new InvalidRequestException(
					Constants.getString(mContext, 20007),
					106,
					Constants.getString(mContext, 20001));
			throw ex;
		}

		if (userId.length() == 0) {
			InvalidRequestException ex = new InvalidRequestException(
					Constants.getString(mContext, 20014),
					107,
					Constants.getString(mContext, 20001));
			throw ex;
		}

		if (mMswipeWisepadControllerResponseListener == null) {
			InvalidRequestException ex = new InvalidRequestException(
					Constants.getString(mContext, 20002),
					101,
					Constants.getString(mContext, 20001));
			throw ex;
		}
		
		
		Constants.validateNetworkSource(mContext, source);

		try {
			ApplicationData.mPassword = password;
			String requestXML = "<d act=\"wm4\"><a>";
			requestXML = requestXML + "<b>"
					+ Constants.compressMetaData(userId) + "</b>";
			requestXML = requestXML + "<c>"
					+ Constants.compressMetaData(AppPrefrences
							.getWebserviceVersion()) + "</c>";
			requestXML = requestXML + "<d>"
					+ Constants.compressMetaData((ApplicationData.mPassword)) + "</d>";
			requestXML = requestXML + "</a>";

			data = Constants.compressData(data, mContext);

			requestXML = requestXML + "<b><c>" + data + "</c></b>";

			requestXML = requestXML + "</d>";

			processNetworkRequest(requestXML);

		} catch (Exception ex) {
			ex.printStackTrace();
			StringWriter errors = new StringWriter();
			ex.printStackTrace(new PrintWriter(errors));

			DataDecryptionException e = new DataDecryptionException(
					Constants.getString(mContext, 20004),
					104,
					Constants.getString(mContext, 20001));
			e.setExceptionStackStrace(errors.toString());
			throw e;
		}
	}

	@Override
	public void parse(String val, String message, String errorCode) {
	
		// The base class handling runs first, before any field of this class is reset.
		super.parse(val, message, errorCode);
		
		String errorNo = errorCode;
		String errorMessage = message;
		
		String errorString = "";
		// A non-empty errorCode marks a network-level failure: errorNo keeps that code and
		// errorString gets a fixed resource text. Otherwise errorNo becomes "0", which the failure
		// branch later parses as 0.
		if(errorCode != null && errorCode.length() > 0){
			// validates that the network error code is numeric
			Integer.parseInt(errorCode);
			errorString = Constants.getString(mContext, 20037);
		}
		else
			errorNo = "0";
		
	
		// The reply body is parsed only when no message came with it; otherwise that message
		// becomes the failure reason as it is.
		if (errorMessage.length() == 0) {

			
			try {
				// Both are reset so that nothing from an earlier reply leaks into this result.
				hashMember.clear();
				mReceiptData = null;
				errorMessage = processCashSale(val);
				if (errorMessage.length() == 0) {

					String TxMessage = hashMember.get("TxMessage");
					if (TxMessage == null) {
						errorMessage = Constants.getString(mContext, 20005);
					} else {
						// Cleared again so that only tags from the inner message remain; the
						// TxMessage entry is dropped.
						hashMember.clear();
						errorMessage = processCashSaleResMessage(TxMessage);
						if (errorMessage.length() == 0) {
							errorMessage = ValidateXmlResponseMessage();
						}
					}
				}
			} catch (InvalidResponseException e) {
				// Typed exceptions keep their own number, code and message in the response.
				errorNo = "" + e.getErrorNo();
				errorString = e.getErrorCode();
				errorMessage = e.getMessage();
			} catch (DataDecryptionException e) {
				errorNo = "" + e.getErrorNo();
				errorString = e.getErrorCode();
				errorMessage = e.getMessage();
			} catch (Exception e) {
				// Any other exception is reported as number 101 with fixed resource texts.
				errorNo = "101";
				errorString = Constants.getString(mContext, 20026);
				errorMessage = Constants.getString(mContext, 20032);
			}
			
		}

		// The handler targets the main looper, so the listener runs on the UI thread even when
		// parse is called from a network thread.
		Handler mHandler = new Handler(mContext.getMainLooper());
		final CashSaleResponseData responseData = new CashSaleResponseData();
		// A non-empty message means failure. For example, a parse error with no network code gives
		// errorNo "0", and the response then reports error number 0.
		if (errorMessage.length() > 0) {
			responseData.setResponseStatus(false);
			responseData.setResponseFailureReason(errorMessage);
			responseData.setErrorCode(errorString);

			if (errorNo != null && errorNo.length() > 0) {
				responseData.setErrorNo(Integer.parseInt(errorNo));
			}
		} else {
			responseData.setResponseStatus(true);
			responseData.setTrxAmount (mAmount);
			// Keys a to e come from processCashSaleResMessage and map to invoice, MID, TID,
			// voucher and date. A missing key becomes "".
			responseData.setInvoiceNo(hashMember.get("a") == null ? "" : hashMember.get("a"));
			responseData.setMID(hashMember.get("b") == null ? "" : hashMember.get("b"));
			responseData.setTID(hashMember.get("c") == null ? "" : hashMember.get("c"));
			responseData.setVoucherNo(hashMember.get("d") == null ? "" : hashMember.get("d"));
			responseData.setDate(hashMember.get("e") == null ? "" : hashMember.get("e"));
			responseData.setReceiptData(mReceiptData);
		}


		Runnable mRunnable = new Runnable() {
            @Override
            public void run() {

				// The global in-progress flag and end time change on the main thread right before
				// the callback, so they are updated at the moment the listener sees the result.
				ApplicationData.mIsProcessStarted = false;
				ApplicationData.mProcessedEndTime = System.currentTimeMillis();
				mMswipeWisepadControllerResponseListener.onReponseData(responseData);
            }
        };
        mHandler.post(mRunnable);
        

	}
	
	/**
	 * Returns the failure text for the parsed reply: a missing zz or an empty ErrMsg gives
	 * resource 20005, a non-empty ErrMsg is returned as it is, and "" means success.
	 */
	public String ValidateXmlResponseMessage(){
		
		String zz = hashMember.get("zz");
		if(zz == null){
			return Constants.getString(mContext, 20005);
		}
		
		String ErrMsg = hashMember.get("ErrMsg");
		
		if(ErrMsg != null){
			if(ErrMsg.length() ==0)
				return Constants.getString(mContext, 20005);
			else
				return ErrMsg;
		}
		
		return "";
	}

	
	/**
	 * Splits the raw reply. A leading "false" marks a server-side failure whose text follows; any
	 * other reply is passed to Constants.extractData and its result is stored under TxMessage.
	 */
	public String processCashSale(String s) throws Exception {
		String retVal = "";
		try {
			try {
				int count = 0;
				StringBuffer mStringBuffer = new StringBuffer();
				int maxError = 5;

				// When s has fewer than five characters the buffer stays empty, so the reply goes
				// down the extract path.
				while ((count < maxError) && (s.length() >= 5)) {
					mStringBuffer.append(s.charAt(count));

					count++;
				}
				if (mStringBuffer.toString().equalsIgnoreCase("false")) {
					// The text starts after index 5, so one character after "false" is skipped;
					// for example, "false,Bad user" yields "Bad user".
					String resMessage = s.substring(6);
					retVal = resMessage;
				} else {
					try {
						String TxMessage = Constants
								.extractData(s, mContext);
						hashMember.put("TxMessage",
								TxMessage == null ? "" : TxMessage);
					} catch (Exception e) {
						// An extract failure becomes a returned message, not an exception, so
						// parse reports it as an ordinary failure.
						retVal = Constants.getString(mContext, 20003);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			return retVal;
		} finally {
		}
	}

	/**
	 * Walks the inner reply with a pull parser and copies the text of the known tags inside zz
	 * into hashMember. After an f or g tag it switches to a mode where a later g tag triggers
	 * receipt parsing.
	 */
	public String processCashSaleResMessage(String resMessage)
			throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		String tagList[] = { "ErrMsg", "a", "b", "c", "d", "e", "f", "g" };
		
		boolean insideData = false;
		boolean breakstatus = false;
		try {
			String errMessage = "";

			try {
				parser.setInput(new StringReader(resMessage));

				// START_TAG is only a starting value that lets the loop begin; the first real
				// event comes from parser.next().
				int eventType = XmlPullParser.START_TAG;
				String eltName = null;

				while (eventType != XmlPullParser.END_DOCUMENT) {
					eventType = parser.next();
					switch (eventType) {
					case XmlPullParser.START_TAG:
						// Recording zz lets ValidateXmlResponseMessage tell a well-formed reply
						// from one without the wrapper; tags before zz are ignored.
						if ("zz".equalsIgnoreCase(parser.getName().trim())) {
							hashMember.put("zz", "");
							insideData = true;
						} else if (insideData == true) {
							eltName = parser.getName().toString();
							if (breakstatus == false) {
								for (int i = 0; i < tagList.length; i++) {
									String tag = tagList[i];
									// Tag names match exactly, with case. The value is the event
									// right after the start tag: text is stored, an immediate end
									// tag stores "", and a child start tag is consumed here
									// without being recorded.
									if (tag.equals(eltName)) {
										// After f or g, only g tags are handled, through the
										// branch below. A receipt is therefore parsed for a g that
										// follows an earlier f or g.
										if(eltName.equalsIgnoreCase("f") || eltName.equalsIgnoreCase("g"))
											breakstatus = true;
										eventType = parser.next();
										if (eventType == XmlPullParser.TEXT) {
											hashMember.put(eltName,
													parser.getText() == null ? ""
															: parser.getText());

										} else if (eventType == XmlPullParser.END_TAG) {
											hashMember.put(eltName, "");
										}
									} 
								}
							} else {
								if (eltName.equalsIgnoreCase("g")) {

									 try {
											
											// Slices the raw string from the first "<g>" to the
											// end of the first "</g>"; for example,
											// "<zz><f>1</f><g><TID>7</TID></g></zz>" yields
											// "<g><TID>7</TID></g>". Any failure here is dropped
											// and mReceiptData stays as it was.
											String strReceiptData = resMessage.subSequence(resMessage.indexOf("<g>"), resMessage.indexOf("</g>")+"</g>".length()) + "";
											hashMember.put("receiptdata", strReceiptData);
											processReceiptData(strReceiptData);
										
										}
										catch (Exception e){
											
										}
										// After the receipt is handled, the g tag's own immediate
										// text is stored, as in the main branch.
										eventType = parser.next();
										if (eventType == XmlPullParser.TEXT) {
											hashMember.put(eltName,
													parser.getText() == null ? ""
															: parser.getText());

										} else if (eventType == XmlPullParser.END_TAG) {
											hashMember.put(eltName, "");
										}
									
								}

							}
						}
						break;

					default:
						break;
					}

				}

				// errMessage is never reassigned, so a normal pass returns "". Failures reach
				// parse as exceptions or as an ErrMsg entry in the map.
				return errMessage;

			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

		} finally {
		}

	}
	
	/**
	 * Fills a ReceiptData from the children of a g element and publishes it to mReceiptData when
	 * the g closes, then stops reading. Always returns "".
	 */
	public String processReceiptData(String resMessage)
			throws Exception {
		XmlPullParser parser = Xml.newPullParser();


		try {
			boolean isCompleted = false;
			try {
				parser.setInput(new StringReader(resMessage));
				// Unlike processCashSaleResMessage, this loop starts from the current event and
				// advances at the bottom of each pass.
				int eventType = parser.getEventType();
				ReceiptData mReceiptData1 = null;
				boolean insideReceiptTag = false;
				while (isCompleted == false && eventType != XmlPullParser.END_DOCUMENT) {

					switch (eventType) {
					case XmlPullParser.START_TAG:

						String tagName = parser.getName().toString();
						// A g start creates a fresh ReceiptData. Only tags seen after it are read,
						// matched without case, and unknown tags are ignored.
						if (tagName.equalsIgnoreCase("g")) {
							mReceiptData1 = new ReceiptData();
							insideReceiptTag = true;
						} else if (insideReceiptTag == true) {
							if (tagName.equalsIgnoreCase("MERCHANTNAME")) {
								// nextText reads a text-only element and leaves the parser on its
								// end tag; a child element inside throws, and that aborts the
								// whole receipt.
								mReceiptData1.merchantName = parser.nextText();

							} else if (tagName.equalsIgnoreCase("MERCHANTADDRESS")) {
								// Html.fromHtml turns markup and entities into plain text; for
								// example, "A &amp; B" becomes "A & B".
								mReceiptData1.merchantAdd = Html.fromHtml(parser.nextText()).toString();

							} else if (tagName.equalsIgnoreCase("DATETIME")) {
								mReceiptData1.dateTime = parser.nextText();

							} else if (tagName.equalsIgnoreCase("MID")) {
								mReceiptData1.mId = parser.nextText();

							} else if (tagName.equalsIgnoreCase("TID")) {
								mReceiptData1.tId = parser.nextText();

							} else if (tagName.equalsIgnoreCase("VOUCHERNO")) {
								mReceiptData1.voucherNo = parser.nextText();

							} else if (tagName.equalsIgnoreCase("INVOICENO") || tagName.equalsIgnoreCase("PrismInvoiceNo")) {
								mReceiptData1.invoiceNo = parser.nextText();

							} else if (tagName.equalsIgnoreCase("REFNO") || tagName.equalsIgnoreCase("MerInvoiceNo")) {
								mReceiptData1.refNo = parser.nextText();

							} else if (tagName.equalsIgnoreCase("TXTYPE")) {
								mReceiptData1.trxType = parser.nextText();

							} else if (tagName.equalsIgnoreCase("CURRENCY")) {
								mReceiptData1.currency = parser.nextText();

							} else if (tagName.equalsIgnoreCase("TOTALAMOUNT")) {
								mReceiptData1.totalAmount = parser.nextText();

							} else if (tagName.equalsIgnoreCase("APPVERSION") || tagName.equalsIgnoreCase("VersionNo")) {
								mReceiptData1.appVersion = parser.nextText();

							} else if (tagName.equalsIgnoreCase("TRXDATE")) {
								mReceiptData1.trxDate = parser.nextText();
								// TRXDATE also overwrites dateTime, so whichever of DATETIME or
								// TRXDATE appears later wins.
								mReceiptData1.dateTime = mReceiptData1.trxDate;

							} else if (tagName.equalsIgnoreCase("TRXIMGDATE")) {
								mReceiptData1.trxImgDate = parser.nextText();

							} else if (tagName.equalsIgnoreCase("CHEQUEDATE")) {
								mReceiptData1.chequeDate = parser.nextText();

							} else if (tagName.equalsIgnoreCase("CHEQUENO")) {
								mReceiptData1.chequeNo = parser.nextText();
							}



						}

						break;
					case XmlPullParser.END_TAG:
						// Only a closing g publishes the receipt. Without one, mReceiptData keeps
						// its earlier value, which parse has set to null.
						if (parser.getName().equalsIgnoreCase("g")) {
							mReceiptData =  new ReceiptData();
							mReceiptData = mReceiptData1;
							mReceiptData1 = null;
							insideReceiptTag = true;
							isCompleted = true;
						}
						break;
					default:
						break;

					}
					eventType = parser.next();
				}

			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		} finally {

		}
		return "";

	}

	/**
	 * Escapes markup characters; for example, "1<2" becomes "1&lt;2". A null value passes through,
	 * and string concatenation then writes it as the text "null".
	 */
	private static String xmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * Keeps only the ASCII digits 0 to 9; for example, "Rs 1,250.00" becomes "125000". An empty
	 * input gives "", and a null input throws.
	 */
	String removeAlphaChars(String mString){
		String newString = "";
		for(int i=0;i<mString.length();i++){
			if(mString.charAt(i)>='0' && mString.charAt(i)<='9')
				newString += mString.charAt(i);
		}
		return newString;
	}

}
