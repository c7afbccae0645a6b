/*
 * Builds a void, refund or preauth request for a card sale, sends it, and turns the reply into a
 * VoidTransactionResponseData for the listener given at construction. voidCardSaleTrx validates
 * its input and builds an inner metadata XML. It wraps that XML with the compressed credentials in
 * an outer request and hands the result to the inherited processNetworkRequest. parse takes the
 * response text and an error string, extracts the inner payload with processVoidXmlResponse, and
 * reads it with the void or the preauth parser, chosen by the type stored at send time. It then
 * checks the status with ValidateXmlResponseMessage and posts the outcome to the main thread.
 * hashMember and mReceiptDataModel are shared working state that parse resets for each response,
 * so one instance handles one request at a time.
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
import com.mivanor.wisepad.sdk.data.ReceiptData;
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

public class VoidSaleController extends NetworkWebSocketManager {

    /**
     * Root element name of the request metadata and of the parsed payload; the parsers store it in
     * hashMember with an empty value, and that key is the only sign that a root was found.
     */
    public static final String XML_DOCUMENT_TAG = "zz";

    /**
     * If the payload has a direct child with this name, a non-empty text becomes the failure
     * reason and an empty one maps to message 20005.
     */
    public static final String XML_ERROR_MSG_TAG = "ErrMsg";

    public static final String log_tab = "VoidCashSaleController=>";

    public boolean isEmvSwiper = true;

    public String mStandId = "";

    ApplicationData applicationData = null;
    /**
     * Checked for null before any request is built; parse calls it on the main looper with every
     * outcome, success or failure.
     */
    private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;


    /**
     * The type sets the request's act attribute and decides whether <j> carries the reference
     * data. It also picks the parser and the error message used when parsing throws.
     */
    public enum TRX_TYPE {
        TRX_VOID,
        TRX_REFUND,
        TRX_PREAUTH;

    }

    /**
     * Written only by processReceiptData, which the preauth parser reaches, and set back to null
     * at the start of each successful-transport parse.
     */
    public ReceiptData mReceiptDataModel = null;

    /**
     * Stored in voidCardSaleTrx before the request goes out, so that parse can later pick the
     * parser and the success fields; parse sees whatever the most recent call left here.
     */
    private TRX_TYPE aTrxType;

    private Context mContext = null;

    /**
     * Keyed by element name; it first holds "TxMessage", then is cleared and refilled with the
     * payload's children. A repeated child name keeps the last value read.
     */
    private HashMap<String, String> hashMember = new HashMap<>();


    public VoidSaleController(Context context, MSWisepadControllerResponseListener aMSWisepadControllerResponseListener) {
        super(context);

        mContext = context;
        this.mMswipeWisepadControllerResponseListener = aMSWisepadControllerResponseListener;

    }


    /**
     * The checks run in a fixed order (password, user id, listener), so the first failure decides
     * the code: 106, 107 or 101. A null password or user id fails on length() with a
     * NullPointerException before any check message is built.
     */
    public void voidCardSaleTrx(String aUserId, String aPassword, String aMerchantid, String aTerminalId, String aBatchNo, String aInvoiceNo, String aAmount, String aRefData, String aExtradata, MSWisepadController.NETWORK_SOURCE aNetworkSource, TRX_TYPE aTrxType) throws Exception {

        if (aPassword.length() == 0) {
            throw new InvalidRequestException(Constants.getString(mContext, 20007), 106, Constants.getString(mContext, 20001));
        }


        if (aUserId.length() == 0) {
            throw new InvalidRequestException(Constants.getString(mContext, 20014), 107, Constants.getString(mContext, 20001));
        }

        if (this.mMswipeWisepadControllerResponseListener == null) {
            throw new InvalidRequestException(Constants.getString(mContext, 20002), 101, Constants.getString(mContext, 20001));
        }

        this.aTrxType = aTrxType;


        // Runs outside the try block, so whatever it throws reaches the caller unchanged instead
        // of being turned into code 104.
        Constants.validateNetworkSource(mContext, aNetworkSource);

        try {


            ApplicationData.mPassword = aPassword;


            // The values are joined in a fixed element order a to i; the first is the device
            // identifier held in ApplicationData.
            String aMetaData = "<zz><a>" + ApplicationData.mImei + "</a>";
            aMetaData += new StringBuilder().append("<b>").append(aMerchantid).append("</b>").toString();
            aMetaData += new StringBuilder().append("<c>").append(aTerminalId).append("</c>").toString();
            aMetaData += new StringBuilder().append("<d>").append(aBatchNo).append("</d>").toString();

            aMetaData += new StringBuilder().append("<e>").append(aInvoiceNo).append("</e>").toString();

            aMetaData += new StringBuilder().append("<f>").append(aAmount).append("</f>").toString();


            aMetaData += "<g>" + "none" + "</g>";
            aMetaData += "<h>" + "none" + "</h>";


            String aOrderId = "1234567";
            aMetaData += "<i>" + aOrderId + "</i>";


            // Worked cases: a TRX_REFUND with aRefData "R9" always gets <j>R9</j> and ignores
            // aExtradata. A TRX_VOID with an empty aExtradata gets no <j> at all, and for a void
            // aExtradata must be non-null.
            if ((aTrxType == TRX_TYPE.TRX_PREAUTH) || (aTrxType == TRX_TYPE.TRX_REFUND)) {
                aMetaData += "<j>" + aRefData + "</j>";
            } else if (aExtradata.length() > 0) {
                aMetaData += "<j>" + aExtradata + "</j>";
            }


            aMetaData += "</zz>";


            // The outer envelope is <d
            // act=...><a><b>user</b><c>version</c><d>password</d></a><b><c>metadata</c></b></d>.
            // Each credential goes through compressMetaData, and the whole metadata string goes
            // through compressData.
            StringBuffer aStringBuffer = new StringBuffer();

            if (aTrxType == TRX_TYPE.TRX_VOID) {
                aStringBuffer.append("<d act=\"wm51\"><a>");
            } else if (aTrxType == TRX_TYPE.TRX_PREAUTH) {
                aStringBuffer.append("<d act=\"wm57\"><a>");
            } else if (aTrxType == TRX_TYPE.TRX_REFUND) {
                aStringBuffer.append("<d act=\"wm60\"><a>");
            }


            String aUId = Constants.compressMetaData(aUserId);
            aStringBuffer.append("<b>").append(aUId).append("</b>");

            String aVegaVersion = Constants.compressMetaData(AppPrefrences.getWebserviceVersion());
            aStringBuffer.append("<c>").append(aVegaVersion).append("</c>");


            String aPass = Constants.compressMetaData(ApplicationData.mPassword);
            aStringBuffer.append("<d>").append(aPass).append("</d>");


            aStringBuffer.append("</a>");
            String temp = Constants.compressData(aMetaData, mContext);

            aStringBuffer.append("<b>").append("<c>").append(temp).append("</c>").append("</b>");

            aStringBuffer.append("</d>");


            String aXmlRequestString = aStringBuffer.toString();


            // Nothing is returned; the listener is called only from parse.
            processNetworkRequest(aXmlRequestString);


        } catch (Exception aException) {
            aException.printStackTrace();

            StringWriter errors = new StringWriter();
            aException.printStackTrace(new PrintWriter(errors));


            DataDecryptionException aMSwipeException = new DataDecryptionException(Constants.getString(mContext, 20004), 104, Constants.getString(mContext, 20001));
            aMSwipeException.setExceptionStackStrace(errors.toString());
            throw aMSwipeException;
        }

    }

    /**
     * A non-empty aErrorString skips parsing and becomes the failure reason as it is. Otherwise
     * the payload is extracted, parsed by type and validated, and any exception during this is
     * mapped to a type-specific message.
     */
    @Override
    public void parse(String aResponsexml, String aErrorString, String aMsg) {

        String aErrorMsg = "";

        if (aErrorString.length() == 0) {

            try {

                // Clearing both before parsing keeps fields from an earlier response out of this
                // result.
                hashMember.clear();
                mReceiptDataModel = null;
                aErrorMsg = processVoidXmlResponse(aResponsexml);

                if (aErrorMsg.length() == 0) {
                    String aDecreptMsg = hashMember.get("TxMessage");


                    // TxMessage is missing with an empty error only when the reply starts with
                    // "false" but has nothing after its sixth character. For example, "false:"
                    // gives an empty message, so this branch reports 20005.
                    if (aDecreptMsg == null) {
                        aErrorMsg = Constants.getString(mContext, 20005);
                    } else {
                        // Removes TxMessage so that only elements from the decoded payload are
                        // present when validation and the success fields read the map.
                        hashMember.clear();
                        if (aTrxType == TRX_TYPE.TRX_PREAUTH) {
                            aErrorMsg = processPreauthVoidResponseData(aDecreptMsg);
                        } else {
                            aErrorMsg = processVoidResponseData(aDecreptMsg);
                        }

                        // Both parsers return an empty string unless they throw, so validation
                        // runs after every parse that completes.
                        if (aErrorMsg.length() == 0) {
                            aErrorMsg = ValidateXmlResponseMessage();
                        }
                    }
                }

            } catch (Exception aEx) {
                if (aTrxType == TRX_TYPE.TRX_VOID) {
                    aErrorMsg = Constants.getString(mContext, 20023);
                } else if (aTrxType == TRX_TYPE.TRX_PREAUTH) {
                    aErrorMsg = Constants.getString(mContext, 20024);
                } else if (aTrxType == TRX_TYPE.TRX_REFUND) {
                    aErrorMsg = Constants.getString(mContext, 20025);
                }

            }

        } else {
            aErrorMsg = aErrorString;
        }


        // The Handler is bound to the main looper, so the listener runs on the main thread
        // whatever thread parse was called on.
        Handler aHandler = new Handler(mContext.getMainLooper());

        final VoidTransactionResponseData voidTransactionResponseData = new VoidTransactionResponseData();

        // Success depends only on an empty error message; no field of the payload is checked again
        // here.
        if (aErrorMsg.length() > 0) {
            voidTransactionResponseData.setResponseStatus(false);
            voidTransactionResponseData.setResponseFailureReason(aErrorMsg);
        } else {
            voidTransactionResponseData.setResponseStatus(true);
            voidTransactionResponseData.setResponseSuccessMessage("Approved");

            // For a preauth, <g> holds the receipt markup, so the card type comes from <h>. For
            // the other types, <g> is the date and <i> is the card type, and a missing element
            // becomes "".
            if (aTrxType == TRX_TYPE.TRX_PREAUTH) {
                String aCardType = hashMember.get("h") == null ? "" : hashMember.get("h");
                voidTransactionResponseData.setCardType(aCardType);

            } else {
                voidTransactionResponseData.setTrxDate(hashMember.get("g") == null ? "" : hashMember.get("g"));
                voidTransactionResponseData.setCardType(hashMember.get("i") == null ? "" : hashMember.get("i"));
            }

            // Only the preauth parser fills this field, and it is reset for each response.
            if (mReceiptDataModel != null) {
                voidTransactionResponseData.setReceiptData(mReceiptDataModel);
            }
        }

        // The process flags change inside the posted task, on the main thread, just before the
        // listener is called.
        aHandler.post(new Runnable() {
            @Override
            public void run() {
                ApplicationData.mIsProcessStarted = false;
                ApplicationData.mProcessedEndTime = System.currentTimeMillis();
                mMswipeWisepadControllerResponseListener.onReponseData(voidTransactionResponseData);
            }
        });

    }


    /**
     * Decision table: with no zz root the result is 20005. An ErrMsg element returns its text, or
     * 20005 when it is empty. Otherwise an <a> that is missing or empty gives 20005, "false" in
     * any case gives the <c> text or 20005, and any other <a> value gives "", which means success.
     * For example, <zz><a>true</a></zz> passes, and <zz><a>FALSE</a><c>Declined</c></zz> returns
     * "Declined".
     */
    public String ValidateXmlResponseMessage() {
        String aErrorMsg = "";


        String aZZ = this.hashMember.get(XML_DOCUMENT_TAG);

        if (aZZ == null) {
            aErrorMsg = Constants.getString(mContext, 20005);
        } else {

            String aValue = this.hashMember.get(XML_ERROR_MSG_TAG);

            if (aValue == null) {
                aValue = this.hashMember.get("a");
                if ((aValue != null) && (aValue.length() != 0)) {

                    String aErrMsg = this.hashMember.get("c");

                    if (aValue.equalsIgnoreCase("false")) {
                        if ((aErrMsg != null) && (aErrMsg.length() != 0)) {
                            aErrorMsg = aErrMsg;
                        } else {
                            aErrorMsg = Constants.getString(mContext, 20005);
                        }
                    }

                } else {
                    aErrorMsg = Constants.getString(mContext, 20005);
                }
            } else if (aValue.length() == 0) {
                aErrorMsg = Constants.getString(mContext, 20005);
            } else {
                aErrorMsg = aValue;
            }
        }
        return aErrorMsg;

    }


    /**
     * Returns an error message or "", and on success stores the extracted payload under TxMessage.
     * The first five characters are compared with "false" ignoring case; the sixth character is
     * skipped as a separator, so "false:Card expired" yields "Card expired".
     */
    public String processVoidXmlResponse(String aXmlString) throws Exception {
        String aMessage = "";

        try {
            StringBuffer aStringBuffer1 = new StringBuffer();

            // When the reply is shorter than five characters the loop never runs, the prefix stays
            // empty, and the reply goes to extraction.
            for (int i = 0; (i < 5) && (aXmlString.length() >= 5); i++) {
                aStringBuffer1.append(aXmlString.charAt(i));
            }

            String aStringMgs = aStringBuffer1.toString();

            // A plain-text "false" prefix carries the error message after it
            if (aStringMgs.equalsIgnoreCase("false")) {
                aMessage = aXmlString.substring(6);
            } else {

                try {
                    // An extraction failure becomes message 20003 instead of an exception. A null
                    // result is stored as "", so parse still finds the TxMessage key.
                    String temp = Constants.extractData(aXmlString, mContext);

                    this.hashMember.put("TxMessage", temp == null ? "" : temp);
                } catch (Exception localException) {
                    aMessage = Constants.getString(mContext, 20003);
                }
            }

        } catch (Exception aException) {
            aException.printStackTrace();
            throw aException;
        }
        return aMessage;
    }

    /**
     * Records the text of each direct child of the outermost zz element into hashMember.
     * aZZTagCount is 0 before the root, 1 directly inside it, above 1 inside nested zz elements,
     * and -1 once the root has closed, so later elements are ignored. Trace of
     * <zz><a>true</a><c></c></zz>: zz sets the count to 1, a is stored as "true", c is stored as
     * "", and </zz> sets the count to -1.
     */
    public String processVoidResponseData(String aXmlData) throws Exception {
        String aErrorMsg = "";

        XmlPullParser xmlPullParser = Xml.newPullParser();

        try {

            xmlPullParser.setInput(new StringReader(aXmlData));

            int aEventType = XmlPullParser.START_TAG;

            // Only direct children of the outermost zz element are collected
            int aZZTagCount = 0;
            // In the XmlPullParser constants, 1 is END_DOCUMENT, 2 is START_TAG and 3 is END_TAG.
            while (aEventType != 1) {
                aEventType = xmlPullParser.next();
                switch (aEventType) {
                    case 2:
                        String tag = xmlPullParser.getName().toString();


                        if (aZZTagCount == 1) {

                            // Reads one event ahead to take the element's text. If a child element
                            // comes first, nothing is stored for this tag and that start event is
                            // used up without being handled.
                            aEventType = xmlPullParser.next();
                            if (aEventType == XmlPullParser.TEXT) {
                                String teText = xmlPullParser.getText();
                                this.hashMember.put(tag, teText == null ? "" : teText);

                            } else if (aEventType == XmlPullParser.END_TAG) {
                                this.hashMember.put(tag, "");
                            }
                        }

                        // Only zz elements change the depth, so depth counting tells nested zz
                        // elements apart from the root but does not track other elements.
                        if ((aZZTagCount > 0) && (tag.trim().equalsIgnoreCase(XML_DOCUMENT_TAG))) {
                            aZZTagCount++;
                        }

                        if ((aZZTagCount == 0) && (tag.trim().equalsIgnoreCase(XML_DOCUMENT_TAG))) {
                            aZZTagCount++;
                            this.hashMember.put(XML_DOCUMENT_TAG, "");
                        }

                        break;


                    case 3:
                        String aEndTag = xmlPullParser.getName().toString();

                        if ((aZZTagCount == 1) && (aEndTag.trim().equalsIgnoreCase(XML_DOCUMENT_TAG))) {
                            aZZTagCount = -1;
                        }
                        if ((aZZTagCount > 1) && (aEndTag.trim().equalsIgnoreCase(XML_DOCUMENT_TAG))) {
                            aZZTagCount--;
                        }
                        break;

                    default:


                }
            }

        } catch (IOException aException) {
            aException.printStackTrace();
            throw aException;
        } catch (Exception aException) {
            aException.printStackTrace();
            throw aException;
        }

        return aErrorMsg;
    }


    /**
     * Uses the same zz depth scheme as processVoidResponseData, with one gate added: every child
     * is stored up to and including the first f or g, and after that only g and h are read. Trace:
     * <zz><a>true</a><f>x</f><g>receipt</g><h>C1</h><k>1</k></zz> stores a and f, opens the gate
     * at f, stores and parses g, stores h, and skips k.
     */
    public String processPreauthVoidResponseData(String aXmlData) throws Exception {
        String aErrorMsg = "";

        XmlPullParser xmlPullParser = Xml.newPullParser();

        try {

            xmlPullParser.setInput(new StringReader(aXmlData));

            int aEventType = XmlPullParser.START_TAG;

            int aZZTagCount = 0;
            // Once an f or g tag is seen, only g (receipt) and h (card type) are read
            boolean isStartProcessing = false;
            while (aEventType != 1) {
                aEventType = xmlPullParser.next();
                switch (aEventType) {
                    case 2:
                        String tag = xmlPullParser.getName().toString();


                        if (aZZTagCount == 1) {


                            if (isStartProcessing == false) {


                                // When g is the first gated tag, it is stored here as plain text
                                // and processReceiptData is not called for it, so no receipt is
                                // attached.
                                if ((tag.equalsIgnoreCase("f")) || (tag.equalsIgnoreCase("g"))) {
                                    isStartProcessing = true;
                                }


                                aEventType = xmlPullParser.next();
                                if (aEventType == XmlPullParser.TEXT) {
                                    String teText = xmlPullParser.getText();
                                    this.hashMember.put(tag, teText == null ? "" : teText);

                                } else if (aEventType == XmlPullParser.END_TAG) {
                                    this.hashMember.put(tag, "");
                                }
                            } else if (tag.equalsIgnoreCase("g")) {
                                aEventType = xmlPullParser.next();
                                if (aEventType == XmlPullParser.TEXT) {
                                    String teText = xmlPullParser.getText();
                                    this.hashMember.put(tag, teText == null ? "" : teText);
                                    // The receipt is read from text content, so its markup must
                                    // arrive escaped inside <g>. Exceptions from parsing it reach
                                    // parse and produce message 20024.
                                    processReceiptData(teText);
                                } else if (aEventType == XmlPullParser.END_TAG) {
                                    this.hashMember.put(tag, "");
                                }
                            } else if (tag.equalsIgnoreCase("h")) {
                                aEventType = xmlPullParser.next();
                                if (aEventType == XmlPullParser.TEXT) {
                                    String teText = xmlPullParser.getText();
                                    this.hashMember.put(tag, teText == null ? "" : teText);

                                } else if (aEventType == XmlPullParser.END_TAG) {
                                    this.hashMember.put(tag, "");
                                }
                            }


                        }

                        if ((aZZTagCount > 0) && (tag.trim().equalsIgnoreCase(XML_DOCUMENT_TAG))) {
                            aZZTagCount++;
                        }

                        if ((aZZTagCount == 0) && (tag.trim().equalsIgnoreCase(XML_DOCUMENT_TAG))) {
                            aZZTagCount++;
                            this.hashMember.put(XML_DOCUMENT_TAG, "");
                        }

                        break;


                    case 3:
                        String aEndTag = xmlPullParser.getName().toString();

                        if ((aZZTagCount == 1) && (aEndTag.trim().equalsIgnoreCase(XML_DOCUMENT_TAG))) {
                            aZZTagCount = -1;
                        }
                        if ((aZZTagCount > 1) && (aEndTag.trim().equalsIgnoreCase(XML_DOCUMENT_TAG))) {
                            aZZTagCount--;
                        }
                        break;

                    default:


                }
            }

        } catch (IOException aException) {
            aException.printStackTrace();
            throw aException;
        } catch (Exception aException) {
            aException.printStackTrace();
            throw aException;
        }

        return aErrorMsg;
    }


    /**
     * Builds a ReceiptData from the first mt2 element and stops when that element closes. Tags
     * before mt2 and unknown tags are skipped, and names match ignoring case. With no mt2,
     * mReceiptDataModel stays null and the response carries no receipt. nextText throws if a field
     * element contains child elements.
     */
    public String processReceiptData(String aXmlRequestString) throws Exception {
        String aErrorMsg = "";


        XmlPullParser xmlPullParser = Xml.newPullParser();

        try {

            xmlPullParser.setInput(new StringReader(aXmlRequestString));

            boolean done = false;
            ReceiptData aReceiptData = null;
            boolean isInsideItem = false;

            // Begins with the current event, START_DOCUMENT, and moves on only at the bottom of
            // the loop, unlike the two payload parsers, which call next() first.
            int eventType = xmlPullParser.getEventType();

            while (!done && eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG:

                        String startTagName = xmlPullParser.getName().toString();

                        if (startTagName.equalsIgnoreCase("mt2")) {
                            aReceiptData = new ReceiptData();
                            isInsideItem = true;
                        } else if (isInsideItem) {
                            if (startTagName.equalsIgnoreCase("BANKNAME")) {
                                aReceiptData.bankName = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("MERCHANTNAME")) {
                                aReceiptData.merchantName = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("MERCHANTADDRESS")) {

                                // The text is decoded as HTML as well. For example, XML text
                                // Line1&lt;br&gt;Line2 becomes "Line1<br>Line2" after nextText,
                                // and then a two-line plain string.
                                String aValue = Html.fromHtml(xmlPullParser.nextText()).toString();

                                aReceiptData.merchantAdd = aValue;

                            } else if ((startTagName.equalsIgnoreCase("DATETIME")) || (startTagName.equalsIgnoreCase("TrxDate"))) {
                                aReceiptData.dateTime = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("MID")) {
                                aReceiptData.mId = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("TID")) {
                                aReceiptData.tId = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("BATCHNO")) {
                                aReceiptData.batchNo = xmlPullParser.nextText();

                            } else if ((startTagName.equalsIgnoreCase("INVOICENO")) || (startTagName.equalsIgnoreCase("PrismInvoiceNo"))) {
                                aReceiptData.invoiceNo = xmlPullParser.nextText();

                            } else if ((startTagName.equalsIgnoreCase("REFNO")) || (startTagName.equalsIgnoreCase("MerInvoiceNo"))) {
                                aReceiptData.refNo = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("SALETYPE")) {
                                aReceiptData.saleType = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("CARDNO")) {
                                aReceiptData.cardNo = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("TXTYPE")) {
                                aReceiptData.trxType = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("CARDTYPE")) {
                                aReceiptData.cardType = xmlPullParser.nextText();

                            } else if ((startTagName.equalsIgnoreCase("EXPDT")) || (startTagName.equalsIgnoreCase("CardExpDt"))) {
                                aReceiptData.expDate = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("EMVSIGEXPDT")) {
                                aReceiptData.emvSigExpDate = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("CARDHOLDERNAME")) {
                                aReceiptData.cardHolderName = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("CURRENCY")) {
                                aReceiptData.currency = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("CASHAMOUNT")) {
                                aReceiptData.cashAmount = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("BASEAMOUNT")) {
                                aReceiptData.baseAmount = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("TIPAMOUNT")) {
                                aReceiptData.tipAmount = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("TOTALAMOUNT")) {
                                aReceiptData.totalAmount = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("AUTHCODE")) {
                                aReceiptData.authCode = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("RRNO")) {
                                aReceiptData.rrNo = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("CERTIF")) {
                                aReceiptData.certif = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("APPLICATIONIDENTIFIER")) {
                                aReceiptData.appId = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("APPLICATIONNAME")) {
                                aReceiptData.appName = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("TVR")) {
                                aReceiptData.tvr = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("TSI")) {
                                aReceiptData.tsi = xmlPullParser.nextText();

                            } else if ((startTagName.equalsIgnoreCase("APPVERSION")) || (startTagName.equalsIgnoreCase("VersionNo"))) {
                                aReceiptData.appVersion = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("ISPINVERIFIED")) {
                                aReceiptData.isPinVarifed = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("STAN")) {
                                aReceiptData.stan = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("CardIssuuer")) {
                                aReceiptData.cardIssuer = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("EMI_PM_Amount")) {
                                aReceiptData.emiPerMonthAmount = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("Total_Pay_Amount")) {
                                aReceiptData.total_Pay_Amount = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("NoOfEMI")) {
                                aReceiptData.noOfEmi = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("ApplInttRate")) {
                                aReceiptData.interestRate = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("BillNo")) {
                                aReceiptData.billNo = xmlPullParser.nextText();

                            } else if (startTagName.equalsIgnoreCase("FirstDigitsOfCard")) {
                                aReceiptData.firstDigitsOfCard = xmlPullParser.nextText();
                            }

                        }


                        break;
                    case XmlPullParser.END_TAG:

                        String aEndTag = xmlPullParser.getName().toString();

                        // The closing mt2 makes mReceiptDataModel refer to the object built from
                        // this block, and done ends the loop, so anything after the first mt2 is
                        // not read.
                        if (aEndTag.equalsIgnoreCase("mt2")) {
                            isInsideItem = true;
                            done = true;
                            mReceiptDataModel = new ReceiptData();
                            mReceiptDataModel = aReceiptData;
                            aReceiptData = null;
                        }

                        break;
                    default:
                        break;

                }

                // nextText leaves the parser on the field's end tag, and this call steps past it,
                // so field end tags never reach the END_TAG case.
                eventType = xmlPullParser.next();

            }


        } catch (IOException aException) {
            aException.printStackTrace();
            throw aException;
        } catch (Exception aException) {
            aException.printStackTrace();
            throw aException;
        }

        return aErrorMsg;
    }


}
