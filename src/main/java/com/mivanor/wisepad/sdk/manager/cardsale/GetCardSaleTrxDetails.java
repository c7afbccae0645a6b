/*
 * Sends a request for the details of an earlier card transaction, for a void, refund or pre-auth,
 * and hands the parsed result to a listener. getVoidTxrDetails or getVoidTxrDetailsForOTP
 * validates the input, builds an inner payload and an outer envelope, and calls the inherited
 * processNetworkRequest. parse takes the reply text and any network error. It unwraps the reply
 * with processGetVoidXmlResponse, reads the fields with processGetVoidResponseData, and checks for
 * a server error with ValidateXmlResponseMessage. It then posts a TransactionDetailsResponseData
 * to the main thread. hashMember is the scratch map these parse steps share, and aTrxType, set by
 * the request call, picks the failure text when parsing throws.
 */
package com.mivanor.wisepad.sdk.manager.cardsale;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkWebSocketManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.TransactionDetailsResponseData;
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

public class GetCardSaleTrxDetails extends NetworkWebSocketManager {

    public enum TRX_TYPE{
        TRX_VOID,
        TRX_REFUND,
        TRX_PREAUTH,
    }

    /**
     * Transaction type of the last request; parse reads it only to choose the failure text when
     * parsing throws an exception.
     */
    private TRX_TYPE aTrxType;

    public static final String log_tab = "GetVoidSaleController=>";

    public static final String XML_DOCUMENT_TAG = "zz";
    public static final String XML_ERROR_TAG = "";
    public static final String XML_ERROR_MSG_TAG = "ErrMsg";
    public static final String XML_ROW_TAG = "";



    public boolean isEmvSwiper = true;

    public boolean isPreAuth = false;
    public boolean isRefund = false;




    /**
     * Tag-to-text map filled while parsing a reply; cleared at the start of parse and again
     * between the unwrap and field-reading steps, so TxMessage never mixes with the reply's
     * fields.
     */
    private HashMap<String, String> hashMember = new HashMap<String, String>();

    /**
     * Receives the result on the main thread; both request methods refuse to start when it is
     * null, because parse calls it without a check.
     */
    private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;
    private Context mContext = null;

    public GetCardSaleTrxDetails(Context context, MSWisepadControllerResponseListener mswipeionrespController)
    {
        super(context);
        mContext = context;
        mMswipeWisepadControllerResponseListener = mswipeionrespController;
    }

