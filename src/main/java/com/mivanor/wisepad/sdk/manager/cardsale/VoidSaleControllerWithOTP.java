/*
 * Voids, refunds or voids a pre-auth for a card transaction, but only after an OTP check passes.
 * voidCardSaleTrx validates its arguments, keeps the transaction fields and starts OTP
 * verification with an inner listener. On OTP success that listener calls processVoidTrx, which
 * builds a compressed request and sends it through the inherited processNetworkRequest. parse,
 * which overrides the network base class's hook, decodes the reply and reads its tags into the
 * shared hashMember map, plus a ReceiptData for pre-auth replies. It then checks the status tags
 * with ValidateXmlResponseMessage and posts a VoidTransactionResponseData to the caller's listener
 * on the main thread.
 */
package com.mivanor.wisepad.sdk.manager.cardsale;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkWebSocketManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.OTPResponseData;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.data.VoidTransactionResponseData;
import com.mivanor.wisepad.sdk.exceptions.InvalidRequestException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;
import com.mivanor.wisepad.sdk.util.Logs;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Extends the web-socket manager to get processNetworkRequest for sending and the parse override
 * for the reply; the per-transaction fields below are overwritten by each voidCardSaleTrx call, so
 * a second call before the first finishes changes what the pending steps send.
 */
public class VoidSaleControllerWithOTP extends NetworkWebSocketManager {
    public boolean isEmvSwiper=true;
    public String mStandId="";
    ApplicationData applicationData=null;
    /**
     * Root element name of the request payload and of the decoded reply; both response parsers
     * count nesting depth on it, and ValidateXmlResponseMessage treats a missing key of this name
     * in hashMember as a malformed reply.
     */
    public static final String XML_DOCUMENT_TAG = "zz";

    /**
     * Picks the act attribute of the outgoing request, whether tag j carries the invoice number or
     * the client id, and which response parser parse runs.
     */
    public static enum TRX_TYPE{TRX_VOID,TRX_REFUND,TRX_PREAUTH};

    /**
     * Kept by voidCardSaleTrx because processVoidTrx is later run from the OTP callback with no
     * arguments and reads every request value from these fields.
     */
    String aReferenceId;
    String aSessionTokeniser;
    String aTrxDate;
    String aTrxAmount;
    String aLast4Digits;
    String aStanId;
    String aVoucherNo;
    String aPrismInvoiceNo;
    String aClientId;
    private TRX_TYPE aTrxType;
    /**
     * Receives the single final result of a transaction; voidCardSaleTrx refuses to start when it
     * is null, so the posted callbacks can call it without a check.
     */
    private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener=null;
    /**
     * Set only when processReceiptData reaches the closing mt2 tag of a pre-auth reply; parse
     * resets it to null before each reply so a receipt from an earlier reply is not attached
     * again.
     */
    public ReceiptData mReceiptDataModel=null;

    private Context mContext=null;
    /**
     * Flat map from tag name to text, shared by processVoidXmlResponse (key TxMessage), the two
     * response parsers (the root tag and the direct child tags) and ValidateXmlResponseMessage,
     * which reads what they stored.
     */
    private HashMap<String,String> hashMember=new HashMap<String,String>();
    /**
     * Child tag of the reply root whose presence makes ValidateXmlResponseMessage return its text
     * as the failure reason, ahead of the status tag check.
     */
    public static final String XML_ERROR_MSG_TAG="ErrMsg";

    public VoidSaleControllerWithOTP(Context context, MSWisepadControllerResponseListener aMSWisepadControllerResponseListener){
        super(context);
        mContext=context;
        mMswipeWisepadControllerResponseListener=aMSWisepadControllerResponseListener;
    }

    public static final String log_tab="VoidCashSaleController=>";

