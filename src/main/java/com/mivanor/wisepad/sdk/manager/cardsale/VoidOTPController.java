/*
 * Sends an OTP request as a SOAP 1.2 wm148 call to the SOAP URL and reports the outcome to a
 * listener on the main thread. sendOTP places an entity-escaped inner document in the p1 element,
 * with compressed metadata in mt1 and compressed device data in mt2, then calls the inherited
 * start(). The overriding parse unwraps the reply in two stages. processOTPResponceData pulls the
 * wm148Result text and decodes it with Constants.extractData into a TxMessage entry, and
 * processGetOTPResponseData then reads the children of mt1 from that inner XML.
 * validateXmlResponseMessage turns the t1 and t2 entries into success or a failure reason.
 */
package com.mivanor.wisepad.sdk.manager.cardsale;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkManager;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.OTPResponseData;
import com.mivanor.wisepad.sdk.exceptions.DataDecryptionException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * 
 * This class is responsible for maintaining the otp request. 
 */

public class VoidOTPController extends NetworkManager{

	/**
	 * Tag names inside the decoded reply: mt1 encloses t1, which holds the status, and t2, which
	 * holds the message.
	 */
	public static final String XML_ERROR_TAG="t1";
	public static final String XML_ERROR_MSG_TAG="t2";
	public static final String XML_DOCUMENT_TAG="mt1";
	public static final String XML_ROW_TAG="";
	/**
	 * Shared between the parsing stages and the validator, and cleared before each stage.
	 */
	private HashMap<String, String> hashMember=new HashMap<String, String>();
	private Context context=null;
	private MSWisepadControllerResponseListener msWisepadControllerResponseListener=null;


	public VoidOTPController(final Context context, final MSWisepadControllerResponseListener msWisepadControllerResponseListener) {
		super(context);
		this.context=context;
		this.msWisepadControllerResponseListener=msWisepadControllerResponseListener;
		mRequestUrl=AppPrefrences.getSOAPurl();
	}

	/**
	 * t1 and t3 are sent through compressMetaData next to the compressed web service version,
	 * while mt3 with the device IMEI is compressed separately by compressData. Any exception here,
	 * including one from start(), is rethrown as a DataDecryptionException with code 104 and the
	 * captured stack trace.
	 */
	public void sendOTP(String t1,String t3) throws Exception{

		try{
			isPost=true;

			String mt3="<mt3><t1>" + ApplicationData.mImei + "</t1>" ;
			mt3=mt3+"</mt3>";

			StringBuffer postData=new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			postData.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
			postData.append("<soap12:Body>");
			postData.append("<wm148 xmlns=\"MSWIPEGATEWAY\">");
			// The inner de document is written with &lt; and &gt; so it travels as the text of p1
			// rather than as child elements.
			postData.append("<p1>&lt;de&gt;");
			postData.append("&lt;mt1&gt;");
				postData.append("&lt;t1&gt;"+Constants.compressMetaData(t1)+"&lt;/t1&gt;");
				postData.append("&lt;t2&gt;"+Constants.compressMetaData(AppPrefrences.getWebserviceVersion())+"&lt;/t2&gt;");
				postData.append("&lt;t3&gt;"+Constants.compressMetaData(t3)+"&lt;/t3&gt;");
			postData.append("&lt;/mt1&gt;");
			postData.append("&lt;mt2&gt;&lt;t1&gt;"+Constants.compressData(mt3,context)+"&lt;/t1&gt;&lt;/mt2&gt;");
			postData.append("&lt;/de&gt;</p1></wm148></soap12:Body></soap12:Envelope>");

			isSoap=true;
			mPostData=postData.toString();
			start();

		}catch (Exception e) {
			e.printStackTrace();
			StringWriter writer=new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			DataDecryptionException decryptionException=new DataDecryptionException(Constants.getString(context, 20004),104, Constants.getString(context, 20001));
			decryptionException.setExceptionStackStrace(writer.toString());
			throw decryptionException;
		}
	}


