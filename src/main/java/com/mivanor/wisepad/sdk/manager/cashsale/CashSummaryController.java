/*
 * Requests a cash sales summary over SOAP and reports the totals to a response listener.
 * getCashSummary builds a compressed inner request and embeds it, with escaped tags, in a SOAP 1.2
 * envelope. It then sets the post fields inherited from NetworkManager and calls start. The
 * network layer calls parse, which runs processHistoryData to pull the wm37Result text out of the
 * envelope, processHistoryDataResMessage to load the inner reply's tags into hashMember, and
 * ValidateXmlResponseMessageHistoryData to turn them into an error or a success. The outcome
 * reaches the listener on the main thread as a CashSummaryDetailsResponseData.
 */
package com.mivanor.wisepad.sdk.manager.cashsale;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.CashSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class CashSummaryController extends NetworkManager {

	public static final String log_tab="CashSummaryController => ";
	private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener=null;
	public HashMap<String, String> hashMember = new HashMap<String, String>();
	
	int ihistoryrecords=0;
	String stXMLHistoryData="";
	
	Context mContext=null;
	Handler parentHandler=null;
	
	public CashSummaryController(Context context,MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener)
	{
		super(context);
		this.mContext=context;
		this.mMswipeWisepadControllerResponseListener=mMswipeWisepadControllerResponseListener;
		// The SOAP URL is read from preferences once, when the controller is built, not on each
		// call.
		this.mRequestUrl=AppPrefrences.getSOAPurl();
	}
	
	/**
	 * Use this method for get cash sales summary details.
	 * @param imeiNo Device primary or unique identification no.
	 * @param password Password of user.
	 * @param userId Merchant user id.
	 * @param reportDate : Get summary details of this report date; it is sent only when not empty.
	 * @param origin @see MSWisepadController.NETWORK_SOURCE
	 */
	public void getCashSummary(String imeiNo,String password,String userId,String reportDate,MSWisepadController.NETWORK_SOURCE origin)throws Exception {

		Constants.validateNetworkSource(mContext,origin);
		
		// The password is stored globally first, and the header's third field reads it back from
		// there.
		ApplicationData.mPassword=password;
		isPost=true;
		StringBuffer xmlData=null;
		StringBuilder  str=new StringBuilder("<mt3><t1>").append(ApplicationData.mImei).append("</t1>");
		str.append("<t2>").append(userId).append("</t2>");
		str.append("<t3>").append("Cash").append("</t3>");
		// An empty reportDate leaves the date element out entirely.
		if(reportDate.length()>0){
			str.append("<t4>").append(reportDate).append("</t4>");
		}
		str.append("</mt3>");

		
		xmlData=new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xmlData.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		xmlData.append("<soap12:Body>");
		xmlData.append("<wm37 xmlns=\"MSWIPEGATEWAY\">");
		// the inner request is sent with escaped tags inside the p1 element
		StringBuffer buffer = new StringBuffer();
		buffer.append("&lt;de&gt;");
		buffer.append("&lt;mt1&gt;");
		buffer.append("&lt;t1&gt;").append(Constants.compressMetaData(imeiNo)).append("&lt;/t1&gt;");
		buffer.append("&lt;t2&gt;").append(Constants.compressMetaData(AppPrefrences.getWebserviceVersion())).append("&lt;/t2&gt;");
		buffer.append("&lt;t3&gt;").append(Constants.compressMetaData(ApplicationData.mPassword)).append("&lt;/t3&gt;");
		buffer.append("&lt;/mt1&gt;");
		buffer.append("&lt;mt2&gt;");
		buffer.append("&lt;t1&gt;").append(Constants.compressData(str.toString(), mContext)).append("&lt;/t1&gt;");
		buffer.append("&lt;/mt2&gt;");
		buffer.append("&lt;/de&gt;");
		xmlData.append("<p1>").append(buffer.toString()).append("</p1>");
		xmlData.append("</wm37>");
		xmlData.append("</soap12:Body>");
		xmlData.append("</soap12:Envelope>");
		
		// isPost, isSoap and mPostData must all be set before start, which sends them.
		isSoap=true;
		mPostData= xmlData.toString();
		start();
		
	}
	
	@Override
	public void parse(String stringHandler, String exceptionHandler,String errorNo) {
	Message mMessage=new Message();
	Bundle mBundle=new Bundle();

	CashSummaryDetailsResponseData cashSummaryDetailsResponseData=null;

	String errMsg="";

	errMsg = exceptionHandler;

		// A non-empty exceptionHandler skips parsing and becomes the failure reason unchanged.
		if(errMsg.length() == 0){

			try{

				// Cleared before each parse so that values from an earlier reply cannot leak into
				// this one.
				hashMember.clear();

				errMsg = processHistoryData(stringHandler);
				if(errMsg.length() == 0){
				
				String resMessageString = hashMember.get("TxMessage");
				if (resMessageString == null) {
					errMsg =  Constants.getString(mContext, 20005);
				}else{
					hashMember.clear();
					errMsg = processHistoryDataResMessage(resMessageString);
					if(errMsg.length() == 0){
						errMsg = ValidateXmlResponseMessageHistoryData(null);
					}
				}
			}


			} catch (Exception ex) {
				// Any exception, including malformed XML, gives one fixed message; no error number
				// or code is set on the response.
				errMsg = Constants.getString(mContext, 20034);
				ex.printStackTrace();
		

			}

		}
		cashSummaryDetailsResponseData=new CashSummaryDetailsResponseData();
		if (errMsg.length() > 0) {
			cashSummaryDetailsResponseData.setResponseStatus(false);
			cashSummaryDetailsResponseData.setResponseFailureReason(errMsg);
		} else {
			cashSummaryDetailsResponseData.setResponseStatus(true);
			// Missing tags yield empty strings; t1, t5 and t7 are parsed but not copied to the
			// response.
			cashSummaryDetailsResponseData.setCashSaleAmount(hashMember.get("t2") == null ? "" : hashMember.get("t2"));
			cashSummaryDetailsResponseData.setCashSaleCount(hashMember.get("t3") == null ? "": hashMember.get("t3"));
			cashSummaryDetailsResponseData.setVoidSaleAmount(hashMember.get("t4") == null ? "": hashMember.get("t4"));
			cashSummaryDetailsResponseData.setTotalAmount(hashMember.get("t6") == null ? "": hashMember.get("t6"));
		}

		Handler mainHandler=new Handler(mContext.getMainLooper());

		final CashSummaryDetailsResponseData _cashSummaryDetailsResponseData=cashSummaryDetailsResponseData;
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				ApplicationData.mIsProcessStarted=false;
				ApplicationData.mProcessedEndTime=System.currentTimeMillis();
				mMswipeWisepadControllerResponseListener.onReponseData(_cashSummaryDetailsResponseData);
			}
		});

	}

	/**
	 * A missing de element or an empty ErrMsg counts as an invalid response, and "record not
	 * found" (any case) maps to its own message. Any other ErrMsg text is returned as is, and the
	 * method succeeds only when ErrMsg is absent.
	 */
	public String ValidateXmlResponseMessageHistoryData(StringBuffer s){

		String resMessageString=null;

		String errMsg="";

		resMessageString = hashMember.get("de");

		if(resMessageString==null){
			errMsg=Constants.getString(mContext, 20005);
		}
		else{
			resMessageString=hashMember.get("ErrMsg");
			if(resMessageString!=null){
				if(resMessageString.length()==0)
					errMsg=Constants.getString(mContext, 20005);
				else
					if(resMessageString.equalsIgnoreCase("record not found"))
					{
						errMsg=Constants.getString(mContext, 20035);
					}

					else
						errMsg=resMessageString;
			}
		}

		

		return errMsg;
	}


	/**
	 * Walks the SOAP reply until the first wm37Result element or the end of the document,
	 * whichever comes first. If neither is found, it returns empty with no TxMessage, which parse
	 * then reports as an invalid response.
	 */
	public String processHistoryData(String total) throws Exception{
		XmlPullParser parser= Xml.newPullParser();
		int event= 0;
		int bflag=0;
		String errMsg="";

		String resMessageString=null;
	try{

		parser.setInput(new StringReader(total));
		event= parser.getEventType();

		while(bflag == 0) {

			switch(event) {

			case XmlPullParser.START_TAG: {
				
				   if ("wm37Result".equalsIgnoreCase(parser.getName().trim())) {
						event = parser.next();
						StringBuffer temp = new StringBuffer();
						resMessageString = "";
						if (event == XmlPullParser.TEXT) {
							resMessageString = parser.getText();
						}
						for (int j = 0; j < 5; j++) {
							if (resMessageString.length() < 5) {
								break;
							}
							temp.append(resMessageString.charAt(j));
						}
						if (temp.toString().equalsIgnoreCase("false")) {
							// Math.min guards short replies: exactly "false" yields an empty
							// message, so parse falls through to the missing-TxMessage error,
							// while "false|No data" yields "No data".
							resMessageString = resMessageString.substring(Math.min(6, resMessageString.length()), resMessageString.length());
							errMsg = resMessageString;
						   } else {
							try {
								resMessageString = Constants.extractData(resMessageString, mContext);
								resMessageString = resMessageString == null ? "": resMessageString;
								hashMember.put("TxMessage", resMessageString);
							
							} catch (Exception e) {
								// A failed extraction is returned as a message rather than thrown,
								// so parse skips the later steps.
								errMsg = Constants.getString(mContext, 20003);
							}
							
						}
						bflag=1;
					}
				
				break;
			}

			case XmlPullParser.END_DOCUMENT:{
				bflag=1;
				break;
			}
			}

			// Advancing stops at the end of the document, so the loop then exits through the
			// END_DOCUMENT case.
			if(event != XmlPullParser.END_DOCUMENT)
				event= parser.next();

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

	return errMsg;
}


/**
 * Ignores every element until a de start tag is seen (matched ignoring case). After that it stores
 * the text of each listed tag, matched exactly, in hashMember, with an element that has no text
 * stored as empty. It returns empty unless parsing throws.
 */
public String processHistoryDataResMessage(String s) throws Exception{
	XmlPullParser parser= Xml.newPullParser();
	int event= 0;
	String tag= null;
	int ramflag=0;
	int bflag=0;
	
	String errMsg="";


	String resMessageString=null;
	String xmlTags[] = { "ErrMsg", "t1","t2","t3","t4","t5","t6","t7"};


try{

	parser.setInput(new StringReader(s));
	event= parser.getEventType();

	while(bflag == 0) {

		switch(event) {

		
		case XmlPullParser.START_TAG: {
			
			if ("de".equalsIgnoreCase(parser.getName().trim())) {
				hashMember.put("de", "");
				ramflag = 1;
				break;
			}
			
			if(ramflag != 1){
				break;
			}
			
			tag= parser.getName().toString();
			for (int j = 0; j < xmlTags.length; j++) {
				if (xmlTags[j].equals(tag)) {
					// Reading ahead consumes the text or the end tag, so the loop resumes after
					// it.
					event = parser.next();
					if (event == XmlPullParser.TEXT) {
						resMessageString = parser.getText();
						hashMember.put(tag, resMessageString == null ? "": resMessageString);
						break;
					} else if (event == XmlPullParser.END_TAG) {
						hashMember.put(tag, "");
						break;
					}
				}
			}
			
			break;
		}

		

		case XmlPullParser.END_DOCUMENT:{
			bflag=1;
			break;
		}
		}

		if(bflag==1)
			break;

			event= parser.next();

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

return errMsg;
}

}
