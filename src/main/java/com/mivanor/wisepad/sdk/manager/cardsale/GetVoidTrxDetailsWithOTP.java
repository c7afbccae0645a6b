package com.mivanor.wisepad.sdk.manager.cardsale;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkWebSocketManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.OTPResponseData;
import com.mivanor.wisepad.sdk.data.TransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.exceptions.DataDecryptionException;
import com.mivanor.wisepad.sdk.exceptions.InvalidRequestException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;
import com.mivanor.wisepad.sdk.util.Logs;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class fetches the details of a void, refund or pre-auth transaction and,
 * when they are valid, requests an OTP for it.
 */
public class GetVoidTrxDetailsWithOTP extends NetworkWebSocketManager {
	// Response XML tag
	public static final String XML_ROW_TAG = "";
	public static final String XML_ERROR_TAG = "";
	public static final String XML_DOCUMENT_TAG = "zz";
	public static final String XML_ERROR_MSG_TAG = "ErrMsg";
	
	private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;
	private Context mContext = null;
	private HashMap<String,String> hashMember = new HashMap<String,String>();
	private boolean isOTPService = false;
	private String mReferenceId = "";
	private TRX_TYPE aTrxType;
	
	/**
	 * This enum holds the type of transaction whose details are requested.
	 */
	public enum TRX_TYPE {
		TRX_VOID,
		TRX_REFUND,
		TRX_PREAUTH	
	}
	
	
	TransactionDetailsResponseData transactionDetailsResponseData;
	
	public GetVoidTrxDetailsWithOTP(final Context context,final 
			MSWisepadControllerResponseListener mswipeDevicePasscode) {
		super(context);
		this.mContext = context;
		this.mMswipeWisepadControllerResponseListener = mswipeDevicePasscode;
	}
	
	/**
	 * method will be used to verify the valid void transaction data.
	 * 
	 * @param referenceId
	 * @param cardPin
	 * @param network_source network source of the request
	 * @param aTrxType type of the transaction
	 */
	public void getVoidTxrDetails(String referenceId,String cardPin,String aTrace,String aMIDREC,String aAuthCode,
			String aAmount,MSWisepadController.NETWORK_SOURCE network_source,TRX_TYPE aTrxType)
			throws Exception {
		isOTPService = false;
		// The checks run in a fixed order (card pin, then reference id, then listener), so only
		// the first failing one is reported.
		if (cardPin.length() == 0) {
			throw new InvalidRequestException(Constants.getString(mContext,
					20007),
					106,
					Constants.getString(mContext,
							20001));
		}else if (referenceId.length() == 0) {
			throw new InvalidRequestException(Constants.getString(mContext,
					20014),
					107,
					Constants.getString(mContext,
							20001));
		} else if (null == mMswipeWisepadControllerResponseListener) {
			throw new InvalidRequestException(Constants.getString(mContext,
					20002),
					101,
					Constants.getString(mContext,
							20001));
		}
		
		this.aTrxType = aTrxType;
		
		// Validate the http source
		Constants.validateNetworkSource(mContext, network_source);

		
		try {
			mReferenceId = referenceId;
			// This is kept globally because parse later passes it to the OTP request.
			ApplicationData.mPassword = cardPin;
			
			
			
			/* Build the transaction details payload */
			StringBuffer sendMessage = new StringBuffer();
			
			sendMessage.append("<zz><a>" +ApplicationData.mImei+"</a>");
			
			sendMessage.append("<b>" +aAuthCode+"</b>");
			sendMessage.append("<c>" +aMIDREC+"</c>");
			sendMessage.append("<d>" +aTrace+"</d>");
			// The amount element is sent only when non-empty.
			if (aAmount != null && aAmount.length() > 0) {
				sendMessage.append("<e>" +aAmount+"</e>");
			}
			
			
			sendMessage.append("</zz>");
			
			// initialize the String buffer.
			StringBuffer buffer = new StringBuffer();
			
			// Create the request data
			if (aTrxType == TRX_TYPE.TRX_VOID) {
				if (ApplicationData.mAppIntegrationType ==  ApplicationData.AppIntegrationType.APP && ApplicationData.mSDKIntegrationType == ApplicationData.SDKIntegrationType.MSWIPE	) {
					buffer.append("<d act=\"wm146\"><a>");					
				}else{
					buffer.append("<d act=\"wm17\"><a>");					
				}
			}
			else if (aTrxType == TRX_TYPE.TRX_PREAUTH) {
				buffer.append("<d act=\"wm56\"><a>");
			}
			else if (aTrxType == TRX_TYPE.TRX_REFUND) {
				buffer.append("<d act=\"wm59\"><a>");
			}
			
			buffer.append("<b>" + Constants.compressMetaData(mReferenceId) + "</b>");
			buffer.append("<c>" + Constants.compressMetaData(AppPrefrences.getWebserviceVersion()) + "</c>");		
			buffer.append("<d>" + Constants.compressMetaData(ApplicationData.mPassword) + "</d>");
			buffer.append("</a>");
			buffer.append("<b><c>" + Constants.compressData(sendMessage.toString(),mContext) + "</c></b>");
			buffer.append("</d>");
			
			
			// Send the request to Network
			processNetworkRequest(buffer.toString());
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			DataDecryptionException exception = new DataDecryptionException(
					Constants
							.getString(mContext,
									20004),
					104,
					Constants.getString(mContext,
							20001));
			exception.setExceptionStackStrace(stackTrace.toString());
			throw exception;
		}
	}
	
