/*
 * Fetches the EMI options for a card BIN and amount and returns them both as a list of EMIData and
 * as an XML string. getEmiDetials builds and sends the request. parse unwraps the reply into
 * TxMessage with processEMIDetailsResponceData and reads each <zz> record with
 * processEMIDetailsResponceMessage. It then settles the outcome with ValidateXmlResponseMessage
 * and posts an EMITransactionDetailsResponseData to the main thread. The record list, record count
 * and accumulated XML live in fields these steps share, so for one reply they must run in this
 * order.
 */
package com.mivanor.wisepad.sdk.manager.cardsale;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkWebSocketManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.EMIData;
import com.mivanor.wisepad.sdk.data.EMITransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class GetEmiDeatilsController extends NetworkWebSocketManager {


    public static final String log_tab = "CardHistoryData=>";

    /**
     * Scratch map for the parse steps: it holds TxMessage after unwrapping, then the zz marker and
     * ErrMsg after the records are read.
     */
    public HashMap<String, String> hashMember = new HashMap<String, String>();

    /**
     * Records parsed from the reply, appended in reply order; it is replaced only when
     * getEmiDetials starts a new request.
     */
    ArrayList<EMIData> mEMIOptionsListData = new ArrayList<EMIData>();

    /**
     * Count of completed records and their concatenated XML, both reset when record reading
     * starts; ValidateXmlResponseMessage wraps the XML in <de> on success.
     */
    int iEmiRecords          = 0;
    String stXMLEMIDetailsData = "";

    Context context = null;
    private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;

    public GetEmiDeatilsController(Context context, MSWisepadControllerResponseListener mswipeWisepadControllerResponseListener)
    {
        super(context);
        this.context = context;
        mMswipeWisepadControllerResponseListener = mswipeWisepadControllerResponseListener;
    }

    /**
     * Sends the EMI query. Only the network source is checked; reference id and password are
     * stored in ApplicationData before the request is built. stBin and stAmount go into the
     * payload as they are, so a null becomes the text null. Exceptions from building or sending
     * reach the caller unchanged.
     */
    public void getEmiDetials(String referenceId, String password, String stBin, String stAmount, MSWisepadController.NETWORK_SOURCE extNetworkSource ) throws Exception
    {

        // Validate network source
        Constants.validateNetworkSource(context, extNetworkSource);

        ApplicationData.mPassword = password;
        ApplicationData.mReferenceId = referenceId;

        // A fresh list, so options from an earlier request are not carried into this one.
        mEMIOptionsListData  = new ArrayList<EMIData>();

        String mStringXmlRequest = "";

        // XML ROOT
        mStringXmlRequest = "<zz>";

        // ATTRIBUTES
        mStringXmlRequest += "<a>"+ApplicationData.mImei+"</a>";

        mStringXmlRequest += "<b>"+stBin+"</b>";

        mStringXmlRequest += "<c>"+stAmount+"</c>";


        // FOOTER
        mStringXmlRequest += "</zz>";

        StringBuffer stringXmlRequest = new StringBuffer();

        // ATTRIBUTES
        stringXmlRequest.append("<d act=\"wm77\">");

        stringXmlRequest.append("<a>");

        String compressedValueA = Constants.compressMetaData(referenceId);

        stringXmlRequest.append("<b>"+compressedValueA+"</b>");

        String compressedValueB = Constants.compressMetaData(AppPrefrences.getWebserviceVersion());

        stringXmlRequest.append("<c>"+compressedValueB+"</c>");

        String compressedValueC = Constants.compressMetaData(password);

        stringXmlRequest.append("<d>"+compressedValueC+"</d>");

        stringXmlRequest.append("</a>");

        stringXmlRequest.append("<b>");

        String encryptedData = Constants.compressData(mStringXmlRequest, context);

        stringXmlRequest.append("<c>"+encryptedData+"</c>");

        stringXmlRequest.append("</b>");

        stringXmlRequest.append("</d>");

        processNetworkRequest(stringXmlRequest.toString());



    }


    /**
     * Builds the EMI result from a reply. A non-empty WebFailure skips parsing and becomes the
     * failure reason, and an exception while parsing becomes string 20038. On success the result
     * carries the list and the record XML wrapped in <ResultElement>, so two records give
     * <ResultElement><de><data>…</data><data>…</data></de></ResultElement>.
     */
    @Override
    public void parse(String result,String WebFailure,String ServerName) {
        super.parse(result,WebFailure,ServerName);

        Message message = new Message();
        Bundle bundle   = new Bundle();

        String xmlResponseMsg = "";
        String xmlErrorMsg    = WebFailure;

        if (WebFailure.length() == 0) {

            try{

                // reuse hashMember by removing all items
                hashMember.clear();

                // Get the data in the response

                xmlResponseMsg = processEMIDetailsResponceData(result);

                // No errors occured

                if (xmlResponseMsg.length() == 0) {

                    String xmlResponseText = hashMember.get("TxMessage");

                    if (xmlResponseText == null) {
                        xmlErrorMsg = Constants.getString(context, 20005);
                    } else {

                        // reuse hashMember by removing all items
                        hashMember.clear();

                        // The record reader returns an empty string unless it throws, so
                        // ValidateXmlResponseMessage decides the outcome and also adds the <de>
                        // wrapper.
                        xmlErrorMsg  = processEMIDetailsResponceMessage(xmlResponseText);

                        if (xmlErrorMsg.length() == 0) {
                            // Call this only once per reply, because each successful call wraps
                            // stXMLEMIDetailsData in another <de>.
                            xmlErrorMsg = ValidateXmlResponseMessage(null);
                        }

                    }
                }
                else
                {
                    xmlErrorMsg = xmlResponseMsg;

                }

            }catch (Exception ex)
            {
                xmlErrorMsg = Constants.getString(context,20038);
                ex.printStackTrace();
            }


        }

        // Setup handler
        Handler handler = new Handler(context.getMainLooper());

        final EMITransactionDetailsResponseData mEmiTransactionDetailsResponsedata = new EMITransactionDetailsResponseData();

        // Check for response error
        if (xmlErrorMsg.length() > 0) {
            mEmiTransactionDetailsResponsedata.setResponseStatus(false);
            mEmiTransactionDetailsResponsedata.setResponseFailureReason(xmlErrorMsg);
        }
        else
        {

            String stXmlData = "";

            stXmlData = "<ResultElement>";

            stXmlData += stXMLEMIDetailsData;

            stXmlData += "</ResultElement>";


            mEmiTransactionDetailsResponsedata.setResponseStatus(true);
            mEmiTransactionDetailsResponsedata.setEmiTxtResultData(stXmlData);
            mEmiTransactionDetailsResponsedata.setEmiTxtArrayListData(mEMIOptionsListData);


        }


        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clears the shared in-progress flag and stamps the end time on the main thread
                // just before the listener receives the data.
                ApplicationData.mIsProcessStarted = false;
                ApplicationData.mProcessedEndTime = System.currentTimeMillis();
                mMswipeWisepadControllerResponseListener.onReponseData(mEmiTransactionDetailsResponsedata);
            }
        });

    }

    /**
     * A missing zz marker gives string 20005, and an empty ErrMsg also gives 20005. An ErrMsg
     * equal to record not found in any case gives the lowercase text record not found, and any
     * other ErrMsg text is returned as it is. With no ErrMsg and no records the result is record
     * not found; otherwise it returns empty after wrapping the record XML in <de>.
     */
    public String ValidateXmlResponseMessage(StringBuffer stXMLOptionStatuss){

        String errorText = "";

        String xmlTagText = null;

        // Check if the root tag exists
        xmlTagText =  hashMember.get("zz");
        if(xmlTagText != null)
        {

            xmlTagText = hashMember.get("ErrMsg");

            if(xmlTagText != null)
            {
                if(xmlTagText.length() == 0){

                    errorText = Constants.getString(context, 20005);

                }

                else if(xmlTagText.equalsIgnoreCase("record not found")){

                    errorText = "record not found";

                }
                else{

                    errorText = xmlTagText;
                }


            }
            else     if(iEmiRecords == 0){

                errorText = "record not found";

            }
            else
            {
                stXMLEMIDetailsData = "<de>" + stXMLEMIDetailsData + "</de>";


            }
        }
        else{

            errorText = Constants.getString(context, 20005);
        }

        return errorText;
    }

    /**
     * Same unwrap as the card-sale details reply. A reply starting with false, in any case, yields
     * the text after its sixth character as the error. Anything else is decoded by
     * Constants.extractData into TxMessage, and a decode failure is returned as string 20003. A
     * reply under five characters is never treated as false.
     */
    public String processEMIDetailsResponceData(String stringData) throws Exception{
        String errorMessage = "";
        try{

            StringBuffer compareToString = new StringBuffer();

            int compareToLength = 5;

            for (int i = 0; i < compareToLength; i++){

                if(stringData.length() < compareToLength){
                    break;
                }
                compareToString.append(stringData.charAt(i));
            }

            if(compareToString.toString().equalsIgnoreCase("false"))
            {
                errorMessage = stringData.substring(6);
            }
            else
            {

                try{
                    String xmlResponseText = Constants.extractData(stringData, context);
                    hashMember.put("TxMessage", xmlResponseText == null ? "" : xmlResponseText);

                }catch (Exception exception){
                    errorMessage = Constants.getString(context, 20003);
                }
            }

        }
        catch(Exception exception){
            exception.printStackTrace();
            throw exception;
        }

        finally {

        }
        return errorMessage;

    }

    /**
     * Reads each <zz> element as one EMI record. Child tags are matched against mEmiDetails in its
     * fixed order, with iInner the index of the next expected tag, and any other tag is skipped.
     * For example, children EMIBankCode, EMI_Rate, EMI_Month store the bank code, then skip
     * EMI_Rate because EMI_Month is expected, then store the month, leaving the rate unset.
     * Returns an empty string unless it throws.
     */
    public String processEMIDetailsResponceMessage(String strXMLDataList) throws Exception{

        XmlPullParser parser = android.util.Xml.newPullParser();

        String mXmlResponeMessage = "";
        // reset the collected EMI details
        stXMLEMIDetailsData = "";
        iEmiRecords = 0;
        boolean isError = false;

        String [] mEmiDetails = {"EMIBankCode","EMI_Month","EMI_Rate", "EMI_Amt","Cash_Back_Rate", "Cash_Back_Amt" };
        int iInner = 0;
        boolean inRequestNode = false;
        String elementName      = null;

        // xml of the current EMI record
        String stBlackListedData = "";

        EMIData mEmiData = null;

        String ROOT_TAG= "zz";

        try {

            parser.setInput(new StringReader(strXMLDataList));
            int eventType = XmlPullParser.START_TAG;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:

                        elementName = parser.getName();
                        elementName = elementName.toString();


                        // A <zz> start opens a record by storing the marker for
                        // ValidateXmlResponseMessage and creating a new EMIData; iInner is reset
                        // at the record's end, not here.
                        if(ROOT_TAG.equalsIgnoreCase(elementName.trim())){

                            hashMember.put(ROOT_TAG, "");
                            inRequestNode = true;

                            mEmiData = new EMIData();

                        }
                        else if("ErrMsg".equalsIgnoreCase(elementName.trim())){

                            // The ErrMsg text, or empty for an empty element, is stored for
                            // ValidateXmlResponseMessage. isError then stays set for the rest of
                            // the document, so no record closed after this, the current one
                            // included, is added; records closed before it stay in the list.
                            elementName = parser.getName();
                            elementName = elementName.toString();
                            eventType = parser.next();

                            if (eventType == XmlPullParser.TEXT) {

                                String tagValue = parser.getText();

                                hashMember.put(elementName, tagValue == null ? "" : tagValue);

                            }
                            else if (eventType == XmlPullParser.END_TAG) {

                                hashMember.put(elementName, "");
                            }


                            isError = true;

                        }
                        else
                        {
                            if(inRequestNode && inRequestNode && isError == false) {

                                elementName = parser.getName();
                                elementName = elementName.toString();

                                // Once all six values are read, further child tags in the same
                                // record are ignored.
                                if (iInner < mEmiDetails.length) {

                                    if ((mEmiDetails[iInner]).equals(elementName)) {

                                        // The next event holds the value; if it is not text, as
                                        // for an empty element, the value stays empty.
                                        eventType = parser.next();
                                        String text ="";

                                        if (eventType == XmlPullParser.TEXT) {
                                            text = parser.getText();
                                        }

                                        // Each value is appended to the record's XML under its own
                                        // tag, except EMI_Month, which is written as EMI_TENURE.
                                        if(iInner == 0){

                                            stBlackListedData += ("<EMIBankCode>"+text+"</EMIBankCode>");

                                        }
                                        else if(iInner == 1){

                                            stBlackListedData += ("<EMI_TENURE>"+text+"</EMI_TENURE>");

                                        }
                                        else if(iInner == 2){

                                            stBlackListedData += ("<EMI_Rate>"+text+"</EMI_Rate>");

                                        }
                                        else if(iInner == 3){

                                            stBlackListedData += ("<EMI_Amt>"+text+"</EMI_Amt>");

                                        }
                                        else if(iInner == 4) {

                                            stBlackListedData += ("<Cash_Back_Rate>" + text + "</Cash_Back_Rate>");

                                        }
                                        else if(iInner == 5) {

                                            stBlackListedData += ("<Cash_Back_Amt>" + text + "</Cash_Back_Amt>");

                                        }


                                        if(iInner == 0){

                                            mEmiData.emiBankCode = text;

                                        }
                                        else if(iInner == 1){

                                            mEmiData.emiTenure = text;

                                        }
                                        else if(iInner == 2){

                                            mEmiData.emiRate = text;

                                        }
                                        else if(iInner == 3){

                                            mEmiData.emiAmt = text;

                                        }
                                        else if(iInner == 4){

                                            mEmiData.cashBackRate = text;

                                        }
                                        else if(iInner == 5){

                                            mEmiData.cashBackAmt = text;

                                        }

                                        iInner++;
                                    }
                                }
                            }
                        }


                        break;

                    case XmlPullParser.END_TAG:

                        elementName = parser.getName();
                        elementName = elementName.toString();
                        // On the closing </zz> of a record with no error seen, the record's XML is
                        // wrapped in <data>, counted, and its EMIData added. The per-record state
                        // is then reset for the next <zz>.
                        if(isError == false && inRequestNode && "zz".equalsIgnoreCase(elementName.trim())){

                            stXMLEMIDetailsData += ("<data>" +stBlackListedData+ "</data>");
                            iEmiRecords++;

                            mEMIOptionsListData.add(mEmiData);

                            stBlackListedData = "";
                            inRequestNode = false;
                            iInner = 0;
                            mEmiData = null;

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

        return mXmlResponeMessage;
    }
}
