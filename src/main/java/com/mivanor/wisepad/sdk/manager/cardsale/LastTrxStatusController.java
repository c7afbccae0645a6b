/*
 * Asks a SOAP service for the status of the last card transaction and turns the reply into a
 * LastTransactionResponseData, which is posted to the listener on the main thread. The two request
 * methods validate their arguments and store the password in shared ApplicationData. They then
 * build a SOAP 1.2 envelope whose p1 carries an escaped de document holding compressed credentials
 * and a compressed mt3 block, set the inherited isPost, isSoap and mPostData fields, and call
 * start(). The parse override takes the raw reply through processLastTrxXmlResponse, which decodes
 * wm32Result into hashMember under TxMessage, then processLastTrxResponseData, which flattens the
 * inner de document into hashMember, then ValidateXmlResponseMessage. Any stage can instead
 * produce an error number, code and reason, and these are reported in place of the field values.
 */
package com.mivanor.wisepad.sdk.manager.cardsale;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.LastTransactionResponseData;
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

public class LastTrxStatusController extends NetworkManager{
	private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;
	private Context mContext = null;
	/**
	 * Carries parsed values between the parse stages: first only TxMessage, then, after a clear,
	 * the names and text of the inner de document's direct children, which the success branch of
	 * parse reads.
	 */
	private HashMap<String, String>hashMember = new HashMap<String, String>();
	/**
	 * Root element name of the inner reply document; processLastTrxResponseData also stores it as
	 * a key with an empty value to mark that the root was seen.
	 */
	public static final String	XML_DOCUMENT_TAG	= "de"; 
	public static final String XML_ROW_TAG = "";
	public static final String XML_ERROR_TAG = "";
	/**
	 * An ErrMsg child of the inner root makes ValidateXmlResponseMessage fail the reply, even when
	 * it is empty.
	 */
	public static final String XML_ERROR_MSG_TAG = "ErrMsg";
	public static final String log_tab		="LastTrxStatusController=>";
	public LastTrxStatusController(Context context,MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener ) {
		super(context);
		this.mContext = context;
		this.mMswipeWisepadControllerResponseListener = mMswipeWisepadControllerResponseListener;
		// The target URL comes from AppPrefrences here and the request methods do not change it;
		// their webServiceUrl argument is only sent inside the payload as mt1/t1.
		this.mRequestUrl = AppPrefrences.getSOAPurl();
	}
	//called synchronously inturn calls asynchronous service
	public void getLastTrxStatus(String webServiceUrl,String password,MSWisepadController.NETWORK_SOURCE networkSource) throws LoginException,Exception{
		//validate parameters
		if(password.length() == 0){
			// These checks run before the try block, so they reach the caller as
			// InvalidRequestException rather than being wrapped. They run in order: password, URL,
			// listener, network source.
			InvalidRequestException httpException = new InvalidRequestException(Constants.getString(mContext,20007),106,Constants.getString(mContext,20001));
			throw httpException;
		}
		
		if(webServiceUrl.length() == 0){
			InvalidRequestException httpException = new InvalidRequestException(Constants.getString(mContext,20014),107,Constants.getString(mContext,20001));
			throw httpException;
		}
		
		if(mMswipeWisepadControllerResponseListener == null){
			InvalidRequestException httpException = new InvalidRequestException(Constants.getString(mContext,20002),101,Constants.getString(mContext,20001));
			throw httpException;
		}
		Constants.validateNetworkSource(mContext, networkSource);
		
		try {
			// The password goes into shared ApplicationData and is read back from there for
			// mt1/t3, so every other ApplicationData reader now sees this value.
			ApplicationData.mPassword = password;
			StringBuffer dd = new StringBuffer();
			isPost = true;
			// mt3 is plain XML because it is compressed as a whole into mt2/t1, so its tags need
			// no escaping; here it carries only the device IMEI.
			String mt3 ="<mt3>"+"<t1>"+ApplicationData.mImei+"</t1>";
			mt3=mt3+"</mt3>";
			dd.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
			// The inner de document is written with &lt;/&gt; escapes, so it is carried as text
			// inside p1 and not as child elements of the SOAP body.
			dd.append("<soap12:Body>").append("<wm32 xmlns=\"MSWIPEGATEWAY\"><p1>&lt;de&gt;");
			// Each mt1 value is compressed on its own with compressMetaData, in the order URL,
			// service version, password.
			dd.append("&lt;mt1&gt;").append("&lt;t1&gt;"+Constants.compressMetaData(webServiceUrl)+"&lt;/t1&gt;").append("&lt;t2&gt;"+Constants.compressMetaData(AppPrefrences.getWebserviceVersion())+"&lt;/t2&gt;").append("&lt;t3&gt;"+Constants.compressMetaData(ApplicationData.mPassword)+"&lt;/t3&gt;").append("&lt;/mt1&gt;");
			dd.append("&lt;mt2&gt;"+"&lt;t1&gt;"+Constants.compressData(mt3,mContext)+"&lt;/t1&gt;"+"&lt;/mt2&gt;");
			dd.append("&lt;/de&gt;</p1></wm32></soap12:Body></soap12:Envelope>");
			isSoap = true;
			// mPostData, isPost and isSoap are inherited request settings, and all three are set
			// before start() is called.
			mPostData =  dd.toString();
			this.start();	
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			
			// Any failure while building the envelope, including one from the compress calls, is
			// rethrown as DataDecryptionException number 104 with the original stack trace text
			// attached.
			DataDecryptionException charsetException = new DataDecryptionException(Constants.getString(mContext,20004),104,Constants.getString(mContext,20001));
			charsetException.setExceptionStackStrace(sw.toString());
			throw charsetException;
		}
	}
	
