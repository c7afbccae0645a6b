/*
 * Builds a SOAP request for the card transaction history of a user and sends it through the
 * inherited network machinery, then decodes the reply in parse. The reply is decoded in two
 * passes: processHistoryData pulls the encoded payload out of wm33Result into hashMember, and
 * processHistoryDataResMessage walks its de/mt1 records into an XML string while counting records.
 * ValidateXmlResponseMessageHistoryData turns ErrMsg or an empty result into a failure message.
 * The three steps share hashMember, stXMLHistoryData and ihistoryrecords, so they must run in that
 * order for one response at a time. processHistoryDataResMessageApp reads the same record layout
 * into HistoryData objects instead.
 */
package com.mivanor.wisepad.sdk.manager.cardsale;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.CardHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.HistoryData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class CardHistoryController extends NetworkManager{
	public static final String log_tab = "CardHistoryController=>";
	/**
	 * Holds the keys found by the current parsing pass: TxMessage after the first pass, then de
	 * and ErrMsg after the second.
	 */
	public HashMap<String, String> hashMember = new HashMap<String, String>();
	private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;
	/**
	 * Number of complete mt1 records seen by the last record pass; zero makes validation report
	 * the no-records message.
	 */
	int ihistoryrecords=0;
	/**
	 * Accumulates one data element per record; validation wraps it in de, and parse wraps that in
	 * ResultElement.
	 */
	String stXMLHistoryData="";
	Context mContext = null;
	public CardHistoryController(Context context, MSWisepadControllerResponseListener responseListener) {
		super(context);
		mContext = context;
		this.mMswipeWisepadControllerResponseListener = responseListener;
		mRequestUrl = AppPrefrences.getSOAPurl();
	}
	
	public void getCardHistory(String forUserName, String forPassword,
			String filterCondition,
			MSWisepadController.NETWORK_SOURCE eNetworkSource) throws Exception {

		// Runs before the password or any request state is touched.
		Constants.validateNetworkSource(mContext, eNetworkSource);
		// Stored in shared application data, and read back below when the t3 credential field is
		// written.
		ApplicationData.mPassword = forPassword;
		isPost = true;
		String metData = "";
		metData = "<mt3><t1>" + ApplicationData.mImei + "</t1>";
		metData = metData + "<t2></t2>";
		metData = metData + "<t3></t3>";
		// An empty filter leaves out the t4 element; a null filter throws here, before the request
		// is built.
		if (filterCondition.length() > 0) {
			// Escaping keeps characters such as < or & in the filter from breaking the mt3 markup.
			metData = metData + "<t4>" + TextUtils.htmlEncode(filterCondition) + "</t4>";
		}
		metData = metData + "</mt3>";

		StringBuffer postBuffer = new StringBuffer();
		postBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		postBuffer
				.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		postBuffer.append("<soap12:Body>");
		postBuffer.append("<wm33 xmlns=\"MSWIPEGATEWAY\">");

		// The inner de payload is written with &lt; and &gt; escapes, so the gateway sees it as
		// text inside p1 and not as child elements of the SOAP body.
		postBuffer.append("<p1>&lt;de&gt;");
		postBuffer.append("&lt;mt1&gt;");
		postBuffer.append("&lt;t1&gt;"
				+ Constants.compressMetaData(forUserName) + "&lt;/t1&gt;");
		postBuffer.append("&lt;t2&gt;"
				+ Constants.compressMetaData(AppPrefrences
						.getWebserviceVersion()) + "&lt;/t2&gt;");
		postBuffer
				.append("&lt;t3&gt;"
						+ Constants
								.compressMetaData(ApplicationData.mPassword)
						+ "&lt;/t3&gt;");
		postBuffer.append("&lt;/mt1&gt;");

		// The mt3 block goes through compressData, while the credential fields use
		// compressMetaData.
		postBuffer.append("&lt;mt2&gt;&lt;t1&gt;"
				+ Constants.compressData(metData, mContext)
				+ "&lt;/t1&gt;&lt;/mt2&gt;");

		postBuffer.append("&lt;/de&gt;</p1>");

		postBuffer.append("</wm33>");
		postBuffer.append("</soap12:Body>");
		postBuffer.append("</soap12:Envelope>");
		isSoap = true;
		// The finished envelope is stored before start(), which runs in the superclass and sends
		// mPostData as a SOAP post.
		mPostData = postBuffer.toString();
		
		start();
	
	}

	@Override
	public void parse(String responseData, String respError, String response) {
		
		Bundle oBundle = new Bundle();
		Message msg = new Message();
		String errorMessage = "";
		// An empty respError means the transport step gave back a body to parse; otherwise its
		// text becomes the failure reason.
		if (respError.length() == 0) {
			try {

				// Cleared so that keys left from an earlier response cannot be mistaken for this
				// one's.
				hashMember.clear();
				errorMessage = processHistoryData(responseData);
				if (errorMessage.length() == 0) {
					String stData = hashMember.get("TxMessage");
					if (stData == null) {
						errorMessage = Constants.getString(mContext,
								20005);
						
					} else {
						// Cleared again so the second pass sees only the de and ErrMsg keys of the
						// inner message, not TxMessage.
						hashMember.clear();
						errorMessage = processHistoryDataResMessage(stData);
						if (errorMessage.length() == 0) {
							// The argument is not read; validation works only from hashMember and
							// the record fields.
							errorMessage = ValidateXmlResponseMessageHistoryData(null);
						}
						
					}
				}
			} catch (Exception exX) {
				// Any exception from either pass, including XML errors rethrown by the parsers,
				// becomes the message for code 20033.
				errorMessage = Constants.getString(mContext,
						20033);
				exX.printStackTrace();
			}

		} else {
			errorMessage = respError;
		}

		final CardHistoryDetailsResponseData cardHistoryDetailsResponseData = new CardHistoryDetailsResponseData();

		if (errorMessage.length() > 0) {
			cardHistoryDetailsResponseData.setResponseStatus(false);
			cardHistoryDetailsResponseData
					.setResponseFailureReason(errorMessage);
			
		}else{
			cardHistoryDetailsResponseData.setResponseStatus(true);
			// With two records the result looks like
			// <ResultElement><de><data>…</data><data>…</data></de></ResultElement>.
			cardHistoryDetailsResponseData.setCardHistoryResultData("<ResultElement>"+
		stXMLHistoryData+"</ResultElement>");
		}

		// Posting to the main looper means the listener and the shared process flags are always
		// updated on the main thread, whatever thread calls parse.
		Handler h = new Handler(mContext.getMainLooper());

		h.post(new Runnable() {

			@Override
			public void run() {
				ApplicationData.mIsProcessStarted=false;
				ApplicationData.mProcessedEndTime = System.currentTimeMillis();
				mMswipeWisepadControllerResponseListener
				.onReponseData(cardHistoryDetailsResponseData);

			}
		});

	}

	public String ValidateXmlResponseMessageHistoryData(StringBuffer stData) {
		
		String errorMessage = "";
		String getErrorMessage = "";
		
		// A missing de key means the record pass never met a de element, so the reply is treated
		// as malformed.
		String value1 = hashMember.get("de");
		if (value1 == null) {
			errorMessage = Constants.getString(mContext,
					20005);
		} else {
			getErrorMessage = hashMember.get("ErrMsg");
			if (getErrorMessage != null) {
				// ErrMsg present but empty gives the same generic message as a missing de.
				if (getErrorMessage.length() == 0) {
					errorMessage = Constants.getString(mContext,
							20005);
				} else if (getErrorMessage
						.equalsIgnoreCase("record not found")) {
					errorMessage = Constants
							.getString(mContext, 20035);
					
				} else {
					errorMessage = getErrorMessage;
				}
				
			} else {
				if(ihistoryrecords==0){
					errorMessage = Constants
							.getString(mContext, 20035);
				}else{
					// Wraps the accumulated records in place, so this method is meant to run once
					// per response.
					stXMLHistoryData="<de>"+stXMLHistoryData+"</de>";
				}
				
			}

		}

		return errorMessage;
	}

	public String processHistoryData(String porcessingString) throws Exception {
		String errorMessage = "";

		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(porcessingString));
			int eventType = parser.getEventType();

			boolean done = false;
			// Stops at the first wm33Result element or at the end of the document, whichever comes
			// first.
			while (done == false) {
				switch (eventType) {									
				case XmlPullParser.START_TAG:
				{
					String sFullname = parser.getName().toString()
							.trim();
					if ("wm33Result".equalsIgnoreCase(sFullname)) {
						// The result text must directly follow the start tag; any other event
						// leaves textValue empty.
						eventType = parser.next();
						String textValue = "";
						if (eventType == XmlPullParser.TEXT) {
							textValue = parser.getText();
						}
						
						// a result starting with "false" carries an error message after the prefix
						StringBuffer stbuffer = new StringBuffer();
						// Text shorter than five characters leaves the buffer empty, so it can
						// never match "false" and is treated as payload.
						for (int i = 0; i < 5; i++) {
							if(textValue.length()>=5){
							stbuffer.append(textValue.charAt(i));
							}
						}
						boolean isInvalidXmlNodeError = stbuffer.toString().equalsIgnoreCase("false");
						if (isInvalidXmlNodeError) {
							// The error text starts at index 6, skipping the five-letter prefix
							// and one more character.
							errorMessage = textValue.substring(6);
						} else {
							try {
								// A null from extractData is stored as an empty string, so the
								// caller only sees a null TxMessage when wm33Result was missing.
								String extractedData = Constants.extractData(textValue, mContext);
								hashMember
										.put("TxMessage",
												(extractedData == null) ? ""
														: extractedData);
							} catch (Exception ex) {
								// A decoding failure becomes the message for code 20003 and leaves
								// TxMessage unset.
								errorMessage = Constants.getString(mContext,
										20003);
							}

						}
						done = true;
					}
				}
					break;
				case XmlPullParser.END_DOCUMENT:
					done = true;
					break;
				}
				// Advancing is skipped at the document end so the loop does not read past it.
				if (eventType != XmlPullParser.END_DOCUMENT) {
					eventType = parser.next();
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}

		return errorMessage;
	}

 
	public String processHistoryDataResMessage(String porcessingString)
			throws Exception {
		String errorMessage = "";
		// Reset here because both outputs are fields that would otherwise keep data from a
		// previous response.
		stXMLHistoryData="";
		ihistoryrecords=0;
		XmlPullParser parser = Xml.newPullParser();
		int i = 0;
		String retainKey = "";
		// record fields t1..t12 are expected in this order inside each mt1 node
		String[] mFields = new String[] { "t1", "t2", "t3", "t4", "t5", "t6",
				"t7", "t8", "t9", "t10", "t11", "t12" };
		try {
			parser.setInput(new StringReader(porcessingString));
			int eventType = parser.getEventType();

			boolean isDataNode = false;
			boolean isRecordOpen = false;
			boolean isErrorOcuured = false;
			StringBuffer strbuffer = new StringBuffer();
			// next() is called at the top of each turn, so the START_DOCUMENT event is never
			// handled.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();

				switch (eventType) {
				case XmlPullParser.END_TAG: {
					// A record is added only when its mt1 closes and no ErrMsg has appeared; after
					// an ErrMsg no further records are kept.
					if (isErrorOcuured == false && isRecordOpen
							&& "mt1".equalsIgnoreCase(parser.getName().trim())) {
						this.ihistoryrecords++;
						stXMLHistoryData=stXMLHistoryData+"<data>"+strbuffer.toString()+"</data>";

						isRecordOpen = false;
						i = 0;
						strbuffer = new StringBuffer();
					}

				}
					break;
				case XmlPullParser.START_TAG:
				{										
					String sFullname = parser.getName().toString().trim();						
					
					// Field tags are only read once de has been seen, and only inside an open mt1.
					if ("de".equalsIgnoreCase(sFullname)) {
						hashMember.put("de", "");
						isDataNode = true;
					} else if ("ErrMsg".equalsIgnoreCase(sFullname)) {
						retainKey = parser.getName().toString();
						eventType = parser.next();
						if (eventType == XmlPullParser.TEXT) {
							String textValue = parser.getText();
							hashMember.put(retainKey,
									(textValue == null) ? "" : textValue);
						} else if (eventType == XmlPullParser.END_TAG) {
							hashMember.put(retainKey, "");
						}
						// Setting this flag stops the record capture for the rest of the document.
						isErrorOcuured=true;

					} else if ("mt1".equalsIgnoreCase(sFullname)) {
						// A new mt1 drops any partly filled buffer from a record that never
						// closed.
						strbuffer = new StringBuffer();
						isRecordOpen = true;
					} else if (isDataNode && isRecordOpen && isErrorOcuured == false) {

						retainKey = parser.getName().toString();

						// Index i advances only when the tag matches the next expected name; if t3
						// is missing, t4 onward never match "t3" and the rest of that record is
						// skipped.
						if (i < mFields.length && retainKey.equals(mFields[i])) {
							String textValue = "";
							eventType = parser.next();

							if (eventType == XmlPullParser.TEXT) {
								textValue = parser.getText();
							}
							
							// Encoding keeps values containing < or & from breaking the generated
							// XML; for example, an amount of 10.00 becomes
							// <TrxAmount>10.00</TrxAmount>.
							textValue = TextUtils.htmlEncode(textValue);
							if(i==0){
								strbuffer.append("<TrxDate>"+textValue+"</TrxDate>");
							}else if(i==1){
								strbuffer.append("<CardLastFourDigits>"+textValue+"</CardLastFourDigits>");
							}else if(i==2){
								strbuffer.append("<TrxAmount>"+textValue+"</TrxAmount>");
							}else if(i==3){
								strbuffer.append("<TrxType>"+textValue+"</TrxType>");
							}else if(i==4){
								strbuffer.append("<TrxNotes>"+textValue+"</TrxNotes>");
							}else if(i==5){
								strbuffer.append("<MerchantInvoice>"+textValue+"</MerchantInvoice>");
							}else if(i==6){
								strbuffer.append("<StanNo>"+textValue+"</StanNo>");
							}else if(i==7){
								strbuffer.append("<VoucherNo>"+textValue+"</VoucherNo>");
							}else if(i==8){
								strbuffer.append("<AuthNo>"+textValue+"</AuthNo>");
							}else if(i==9){
								strbuffer.append("<RRNo>"+textValue+"</RRNo>");
							}else if(i==10){
								strbuffer.append("<TrxStatus>"+textValue+"</TrxStatus>");
							}else if(i==11){
								strbuffer.append("<TerminalMessage>"+textValue+"</TerminalMessage>");
							}

							i++;

						}
					}
				}
					break;

				}

			}

		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}

		return errorMessage;
	}
	
	public ArrayList<HistoryData> processHistoryDataResMessageApp(String porcessingString)
			throws Exception {
		String errorMessage = "";

		XmlPullParser parser = Xml.newPullParser();
		int i = 0;
		String retainKey = "";
		// record fields t1..t12 are expected in this order inside each mt1 node
		String[] mFields = new String[] { "t1", "t2", "t3", "t4", "t5", "t6",
				"t7", "t8", "t9", "t10", "t11", "t12" };
		// Records are returned as objects rather than as an XML string, and any ErrMsg text is
		// raised as an exception at the end.
		ArrayList<HistoryData> arrayListHistoryData = new ArrayList<HistoryData>();
		HistoryData historyData=null;															
		try {
			parser.setInput(new StringReader(porcessingString));
			int eventType = parser.getEventType();

			boolean isDataNode = false;
			boolean isRecordOpen = false;
			boolean isErrorOcuured = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();

				switch (eventType) {
				case XmlPullParser.END_TAG: {
					if (isErrorOcuured == false && isRecordOpen
							&& "mt1".equalsIgnoreCase(parser.getName().trim())) {
						// Adds to the shared counter without resetting it first, unlike the
						// string-building pass.
						this.ihistoryrecords++;
						arrayListHistoryData.add(historyData);

						isRecordOpen = false;
						i = 0;
						historyData=null;							
					}

				}
					break;
				case XmlPullParser.START_TAG:
				{										
					String sFullname = parser.getName().toString().trim();						
					
					if ("de".equalsIgnoreCase(sFullname)) {
						hashMember.put("de", "");
						isDataNode = true;
					} else if ("ErrMsg".equalsIgnoreCase(sFullname)) {
						retainKey = parser.getName().toString();
						eventType = parser.next();
						if (eventType == XmlPullParser.TEXT) {
							errorMessage = parser.getText();
							hashMember.put(retainKey,
									(errorMessage == null) ? "" : errorMessage);
						} else if (eventType == XmlPullParser.END_TAG) {
							// An ErrMsg element with no text gets a fixed message here, so it
							// still causes the exception below.
							errorMessage = "Invalid response from server.";
							hashMember.put(retainKey, "");
						}
						isErrorOcuured=true;

					} else if ("mt1".equalsIgnoreCase(sFullname)) {
						// A fresh object is created for each mt1, and field tags are only read
						// while it is open, so the assignments below never see a null record.
						historyData=new HistoryData();
						isRecordOpen = true;
					} else if (isDataNode && isRecordOpen && isErrorOcuured == false) {

						retainKey = parser.getName().toString();

						if (i < mFields.length && retainKey.equals(mFields[i])) {
							String textValue = "";
							eventType = parser.next();

							if (eventType == XmlPullParser.TEXT) {
								textValue = parser.getText();
							}
							
							if(i==0){
								historyData.trxDate = textValue;
							}else if(i==1){
								historyData.cardLastFourDigits = textValue;
							}else if(i==2){
								historyData.trxAmount = textValue;
							}else if(i==3){
								historyData.trxType = textValue;
							}else if(i==4){
								historyData.trxNotes = textValue;
							}else if(i==5){
								historyData.merchantInvoce = textValue;
							}else if(i==6){
								historyData.stanSale = textValue;
							}else if(i==7){
								historyData.voucherSale = textValue;
							}else if(i==8){
								historyData.authNo = textValue;
							}else if(i==9){
								historyData.rrNo = textValue;
							}else if(i==10){
								historyData.TrxStatus = textValue;
							}else if(i==11){
								historyData.TerminalMessage = textValue;
							}								

							i++;

						}
					}
				}
					break;

				}

			}

		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		
		// Whitespace-only error text counts as no error, so the list is returned.
		if(errorMessage.trim().length()>0) { 
			throw new Exception(errorMessage);
		}else {
			return arrayListHistoryData;
		}
	}

}
