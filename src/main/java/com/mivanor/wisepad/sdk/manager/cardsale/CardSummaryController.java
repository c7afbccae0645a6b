/*
 * Fetches card-sale summary totals for a date range through a SOAP request and delivers a
 * CardSummaryDetailsResponseData to the listener on the main thread. getCardSummary builds a
 * compressed inner block with the dates and wraps it with compressed credentials in an
 * entity-escaped payload inside a SOAP 1.2 envelope. It then sets the base-class request fields
 * and calls start. The reply comes back through parse, which runs processHistoryData,
 * processHistoryDataResMessage and ValidateXmlResponseMessageHistoryData over the shared
 * hashMember map. An empty string from them means success, and the t2 to t7 entries then become
 * the summary values.
 */
package com.mivanor.wisepad.sdk.manager.cardsale;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.CardSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class CardSummaryController extends NetworkManager {
    public static final String log_tab = "CardSummaryController=>";

    private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;
    /**
     * Shared by the parse steps; parse clears it before decoding and again before reading the
     * decoded XML, so after a success it holds only de and the listed fields.
     */
    public HashMap<String, String> hashMember = new HashMap<String,String>();
    int ihistoryrecords = 0;
    String stXMLHistoryData = "";
    Context mContext = null;
    Handler parentHandler = null;

    public CardSummaryController(Context context, MSWisepadControllerResponseListener mswipeWisepadControllerResponseListener) {
        super(context);
        this.mContext = context;
        this.mMswipeWisepadControllerResponseListener = mswipeWisepadControllerResponseListener;
        // The request URL is read from preferences once, here, so later preference changes do not
        // reach an existing instance.
        mRequestUrl = AppPrefrences.getSOAPurl();
    }

    /**
     * There are no empty checks on username or password, and nothing here is wrapped:
     * validateNetworkSource and encoding errors reach the caller directly. endDate must be
     * non-null; when it is empty, the <t3> element is left out and only the start date is sent.
     */
    public void getCardSummary(String username, String password, String startDate, String endDate, MSWisepadController.NETWORK_SOURCE socketSource) throws Exception {
        Constants.validateNetworkSource(mContext, socketSource);
        ApplicationData.mPassword = password;
        // isPost, isSoap and mPostData are base-class fields read by start(), so all three must be
        // set before start() is called.
        isPost = true;
        String trackIdRef = "<mt3>";
        trackIdRef += "<t1>" + ApplicationData.mImei + "</t1>";
        trackIdRef += "<t2>" + startDate + "</t2>";
        if (endDate.length() > 0) {
            trackIdRef += "<t3>" + endDate + "</t3>";
        }
        trackIdRef = trackIdRef + "</mt3>";


        StringBuffer buffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        buffer.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
        // The payload inside <p1> is written with &lt; and &gt; so it travels as the text content
        // of p1 rather than as child elements of the envelope.
        buffer.append("<soap12:Body>").append("<wm36 xmlns=\"MSWIPEGATEWAY\">").append("<p1>&lt;de&gt;").append("&lt;mt1&gt;");

        buffer.append("&lt;t1&gt;" + Constants.compressMetaData(username) + "&lt;/t1&gt;");
        buffer.append("&lt;t2&gt;" + Constants.compressMetaData(AppPrefrences.getWebserviceVersion()) + "&lt;/t2&gt;");
        buffer.append("&lt;t3&gt;" + Constants.compressMetaData(ApplicationData.mPassword) + "&lt;/t3&gt;");
        buffer.append("&lt;/mt1&gt;");
        buffer.append("&lt;mt2&gt;");
        buffer.append("&lt;t1&gt;" + Constants.compressData(trackIdRef, mContext) + "&lt;/t1&gt;");
        buffer.append("&lt;/mt2&gt;");
        buffer.append("&lt;/de&gt;</p1></wm36></soap12:Body></soap12:Envelope>");
        isSoap = true;
        mPostData = buffer.toString();

        // Nothing is returned; the outcome arrives later through parse.
        start();
    }

    @Override
    public void parse(String consoleResponse, String receivedData, String errSQN) {
        new Message();
        new Bundle();
        String responseMessage = receivedData;
        if (responseMessage.length() == 0) {
            try {
                hashMember.clear();
                responseMessage = processHistoryData(consoleResponse);
                if (responseMessage.length() == 0) {
                    String lStrErrorMsg = hashMember.get("TxMessage");
                    if (lStrErrorMsg == null) {
                        responseMessage = Constants.getString(mContext, 20005);
                    } else {
                        hashMember.clear();
                        responseMessage = processHistoryDataResMessage(lStrErrorMsg);
                        if (responseMessage.length() == 0) {
                            // The argument is not read by the validator, which works only from
                            // hashMember.
                            responseMessage = ValidateXmlResponseMessageHistoryData(null);
                        }
                    }
                }
            } catch (Exception e) {
                responseMessage = Constants.getString(mContext, 20005);
                e.printStackTrace();
            }
        }

        final CardSummaryDetailsResponseData cardSummaryDetailsResponseData = new CardSummaryDetailsResponseData();
        if (responseMessage.length() > 0 ) {
            cardSummaryDetailsResponseData.setResponseStatus(false);
            cardSummaryDetailsResponseData.setResponseFailureReason(responseMessage);
        }else{
            cardSummaryDetailsResponseData.setResponseStatus(true);
            // Missing fields become "" rather than null; t1 is collected by the parser but not
            // copied here.
            cardSummaryDetailsResponseData.setCardSaleAmount( (hashMember.get("t2") == null ? "" : hashMember.get("t2")));
            cardSummaryDetailsResponseData.setCardSaleCount( (hashMember.get("t3") == null ? "" : hashMember.get("t3")));
            cardSummaryDetailsResponseData.setVoidSaleAmount( (hashMember.get("t4") == null ? "" : hashMember.get("t4")));
            cardSummaryDetailsResponseData.setVoidSaleCount( (hashMember.get("t5") == null ? "" : hashMember.get("t5")));
            cardSummaryDetailsResponseData.setTotalAmount( (hashMember.get("t6") == null ? "" : hashMember.get("t6")));
            cardSummaryDetailsResponseData.setTotalSwipesAndVoids( (hashMember.get("t7") == null ? "" : hashMember.get("t7")));
        }
        Handler transactionHandler = new Handler(mContext.getMainLooper());

        transactionHandler.post(new Runnable() {
            @Override
            public void run() {
                ApplicationData.mIsProcessStarted = false;
                ApplicationData.mProcessedEndTime = System.currentTimeMillis();
                mMswipeWisepadControllerResponseListener.onReponseData(cardSummaryDetailsResponseData);
            }
        });


    }

    /**
     * A missing de entry fails. An ErrMsg element fails even when it is empty: empty text gives
     * the generic message, "no data found" in any case gives its own message, and other text is
     * returned as-is. Only when ErrMsg is absent does it return "" for success.
     */
    public String ValidateXmlResponseMessageHistoryData(StringBuffer xmlData) {
        String lStrZZ = hashMember.get("de");
        if (lStrZZ == null) {
            return Constants.getString(mContext, 20005);
        }else {
            String lStrErrMsg = hashMember.get("ErrMsg");
            if (lStrErrMsg != null) {
                if (lStrErrMsg.length() == 0) {
                    return Constants.getString(mContext, 20005);
                } else if (lStrErrMsg.equalsIgnoreCase("no data found")) {
                    return Constants.getString(mContext, 20035);
                } else {
                    return lStrErrMsg;
                }
            }
        }
        return "";
    }

    /**
     * Scans events up to the first start tag named wm36Result (trimmed, any case) and takes the
     * text event right after it, or "" if there is none. Errors are returned as a string rather
     * than thrown: a "false" prefix gives the text from index 6 on, and an extractData failure
     * gives a fixed message. When no wm36Result appears, it returns "" without storing
     * "TxMessage", and parse then reports failure.
     */
    public String processHistoryData(String data) throws Exception {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new StringReader(data));
            int eventType = xmlPullParser.getEventType();
            String errorMsg = "";
            boolean isEnd = false;
            while (isEnd == false) {
                switch (eventType) {
                    case XmlPullParser.END_DOCUMENT:
                        isEnd = true;
                        break;
                    case XmlPullParser.START_TAG:
                        if ("wm36Result".equalsIgnoreCase(xmlPullParser.getName().trim())) {
                            eventType = xmlPullParser.next();
                            String xmlData = "";
                            if(eventType == xmlPullParser.TEXT){
                                xmlData = xmlPullParser.getText();
                            }
                            StringBuffer firstFiveChararcter = new StringBuffer();
                            for (int i = 0; i < 5; i++) {
                                if (xmlData.length() >= 5) {
                                    firstFiveChararcter.append(xmlData.charAt(i));
                                }
                            }
                            if (firstFiveChararcter.toString().equalsIgnoreCase("false")) {
                                errorMsg = xmlData.substring(6);
                            } else {
                                try {
                                    String lStrErrorMsg = Constants.extractData(xmlData, mContext);
                                    if (lStrErrorMsg == null) {
                                        lStrErrorMsg = "";
                                    }
                                    hashMember.put("TxMessage", lStrErrorMsg);
                                } catch (Exception e) {
                                    errorMsg = Constants.getString(mContext, 20003);
                                }
                            }
                            // Stops after the first wm36Result, so any later one is ignored.
                            isEnd = true;
                        }
                        break;
                }
                // next() is not called once END_DOCUMENT is reached; the loop then ends through
                // the END_DOCUMENT case.
                if (eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = xmlPullParser.next();
                }
            }
            return errorMsg;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Records only the names in xmlTags, and only after a de start tag has been seen; de is
     * matched in any case, but the listed names must match exactly. Example:
     * <de><t2>150.00</t2><t3>3</t3><x>1</x></de> stores de as "", t2 as "150.00" and t3 as "3",
     * and skips x. isStart is never cleared, so listed tags after the closing de are still
     * recorded.
     */
    public String processHistoryDataResMessage(String xmlData) throws Exception {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        String[] xmlTags = {"ErrMsg", "t1", "t2", "t3", "t4", "t5", "t6", "t7"};
        try {
            xmlPullParser.setInput(new StringReader(xmlData));
            int eventType =xmlPullParser.START_TAG;
            boolean isStart = false;
            while(eventType != xmlPullParser.END_DOCUMENT){
                eventType = xmlPullParser.next();
                switch(eventType){
                    case XmlPullParser.START_TAG:
                        if ("de".equalsIgnoreCase(xmlPullParser.getName().trim())){
                            hashMember.put("de", "" );
                            isStart = true;
                            // This break leaves the switch, so the de tag is not checked against
                            // xmlTags.
                            break;
                        }
                        if (isStart == true) {
                            String attributeName = xmlPullParser.getName().toString();
                            for (int i = 0; i < xmlTags.length; i++) {
                                if (xmlTags[i].equals(attributeName)) {
                                    // The event right after the tag decides the value: text is
                                    // stored, and an immediate end tag stores "". The break below
                                    // then stops the search through xmlTags.
                                    eventType = xmlPullParser.next();
                                    if(eventType == xmlPullParser.TEXT){
                                        String attributeText = xmlPullParser.getText();
                                        hashMember.put(attributeName, (attributeText == null ? "" : attributeText) );
                                    }else if (eventType == xmlPullParser.END_TAG) {
                                        hashMember.put(attributeName, "" );
                                    }
                                    break;
                                }
                            }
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
