/*
 * Fetches a device's cash-sale history from a SOAP gateway and turns the reply into either an XML
 * string or a list of HistoryData records. getCashHistory builds a SOAP 1.2 envelope whose payload
 * is an entity-escaped de document, sets the inherited request fields and calls start(). parse
 * then runs three steps in order, and they share the hashMember map and the ihistoryrecords and
 * stXMLHistoryData fields. processHistoryData pulls the wm34Result text,
 * processHistoryDataResMessage walks the text returned by Constants.extractData into data
 * elements, and ValidateXmlResponseMessageHistoryData picks the error or wraps the result. The
 * outcome reaches the listener on the main thread, while processHistoryDataResMessageApp parses
 * the same inner document into objects instead.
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
import com.mivanor.wisepad.sdk.data.CashHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.HistoryData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class CashHistoryController extends NetworkManager
{
    public static final String log_tab = "CashHistoryController=>";
    /**
     * Keyed by element name. It holds TxMessage after the first parsing step, then de and ErrMsg
     * after the second; parse clears it between steps so keys from one step are not seen by the
     * next.
     */
    public HashMap<String, String> hashMember = new HashMap<String, String>();
    private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;
    /**
     * Number of mt1 records closed while parsing; when no ErrMsg appeared, zero here makes
     * validation report message code 20033.
     */
    int ihistoryrecords = 0;
    /**
     * Accumulates one <data> element per record, later wrapped in <de> by validation and in
     * <ResultElement> by parse.
     */
    String stXMLHistoryData = "";
    Context mContext = null;

    /**
     * Creates a new instance of the CashHistoryController class.
     */
    public CashHistoryController(final Context context, MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener) {
        super(context);
        this.mContext = context;
        this.mMswipeWisepadControllerResponseListener = mMswipeWisepadControllerResponseListener;
        // The request URL is read from AppPrefrences.getSOAPurl() once, at construction.
        mRequestUrl = AppPrefrences.getSOAPurl();
    }

    /**
     * Builds the SOAP request for cash history and starts it; the result is reported later through
     * parse. searchText must be non-null because its length is read, and an empty value leaves out
     * the t5 element.
     */
    public void getCashHistory(String deviceId, String devicePassword, String searchText,MSWisepadController.NETWORK_SOURCE networkSource) throws Exception
    {
        // Runs before the password is stored or any part of the request is built.
        Constants.validateNetworkSource(mContext, networkSource);
        // Stored globally, then read back from ApplicationData for the mt1 t3 field below.
        ApplicationData.mPassword = devicePassword;

        isPost = true;

        ////////////////////Metadata get/////////////////////
        StringBuilder strMetaData = new StringBuilder();
        // Inner metadata: t1 carries the IMEI, t2 and t3 are sent empty, and t4 holds the fixed
        // value Cash.
        strMetaData.append("<mt3>");

        strMetaData.append("<t1>");
        strMetaData.append(ApplicationData.mImei);
        strMetaData.append("</t1>");
        strMetaData.append("<t2>");
        strMetaData.append("</t2>");
        strMetaData.append("<t3>");
        strMetaData.append("</t3>");
        strMetaData.append("<t4>");
        strMetaData.append("Cash");
        strMetaData.append("</t4>");
        if (searchText.length() > 0)
        {
            strMetaData.append("<t5>");
            // htmlEncode keeps characters such as < or & in the search text from breaking the XML,
            // e.g. A&B becomes A&amp;B.
            strMetaData.append(TextUtils.htmlEncode(searchText));
            strMetaData.append("</t5>");
        }
    
        strMetaData.append("</mt3>");

        StringBuffer requestString = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        requestString.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
        requestString.append("<soap12:Body>");

        // The inner de document is written entity-escaped (&lt; &gt;), so it travels as the text
        // of p1 rather than as child elements of the SOAP body.
        requestString.append("<wm34 xmlns=\"MSWIPEGATEWAY\"><p1>&lt;de&gt;");

        requestString.append("&lt;mt1&gt;");
        // Each mt1 value goes separately through Constants.compressMetaData, while the whole mt3
        // block goes through Constants.compressData in mt2.
        requestString.append("&lt;t1&gt;" + Constants.compressMetaData(deviceId) + "&lt;/t1&gt;");
        requestString.append("&lt;t2&gt;" + Constants.compressMetaData(AppPrefrences.getWebserviceVersion()) + "&lt;/t2&gt;");
        requestString.append("&lt;t3&gt;" + Constants.compressMetaData(ApplicationData.mPassword) + "&lt;/t3&gt;");
        requestString.append("&lt;/mt1&gt;");

        requestString.append("&lt;mt2&gt;&lt;t1&gt;" + Constants.compressData(strMetaData.toString(), mContext) + "&lt;/t1&gt;&lt;/mt2&gt;");

        requestString.append("&lt;/de&gt;");

        requestString.append("</p1></wm34></soap12:Body></soap12:Envelope>");

        /** Specifying is soap request*/
        isSoap = true;
        // isPost, isSoap and mPostData are all set before start() is called.
        mPostData = requestString.toString();

        start();
    }

    /**
     * Runs the three parsing steps in order, each only if the previous one returned an empty
     * message, and always posts one CashHistoryDetailsResponseData to the listener. A non-empty
     * strErrorMessage from the network layer skips parsing and becomes the failure reason.
     */
    @Override
    public void parse(String responseData, String strErrorMessage, String method)
    {
        if (strErrorMessage.length() == 0)
        {
            try
            {
                // Cleared so a TxMessage left from an earlier response cannot be mistaken for this
                // one.
                hashMember.clear();
                strErrorMessage = processHistoryData(responseData);
                if (strErrorMessage.length() == 0)
                {
                    String stMResult = hashMember.get("TxMessage");
                    if (stMResult == null)
                    {
                        // No wm34Result text was extracted, so the reply is treated as a failure
                        // with message code 20005.
                        strErrorMessage = Constants.getString(mContext, 20005);
                    }
                    else
                    {
                        // Cleared again so validation sees only the de and ErrMsg entries from the
                        // second step.
                        hashMember.clear();
                        strErrorMessage = processHistoryDataResMessage(stMResult);
                        if (strErrorMessage.length() == 0)
                        {
                            strErrorMessage = ValidateXmlResponseMessageHistoryData(null);
                        }
                    }
                }
            } catch (Exception e)
            {
                // Any parsing exception becomes message code 20033 instead of propagating out of
                // parse.
                strErrorMessage = Constants.getString(mContext, 20033);
                e.printStackTrace();
            }
        }

        final CashHistoryDetailsResponseData cashHistoryDetailsResponseData = new CashHistoryDetailsResponseData();
        if (strErrorMessage.length() > 0)
        {
            cashHistoryDetailsResponseData.setResponseStatus(false);
            cashHistoryDetailsResponseData.setResponseFailureReason(strErrorMessage);
        } else
        {
            cashHistoryDetailsResponseData.setResponseStatus(true);
            // On success the result is the validated data, e.g.
            // <ResultElement><de><data>...</data></de></ResultElement>.
            cashHistoryDetailsResponseData.setCashHistoryResultData("<ResultElement>" + stXMLHistoryData + "</ResultElement>"
            );
        }

        // The listener runs on the context's main looper, after the process flags are reset there.
        new Handler(mContext.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                ApplicationData.mIsProcessStarted = false;

                ApplicationData.mProcessedEndTime = System.currentTimeMillis();


                // Called without a null check, so the constructor must receive a non-null
                // listener.
                mMswipeWisepadControllerResponseListener.onReponseData(cashHistoryDetailsResponseData);
            }
        });
    }

    /**
     * Chooses the outcome from hashMember and the record count. A missing de gives 20005, and an
     * empty ErrMsg also gives 20005. "record not found" in any case gives 20036, and any other
     * ErrMsg is returned as is. No ErrMsg and no records gives 20033; otherwise the data is
     * wrapped in <de> and the empty return means success.
     */
    public String ValidateXmlResponseMessageHistoryData(StringBuffer stResponse)
    {
        if (hashMember.get("de") == null)
        {
            return Constants.getString(mContext, 20005);
        }
        else
        {
            String strError = hashMember.get("ErrMsg");
            if (strError != null)
            {

                if (strError.length() == 0)
                {
                    return Constants.getString(mContext, 20005);
                } else if ((strError.equalsIgnoreCase("record not found")))
                {
                    strError = Constants.getString(mContext, 20036);
                }
                return strError;
            } else
            {
                if (ihistoryrecords == 0)
                {
                    return Constants.getString(mContext, 20033);
                }
                else
                {
                    stXMLHistoryData = "<de>" + stXMLHistoryData + "</de>";
                }
            }
        }
        return "";
    }

    /**
     * Scans the SOAP reply for the first wm34Result element and stops there. Text starting with
     * false, in any case, yields an error message; other text goes through Constants.extractData
     * and is stored under TxMessage. Returns an empty string when no error was found, including
     * when no wm34Result appears.
     */
    public String processHistoryData(String xmldata) throws Exception
    {
        XmlPullParser parser = Xml.newPullParser();

        try
        {
            parser.setInput(new StringReader(xmldata));
            int eventType = parser.getEventType();
            boolean done = false;
            String stElementName = "";
            String stErrorMessage = "";

            while (!done)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        stElementName = parser.getName().trim();
                        if ("wm34Result".equalsIgnoreCase(stElementName))
                        {
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT)
                            {
                                stElementName = parser.getText();
                            } else
                            {
                                stElementName = "";
                            }
                            // Copies the first five characters only when the text has at least
                            // five; shorter text leaves cx empty and takes the extraction branch.
                            StringBuffer cx = new StringBuffer();
                            for (int i = 0; i < 5; i++)
                            {
                                if (stElementName.length() >= 5)
                                    cx.append(stElementName.charAt(i));
                                else
                                    break;
                            }
                            // Index 6 skips "false" plus one separator character, e.g.
                            // false:Session expired gives Session expired.
                            if (cx.toString().equalsIgnoreCase("false"))
                                stErrorMessage = stElementName.substring(6);
                            else
                            {
                                try
                                {
                                    stElementName = Constants.extractData(stElementName, mContext);
                                    hashMember.put("TxMessage", (stElementName == null ? "" : stElementName));
                                } catch (Exception e)
                                {
                                    // A failure inside extraction is reported as message code
                                    // 20003 instead of being thrown, and TxMessage stays unset.
                                    stErrorMessage = Constants.getString(mContext, 20003);
                                }
                            }
                            stElementName = "";
                            // Ends the loop after the first wm34Result, so later elements are not
                            // examined.
                            done = true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        stElementName = "";
                        break;
                    case XmlPullParser.COMMENT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        done = true;
                        stElementName = "";
                        break;
                    case XmlPullParser.ENTITY_REF:
                        break;
                }
                // next() is not called once END_DOCUMENT is reached, because the loop exits on
                // that event.
                if (eventType != XmlPullParser.END_DOCUMENT)
                {
                    eventType = parser.next();
                }
            }
            return stErrorMessage;
        } catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        } catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Walks the extracted document, turning each mt1 record into a <data> element appended to
     * stXMLHistoryData and counted in ihistoryrecords. Fields are collected only inside de and
     * mt1, and collection stops for good once an ErrMsg is seen. That ErrMsg text, or an empty
     * string, is stored in hashMember for validation. Always returns an empty string; errors
     * surface through hashMember or as rethrown exceptions.
     */
    public String processHistoryDataResMessage(String xmldata) throws Exception
    {
        // Both accumulators are reset so results from an earlier response do not carry over.
        stXMLHistoryData = "";
        ihistoryrecords = 0;
        XmlPullParser parser = Xml.newPullParser();
        stXMLHistoryData = "";

        // Fields must come in this order, because istag points at the next expected name. A t2
        // seen before t1 is skipped, while a t1 after it still matches. t6 and t7 advance istag
        // but add no element.
        String stTagName[] = {"t1", "t2", "t3", "t4", "t5", "t6", "t7"};

        try
        {
            parser.setInput(new StringReader(xmldata));
            int eventType = XmlPullParser.START_DOCUMENT;

            String stElementName = "";
            String stErrorMessage = "";
            String stCurrentData = "";
            boolean done = false;
            boolean bfound = false;
            boolean binmt1 = false;
            boolean binde = false;
            int istag = 0;
            while (!done)
            {
                eventType = parser.next();
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        if ("de".equalsIgnoreCase(parser.getName().trim()))
                        {
                            // Marks that a de element was present; without this key, validation
                            // reports 20005.
                            hashMember.put("de", "");
                            binde = true;
                        } else if ("ErrMsg".equalsIgnoreCase(parser.getName().trim()))
                        {
                            stElementName = parser.getName().toString();
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT)
                            {
                                stErrorMessage = parser.getText();
                                hashMember.put(stElementName, (stErrorMessage == null ? "" : stErrorMessage));
                            } else if (eventType == XmlPullParser.END_TAG)
                            {
                                hashMember.put(stElementName, "");
                            }
                            // Once set, no further fields are collected and no more records are
                            // closed.
                            bfound = true;
                        } else if ("mt1".equalsIgnoreCase(parser.getName().trim()))
                        {
                            stElementName = parser.getName().toString();
                            // Starting a record clears stCurrentData; istag is reset only when a
                            // record closes.
                            stCurrentData = "";
                            binmt1 = true;
                        } else if ((binde && binmt1) && !bfound)
                        {
                            stElementName = parser.getName().toString();
                            if (istag < stTagName.length && stTagName[istag].equals(stElementName))
                            {
                                eventType = parser.next();
                                if (eventType == XmlPullParser.TEXT)
                                {
                                    // Field text is HTML-encoded before being wrapped, so the
                                    // built XML stays well-formed; a missing text node gives an
                                    // empty element.
                                    stErrorMessage = TextUtils.htmlEncode(parser.getText());
                                } else
                                {
                                    stErrorMessage = "";
                                }
                                // Position maps to element: t1 TrxDate, t2 TrxAmount, t3 TrxType,
                                // t4 MerchantInvoice, t5 VoucherNo. For example, t1=A and t2=100
                                // give
                                // <data><TrxDate>A</TrxDate><TrxAmount>100</TrxAmount></data>; if
                                // t1 is absent, t2 never matches and the record has no fields.
                                if (istag == 0)
                                {
                                    stCurrentData = stCurrentData + "<TrxDate>" + stErrorMessage + "</TrxDate>";
                                } else if (istag == 1)
                                {
                                    stCurrentData = stCurrentData + "<TrxAmount>" + stErrorMessage + "</TrxAmount>";
                                } else if (istag == 2)
                                {
                                    stCurrentData = stCurrentData + "<TrxType>" + stErrorMessage + "</TrxType>";
                                } else if (istag == 3)
                                {
                                    stCurrentData = stCurrentData + "<MerchantInvoice>" + stErrorMessage + "</MerchantInvoice>";
                                } else if (istag == 4)
                                {
                                    stCurrentData = stCurrentData + "<VoucherNo>" + stErrorMessage + "</VoucherNo>";
                                }
                                istag++;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:

                        if (!bfound)
                        {
                            if (binmt1 && "mt1".equalsIgnoreCase(parser.getName().trim()))
                            {
                                // A record counts on its closing tag even if none of its fields
                                // matched.
                                ihistoryrecords++;

                                stXMLHistoryData = stXMLHistoryData + "<data>" + stCurrentData + "</data>";
                                binmt1 = false;
                                stElementName = "";
                                istag = 0;
                            }
                        }
                        stElementName = "";
                        break;
                    case XmlPullParser.COMMENT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        done = true;
                        stElementName = "";
                        break;
                    case XmlPullParser.ENTITY_REF:
                        break;
                }
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        } catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        return "";
    }

    /**
     * Process history data response message app.
     *
     * @param xmldata the xmldata
     * @return the array list
     * @throws Exception the exception
     */
    public ArrayList<HistoryData> processHistoryDataResMessageApp(String xmldata) throws Exception
    {
        // Same walk as processHistoryDataResMessage, but fills one HistoryData per mt1 record with
        // raw, unencoded text. After parsing it throws an Exception carrying the ErrMsg text, and
        // an ErrMsg with no text throws "Invalid response from server.". It adds to
        // ihistoryrecords without resetting it and puts de and ErrMsg into hashMember without
        // clearing it.
        ArrayList<HistoryData> cashSaleHistoryDataDetailsArray = new ArrayList<HistoryData>();

        XmlPullParser parser = Xml.newPullParser();

        String stTagName[] = {"t1", "t2", "t3", "t4", "t5", "t6", "t7"};

        String stErrorMessage = "";

        try
        {
            parser.setInput(new StringReader(xmldata));
            int eventType = XmlPullParser.START_DOCUMENT;

            String stElementName = "";
            boolean done = false;
            boolean bfound = false;
            boolean binmt1 = false;
            boolean binde = false;
            int istag = 0;

            HistoryData dsHistoryData = null;

            while (!done)
            {
                eventType = parser.next();
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        if ("de".equalsIgnoreCase(parser.getName().trim()))
                        {
                            hashMember.put("de", "");
                            binde = true;
                        } else if ("ErrMsg".equalsIgnoreCase(parser.getName().trim()))
                        {
                            stElementName = parser.getName().toString();
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT)
                            {
                                stErrorMessage = parser.getText();
                                hashMember.put(stElementName, (stErrorMessage == null ? "" : stErrorMessage));
                            } else if (eventType == XmlPullParser.END_TAG)
                            {
                                stErrorMessage = "Invalid response from server.";
                                hashMember.put(stElementName, "");
                            }
                            bfound = true;
                        } else if ("mt1".equalsIgnoreCase(parser.getName().trim()))
                        {
                            stElementName = parser.getName().toString();
                            // A fresh HistoryData per record; fields are written only while binmt1
                            // is true, which happens only after this assignment.
                            dsHistoryData = new HistoryData();
                            binmt1 = true;
                        } else if ((binde && binmt1) && !bfound)
                        {
                            stElementName = parser.getName().toString();
                            if (istag < stTagName.length && stTagName[istag].equals(stElementName))
                            {
                                eventType = parser.next();
                                String stTagValue = "";
                                if (eventType == XmlPullParser.TEXT)
                                {
                                    // Taken as is, without the htmlEncode used by the
                                    // string-building parser.
                                    stTagValue = parser.getText();
                                }
                                if (istag == 0)
                                {
                                    dsHistoryData.trxDate = stTagValue;
                                } else if (istag == 1)
                                {
                                    dsHistoryData.trxAmount = stTagValue;
                                } else if (istag == 2)
                                {
                                    dsHistoryData.trxType = stTagValue;
                                } else if (istag == 3)
                                {
                                    dsHistoryData.merchantInvoce = stTagValue;
                                } else if (istag == 4)
                                {
                                    dsHistoryData.voucherSale = stTagValue;
                                }
                                istag++;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:

                        if (!bfound)
                        {
                            if (binmt1 && "mt1".equalsIgnoreCase(parser.getName().trim()))
                            {
                                ihistoryrecords++;
                                // The record is added when mt1 closes, even if no fields were
                                // filled.
                                cashSaleHistoryDataDetailsArray.add(dsHistoryData);
                                binmt1 = false;
                                stElementName = "";
                                istag = 0;
                                dsHistoryData = null;
                            }
                        }
                        stElementName = "";
                        break;
                    case XmlPullParser.COMMENT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        done = true;
                        stElementName = "";
                        break;
                    case XmlPullParser.ENTITY_REF:
                        break;
                }
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        } catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }

        // Checked only after the whole document is parsed; records collected before the ErrMsg are
        // dropped along with the list when this throws.
        if (stErrorMessage.trim().length() > 0)
        {
            throw new Exception(stErrorMessage);
        }
        return cashSaleHistoryDataDetailsArray;
    }
}