	/**
	 * This method will be called when request processing been finished or when
	 * ever any error occurred while communicating with mSwipe servers.
	 * 
	 * @param reponseData Response data from servers.
	 * @param aFailreason empty if the request succeeded, else the reason of the failure.
	 * @param aResponseStatus
	 */
	@Override
	public void parse(String reponseData, String aFailreason, String aResponseStatus) {
		// Each stage below returns an empty string on success and a message on failure. Only when
		// every stage is empty does the flow go on to request an OTP; otherwise the message is
		// delivered as a failed response.
		boolean aStatus = false;
		if (aFailreason.length() == 0) {
			String responseFailureReason = "";
			try
			{
				// The map is cleared twice. The first pass holds only "TxMessage". The second
				// clear drops that entry so that the map ends up holding just the child tags of
				// the inner document.
				hashMember.clear();
				responseFailureReason = processGetVoidXmlResponse(reponseData);
				if (responseFailureReason.length() == 0) {
					String txData = hashMember.get("TxMessage");
					if (txData == null) {
						responseFailureReason  = Constants.getString(mContext,20005);
					} else {
						hashMember.clear();
						responseFailureReason  = processGetVoidResponseData(txData);
						if (responseFailureReason.length() == 0 ) {
							responseFailureReason = ValidateXmlResponseMessage();
						}
					}
				} 
				aFailreason = responseFailureReason;
			}
			catch(Exception e)
			{
				aFailreason = responseFailureReason;
				// For a void, any parsing exception is reported with a fixed message instead of
				// the stage's reason.
				if (aTrxType == TRX_TYPE.TRX_VOID) {
					aFailreason = Constants.getString(mContext,20023);
				} else if (aFailreason.length() == 0) {
					aFailreason = Constants.getString(mContext,20005);
				}
			}
		}

		// The callback is posted to the main looper, so the listener always runs on the UI thread.
		final Handler handler = new Handler(mContext.getMainLooper());
		transactionDetailsResponseData = new TransactionDetailsResponseData();
		if (aFailreason.length() > 0) {
			transactionDetailsResponseData.setResponseStatus(aStatus);
			transactionDetailsResponseData.setResponseFailureReason(aFailreason);
			// The Runnable reads the field when it runs, not when it is posted. Any later
			// reassignment of transactionDetailsResponseData before then changes what the listener
			// receives.
			handler.post(new Runnable() {
				@Override
				public void run() {
					ApplicationData.mIsProcessStarted = false;
					ApplicationData.mProcessedEndTime = System.currentTimeMillis();
					mMswipeWisepadControllerResponseListener.onReponseData(transactionDetailsResponseData);
				}
			});			
		}
		else
		{
			// On success the caller's listener is not called here. The result reaches it only
			// through the OTP observer, which also reads the tags stored in hashMember.
			MswipeOTPResponseListenerObserver otpResponse = new MswipeOTPResponseListenerObserver();
			try
			{
				// Generate the OTP. only valid transactions.
				VoidOTPController otpController = new VoidOTPController(mContext,otpResponse);
				// This reuses the card pin that getVoidTxrDetails stored in
				// ApplicationData.mPassword.
				otpController.sendOTP(mReferenceId,ApplicationData.mPassword);
			}
			catch (Exception e) {
				Logs.e("com.mivanor.wisepad.sdk", e, true, true);
			}
		}
		
	}
	