    /**
     * Escapes markup characters with TextUtils.htmlEncode, so an invoice id such as A<1 is sent as
     * A&lt;1 and cannot open a tag inside the payload; null passes through as null.
     */
    private static String escapeXml(String value)
    {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Requests the details for trxType. Checks run in order: password, reference id, listener,
     * then network source, and each throws before anything is sent. A null password or referenceId
     * fails with NullPointerException at its length check, outside the try, so it is not wrapped.
     * Any failure while building or sending is rethrown as a DataDecryptionException with code 104
     * that carries the full stack trace text.
     */
    public void getVoidTxrDetails(String referenceId,
                                  String password,
                                  String mobileNumber,
                                  String invoiceId,
                                  String batchId,
                                  String optional,
                                  MSWisepadController.NETWORK_SOURCE extNetworkSource,
                                  TRX_TYPE trxType) throws Exception
    {

        // Validate password
        if(password.length() == 0){
            throw new InvalidRequestException(Constants.getString(mContext, 20007), 106, Constants.getString(mContext, 20001));
        }

        // Validate reference id
        if(referenceId.length() == 0){
            throw new InvalidRequestException(Constants.getString(mContext, 20014), 107, Constants.getString(mContext, 20001));
        }

        // Validate process
        if(mMswipeWisepadControllerResponseListener == null){
            throw new InvalidRequestException( Constants.getString(mContext,20002), 101, Constants.getString(mContext, 20001));
        }

        // Stored before the request is sent so that parse can pick the failure text that matches
        // this request.
        aTrxType = trxType;

        // Validate network source
        Constants.validateNetworkSource(mContext, extNetworkSource);

        try {

            // The envelope below compresses this shared field rather than the parameter, so it
            // must be assigned before the envelope is built.
            ApplicationData.mPassword = password;

            // The inner payload is a <zz> root with children a, b, c, d and an optional e, holding
            // ApplicationData.mImei, batch id, invoice id, mobile number and optional text in that
            // order. The whole string is later passed to Constants.compressData.
            String mStringXmlRequest = "";

            // XML ROOT
            mStringXmlRequest = "<zz>";

            // ATTRIBUTES
            mStringXmlRequest += "<a>" + ApplicationData.mImei + "</a>";

            // Values are inserted as escaped XML text. Through string concatenation, a
            // null argument becomes the text "null".
            mStringXmlRequest += "<b>" + escapeXml(batchId) + "</b>";
            mStringXmlRequest += "<c>" + escapeXml(invoiceId) + "</c>";
            mStringXmlRequest += "<d>" + escapeXml(mobileNumber) + "</d>";

            // e is left out entirely when optional is null or empty, rather than sent as an empty
            // tag.
            if (optional != null && optional.length() > 0) {
                mStringXmlRequest += "<e>" + escapeXml(optional) + "</e>";
            }

            // XML ROOT end
            mStringXmlRequest += "</zz>";

            // The outer envelope is <d act=...> with an <a> block of three compressMetaData values
            // (reference id, web service version, password), followed by a <b><c> block that holds
            // the compressed inner payload.
            StringBuffer stringXmlRequest = new StringBuffer();

            // ATTRIBUTES
            if (trxType == TRX_TYPE.TRX_VOID) {
                if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.SDK) {
                    stringXmlRequest.append("<d act=\"wm17\"><a>");
                } else if (ApplicationData.mSDKIntegrationType == ApplicationData.SDKIntegrationType.MSWIPE) {
                    stringXmlRequest.append("<d act=\"wm146\"><a>");
                } else {
                    stringXmlRequest.append("<d act=\"wm17\"><a>");
                }
            } else if (trxType == TRX_TYPE.TRX_PREAUTH) {
                stringXmlRequest.append("<d act=\"wm56\"><a>");
            } else if (trxType == TRX_TYPE.TRX_REFUND) {
                stringXmlRequest.append("<d act=\"wm59\"><a>");
            }

            String compressedValueA = Constants.compressMetaData(referenceId);

            stringXmlRequest.append("<b>" + compressedValueA + "</b>");

            String compressedValueB = Constants.compressMetaData(AppPrefrences.getWebserviceVersion());

            stringXmlRequest.append("<c>" + compressedValueB + "</c>");

            String compressedValueC = Constants.compressMetaData(ApplicationData.mPassword);

            stringXmlRequest.append("<d>" + compressedValueC + "</d>");

            stringXmlRequest.append("</a>");

            stringXmlRequest.append("<b>");

            String encryptedData = Constants.compressData(mStringXmlRequest, mContext);

            stringXmlRequest.append("<c>" + encryptedData + "</c>");

            stringXmlRequest.append("</b>");

            stringXmlRequest.append("</d>");

            processNetworkRequest(stringXmlRequest.toString());


        } catch (Exception exp) {
            // After printing, the stack trace is also captured as text so the caller receives it
            // inside the DataDecryptionException.
            exp.printStackTrace();

            StringWriter stackStackTrace = new StringWriter();
            PrintWriter pwStackTrace = new PrintWriter(stackStackTrace);
            exp.printStackTrace(pwStackTrace);

            DataDecryptionException dataDecryptionException = new DataDecryptionException(Constants.getString(mContext,20004), 104, Constants.getString(mContext, 20001));
            dataDecryptionException.setExceptionStackStrace(stackStackTrace.toString());

            throw dataDecryptionException;
        }

    }