    /**
     * Checks session token, then reference id, then listener, each failing with its own
     * InvalidRequestException code; the emptiness checks call length(), so a null token or
     * reference id throws NullPointerException instead. The method returns once OTP verification
     * has been started; the void result arrives later through the listener.
     */
    public void voidCardSaleTrx(String aReferenceId, String aSessionTokeniser, String aTxnDate, String aTxnAmount, String aTxnLast4DigitsCardNo, String aPOSId, String aVoucherNo, String aPrismInvoice, String aClientId, String aOTPPassword,MSWisepadController.NETWORK_SOURCE aNetworkSource, TRX_TYPE aTxnType) throws Exception {

        if(aSessionTokeniser.length()==0)
            throw new InvalidRequestException(Constants.getString(mContext,20007),106, Constants.getString(mContext,20001));

        if(aReferenceId.length()==0)
            throw new InvalidRequestException(Constants.getString(mContext,20014),107, Constants.getString(mContext,20001));

        if(mMswipeWisepadControllerResponseListener==null)
            throw new InvalidRequestException(Constants.getString(mContext,20002),101, Constants.getString(mContext,20001));

        this.aReferenceId=aReferenceId;
        this.aSessionTokeniser=aSessionTokeniser;
        this.aTrxDate=aTxnDate;
        this.aTrxAmount=aTxnAmount;
        this.aLast4Digits=aTxnLast4DigitsCardNo;
        this.aStanId=aPOSId;
        this.aVoucherNo=aVoucherNo;
        this.aPrismInvoiceNo=aPrismInvoice;
        this.aClientId=aClientId;
        this.aTrxType=aTxnType;

        // The network source is checked only after the fields are stored, so a rejected source
        // still leaves this call's values in the fields.
        Constants.validateNetworkSource(mContext,aNetworkSource);

        // The token goes into a static field, and processVoidTrx reads it back from there into tag
        // d of the outer request, so another flow writing ApplicationData.mPassword before the OTP
        // reply arrives changes the token that is sent.
        ApplicationData.mPassword = aSessionTokeniser;

        // the void request is sent only after the OTP has been verified
        MswipeOTPResponseListenerObserver mMswipeResponseListenerObserver = new MswipeOTPResponseListenerObserver();
        // Exceptions while starting verification are only logged, so in that case the caller's
        // listener gets no callback from this path.
        try {
            VoidOTPVerificationController VoidOTPVerificationController = new VoidOTPVerificationController(mContext,mMswipeResponseListenerObserver);
            VoidOTPVerificationController.verifyOTP(aReferenceId,aOTPPassword);
        }catch(Exception ex){
            Logs.e("com.mivanor.wisepad.sdk",ex, true, true);
        }
    }


    /**
     * Builds a two-layer request: an inner payload under the root tag with the transaction values,
     * which is compressed, and an outer d element whose act attribute depends on the type. The
     * outer element also carries the compressed reference id, web-service version and session
     * token.
     */
    private void processVoidTrx() {
        try {
            // Values are concatenated as they are. For example, a void with client id C1 yields
            // <zz><a>imei</a><b>date</b>…<f>voucher</f><g>none</g><h>none</h><i>1234567</i><j>C1</j></zz>.
            String xmlString="<zz><a>" + ApplicationData.mImei + "</a>";
            xmlString+="<b>" + aTrxDate + "</b>";
            xmlString+="<c>" + aTrxAmount + "</c>";
            xmlString+="<d>" + aLast4Digits + "</d>";
            xmlString+="<e>" + aStanId + "</e>";
            xmlString+="<f>" + aVoucherNo + "</f>";
            xmlString+="<g>none</g>";
            xmlString+="<h>none</h>";
            xmlString+="<i>1234567</i>";

            // Tag j is the invoice number for pre-auth and refund; for a void it is the client id
            // only when that is non-empty, otherwise no j is sent. A null client id on a void
            // throws here and ends in the catch below.
            if(this.aTrxType==TRX_TYPE.TRX_PREAUTH || this.aTrxType==TRX_TYPE.TRX_REFUND){
                xmlString+="<j>" + this.aPrismInvoiceNo + "</j>";
            }
            else if (this.aClientId.length()>0) {
                xmlString+="<j>" + this.aClientId + "</j>";
            }

            xmlString+="</zz>";
            // Outer layout: <d act=…><a><b>ref</b><c>version</c><d>token</d></a><b><c>compressed
            // payload</c></b></d>, with each value in a compressed form.
            StringBuffer ln4 = new StringBuffer();
            if(aTrxType==TRX_TYPE.TRX_VOID) {
                ln4.append("<d act=\"wm147\"><a>");
            }else if(this.aTrxType==TRX_TYPE.TRX_PREAUTH){
                ln4.append("<d act=\"wm57\"><a>");
            }else if(this.aTrxType==TRX_TYPE.TRX_REFUND){
                ln4.append("<d act=\"wm60\"><a>");
            }
            ln4.append("<b>" + com.mivanor.wisepad.sdk.util.Constants.compressMetaData(this.aReferenceId )+ "</b>");
            ln4.append("<c>" + com.mivanor.wisepad.sdk.util.Constants.compressMetaData(AppPrefrences.getWebserviceVersion()) + "</c>");
            ln4.append("<d>" + com.mivanor.wisepad.sdk.util.Constants.compressMetaData(ApplicationData.mPassword) + "</d>");
            ln4.append("</a>");//end tag for a
            // The payload is compressed only after its closing root tag has been appended, so the
            // whole inner document is sent as one compressed value inside b/c.
            xmlString = com.mivanor.wisepad.sdk.util.Constants.compressData(xmlString, mContext);
            ln4.append("<b><c>" + xmlString + "</c></b>");
            ln4.append("</d>");
            // Hands the request to the base class; the reply or a transport error is expected back
            // through parse.
            processNetworkRequest(ln4.toString());

        }catch (Exception ex){
            Logs.e("com.mivanor.wisepad.sdk",ex, true, true);
            parse("", Constants.getString(mContext,20005), aStanId);
        }
    }