	/**
	 * Sends the same request as getLastTrxStatus, except that a non-empty trxReference is added to
	 * mt3 as t2, giving <mt3><t1>IMEI</t1><t2>REF</t2></mt3>. An empty reference sends exactly the
	 * same payload as getLastTrxStatus.
	 */
	public void getLastTrxStatusExtended(String webServiceUrl,String password,String trxReference,MSWisepadController.NETWORK_SOURCE networkSource) throws LoginException,Exception{
		//validate parameters
		if(password.length() == 0){
			InvalidRequestException httpException = new InvalidRequestException(Constants.getString(mContext,20007),106,Constants.getString(mContext,20001));
			throw httpException;
		}
		
		if(webServiceUrl.length() == 0){
			InvalidRequestException httpException = new InvalidRequestException(Constants.getString(mContext,20014),107,Constants.getString(mContext,20001));
			throw httpException;
		}
		
		if(mMswipeWisepadControllerResponseListener == null){
			InvalidRequestException httpException = new InvalidRequestException(Constants.getString(mContext,20002),101,Constants.getString(mContext,20001));
			throw httpException;
		}
		Constants.validateNetworkSource(mContext, networkSource);
		
		try {
			ApplicationData.mPassword = password;
			StringBuffer dd = new StringBuffer();
			isPost = true;
			String mt3 ="<mt3>"+"<t1>"+ApplicationData.mImei+"</t1>";
			// trxReference is first used inside the try, so a null reference surfaces as
			// DataDecryptionException 104, not InvalidRequestException.
			if(trxReference.length() > 0){
				mt3=mt3+"<t2>"+trxReference+"</t2>";
			}
			mt3=mt3+"</mt3>";
			dd.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
			dd.append("<soap12:Body>").append("<wm32 xmlns=\"MSWIPEGATEWAY\"><p1>&lt;de&gt;");
			dd.append("&lt;mt1&gt;").append("&lt;t1&gt;"+Constants.compressMetaData(webServiceUrl)+"&lt;/t1&gt;").append("&lt;t2&gt;"+Constants.compressMetaData(AppPrefrences.getWebserviceVersion())+"&lt;/t2&gt;").append("&lt;t3&gt;"+Constants.compressMetaData(ApplicationData.mPassword)+"&lt;/t3&gt;").append("&lt;/mt1&gt;");
			dd.append("&lt;mt2&gt;"+"&lt;t1&gt;"+Constants.compressData(mt3,mContext)+"&lt;/t1&gt;"+"&lt;/mt2&gt;");
			dd.append("&lt;/de&gt;</p1></wm32></soap12:Body></soap12:Envelope>");
			isSoap = true;
			mPostData =  dd.toString();
			this.start();	
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			
			DataDecryptionException charsetException = new DataDecryptionException(Constants.getString(mContext,20004),104,Constants.getString(mContext,20001));
			charsetException.setExceptionStackStrace(sw.toString());
			throw charsetException;
		}
	}
	@Override
	public void parse(String mResponseMessage,String failureReason,String error){
		String errorNo = "";
		String errorCode = "";
		// A non-empty transport error becomes the error number with a fixed code; otherwise the
		// number starts at "0". The parse stages below may overwrite both.
		if(error != null && error.length() > 0){
			errorCode = Constants.getString(mContext,20037);
			errorNo = error;
		}else{
			errorNo = "0";
		}
		// Parsing runs only when no failure reason was passed in; otherwise the passed reason is
		// reported unchanged with the number taken from error.
		if(failureReason.length() == 0){
			try {
				// Cleared so that values from an earlier reply on this instance cannot leak into
				// this one.
				hashMember.clear();
				failureReason = processLastTrxXmlResponse(mResponseMessage);
				if(failureReason.length() == 0){
					// Stage one leaves the decoded payload under TxMessage. If wm32Result never
					// appeared the key is absent, and the reply fails with number 102.
					failureReason = hashMember.get("TxMessage");
					if(failureReason == null){
						failureReason = Constants.getString(mContext,20005);
						errorNo = "102";
						errorCode = Constants.getString(mContext,20001);
					}else{
						// Cleared again so that the success branch reads only the flattened inner
						// document; the TxMessage entry is not kept.
						hashMember.clear();
						failureReason = processLastTrxResponseData(failureReason);
						if(failureReason.length() == 0){
							// Reached only when flattening raised nothing; a missing de marker or
							// any ErrMsg child throws and is caught below.
							failureReason = ValidateXmlResponseMessage();
						}
					}
				}
		
			} catch (InvalidResponseException e) {
				// Each stage signals failure by exception, and that exception's own number, code
				// and message replace the values set above.
				errorNo = ""+e.getErrorNo();
				errorCode = e.getErrorCode();
				failureReason = e.getMessage();
			} catch(DataDecryptionException e) {
				errorNo = ""+e.getErrorNo();
				errorCode = e.getErrorCode();
				failureReason = e.getMessage();
			}catch (Exception e) {
				// Anything else, such as an XML parser error, is reported as number 101 with fixed
				// texts.
				errorNo = ""+101;
				errorCode = Constants.getString(mContext,20026);
				failureReason = Constants.getString(mContext,20027);
			}
		}
		Handler mainHandler = new Handler(mContext.getMainLooper());
		final LastTransactionResponseData lastTransactionResponseData = new LastTransactionResponseData();
		
		// A non-empty reason means failure. errorNo must hold an integer string here because it is
		// parsed, for example "0" when the transport gave no error.
		if(failureReason.length() > 0){
			lastTransactionResponseData.setResponseStatus(false);
			lastTransactionResponseData.setResponseFailureReason(failureReason);
			lastTransactionResponseData.setErrorCode(errorCode);
			if(errorNo != null && errorNo.length() > 0){
				lastTransactionResponseData.setErrorNo(Integer.parseInt(errorNo));
			}
		}else{
			lastTransactionResponseData.setResponseStatus(true);
			// On success each field comes from a t-tag of the inner document, t1 for the date
			// through t18 for the card type. A missing tag gives an empty string rather than null.
			String trxDate = hashMember.get("t1");
			lastTransactionResponseData.setTrxDate(trxDate == null ? "":trxDate);
			String trxCardHolderName = hashMember.get("t2");
			lastTransactionResponseData.setCardHolderName(trxCardHolderName == null ? "":trxCardHolderName);
			String trxCardLastFourDigits = hashMember.get("t3");
			lastTransactionResponseData.setCardLastFourDigits(trxCardLastFourDigits == null ? "":trxCardLastFourDigits);
			String trxAmount = hashMember.get("t4");
			lastTransactionResponseData.setTrxAmount(trxAmount == null ? "":trxAmount);
			String trxType = hashMember.get("t5");
			lastTransactionResponseData.setTrxType(trxType == null ? "":trxType);
			String trxNotes = hashMember.get("t6");
			lastTransactionResponseData.setTrxNotes(trxNotes == null ? "":trxNotes);
			String trxVoucherNo = hashMember.get("t7");
			lastTransactionResponseData.setVoucherNo(trxVoucherNo == null ? "":trxVoucherNo);
			String trxAuthNo = hashMember.get("t8");
			lastTransactionResponseData.setAuthNo(trxAuthNo == null ? "":trxAuthNo);
			String trxRR = hashMember.get("t9");
			lastTransactionResponseData.setRRNo(trxRR == null ? "":trxRR);
			String trxStnNo = hashMember.get("t10");
			lastTransactionResponseData.setStanNo(trxStnNo == null ? "":trxStnNo);
			String trxStatus = hashMember.get("t11");
			lastTransactionResponseData.setTrxStatus(trxStatus == null ? "":trxStatus);
			String trxTerminalMessage = hashMember.get("t12");
			lastTransactionResponseData.setTerminalMessage(trxTerminalMessage == null ? "":trxTerminalMessage);
			String mID = hashMember.get("t13");
			lastTransactionResponseData.setMID(mID == null ? "":mID);
			String tID = hashMember.get("t14");
			lastTransactionResponseData.setTID(tID == null ? "":tID);
			String batchNo = hashMember.get("t15");
			lastTransactionResponseData.setBatchNo(batchNo == null ? "":batchNo);
			String receiptNo = hashMember.get("t17");
			lastTransactionResponseData.setReceiptNo(receiptNo == null ? "":receiptNo);
			String cardType = hashMember.get("t18");
			// Only the card type is trimmed.
			lastTransactionResponseData.setCardType((cardType == null ? "":cardType).trim());
		}
		// The result is built on the calling thread but delivered on the main looper. Just before
		// the listener runs, the posted task clears ApplicationData.mIsProcessStarted and records
		// the end time.
		mainHandler.post(new Runnable() {
		    @Override
		    public void run() {
		    	ApplicationData.mIsProcessStarted = false;
       			ApplicationData.mProcessedEndTime =System.currentTimeMillis();
       			mMswipeWisepadControllerResponseListener.onReponseData(lastTransactionResponseData);
		    }
		});
				
	}
	
