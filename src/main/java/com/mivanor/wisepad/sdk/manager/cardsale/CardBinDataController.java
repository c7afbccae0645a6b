/*
 * Looks up the card type and scheme for a card's first six digits through a REST call and reports
 * the result to a listener on the main thread. getCardType sends the JSON request through the base
 * class start, which later calls parse. parse reads the reply through processCardSchemeResMessage,
 * which leaves its values in fields for parse to copy into the response.
 */
package com.mivanor.wisepad.sdk.manager.cardsale;

import android.content.Context;
import android.os.Handler;

import com.mivanor.sdk.network.NetworkManager;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.CardTypeResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import org.json.JSONObject;

public class CardBinDataController extends NetworkManager{
	
	private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;
	Context mContext = null;
	CardTypeResponseData cardTypeResponseData = null;
	private String cardType="";
	private String cardScheme="";

	public CardBinDataController(Context context,MSWisepadControllerResponseListener mswipeWisepadControllerResponseListener) {
		super(context);
		this.mContext = context;
		mMswipeWisepadControllerResponseListener = mswipeWisepadControllerResponseListener;
	}
	
	/**
	 * Sends a POST whose JSON body holds firstsixdigit to the card bin base URL from AppPrefrences
	 * plus getbindata.
	 */
	public void getCardType(String Imei,String icardBinURL,String firstSixDigit)throws Exception{
		isPost=true;
		isREST= true;
		
		JSONObject requestObject = new JSONObject();
		requestObject.put("firstsixdigit", firstSixDigit);
		mPostData = requestObject.toString();
		mRequestUrl = AppPrefrences.getCardBinDataURL() + "getbindata";
		mKeyStoreType = KeyStoreType.MSWIPEAPI;
		start();
	}

	@Override
	public void parse(String responseResult,String errorMessage, String errorNo) 
	{
		
		// Any exception while reading the JSON, including a malformed body, becomes message 20029.
		if (errorMessage.length() == 0) 
		{
			try 
			{
				
				errorMessage=processCardSchemeResMessage(responseResult);
			} 
			catch (Exception e) 
			{
				errorMessage=Constants.getString(mContext, 20029);
			}
		}
		Handler handler = new Handler(mContext.getMainLooper());
		cardTypeResponseData = new CardTypeResponseData();

		// The error number is copied whenever present, even on success, and must be a decimal
		// integer.
		if (errorNo != null && errorNo.length() > 0) {
			cardTypeResponseData.setErrorNo(Integer.parseInt(errorNo));
		}
		if (errorMessage.length() > 0) {
			cardTypeResponseData.setResponseStatus(false);
			cardTypeResponseData.setResponseFailureReason(errorMessage);
		} else {
			cardTypeResponseData.setResponseStatus(true);
			cardTypeResponseData.setCardType(cardType);
			cardTypeResponseData.setCardScheme(cardScheme);
		}
		// deliver the result on the main thread
		handler.post(new Runnable() {

			@Override
			public void run() 
			{
				// The busy flag and end time are updated inside the posted task, so they change
				// only when the listener is notified.
				ApplicationData.mIsProcessStarted = false;
				ApplicationData.mProcessedEndTime = System.currentTimeMillis();
				mMswipeWisepadControllerResponseListener.onReponseData(cardTypeResponseData);
			}
		});

	}
	
	private String  processCardSchemeResMessage(String responseResult) throws Exception {
		
		JSONObject jsonObject;
			
		jsonObject = new JSONObject(responseResult);
		
		if (jsonObject.has("status")) {
			
			if(jsonObject.getString("status").equalsIgnoreCase("true"))
			{
				// Both fields are reset first, so a reply missing card_type or card_scheme yields
				// empty values instead of those from an earlier lookup.
				cardType = "";
				cardScheme = "";
				if (jsonObject.has("card_type")) {
					cardType = jsonObject.getString("card_type");
				}
				if (jsonObject.has("card_scheme")) {
					cardScheme = jsonObject.getString("card_scheme");
				}
				
				return "";
			}
			else
			{
				// A status other than true returns status_message as the failure reason when
				// present, otherwise message 20005, which is also used when status is absent.
				if (jsonObject.has("status_message")) {
					return jsonObject.getString("status_message");
				}
				return Constants.getString(mContext, 20005);
			}
			
		}
		else
		{
			return Constants.getString(mContext, 20005);
		}

	}

}
