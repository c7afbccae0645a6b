/*
 * Looks up a card-sale transaction by merchant invoice number over a JSON REST POST and reports
 * its details to the listener. processVerifyTrx stores the credentials and invoice number, fills
 * headers, body, URL and key store type, then calls start(). parse runs
 * processVerifyTrxResMessage, which copies fields from the reply's VerificationData into the
 * m-prefixed members. parse then copies those members into an
 * InvoiceTransactionDetailsResponseData posted to the listener on the main thread.
 */
package com.mivanor.wisepad.sdk.manager.cardsale;

import android.content.Context;
import android.os.Handler;

import com.mivanor.sdk.network.NetworkManager;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.InvoiceTransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.util.HashMap;

import org.json.JSONObject;

public class VerifyInvoiceNoController extends NetworkManager {

	public static final String log_tab="VerifyTrxController=>";

	private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;
	private String    mVerifyClientCode        = "";
	private String    mVerifyUserId            = "";
	private String    mVerifyUserPwd            = "";

	Context mContext=null;

	public HashMap<String,String> hashMember =new HashMap<String,String>();

	private CardSaleController.VERIFY_TRX mVERIFY_TRX = CardSaleController.VERIFY_TRX.NETWORK_INTERUPTED_TRX;
	/**
	 * These fields start as "" and are only overwritten by keys present in a reply, so a key
	 * missing from a later reply leaves the earlier value in place.
	 */
	private String mInvoiceNo="";
	private String mAmt="";
	private String mAuthCode="";
	private String mBatchNo="";
	private String mCardLast4Digits="";
	private String mCardHolderName="";
	private String mCardHolderMobileNum="";
	private String mMerchant="";
	private String mMerchantMobileNum="";
	private String mReferenceNo="";
	private String mRRNo="";
	private String mTransactionNo="";
	private String mTrxdate="";

	InvoiceTransactionDetailsResponseData invoiceTrxData = null;
	public VerifyInvoiceNoController(Context context, MSWisepadControllerResponseListener msResponseListener)
	{
		super(context);
		mContext=context;
		mMswipeWisepadControllerResponseListener=msResponseListener;
	}

	/**
	 * No inputs are checked here. The client code and invoice number go in the JSON body, and the
	 * user id and password go in the header parameters. Exceptions propagate unchanged.
	 */
	public void processVerifyTrx(String $aVerifyClientCode,String $aVerifyUserId,String $aVerifyUserPwd,String $aInvoiceNo) throws Exception
	{
		this.mInvoiceNo = $aInvoiceNo;
		this.mVerifyClientCode = $aVerifyClientCode;
		this.mVerifyUserId = $aVerifyUserId;
		this.mVerifyUserPwd = $aVerifyUserPwd;
		isPost  = true;
		isREST = true;

		try {

			JSONObject jsonObject=new JSONObject();
			jsonObject.put("client_code", this.mVerifyClientCode);
			jsonObject.put("mer_invoiceno",$aInvoiceNo);
			mHeaderMessageParams.put("userId",this.mVerifyUserId);
			mHeaderMessageParams.put("password",this.mVerifyUserPwd);
			mPostData=jsonObject.toString();
			// The endpoint name is appended to the configured utilities base URL.
			mRequestUrl=AppPrefrences.getUTILSurl()+"MswipeCardSaleVerificationApi";
			mKeyStoreType = NetworkManager.KeyStoreType.MSWIPEAPI;
			this.start();
		}catch (Exception e){
			throw e;
		}




	}

