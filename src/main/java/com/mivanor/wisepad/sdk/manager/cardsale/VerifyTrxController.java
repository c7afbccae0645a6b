/*
 * Looks up a card transaction by its invoice or reference number through a SOAP 1.2 call, then
 * hands the outcome to a listener on the main thread. processVerifyTrx builds the envelope with
 * header credentials and the encoded number, stores it in the inherited request fields and calls
 * start(). The overriding parse then receives the raw response. parse runs
 * processVerifyTrxResMessage, which fills hashMember and mVerifyTrxDataList, and then
 * ValidateVerifyTrxXmlResponseMessage, which reads hashMember. Both structures are cleared first
 * so each response is judged alone. The first parsed record becomes an InvoiceTrxData result;
 * otherwise a failure reason is set.
 */
package com.mivanor.wisepad.sdk.manager.cardsale;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.InvoiceTrxData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class VerifyTrxController extends NetworkManager{

	/**
	 * mRequestUrl is set from the utilities URL in AppPrefrences at construction, and verifyTrx is
	 * kept in mVERIFY_TRX for parse to consult.
	 */
	public VerifyTrxController(final Context context, final MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener, final CardSaleController.VERIFY_TRX verifyTrx) {
		super(context);
		mContext=context;
		mVERIFY_TRX=verifyTrx;
		this.mMswipeWisepadControllerResponseListener=mMswipeWisepadControllerResponseListener;
		mRequestUrl=AppPrefrences.getUTILSurl();
	}

	private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener=null;

	/**
	 * Credentials for the SOAP header, assigned in processVerifyTrx before each request according
	 * to the gateway environment.
	 */
	private String mVerifyClientCode = "";
	private String mVerifyUserId = "";
	private String mVerifyUserPwd = "";

	public static final String log_tab = "VerifyTrxController=>";
	Context mContext=null;

	/**
	 * Records invoiceNo so parse can stamp it on the result, then sends the lookup. isPost, isSoap
	 * and mPostData are the inherited fields that carry the request, so they are filled before
	 * start() is called.
	 */
	public void processVerifyTrx(final String invoiceNo) throws Exception {

		mInvoiceNo=invoiceNo;

		if(ApplicationData.IS_GATEWAY_LABS== MSWisepadController.GATEWAY_ENVIRONMENT.PRODUCTION){
			mVerifyClientCode = "YOUR_CLIENT_CODE";
			mVerifyUserId = "YOUR_USER_ID";
			mVerifyUserPwd = "YOUR_USER_PASSWORD";
		}else {
			mVerifyClientCode = "YOUR_CLIENT_CODE";
			mVerifyUserId = "YOUR_USER_ID";
			mVerifyUserPwd = "YOUR_USER_PASSWORD";
		}

		isPost=true;
		// The SOAP 1.2 envelope puts client code, user id and password in a MyHeader header and
		// the reference number in a VerifyTxnUsingRefNo body, both in the MSWIPEUTIL namespace.
		final StringBuffer postData=new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		postData.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		postData.append("<soap12:Header>");
		postData.append("<MyHeader xmlns=\"MSWIPEUTIL\">");
		postData.append("<Client_Code>" + mVerifyClientCode + "</Client_Code>");
		postData.append("<UserId>" + mVerifyUserId + "</UserId>");
		postData.append("<UserPwd>" + mVerifyUserPwd + "</UserPwd>");
		postData.append("</MyHeader>");
		postData.append("</soap12:Header>");
		postData.append("<soap12:Body>");
		postData.append("<VerifyTxnUsingRefNo xmlns=\"MSWIPEUTIL\">");
		// The invoice number is HTML-encoded so characters like & or < cannot break the envelope;
		// "A&B" is sent as "A&amp;B". A null invoice concatenates as the text "null".
		postData.append("<RefNo>" + (invoiceNo == null ? null : TextUtils.htmlEncode(invoiceNo)) + "</RefNo>");
		postData.append("</VerifyTxnUsingRefNo>");
		postData.append("</soap12:Body>");
		postData.append("</soap12:Envelope>");

		isSoap=true;
		mPostData=postData.toString();
		start();

	}

	/**
	 * errorMessage must be non-null, and an empty one means the transport succeeded, so the body
	 * is parsed. Failures are checked in turn: a parsing exception gives string 20029, a bad
	 * result element gives the validator's message, and a well-formed reply with no ResponseData
	 * record gives the invalid-invoice text.
	 */
	@Override
	public void parse(String status, String errorMessage, String errorCode) {

		if (errorMessage.length() == 0) {
			try {
				// Both are cleared because the parser only adds to them, so entries left from an
				// earlier response would otherwise be read again.
				hashMember.clear();
				mVerifyTrxDataList.clear();
				errorMessage = processVerifyTrxResMessage(status);
				if (errorMessage.length() == 0) {
					errorMessage = ValidateVerifyTrxXmlResponseMessage();
				}
				if (errorMessage.length() == 0 && mVerifyTrxDataList.isEmpty()) {
					errorMessage = "Invalid invoice or Ref. No.";
				}
			} catch (Exception e) {
				errorMessage = Constants.getString(mContext,20029);
			}
		}

		InvoiceTrxData invoiceTrxData=new InvoiceTrxData();
		invoiceTrxData.setInvoiceNO(mInvoiceNo);
		// A non-empty errorCode is stored as a number; Integer.parseInt throws for text that is
		// not an integer.
		if(errorCode!=null&&errorCode.length()>0){
			invoiceTrxData.setErrorNo(Integer.parseInt(errorCode));
		}


		if (errorMessage.length() > 0) {
			invoiceTrxData.setResponseStatus(false);
			invoiceTrxData.setResponseFailureReason(errorMessage);
		}else{
			invoiceTrxData.setResponseStatus(true);
			// Only the first record is copied; any further ResponseData records stay in the list
			// unused.
			invoiceTrxData.setAmount(mVerifyTrxDataList.get(0).getAmount());
			invoiceTrxData.setAuthCode(mVerifyTrxDataList.get(0).getAuthCode());
			invoiceTrxData.setBatchNo(mVerifyTrxDataList.get(0).getBatchNo());
			invoiceTrxData.setCard_Last_Digits(mVerifyTrxDataList.get(0).getCard_Last_Digits());
			invoiceTrxData.setCardHolder(mVerifyTrxDataList.get(0).getCardHolder());
			invoiceTrxData.setCardHolderMobile(mVerifyTrxDataList.get(0).getCardHolderMobile());
			invoiceTrxData.setMerchant(mVerifyTrxDataList.get(0).getMerchant());
			invoiceTrxData.setMerchantMobile(mVerifyTrxDataList.get(0).getMerchantMobile());
			invoiceTrxData.setReferenceNo(mVerifyTrxDataList.get(0).getReferenceNo());
			invoiceTrxData.setRRNO(mVerifyTrxDataList.get(0).getRRNO());
			invoiceTrxData.setTransactionNo(mVerifyTrxDataList.get(0).getTransactionNo());
			invoiceTrxData.setTxnDate(mVerifyTrxDataList.get(0).getTxnDate());


			if(CardSaleController.VERIFY_TRX.NETWORK_INTERUPTED_TRX==mVERIFY_TRX&&mVerifyTrxDataList.size()>0){

			}

			// A record without an auth code is still treated as not found, so a reply with Status
			// true but an empty AuthCode element fails with the invalid-invoice reason.
			if(invoiceTrxData.getAuthCode().toString().length()==0){
				invoiceTrxData.setResponseStatus(false);
				invoiceTrxData.setResponseFailureReason("Invalid invoice or Ref. No.");
			}else{
				invoiceTrxData.setResponseStatus(true);
			}
		}

		// The shared busy flag is cleared and the end time stamped on the calling thread before
		// the result is posted, so both are already updated when the listener runs.
		ApplicationData.mIsProcessStarted=false;
		ApplicationData.mProcessedEndTime=System.currentTimeMillis();

		// The listener is called on the main looper, whatever thread parse ran on.
		new Handler(mContext.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {

				mMswipeWisepadControllerResponseListener.onReponseData(invoiceTrxData);
			}
		});

	}

	/**
	 * Returns an empty string for success or else a reason. The zz marker, set only when a
	 * VerifyTxnUsingRefNoResult element was seen, must exist, and then Status must exist. A
	 * trimmed Status equal to false in any case returns Reason, or string 20005 when Reason is
	 * absent. For example, Status " False " with Reason "Not found" yields "Not found", while
	 * Status "true" yields "".
	 */
	private String ValidateVerifyTrxXmlResponseMessage() {
		String strErrorMessage = "";

		strErrorMessage = hashMember.get("zz");

		if (strErrorMessage == null) {
			strErrorMessage = Constants.getString(mContext,20005);
			return strErrorMessage;
		}

		strErrorMessage = hashMember.get("Status");
		if (strErrorMessage == null) {
			strErrorMessage = Constants.getString(mContext,20005);
			return strErrorMessage;
		}
		strErrorMessage = strErrorMessage.trim();

		if (strErrorMessage.equalsIgnoreCase("false")) {
			strErrorMessage = hashMember.get("Reason");
			if (strErrorMessage == null)
				strErrorMessage = Constants.getString(mContext,20005);
			return strErrorMessage;
		}
		return "";
	}

	/**
	 * Which verify flow started the request; it starts as the network-interrupted case and the
	 * constructor replaces it.
	 */
	private CardSaleController.VERIFY_TRX mVERIFY_TRX=CardSaleController.VERIFY_TRX.NETWORK_INTERUPTED_TRX;

	/**
	 * Walks the response with a pull parser. It fills hashMember with the zz marker, Status and
	 * Reason from the result element, and adds one InvoiceTrxData per outer ResponseData to
	 * mVerifyTrxDataList. It returns an empty string or rethrows any parser error.
	 */
	private String processVerifyTrxResMessage(String status) throws Exception {
		XmlPullParser parser=Xml.newPullParser();
		String tag="";
		// nesting depth of the result and data elements; 1 means directly inside
		int upResultDepth = 0;
		int upDataDepth = 0;
		InvoiceTrxData invoiceTrxData = null;

		try {
			parser.setInput(new StringReader(status));

			int eventType = parser.getEventType();
			boolean loopExit = false;
			while (!loopExit) {

				switch (eventType) {

					case XmlPullParser.START_DOCUMENT:
						break;

					case XmlPullParser.START_TAG:
						// Fields are read only from direct children of an outer ResponseData while
						// the result element is also at depth 1. nextText consumes the element's
						// text and end tag, matching ignores case, and DummyBatchNo supplies the
						// batch number.
						if (upResultDepth == 1 && upDataDepth == 1) {
							tag = parser.getName().toString();
							if (tag.equalsIgnoreCase("InvoiceNO")) {
								tag = parser.nextText();
								tag=tag==null?"":tag;
								invoiceTrxData.setInvoiceNO(tag);
							} else if (tag.equalsIgnoreCase("ReferenceNo")) {
								tag = parser.nextText();
								tag=tag==null?"":tag;
								invoiceTrxData.setReferenceNo(tag);
							} else if (tag.equalsIgnoreCase("TxnDate")) {
								tag = parser.nextText();
								tag=tag==null?"":tag;
								invoiceTrxData.setTxnDate(tag);
							} else if (tag.equalsIgnoreCase("Amount")) {
								tag = parser.nextText();
								tag=tag==null?"":tag;
								invoiceTrxData.setAmount(tag);
							} else if (tag.equalsIgnoreCase("ResponseMsg")) {
								tag = parser.nextText();
								tag=tag==null?"":tag;
								invoiceTrxData.setResponseMsg(tag);
							} else if (tag.equalsIgnoreCase("Merchant")) {
								tag = parser.nextText();
								tag=tag==null?"":tag;
								invoiceTrxData.setMerchant(tag);
							} else if (tag.equalsIgnoreCase("CardHolder")) {
								tag = parser.nextText();
								tag=tag==null?"":tag;
								invoiceTrxData.setCardHolder(tag);
							} else if (tag.equalsIgnoreCase("TransactionNo")) {
								tag = parser.nextText();
								tag=tag==null?"":tag;
								invoiceTrxData.setTransactionNo(tag);
							} else if (tag.equalsIgnoreCase("AuthCode")) {
								tag = parser.nextText();
								tag=tag==null?"":tag;
								invoiceTrxData.setAuthCode(tag);
							} else if (tag.equalsIgnoreCase("RRNO")) {
								tag = parser.nextText();
								tag=tag==null?"":tag;
								invoiceTrxData.setRRNO(tag);
							} else if (tag.equalsIgnoreCase("CardHolderMobile")) {
								tag = parser.nextText();
								tag=tag==null?"":tag;
								invoiceTrxData.setCardHolderMobile(tag);
							}else if (tag.equalsIgnoreCase("MerchantMobile")) {
								tag = parser.nextText();
								tag=tag==null?"":tag;
								invoiceTrxData.setMerchantMobile(tag);
							}else if (tag.equalsIgnoreCase("DummyBatchNo")) {
								tag = parser.nextText();
								tag=tag==null?"":tag;
								invoiceTrxData.setBatchNo(tag);
							}else if (tag.equalsIgnoreCase("Card_Last_Digits")) {
								tag = parser.nextText();
								tag=tag==null?"":tag;
								invoiceTrxData.setCard_Last_Digits(tag);
							}
						} else if (upResultDepth == 1) {
							if (parser.getName().trim().equalsIgnoreCase("Status")) {
								tag = parser.nextText();
								tag = tag == null ? "false" : tag;
								hashMember.put("Status", tag);
							} else if (parser.getName().trim().equalsIgnoreCase("Reason")) {
								tag = parser.nextText();
								tag = tag == null ? "false" : tag;
								hashMember.put("Reason", tag);
							}
						}

						// A nested element of the same name only raises the depth, so fields
						// inside it are skipped; the first ResponseData starts a fresh record.
						if (upDataDepth > 0 && parser.getName().trim().equalsIgnoreCase("ResponseData"))
							upDataDepth++;
						if (upDataDepth == 0 && parser.getName().trim().equalsIgnoreCase("ResponseData")) {
							invoiceTrxData = new InvoiceTrxData();
							upDataDepth++;
						}
						// The first result element also stores the zz marker, which lets the
						// validator tell a missing result from a failed one.
						if (upResultDepth > 0 && parser.getName().trim().equalsIgnoreCase("VerifyTxnUsingRefNoResult"))
							upResultDepth++;
						if (upResultDepth == 0 && parser.getName().trim().equalsIgnoreCase("VerifyTxnUsingRefNoResult")) {
							upResultDepth++;
							hashMember.put("zz", "");
						}

						break;

					case XmlPullParser.END_TAG:
						// Closing the outer ResponseData stores the record and resets the depth to
						// 0, so a later ResponseData begins another record.
						if (upDataDepth == 1 && parser.getName().trim().equalsIgnoreCase("ResponseData")) {
							mVerifyTrxDataList.add(invoiceTrxData);
							upDataDepth = 0;
						}
						if (upDataDepth > 1 && parser.getName().trim().equalsIgnoreCase("ResponseData"))
							upDataDepth--;
						// Closing the outer result element sets depth -1, which none of the ==0,
						// ==1 or >0 checks match, so any later result element is ignored.
						if (upResultDepth == 1 && parser.getName().trim().equalsIgnoreCase("VerifyTxnUsingRefNoResult"))
							upResultDepth = -1;
						if (upResultDepth > 1 && parser.getName().trim().equalsIgnoreCase("VerifyTxnUsingRefNoResult"))
							upResultDepth--;
						break;
					case XmlPullParser.END_DOCUMENT:
						loopExit = true;
						break;
				}
				if (!loopExit) {
					eventType = parser.next();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return "";
	}

	/**
	 * Holds the parsed zz marker, Status and Reason; it is refilled on each parse.
	 */
	public HashMap<String,String> hashMember=new HashMap<String, String>();

	/**
	 * Invoice number of the latest request, copied onto every result.
	 */
	private String mInvoiceNo="";

	/**
	 * Records parsed from the current response; parse reads only index 0.
	 */
	private ArrayList<InvoiceTrxData> mVerifyTrxDataList=new ArrayList<InvoiceTrxData>();
}
