/*
 * Sends a merchant login request through the inherited network manager and turns the reply into a
 * LoginResponseData, which is handed to the listener on the main thread. authenticateMerchant
 * builds a two-layer XML request: an inner block passed through Constants.compressData, wrapped in
 * an outer envelope of compressMetaData fields. It hands that to processNetworkRequest, and the
 * reply comes back through the overridden parse. parse runs processLoginXmlResponse,
 * processLoginResponseData and ValidateXmlResponseMessage in that order; they share hashMember,
 * which is cleared between stages. parse then maps the recorded tags onto the result, and
 * mAppTypeName, set per request, changes how one tag is read.
 */
package com.mivanor.wisepad.sdk.manager.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkWebSocketManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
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

public class LoginController extends NetworkWebSocketManager{

	/**
	 * These match the tag literals that the parsing methods compare inline;
	 * ValidateXmlResponseMessage reads the "a" flag and the "j" message by the same strings.
	 */
	public static final String XML_DOCUMENT_TAG = "zz";
	public static final String XML_ERROR_TAG = "a";
	public static final String XML_ERROR_MSG_TAG = "j";
	public static final String XML_ROW_TAG = "zz";

	public static final String log_tab = "LoginController=>";

	private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;
	private Context mContext = null;
	/**
	 * Shared by the parsing stages. It first holds the extracted payload under "TxMessage", then,
	 * after clearing, maps tag name to text for each leaf element directly under the first "zz"
	 * element.
	 */
	private HashMap<String, String> hashMember = new HashMap<String, String>();
	/**
	 * Set by authenticateMerchant and read in parse to choose how the "am" tag is read, so the
	 * value in force when the reply arrives is the one used.
	 */
	private String mAppTypeName = "mswipe";
	
	public LoginController(Context context, MSWisepadControllerResponseListener mswipeWisepadControllerResponseListener) 
	{
		super(context);
		this.mContext = context;
		this.mMswipeWisepadControllerResponseListener = mswipeWisepadControllerResponseListener;
	}
	
