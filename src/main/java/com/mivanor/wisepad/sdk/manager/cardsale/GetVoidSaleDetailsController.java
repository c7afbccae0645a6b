/*
 * Fetches transaction details for voiding, for pre-auth, or for refund over the web-socket network
 * layer and reports the outcome to a caller's Handler. GetVoidDetials picks the action code from
 * the isPreAuth and isRefund flags, and then sends a compressed zz payload with session metadata.
 * parse decrypts the reply through processGetVoidTrx and reads its fields with
 * processGetVoidTrxResMessage. It then validates them and posts a message whose "httperror" string
 * is empty on success. The parsed fields stay in the public hashMember for the caller to read.
 */
package com.mivanor.wisepad.sdk.manager.cardsale;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.mivanor.sdk.network.MSWebSocketsClient;
import com.mivanor.sdk.network.NetworkWebSocketManager;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class GetVoidSaleDetailsController extends NetworkWebSocketManager {
	public static final String log_tab = "GetVoidSaleController=>";
	public boolean isEmvSwiper = true;
	public String mStandId = "";
	ApplicationData applicationData = null;
	/**
	 * This map is public so the caller can read the inner response fields after the handler
	 * reports success. It is cleared before each parse stage.
	 */
	public HashMap<String, String> hashMember = new HashMap<String, String>();
	public boolean isPreAuth = false;
	public boolean isRefund = false;
	Context mContext = null;
	Handler parentHandler = null;
	public GetVoidSaleDetailsController(Context context,Handler parentHandler) {
		super(context);
		this.mContext = context;
		applicationData = ApplicationData.getApplicationDataSharedInstance();
		this.parentHandler = parentHandler;
	}
	

	public void GetVoidDetials(String imeino, String currentDate, String previousDate) throws Exception {
		
		// In the payload, a holds the stored IMEI, b holds the imeino argument, and c and d hold
		// the two dates.
		String zz1 = "<zz>" + "<a>" + AppPrefrences.getIMEINo() + "</a>";
		String zz2 = "<b>" + imeino + "</b>";
		String zz3 = "<c>" + currentDate + "</c>";
		String zz4 = "<d>" + previousDate + "</d>";
		String zz5 = "</zz>";
		StringBuffer wm17SWFRequest = new StringBuffer();
		// isPreAuth takes precedence over isRefund. With neither flag set, the action is wm17.
		if (isPreAuth ) {
			wm17SWFRequest.append("<d act=\"wm56\"><a>");
		}else if (isRefund) {
			wm17SWFRequest.append("<d act=\"wm59\"><a>");
			
		}else{
			wm17SWFRequest.append("<d act=\"wm17\"><a>");
		} 
		wm17SWFRequest.append("<b>" + Constants.compressMetaData(AppPrefrences.getReferenceId()) + "</b>");
		wm17SWFRequest.append("<c>" + Constants.compressMetaData(	AppPrefrences.getWebserviceVersion()) + "</c>");
		// The metadata carries the stored session token.
		wm17SWFRequest.append("<d>" + Constants.compressMetaData(AppPrefrences.getSessionToken()) + "</d>");
		wm17SWFRequest.append("</a>");
		wm17SWFRequest.append("<b><c>" + Constants.compressData(zz1 + zz2 + zz3 + zz4 + zz5, mContext)
				+ "</c></b>");
		wm17SWFRequest.append("</d>");

		processNetworkRequest(wm17SWFRequest.toString());
	}


	public void parse(String result, String errorMessage, String response) {
		// The socket client is told to close before the reply is processed.
		MSWebSocketsClient.tempclose();
		Message msg = new Message();
		Bundle bundle = new Bundle();
		// Decoding only runs when the network layer reported no error. An exception anywhere in it
		// becomes message 20041.
		if( errorMessage.length() == 0 ) {
			try{
				hashMember.clear();
				errorMessage = processGetVoidTrx(result);
					if ( errorMessage.length() == 0 ) {
						String TxMessage = hashMember.get("TxMessage");
						if ( TxMessage == null ) {
							errorMessage = Constants.getString( mContext,20005);
						} else {
							hashMember.clear();
							
							errorMessage = processGetVoidTrxResMessage(TxMessage);
							if ( errorMessage.length() == 0 ) {
								errorMessage = ValidateXmlResponseMessageGetVoidTrx();
							}
						}
					}
				
			}catch (Exception e) {
				errorMessage =  Constants.getString(mContext,20041);
			}
		}
	// The caller always receives what 0. Its "httperror" value is empty on success and holds the
	// failure text otherwise.
	msg.what = 0;
	bundle.putString("httperror", errorMessage);
	msg.setData(bundle);
	parentHandler.sendMessage(msg);
	}

	/**
	 * A missing zz gives 20005, and an ErrMsg that is present but empty gives 20005. Any other
	 * ErrMsg is returned as the error. With no ErrMsg the empty string means success.
	 */
	public String ValidateXmlResponseMessageGetVoidTrx() {
		String Value = new String();
		Value = hashMember.get("zz");
		if (Value == null) {
			return Constants.getString(mContext,20005);
		} else {
			Value = hashMember.get("ErrMsg");
			if (Value != null) {
				if (Value.length() == 0) {
					return Constants.getString(mContext,20005);
				} else {

					return Value;
				}
			} 
		}
		return "";
	}

	/**
	 * The raw reply is examined directly, with no SOAP wrapper. Text of at least five characters
	 * starting with "false" in any case returns everything after the first six characters.
	 * Otherwise the text is decrypted into TxMessage, and a decryption failure returns 20003.
	 */
	public String processGetVoidTrx(String message) throws Exception {

		try {
			String error = "";
			
					String temp_Value = message;
					StringBuffer charData = new StringBuffer();
					for (int i = 0; i < 5 && temp_Value.length() >= 5; charData
							.append(temp_Value.charAt(i++)))
						;
					if (charData.toString().equalsIgnoreCase("false")) {
						return temp_Value.substring(6);
					} else {
						try {

							String decryptedText = Constants.extractData(
									temp_Value, mContext);
							hashMember.put("TxMessage", decryptedText == null ? "" : decryptedText);
						} catch (Exception e) {
							return Constants.getString(mContext,20003);
						}
					}
				
			
			return error;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * The first next() runs at the top of the loop, so the START_DOCUMENT event is skipped.
	 */
	public String processGetVoidTrxResMessage(String message) throws Exception{
		XmlPullParser myxml = Xml.newPullParser();
		String[] arrElements = { "ErrMsg","a", "b", "c", "d", "e", "f", "g", "h",
				"i", "j" };
		try {
			boolean inIDTech=false;
			myxml.setInput(new StringReader(message));
			int eventType = XmlPullParser.START_DOCUMENT;
			while ( eventType != XmlPullParser.END_DOCUMENT ) {
				eventType = myxml.next();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// Nothing is stored until zz has been seen, and zz itself is stored with an
					// empty value as a presence marker.
					if ("zz".equalsIgnoreCase(myxml.getName().trim())) {
						hashMember.put("zz","");
						inIDTech = true;
					} else {
						if ( inIDTech ) {
							String telemtry = myxml.getName().toString();
							for ( int i = 0; i < arrElements.length; i++) {
								// Tag names must match an arrElements entry exactly, case
								// included. An empty element is stored as "", and a repeated tag
								// overwrites its earlier value.
								if ( arrElements[i].equals(telemtry)) {
									eventType = myxml.next();
									if (eventType == XmlPullParser.TEXT) {
										String temp_Value = myxml.getText();
										hashMember.put(telemtry,
												temp_Value == null ? "" 	: temp_Value);
									} else if (eventType == XmlPullParser.END_TAG ) {
										hashMember.put(telemtry,"");
									}
									break;
								}
							}
						}
					}
					break;
				}
			}
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}



}
