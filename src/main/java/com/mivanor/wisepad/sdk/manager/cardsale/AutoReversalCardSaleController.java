/*
 * Sends an auto-reversal request for a card sale over the web socket connection and reports the
 * outcome to a listener. autoReversalCardSaleTrx reformats the date and builds an XML payload. It
 * wraps that payload with compressed header values in a wm52 request and hands it to
 * processNetworkRequest, and the base class later calls parse with the reply. parse decodes the
 * reply into the shared hashMember map in two passes: processAutoReversalXmlResponse stores the
 * extracted text under TxMessage, then processAutoReversalCardSalesResMessage fills the map with
 * child tags that ValidateXmlResponseMessage checks. Each call to parse ends by sending one
 * AutoReversalResponseData to the listener.
 */
package com.mivanor.wisepad.sdk.manager.cardsale;

import android.content.Context;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkWebSocketManager;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.AutoReversalResponseData;
import com.mivanor.wisepad.sdk.exceptions.DataDecryptionException;
import com.mivanor.wisepad.sdk.exceptions.InvalidResponseException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class AutoReversalCardSaleController extends NetworkWebSocketManager{

	/**
	 * Root element name of the inner payload; both the request builder and the reply parser key on
	 * it, so the two must agree.
	 */
	public static final String XML_DOCUMENT_TAG = "zz";

	private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;
	private Context mContext = null;
	/**
	 * Holds parse results shared between the reply-processing methods: first the TxMessage entry,
	 * then, after a clear, the root tag key and each direct child's text. It is public and is only
	 * emptied by that clear.
	 */
	public  HashMap < String, String > hashMember = new HashMap < String, String >();
	public AutoReversalCardSaleController(Context context,MSWisepadControllerResponseListener mswipeWisepadControllerResponseListener) {
		super(context);
		this.mContext = context;
		this.mMswipeWisepadControllerResponseListener = mswipeWisepadControllerResponseListener;
	}
	/**
	 * Any failure while building or sending the request is thrown as a DataDecryptionException
	 * with error number 104.
	 */
	public void autoReversalCardSaleTrx(String authDateTime,String currencyCode,String tlvData,String txnAmount,String trxCurrencyDesc,String txnStatus,String lsEmvTxnResponse
	) throws Exception{

		// Converts authDateTime from day/month/two-digit-year into year-month-day with a
		// four-digit year; if parsing fails, the trace is printed and tag b is sent empty.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
		String dtStart = "";
		try {
			Date date = sdf.parse(authDateTime);
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			dtStart = format.format(date);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String msRequestData="";
		try
		{

			StringBuffer sbPayload=new StringBuffer();

			sbPayload.append("<"+XML_DOCUMENT_TAG+">");

			sbPayload.append("<a>"+ApplicationData.mImei+"</a>");

			sbPayload.append("<b>"+dtStart+"</b>");
			sbPayload.append("<c>"+currencyCode+"</c>");
			sbPayload.append("<d>"+tlvData+"</d>");
			sbPayload.append("<e>"+txnAmount+"</e>");

			// Tag f is always sent empty.
			sbPayload.append("<f>"+""+"</f>");
			sbPayload.append("<g>"+trxCurrencyDesc+"</g>");
			sbPayload.append("<h>"+txnStatus+"</h>");

			// the EMV response is only sent for JET SDK integrations
			if(ApplicationData.mAppIntegrationType==ApplicationData.AppIntegrationType.SDK && ApplicationData.mSDKIntegrationType==ApplicationData.SDKIntegrationType.JET){
				sbPayload.append("<i>"+lsEmvTxnResponse+"</i>");
			}


			sbPayload.append("</"+XML_DOCUMENT_TAG+">");

			// The payload is compressed as a whole by compressData with the context, while each
			// header value goes through compressMetaData on its own.
			msRequestData="<d act=\"wm52\">"+ "<a>" + // start of header
					"<b>" + Constants.compressMetaData(ApplicationData.mReferenceId) + "</b>" + // Reference ID
					"<c>" + Constants.compressMetaData(AppPrefrences.getWebserviceVersion()) + "</c>" + // Web service version
					"<d>" + Constants.compressMetaData(ApplicationData.mPassword) + "</d>" + // Application Password
					"</a>" + // end of header

					// start of payload
					"<b>" + "<c>" + Constants.compressData(sbPayload.toString(), mContext) + "</c>" + "</b>" + "</d>";// end of payload

			
			// The reply arrives later through parse, so this method returns no result.
			processNetworkRequest(msRequestData);
			

		}
		catch(Exception e)
		{

			e.printStackTrace();
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			// Failures from the compression helpers or the send are rethrown as this exception,
			// with the original stack trace attached as text.
			DataDecryptionException ddException = new DataDecryptionException(Constants.getString(mContext, 20004), 104, Constants.getString(mContext, 20012));
			ddException.setExceptionStackStrace(errors.toString());
			throw ddException;

		}
	}
	
	/**
	 * errorMessage must be non-null, and a non-empty errorNo must be a decimal integer because it
	 * is later passed to Integer.parseInt. A transport error (non-empty errorMessage) skips
	 * decoding and goes straight to the failure result.
	 */
	@Override
	public void parse(String response,String errorMessage, String errorNo) 
	{

		String errorCode = "";
		// A transport error number gets the generic code 20037; exceptions during decoding replace
		// it with their own code.
		if (errorNo != null && errorNo.length() > 0) {
			errorCode = Constants.getString(mContext, 20037);
		}
		if (errorMessage.length() == 0) 
		{
			try 
			{
				String msReason=processAutoReversalXmlResponse(response);
				if(msReason.length()==0)
				{
					// A missing TxMessage means extraction stored nothing, so the reply is
					// reported with message 20005.
					String msTxMessage=hashMember.get("TxMessage");
					if(msTxMessage==null)
						errorMessage=Constants.getString(mContext, 20005);
					else
					{
						// Cleared before the second pass so that ValidateXmlResponseMessage sees
						// only the tags parsed from TxMessage, not the TxMessage entry itself.
						hashMember.clear();
						
						msReason=processAutoReversalCardSalesResMessage(msTxMessage);
						if(msReason.length()==0)
						{
							errorMessage=ValidateXmlResponseMessage();
						}
						else
						{
							errorMessage=msReason;
						}
					}

				}
				else
				{
					errorMessage=msReason;

				}
			} 
			catch (InvalidResponseException e) 
			{
				errorNo = e.getErrorNo() + "";
				errorCode = e.getErrorCode();
				errorMessage = e.getMessage();
			} 
			catch (DataDecryptionException e) 
			{
				errorNo = e.getErrorNo() + "";
				errorCode = e.getErrorCode();
				errorMessage = e.getMessage();
			}
			catch (Exception e) 
			{
				// Other exceptions, such as XML parse errors, become error number 102.
				errorNo = "102";
				errorCode = Constants.getString(mContext, 20012);
				errorMessage = Constants.getString(mContext, 20016);
			}
		}
		AutoReversalResponseData result = new AutoReversalResponseData();
		if (errorMessage.length() > 0) {
			result.setResponseStatus(false);
			result.setResponseFailureReason(errorMessage);

			result.setErrorCode(errorCode);

			if (errorNo != null && errorNo.length() > 0) {
				// Success results carry no error number even if one was passed in.
				result.setErrorNo(Integer.parseInt(errorNo));
			}

		} else {
			result.setResponseStatus(true);
		}
		// Clears the shared busy flag and stamps the end time before notifying the listener on the
		// thread that called parse.
		ApplicationData.mIsProcessStarted = false;
		ApplicationData.mProcessedEndTime = System.currentTimeMillis();
		mMswipeWisepadControllerResponseListener.onReponseData(result);
	}
	
	/**
	 * Checks the map filled from TxMessage: the root tag must be present, tag a must read true or
	 * false ignoring case and surrounding spaces, and tag c must exist. A missing or malformed
	 * value throws error 103. A false status throws error 100 with tag c's text as the message, so
	 * an empty string is returned only on success.
	 */
	protected String ValidateXmlResponseMessage() 
			throws Exception 
			{
		Boolean mbStatus;

		String TAG_A = "a";
		String TAG_B = "c";

		if (hashMember.get(XML_DOCUMENT_TAG) == null) 
		{
			
			throw new InvalidResponseException(Constants.getString(mContext, 20005), 103, Constants.getString(mContext, 20001));
		}

		String msStatus = hashMember.get(TAG_A);
		if (msStatus == null) 
		{
			
			throw new InvalidResponseException(Constants.getString(mContext, 20005), 103, Constants.getString(mContext, 20001));
		}

		if (msStatus.trim().equalsIgnoreCase("false")) 
		{
			mbStatus = false;
		}
		else if (msStatus.trim().equalsIgnoreCase("true")) 
		{
			mbStatus = true;
		}
		else 
		{
			
			throw new InvalidResponseException(Constants.getString(mContext, 20005), 103, Constants.getString(mContext, 20001));
		}

		String msReason = hashMember.get(TAG_B);
		if (msReason == null) 
		{
			
			throw new InvalidResponseException(Constants.getString(mContext, 20005), 103, Constants.getString(mContext, 20001));
		}

		if (mbStatus == false) 
		{
			
			throw new InvalidResponseException(msReason, 100, Constants.getString(mContext, 20001));
		} 
		else 
		{
			return "";
		}
			}
	/**
	 * Returns an empty string after storing the extracted text under TxMessage; failures are
	 * thrown rather than returned.
	 */
	protected String processAutoReversalXmlResponse(String response) 
			throws Exception 
			{
		try 
		{
			
			try 
			{
				String msData = "";
				int iCnt = 0;
				
				// a response starting with "false" carries a plain error message
				StringBuffer sbToken=new StringBuffer();
				// Copies the first five characters only when the reply is at least five long;
				// shorter replies leave the token empty and go to extraction. Example: for
				// false,Card declined the token is false, and substring(6) yields Card declined,
				// skipping the one separator character.
				while(iCnt <5 && response.length()>=5)
				{
					sbToken.append(response.charAt(iCnt));
					iCnt++;
				}
				if(sbToken.toString().equalsIgnoreCase("false"))
				{
					
					String msErrorMessage=response.substring(6);
					throw new InvalidResponseException(msErrorMessage,100, Constants.getString(mContext, 20001));
				}
				else 
				{
					
					try
					{
						// Extraction failures are rethrown as DataDecryptionException with error
						// number 102 and the stack trace as text.
						msData = Constants.extractData(response, mContext);
					}
					catch(Exception exp)
					{
						exp.printStackTrace();
						StringWriter errors = new StringWriter();
						exp.printStackTrace(new PrintWriter(errors));
						DataDecryptionException ddException = new DataDecryptionException(Constants.getString(mContext, 20003), 102, Constants.getString(mContext, 20001));
						ddException.setExceptionStackStrace(errors.toString());
						throw ddException;
					}
					
					
					// A null result is stored as an empty string, so parse finds the TxMessage key
					// and goes on to the XML pass.
					if (msData == null)
						msData = "";
					hashMember.put("TxMessage", msData);
					return "";
				}
			} 
			catch (InvalidResponseException e)
			{
				// The stack trace is attached to the exception as text before it is rethrown
				// unchanged.
				e.printStackTrace();
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				e.setExceptionStackStrace(errors.toString());
				throw e;

			}
			catch (Exception e) 
			{
				
				e.printStackTrace();
				throw e;
			}
		} finally 
		{
			
		}

			}

	/**
	 * Walks TxMessage with a pull parser and stores the text of each direct child of the root tag
	 * in hashMember. It returns an empty string when parsing completes; parse errors propagate to
	 * the caller.
	 */
	protected String processAutoReversalCardSalesResMessage(String TxMessage) 
			throws Exception 
			{
		XmlPullParser parser;
		parser = Xml.newPullParser();
		try 
		{
			
			try 
			{
				parser.setInput(new StringReader(TxMessage));
				int eventTye = XmlPullParser.START_TAG;
				String msTagName = "";
				// Level is 0 before the root tag opens, 1 inside it, and higher inside nested tags
				// with the same name. It becomes -1 once the root closes, after which no further
				// tags are stored.
				int iNestedLevel = 0;

				while (eventTye != XmlPullParser.END_DOCUMENT) 
				{
					eventTye = parser.next();

					switch (eventTye) 
					{
					case XmlPullParser.START_DOCUMENT:
						break;

					case XmlPullParser.END_DOCUMENT:
					{
						break;
					}

					case XmlPullParser.START_TAG:
					{
						msTagName = parser.getName().toString();
						// only direct children of the document tag are stored
						if (iNestedLevel == 1) 
						{
							eventTye = parser.next();
							if (eventTye == XmlPullParser.TEXT) 
							{
								String mstext = parser.getText();
								hashMember.put(msTagName, (mstext != null ? mstext : ""));
							} 
							else if (eventTye == XmlPullParser.END_TAG) 
							{
								hashMember.put(msTagName, "");
							}
						}
						if (iNestedLevel > 0) 
						{
							if (msTagName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) 
							{
								iNestedLevel++;
							}
						}

						// This check comes after the level-1 check, so the root tag itself moves
						// the level from 0 to 1 without being stored as its own child. It is
						// recorded with an empty value so ValidateXmlResponseMessage can confirm
						// it was present.
						if (iNestedLevel == 0) 
						{
							if (msTagName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) 
							{
								iNestedLevel++;
								hashMember.put(XML_DOCUMENT_TAG, "");
							}
						}

						break;
					}

					case XmlPullParser.END_TAG:
					{
						msTagName = parser.getName().toString();

						if (iNestedLevel == 1) 
						{
							if (msTagName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) 
							{
								// Setting -1 rather than 0 stops a second root element later in
								// the text from being stored.
								iNestedLevel = -1;
							}
						}

						if (iNestedLevel > 1) 
						{
							if (msTagName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) 
							{
								iNestedLevel--;
							}
						}

						break;
					}

					}
				}

				return "";
			} 
			catch (IOException e) 
			{
				
				e.printStackTrace();
				throw e;

			} 
			catch (Exception e) 
			{
				
				e.printStackTrace();
				throw e;
			}
		} finally 
		{
			
		}
			}

}
