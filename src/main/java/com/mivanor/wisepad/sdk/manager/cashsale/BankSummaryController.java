/*
 * Requests a summary for a date range from the SOAP gateway and hands the amount and count to the
 * response listener. getBankSummary builds a wm37 envelope and starts the NetworkManager request.
 * parse then unwraps the wm37Result text with processHistoryData, reads the de payload with
 * processHistoryDataResMessage, and checks it with ValidateXmlResponseMessageHistoryData. These
 * steps communicate only through hashMember, which is cleared before the first step and again
 * between the first and second. The result is posted on the main looper as a
 * BankSummaryDetailsResponseData.
 */
package com.mivanor.wisepad.sdk.manager.cashsale;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.BankSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class BankSummaryController extends NetworkManager {

    private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;
    /**
     * Maps tag names to text. It holds TxMessage after the first parse step, and de, ErrMsg, t1,
     * t2 and t3 after the second.
     */
    public HashMap<String, String> hashMember = new HashMap<String, String>();
    Context mContext;

    public BankSummaryController(Context context,MSWisepadControllerResponseListener listener) {
        super(context);
        this.mContext = context;
        this.mMswipeWisepadControllerResponseListener = listener;
        // The SOAP URL is read from AppPrefrences once, when the object is built.
        mRequestUrl = AppPrefrences.getSOAPurl();
    }

    /**
     * The result arrives later through parse. pwd is stored in the shared
     * ApplicationData.mPassword, and the envelope reads it from there.
     */
    public void getBankSummary(String regId, String pwd,
                               String fromDate, String toDate, MSWisepadController.NETWORK_SOURCE source) throws Exception {
        Constants.validateNetworkSource(mContext, source);
        ApplicationData.mPassword = pwd;
        isPost = true;
        // t1 carries the IMEI, t2 carries fromDate as given, and t3 fixes the kind to Cheque.
        // Unlike the history request's t5, the dates are not HTML-encoded.
        StringBuffer xmlData = new StringBuffer();
        xmlData.append("<mt3>");
        xmlData.append("<t1>" + ApplicationData.mImei + "</t1>");
        xmlData.append("<t2>" + fromDate + "</t2>");
        xmlData.append("<t3>Cheque</t3>");

        // t4 is included only when toDate is non-empty.
        if (toDate.length() > 0)
            xmlData.append("<t4>" + toDate + "</t4>");

        xmlData.append("</mt3>");

        // Uses the same escaped-payload envelope as the history request, but calls wm37.
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">")
                .append("<soap12:Body>").append("<wm37 xmlns=\"MSWIPEGATEWAY\">")
                .append("<p1>&lt;de&gt;").append("&lt;mt1&gt;")
                .append("&lt;t1&gt;" + Constants.compressMetaData(regId) + "&lt;/t1&gt;")
                .append("&lt;t2&gt;" + Constants.compressMetaData(AppPrefrences.getWebserviceVersion()) + "&lt;/t2&gt;")
                .append("&lt;t3&gt;" + Constants.compressMetaData(ApplicationData.mPassword) + "&lt;/t3&gt;").append("&lt;/mt1&gt;")
                .append("&lt;mt2&gt;&lt;t1&gt;" + Constants.compressData(xmlData.toString(), mContext) + "&lt;/t1&gt;&lt;/mt2&gt;")
                .append("&lt;/de&gt;</p1></wm37></soap12:Body></soap12:Envelope>");

        // isSoap and mPostData must be set before start(), which sends them.
        isSoap = true;
        mPostData = xml.toString();
        start();
    }


    /**
     * Receives the raw reply. A non-empty network error skips parsing and reaches the listener
     * unchanged.
     */
    @Override
    public void parse(String result, String error, String header) {
        if (error.length() == 0) {
            try {
                hashMember.clear();

                error = processHistoryData(result);
                if (error.length() == 0) {
                    // No TxMessage means no wm37Result element was found, which is reported as
                    // 20005.
                    String responseMessage = hashMember.get("TxMessage");
                    if (responseMessage == null)
                        error = Constants.getString(mContext, 20005);
                    else {
                        // TxMessage has been read, so the map is emptied before the payload fields
                        // are stored.
                        hashMember.clear();
                        error = processHistoryDataResMessage(responseMessage);
                        if (error.length() == 0) {
                            error = ValidateXmlResponseMessageHistoryData(null);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception here is reported as message 20034.
                error = Constants.getString(mContext, 20034);
                ex.printStackTrace();
            }
        }

        final BankSummaryDetailsResponseData bankSummaryDetailsResponseData = new BankSummaryDetailsResponseData();
        if (error.length() > 0) {
            bankSummaryDetailsResponseData.setResponseStatus(false);
            bankSummaryDetailsResponseData.setResponseFailureReason(error);
        } else {
            bankSummaryDetailsResponseData.setResponseStatus(true);

            // The amount and count come straight from the t2 and t3 text. A missing field becomes
            // an empty string rather than a failure.
            bankSummaryDetailsResponseData.setBankSaleAmount((hashMember.get("t2") == null)?"":hashMember.get("t2"));
            bankSummaryDetailsResponseData.setBankSaleCount((hashMember.get("t3") == null)?"":hashMember.get("t3"));
        }

        // The callback runs on the main looper, where the process flags in ApplicationData are
        // reset before the listener is called.
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ApplicationData.mIsProcessStarted = false;
                ApplicationData.mProcessedEndTime = System.currentTimeMillis();
                mMswipeWisepadControllerResponseListener.onReponseData(bankSummaryDetailsResponseData);
            }
        });
    }

    /**
     * Checks only for de and ErrMsg. With no de it returns 20005. An ErrMsg gives 20005 if empty,
     * 20035 for "record not found" in any case, and its own text otherwise. There is no record
     * check, so a de with no t2 or t3 still succeeds.
     */
    public String ValidateXmlResponseMessageHistoryData(StringBuffer toBeSignedData) {
        String error = "";
        String de = hashMember.get("de");
        if (de == null) {
            error = Constants.getString(mContext, 20005);
            return error;
        }
        String errMsg = hashMember.get("ErrMsg");
        if (errMsg != null) {
            if (errMsg.length() == 0) {
                error = Constants.getString(mContext, 20005);
            } else if (errMsg.equalsIgnoreCase("record not found")) {
                error = Constants.getString(mContext, 20035);
            } else {
                error = errMsg;
            }

            return error;
        }
        return error;
    }

    /**
     * Works like the history version but looks for wm37Result. It stores the decoded payload under
     * TxMessage or returns an error string.
     */
    public String processHistoryData(String result) throws Exception {
        XmlPullParser xpp = Xml.newPullParser();
        String error = "", responseMessage = "";
        try {
            xpp.setInput(new StringReader(result));

            boolean stopProcess = false;
            int eventType = xpp.getEventType();

            while (!stopProcess) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        if ("wm37Result".equalsIgnoreCase(xpp.getName().trim())) {
                            eventType = xpp.next();

                            String responseStatus = "";
                            if (eventType == XmlPullParser.TEXT) {
                                responseStatus = xpp.getText();
                            }

                            StringBuffer outValues = new StringBuffer();

                            int iendCount = 0;
                            // The prefix is copied only when the text has at least five
                            // characters.
                            while (iendCount < 5) {
                                if (responseStatus.length() >= 5)
                                    outValues.append(responseStatus.charAt(iendCount));
                                else
                                    break;

                                iendCount++;
                            }

                            // A "false" prefix means the rest of the text is the error message
                            if (outValues.toString().equalsIgnoreCase("false")) {
                                // Skips "false" plus one following character. For example,
                                // "false:No data" gives "No data".
                                error = responseStatus.substring(6);
                            } else {
                                try {
                                    responseMessage = Constants.extractData(responseStatus, mContext);
                                    hashMember.put("TxMessage", (responseMessage == null) ? "" : responseMessage);
                                } catch (Exception ex) {
                                    error = Constants.getString(mContext, 20003);
                                }
                            }
                            stopProcess = true;
                            break;
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }

                // Advancing at the bottom lets the first pass examine the event returned by
                // getEventType.
                if (eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = xpp.next();
                    continue;
                } else {
                    stopProcess = true;
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

        return error;
    }

    /**
     * Copies the text of any ErrMsg, t1, t2 or t3 element that follows the de start tag into
     * hashMember under its exact name. Names are matched case-sensitively, and a repeated name
     * keeps the last value. An empty element is stored as empty. The method returns an empty
     * string, and validation judges errors later.
     */
    public String processHistoryDataResMessage(String result) throws Exception {
        XmlPullParser xpp = Xml.newPullParser();
        String group[] = {"ErrMsg", "t1", "t2", "t3"};

        try {
            xpp.setInput(new StringReader(result));

            boolean stopProcess = false, isElementAllowed = false;
            int eventType = XmlPullParser.START_TAG;
            String elementName = "";

            while (!stopProcess) {
                // The event is advanced here at the top of each pass. An element's text already
                // consumed below is not seen again.
                eventType = xpp.next();

                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        if ("de".equalsIgnoreCase(xpp.getName().trim())) {
                            isElementAllowed = true;
                            hashMember.put("de", "");
                            break;
                        }

                        if (isElementAllowed) {
                            elementName = xpp.getName().toString();
                            boolean isFound = false;
                            // A linear search is used because group holds only four names.
                            for (int iCount = 0; iCount < group.length; iCount++) {
                                if (group[iCount].equals(elementName)) {
                                    isFound = true;
                                    break;
                                }
                            }
                            if (isFound) {
                                eventType = xpp.next();
                                String error = "";
                                if (eventType == XmlPullParser.TEXT) {
                                    error = xpp.getText();
                                    if (error == null)
                                        error = "";
                                    hashMember.put(elementName, error);
                                } else if (eventType == XmlPullParser.END_TAG)
                                    hashMember.put(elementName, "");
                            }
                            break;
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }

                // continue loops back to the next() at the top, and END_DOCUMENT ends the walk.
                if (eventType != XmlPullParser.END_DOCUMENT)
                    continue;
                else {
                    stopProcess = true;
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

        return "";
    }

}
