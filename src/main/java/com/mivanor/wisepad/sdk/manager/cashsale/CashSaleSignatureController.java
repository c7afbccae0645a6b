/*
 * Uploads a signature image for a cash sale transaction and reports the outcome to a response
 * listener. uploadSignature validates its inputs and builds an XML request. Its header carries the
 * compressed device, service-version and password values plus the Base64 image, and its body is a
 * compressed inner document; the request then goes to processNetworkRequest. When the network
 * layer calls parse, the reply is unwrapped by processCashSaleSignature, loaded into hashMember by
 * processCashSaleSignatureResMessage and checked by ValidateXmlResponseMessage, in that order. The
 * result reaches the listener as a CashSaleReceiptResponseData on the main thread.
 */
package com.mivanor.wisepad.sdk.manager.cashsale;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkWebSocketManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.CashSaleReceiptResponseData;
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

import org.bouncycastle.util.encoders.Base64;
import org.xmlpull.v1.XmlPullParser;

/**
 * 
 *<br>This class is used for uploading a cash sale signature.
 */
public class CashSaleSignatureController extends NetworkWebSocketManager {

	
	/**
	 * Name of the element that wraps both the inner request and the reply; the parser and the
	 * validator also use it as a key in hashMember.
	 */
	public static final String XML_DOCUMENT_TAG 	= "zz";
	public static final String XML_ROW_TAG="";
	public static final String XML_ERROR_TAG =  "";
	/**
	 * Key under which the reply's error text is stored; a present but empty value still counts as
	 * a failure.
	 */
	public static final String XML_ERROR_MSG_TAG =  "ErrMsg";
	
	/**
	 * Keeps the context for message lookup and for posting to the main looper, and the listener
	 * that parse later calls; a null listener is only rejected when uploadSignature runs.
	 */
	public CashSaleSignatureController(Context context, MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener) {
		super(context);
		this.mContext=context;
		this.mMswipeWisepadControllerResponseListener=mMswipeWisepadControllerResponseListener;
		
	}
	
	private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener=null;
	public static final String log_tab="CrashSaleSignController=>";
	private Context mContext=null;
	/**
	 * Shared between parse and its helpers: it first holds the extracted reply under TxMessage,
	 * then is cleared and refilled with tag-to-text pairs from that reply.
	 */
	private HashMap<String, String> hashMember = new HashMap<String, String>();
	/**
	 * Use this method for Upload cash sales signature.
	 * @param imeiNo Device primary or unique identification no.
	 * @param password Password of user.
	 * @param transactionNo Transaction no.
	 * @param amount Amount of upload cash sales signature transaction.
	 * @param imageData image data.
	 * @param origin @see MSWisepadController.NETWORK_SOURCE
	 * @throws Exception
	 */
	public void uploadSignature(String imeiNo,String password,String transactionNo,String amount,byte [] imageData,MSWisepadController.NETWORK_SOURCE origin)throws Exception {
		
		// Checks run in a fixed order, so an empty password is reported as 106 even when the IMEI
		// is also empty (107); a null listener gives 101, and all of these are thrown before any
		// request is built.
		if(password.length()==0) {
			throw new InvalidRequestException(Constants.getString(mContext, 20007),106,Constants.getString(mContext, 20001));
		} else if(imeiNo.length()==0) {
			throw new InvalidRequestException(Constants.getString(mContext, 20014),107,Constants.getString(mContext, 20001));
		}

		if(mMswipeWisepadControllerResponseListener==null){
			throw new InvalidRequestException(Constants.getString(mContext, 20002),101,Constants.getString(mContext, 20001));
		}

		Constants.validateNetworkSource(mContext,origin);

		try {

			ApplicationData.mPassword=password;
			
			// The inner document uses the stored ApplicationData.mImei, while the imeiNo argument
			// goes only into the outer header.
			StringBuilder  str=new StringBuilder("<").append(XML_DOCUMENT_TAG).append("><a>").append(ApplicationData.mImei).append("</a>");
			str.append("<b>").append(transactionNo).append("</b>");
			str.append("<c>").append(amount).append("</c>");
			str.append("<d>").append("True").append("</d>");
			str.append("<e>").append("").append("</e>");
			str.append("</").append(XML_DOCUMENT_TAG).append(">");
			StringBuffer _data=new StringBuffer();
			_data.append("<d act=\"wm45\"><a>");
			_data.append("<b>").append(Constants.compressMetaData(imeiNo)).append("</b>");
			_data.append("<c>").append(Constants.compressMetaData(AppPrefrences.getWebserviceVersion())).append("</c>");
			_data.append("<d>").append(Constants.compressMetaData( password)).append("</d>");
			// Base64 output is ASCII, so reading it as UTF-8 keeps the same characters.
			_data.append("<e>").append(new String(Base64.encode(imageData),"UTF-8")).append("</e>");
			_data.append("</a><b><c>").append(Constants.compressData(str.toString(), mContext)).append("</c></b></d>");
			
			processNetworkRequest(_data.toString());

		} catch(Exception e) {
			// Any failure while building or sending the request, including one from
			// processNetworkRequest, is rethrown as DataDecryptionException 104 carrying the
			// original stack trace as text.
			e.printStackTrace();

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			DataDecryptionException ee=new DataDecryptionException(Constants.getString(mContext, 20004),104, Constants.getString(mContext, 20001));
			ee.setExceptionStackStrace(sw.toString());
			throw ee;

		}
		
	}
	
