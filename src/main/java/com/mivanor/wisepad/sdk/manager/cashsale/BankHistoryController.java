/*
 * Requests a cheque transaction history from the SOAP gateway and turns the reply into an XML
 * string for the response listener. getBankHistory builds a wm34 envelope and starts the
 * NetworkManager request, and the reply comes back through parse. parse runs three steps in order:
 * processHistoryData unwraps the wm34Result text, processHistoryDataResMessage reads the records,
 * and ValidateXmlResponseMessageHistoryData decides whether the call succeeded. Those steps share
 * hashMember, ihistoryrecords and stXMLHistoryData, so their order matters, and hashMember is
 * cleared between the first two. processHistoryDataResMessageApp reads the same record layout into
 * HistoryData objects instead.
 */
package com.mivanor.wisepad.sdk.manager.cashsale;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.BankHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.HistoryData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class BankHistoryController extends NetworkManager {
	public static final String log_tab = "BankHistoryController=>";

    private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;
    /**
     * Maps tag names to text for the parse steps. processHistoryData fills TxMessage, and
     * processHistoryDataResMessage fills de and ErrMsg. parse clears it before each of these two
     * steps.
     */
    public HashMap<String, String> hashMember = new HashMap<String, String>();
    /**
     * Counts the complete mt1 records seen by the record parsers. If it is zero after
     * processHistoryDataResMessage, validation reports message 20033.
     */
    int ihistoryrecords = 0;
    /**
     * Holds one <data> element per record. Validation wraps it in <de>, and parse wraps that in
     * <ResultElement>.
     */
    String stXMLHistoryData = "";
    Context mContext = null;
    Handler parentHandler = null;

    public BankHistoryController(Context context,MSWisepadControllerResponseListener listener) {
        super(context);
        this.mContext = context;
        this.mMswipeWisepadControllerResponseListener = listener;
        // The SOAP URL is read from AppPrefrences once, when the object is built.
        mRequestUrl = AppPrefrences.getSOAPurl();
    }

    /**
     * Builds the request and starts it; the result arrives later through parse, not as a return
     * value. pwd is also stored in the shared ApplicationData.mPassword, and the envelope below
     * reads it from there.
     */
    public void getBankHistory(String regId, String pwd, String extraParam, MSWisepadController.NETWORK_SOURCE source) throws Exception {
        Constants.validateNetworkSource(mContext, source);
        ApplicationData.mPassword = pwd;
        isPost = true;

        // The inner payload puts the device IMEI from ApplicationData in t1. It leaves t2 and t3
        // empty and fixes t4 to Cheque.
        StringBuffer xmlData = new StringBuffer();
        xmlData.append("<mt3>");
        xmlData.append("<t1>" + ApplicationData.mImei + "</t1>");
        xmlData.append("<t2></t2>");
        xmlData.append("<t3></t3>");
        xmlData.append("<t4>Cheque</t4>");

        // t5 is sent only when extraParam is non-empty. It is HTML-encoded so that characters such
        // as < or & cannot break the payload XML.
        if (extraParam.length() > 0)
            xmlData.append("<t5>" + TextUtils.htmlEncode(extraParam) + "</t5>");

        xmlData.append("</mt3>");

        // The de/mt1/mt2 payload sits inside p1 as escaped text (&lt; and &gt;), so the SOAP layer
        // carries it as one string rather than as nested elements. mt1 holds the compressed
        // registration id, service version and password, and mt2 holds the compressed mt3 block.
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">")
                .append("<soap12:Body>").append("<wm34 xmlns=\"MSWIPEGATEWAY\">")
                .append("<p1>&lt;de&gt;").append("&lt;mt1&gt;")
                .append("&lt;t1&gt;" + Constants.compressMetaData(regId) + "&lt;/t1&gt;")
                .append("&lt;t2&gt;" + Constants.compressMetaData(AppPrefrences.getWebserviceVersion()) + "&lt;/t2&gt;")
                .append("&lt;t3&gt;" + Constants.compressMetaData(ApplicationData.mPassword) + "&lt;/t3&gt;").append("&lt;/mt1&gt;")
                .append("&lt;mt2&gt;&lt;t1&gt;" + Constants.compressData(xmlData.toString(), mContext) + "&lt;/t1&gt;&lt;/mt2&gt;")
                .append("&lt;/de&gt;</p1></wm34></soap12:Body></soap12:Envelope>");

        // isSoap and mPostData must be set before start(), which sends the request using them.
        isSoap = true;
        mPostData = xml.toString();
        start();
    }


    /**
     * Receives the raw reply. If the network layer passes a non-empty error, no parsing is tried
     * and that error goes to the listener unchanged.
     */
    @Override
    public void parse(String result, String error, String header) {
        if (error.length() == 0) {
            try {
                // Clearing first stops keys left from an earlier reply from being read as part of
                // this one.
                hashMember.clear();

                error = processHistoryData(result);

                if (error.length() == 0) {
                    String responseMessage = hashMember.get("TxMessage");
                    // Reaching here with no TxMessage means no wm34Result element was found. A
                    // false status would already have set error above.
                    if (responseMessage == null)
                        error = Constants.getString(mContext, 20033);
                    else {
                        // TxMessage has already been read, so the map is emptied before the record
                        // parser writes de and ErrMsg into it.
                        hashMember.clear();
                        error = processHistoryDataResMessage(responseMessage);

                        if (error.length() == 0) {
                            error = ValidateXmlResponseMessageHistoryData(null);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception from parsing or extraction, including malformed XML, is reported
                // as message 20033.
                error = Constants.getString(mContext, 20033);
                ex.printStackTrace();
            }
        }

        final BankHistoryDetailsResponseData bankHistoryDetailsResponseData = new BankHistoryDetailsResponseData();
            if (error.length() > 0) {
                bankHistoryDetailsResponseData.setResponseStatus(false);
                bankHistoryDetailsResponseData.setResponseFailureReason(error);
            } else {
                bankHistoryDetailsResponseData.setResponseStatus(true);
                // For example, two records give
                // <ResultElement><de><data>…</data><data>…</data></de></ResultElement>.
                bankHistoryDetailsResponseData.setBankHistoryResultData("<ResultElement>" + stXMLHistoryData + "</ResultElement>");
            }

            // The callback runs on the main looper. The process flags in ApplicationData are reset
            // there just before the listener is called.
            Handler handler = new Handler(mContext.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ApplicationData.mIsProcessStarted = false;
                    ApplicationData.mProcessedEndTime = System.currentTimeMillis();
                    mMswipeWisepadControllerResponseListener.onReponseData(bankHistoryDetailsResponseData);
                }
            });
    }


    /**
     * Turns the state left by processHistoryDataResMessage into an error string, which is empty on
     * success. With no de element it returns 20005. An ErrMsg gives 20005 if empty, 20033 for
     * "record not found" in any case, and its own text otherwise. Zero records gives 20033.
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
                error = Constants.getString(mContext, 20033);
            } else {
                error = errMsg;
            }

            return error;
        }

        if (ihistoryrecords == 0) {
            error = Constants.getString(mContext, 20033);
        } else {
            // Only the success path wraps the records, so until then stXMLHistoryData holds bare
            // <data> elements.
            stXMLHistoryData = "<de>" + stXMLHistoryData + "</de>";
        }
        return error;
    }

    /**
     * Scans the SOAP reply for the first wm34Result element and reads only the text event right
     * after its start tag. It returns an error string. When the result is empty, the decoded
     * payload has been stored in hashMember under TxMessage. If no wm34Result appears, the loop
     * ends at END_DOCUMENT with an empty result and no TxMessage.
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
                        if ("wm34Result".equalsIgnoreCase(xpp.getName().trim())) {
                            eventType = xpp.next();

                            String responseStatus = "";
                            if (eventType == XmlPullParser.TEXT) {
                                responseStatus = xpp.getText();
                            }

                            // Copies the first five characters only when the text has at least
                            // five. Shorter text leaves the prefix empty and goes on to
                            // extractData.
                            StringBuffer outValues = new StringBuffer();

                            int iendCount = 0;
                            while (iendCount < 5) {
                                if (responseStatus.length() >= 5)
                                    outValues.append(responseStatus.charAt(iendCount));
                                else
                                    break;

                                iendCount++;
                            }

                            // A "false" prefix means the rest of the text is the error message
                            if (outValues.toString().equalsIgnoreCase("false")) {
                                // Skips the five letters and one following character. For example,
                                // "false:Login failed" gives the error "Login failed".
                                error = responseStatus.substring(6);
                            } else {
                                try {
                                    // extractData turns the result text into the inner de XML, and
                                    // a null result is stored as empty. A decoding exception
                                    // becomes message 20003.
                                    responseMessage = Constants.extractData(responseStatus, mContext);
                                    hashMember.put("TxMessage", (responseMessage == null) ? "" : responseMessage);
                                } catch (Exception ex) {
                                    error = Constants.getString(mContext, 20003);
                                }
                            }
                            // Stops after the first wm34Result, so any later ones are ignored.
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

                // Advancing at the bottom rather than at the top lets the first pass examine the
                // initial event returned by getEventType.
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
     * Walks the decoded de XML and turns each mt1 record into a <data> element. The element is
     * appended to stXMLHistoryData and counted in ihistoryrecords, and both are reset first. The
     * method returns an empty string; an ErrMsg is recorded in hashMember for validation to
     * report.
     */
    public String processHistoryDataResMessage(String result) throws Exception {
        stXMLHistoryData = "";
        XmlPullParser xpp = Xml.newPullParser();

        stXMLHistoryData = "";
        ihistoryrecords = 0;
        boolean isValidationFailed = false;
        boolean isMt1 = false;
        String error = "", data = "";
        // Lists the expected child order inside each mt1. groupCount is the index of the next name
        // expected.
        String group[] = {"t1", "t2", "t3", "t4", "t5", "t6", "t7"};

        try {
            xpp.setInput(new StringReader(result));

            int groupCount = 0;
            boolean stopProcess = false, isElementAllowed = false;
            int eventType = XmlPullParser.START_TAG;
            String elementName = "";

            while (!stopProcess) {
                eventType = xpp.next();

                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        // Fields are read only after a de start tag. Recording de lets validation
                        // detect a reply that has none.
                        if ("de".equalsIgnoreCase(xpp.getName().trim())) {
                            isElementAllowed = true;
                            hashMember.put("de", "");
                            break;
                        }

                        // An ErrMsg stops all later field and record collection. Its text, or an
                        // empty string for an empty element, goes into hashMember. Records closed
                        // before it stay in stXMLHistoryData.
                        if ("ErrMsg".equalsIgnoreCase(xpp.getName().trim())) {
                            elementName = xpp.getName().toString();
                            isElementAllowed = false;
                            isValidationFailed = true;

                            eventType = xpp.next();
                            if (eventType == XmlPullParser.TEXT) {
                                error = xpp.getText();
                                if (error == null)
                                    error = "";
                                hashMember.put(elementName, error);
                            } else if (eventType == XmlPullParser.END_TAG)
                                hashMember.put(elementName, "");
                            break;
                        }

                        if ("mt1".equalsIgnoreCase(xpp.getName().trim())) {
                            isMt1 = true;
                            // Each mt1 starts a fresh record string.
                            data = "";
                            break;
                        }

                        if (isElementAllowed && isMt1 && !isValidationFailed) {
                            elementName = xpp.getName().toString();
                            // Children must arrive in t1..t7 order and are matched
                            // case-sensitively. An element that is not the next expected name is
                            // skipped, and groupCount does not advance. For example, an mt1
                            // holding t1 then t3 records only TrxDate, because t3 never equals
                            // group[1], which is t2.
                            if ((groupCount < group.length) && (group[groupCount].equals(elementName))) {
                                eventType = xpp.next();

                                String chqResult = "";
                                if (eventType == XmlPullParser.TEXT) {
                                    // The text is HTML-encoded because it is pasted into the
                                    // result XML. An element with no text gives an empty field.
                                    chqResult = TextUtils.htmlEncode(xpp.getText());
                                }

                                // Position 5 (t6) advances groupCount but adds no field.
                                if (groupCount == 0) {
                                    data += "<TrxDate>" + chqResult + "</TrxDate>";
                                } else if (groupCount == 1) {
                                    data += "<TrxAmount>" + chqResult + "</TrxAmount>";
                                } else if (groupCount == 2) {
                                    data += "<TrxType>" + chqResult + "</TrxType>";
                                } else if (groupCount == 3) {
                                    data += "<MerchantInvoice>" + chqResult + "</MerchantInvoice>";
                                } else if (groupCount == 4) {
                                    data += "<VoucherNo>" + chqResult + "</VoucherNo>";
                                } else if (groupCount == 6) {
                                    data += "<ChequeNo>" + chqResult + "</ChequeNo>";
                                }

                                groupCount++;
                            }
                            break;
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        if (!isValidationFailed) {
                            // Closing mt1 commits the record, resets groupCount for the next one,
                            // and raises the count that validation checks.
                            if (isMt1 && "mt1".equalsIgnoreCase(xpp.getName().trim())) {
                                groupCount = 0;
                                isMt1 = false;
                                ihistoryrecords++;

                                stXMLHistoryData += "<data>" + data + "</data>";
                            }
                        }
                        break;
                    }
                    case XmlPullParser.TEXT: {
                        break;
                    }
                }

                if (eventType == XmlPullParser.END_DOCUMENT) {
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

    /**
     * Reads the same de/mt1 layout as processHistoryDataResMessage but returns one HistoryData per
     * record, holding the raw text without encoding. It adds to ihistoryrecords without resetting
     * it and leaves stXMLHistoryData alone. An ErrMsg with text throws an Exception carrying that
     * text, and an empty ErrMsg throws "Invalid response from server.".
     */
    public ArrayList<HistoryData> processHistoryDataResMessageApp(String result) throws Exception {
        XmlPullParser xpp = Xml.newPullParser();
        boolean isValidationFailed = false;
        boolean isMt1 = false;
        String error = "";
        String group[] = {"t1", "t2", "t3", "t4", "t5", "t6", "t7"};
        ArrayList<HistoryData> arrayList = new ArrayList<>();
        HistoryData data = null;

        try {
            xpp.setInput(new StringReader(result));

            int groupCount = 0;
            boolean stopProcess = false, isElementAllowed = false;
            int eventType = XmlPullParser.START_TAG;
            String elementName = "";

            while (!stopProcess) {
                eventType = xpp.next();

                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        if ("de".equalsIgnoreCase(xpp.getName().trim())) {
                            isElementAllowed = true;
                            hashMember.put("de", "");
                            break;
                        }

                        if ("ErrMsg".equalsIgnoreCase(xpp.getName().trim())) {
                            elementName = xpp.getName().toString();
                            isElementAllowed = false;
                            isValidationFailed = true;

                            eventType = xpp.next();
                            if (eventType == XmlPullParser.TEXT) {
                                error = xpp.getText();
                                if (error == null)
                                    error = "";
                                hashMember.put(elementName, error);
                            } else if (eventType == XmlPullParser.END_TAG) {
                                error = "Invalid response from server.";
                                hashMember.put(elementName, "");
                            }
                            break;
                        }

                        if ("mt1".equalsIgnoreCase(xpp.getName().trim())) {
                            isMt1 = true;
                            // data is non-null only between an mt1 start tag and its end tag. That
                            // is the only span where fields are assigned, because isMt1 guards the
                            // assignments.
                            data = new HistoryData();
                            break;
                        }

                        if (isElementAllowed && isMt1 && !isValidationFailed) {
                            elementName = xpp.getName().toString();
                            if ((groupCount < group.length) && (group[groupCount].equals(elementName))) {
                                eventType = xpp.next();

                                String chqResult = "";
                                if (eventType == XmlPullParser.TEXT) {
                                    chqResult = xpp.getText();
                                }

                                if (groupCount == 0) {
                                    data.trxDate = chqResult;
                                } else if (groupCount == 1) {
                                    data.trxAmount = chqResult;
                                } else if (groupCount == 2) {
                                    data.trxType = chqResult;
                                } else if (groupCount == 3) {
                                    data.merchantInvoce = chqResult;
                                } else if (groupCount == 4) {
                                    data.voucherSale = chqResult;
                                } else if (groupCount == 6) {
                                    data.chequeNo = chqResult;
                                }

                                groupCount++;
                            }
                            break;
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        if (!isValidationFailed) {
                            if (isMt1 && "mt1".equalsIgnoreCase(xpp.getName().trim())) {
                                groupCount = 0;
                                isMt1 = false;
                                ihistoryrecords++;

                                arrayList.add(data);
                                data = null;
                            }
                        }
                        break;
                    }
                    case XmlPullParser.TEXT: {
                        break;
                    }
                }

                if (eventType == XmlPullParser.END_DOCUMENT) {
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

        // The throw comes only after the whole document is read, so records gathered before an
        // ErrMsg are dropped with the list.
        if (error.trim().length() > 0)
            throw new Exception(error);

        return arrayList;
    }
}
