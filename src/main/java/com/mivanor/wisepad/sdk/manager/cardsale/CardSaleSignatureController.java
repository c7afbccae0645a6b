/*
 * Sends a card-sale signature upload as one framed binary packet and turns the reply into a
 * CardSaleReceiptResponseData delivered to the listener on the main thread. Either uploadSignature
 * overload checks its inputs and builds an XML payload of compressed credentials plus one
 * compressed inner block. It frames that payload as function code, four-digit length, XML and raw
 * image bytes, then passes it to processNetworkRequest. The reply comes back through parse, which
 * runs processCreditSignature, processCreditSignatureResMessage and ValidateXmlResponseMessage in
 * that order over the shared hashMember map. Each step returns an empty string or throws, and
 * parse turns any exception or non-empty message into a failed result.
 */
package com.mivanor.wisepad.sdk.manager.cardsale;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkWebSocketManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.CardSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.exceptions.DataDecryptionException;
import com.mivanor.wisepad.sdk.exceptions.InvalidRequestException;
import com.mivanor.wisepad.sdk.exceptions.InvalidResponseException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class CardSaleSignatureController extends NetworkWebSocketManager {
    public static final String XML_ROW_TAG = "";
    public static final String XML_ERROR_TAG = "";
    public static final String XML_ERROR_MSG_TAG  = "ErrMsg";
    public static final String log_tab = "CreditSaleSignController=>";
    /**
     * Root element that processCreditSignatureResMessage tracks and whose map entry
     * ValidateXmlResponseMessage requires; the first uploadSignature overload also writes it as
     * the root of its inner block.
     */
    public static final String XML_DOCUMENT_TAG = "zz";
    private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;
    private Context mContext = null;
    /**
     * Working state shared by the parse steps: processCreditSignature stores the decoded reply
     * under "TxMessage", parse clears the map, processCreditSignatureResMessage refills it with
     * element name to text, and ValidateXmlResponseMessage reads the result.
     */
    private HashMap<String, String> hashMember = new HashMap<String, String>();

    public CardSaleSignatureController(Context context, MSWisepadControllerResponseListener mswipeWisepadControllerResponseListener ) {
        super(context);
        this.mContext = context;
        this.mMswipeWisepadControllerResponseListener = mswipeWisepadControllerResponseListener;
    }

    /**
     * Validation runs in a fixed order (password, then userName, then listener), and the first
     * failure throws InvalidRequestException numbered 106, 107 or 101; both strings must be
     * non-null because length() is called on them. These checks and validateNetworkSource sit
     * outside the try, so their exceptions reach the caller unchanged. Anything thrown while
     * building or sending the packet is rethrown as DataDecryptionException number 104, carrying
     * the original stack trace text.
     */
    public void uploadSignature(String userName, String password, String tranaction, String amount, String tipAmount, String batchNumber, String invoiceNumber, String cardInfo, boolean needCreditSignature, byte[] imgSignData, MSWisepadController.NETWORK_SOURCE socketSource) throws Exception {
        if (password.length() == 0) {
            throw new InvalidRequestException(Constants.getString(mContext, 20007), 106, Constants.getString(mContext, 20001));
        }else if (userName.length() == 0) {
            throw new InvalidRequestException(Constants.getString(mContext, 20014), 107, Constants.getString(mContext, 20001));
        }else if (mMswipeWisepadControllerResponseListener == null) {
            throw new InvalidRequestException(Constants.getString(mContext, 20002), 101, Constants.getString(mContext, 20001));
        }
        Constants.validateNetworkSource(mContext, socketSource);
        try{
            // The password is written to ApplicationData first and read back from there when the
            // payload is built, so this assignment must come before the buffer below.
            ApplicationData.mPassword = password;
            byte[] arrFunctionCode = new String("wm48").getBytes();
            // Inner block built from the ApplicationData device field and the sale arguments;
            // argument values are concatenated as-is, and the <e>, <f> and <j> elements are fixed
            // whatever the arguments are.
            String trackIdRef = "<zz>";
            trackIdRef += "<a>" + ApplicationData.mImei + "</a>";
            trackIdRef += "<b>" + tranaction + "</b>";
            trackIdRef += "<c>" + amount + "</c>";
            trackIdRef += "<d>" + tipAmount + "</d>";
            trackIdRef += "<e></e>";
            trackIdRef += "<f>True</f>";
            trackIdRef += "<g>" + batchNumber + "</g>"; //batchNo
            trackIdRef += "<h>" + invoiceNumber + "</h>" ;//InvoiceNo
            trackIdRef += "<j>true</j>" ;
            trackIdRef += "<k>" + cardInfo + "</k>" ;
            trackIdRef += "</zz>";

            StringBuffer b = new StringBuffer();
            b.append("<d act=\"wm48\">");
            b.append("<a>");
            // Each credential field is compressed on its own with compressMetaData, while the
            // whole inner block is compressed once with compressData below.
            b.append("<b>" + Constants.compressMetaData(userName) + "</b>");
            b.append("<c>" + Constants.compressMetaData(AppPrefrences.getWebserviceVersion()) + "</c>");
            b.append("<d>" + Constants.compressMetaData(ApplicationData.mPassword) + "</d>");
            b.append("<e>base64IMG</e>");
            b.append("</a>");
            b.append("<b>");
            b.append("<c>" + Constants.compressData(trackIdRef, mContext) + "</c>");
            b.append("</b>");
            b.append("</d>");

            byte[] arrData = b.toString().getBytes();
            // The length header counts bytes of the XML only, not the image, zero-padded to four
            // digits: a 312-byte payload gives "0312". A payload of 10000 bytes or more gives five
            // digits, so the header is then no longer four bytes wide.
            String len = String.format("%04d", arrData.length);
            byte[] arrDataLength = len.getBytes();

            // packet: function code, 4-digit payload length, XML payload, signature image bytes
            byte[] sendData = new byte[arrFunctionCode.length + arrDataLength.length + arrData.length + (imgSignData == null ? 0 : imgSignData.length)];

            // Offsets follow the frame layout: the four function-code bytes at 0, the length at 4,
            // the XML at 8, and the image right after the XML; with a 312-byte XML the image
            // starts at 320.
            System.arraycopy(arrFunctionCode, 0, sendData, 0, arrFunctionCode.length);
            System.arraycopy(arrDataLength, 0, sendData, arrFunctionCode.length, arrDataLength.length);
            System.arraycopy(arrData, 0, sendData, arrFunctionCode.length + arrDataLength.length, arrData.length);
            // A null image is allowed: the array was sized without it, so the packet simply ends
            // after the XML.
            if (imgSignData != null) {
                System.arraycopy(imgSignData, 0, sendData, arrFunctionCode.length + arrDataLength.length + arrData.length, imgSignData.length);
            }
            // Nothing is returned here; the outcome arrives later through parse.
            processNetworkRequest(sendData);
        }catch (Exception e){
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            DataDecryptionException mswipeDataDecryptionException = new  DataDecryptionException(Constants.getString(mContext, 20004), 104, Constants.getString(mContext, 20001));
            mswipeDataDecryptionException.setExceptionStackStrace(sw.toString());
            throw mswipeDataDecryptionException;
        }
    }

    /**
     * Same validation, framing and error wrapping as the longer overload, but the compressed inner
     * block is cardInfo alone rather than a built block, so no amount, tip, batch or invoice
     * values are sent.
     */
    public void uploadSignature(String userName, String password, String tranaction, String cardInfo, boolean needCreditSignature, byte[] imgSignData, MSWisepadController.NETWORK_SOURCE socketSource) throws Exception {
        if (password.length() == 0) {
            throw new InvalidRequestException(Constants.getString(mContext, 20007), 106, Constants.getString(mContext, 20001));
        }else if (userName.length() == 0) {
            throw new InvalidRequestException(Constants.getString(mContext, 20014), 107, Constants.getString(mContext, 20001));
        }else if (mMswipeWisepadControllerResponseListener == null) {
            throw new InvalidRequestException(Constants.getString(mContext, 20002), 101, Constants.getString(mContext, 20001));
        }
        Constants.validateNetworkSource(mContext, socketSource);
        try{
            ApplicationData.mPassword = password;
            byte[] arrFunctionCode = new String("wm48").getBytes();
            byte[] arrData = new StringBuffer()
                    .append("<d act=\"wm48\">")
                    .append("<a>")
                    .append("<b>" + Constants.compressMetaData(userName) + "</b>")
                    .append("<c>" + Constants.compressMetaData(AppPrefrences.getWebserviceVersion()) + "</c>")
                    .append("<d>" + Constants.compressMetaData(ApplicationData.mPassword) + "</d>")
                    .append("<e>base64IMG</e>")
                    .append("</a>")
                    .append("<b>")
                    .append("<c>" + Constants.compressData(cardInfo, mContext) + "</c>")
                    .append("</b>")
                    .append("</d>")
                    .toString().getBytes();
            // Same four-digit byte-length header as above; the image bytes are not counted in it.
            String len = String.format("%04d", arrData.length);
            byte[] arrDataLength = len.getBytes();

            byte[] sendData = new byte[arrFunctionCode.length + arrDataLength.length + arrData.length + (imgSignData == null ? 0 : imgSignData.length)];

            System.arraycopy(arrFunctionCode, 0, sendData, 0, arrFunctionCode.length);
            System.arraycopy(arrDataLength, 0, sendData, arrFunctionCode.length, arrDataLength.length);
            System.arraycopy(arrData, 0, sendData, arrFunctionCode.length + arrDataLength.length, arrData.length);
            if (imgSignData != null) {
                System.arraycopy(imgSignData, 0, sendData, arrFunctionCode.length + arrDataLength.length + arrData.length, imgSignData.length);
            }
            processNetworkRequest(sendData);
        }catch (Exception e){
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            DataDecryptionException mswipeDataDecryptionException = new  DataDecryptionException(Constants.getString(mContext, 20004), 104, Constants.getString(mContext, 20001));
            mswipeDataDecryptionException.setExceptionStackStrace(sw.toString());
            throw mswipeDataDecryptionException;
        }
    }

    @Override
    public void parse(String consoleResponse, String receivedData, String errSQN) {
        String responseMessage = receivedData;
        String errorIdentifier = "";
        String errorSequence = "";
        // Only matters when receivedData is non-empty; every decoding path below either succeeds
        // or overwrites both the number and the code.
        if (errSQN != null && errSQN.length() > 0){
            errorSequence = errSQN;
            errorIdentifier = Constants.getString(mContext, 20037);
        } else {
            errorSequence = "0";
        }
        if (responseMessage.length() == 0) {
            try {
                responseMessage = processCreditSignature(consoleResponse);
                if (responseMessage.length() == 0) {
                    String lStrErrorMsg = hashMember.get("TxMessage");
                    // The decode step returned without storing a decoded reply, so this is
                    // reported as number 102.
                    if (lStrErrorMsg == null) {
                        responseMessage = Constants.getString(mContext, 20005);
                        errorIdentifier = Constants.getString(mContext, 20001);
                        errorSequence = "102";
                    } else {
                        // Cleared before the second parse so the map holds only elements of the
                        // decoded reply; the decoded text itself survives in lStrErrorMsg.
                        hashMember.clear();
                        responseMessage = processCreditSignatureResMessage(lStrErrorMsg);
                        if (responseMessage.length() == 0) {
                            responseMessage = ValidateXmlResponseMessage();
                        }
                    }
                }
            } catch (InvalidResponseException ire) {
                errorSequence = ire.getErrorNo() + "";
                errorIdentifier = ire.getErrorCode();
                responseMessage = ire.getMessage();
            } catch (DataDecryptionException dce) {
                errorSequence = dce.getErrorNo() + "";
                errorIdentifier = dce.getErrorCode();
                responseMessage = dce.getMessage();
            } catch (Exception e) {
                responseMessage = Constants.getString(mContext, 20020);
                errorSequence = "101";
                errorIdentifier = Constants.getString(mContext, 20019);
            }
        }
        Handler transactionHandler = new Handler(mContext.getMainLooper());
        final CardSaleReceiptResponseData uploadSignatureResponseData = new CardSaleReceiptResponseData();
        if (responseMessage.length() > 0 ) {
            uploadSignatureResponseData.setResponseStatus(false);
            uploadSignatureResponseData.setResponseFailureReason(responseMessage);
            // errorSequence is parsed as an int, so a non-numeric errSQN makes parse throw
            // NumberFormatException here.
            if (errorSequence != null && errorSequence.length() > 0){
                uploadSignatureResponseData.setErrorNo(Integer.parseInt(errorSequence));
            }
            uploadSignatureResponseData.setErrorCode(errorIdentifier);
        }else{
            uploadSignatureResponseData.setResponseStatus(true);
            uploadSignatureResponseData.setResponseSuccessMessage(Constants.getString(mContext, 20021));
        }

        // The listener runs on the main looper's thread, and the shared process flag and end time
        // are updated there just before it is called.
        transactionHandler.post(new Runnable() {
            @Override
            public void run() {
                ApplicationData.mIsProcessStarted = false;
                ApplicationData.mProcessedEndTime = System.currentTimeMillis();
                mMswipeWisepadControllerResponseListener.onReponseData(uploadSignatureResponseData);
            }
        });
    }

    /**
     * A missing root entry fails with number 103. If "b" is present and equals "n" (trimmed, any
     * case), it fails with the "e" text as number 100, or as number 103 with a default message
     * when "e" is empty. Any other "b" value succeeds with "". A missing "b" always fails, using
     * the "e" text when there is some. Example: <zz><b>N</b><e>Declined</e></zz> throws with
     * "Declined" and number 100.
     */
    protected String ValidateXmlResponseMessage() throws Exception{
        String lStrZZ = hashMember.get(XML_DOCUMENT_TAG);
        if (lStrZZ == null) {
            throw new InvalidResponseException(Constants.getString(mContext, 20005), 103, Constants.getString(mContext, 20001));
        } else {
            String lStrE = hashMember.get("e");
            if (lStrE == null) {
                lStrE = "";
            }
            String lStrB = hashMember.get("b");
            if (lStrB != null) {
                if ((lStrB.trim()).equalsIgnoreCase("n")) {
                    if (lStrE.length() == 0) {
                        throw new InvalidResponseException(Constants.getString(mContext, 20022), 103, Constants.getString(mContext, 20019));
                    } else {
                        throw new InvalidResponseException(lStrE, 100, Constants.getString(mContext, 20001));
                    }
                }
            }else{
                if (lStrE.length() > 0){
                    throw new InvalidResponseException(lStrE, 100, Constants.getString(mContext, 20001));
                }else{
                    throw new InvalidResponseException(Constants.getString(mContext, 20005), 103, Constants.getString(mContext, 20001));
                }
            }
            return "";
        }
    }

    /**
     * If the first five characters read "false" in any case, the text from index 6 on is the
     * error, skipping one separator character: "false:Bad login" gives "Bad login". Otherwise the
     * whole text goes to Constants.extractData, and its result, with null turned into "", is
     * stored as "TxMessage". Input shorter than five characters leaves the prefix empty and is
     * treated as data. The method returns "" or throws.
     */
    protected String processCreditSignature (String xmlData) throws Exception{
        try {
            StringBuffer lStrb = new StringBuffer();
            for (int i = 0; i < 5; i++) {
                if (xmlData.length() >= 5) {
                    lStrb.append(xmlData.charAt(i));
                }
            }
            if (lStrb.toString().equalsIgnoreCase("false")) {
                String errorMsg = xmlData.substring(6);
                throw new InvalidResponseException(errorMsg, 100, Constants.getString(mContext, 20001));
            } else {
                try {
                    String lStrErrorMsg = Constants.extractData(xmlData, mContext);
                    if (lStrErrorMsg == null) {
                        lStrErrorMsg = "";
                    }
                    hashMember.put("TxMessage", lStrErrorMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    // A failure in extractData becomes DataDecryptionException number 102 with the
                    // original stack trace text; it then passes through the outer generic catch
                    // unchanged.
                    DataDecryptionException mswipeDataDecryptionException = new  DataDecryptionException(Constants.getString(mContext, 20003), 102, Constants.getString(mContext, 20001));
                    mswipeDataDecryptionException.setExceptionStackStrace(sw.toString());
                    throw mswipeDataDecryptionException;

                }
            }

        }catch (InvalidResponseException e) {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            e.setExceptionStackStrace(sw.toString());
            throw e;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return "";
    }

    /**
     * Walks the decoded XML with rowStatus as a small state: 0 before the first zz, 1 inside it,
     * above 1 inside a nested zz, and -1 after the first zz closes. Only while it is 1 is each
     * start tag's following text stored under the tag name, with "" for an empty element. Example:
     * <zz><b>Y</b><e/></zz> leaves zz, b and e mapped to "", "Y" and "". Once rowStatus is -1, no
     * later zz can start capture again.
     */
    protected String processCreditSignatureResMessage(String xmlData) throws Exception {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new StringReader(xmlData));
            // Seeded with START_TAG only so the loop body runs; the first next() reads the real
            // first event.
            int eventType =xmlPullParser.START_TAG;
            int rowStatus = 0;
            while(eventType != xmlPullParser.END_DOCUMENT){
                eventType = xmlPullParser.next();
                switch(eventType){
                    case XmlPullParser.START_TAG:
                        String attributeName = xmlPullParser.getName().toString();
                        if (rowStatus == 1){
                            // The event right after the start tag decides the value: text is
                            // stored, and an immediate end tag stores "".
                            eventType = xmlPullParser.next();
                            if(eventType == xmlPullParser.TEXT){
                                String attributeText = xmlPullParser.getText();
                                hashMember.put(attributeName, (attributeText == null ? "" : attributeText) );
                            }else if (eventType == xmlPullParser.END_TAG) {
                                hashMember.put(attributeName, "" );
                            }
                        }
                        if (rowStatus > 0 && attributeName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
                            rowStatus++;
                        }
                        if (rowStatus == 0 && attributeName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
                            rowStatus++;
                            hashMember.put(XML_DOCUMENT_TAG, "" );
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        attributeName = xmlPullParser.getName().toString();
                        if (rowStatus == 1 && attributeName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
                            rowStatus = -1;
                        }
                        if (rowStatus > 1 && attributeName.trim().equalsIgnoreCase(XML_DOCUMENT_TAG)){
                            rowStatus--;
                        }
                        break;
                }
            }
        }catch (IOException e) {
            e.printStackTrace();
            throw e;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return "";
    }
}