	/**
	 * Throws InvalidRequestException 101 before any work if no listener was given. Any exception
	 * inside the try, including one from processNetworkRequest, is rethrown as
	 * DataDecryptionException 104 carrying the original stack trace text. When isElectionSubmitted
	 * is true, the inner block holds only the password and device id, and the "Y" flag is left
	 * out.
	 */
	public void authenticateMerchant(String mId, String mPassword, String appType, boolean isElectionSubmitted, MSWisepadController.NETWORK_SOURCE network) throws LoginException, Exception {
		String procId;

		this.mAppTypeName = appType;
				
		if (this.mMswipeWisepadControllerResponseListener == null) {
			throw new InvalidRequestException(
					Constants.getString(mContext, 20002),
					101,
					Constants.getString(mContext, 20001));
		}

		Constants.validateNetworkSource(mContext, network);

		try
		{
			// Kept in global state as well as sent in the request.
			ApplicationData.mPassword = mPassword;
			StringBuffer requestBuffer = new StringBuffer();
			requestBuffer.append("<zz>");
			requestBuffer.append("<a>" + mPassword + "</a>");
			requestBuffer.append("<b>" + ApplicationData.mImei + "</b>");
			if(!isElectionSubmitted){
				String serialNumber = "";
				// The version sent is the app version followed by a fixed suffix.
				serialNumber = AppPrefrences.getAppVersion()+"(3.4.2)";
				requestBuffer.append("<c>"+"Android"+"</c>");
				requestBuffer.append("<d>"+serialNumber+"</d>");

				SharedPreferences prefs = mContext.getSharedPreferences("mswipeprefrences", Context.MODE_PRIVATE);
				String regId = prefs.getString("GCMRegistrationId", "");

				// Both branches emit an <e> element, so the inner block has the same shape whether
				// or not a push id is stored; a missing preference reads as "".
				if(regId.length() != 0)
				{
					requestBuffer.append("<e>"+regId+"</e>");
				}
				else
				{
					requestBuffer.append("<e>"+""+"</e>");
				}
			}
			requestBuffer.append("</zz>");

			StringBuffer dataBuffer = new StringBuffer();
			// In the outer envelope, each <a> field goes through compressMetaData on its own,
			// while the whole inner block goes through compressData into <b><c>.
			dataBuffer.append("<d act=\"wm24\">");
			dataBuffer.append("<a>");
			dataBuffer.append("<b>" + Constants.compressMetaData(mId) + "</b>");
			dataBuffer.append("<c>" + Constants.compressMetaData(AppPrefrences.getWebserviceVersion()) + "</c>"); //WS Version
			if(!isElectionSubmitted)
				dataBuffer.append("<d>" + Constants.compressMetaData("Y") + "</d>"); //Regetration Status
			dataBuffer.append("</a>");
			dataBuffer.append("<b>");
			dataBuffer.append("<c>" + Constants.compressData(requestBuffer.toString(),mContext) + "</c>");
			dataBuffer.append("</b>");
			dataBuffer.append("</d>");
			procId = dataBuffer.toString();

			// No result is returned here; the network manager later calls parse with the reply.
			processNetworkRequest(procId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			DataDecryptionException dataDecyptioExp = new DataDecryptionException(
					Constants.getString(mContext, 20004),
					104,
					Constants.getString(mContext, 20001));
			dataDecyptioExp.setExceptionStackStrace(errors.toString());

			throw dataDecyptioExp;
		}
  }
	
	/**
	 * errorNo and strError come from the network layer. A non-empty errorNo sets the description
	 * string and an empty one becomes "0". A non-empty strError skips body processing and goes
	 * straight to the failure result. Either way, the callback is posted to the main looper.
	 */
	@Override
	public void parse(String body, String strError,String errorNo) {

		String resultDesc = "";

		if(errorNo!=null && errorNo.length()>0 )
		{
			resultDesc = Constants.getString(mContext, 20037);
		}
		else
		{
			errorNo = "0";
		}
		
		if (strError.length() == 0) 
		{	
			try
			{
				// Clearing here stops tags from an earlier reply leaking into this one.
				hashMember.clear();
				strError = processLoginXmlResponse(body);
				if (strError.length() == 0) 
				{
					String txMessage = hashMember.get("TxMessage");
				    if (txMessage == null) 
				    {
				      throw new InvalidResponseException(
				    		  Constants.getString(this.mContext, 20005),
				    		  103,
				    		  Constants.getString(this.mContext, 20001));
				    }
				    // Cleared again so only the decoded tags remain; ValidateXmlResponseMessage
				    // needs "zz" plus at least one other entry.
				    hashMember.clear();
				    strError = processLoginResponseData(txMessage);
					
				    if (strError.length() == 0) 
				    {
						strError = ValidateXmlResponseMessage();
						if (strError.length() > 0) 
						{
							throw new InvalidResponseException(strError, 100,
									Constants.getString(mContext, 20001));
						}
				    }
				}
			}
			catch (InvalidResponseException e) 
			{
				// Typed exceptions keep their own number, code and message.
				errorNo = "" + e.getErrorNo();
				resultDesc = e.getErrorCode();
				strError = e.getMessage();
			} 
			catch (DataDecryptionException e)
			{
				errorNo = "" + e.getErrorNo();
				resultDesc = e.getErrorCode();
				strError = e.getMessage();
			}
			catch (Exception e) 
			{
				 // Any other failure, such as malformed XML from the pull parser, is reported as
				 // error 101.
				 errorNo = "101";
				 resultDesc = Constants.getString(mContext, 20009);
				 strError = Constants.getString(mContext, 20010);
			}
		}
		
		Handler handler = new Handler(mContext.getMainLooper());
		final LoginResponseData loginResponseData = new LoginResponseData();
		
		if (strError.length() > 0) 
		{
			loginResponseData.setResponseStatus(false);
			try
			{
				// A failure message may carry a second "~"-separated part, which is decoded into
				// an OTP. For "msg~X" the reason becomes "msg" and extractMetaData("X") becomes
				// the OTP, while a message without "~" is used whole.
				String[] tokenStrings = strError.split("\\~");
				strError = tokenStrings[0];
				if(tokenStrings.length>=2)
				{	
					loginResponseData.setOTP(Constants.extractMetaData(tokenStrings[1]));
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			loginResponseData.setResponseFailureReason(strError);
			
			try
			{
				// When the network layer reported a failure with no error number, this is the "0"
				// set at the start.
				if(errorNo!=null && errorNo.length()>0)
					loginResponseData.setErrorNo(Integer.parseInt(errorNo));

				loginResponseData.setErrorCode(resultDesc);

			}
			catch(Exception ex)
			{

			}
		}
		else if (strError.length() == 0) 
		{
			String firstTimePassword;
			String fName;
			String ref;
			String sTokensier;
			String Currency;
			String Receiptrequired;
			String CashSale;
			String previousWSV;
			String tipsRequired;
			String visaid;
			String ref1;
			String walletInfo;
			  
			// On success, each field falls back to a default when its tag is absent: "" for most
			// text, "0" for ac, ad and ae. Flags use Boolean.valueOf, which is true only for
			// "true" in any case, so a missing or different value means false.
			loginResponseData.setResponseStatus(true);

			firstTimePassword = this.hashMember.get("b") == null ? "" : this.hashMember.get("b");
			if ((firstTimePassword != null) && (firstTimePassword.equalsIgnoreCase("true"))) 
			{
			  loginResponseData.setFirstTimePasswordChanged(true);
			}
			// The device id comes from global state, not from the reply.
			loginResponseData.setImeiNo(ApplicationData.mImei);
		
			fName = this.hashMember.get("c") == null ? "" : this.hashMember.get("c");
			  loginResponseData.setFirstName(fName);
			  ref = this.hashMember.get("e") == null ? "" : this.hashMember.get("e");
			  loginResponseData.setReferenceId(ref);
			 
			  // The same "j" tag carries the error message on failure; here it is the session
			  // tokeniser.
			  sTokensier = this.hashMember.get("j") == null ? "" : this.hashMember.get("j");
			  loginResponseData.setSessionTokeniser(sTokensier);
			  
			  Currency = this.hashMember.get("i") == null ? "" : this.hashMember.get("i");
			  loginResponseData.setCurrency(Currency);
				
			  Receiptrequired = this.hashMember.get("g") == null ? "false" : this.hashMember.get("g");
			  loginResponseData.setReceiptRequired(Boolean.valueOf(Receiptrequired));
			  
			  CashSale = this.hashMember.get("h") == null ? "false" : this.hashMember.get("h");
			  loginResponseData.setCashSaleEnabled(Boolean.valueOf(CashSale));
			   
			  previousWSV = this.hashMember.get("k") == null ? "false" : this.hashMember.get("k");
			  loginResponseData.setPreauthEnabled(Boolean.valueOf(previousWSV));
			  
			  previousWSV = this.hashMember.get("l") == null ? "false" : this.hashMember.get("l");
			  loginResponseData.setRefundEnabled(Boolean.valueOf(previousWSV));
			  
			  previousWSV = this.hashMember.get("m") == null ? "false" : this.hashMember.get("m");
			  loginResponseData.setSaleWithCashEnabled(Boolean.valueOf(previousWSV));
			  
			  previousWSV = this.hashMember.get("n") == null ? "false" : this.hashMember.get("n");
			  loginResponseData.setEmiEnabled(Boolean.valueOf(previousWSV));
			  
			  previousWSV = this.hashMember.get("r") == null ? "false" : this.hashMember.get("r");
			  loginResponseData.setVoidEnabled(Boolean.valueOf(previousWSV));
			  
			  tipsRequired = this.hashMember.get("f") == null ? "" : this.hashMember.get("f");
			  
			  if ((tipsRequired != null) && (tipsRequired.equalsIgnoreCase("true"))) 
			  {
			    loginResponseData.setTipsRequired(true);
			  }
			  
			  // Fee and tax are parsed only when tips are enabled; otherwise both stay 0 and
			  // convenience fees stay off. For example, f="true", p="2.5", q="abc" gives fee 2.5,
			  // tax 0 and convenience false, because an unparseable tax turns it off. p="0" also
			  // gives false.
			  String convenienceFeesStr = this.hashMember.get("p") == null ? "0.0" : this.hashMember.get("p");
			  String serviceTaxStr = this.hashMember.get("q") == null ? "0.0" : this.hashMember.get("q");
			  float mConvenienceFees = 0.0F;
			  float mServiceTax = 0.0F;
			  Boolean convenience = Boolean.valueOf(false);
			  if(loginResponseData.isTipsRequired())
			  {
				  try
				  {	
					  mConvenienceFees = Float.parseFloat(convenienceFeesStr);
					  convenience = mConvenienceFees>0.0f?true:false;
				  }
				  catch(Exception ex)
				  {
					  ex.printStackTrace();
				  }
				  
				  try
				  {
					  mServiceTax= Float.parseFloat(serviceTaxStr);
				  }
				  catch(Exception ex)
				  {
					  convenience = false;
					  ex.printStackTrace();  
				  }  
			  }
			  loginResponseData.setConveniencePercentage(mConvenienceFees);
			  loginResponseData.setServiceTax(mServiceTax);
			  loginResponseData.setConvenienceFeesEnabled(convenience);
			  
			  String merchantName = this.hashMember.get("s") == null ? "" : this.hashMember.get("s");
			  merchantName = merchantName.trim();
			  
			  loginResponseData.setMerchantName(merchantName);
			  
			  ref = this.hashMember.get("t") == null ? "" : this.hashMember.get("t");
			  ref = ref.trim();
			  loginResponseData.setMID(ref);
			  
			  ref = this.hashMember.get("u") == null ? "" : this.hashMember.get("u");
			  ref = ref.trim();
			  loginResponseData.setTID(ref);
			  
			  ref = this.hashMember.get("v") == null ? "" : this.hashMember.get("v");
			  ref = ref.trim();
			  loginResponseData.setMerchantAddress(ref);
			  
			  ref = this.hashMember.get("w") == null ? "" : this.hashMember.get("w");
			  ref = ref.trim();
			  loginResponseData.setMerchantAccNo(ref);
			  
			  visaid = this.hashMember.get("x") == null ? "" : this.hashMember.get("x");
			  // split drops trailing empty strings, so the ids are set only when four parts
			  // result. "1|2|3|4" sets visa 1, master 2, npci 3 and amex 4, while "1|2|3|" yields
			  // three parts and leaves all four unset.
			  String[] walletIds = visaid.split("\\|");
			  
			  if (walletIds.length == 4) 
			  {
			    loginResponseData.setVisaId(walletIds[0]);
			    loginResponseData.setMasterId(walletIds[1]);
			    loginResponseData.setNpciId(walletIds[2]);
			    loginResponseData.setAmexId(walletIds[3]);
			  }
			  
			  ref = this.hashMember.get("y") == null ? "" : this.hashMember.get("y");
			  ref = ref.trim();
			  loginResponseData.setMCC(ref);
			  
			  ref = this.hashMember.get("z") == null ? "" : this.hashMember.get("z");
			  ref = ref.trim();
			  loginResponseData.setCity(ref);
			  
			  previousWSV = this.hashMember.get("af") == null ? "false" : this.hashMember.get("af");
			  loginResponseData.setCAATEnabled(Boolean.valueOf(previousWSV));
			  
			  ref = this.hashMember.get("aa") == null ? "" : this.hashMember.get("aa");
			  ref = ref.trim();
			  loginResponseData.setState(ref);
			  
			  ref = this.hashMember.get("ab") == null ? "" : this.hashMember.get("ab");
			  ref = ref.trim();
			  // Held until the remaining tags are read, then decoded into the OTP below; a blank
			  // value leaves the OTP unset.
			  ref1 = ref;
			  
			  ref = this.hashMember.get("ac") == null ? "0" : this.hashMember.get("ac");
			  ref = ref.trim();
			  loginResponseData.setmDealerCode(ref);
			  
			  ref = this.hashMember.get("ad") == null ? "0" : this.hashMember.get("ad");
			  ref = ref.trim();
			  loginResponseData.setmDealerName(ref);
			  
			  ref = this.hashMember.get("ae") == null ? "0" : this.hashMember.get("ae");
			  ref = ref.trim();
			  loginResponseData.setmTypeFinancing(ref);
			  
			  previousWSV = this.hashMember.get("ag") == null ? "false" : this.hashMember.get("ag");
			  loginResponseData.setPinBasedLogin(Boolean.valueOf(previousWSV));
			  
			  previousWSV = this.hashMember.get("ai") == null ? "false" : this.hashMember.get("ai");
			  loginResponseData.setAdminUser(Boolean.valueOf(previousWSV));
			  // A decoding failure is only logged, so the login still succeeds, just without an
			  // OTP.
			  try
			  {
			    if (ref1.trim().length() > 0) 
			    {
			      loginResponseData.setOTP(Constants.extractMetaData(ref1));
			    }
			  }
			  catch (Exception e)
			  {
			     e.printStackTrace();
			  }
			  
			  ref = this.hashMember.get("aj") == null ? "" : this.hashMember.get("aj");
			  ref = ref.trim();
			  loginResponseData.setMerchantBankName(ref);
			  
			  ref = this.hashMember.get("ak") == null ? "" : this.hashMember.get("ak");
			  ref = ref.trim();
			  loginResponseData.setPostalCode(ref);
			  
			  previousWSV = this.hashMember.get("al") == null ? "false" : this.hashMember.get("al");
			  loginResponseData.setGroupLoginUser(Boolean.valueOf(previousWSV));
			  
			  previousWSV = this.hashMember.get("ah") == null ? "false" : this.hashMember.get("ah");
			  loginResponseData.setPinBypass(Boolean.valueOf(previousWSV));

			  // For this app type "am" is stored untrimmed as a product code; every other type
			  // reads it as a flag.
			  if(mAppTypeName.equalsIgnoreCase("bajaj")){
				  ref1 = this.hashMember.get("am") == null ? "" : this.hashMember.get("am");
				  loginResponseData.setmBusinessProductCode(ref1);
			  }
			  else{
				  // any non-blank value marks the merchant as a G2 user
				  previousWSV = this.hashMember.get("am") == null ? "" : this.hashMember.get("am");
				  if(previousWSV.trim().length() != 0)
					  loginResponseData.setG2User(true);
				  else
					  loginResponseData.setG2User(Boolean.valueOf("false"));
			  }

				previousWSV = this.hashMember.get("an") == null ? "false" : this.hashMember.get("an");
				loginResponseData.setMvisaEnabled(Boolean.valueOf(previousWSV));

				walletInfo = this.hashMember.get("as") == null ? "" : this.hashMember.get("as");
				walletInfo = walletInfo.trim();
				loginResponseData.setWalletDetails(walletInfo);
			  
			  previousWSV = this.hashMember.get("av") == null ? "false" : this.hashMember.get("av");
			  loginResponseData.setMChargeEnabled(Boolean.valueOf(previousWSV));

			  previousWSV = this.hashMember.get("aw") == null ? "false" : this.hashMember.get("aw");
			  loginResponseData.setMCardEnabled(Boolean.valueOf(previousWSV));

			  ref = this.hashMember.get("ax") == null ? "" : this.hashMember.get("ax");
			  loginResponseData.setIFSCCode(ref.trim());
			  ref = this.hashMember.get("ay") == null ? "" : this.hashMember.get("ay");
			  loginResponseData.setBankAccountNumber(ref.trim());

			  ref = this.hashMember.get("az") == null ? "" : this.hashMember.get("az");
			  loginResponseData.setCountryCode(ref.trim());

			  previousWSV = this.hashMember.get("ba") == null ? "false" : this.hashMember.get("ba");
			  loginResponseData.setSodexoEnabled(Boolean.valueOf(previousWSV));

			  ref = this.hashMember.get("bb") == null ? "" : this.hashMember.get("bb");
			  loginResponseData.setVirtualPaymentAdd(ref.trim());
	       }
		
		 // The in-progress flag is cleared and the end time recorded on the main thread just
		 // before the callback. authenticateMerchant rejects a null listener, so the listener is
		 // set whenever the request started there.
		 handler.post(new Runnable() 
		  {@Override
		  public void run() 
		    {
			  ApplicationData.mIsProcessStarted = false;
    		  ApplicationData.mProcessedEndTime = System.currentTimeMillis();
		      mMswipeWisepadControllerResponseListener.onReponseData(loginResponseData);
		    }
		  
		  });
	}

	/**
	 * Throws 103 unless the "zz" marker and at least one other tag are present. If "a" is "false",
	 * it returns the "j" text as the error, or throws 103 when that text is empty. Any other
	 * non-empty "a" returns "" for success, and a missing or empty "a" throws 103. Example: {zz,
	 * a=false, j=Bad PIN} returns "Bad PIN"; {zz, a=true} returns "".
	 */
	protected String ValidateXmlResponseMessage() throws Exception 
	{
		String strError = "";
	    String tempString = this.hashMember.get("zz");
	    if ((tempString != null) && (this.hashMember.size() > 1)) 
	    {
	      strError = this.hashMember.get("a");
	      if ((strError != null) && (strError.length() > 0)) 
	      {
	        if (strError.equalsIgnoreCase("false")) 
	        {
	          strError = this.hashMember.get("j");
	          if ((strError == null) || (strError.length() <= 0)) 
	          {
	            throw new InvalidResponseException(
	            		Constants.getString(this.mContext, 20005),
	            		103,
	            		Constants.getString(this.mContext, 20001));
	          }
	          return strError;
	        }
	        return "";
	      }
	    }
	    throw new InvalidResponseException(
	    		Constants.getString(this.mContext, 20005),
	    		103,
	    		Constants.getString(this.mContext, 20001));
	}
	
	
	/**
	 * Checks for a plain-text rejection before decoding. When the first five characters read
	 * "false" in any case, everything from index 6 on becomes the message of an
	 * InvalidResponseException 100, so "false:msg" gives "msg". Otherwise the whole reply goes
	 * through Constants.extractData and is stored under "TxMessage", with null stored as "". An
	 * extraction failure becomes DataDecryptionException 102. The method returns "" whenever it
	 * does not throw.
	 */
	protected String processLoginXmlResponse(String response) throws Exception 
	{
String strError = "";
try {
      StringBuffer tempBuf = new StringBuffer();
      for (int i = 0; (i < 5) && (i < response.length()); i++) 
      {
        tempBuf.append(response.charAt(i));
      }
      if (tempBuf.toString().equalsIgnoreCase("false")) 
      {
        strError = response.substring(6);
        
        throw new InvalidResponseException(strError, 100,
        		Constants.getString(mContext, 20001));
      }
      try
      {
        String decData = Constants.extractData(response,this.mContext);
        if (decData == null) 
        {
          decData = "";
        }
        this.hashMember.put("TxMessage", decData);
      }
      catch (Exception e) 
      {
        e.printStackTrace();
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        DataDecryptionException dataDecyptioExp = new DataDecryptionException(
        		Constants.getString(this.mContext, 20003),
        		102,
        		Constants.getString(this.mContext, 20001));
        dataDecyptioExp.setExceptionStackStrace(errors.toString());
        throw dataDecyptioExp;
      }
      
    }
    
    catch (InvalidResponseException e) 
    {
      e.printStackTrace();
      StringWriter errors = new StringWriter();
      e.printStackTrace(new PrintWriter(errors));
      // The stack trace text is attached before rethrowing.
      e.setExceptionStackStrace(errors.toString());
      throw e;
    }
    catch (Exception e)
    {
      // Other exceptions are logged and rethrown unchanged.
      e.printStackTrace();
      throw e;
    }
    return strError;
  }
	
	/**
	 * Records each leaf element directly under the first "zz" element into hashMember as tag name
	 * to text, storing "" for an empty element. It returns "" unless parsing throws. The event
	 * codes are XmlPullParser's: 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG, 4 TEXT.
	 */
	protected String processLoginResponseData(String txMessage) throws Exception
	  {
	    String errorMsg = "";
	    XmlPullParser parser = Xml.newPullParser();
	    try
	    {
	      parser.setInput(new StringReader(txMessage));
	      // Seeded with a value other than 1 so the loop runs at least once; the first real event
	      // comes from next().
	      int eventType = 2;
	      String tagName = null;
	      // 0 before the first "zz" opens, 1 while directly inside it, above 1 inside nested "zz"
	      // elements, and -1 once the first one closes. Example: <zz><a>x</a><b/></zz> stores
	      // zz="", a="x", b="".
	      int tagCount = 0;
	      String eleleValue = null;
	      while (eventType != 1)
	      {
	        eventType = parser.next();
	        switch (eventType)
	        {
	        case 2:
	          tagName = parser.getName().toString();
	          if (tagCount == 1)
	          {
	            // Reading ahead consumes that event, so an element whose next event is another
	            // start tag is not recorded.
	            eventType = parser.next();
	            if (eventType == 4)
	            {
	              eleleValue = parser.getText();
	              this.hashMember.put(tagName, eleleValue == null ? "" : eleleValue);
	            }
	            else if (eventType == 3)
	            {
	              this.hashMember.put(tagName, "");
	            }
	          }
	          if ((tagCount > 0) && (tagName.trim().equalsIgnoreCase("zz")))
	          {
	            tagCount++;
	          }
	          // This runs after the tagCount == 1 block, so the opening "zz" is not read ahead. It
	          // is stored with an empty value as the marker ValidateXmlResponseMessage requires.
	          if ((tagCount == 0) && (tagName.trim().equalsIgnoreCase("zz")))
	          {
	            tagCount++;
	            this.hashMember.put("zz", "");
	          }
	          break;
	        case 3:
	          tagName = parser.getName().toString();
	          if ((tagCount == 1) && (tagName.trim().equalsIgnoreCase("zz")))
	          {
	            // -1 matches neither start-tag condition, so later elements and any second "zz"
	            // are ignored.
	            tagCount = -1;
	          }
	          if ((tagCount > 1) && (tagName.trim().equalsIgnoreCase("zz")))
	          {
	            tagCount--;
	          }
	          break;
	        }
	      }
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
	    return errorMsg;
	  }
}