	@Override
	public void parse(String $unEncryptString, String $apiErrDesc,String $apiErrCode) {
		String msg = "";
		// Only an empty apiErrDesc leads to parsing. A JSON or parsing exception, such as a
		// malformed body, becomes message 20029.
		if( $apiErrDesc.length() == 0 ) {
			try {
				this.hashMember.clear();
				msg = this.processVerifyTrxResMessage($unEncryptString);

			} catch (final Exception exception) {
				msg = Constants.getString(mContext,20029);
			}
		}else{
			msg = $apiErrDesc;
		}

		Handler handler = new Handler(mContext.getMainLooper());
		invoiceTrxData =  new InvoiceTransactionDetailsResponseData();
		// mInvoiceNo may already hold the InvoiceNO from the reply rather than the number that was
		// requested.
		invoiceTrxData.setInvoiceNO(mInvoiceNo);
		if($apiErrCode!=null && $apiErrCode.length()>0) {
			// When present, apiErrCode must be numeric, because it is converted with
			// Integer.parseInt.
			invoiceTrxData.setErrorNo(Integer.parseInt($apiErrCode));
		}
		if (msg.length() > 0) {
			invoiceTrxData.setResponseStatus(false);
			invoiceTrxData.setResponseFailureReason(msg);
		} else {
			invoiceTrxData.setResponseStatus(true);
			invoiceTrxData.setAmount(mAmt);
			invoiceTrxData.setAuthCode(mAuthCode);
			invoiceTrxData.setBatchNo(mBatchNo);
			invoiceTrxData.setCard_Last_Digits(mCardLast4Digits);
			invoiceTrxData.setCardHolder(mCardHolderName);
			invoiceTrxData.setCardHolderMobile(mCardHolderMobileNum);
			invoiceTrxData.setMerchant(mMerchant);
			invoiceTrxData.setMerchantMobile(mMerchantMobileNum);
			invoiceTrxData.setReferenceNo(mReferenceNo);
			invoiceTrxData.setRRNO(mRRNo);
			invoiceTrxData.setTransactionNo(mTransactionNo);
			invoiceTrxData.setTxnDate(mTrxdate);

			this.mVERIFY_TRX = CardSaleController.VERIFY_TRX.NETWORK_INTERUPTED_TRX;
			// an empty auth code means the invoice was not found
			if(invoiceTrxData.getAuthCode().toString().length()==0){
				invoiceTrxData.setResponseStatus(false);
				invoiceTrxData.setResponseFailureReason("Invalid invoice or Ref. No.");
			}else{
				invoiceTrxData.setResponseStatus(true);
				invoiceTrxData.setResponseSuccessMessage("approved");
			}

		}
		// The listener is invoked on the main thread, after the global process flags are reset.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				ApplicationData.mIsProcessStarted=(false);
				ApplicationData.mProcessedEndTime=System.currentTimeMillis();
				mMswipeWisepadControllerResponseListener.onReponseData(invoiceTrxData);
			}
		});
	}


	/**
	 * Returns "" on success. status "true" requires a VerificationData object, or else 20005 is
	 * returned. Any other status returns a non-empty ErrMsg if present, or else 20005. Example:
	 * {"status":"false","ErrMsg":"Invalid user"} returns "Invalid user", while {"status":"true"}
	 * without VerificationData returns 20005.
	 */
	private String processVerifyTrxResMessage(String response) throws Exception
	{

		JSONObject jsonObject=new JSONObject(response);

		if(jsonObject.has("status"))
	    {
			// org.json's getString coerces values, so a JSON boolean true also matches "true".
			String status = jsonObject.getString("status");
			if(status!=null)
			{
				if(status.equalsIgnoreCase("true"))
				{
					if(jsonObject.has("VerificationData"))
	            	{
						// getJSONObject throws when VerificationData is not an object, and parse
						// turns that into 20029.
						jsonObject=jsonObject.getJSONObject("VerificationData");
						if(jsonObject!=null)
						{

		            		if(jsonObject.has("InvoiceNO"))
		            			this.mInvoiceNo=jsonObject.getString("InvoiceNO");

		            		if(jsonObject.has("ReferenceNo"))
		            			this.mReferenceNo=jsonObject.getString("ReferenceNo");

		            		if(jsonObject.has("Amount"))
		            			this.mAmt=jsonObject.getString("Amount");
							if(jsonObject.has("TxnDate"))
								this.mTrxdate=jsonObject.getString("TxnDate");
		            		if(jsonObject.has("Merchant"))
		            			this.mMerchant=jsonObject.getString("Merchant");
		            		if(jsonObject.has("CardHolder"))
		            			this.mCardHolderName=jsonObject.getString("CardHolder");


		            		if(jsonObject.has("TransactionNo"))
		            			this.mTransactionNo=jsonObject.getString("TransactionNo");
		            		if(jsonObject.has("AuthCode"))
		            			this.mAuthCode=jsonObject.getString("AuthCode");
		            		if(jsonObject.has("RRNO"))
		            			this.mRRNo=jsonObject.getString("RRNO");

		            		if(jsonObject.has("CardHolderMobile"))
		            			this.mCardHolderMobileNum=jsonObject.getString("CardHolderMobile");
		            		if(jsonObject.has("MerchantMobile"))
		            			this.mMerchantMobileNum=jsonObject.getString("MerchantMobile");
		            		// The reply's DummyBatchNo is what fills the batch number.
		            		if(jsonObject.has("DummyBatchNo"))
		            			this.mBatchNo=jsonObject.getString("DummyBatchNo");
		            		if(jsonObject.has("Card_Last_Digits"))
		            			this.mCardLast4Digits=jsonObject.getString("Card_Last_Digits");

		            		return "";
						}
						else
						{
							return Constants.getString(mContext,20005);
						}
	            	}
					else
					{
						return Constants.getString(mContext,20005);
					}

			    }
				else if(jsonObject.has("ErrMsg"))
				{
					String $msg=jsonObject.getString("ErrMsg");
					if(status!=null && $msg.length()>0)
		            	 return $msg;
					else
						return Constants.getString(mContext,20005);

				}
	            else
	            	return Constants.getString(mContext,20005);

			}
			else
				return Constants.getString(mContext,20005);
	    }
		else
			return Constants.getString(mContext,20005);
	}

}