	/**
	 * Checks the response status and stores the extracted transaction data under "TxMessage".
	 * 
	 * @param xmlResponse
	 * @return the error message, empty if the response is valid
	 * @throws Exception
	 */
	public String processGetVoidXmlResponse(String xmlResponse)
			throws Exception {
		StringBuffer bf;
		int i;
		String responseMessage = null;
		String errorMsg = "";
		try {
			
			/* Check the response message */
			bf = new StringBuffer();
			// This collects the first five characters only when the response is longer than four,
			// so shorter responses never match "false".
			for (i = 0; i < 5; i++) {
				if (xmlResponse.length() > 4) {
					bf.append(xmlResponse.charAt(i));
				}
			}
			if(bf.toString().equalsIgnoreCase("false")) {
				// This skips the five characters of "false" plus one more. For example, "false:No
				// record" yields "No record".
				errorMsg = (xmlResponse.length() > 6) ? xmlResponse.substring(6) : Constants.getString(mContext,20005);
			}else{
			
				/* Get the xml data from response */
				try {
					responseMessage = Constants.extractData(xmlResponse,mContext);
					
	
					if (responseMessage == null) {
						responseMessage = "";
					}
					// A null extraction is stored as "". The later lookup therefore finds the key,
					// and the failure is instead reported by ValidateXmlResponseMessage as a
					// missing document tag.
					hashMember.put("TxMessage", responseMessage);
				} catch (Exception e) {
					errorMsg = Constants.getString(mContext,20003);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return errorMsg;
	}
	
	/**
	 * Parses the transaction data and stores the child tags of the document tag.
	 * 
	 * @param rData
	 * @return
	 * @throws Exception
	 */
	public String processGetVoidResponseData(String rData) throws Exception {
		int eventType;
		int depat = 0;
		int status = 0;

		// Event codes follow XmlPullParser: 0 START_DOCUMENT, 1 END_DOCUMENT, 2 START_TAG, 3
		// END_TAG, 4 TEXT.
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(rData));
			status = 2;
			// depat is 0 before the document tag, 1 directly inside it, greater than 1 inside a
			// nested tag of the same name, and -1 once it has closed, after which no tags are
			// stored.
			depat = 0;
			String node = "";
			while (status != 1) {
				status = parser.next();
				switch (status) {
				case 0:
					break;
				case 1:
					/* Stops the parsing */
					break;
				case 2:
					/* Start of XML tag */
					node = parser.getName().toString();
					// Only direct children of the document tag are stored. The extra next() reads
					// their text; an empty element such as <g/> is stored as "". A child with
					// nested elements is not stored.
					if (depat == 1) {
						status = parser.next();
						eventType = 0;
						if (status == 4) {
							eventType = 4;
						} else if (status == 3) {
							eventType = 3;
						}

						if (eventType == 4) {
							String nodeValue = parser.getText();
							if (nodeValue == null) {
								nodeValue = "";
							}
							hashMember.put(node, nodeValue);
						} else if (eventType == 3) {
							hashMember.put(node, "");
						}
					}
					if (depat > 0) {
						if (node.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) {
							depat = depat + 1;
						}
					}
					if (depat == 0) {
						if (node.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) {
							depat = depat + 1;
							/* Store the success document tag. */
							hashMember.put(XML_DOCUMENT_TAG, "");
						} 
					}
					break;
				case 3:
					/* End of XML tag */
					String endTag = parser.getName().toString();
					if (depat == 1) {
						if (endTag.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) {
							// Setting -1 rather than 0 stops a second document tag from restarting
							// collection.
							depat = -1;
						}
					}
					if (depat > 1) {
						if (endTag.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) {
							depat = depat - 1;
						}
					}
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
	
	/**
	 * Validates the document tag and the error message of the response.
	 * 
	 * @return the error message, empty if the response is valid
	 */
	protected String ValidateXmlResponseMessage() {
		String errorMessage = "";
		String documentTag = hashMember.get(XML_DOCUMENT_TAG);
		// Missing document tag: failure. ErrMsg absent: success. ErrMsg present but empty: generic
		// failure. Any other ErrMsg: its text becomes the failure reason.
		if (documentTag == null ) {
			errorMessage = Constants.getString(mContext,20005);
		} else {
			errorMessage = hashMember.get(XML_ERROR_MSG_TAG);
			if (errorMessage == null ) {
				errorMessage = "";
			} else if (errorMessage.length() <= 0) {
				errorMessage = Constants.getString(mContext,20005);
			}
		}
		return errorMessage;
	}

	/**
	 * This class will receive the OTP response and will return the transaction details to the caller.
	 */
	class MswipeOTPResponseListenerObserver implements MSWisepadControllerResponseListener {

		@Override
		public void onReponseData(MSDataStore data1) {
			OTPResponseData otpData = (OTPResponseData) data1;
			final Handler handler = new Handler(mContext.getMainLooper());
			
			/* Create the Response data instance */
			transactionDetailsResponseData = new TransactionDetailsResponseData();
			if (otpData.getResponseStatus()) {
				transactionDetailsResponseData.setResponseStatus(true);
				// Tags missing from the response are returned as empty strings rather than null.
				transactionDetailsResponseData.setTrxDate((hashMember.get("a") == null) ? "":hashMember.get("a"));
				transactionDetailsResponseData.setCardLastFourDigits((hashMember.get("b") == null) ? "":hashMember.get("b"));
				transactionDetailsResponseData.setTrxAmount((hashMember.get("c") == null) ? "": hashMember.get("c"));
				transactionDetailsResponseData.setStanNo((hashMember.get("f") == null) ? "": hashMember.get("f"));
				transactionDetailsResponseData.setVoucherNo((hashMember.get("g") == null) ? "": hashMember.get("g"));
				transactionDetailsResponseData.setAuthNo((hashMember.get("h") == null) ? "": hashMember.get("h"));
				transactionDetailsResponseData.setRRNo((hashMember.get("i") == null) ? "": hashMember.get("i"));
			} else {
				transactionDetailsResponseData.setResponseStatus(false);
				transactionDetailsResponseData.setResponseFailureReason(otpData.getResponseFailureReason());
			}
			
			// Send the Response to User.
			handler.post(new Runnable() {
				@Override
				public void run() {
					ApplicationData.mIsProcessStarted = false;
					ApplicationData.mProcessedEndTime = System.currentTimeMillis();
					mMswipeWisepadControllerResponseListener.onReponseData(transactionDetailsResponseData);
				}
			});
		}	
	}	
}