    /**
     * Same validation, payload and envelope as getVoidTxrDetails except for the void action. With
     * SDK app integration it sends wm146 where getVoidTxrDetails sends wm17, so a void uses wm146
     * unless neither integration check matches.
     */
    public void getVoidTxrDetailsForOTP(String referenceId,
                                        String password,
                                        String mobileNumber,
                                        String invoiceId,
                                        String batchId,
                                        String optional,
                                        MSWisepadController.NETWORK_SOURCE extNetworkSource,
                                        TRX_TYPE trxType) throws Exception
    {

        // Validate password
        if(password.length() == 0){
            throw new InvalidRequestException(Constants.getString(mContext,20007), 106, Constants.getString(mContext, 20001));
        }

        // Validate reference id
        if(referenceId.length() == 0){
            throw new InvalidRequestException(Constants.getString(mContext, 20014), 107, Constants.getString(mContext, 20001));
        }

        // Validate process
        if(mMswipeWisepadControllerResponseListener == null){
            throw new InvalidRequestException( Constants.getString(mContext,20002), 101, Constants.getString(mContext, 20001));
        }

        aTrxType = trxType;

        // Validate network source
        Constants.validateNetworkSource(mContext, extNetworkSource);

        try {

            ApplicationData.mPassword = password;

            String mStringXmlRequest = "";

            // XML ROOT
            mStringXmlRequest = "<zz>";

            // ATTRIBUTES
            mStringXmlRequest += "<a>" + ApplicationData.mImei + "</a>";

            mStringXmlRequest += "<b>" + escapeXml(batchId) + "</b>";
            mStringXmlRequest += "<c>" + escapeXml(invoiceId) + "</c>";
            mStringXmlRequest += "<d>" + escapeXml(mobileNumber) + "</d>";

            if (optional != null && optional.length() > 0) {
                mStringXmlRequest += "<e>" + escapeXml(optional) + "</e>";
            }

            // XML ROOT end
            mStringXmlRequest += "</zz>";

            StringBuffer stringXmlRequest = new StringBuffer();

            // ATTRIBUTES
            if (trxType == TRX_TYPE.TRX_VOID) {
                if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.SDK) {
                    stringXmlRequest.append("<d act=\"wm146\"><a>");
                } else if (ApplicationData.mSDKIntegrationType == ApplicationData.SDKIntegrationType.MSWIPE) {
                    stringXmlRequest.append("<d act=\"wm146\"><a>");
                } else {
                    stringXmlRequest.append("<d act=\"wm17\"><a>");
                }
            } else if (trxType == TRX_TYPE.TRX_PREAUTH) {
                stringXmlRequest.append("<d act=\"wm56\"><a>");
            } else if (trxType == TRX_TYPE.TRX_REFUND) {
                stringXmlRequest.append("<d act=\"wm59\"><a>");
            }

            String compressedValueA = Constants.compressMetaData(referenceId);

            stringXmlRequest.append("<b>" + compressedValueA + "</b>");

            String compressedValueB = Constants.compressMetaData(AppPrefrences.getWebserviceVersion());

            stringXmlRequest.append("<c>" + compressedValueB + "</c>");

            String compressedValueC = Constants.compressMetaData(ApplicationData.mPassword);

            stringXmlRequest.append("<d>" + compressedValueC + "</d>");

            stringXmlRequest.append("</a>");

            stringXmlRequest.append("<b>");

            String encryptedData = Constants.compressData(mStringXmlRequest, mContext);

            stringXmlRequest.append("<c>" + encryptedData + "</c>");

            stringXmlRequest.append("</b>");

            stringXmlRequest.append("</d>");

            processNetworkRequest(stringXmlRequest.toString());


        } catch (Exception exp) {
            exp.printStackTrace();

            StringWriter stackStackTrace = new StringWriter();
            PrintWriter pwStackTrace = new PrintWriter(stackStackTrace);
            exp.printStackTrace(pwStackTrace);

            DataDecryptionException dataDecryptionException = new DataDecryptionException(Constants.getString(mContext,20004), 104, Constants.getString(mContext, 20001));
            dataDecryptionException.setExceptionStackStrace(stackStackTrace.toString());

            throw dataDecryptionException;
        }

    }







    /**
     * Turns a reply into a TransactionDetailsResponseData. A non-empty errorMessage skips parsing
     * and becomes the failure reason. Otherwise the reply is unwrapped into TxMessage, the map is
     * cleared, and the decoded XML is read into it. An error text from any step becomes the
     * failure reason, and a thrown exception is mapped to a message by aTrxType. The listener is
     * called through a Handler on the main looper.
     */
    @Override
    public void parse(String stringData, String errorMessage, String optionals)
    {
        String xmlResponseMsg = "";
        String xmlErrorMsg    = errorMessage;


        if(errorMessage.length() == 0){
            try {

                hashMember.clear();

                // Get the data in the response
                xmlResponseMsg = processGetVoidXmlResponse(stringData);

                // No errors occured
                if(xmlResponseMsg.length() == 0)
                {

                    // A missing TxMessage means the unwrap step stored nothing, which is reported
                    // with string 20005.
                    String xmlResponseText = hashMember.get("TxMessage");

                    if (xmlResponseText == null) {

                        xmlErrorMsg = Constants.getString(mContext, 20005);


                    } else {
                        // reuse hashMember by removing all items
                        hashMember.clear();

                        // processGetVoidResponseData returns an empty string unless it throws, so
                        // ValidateXmlResponseMessage is what decides success.
                        xmlErrorMsg = processGetVoidResponseData(xmlResponseText);



                        if (xmlErrorMsg.length() == 0) {
                            xmlErrorMsg = ValidateXmlResponseMessage();
                        }
                    }

                }
                else{

                    xmlErrorMsg = xmlResponseMsg;

                }
            }
            catch (Exception exception){
                if(this.aTrxType == TRX_TYPE.TRX_VOID){
                    xmlErrorMsg = Constants.getString(mContext,20023);
                }
                else if(this.aTrxType == TRX_TYPE.TRX_PREAUTH){
                    xmlErrorMsg = Constants.getString(mContext,20024);
                }
                else if(this.aTrxType == TRX_TYPE.TRX_REFUND){
                    xmlErrorMsg = Constants.getString(mContext,20025);
                }
            }

        }

        // Setup handler
        Handler handler = new Handler(mContext.getMainLooper());

        // Build the response data
        final TransactionDetailsResponseData transactionDetailsResponeseData = new TransactionDetailsResponseData();

        // Check for response error
        if(xmlErrorMsg.length() > 0)
        {
            transactionDetailsResponeseData.setResponseStatus(false);
            transactionDetailsResponeseData.setResponseFailureReason(xmlErrorMsg);

        }
        else{

            transactionDetailsResponeseData.setResponseStatus(true);

            String strTmp = "";

            // Reply tags are mapped to setters: a to trx date, b to card last four digits, c to
            // amount, f to STAN, g to voucher, h to auth number, i to RR number. A missing tag
            // becomes an empty string rather than null.
            strTmp = hashMember.get("a") == null ? "" : hashMember.get("a");
            transactionDetailsResponeseData.setTrxDate(strTmp);

            strTmp = hashMember.get("b") == null ? "" : hashMember.get("b");
            transactionDetailsResponeseData.setCardLastFourDigits(strTmp);

            strTmp = hashMember.get("c") == null ? "" : hashMember.get("c");
            transactionDetailsResponeseData.setTrxAmount(strTmp);

            strTmp = hashMember.get("f") == null ? "" : hashMember.get("f");
            transactionDetailsResponeseData.setStanNo(strTmp);

            strTmp = hashMember.get("g") == null ? "" : hashMember.get("g");
            transactionDetailsResponeseData.setVoucherNo(strTmp);

            strTmp = hashMember.get("h") == null ? "" : hashMember.get("h");
            transactionDetailsResponeseData.setAuthNo(strTmp);

            strTmp = hashMember.get("i") == null ? "" : hashMember.get("i");
            transactionDetailsResponeseData.setRRNo(strTmp);


        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread and clears the shared in-progress flag and stamps the
                // end time before handing over the data, so a listener that checks the flag
                // already sees it cleared.
                ApplicationData.mIsProcessStarted = false;
                ApplicationData.mProcessedEndTime = System.currentTimeMillis();
                mMswipeWisepadControllerResponseListener.onReponseData(transactionDetailsResponeseData);
            }
        });


    }


    /**
     * Decides success from the parsed fields. A missing <zz> marker gives string 20005. An ErrMsg
     * that is present and non-empty becomes the error, and one that is present but empty gives
     * 20005. An absent ErrMsg gives an empty string, meaning success, so any ErrMsg tag in the
     * reply makes it a failure.
     */
    protected String ValidateXmlResponseMessage(){

        String errorText = "";

        String xmlTagText = null;

        // Check if the root tag exists
        xmlTagText =  hashMember.get(XML_DOCUMENT_TAG);
        if(xmlTagText != null)
        {
            xmlTagText = hashMember.get(XML_ERROR_MSG_TAG);

            if(xmlTagText != null)
            {
                if(xmlTagText.length() > 0){

                    errorText = xmlTagText;

                }
                else{
                    errorText = Constants.getString(mContext, 20005);
                }
            }
        }
        else{

            errorText = Constants.getString(mContext, 20005);
        }

        return errorText;
    }

    /**
     * If the raw reply starts with false, ignoring case, the text after its first six characters
     * (the word plus one following character) is returned as the error: false|Bad request gives
     * Bad request. Otherwise Constants.extractData decodes the reply and the result is stored
     * under TxMessage, with null becoming empty. A decode failure returns string 20003 instead of
     * throwing.
     */
    public String processGetVoidXmlResponse(String stringData) throws Exception{
        String errorMessage = "";
        try{


            StringBuffer compareToString = new StringBuffer();

            int compareToLength = 5;

            // Collects the first five characters. A reply shorter than five leaves the buffer
            // empty, so it is never treated as false and goes to extractData.
            for (int i = 0; i < compareToLength; i++){

                if(stringData.length() < compareToLength){
                    break;
                }
                compareToString.append(stringData.charAt(i));
            }

            if(compareToString.toString().equalsIgnoreCase("false")){
                errorMessage = stringData.substring(6);
            }
            else{

                try{
                    String xmlResponseText = Constants.extractData(stringData, mContext);
                    hashMember.put("TxMessage", xmlResponseText == null ? "" : xmlResponseText);

                }catch (Exception exception){
                    errorMessage = Constants.getString(mContext, 20003);
                }
            }

        }catch(Exception exception){
            exception.printStackTrace();
            throw exception;
        }finally {
        }
        return errorMessage;

    }


    /**
     * Reads the decoded XML into hashMember with a pull parser. xmlProcessingLevel tracks depth in
     * <zz> elements: 0 before the root, 1 directly inside it, higher inside nested zz, and -1 once
     * the root closes. Only start tags seen at level 1 are stored, each with its following text or
     * an empty string. Returns an empty string; parser errors are printed and rethrown.
     */
    public String processGetVoidResponseData(String xmlResponseText) throws Exception {

        XmlPullParser parser = Xml.newPullParser();

        String errorMsg = "";

        try {

            parser.setInput(new StringReader(xmlResponseText));
            // Seeded with a value other than END_DOCUMENT only so the loop starts; the first real
            // event comes from parser.next().
            int eventType = XmlPullParser.START_TAG;

            String elementName = null;

            int xmlProcessingLevel = 0;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Get the next event type in the xml response
                eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:

                        elementName = parser.getName();
                        elementName = elementName.toString();

                        // This check runs before the root checks below, so the root's own start
                        // tag, seen at level 0, is not stored as a field. Reading the next event
                        // here consumes it: for an empty element such as <g/>, the END_TAG is
                        // taken here and stored as an empty value, so the END_TAG case never sees
                        // it.
                        if (xmlProcessingLevel == 1) {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                String tagValue = parser.getText();

                                hashMember.put(elementName, tagValue == null ? "" : tagValue);

                            } else if (eventType == XmlPullParser.END_TAG) {
                                hashMember.put(elementName, "");
                            }
                        }

                        if (xmlProcessingLevel > 0 && elementName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) {
                            xmlProcessingLevel++;
                        }

                        if (xmlProcessingLevel == 0 && elementName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) {
                            xmlProcessingLevel++;
                            // The empty-valued zz entry is only a marker that
                            // ValidateXmlResponseMessage checks to confirm the root was present.
                            hashMember.put(XML_DOCUMENT_TAG, "");
                        }
                        break;
                    case XmlPullParser.END_TAG:

                        elementName = parser.getName();
                        elementName = elementName.toString();

                        // -1 stops recording for the rest of the document, while a nested </zz>
                        // only steps back one level.
                        if (xmlProcessingLevel == 1 && elementName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) {
                            xmlProcessingLevel = -1;
                        }

                        if (xmlProcessingLevel > 1 && elementName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)) {
                            xmlProcessingLevel--;
                        }
                        break;

                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
        }

        return errorMsg;
    }
}
