/*
 * Sends a request to void a cash sale and turns the server's reply into a
 * VoidTransactionResponseData for the caller's listener. voidCashSaleTrx validates its arguments,
 * builds an encoded payload inside an envelope and passes it to processNetworkRequest, and the
 * base class later calls parse with the reply. parse runs processVoidXmlResponse, which unwraps
 * the reply into hashMember, then processVoidResponseData, which flattens the decoded XML into the
 * same map. ValidateXmlResponseMessage then reads a status from that map, and the result is posted
 * to the listener on the main thread.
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
import com.mivanor.wisepad.sdk.data.VoidTransactionResponseData;
import com.mivanor.wisepad.sdk.exceptions.DataDecryptionException;
import com.mivanor.wisepad.sdk.exceptions.InvalidRequestException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class VoidCashSaleController extends NetworkWebSocketManager {

	public String mStandId = "";


	private Context mContext;

	/**
	 * Shared between the parse stages: it first holds the unwrapped reply under TxMessage, then,
	 * after a clear, each child element of the decoded zz keyed by tag name.
	 */
	private HashMap<String, String> hashMember = new HashMap<String, String>();
	
	/**
	 * voidCashSaleTrx always sets this to TRX_VOID, and parse uses it to choose the message when
	 * decoding throws.
	 */
	private TRX_TYPE aTrxType;
	public boolean isEmvSwiper = true;


	public static final String log_tab = "VoidCashSaleController=>";
	public static final String XML_DOCUMENT_TAG = "zz";
	public static final String XML_ERROR_MSG_TAG = "ErrMsg";
	
	public static enum TRX_TYPE

	{

		TRX_VOID,

		TRX_REFUND,
		TRX_PREAUTH,

	}



	public  VoidCashSaleController(Context   context,

								   MSWisepadControllerResponseListener aListener) {

		super(context);

		mContext

				              = context;


		mMswipeWisepadControllerResponseListener 
				    = aListener;  


	}

	ApplicationData applicationData=null;

	private MSWisepadControllerResponseListener  mMswipeWisepadControllerResponseListener = null;

	/**
	 * The password and transaction id must be non-empty and a listener must be set; these are
	 * checked in that order, and each failure throws InvalidRequestException before anything is
	 * sent.
	 */
	public void voidCashSaleTrx(String aTxnID, String aUserPassword, String aTimeStamp,String aTrxNotes,String aInvoice,MSWisepadController.NETWORK_SOURCE aNetworkSource) throws Exception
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
		
		this.aTrxType = TRX_TYPE.TRX_VOID;
		
		// Called outside the try, so its exceptions reach the caller unwrapped.
		Constants.validateNetworkSource(mContext,aNetworkSource);

		try{
			
			ApplicationData.mPassword = aUserPassword;	
			
			// Payload: the device IMEI, then timestamp, notes and invoice, with the caller's
			// values HTML-encoded.
			String aXMLData = "<"+XML_DOCUMENT_TAG+"><a>"+ApplicationData.mImei+"</a>";
			aXMLData +="<b>"+TextUtils.htmlEncode(aTimeStamp)+"</b>";
			aXMLData +="<c>"+TextUtils.htmlEncode(aTrxNotes)+"</c>";
			aXMLData +="<d>"+TextUtils.htmlEncode(aInvoice)+"</d>";		
			aXMLData += "</"+XML_DOCUMENT_TAG+">";
			
			
			StringBuffer sb = new StringBuffer();
			
			
			// Fixed action for a cash-sale void; id, web service version and password follow in
			// the header, each through compressMetaData.
			sb.append("<d act=\"wm53\"><a>");
			
			sb.append("<b>"+Constants.compressMetaData(aTxnID)+"</b>");     
			sb.append("<c>"+Constants.compressMetaData(AppPrefrences.getWebserviceVersion())+"</c>");      
			sb.append("<d>"+Constants.compressMetaData(ApplicationData.mPassword)+"</d>"); 
			
			sb.append("</a>");
			
			sb.append("<b><c>"+Constants.compressData(aXMLData, mContext)+"</c></b>");
			sb.append("</d>");

			processNetworkRequest(sb.toString());
			
			
		}catch(Exception ex){

			ex.printStackTrace();
			
			// Any failure while building or sending becomes DataDecryptionException code 104, with
			// the stack trace attached as text.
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
	 * Runs the stages only when the transport error is empty, stopping at the first stage that
	 * returns a message. On success the result is marked Approved, and its transaction date is
	 * taken from element f of the decoded reply, or is empty when f is absent.
	 */
	@Override
	public void parse(String jsonString, String exception, String aId) {
		 
		if(exception.length()==0){
			
			
    	    try{
    	    	
    	    	hashMember.clear();
    	    	
    	    	    exception = processVoidXmlResponse(jsonString);
	    	    	
	    	    	
	    	    	if(exception.length()==0){
	    	    		 
	    	    		
	    	    		jsonString  =  hashMember.get("TxMessage");
	    	    		
	    	    		
	    	    		if(jsonString==null)
	    	    		{
	    	    			exception = Constants.getString(mContext, 20005);
	    	    			
	    	    		}else{
	    	    		
	    	    		// Removes TxMessage so the validation sees only the decoded elements.
	    	    		hashMember.clear();
	    	    		
	    	    		exception = processVoidResponseData(jsonString);
	    	    		
	    	    		if(exception.length()==0)
	    	    		{
	    	    			exception = ValidateXmlResponseMessage();
	    	    		}
	    	    		}
	    	    	}
	    	    	
    	    }catch(Exception ex){
    	    	 
	    	    	// Exceptions from any stage become the void failure message, since aTrxType is
	    	    	// always TRX_VOID here.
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
    
    	    }
		}
		
           // Bound to the main looper so the listener runs on the UI thread.
           Handler handler = new Handler(mContext.getMainLooper());   
		   
           final VoidTransactionResponseData aResponseData = new VoidTransactionResponseData(); 
           
           if(exception.length()>0)
			{
				aResponseData.setResponseStatus(false);
				aResponseData.setResponseFailureReason(exception);
			}else{
			
					aResponseData.setResponseStatus(true);
  					aResponseData.setResponseSuccessMessage("Approved");
  				 
  					
  					String aTempID =  hashMember.get("f");
  					
  					if(aTempID==null)
  						aTempID="";
  				
  					aResponseData.setTrxDate(aTempID);

			}
           
      
           handler.post(new Runnable() {  
			// This gets executed on the UI thread
			@Override  
			public void run() 
			{   
				// Resets the shared busy flag and records the end time right before the listener
				// is called.
				ApplicationData.mIsProcessStarted = false;
   		   		ApplicationData.mProcessedEndTime = System.currentTimeMillis();
				mMswipeWisepadControllerResponseListener.onReponseData(aResponseData);
			}     
		});
           
           
		 
	}
	
	
	
	/**
	 * Decides success from the flattened reply. No zz gives the generic message, and an ErrMsg
	 * element returns its text, or the generic message when empty. Otherwise element a is the
	 * status: empty or missing gives the generic message, false returns element c or the generic
	 * message, and any other value is success. Example: <zz><a>false</a><c>Denied</c></zz> returns
	 * Denied.
	 */
	public String ValidateXmlResponseMessage()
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
		
		String tmpStatus = hashMember.get("a"); 
		
		if(tmpStatus!=null && tmpStatus.length()!=0)
		{
			
			String tmpErrMessage = hashMember.get("c");
			
			if(tmpStatus.equalsIgnoreCase("false"))
			{
				if(tmpErrMessage!=null && tmpErrMessage.length()!=0)
					return tmpErrMessage;
				else
					return  Constants.getString(mContext, 20005);
				
			}else{
				
				return "";
			}
			
		}
		else
			return  Constants.getString(mContext, 20005);
		
	}
	
	/**
	 * Unwraps the reply the same way as the details request. A reply starting with false, in any
	 * case, returns the text from the seventh character on. Anything else is extracted and stored
	 * under TxMessage, and an extraction failure becomes a fixed message.
	 */
	public String processVoidXmlResponse(String responseXml) throws Exception
	{
		 String aTemp = "";
		 String exception = "";
		
		try{
			
			StringBuffer sb = new StringBuffer();

	   	 	for (int i = 0; (i < 5 && responseXml.length()>=5); i++) {
	            
	             sb.append(responseXml.charAt(i));
	   	 	}
	   	 	
	        aTemp = sb.toString();
	         
	        
	        if ("false".equalsIgnoreCase(aTemp))
	        {
	            exception = responseXml.substring(6);
	            
	        }else{
	        	
	        	try {
	        		
	        		   String aData = Constants.extractData(responseXml, mContext);
					
					if(aData==null)
						aData="";
					
					hashMember.put("TxMessage", aData);
					
				} catch (Exception e) {
					exception = Constants.getString(mContext, 20003);
				}

	        }
			
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
		
	        return exception;

	}
	
	/**
	 * Flattens the decoded XML: each element directly inside the outermost zz is stored in
	 * hashMember under its tag name, with its text or an empty string when it has none. A repeated
	 * tag name keeps its last value.
	 */
	public String  processVoidResponseData(String responseData) throws Exception
	{
		  
		XmlPullParser aParser = Xml.newPullParser();
		
		try{
			
			
			aParser.setInput(new StringReader(responseData));

			int eventType = aParser.getEventType();
			// nesting depth of the document tag; children are stored only at depth 1
			int count  = 0; 
			
          
          do
			{
 				switch (eventType) {

					case XmlPullParser.START_TAG:

						String tag_name = aParser.getName().toString(); 
								

						if(count==1){
							
							// Looks one event ahead for the element's text; the next() at the
							// bottom of the loop then moves past it.
							eventType = aParser.next(); 

							if (eventType == XmlPullParser.TEXT)
							{
								String tagValue = aParser.getText(); 
								if(tagValue==null)
									tagValue="";
								hashMember.put(tag_name, tagValue);

							}else if(eventType == XmlPullParser.END_TAG){ 
								hashMember.put(tag_name, "");

							}

						}
						
						 
					
						// Checked before the count==0 test so the opening zz is counted once and
						// is not itself stored as a child.
						if(count>0 && tag_name.trim().equalsIgnoreCase(XML_DOCUMENT_TAG))
						{
							count=count+1; 
							 
						}
						
						
						if(count==0 && tag_name.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
							count=count+1;
							hashMember.put(XML_DOCUMENT_TAG, "");

						}
						
						break;  
					case XmlPullParser.END_TAG:
				  
						tag_name = aParser.getName().toString();

						if(count==1 && tag_name.trim().equalsIgnoreCase(XML_DOCUMENT_TAG))
						{
							// Closing the outermost zz sets count to -1, so later elements are
							// neither stored nor able to start a new zz.
							count=-1; 
						}
						if(count> 1 && tag_name.trim().equalsIgnoreCase(XML_DOCUMENT_TAG))
						{
							count=count-1;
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