    /**
     * A non-empty error skips all parsing and becomes the failure reason; otherwise data is
     * decoded and validated, and an empty failedReason at the end means success.
     */
    @Override
	public void parse(String data, String error,String aStanId) {
        String failedReason = error;
        if(error.length()==0) {
            // The do/while(false) block lets each outcome break out with failedReason set; only
            // the paths that do not break reach the type-specific message at the bottom.
            do{
                String xmlReason;
                try {
                    // Both the map and the receipt are cleared per reply, so values left from an
                    // earlier transaction on this instance cannot leak into this result.
                    hashMember.clear();
                    mReceiptDataModel=null;
                    // Returns an empty string after storing the decoded reply under TxMessage, or
                    // a non-empty error text; an exception is turned into null, which leads to the
                    // type-specific message below.
                    xmlReason = processVoidXmlResponse(data);
                }catch(Exception ex){
                    xmlReason = null;
                }
                if (xmlReason != null) {
                    try {
                        if (xmlReason.length() == 0) {
                            // TxMessage is absent when the reply began with false followed by
                            // nothing. For example, "false:" gives an empty error text and no
                            // TxMessage, so the generic message is used.
                            String txMessageValue = hashMember.get("TxMessage");//Tx Message
                            if (txMessageValue == null) {
                                failedReason = Constants.getString(mContext, 20005);
                                break;
                            }
                            // Clearing drops TxMessage so the map holds only tags read from the
                            // decoded document before ValidateXmlResponseMessage reads it.
                            hashMember.clear();
                            // Pre-auth replies use the parser that also extracts the nested
                            // receipt; both parsers return an empty string when they finish and
                            // signal problems by throwing.
                            if(aTrxType==TRX_TYPE.TRX_PREAUTH)
                                failedReason=processPreauthVoidResponseData(txMessageValue);
                            else
                                failedReason=processVoidResponseData(txMessageValue);

                            // When the parser returned an empty string, the status tags decide the
                            // outcome; a non-empty parser result is kept as the reason.
                            if(failedReason.length()==0){
                                failedReason = ValidateXmlResponseMessage();
                                break;
                            }
                            break;
                        }
                        failedReason = xmlReason;
                        break;
                    }catch(Exception ex){
                        failedReason = xmlReason;
                    }
                }
                // Reached only when processVoidXmlResponse threw or a response parser threw; the
                // message chosen depends on the transaction type.
                if(aTrxType==TRX_TYPE.TRX_VOID) {
                    failedReason = Constants.getString(mContext,20023);
                }else if(this.aTrxType==TRX_TYPE.TRX_PREAUTH){
                    failedReason = Constants.getString(mContext,20024);
                }else if(this.aTrxType==TRX_TYPE.TRX_REFUND){
                    failedReason = Constants.getString(mContext,20025);
                }
            }while(false);
        }

        // The result is built on the calling thread and delivered on the main looper, so the
        // listener runs on the UI thread.
        android.os.Handler mainHandler = new android.os.Handler(mContext.getMainLooper());
        final VoidTransactionResponseData voidTransactionResponseData = new VoidTransactionResponseData();
        if(failedReason.length()>0){
            voidTransactionResponseData.setResponseStatus(false);
            voidTransactionResponseData.setResponseFailureReason(failedReason);
        }else {
            voidTransactionResponseData.setResponseStatus(true);
            voidTransactionResponseData.setResponseSuccessMessage("Approved");
            // Pre-auth takes the card type from tag h; other types take the date from g and pass
            // tag i to setCardType. A missing tag becomes an empty string.
            if(aTrxType==TRX_TYPE.TRX_PREAUTH){
                voidTransactionResponseData.setCardType(hashMember.get("h")==null?"":hashMember.get("h"));
            }else{
                String trxDate=hashMember.get("g")==null?"":hashMember.get("g");
                voidTransactionResponseData.setTrxDate(trxDate);
                String invoiceNo=hashMember.get("i")==null?"":hashMember.get("i");
                voidTransactionResponseData.setCardType(invoiceNo);
            }
            // The receipt is attached only when processReceiptData reached a closing mt2 tag
            // during this reply.
            if(mReceiptDataModel!=null){
                voidTransactionResponseData.setReceiptData(mReceiptDataModel);
            }
        }
        // The static in-progress flag is cleared and the end time stamped right before the
        // listener runs, inside the same main-thread task.
        mainHandler.post(new Runnable() {
            public void run() {
                ApplicationData.mIsProcessStarted=false;
                ApplicationData.mProcessedEndTime=System.currentTimeMillis();
                mMswipeWisepadControllerResponseListener.onReponseData(voidTransactionResponseData);
            }
        });
	}