	@Override
	public void parse(String status, String errorMessage, String errorCode) {

		// An empty errorMessage means the request went through. The decoded TxMessage is parsed
		// again as XML, with hashMember cleared first so only its entries remain for validation. A
		// missing TxMessage gives string 20005.
		if(errorMessage.length()==0){
			try{
				hashMember.clear();
				errorMessage=processOTPResponceData(status);
				if(errorMessage.length()==0){
					String txMessage=hashMember.get("TxMessage");
					if(txMessage==null){
						errorMessage=Constants.getString(context,20005);
					}else{
						hashMember.clear();
						errorMessage=processGetOTPResponseData(txMessage);
						if(errorMessage.length()==0){
							errorMessage=validateXmlResponseMessage();
						}
					}
				}
			}catch (Exception e) {
				// a response that fails to parse is reported as a failure
				errorMessage=Constants.getString(context,20029);
			}
		}

		Handler handler=new Handler(context.getMainLooper());
		final OTPResponseData otpResponseData=new OTPResponseData();
		if(errorMessage.length()>0){
			otpResponseData.setResponseStatus(false);
			otpResponseData.setResponseFailureReason(errorMessage);
		}else{
			otpResponseData.setResponseStatus(true);
			// On success, the t2 text of the decoded reply is the success message, or an empty
			// string when t2 is absent.
			otpResponseData.setResponseSuccessMessage(hashMember.get("t2")==null?"":hashMember.get("t2"));
		}

		handler.post(new Runnable() {

			@Override
			public void run() {
				// The shared busy flag and end time are updated on the main thread just before the
				// listener runs.
				ApplicationData.mIsProcessStarted=false;
				ApplicationData.mProcessedEndTime=System.currentTimeMillis();
				msWisepadControllerResponseListener.onReponseData(otpResponseData);
			}
		});
	}
	
	
	/**
	 * Function to verify parsed xml document for error reporting xml tag.
	 * 
	 * @return error message if error tag encountered otherwise an empty string
	 */
	protected String validateXmlResponseMessage(){
		// A present mt1 entry means the decoded reply had its wrapper. t1 equal to False in any
		// case returns t2, or string 20005 when t2 is empty or absent, and any other t1 counts as
		// success. A reply without mt1 fails with string 20005.
		String errorMessage = hashMember.get(XML_DOCUMENT_TAG);
		if (errorMessage != null) {
			errorMessage = hashMember.get(XML_ERROR_TAG);
			if(errorMessage.equalsIgnoreCase("False")){
				errorMessage = hashMember.get(XML_ERROR_MSG_TAG);
				if (errorMessage != null && errorMessage.length()>0) {
					return errorMessage;
				}
				return Constants.getString(context,20005);
			}
			return "";
		}
		return Constants.getString(context,20005);
	}
	/**
	 * Function to parse the xml document to get the data from response xml document using XmlPullParser.
	 * 
	 * @param strXmlData - status as raw xml document
	 */
	public String processOTPResponceData(String strXmlData) throws Exception {

		XmlPullParser parser=Xml.newPullParser();
		String errorMessage="";
		try {
			parser.setInput(new StringReader(strXmlData));
			int eventType=parser.getEventType();

			boolean loopExit=false; 
			while (!loopExit) {        
				switch (eventType) {

				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG: 
					// Only the first wm148Result is read, and its next event must be text;
					// otherwise the response text stays empty.
					if("wm148Result".equalsIgnoreCase(parser.getName().trim())){
						eventType=parser.next();
						String responseText="";
						if(eventType==XmlPullParser.TEXT){
							responseText=parser.getText();
						}
						StringBuffer stringBuffer=new StringBuffer();
						// The first five characters are compared with false, ignoring case; text
						// shorter than five leaves the buffer empty and goes on to decoding. For
						// "false:Device blocked" the reason is the text from index 6, "Device
						// blocked". Exactly "false" makes substring(6) throw, which parse reports
						// as string 20029.
						for (int i = 0; i < 5; i++) {
							if(responseText.length()<5){
								break;
							}
							stringBuffer.append(responseText.charAt(i));
						}
						
						if (stringBuffer.toString().equalsIgnoreCase("false")) {
							errorMessage = responseText.substring(6);
						} else {
							try {
								// A decoding failure becomes string 20003 instead of an exception.
								String txMessage = Constants.extractData(responseText, context);
								hashMember.put("TxMessage", txMessage==null?"":txMessage);
							} catch (Exception e) {
								errorMessage = Constants.getString(context, 20003);
							}
						}
						loopExit = true;
					}
					break;

				case XmlPullParser.END_TAG:			
					break;
				case XmlPullParser.END_DOCUMENT:
					loopExit = true;
					break;
				}
				// A document without wm148Result ends with an empty message and no TxMessage
				// entry.
				if (eventType != XmlPullParser.END_DOCUMENT) {
					eventType = parser.next();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();	

			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return errorMessage;
	}
	
	/**
	 * Stores each direct child of the first top-level mt1 under its tag name, with its text, or
	 * with an empty string when the element closes at once. It also stores an mt1 marker. It
	 * returns an empty string or rethrows parser errors.
	 */
	public String processGetOTPResponseData(String receivedXmlData) throws Exception {

		XmlPullParser parser=Xml.newPullParser();
		String tagName="";
		String errorMessage="";
		String tagText="";
		int upDepth=0;
		try {	
			parser.setInput(new StringReader(receivedXmlData)); 

			// The loop calls next() before the switch, so the START_DOCUMENT event is never
			// handled.
			int eventType = XmlPullParser.START_TAG;
			boolean loopExit=false; 

			while (!loopExit) {                
				eventType = parser.next();  
				switch (eventType) {
				case XmlPullParser.START_TAG: 
					tagName = parser.getName().toString();

					// This check runs before mt1 raises the depth, so the mt1 tag itself is never
					// stored as a child.
					if (upDepth == 1) {							
						eventType = parser.next();
						if (eventType == XmlPullParser.TEXT) {
							tagText = parser.getText();
							hashMember.put(tagName,tagText==null?"":tagText);
						} else if (eventType == XmlPullParser.END_TAG) {
							hashMember.put(tagName, "");
						}
					}
					if (upDepth > 0 && tagName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) {
						upDepth++;
					}
					if (upDepth == 0 && tagName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
						upDepth++;
						hashMember.put(XML_DOCUMENT_TAG, "");
					}
					break;

				case XmlPullParser.END_TAG:			
					tagName = parser.getName().toString();					
					// Closing the outer mt1 sets depth -1, so later mt1 elements and their
					// children are ignored.
					if (upDepth == 1 && tagName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG))
						upDepth = -1;
					if (upDepth > 1 && tagName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG))
						upDepth--;
					break;

				case XmlPullParser.END_DOCUMENT:
					loopExit = true;
					errorMessage = "";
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
		return errorMessage;
	}

}