	/**
	 * Returns "" for a valid reply and otherwise throws. A missing de marker or an empty ErrMsg
	 * gives number 103 with a fixed message; a non-empty ErrMsg gives number 100 carrying its
	 * text. For example {de:"", t1:"x"} passes, while {de:"", ErrMsg:""} fails with 103.
	 */
	protected String ValidateXmlResponseMessage() throws Exception{
		String result = "";
		if(hashMember.get(XML_DOCUMENT_TAG) == null){
			throw new InvalidResponseException(Constants.getString(mContext,20005),103,Constants.getString(mContext,20001));
		}else{
			String errorMessage = hashMember.get(XML_ERROR_MSG_TAG);
			if(errorMessage != null && errorMessage.length() == 0){
				throw new InvalidResponseException(Constants.getString(mContext,20005),103,Constants.getString(mContext,20001));
			}else if(errorMessage != null && errorMessage.length() > 0){
				throw new InvalidResponseException(errorMessage,100,Constants.getString(mContext,20001));
			}
		}
		return result;
	}
	/**
	 * Scans the SOAP reply for the first wm32Result element, matched without regard to case, and
	 * reads its text. It returns "" whenever it does not throw, so the outcome is either a
	 * TxMessage entry in hashMember or an exception. If no wm32Result is found, the scan runs to
	 * the end and adds nothing.
	 */
	protected String processLastTrxXmlResponse(String mResponseMessage ) throws Exception{
		String result = "";
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(mResponseMessage));
			int eventType = parser.getEventType();
			boolean finished = false;
			while (!finished) {
				switch (eventType) {
				case XmlPullParser.END_DOCUMENT:
					finished = true;
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName().trim();
					if("wm32Result".equalsIgnoreCase(name)){
						// The status is the text event right after the start tag; an element with
						// no text leaves it empty.
						eventType	= parser.next();
						String status = "";
						if(eventType == XmlPullParser.TEXT)
						status = parser.getText();
						StringBuffer bn1 = new StringBuffer();
						// The length check gives the same answer on every pass, so bn1 gets either
						// all of the first five characters or none.
						for(int k=0; k < 5; k++){
							if(status.length() >= 5){
								bn1.append(status.charAt(k));
							}
							
						}
						if((bn1.toString()).equalsIgnoreCase("false")){
							// A failure status is read as "false", one separator character, then
							// the message. "FALSE:bad pin" yields "bad pin", while "false" or
							// "false:" alone falls back to the default message.
							status = status.length() > 6 ? status.substring(6) : "";
							if(status.length() == 0){
								status = Constants.getString(mContext,20005);
							}
							throw new InvalidResponseException(status,100,Constants.getString(mContext,20001));
						}else{
							try {
								// Any other status is taken as the encoded payload. A null result
								// is stored as "", and finished stops the scan after the first
								// wm32Result.
								String pd = Constants.extractData(status, mContext);
								if(pd == null) pd ="";
								hashMember.put("TxMessage", pd);
								finished = true;
							} catch (Exception e) {
								e.printStackTrace();
								StringWriter sw = new StringWriter();
								e.printStackTrace(new PrintWriter(sw));
								
								// Decoding errors are reported as DataDecryptionException number
								// 102 with the stack trace text attached.
								DataDecryptionException charsetException = new DataDecryptionException(Constants.getString(mContext,20003),102,Constants.getString(mContext,20001));
								charsetException.setExceptionStackStrace(sw.toString());
								throw charsetException;
							}
						}
					}
				}
				// The parser advances only here, after the switch, so the START_TAG case sees the
				// current event; no next() is called once END_DOCUMENT is reached.
				if (eventType != XmlPullParser.END_DOCUMENT) {
					eventType = parser.next();
				}
			}
		} catch (InvalidResponseException e ) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			// InvalidResponseException gets the stack trace text attached before it is passed on;
			// other exceptions are rethrown unchanged.
			e.setExceptionStackStrace(sw.toString());
			throw e;
		} catch (Exception e ) {
			e.printStackTrace();
			throw e;
		}

		return result;
	}
	
	/**
	 * Flattens the decoded inner document into hashMember. The de root is recorded as an empty
	 * marker, and each direct child of the first de becomes a name-to-text entry; empty elements
	 * are stored as "", and later duplicates replace earlier ones. For example
	 * "<de><t1>x</t1><t2/></de>" gives {de:"", t1:"x", t2:""}. Malformed XML surfaces as the
	 * parser's exception.
	 */
	protected String processLastTrxResponseData(String mResponseMessage ) throws Exception{
		String result = "";
		XmlPullParser parser = Xml.newPullParser();
		// nesting depth of the <de> element; -1 once the outermost one has closed
		int detailCount = 0;
		try {
			parser.setInput(new StringReader(mResponseMessage));
			int eventType = XmlPullParser.START_TAG;
			boolean finished = false;
			String key = null;
			while (!finished) {
				// next() is called before the switch, so the initial START_DOCUMENT event is
				// skipped.
				eventType = parser.next();
				switch (eventType) {
				case XmlPullParser.END_DOCUMENT:
					finished = true;
					break;
				case XmlPullParser.END_TAG:
					key = parser.getName().toString();
					// Closing the outermost de sets the depth to -1, which stops both recording
					// and entering any later de element.
					if(detailCount  == 1 && key.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
						detailCount = -1;
					}
					if(detailCount  > 1 && key.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
						detailCount--;
					}
					
					break;
				case XmlPullParser.START_TAG:
					key = parser.getName().toString();
					if(detailCount  == 1){
						// At depth 1 the child's next event is consumed here to read its text, and
						// that event is not passed back to the switch.
						int eventType1 = parser.next();
						if (eventType1 == XmlPullParser.TEXT) {
							String value = parser.getText();
							hashMember.put(key, value == null ?"":value);
						}else if (eventType1 == XmlPullParser.END_TAG) { 
							hashMember.put(key,"");
						} 
					}
					
					// These depth checks come after the recording step, so the root de itself is
					// never stored as a child.
					if(detailCount  > 0 && key.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
						detailCount++;
					}
					
					// This check follows the >0 one so that the root moves the depth only from 0
					// to 1; in the other order the root would reach 2 at once.
					if(detailCount  == 0 && key.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
						detailCount++;
						hashMember.put(XML_DOCUMENT_TAG,"");
					}
					break;
				}
				key = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return result;
	}
}
