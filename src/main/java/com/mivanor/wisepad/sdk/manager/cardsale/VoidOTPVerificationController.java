/*
 * Sends a one-time-password verification request as a SOAP 1.2 call and reports the result to a
 * listener as an OTPResponseData. verifyOTP builds the envelope, stores it in the inherited
 * mPostData with isPost and isSoap set, and calls start(). Results arrive through parse, which
 * overrides the base class hook and is also called directly when building the request throws.
 * parse runs three stages in order: unwrap the wm149Result text, flatten the children of mt1, then
 * check the status fields. All three stages share hashMember, which is cleared before each one.
 */
package com.mivanor.wisepad.sdk.manager.cardsale;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkManager;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.OTPResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class VoidOTPVerificationController extends NetworkManager {

	public static final String XML_ROW_TAG = "";
	/**
	 * mt1 is the result element whose direct children get read, t1 holds the status (the text
	 * "False" marks failure) and t2 holds the failure message.
	 */
	public static final String XML_DOCUMENT_TAG = "mt1";
	public static final String XML_ERROR_TAG = "t1";
	public static final String XML_ERROR_MSG_TAG = "t2";

	/**
	 * Maps a tag name to its text: after the first stage it holds only "TxMessage", and after the
	 * second it holds mt1 and its direct children.
	 */
	private HashMap<String,String> hashMember = new HashMap<String, String>(); 
	private Context context = null;
	private MSWisepadControllerResponseListener msWisepadControllerResponseListener = null;

	public VoidOTPVerificationController(Context context, MSWisepadControllerResponseListener msWisepadControllerResponseListener)
	{
		super(context);

		this.context = context;
		this.msWisepadControllerResponseListener = msWisepadControllerResponseListener;
		
		// The base class sends to mRequestUrl, so it is set here, before verifyOTP can call
		// start().
		mRequestUrl = AppPrefrences.getSOAPurl();
	}
	
	public void verifyOTP(String deviceID,String otp)
	{
		try
		{
			isPost = true;

			String otpRequestData = null;
			// The inner mt3 request carries the device id in t1 and the OTP in t2, inserted as
			// given.
			otpRequestData = "<mt3>"+"<t1>"+deviceID+"</t1>";
			otpRequestData += "<t2>"+otp+"</t2>";
			otpRequestData += "</mt3>";

			StringBuffer soapBody= new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			soapBody.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
			soapBody.append("<soap12:Body>");
			soapBody.append("<wm149 xmlns=\"MSWIPEGATEWAY\">");
			// The inner document goes inside p1 as escaped text (&lt; &gt;), so the SOAP parser
			// sees p1 as one string rather than child elements.
			soapBody.append("<p1>&lt;de&gt;");
			// The mt1 header carries device id, web service version and password, each passed
			// through compressMetaData. The mt3 request goes in mt2/t1 through compressData.
			soapBody.append("&lt;mt1&gt;");
			soapBody.append("&lt;t1&gt;"+Constants.compressMetaData(deviceID)+"&lt;/t1&gt;");
			soapBody.append("&lt;t2&gt;"+Constants.compressMetaData(AppPrefrences.getWebserviceVersion())+"&lt;/t2&gt;");
			soapBody.append("&lt;t3&gt;"+Constants.compressMetaData(ApplicationData.mPassword)+"&lt;/t3&gt;");
			soapBody.append("&lt;/mt1&gt;");
			soapBody.append("&lt;mt2&gt;&lt;t1&gt;"+Constants.compressData(otpRequestData, context)+"&lt;/t1&gt;&lt;/mt2&gt;");
			soapBody.append("&lt;/de&gt;</p1></wm149></soap12:Body></soap12:Envelope>");
		
			// isSoap and mPostData must be set before start(), since the base class reads them to
			// send.
			isSoap = true;
			mPostData = soapBody.toString();
			
			start();
		}
		catch(Exception e)
		{
			// No request is sent here, but the listener still gets a failure carrying string
			// resource 20005.
			parse("", Constants.getString(context, 20005), "");
		}
	}

	/**
	 * Any stage that returns a non-empty string skips the stages after it. Example: wm149Result
	 * text "false-Invalid OTP" gives errorString "Invalid OTP" and a false status.
	 */
	@Override
	public void parse(String response, String err, String sessionid) {

		String errorString = err;

		if(errorString.length() == 0)
		{
			try{

				hashMember.clear();
				errorString = processOTPResponceData(response);

				if(errorString.length() == 0)
				{
					String txData = hashMember.get("TxMessage");

					if(txData != null)
					{
						hashMember.clear();

						errorString = processGetOTPResponseData(txData);							

						if(errorString.length() == 0)
						{
							errorString = validateXmlResponseMessage();
						}
					}
					else
					{
						errorString = Constants.getString(context, 20005);	
					}
				}
			}
			catch(Exception ex)
			{
				errorString = Constants.getString(context, 20005);
			}

		}

		Handler mainHandler = new Handler(context.getMainLooper());

		OTPResponseData responseData = new OTPResponseData();

		if(errorString.length() > 0)
		{
			responseData.setResponseStatus(false);
			responseData.setResponseFailureReason(errorString);
		}

		else{
			responseData.setResponseStatus(true);
		}

		// These shared flags are reset on both the success and the failure path, before the
		// listener is called.
		ApplicationData.mIsProcessStarted = false;

		ApplicationData.mProcessedEndTime = System.currentTimeMillis();

		msWisepadControllerResponseListener.onReponseData(responseData);
	}



	/**
	 * Returns "" when mt1 was seen and t1 is not "False" in any letter case. A "False" status
	 * yields t2, or resource 20005 when t2 is absent or empty. A missing mt1 also yields 20005.
	 */
	protected String validateXmlResponseMessage()
	{
		String errorString = "";

		if(hashMember.get(XML_DOCUMENT_TAG) != null)
		{

			String errorStatus = hashMember.get(XML_ERROR_TAG);

			if(errorStatus.equalsIgnoreCase("False"))
			{
				String errorMessage = hashMember.get(XML_ERROR_MSG_TAG);

				if(errorMessage != null){

					if(errorMessage.length() <= 0)
					{
						errorString =  Constants.getString(context, 20005);
					}
					else
					{
						errorString = errorMessage;
					}
				}
				else
				{
					errorString =  Constants.getString(context, 20005);
				}
			}
		}
		else
		{
			errorString =  Constants.getString(context, 20005);
		}

		return errorString;
	}

	/**
	 * Stops at the first wm149Result start tag and reads its text. Text whose first five
	 * characters match "false" ignoring case yields everything after the sixth character. Example:
	 * "FALSE-Expired" gives "Expired". Any other text goes through extractData and is stored as
	 * TxMessage.
	 */
	public String processOTPResponceData(String responceData)throws Exception {

		XmlPullParser xmlParcel = Xml.newPullParser();

		try {

			xmlParcel.setInput(new StringReader(responceData));

			int eventCode = xmlParcel.getEventType();

			boolean exit = false; 

			String errorMessage = "";

			while (!exit) {

				switch (eventCode) {
				case XmlPullParser.START_TAG:
					{				
						String qName = xmlParcel.getName();

						if("wm149Result".equalsIgnoreCase(qName.trim()))
						{
							eventCode = xmlParcel.next();

							String txMessage = "";

							if(eventCode == XmlPullParser.TEXT)
								txMessage = xmlParcel.getText();

							StringBuffer errorCode = new StringBuffer();

							final int CODE_LENGTH = 5;

							// Text shorter than five characters leaves errorCode empty, so it
							// takes the extract path.
							for(int i = 0;i < CODE_LENGTH && txMessage.length() >= CODE_LENGTH ;i++)
								errorCode.append(txMessage.charAt(i));

							if(errorCode.toString().equalsIgnoreCase("false"))
								errorMessage = txMessage.substring(6); // Skip 'false-'
							else
							{
								try{

									txMessage = Constants.extractData(txMessage,context);
									hashMember.put("TxMessage", (txMessage == null ? "" : txMessage));

								}catch(Exception ex){

									// TxMessage stays unset here, but the non-empty error already
									// stops parse.
									errorMessage = Constants.getString(context, 20003);

								}
							}

							exit = true;

						}

					}
					break;

				}
				// If no wm149Result appears, the loop ends at END_DOCUMENT and returns "" without
				// TxMessage. parse then reports 20005.
				if(eventCode != XmlPullParser.END_DOCUMENT){

					eventCode = xmlParcel.next();
				}
				else
				{
					exit = true;
				}
			}
			return errorMessage;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Applies the same "false" prefix check and extractData step to a raw string, with no XML
	 * parsing.
	 */
	public String processOTPResonse(String responceData)throws Exception {

		try {

			String errorMessage = "";

			StringBuffer errorCode = new StringBuffer();

			final int CODE_LENGTH = 5;

			for(int i = 0;i < CODE_LENGTH && responceData.length() >= CODE_LENGTH ;i++)
				errorCode.append(responceData.charAt(i));

			if(errorCode.toString().equalsIgnoreCase("false"))
				errorMessage = responceData.substring(6); // Skip 'false-'
			else{
				try{
					
					responceData = Constants.extractData(responceData,context);
					hashMember.put("TxMessage", (responceData == null ? "" : responceData));

				}catch(Exception ex){
					
					errorMessage = Constants.getString(context, 20003);
				}
			}

			return errorMessage;

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * documentCount tracks how deeply mt1 is nested. Only the tags directly inside the outermost
	 * mt1 are stored. Example: <mt1><t1>True</t1><t2></t2></mt1> gives {mt1:"", t1:"True", t2:""}.
	 */
	public String processGetOTPResponseData(String responceData)throws Exception {

		XmlPullParser xmlParcel = Xml.newPullParser();

		try {

			xmlParcel.setInput(new StringReader(responceData));

			int eventCode = XmlPullParser.START_TAG;
			// nesting depth of the document tag; -1 once the outermost one is closed
			int documentCount = 0;

			while (eventCode != XmlPullParser.END_DOCUMENT) {

				eventCode = xmlParcel.next();

				switch (eventCode) {
				case XmlPullParser.START_TAG:

					{
						String qName = xmlParcel.getName();

						if(documentCount == 1){

							// Reading the next event consumes the tag's text. An element with no
							// text is stored as "".
							eventCode = xmlParcel.next();
							if(eventCode == XmlPullParser.TEXT){

								String data = xmlParcel.getText();

								hashMember.put(qName.toString(), (data == null ? "":data));
							}
							else if(eventCode == XmlPullParser.END_TAG){

								hashMember.put(qName.toString(), "");
							}

						}

						// This check comes first, so the opening mt1 at depth 0 goes up only once,
						// through the branch below.
						if(documentCount > 0 && qName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG))
							documentCount++;

						if(documentCount == 0 && qName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG))
						{
							documentCount++;

							// Records that mt1 was present, which validateXmlResponseMessage
							// requires.
							hashMember.put(XML_DOCUMENT_TAG, "");
						}
					}
					break;
				case XmlPullParser.END_TAG:
					{
						String qName = xmlParcel.getName();

						// A depth of -1 matches none of the checks, so tags after the outermost
						// mt1, including a second mt1, are ignored.
						if(documentCount == 1 && qName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG))
							documentCount = -1;

						if(documentCount > 1 && qName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG))
							documentCount--;

					}
					break;

				case XmlPullParser.END_DOCUMENT:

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

		// Always returns ""; parse failures reach the caller as exceptions, which parse turns into
		// resource 20005.
		return "";
	}

}