	@Override
	public void parse(String stringHandler, String exceptionHandler,
			String errorNo) {

		// Errors from the network layer take priority: a non-empty exceptionHandler skips parsing
		// entirely, and a non-empty errorNo supplies the error number and code.
		String error_string="";
		
		String sErrorNo="0";
		String sError=exceptionHandler;
		
		if(errorNo!=null && errorNo.length()>0) {
			error_string=Constants.getString(mContext, 20037);
			sErrorNo=errorNo;
		}
	
		if(sError.length()==0){
			
			try{
					sError=processCashSaleSignature(stringHandler);
					
					if(sError.length()==0){
						// TxMessage is only put when processCashSaleSignature succeeds, so its
						// absence means there was no usable reply (error 102).
						String resMessageString = hashMember.get("TxMessage");
						if (resMessageString == null) {
							sErrorNo="102";
							error_string=Constants.getString(mContext, 20001);
							sError=Constants.getString(mContext, 20005);
						}else{
							// Cleared so that the tag values parsed next are not mixed with
							// TxMessage or with values left from an earlier reply.
							hashMember.clear();
							sError = processCashSaleSignatureResMessage(resMessageString);
							if(sError.length()==0){
								sError = ValidateXmlResponseMessage();
							}
						}
					}
			
			}catch (InvalidResponseException e) {
				sErrorNo=""+e.getErrorNo();
				error_string=e.getErrorCode();
				sError=e.getMessage();

			} catch (DataDecryptionException e) {
				
				sErrorNo=""+e.getErrorNo();
				error_string=e.getErrorCode();
				sError=e.getMessage();
				
			}catch (Exception e) {
				// Any other failure, such as malformed XML, is reported as error 101.
				error_string=Constants.getString(mContext, 20019);
				sErrorNo="101";
				sError=Constants.getString(mContext, 20020);
			}
			
		}

		// The listener and the ApplicationData process flags are touched only on the main thread,
		// after the response object is fully built.
		Handler mainHandler=new Handler(mContext.getMainLooper());

		final CashSaleReceiptResponseData uploadSignatureResponseData=new CashSaleReceiptResponseData();
		if(sError.length()>0){
			uploadSignatureResponseData.setResponseStatus(false);
			uploadSignatureResponseData.setResponseFailureReason(sError);
			// When only exceptionHandler reported a failure, the error number stays "0".
			if(sErrorNo!=null && sErrorNo.length()>0)
				uploadSignatureResponseData.setErrorNo(Integer.parseInt(sErrorNo));
			uploadSignatureResponseData.setErrorCode(error_string);
		}
		else
		{
			uploadSignatureResponseData.setResponseStatus(true);
			uploadSignatureResponseData.setResponseSuccessMessage(Constants.getString(mContext, 20021));
		}

		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				ApplicationData.mIsProcessStarted=false;
				ApplicationData.mProcessedEndTime=System.currentTimeMillis();
				mMswipeWisepadControllerResponseListener.onReponseData(uploadSignatureResponseData);
				
			}
		});

	

	}
	
	/**
	 * A missing document tag, or an ErrMsg that is present but empty, gives the generic
	 * invalid-response message. A non-empty ErrMsg is returned as the failure reason, and a
	 * missing ErrMsg means success, returned as an empty string.
	 */
	protected String ValidateXmlResponseMessage() throws Exception{

		String errMsg="";

		String resMessageString = hashMember.get(XML_DOCUMENT_TAG);

		if(resMessageString==null){
			errMsg=Constants.getString(mContext, 20005);
		}
		else{
			resMessageString=hashMember.get(XML_ERROR_MSG_TAG);
			if(resMessageString!=null){
				if(resMessageString.length()==0)
					errMsg=Constants.getString(mContext, 20005);
				else
					errMsg=resMessageString;
			}
		}

		return errMsg;
	}	
	
	protected String processCashSaleSignature(String stringHandler)throws Exception{
		
		String resMessageString=null;
		
		
		
		try{
			StringBuffer sbFalse = new StringBuffer();

		// Compares the first five characters with "false", ignoring case; for a reply shorter than
		// five characters the buffer stays empty and the reply is treated as data.
		for (int j = 0; j < 5; j++) {
			if (stringHandler.length() < 5) {
				break;
			}
			sbFalse.append(stringHandler.charAt(j));
		}
		
		if (sbFalse.toString().equalsIgnoreCase("false")) {
			// Example: "false:Bad password" yields "Bad password", skipping the five letters and
			// one separator; a reply of only five or six characters falls back to the generic
			// message.
			resMessageString = stringHandler.length() > 6 ? stringHandler.substring(6, stringHandler.length()) : Constants.getString(mContext, 20005);
				throw new InvalidResponseException(resMessageString,100, Constants.getString(mContext, 20001));
		} else {
			try{
				// Any exception from extraction becomes DataDecryptionException 102; a null result
				// is stored as empty so that later lookups find a value.
				resMessageString = Constants.extractData(stringHandler, mContext);
				resMessageString = resMessageString == null ? "": resMessageString;
				hashMember.put("TxMessage", resMessageString);
			
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			DataDecryptionException ee=new DataDecryptionException(Constants.getString(mContext, 20003),102, Constants.getString(mContext, 20001));
			ee.setExceptionStackStrace(sw.toString());
			throw ee;
		}

	}
			
		}catch (InvalidResponseException e) {
			// The stack trace text is attached before rethrowing, so parse receives the
			// exception's number, code and message intact.
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			e.setExceptionStackStrace(sw.toString());
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		return "";
		
	}
	
/**
 * Stores the text of each direct child of the outermost document tag in hashMember, keyed by tag
 * name, with an empty value for an empty element. Deeper levels are skipped by counting nested
 * document tags. It returns an empty string on success, and malformed input surfaces as an
 * exception.
 */
protected String processCashSaleSignatureResMessage(String responseMessage) throws Exception{
	
	XmlPullParser parser= Xml.newPullParser();
	int event= 0;
	String tag= "";
	// nesting depth of the document tag; -1 once the outer document tag has closed
	int rowCount		= 0;
	String element=XML_DOCUMENT_TAG;
	
try{
	
	
	parser.setInput(new StringReader(responseMessage));
	event= XmlPullParser.START_TAG;
	
	while(event != XmlPullParser.END_DOCUMENT) {

		event= parser.next();

		switch(event) {

		case XmlPullParser.START_TAG: {
			tag= parser.getName().toString();
			
			
			// At depth one the next event is consumed to read the child's text, so the loop never
			// sees that text or an immediate closing tag again.
			if(rowCount == 1) {
				event= parser.next();
				if(event == XmlPullParser.TEXT){
					String resMessageString=parser.getText();
					hashMember.put(tag, resMessageString == null? "": resMessageString);
				}
				else if(event == XmlPullParser.END_TAG) {
					hashMember.put(tag, "");
				}
				
			}
			
			if(rowCount>0 && tag.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) {
				++rowCount;
			}
			
			
			// Opening the outermost document tag marks it as found for ValidateXmlResponseMessage
			// and starts capture at depth one.
			if(rowCount==0 && tag.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) {
				++rowCount;
				hashMember.put(XML_DOCUMENT_TAG, "");
				continue;
			}
			
			
			 break;


		}

		
		case XmlPullParser.END_TAG: {
			tag= parser.getName().toString();
			

			if(rowCount==1) {
				if(tag.trim().equalsIgnoreCase(element)){
					// Once the outermost document tag closes, the depth becomes -1, so no later
					// element is captured or counted.
					rowCount = -1;
				}
			}
			
			if(rowCount>1 && tag.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) {
				--rowCount;
			}
			

			break;
		}

		
		}

		}

	
	} catch (IOException e)
	{
		e.printStackTrace();
		throw e;
	} catch (Exception e)
	{
		e.printStackTrace();
		throw e;
	}
	
	return "";
}
	


}