    /**
     * Returns an empty string for success or a failure text, checking in this order: root tag
     * missing, ErrMsg present (empty means generic), status tag a missing or empty, and a equal to
     * false, which returns tag c or the generic message. For example, {zz:"", a:"false",
     * c:"Declined"} gives "Declined", and {zz:"", a:"true"} gives "".
     */
    public String ValidateXmlResponseMessage() {
        String xmlMsgValue=null;
        do {
            xmlMsgValue = hashMember.get(VoidSaleControllerWithOTP.XML_DOCUMENT_TAG);//null represents xml file is mal formated, no XML_DOCUMENT_TAG='zz' found
            if (xmlMsgValue == null) {
                xmlMsgValue = Constants.getString(mContext, 20005);
                break;
            }
            xmlMsgValue = hashMember.get(VoidSaleControllerWithOTP.XML_ERROR_MSG_TAG);

            if (xmlMsgValue != null) {
                if (xmlMsgValue.length() == 0) {
                    xmlMsgValue = Constants.getString(mContext, 20005);
                }
                break;
            }

            xmlMsgValue = hashMember.get("a");//Tx Status
            if (xmlMsgValue == null || xmlMsgValue.length() == 0) {
                xmlMsgValue = Constants.getString(mContext, 20005);
                break;
            }

            String txMessageValue = hashMember.get("c");//Tx Message
            // Only the exact text false, in any case, is a failure; any other non-empty status,
            // not just true, counts as success.
            if (xmlMsgValue.equalsIgnoreCase("false")) {
                if (txMessageValue != null && txMessageValue.length() != 0) {
                    xmlMsgValue = txMessageValue;
                    break;
                }
                xmlMsgValue = Constants.getString(mContext, 20005);
                break;
            }
            xmlMsgValue = "";
            break;

        }while (true);
        return xmlMsgValue;
    }

