/*
 * Fetches the details of a past transaction and turns the server's reply into a list of
 * CashSaleData records for the caller's listener. A request method first validates its arguments
 * and records the transaction type. It then wraps an encoded payload in an envelope and passes it
 * to processNetworkRequest, and the base class later calls parse with the raw reply. parse runs
 * three stages in order: processGetVoidXmlResponse unwraps the reply into hashMember,
 * processGetVoidResponseData walks the decoded XML into records, and ValidateXmlResponseMessage
 * checks the markers those stages left. The result reaches the listener on the main thread.
 */
package com.mivanor.wisepad.sdk.manager.cashsale;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkWebSocketManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.CashSaleData;
import com.mivanor.wisepad.sdk.data.CashSaleTrxDetailsResponseData;
import com.mivanor.wisepad.sdk.exceptions.DataDecryptionException;
import com.mivanor.wisepad.sdk.exceptions.InvalidRequestException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class GetCashSaleTrxDetails   extends NetworkWebSocketManager {
	
	private Context mContext;   
	
	/**
	 * Scratch map shared by the parse stages: it first holds the unwrapped reply under TxMessage,
	 * then, after a clear, the zz marker and any Error or ErrMsg values read from the decoded XML.
	 */
	private HashMap<String, String> hashMember = new HashMap<String, String>();
	/**
	 * Replaced with a fresh list at the start of each parse, so records from an earlier reply
	 * never appear in the next result.
	 */
	private ArrayList<CashSaleData> mCashSaleDataList = new ArrayList<CashSaleData>();

	private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;

    /**
     * Set by the request methods and read in parse to pick the failure message when decoding
     * throws; getCashTxrDetails sets it to null, which selects the generic message.
     */
    private TRX_TYPE aTrxType;
	public boolean isEmvSwiper = true;
	public boolean isPreAuth   = false;
	public boolean isRefund    = false;

	public static final String log_tab = "GetVoidSaleController=>";
	public static final String XML_ROW_TAG = "";
	/**
	 * Root element name used both for the outgoing payload and for each record element in the
	 * decoded reply.
	 */
	public static final String XML_DOCUMENT_TAG = "zz";

	public static final String XML_ERROR_TAG = "";
	public static final String XML_ERROR_MSG_TAG = "ErrMsg";
	
	/**
	 * Chooses the act attribute of the details request and the failure message that parse reports.
	 */
	public static enum TRX_TYPE
	
	{

        TRX_VOID,

		TRX_REFUND,
		TRX_PREAUTH,

	}

    public  GetCashSaleTrxDetails(Context   context,

                                   MSWisepadControllerResponseListener aListener) {

		super(context);  
		
		mContext              = context; 
		mMswipeWisepadControllerResponseListener = aListener;


	}
	
	/**
	 * Requests details for a void, pre-auth or refund transaction. The password and transaction id
	 * must be non-empty and a listener must be set; these are checked in that order, and each
	 * failure throws InvalidRequestException before any state changes.
	 */
	public void getVoidTxrDetails(String aTxnID, String aUserPassword, String aInvoice,String aTrxNotes,String aAmount,MSWisepadController.NETWORK_SOURCE aNetworkSource,TRX_TYPE aTrxType) throws Exception
	{
		
		if(aUserPassword.length()==0)
		{
			throw new InvalidRequestException(Constants.getString(mContext, 20007), 106, Constants.getString(mContext, 20001));
		}
		else if(aTxnID.length()==0)
			throw new InvalidRequestException(Constants.getString(mContext, 20014), 107, Constants.getString(mContext, 20001));	
		else if(mMswipeWisepadControllerResponseListener==null){
			throw new InvalidRequestException(Constants.getString(mContext, 20002), 101, Constants.getString(mContext, 20001));
		}

		// Stored before sending so that parse, which runs later on the reply, knows which failure
		// message to use.
		this.aTrxType = aTrxType;
		
		// Called outside the try block, so anything it throws reaches the caller as is rather than
		// being wrapped below.
		Constants.validateNetworkSource(mContext,aNetworkSource);
		
		try{
			
			// The password is kept in shared static state and read back from there for the
			// envelope header below.
			ApplicationData.mPassword = aUserPassword;	 
			
			// Inner payload: the device IMEI followed by amount, notes and invoice, with the
			// caller's values HTML-encoded so characters such as < or & cannot break the XML.
			String aXMLData = "<"+XML_DOCUMENT_TAG+"><a>"+ApplicationData.mImei+"</a>";
			aXMLData +="<b>"+TextUtils.htmlEncode(aAmount)+"</b>";
			aXMLData +="<c>"+TextUtils.htmlEncode(aTrxNotes)+"</c>";
			aXMLData +="<d>"+TextUtils.htmlEncode(aInvoice)+"</d>";		
			aXMLData += "</"+XML_DOCUMENT_TAG+">";		
			
			StringBuffer sb = new StringBuffer();
			
			// The act attribute of the outer element tells the server which operation is wanted,
			// with one value per TRX_TYPE.
			if(aTrxType==TRX_TYPE.TRX_VOID)
				sb.append("<d act=\"wm17\"><a>");
			else if(aTrxType==TRX_TYPE.TRX_PREAUTH)
				sb.append("<d act=\"wm56\"><a>");
			else if(aTrxType==TRX_TYPE.TRX_REFUND)
				sb.append("<d act=\"wm59\"><a>");
			
			// Transaction id, web service version and password go into the envelope header, each
			// through compressMetaData, while the inner payload goes through compressData.
			sb.append("<b>"+Constants.compressMetaData(aTxnID)+"</b>");     
			sb.append("<c>"+Constants.compressMetaData(AppPrefrences.getWebserviceVersion())+"</c>");      
			sb.append("<d>"+Constants.compressMetaData(ApplicationData.mPassword)+"</d>"); 
			
			sb.append("</a>");
			
			sb.append("<b><c>"+Constants.compressData(aXMLData, mContext)+"</c></b>");
			sb.append("</d>");

			processNetworkRequest(sb.toString());	
			
		}catch(Exception ex){
			
			ex.printStackTrace();
			
			// Any failure while building or sending is rethrown as DataDecryptionException code
			// 104, carrying the full stack trace as text.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			
			ex.printStackTrace(pw);
			
			
			DataDecryptionException dEx =
					
					new DataDecryptionException(Constants.getString(mContext, 20004),
																		 104,
																		 Constants.getString(mContext, 20001));
			
			dEx.setExceptionStackStrace(sw.toString());
			
			throw dEx;
			
			
		}
		
	}
	
	
	/**
	 * Requests details of a cash sale, using the same argument checks as getVoidTxrDetails.
	 * isCashMode writes CASH into the payload, otherwise BANK, and voucher and reference number
	 * are added as elements e and f.
	 */
	public void getCashTxrDetails(String aTxnID, String aUserPassword, String aReferenceNumber, String aTrxNotes, String aVoucher,boolean isCashMode,String aInvoice,MSWisepadController.NETWORK_SOURCE aNetworkSource) throws Exception{


		if(aUserPassword.length()==0)
		{
			throw new InvalidRequestException(Constants.getString(mContext, 20007), 106, Constants.getString(mContext, 20001));
		}
		else if(aTxnID.length()==0)
			throw new InvalidRequestException(Constants.getString(mContext, 20014), 107, Constants.getString(mContext, 20001));	
		else if(mMswipeWisepadControllerResponseListener==null){
			throw new InvalidRequestException(Constants.getString(mContext, 20002), 101, Constants.getString(mContext, 20001));
		}

		// Cleared so that a decoding failure in parse falls to the generic message instead of one
		// left over from an earlier void, pre-auth or refund request.
		this.aTrxType = null;

		Constants.validateNetworkSource(mContext,aNetworkSource);

		try{

			ApplicationData.mPassword = aUserPassword;
			
			String aXMLData = "<"+XML_DOCUMENT_TAG+"><a>"+ApplicationData.mImei+"</a>";
			
			if(isCashMode)
			aXMLData +="<b>"+"CASH"+"</b>";
			else
				aXMLData +="<b>"+"BANK"+"</b>";
			
			aXMLData +="<c>"+TextUtils.htmlEncode(aTrxNotes)+"</c>";
			aXMLData +="<d>"+TextUtils.htmlEncode(aInvoice)+"</d>";
			aXMLData +="<e>"+TextUtils.htmlEncode(aVoucher)+"</e>";
			aXMLData +="<f>"+TextUtils.htmlEncode(aReferenceNumber)+"</f>";
			aXMLData += "</"+XML_DOCUMENT_TAG+">";
			
			
			StringBuffer sb = new StringBuffer();

			// Fixed action for this request, whatever transaction type was used before.
			sb.append("<d act=\"wm18\"><a>");

			
			sb.append("<b>"+Constants.compressMetaData(aTxnID)+"</b>");
			sb.append("<c>"+Constants.compressMetaData(AppPrefrences.getWebserviceVersion())+"</c>");
			sb.append("<d>"+Constants.compressMetaData(ApplicationData.mPassword)+"</d>");
			
			sb.append("</a>");
			
			sb.append("<b><c>"+Constants.compressData(aXMLData, mContext)+"</c></b>");
			sb.append("</d>");

			processNetworkRequest(sb.toString());
			
			
		}catch(Exception ex){
			
			ex.printStackTrace();
			
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);

			ex.printStackTrace(pw);
			
			DataDecryptionException dEx = 
					
					new DataDecryptionException(Constants.getString(mContext, 20004), 
																		 104, 
																		 Constants.getString(mContext, 20001));
			dEx.setExceptionStackStrace(sw.toString());
			
			throw dEx;
			
			
		}
		
		
		
	}
	
	/**
	 * Called by the base class with the raw reply and an error string, where an empty error means
	 * the transport succeeded. Each stage returns an error string, and a stage runs only while
	 * every earlier one returned empty, so the first failure is the one reported.
	 */
	@Override 
	public void parse(String jsonString, String exception,String extra) {
    
			mCashSaleDataList = new ArrayList<CashSaleData>();
			
			if(exception.length()==0){
				
				
	    	    try{
	    	    	
	    	    	hashMember.clear();
	    	    	
	    	    		exception = processGetVoidXmlResponse(jsonString);
		    	    	
		    	    	if(exception.length()==0){
		    	    		
		    	    		// The unwrapped reply stored by processGetVoidXmlResponse; if it is
		    	    		// missing, the first stage stored nothing.
		    	    		jsonString  =  hashMember.get("TxMessage");
		    	    		
		    	    		
		    	    		if(jsonString==null)
		    	    		{
		    	    			exception = Constants.getString(mContext, 20005);
		    	    		}
		    	    		else
		    	    		{
		    	    		
		    	    		// Cleared so the checks in ValidateXmlResponseMessage see only what
		    	    		// the XML walk recorded, not the TxMessage entry.
		    	    		hashMember.clear();
		    	    		
		    	    		exception = processGetVoidResponseData(jsonString);
		    	    		
		    	    		if(exception.length()==0)
		    	    		{
		    	    			exception = ValidateXmlResponseMessage();
		    	    		}
		    	    		}
		    	    		
		    	    	}
		    	    	
	    	    }catch(Exception ex){
	    	    	
	    	    	// Any exception from the stages is replaced by a message tied to the requested
	    	    	// transaction type; with no type set, the generic message is used.
	    	    	ex.printStackTrace();
	    	    	
	    	    		if(aTrxType==TRX_TYPE.TRX_VOID){
	    	    			
	    	    			exception = Constants.getString(mContext, 20023);
	    	    		
	    	    				    	    		}
		    	    		else if(aTrxType==TRX_TYPE.TRX_PREAUTH)
		    	    		{
		    	    			
		    	    			exception = Constants.getString(mContext, 20024);

		    	    		
		    	    		}
		    	    		else if(aTrxType==TRX_TYPE.TRX_REFUND)
		    	    		{
		    	    			
		    	    			exception = Constants.getString(mContext, 20025);

		    	    		
		    	    		}
		    	    		else
		    	    		{
		    	    			exception = Constants.getString(mContext, 20005);
		    	    		}
	    	    		
	    	    }
    	   
           }
			
           // The handler is bound to the main looper so the listener is called on the UI thread,
           // whatever thread the reply arrived on.
           Handler handler = new Handler(mContext.getMainLooper());   
		   
           final CashSaleTrxDetailsResponseData  aResponseData = new CashSaleTrxDetailsResponseData(); 
           

           if(exception.length()>0)
			{
				aResponseData.setResponseStatus(false);
				aResponseData.setResponseFailureReason(exception);
			}
			else
			{
				// Success also needs at least one record; an error-free reply that produced none
				// is reported with the reason transaction not exist.
				if(mCashSaleDataList.size()>0){
           
           
				aResponseData.setResponseStatus(true);
				aResponseData.setCashSaleData(mCashSaleDataList);
				       
				}
				else
				{
					aResponseData.setResponseStatus(false);
					aResponseData.setResponseFailureReason("transaction not exist");
				}
				       
			}
           
           handler.post(new Runnable() {  
			// This gets executed on the UI thread
			@Override 
			public void run() 
			{ 
				// Clears the shared busy flag and stamps the end time just before handing the
				// result to the listener.
				ApplicationData.mIsProcessStarted = false;
   		   		ApplicationData.mProcessedEndTime = System.currentTimeMillis();
				mMswipeWisepadControllerResponseListener.onReponseData(aResponseData);
			}     
		});
           
		
		
	}
	
	/**
	 * Checks the markers left by processGetVoidResponseData. No zz element gives the generic
	 * message, and an ErrMsg element gives its text, or the generic message when that text is
	 * empty. When there is no ErrMsg, it returns an empty string, meaning success.
	 */
	protected  String ValidateXmlResponseMessage()
	{
		
		if(hashMember.get(XML_DOCUMENT_TAG)==null)
		{
			return Constants.getString(mContext, 20005);
		}
		
		String tmpError = hashMember.get(XML_ERROR_MSG_TAG);
		
		
		if(tmpError!=null)
			if(tmpError.length()==0)
			{
				
				return Constants.getString(mContext, 20005);

			}
			else
				return tmpError;
		else
			return "";
	}
	
	/**
	 * Unwraps the raw reply. If its first five characters read false, in any case, the error text
	 * runs from the seventh character on: false:Timeout gives Timeout. Any other reply goes to
	 * Constants.extractData, and the result, or an empty string for null, is stored under
	 * TxMessage. An extraction failure becomes a fixed message rather than an exception, and
	 * replies shorter than five characters skip the check and go straight to extraction.
	 */
	public String processGetVoidXmlResponse(String responseXml) throws Exception
	{ 
		 String aTemp = "";
		 
		 String aPartialErrorMessage = "";
		
		try{
			
			StringBuffer sb = new StringBuffer();

	   	 	for (int i = 0; (i < 5 && responseXml.length()>=5); i++) {
	            
	             sb.append(responseXml.charAt(i));
	   	 	}
	   	 	
	        aTemp = sb.toString();
	         
	        
	        if ("false".equalsIgnoreCase(aTemp))
	        {
	            // Math.min keeps a reply of exactly five characters within bounds. It yields an
	            // empty string, so parse sees no error here and then reports the missing TxMessage
	            // with the generic message.
	            aPartialErrorMessage = responseXml.substring(Math.min(6, responseXml.length()));
	            
	        }else{
	        	
	        	try {
	        		
	        		String aData = Constants.extractData(responseXml, mContext);
					
					if(aData==null)
						aData="";
					
					hashMember.put("TxMessage",aData);
					
					
				} catch (Exception e) {
					aPartialErrorMessage = Constants.getString(mContext, 20003);
				}

	        }
			
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
	        return aPartialErrorMessage;
		 
	}
	
	/**
	 * Walks the decoded XML with a pull parser, creating one CashSaleData per outermost zz element
	 * and appending it to mCashSaleDataList when that element closes. Tags a to e fill date,
	 * amount, notes, invoice and voucher only after a d element has opened and while directly
	 * inside a zz, which also guarantees the record exists. Example:
	 * <d><zz><a>x</a><b>10.00</b></zz></d> yields one record with trxDate x and trxAmount 10.00.
	 */
	public String  processGetVoidResponseData(String responseData) throws Exception 
	{
		  
		XmlPullParser aParser = Xml.newPullParser();
		
		try{
			
			
			aParser.setInput(new StringReader(responseData));

			int eventType = aParser.getEventType();
			// count tracks the nesting of the document tag, countd the nesting of "d" tags
			int count  = 0; 
			int countd = 0;
			CashSaleData aCashSaleData = null;
          
          do
			{
 				switch (eventType) {
					case XmlPullParser.START_TAG:
						if(countd>=1 && count==1){
							
							
							String tag_name = aParser.getName().toString(); 
								
							if(tag_name.equalsIgnoreCase("a"))
							{
								// nextText reads the element's text and leaves the parser on its
								// end tag, so that end tag never arrives as a separate event.
								String value = aParser.nextText(); 
								if(value==null)
									value = "";
								
								aCashSaleData.trxDate = value;
								
							}else if(tag_name.equalsIgnoreCase("b"))
							{
								String value = aParser.nextText(); 
								if(value==null)
									value = "";
								aCashSaleData.trxAmount = value;
								
							}else if(tag_name.equalsIgnoreCase("c"))
							{
								String value = aParser.nextText(); 
								if(value==null)
									value = "";
								aCashSaleData.trxNotes = value;
								
							}else if(tag_name.equalsIgnoreCase("d"))
							{
								String value = aParser.nextText(); 
								if(value==null)
									value = "";
								aCashSaleData.invoiceNo = value;
								
							}else if(tag_name.equalsIgnoreCase("e"))
							{
								String value = aParser.nextText(); 
								if(value==null)
									value = "";
								 aCashSaleData.voucherNo = value;
								
							}else if(aParser.getName().trim().equalsIgnoreCase("Error"))
							{
								String value = aParser.nextText(); 
								if(value==null)
									value = "false";
								hashMember.put("Error", value);
								
							}else if(aParser.getName().trim().equalsIgnoreCase(XML_ERROR_MSG_TAG))
							{
								String value = aParser.nextText(); 
								if(value==null)
									value = "";
								hashMember.put(XML_ERROR_MSG_TAG, value);
								
							} 
						}
						
		       
						// This test runs before the count==0 one so the opening zz sets count to
						// 1, not 2; a nested zz only makes count larger.
						if(count>0 && aParser.getName().trim().equalsIgnoreCase(XML_DOCUMENT_TAG))
						{
							
							count++;
							 
						}
						 
						
						if(count==0 && aParser.getName().trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
							count=count+1;
							
							
							aCashSaleData = new CashSaleData();
							
							// Marks that a zz element was seen; ValidateXmlResponseMessage checks
							// for it.
							hashMember.put(XML_DOCUMENT_TAG, "");
							
						}
						
						
						if(countd>0 && aParser.getName().trim().equalsIgnoreCase("d"))
						{
							
							countd=countd+1;
							 
						}
						
						
						if(countd==0 && aParser.getName().trim().equalsIgnoreCase("d")){
							countd=countd+1;
					
							
						}
						
						
						 
						break;  
					case XmlPullParser.END_TAG:
				  
				       
						// Closing the outermost zz stores the finished record and resets count, so
						// the next zz starts a new record.
						if(count==1 && aParser.getName().trim().equalsIgnoreCase(XML_DOCUMENT_TAG))
						{
							 
							mCashSaleDataList.add(aCashSaleData);
							
							count=0; 
							
						}
						
						if(count==1 && aParser.getName().trim().equalsIgnoreCase(XML_DOCUMENT_TAG))
						{
							
							count--;
							
							
							 
						}

				  // Closing the outermost d sets countd to -1, which matches neither the field
				  // test nor the countd==0 start test.
				  if(countd==1 && aParser.getName().trim().equalsIgnoreCase("d"))
				  {
					  countd = -1;
				  }
				  
				  if(countd> 1 && aParser.getName().trim().equalsIgnoreCase("d"))
				  {
					  countd--;

					  
				  }
				  
					break;
	 
				} 
				
				eventType = aParser.next(); 
 
			}while (eventType != XmlPullParser.END_DOCUMENT);
          
          
          return "";
			
		}catch(IOException ex){
			
			ex.printStackTrace();
			throw ex; 
			
		}catch(Exception ex){
			
			ex.printStackTrace();
			throw ex;
			
		}
	}
	
}
