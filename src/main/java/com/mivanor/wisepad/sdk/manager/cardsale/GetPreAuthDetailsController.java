/*
 * Requests the list of pre-authorised card transactions from the SOAP gateway and turns the reply
 * into PreAuthData records for a listener. GetPreAuthDetials builds a compressed request envelope
 * and hands it to the inherited NetworkManager machinery. parse decodes the reply in two stages:
 * processPreAuthResponceData unwraps the SOAP result into a decrypted message, and
 * processPreAuthResponceMessage walks that message into records. ValidateXmlResponseMessage then
 * turns the collected state into an error string. hashMember, mPreAuthListData and ihistoryrecords
 * are shared instance state between these steps, and the listener is always answered on the main
 * looper.
 */
package com.mivanor.wisepad.sdk.manager.cardsale;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.PreAuthData;
import com.mivanor.wisepad.sdk.data.PreauthTransactionDetailsResponsedata;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class GetPreAuthDetailsController extends NetworkManager {
	/**
	 * Scratch map shared by the parsing steps. The outer parse stores "TxMessage" here, and the
	 * inner parse stores "de" and "ErrMsg". It is cleared before each stage.
	 */
	private HashMap <String, String> hashMember = new HashMap<String, String>();
	/**
	 * Each closed mt1 element appends one record here, and ihistoryrecords counts the same
	 * additions. ValidateXmlResponseMessage uses that count to report an empty result.
	 */
	private ArrayList<PreAuthData>mPreAuthListData = new ArrayList<PreAuthData>();
	private int ihistoryrecords = 0;
	private Context context = null;
	private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;
	
	public GetPreAuthDetailsController(Context context,MSWisepadControllerResponseListener listener) {
		super(context);
		this.context = context;
		this.mMswipeWisepadControllerResponseListener = listener;
		mRequestUrl = AppPrefrences.getSOAPurl();
	}
	public void GetPreAuthDetials(String referenceId,String password,String t2,String t3,String t4,MSWisepadController.NETWORK_SOURCE networkSource) throws Exception{
		
		// Validation runs before any ApplicationData field is written, so a throw here leaves that
		// shared state as it was.
		Constants.validateNetworkSource(context, networkSource);
		isPost = true;
		// Reference id and password are stored in static ApplicationData fields, and the password
		// is read back from there when the envelope is built.
		ApplicationData.mReferenceId = referenceId;
		ApplicationData.mPassword = password;
		// The inner mt3 document starts with the stored ApplicationData.mImei, followed by the
		// three caller values. It is compressed as one string for mt2.
		String message_part1 = "<mt3>"	+ "<t1>"+ApplicationData.mImei+"</t1>";
		String message_part2 = "<t2>"+t4+"</t2>";
		String message_part3 = "<t3>"+t3+"</t3>";
		String message_part4 = "<t4>"+t2+"</t4>";
		
		
		String message_part5 = "</mt3>";
		String strReqData = message_part1 + message_part2 + message_part3 + message_part4 + message_part5;
		StringBuffer wn56Request = new StringBuffer();
		wn56Request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		wn56Request.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		wn56Request.append("<soap12:Body>");
		wn56Request.append("<wm56 xmlns=\"MSWIPEGATEWAY\">");
		// From here the de document is written with &lt; and &gt; entities, so it travels as text
		// inside p1 rather than as child elements of the SOAP body. mt1 carries the compressed
		// credentials and version, and mt2 carries the compressed mt3 payload.
		wn56Request.append("<p1>&lt;de&gt;");
		wn56Request.append("&lt;mt1&gt;");
		wn56Request.append("&lt;t1&gt;" + Constants.compressMetaData(referenceId) + "&lt;/t1&gt;");
		wn56Request.append("&lt;t2&gt;" + Constants.compressMetaData(AppPrefrences.getWebserviceVersion()) + "&lt;/t2&gt;");
		wn56Request.append("&lt;t3&gt;" + Constants.compressMetaData(ApplicationData.mPassword)+ "&lt;/t3&gt;");
		wn56Request.append("&lt;/mt1&gt;");
		wn56Request.append("&lt;mt2&gt;");
		wn56Request.append("&lt;t1&gt;" + Constants.compressData(strReqData,context)+ "&lt;/t1&gt;");
		wn56Request.append("&lt;/mt2&gt;");
		wn56Request.append("&lt;/de&gt;</p1>");
		wn56Request.append("</wm56>");
		wn56Request.append("</soap12:Body>");
		wn56Request.append("</soap12:Envelope>");
		// isPost, isSoap and mPostData must all be set before start() runs the request.
		isSoap = true;
		mPostData = wn56Request.toString();
		start();
	
	}
	
	/**
	 * Three steps run in a chain: the reply is unwrapped into TxMessage, TxMessage is parsed into
	 * records, and the result is validated. The first non-empty string in the chain becomes the
	 * failure reason, and any exception becomes message 20024. When the inherited parse already
	 * reports an error, decoding is skipped entirely.
	 */
	protected void parse(String result, String errorMessage, String response){
		super.parse(result, errorMessage, response);
		if( errorMessage.length() == 0 ){
			try{
				hashMember.clear();
				errorMessage = processPreAuthResponceData(result);
				if( errorMessage.length() == 0 ){
					String TxMessage = hashMember.get("TxMessage");
					if( TxMessage == null ){
						errorMessage = Constants.getString(context,20005);
					}else{
						// Clearing drops TxMessage so that validation only sees the keys produced
						// by the inner document.
						hashMember.clear();
						errorMessage = processPreAuthResponceMessage(TxMessage);
						if( errorMessage.length() == 0 ){
							errorMessage = ValidateXmlResponseMessage(null);
						}
					}
				}
			}catch (Exception e) {
				errorMessage = Constants.getString( context,20024);
			}
		}
		// The listener is called on the main looper in both the success and failure cases. Success
		// hands over the accumulated record list.
		Handler handler = new Handler(context.getMainLooper());
		final PreauthTransactionDetailsResponsedata preauthTransactionDetailsResponsedata = new PreauthTransactionDetailsResponsedata();
		if( errorMessage.length() > 0 ){
			preauthTransactionDetailsResponsedata.setResponseStatus(false);
			preauthTransactionDetailsResponsedata.setResponseFailureReason(errorMessage);
		}else{
			preauthTransactionDetailsResponsedata.setResponseStatus(true);
			preauthTransactionDetailsResponsedata.setPreauthTxtResultData(mPreAuthListData);
		}
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// The ApplicationData process flags are reset just before the callback, on the
				// main thread.
				ApplicationData.mIsProcessStarted = false;
				ApplicationData.mProcessedEndTime = System.currentTimeMillis();
				mMswipeWisepadControllerResponseListener.onReponseData(preauthTransactionDetailsResponsedata);
			
			}
		});
	}
	
	/**
	 * Checks run in this order. A missing de gives 20005. An ErrMsg that is empty gives 20005, one
	 * equal to "record not found" in any case gives 20035, and any other ErrMsg is returned as is.
	 * With no ErrMsg and zero records the result is 20035. Otherwise the empty string means
	 * success.
	 */
	public String ValidateXmlResponseMessage(StringBuffer errorMessage) {
		String Value = new String();
		Value = hashMember.get("de");
		if (Value == null) {
			return Constants.getString(context,20005);
		} else {
			Value = hashMember.get("ErrMsg");
			if (Value != null) {
				if (Value.length() == 0) {
					return Constants.getString(context,20005);
				}
				else if (Value.equalsIgnoreCase("record not found")) {
					return Constants.getString(context,20035);
				} else {
					return Value;
				}
			} else {
				if (ihistoryrecords == 0) {
					return Constants.getString(context,20035); 
				}
			}
		}
		return "";
	} 

	/**
	 * Walks the SOAP reply only up to the first wm56Result element. If there is none, the result
	 * is the empty string and no TxMessage is stored, which parse then reports as 20005.
	 */
	public String processPreAuthResponceData(String message) throws Exception{
		XmlPullParser myxml = Xml.newPullParser();
		try {

			myxml.setInput(new StringReader(message));
			int eventType = myxml.getEventType();
			int endDocument = 0;
			String error = "";
			while( endDocument == 0 ){
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_DOCUMENT:
					endDocument = 1;
					break;
				case XmlPullParser.START_TAG:

					if ("wm56Result".equalsIgnoreCase(myxml.getName().trim())) {
						String temp_Value = "";
						eventType = myxml.next();
						if( eventType == XmlPullParser.TEXT ) {
							temp_Value = myxml.getText();
						}
						StringBuffer charData = new StringBuffer();
						// Copies the first five characters only when the text has at least five,
						// so shorter text leaves charData empty and goes on to extractData. For
						// example, "false:bad ref" gives the prefix "false", and substring(6)
						// returns "bad ref".
						for ( int i = 0; i < 5 && temp_Value.length() >= 5; charData.append(temp_Value.charAt(i++) ) );
						if ( charData.toString().equalsIgnoreCase("false") ) {
							error = temp_Value.substring(6); 
						} else {
							try {
								String decryptedText = Constants.extractData(temp_Value,context);
								// A null from extractData is stored as "" so that parse still
								// finds the TxMessage key.
								hashMember.put("TxMessage",decryptedText == null ? "" :decryptedText);
							}catch (Exception e) {
								error = Constants.getString( context,20003);
							}
						}
						// The walk stops after the first wm56Result, so any later result elements
						// are ignored.
						endDocument = 1;
					}
					break;
				} 
				// This guard keeps next() from being called again once END_DOCUMENT has been
				// reached.
				if( eventType != XmlPullParser.END_DOCUMENT ){
					eventType = myxml.next();
				}
			}
			return error;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Fields t1 to t10 are read only while the parser is inside both de and an open mt1. Each mt1
	 * start creates a new PreAuthData, and each mt1 end appends it and increments ihistoryrecords.
	 * An ErrMsg sets endDocument, after which later fields and record ends are ignored while the
	 * walk continues. Example: a de holding two complete mt1 blocks adds two entries and leaves
	 * ihistoryrecords at 2.
	 */
	public String processPreAuthResponceMessage(String message) throws Exception{
		XmlPullParser myxml = Xml.newPullParser();
		PreAuthData preAuthData =   null;

		String [] arrElements 	= {
				"t1",	"t2",	"t3",
				"t4",	"t5", 	"t6", 	
				"t7",	"t8",	"t9",
				"t10"
		};

		int endDocument = 0;
		try {
			boolean inMt1=false,inDe=false;
			myxml.setInput(new StringReader(message));
			int eventType = myxml.getEventType();
			while( eventType != XmlPullParser.END_DOCUMENT ){
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String telemtry = myxml.getName().toString();
					if( "de".equalsIgnoreCase(myxml.getName().trim())) {
						// de is stored with an empty value purely as a presence marker, which the
						// validation step checks.
						hashMember.put("de","");
						inDe = true;
					} else if (  "ErrMsg".equalsIgnoreCase(myxml.getName().trim()) ) {
						eventType = myxml.next();
						if ( eventType == XmlPullParser.TEXT ) {
							String temp_Value = myxml.getText();
							hashMember.put(telemtry,
									temp_Value == null ? "" : temp_Value);
						} else if ( eventType == XmlPullParser.END_TAG ) {
							hashMember.put(telemtry,"");
						}
						endDocument = 1;
					} else if ( "mt1".equalsIgnoreCase(myxml.getName().trim()) ) {
						preAuthData  =  new PreAuthData();
						inMt1 = true;
					} else {
						if( endDocument == 1 || !inDe || !inMt1 ){
							break;
						}
						String tagValue = myxml.getName().toString();
						if ( tagValue.equalsIgnoreCase("t1") ) {
							// nextText returns the element's text and leaves the parser on its end
							// tag, so the next loop step moves past it.
							preAuthData.trxDate = myxml.nextText();
						}else if(tagValue.equalsIgnoreCase("t2")){
							preAuthData.cardLastFourDigits = myxml.nextText();
						}else if(tagValue.equalsIgnoreCase("t3")){
							preAuthData.trxAmount = myxml.nextText();
						}else if(tagValue.equalsIgnoreCase("t4")){
							preAuthData.trxNotes = myxml.nextText();
						}else if(tagValue.equalsIgnoreCase("t5")){
							preAuthData.merchantInvoce = myxml.nextText();
						}else if(tagValue.equalsIgnoreCase("t6")){
							preAuthData.stanNo = myxml.nextText();
						}else if(tagValue.equalsIgnoreCase("t7")){
							preAuthData.voucherNo = myxml.nextText();
						}else if(tagValue.equalsIgnoreCase("t8")){
							preAuthData.authNo = myxml.nextText();
						}else if(tagValue.equalsIgnoreCase("t9")){
							preAuthData.rrNo = myxml.nextText();
						}else if(tagValue.equalsIgnoreCase("t10")){
							preAuthData.prismInvoiceNo = myxml.nextText();
						}
					}

					break;
				case XmlPullParser.END_TAG:
					// A record is added only if no ErrMsg has been seen, so records that close
					// after an error message are dropped.
					if ( endDocument == 0 && inMt1 ) {
						if ( "mt1".equalsIgnoreCase(myxml.getName().trim()) ) {
							ihistoryrecords++;
							mPreAuthListData.add(preAuthData);
							inMt1 = false;
						}
					}
					break;
				}
				eventType = myxml.next();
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