    /**
     * Compares the first five characters of the reply with false, ignoring case; a reply shorter
     * than five characters leaves the prefix empty and goes on to decoding. On false, the text
     * from index 6 on is the error, so "false:Bad ref" gives "Bad ref", while a bare "false" makes
     * substring throw, which parse turns into null.
     */
    public String processVoidXmlResponse(String responseString)throws Exception {
        try {
            String errorMessageValue="";
            String txMessageValue=null;
            StringBuffer decryptedString=new StringBuffer();
            // Copies at most five characters; the length check breaks out at once for short
            // replies, so charAt is never called past the end.
            for(int index=0;index<5;index++){
                if(responseString.length()<5)
                    break;
                decryptedString.append(responseString.charAt(index));
            }
            if(decryptedString.toString().equalsIgnoreCase("false")){
                errorMessageValue=responseString.substring(6);
            }
            else{
                do {
                    try {
                        // Any decoding failure becomes the resource message 20003 instead of an
                        // exception, so parse reports it as a plain failure reason.
                        responseString=Constants.extractData(responseString,mContext);
                    }catch(Exception ex){
                        errorMessageValue=Constants.getString(mContext,20003);
                        break;
                    }
                    txMessageValue=responseString;
                    // The decoded text is stored rather than returned, and parse reads it back
                    // from the map under this key.
                    hashMember.put("TxMessage", (txMessageValue == null ? "" : txMessageValue));

                }while(false);
                return errorMessageValue;
            }
            return errorMessageValue;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * deep tracks nesting on the root tag: 0 before it, 1 while directly inside it, higher inside
     * a nested root, and -1 after the outer root closes, which stops all further storing. For
     * example, "<zz><a>true</a><c>ok</c></zz>" fills the map with {zz:"", a:"true", c:"ok"}.
     */
    public String processVoidResponseData(String responseString)throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        try {
            xml.setInput(new StringReader(responseString));
            // xmlEvent starts as START_TAG only so the loop is entered; the first next() replaces
            // it.
            int deep=0,xmlEvent=XmlPullParser.START_TAG;
            while (xmlEvent!=XmlPullParser.END_DOCUMENT) {

                xmlEvent = xml.next();
                switch(xmlEvent) {
                    case XmlPullParser.START_TAG: {
                        String tagName=xml.getName().toString();
                        // For a direct child, only the one event after its start tag is read: text
                        // is stored, an immediately closing tag stores an empty string, and
                        // anything else stores nothing.
                        if(deep==1){
                            xmlEvent = xml.next();
                            if(xmlEvent==XmlPullParser.TEXT){
                                String value = xml.getText();
                                hashMember.put(tagName, (value==null?"":value));
                            }
                            else if(xmlEvent==XmlPullParser.END_TAG){
                                hashMember.put(tagName, "");
                            }
                        }
                        // The nested-root check runs before the first-root check, so the outer
                        // root raises deep only once, from 0 to 1.
                        if(deep>0 && tagName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
                            ++deep;
                        }
                        if(deep==0 && tagName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
                            hashMember.put(XML_DOCUMENT_TAG, "");
                            ++deep;
                        }
                    }
                    break;
                    case XmlPullParser.END_TAG: {
                        String tagName=xml.getName().toString();
                        if(deep==1 && tagName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
                            deep=-1;
                        }
                        if(deep>1 && tagName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
                            --deep;
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }catch (IOException   e) {
            e.printStackTrace();
            throw e;
        }catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return "";
    }

    /**
     * Same depth tracking as processVoidResponseData. Once a direct child named f or g has been
     * seen, only later g and h children are stored. The tag that sets the flag is itself stored as
     * plain text, so only a later g is passed on as a receipt document. Other tags after that
     * point, such as c, are not kept.
     */
    public String processPreauthVoidResponseData(String responseString)throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        try {
            boolean isReceiptDataFound=false;
            xml.setInput(new StringReader(responseString));
            int deep=0,xmlEvent=XmlPullParser.START_TAG;
            while (xmlEvent!=XmlPullParser.END_DOCUMENT) {
                xmlEvent = xml.next();
                switch(xmlEvent) {
                    case XmlPullParser.START_TAG: {
                        String tagName=xml.getName().toString();
                        if(deep==1){
                            if(isReceiptDataFound==false) {
                                // The check happens before the text is read, so the f or g that
                                // sets the flag still takes this plain storing branch.
                                if (tagName.equalsIgnoreCase("f") || tagName.equalsIgnoreCase("g")) {
                                    isReceiptDataFound=true;
                                }
                                xmlEvent = xml.next();
                                if(xmlEvent==XmlPullParser.TEXT){
                                    String value = xml.getText();
                                    hashMember.put(tagName, (value==null?"":value));
                                }
                                else if(xmlEvent==XmlPullParser.END_TAG){
                                    hashMember.put(tagName, "");
                                }
                            }
                            else{
                                if(tagName.equalsIgnoreCase("g")){
                                    xmlEvent = xml.next();
                                    if(xmlEvent==XmlPullParser.TEXT){
                                        String value = xml.getText();
                                        hashMember.put(tagName, (value==null?"":value));
                                        // The text of g is parsed as its own XML document; its
                                        // exceptions pass up through this parser to parse.
                                        processReceiptData(value);
                                    }
                                    else if(xmlEvent==XmlPullParser.END_TAG){
                                        hashMember.put(tagName, "");
                                    }
                                }
                                else if(tagName.equalsIgnoreCase("h")){
                                    xmlEvent = xml.next();
                                    if(xmlEvent==XmlPullParser.TEXT){
                                        String value = xml.getText();
                                        hashMember.put(tagName, (value==null?"":value));
                                    }
                                    else if(xmlEvent==XmlPullParser.END_TAG){
                                        hashMember.put(tagName, "");
                                    }
                                }
                            }
                        }
                        if(deep>0 && tagName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
                            ++deep;
                        }
                        if(deep==0 && tagName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
                            hashMember.put(XML_DOCUMENT_TAG, "");
                            ++deep;
                        }
                    }
                    break;
                    case XmlPullParser.END_TAG: {
                        String tagName=xml.getName().toString();
                        if(deep==1 && tagName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
                            deep=-1;
                        }
                        if(deep>1 && tagName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
                            --deep;
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }catch (IOException   e) {
            e.printStackTrace();
            throw e;
        }catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return "";
    }

    /**
     * Parses a receipt document in which fields are only read between an opening and closing mt2
     * tag. Each known child tag, in any case and some under two names, fills one ReceiptData field
     * through nextText, and unknown tags are skipped. The model is published to the field only at
     * the closing mt2, and reading stops there.
     */
    public String processReceiptData(String receiptData) throws Exception{
        XmlPullParser xml = Xml.newPullParser();
        try{
            // This local shadows the field, so a receipt whose mt2 never closes leaves the field
            // unchanged.
            ReceiptData mReceiptDataModel=null;
            xml.setInput(new StringReader(receiptData));
            // Starts from the current event rather than calling next() first, because the loop
            // advances only at its end.
            int mEventType = xml.getEventType();
            boolean isTranTag = false;
            boolean isFinished=false;
            while (!isFinished && mEventType != XmlPullParser.END_DOCUMENT) {
                switch (mEventType) {
                    case XmlPullParser.START_TAG: {
                        String tabName = xml.getName().toString();

                        if (tabName.equalsIgnoreCase("mt2")) {
                            mReceiptDataModel = new ReceiptData();
                            isTranTag = true;
                        } else {
                            if (isTranTag == true) {
                                if (tabName.equalsIgnoreCase("BANKNAME")) {
                                    // nextText moves the parser to this element's end tag, and
                                    // throws if the element contains child elements, which aborts
                                    // the whole receipt parse.
                                    mReceiptDataModel.bankName = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("MERCHANTNAME")) {
                                    mReceiptDataModel.merchantName = xml.nextText();

                                } else if (tabName.equalsIgnoreCase("MERCHANTADDRESS")) {
                                    // The address goes through Html.fromHtml so markup and
                                    // entities in it become plain text.
                                    mReceiptDataModel.merchantAdd = Html.fromHtml(xml.nextText()).toString();
                                } else if (tabName.equalsIgnoreCase("DATETIME") || tabName.equalsIgnoreCase("TrxDate")) {
                                    mReceiptDataModel.dateTime = xml.nextText();
                                }else if (tabName.equalsIgnoreCase("MID")) {
                                    mReceiptDataModel.mId = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("TID")) {
                                    mReceiptDataModel.tId = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("BATCHNO")) {
                                    mReceiptDataModel.batchNo = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("INVOICENO") || tabName.equalsIgnoreCase("PrismInvoiceNo")) {
                                    mReceiptDataModel.invoiceNo = xml.nextText();
                                }  else if (tabName.equalsIgnoreCase("REFNO") || tabName.equalsIgnoreCase("MerInvoiceNo")) {
                                    mReceiptDataModel.refNo = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("SALETYPE")) {
                                    mReceiptDataModel.saleType = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("CARDNO")) {
                                    mReceiptDataModel.cardNo = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("TXTYPE")) {
                                    mReceiptDataModel.trxType = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("CARDTYPE")) {
                                    mReceiptDataModel.cardType = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("EXPDT") || tabName.equalsIgnoreCase("CardExpDt")) {
                                    mReceiptDataModel.expDate = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("EMVSIGEXPDT")) {
                                    mReceiptDataModel.emvSigExpDate = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("CARDHOLDERNAME")) {
                                    mReceiptDataModel.cardHolderName = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("CURRENCY")) {
                                    mReceiptDataModel.currency = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("CASHAMOUNT")) {
                                    mReceiptDataModel.cashAmount = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("BASEAMOUNT")) {
                                    mReceiptDataModel.baseAmount = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("TIPAMOUNT")) {
                                    mReceiptDataModel.tipAmount = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("TOTALAMOUNT")) {
                                    mReceiptDataModel.totalAmount = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("AUTHCODE")) {
                                    mReceiptDataModel.authCode = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("RRNO")) {
                                    mReceiptDataModel.rrNo = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("CERTIF")) {
                                    mReceiptDataModel.certif = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("APPLICATIONIDENTIFIER")) {
                                    mReceiptDataModel.appId = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("APPLICATIONNAME")) {
                                    mReceiptDataModel.appName = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("TVR")) {
                                    mReceiptDataModel.tvr = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("TSI")) {
                                    mReceiptDataModel.tsi = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("APPVERSION") || tabName.equalsIgnoreCase("VersionNo")) {
                                    mReceiptDataModel.appVersion = xml.nextText();
                                } else if (tabName.equalsIgnoreCase("ISPINVERIFIED")) {
                                    mReceiptDataModel.isPinVarifed = xml.nextText();
                                }else if (tabName.equalsIgnoreCase("STAN")) {
                                    mReceiptDataModel.stan = xml.nextText();
                                }else if (tabName.equalsIgnoreCase("CardIssuuer")) {
                                    mReceiptDataModel.cardIssuer = xml.nextText();
                                }else if (tabName.equalsIgnoreCase("EMI_PM_Amount")) {
                                    mReceiptDataModel.emiPerMonthAmount = xml.nextText();
                                }else if (tabName.equalsIgnoreCase("Total_Pay_Amount")) {
                                    mReceiptDataModel.total_Pay_Amount = xml.nextText();
                                }else if (tabName.equalsIgnoreCase("NoOfEMI")) {
                                    mReceiptDataModel.noOfEmi = xml.nextText();
                                }else if (tabName.equalsIgnoreCase("ApplInttRate")) {
                                    mReceiptDataModel.interestRate = xml.nextText();
                                }else if (tabName.equalsIgnoreCase("BillNo")) {
                                    mReceiptDataModel.billNo = xml.nextText();
                                }else if (tabName.equalsIgnoreCase("FirstDigitsOfCard")) {
                                    mReceiptDataModel.firstDigitsOfCard = xml.nextText();
                                }
                            }
                        }
                    }
                    break;
                    case XmlPullParser.END_TAG: {
                        String tabName = xml.getName().toString();
                        // Reaching the end of mt2 is the only place the parsed model is stored in
                        // this.mReceiptDataModel; setting isFinished ends the loop, so later
                        // content is ignored.
                        if (tabName.equalsIgnoreCase("mt2")) {
                            this.mReceiptDataModel=new ReceiptData();
                            this.mReceiptDataModel=mReceiptDataModel;
                            mReceiptDataModel=null;
                            isFinished=true;
                            isTranTag=true;
                        }
                    }
                    break;
                }

                mEventType = xml.next();
            }

            return "";
        }catch (IOException   e) {
            e.printStackTrace();
            throw e;
        }catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Links OTP verification to the void request: a failed OTP is reported straight to the caller,
     * and a passed OTP sends the void.
     */
    class MswipeOTPResponseListenerObserver implements MSWisepadControllerResponseListener {

        public MswipeOTPResponseListenerObserver(){
        }

        @Override
        public void onReponseData(MSDataStore msdata) {
            // The cast expects the OTP controller to report an OTPResponseData; any other
            // MSDataStore subtype would throw ClassCastException here.
            final OTPResponseData mOTPResponseData= (OTPResponseData)msdata;
            android.os.Handler mainHandler = new android.os.Handler(mContext.getMainLooper());
            // On OTP failure the void is never sent; the caller gets the OTP failure reason and
            // the same process-flag reset as a normal result.
            if(mOTPResponseData.getResponseStatus()==false){
                final VoidTransactionResponseData voidTransactionResponseData = new VoidTransactionResponseData();
                voidTransactionResponseData.setResponseStatus(false);
                voidTransactionResponseData.setResponseFailureReason(mOTPResponseData.getResponseFailureReason());
                mainHandler.post(new Runnable() {
                    public void run() {
                        ApplicationData.mIsProcessStarted=false;
                        ApplicationData.mProcessedEndTime=System.currentTimeMillis();
                        mMswipeWisepadControllerResponseListener.onReponseData(voidTransactionResponseData);
                    }
                });
                return;
            }
            // Runs on whatever thread delivered the OTP result; processVoidTrx reads the fields
            // stored by voidCardSaleTrx.
            processVoidTrx();
        }
    }
}
