package com.mivanor.wisepad.sdk.manager.cardsale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkWebSocketManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.AutoReversalResponseData;
import com.mivanor.wisepad.sdk.data.CardSaleProcessData;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.InvoiceTrxData;
import com.mivanor.wisepad.sdk.data.LastTransactionResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.exceptions.CardSaleException;
import com.mivanor.wisepad.sdk.exceptions.DataDecryptionException;
import com.mivanor.wisepad.sdk.exceptions.InvalidRequestException;
import com.mivanor.wisepad.sdk.exceptions.InvalidResponseException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * Extends the network manager so that processNetworkRequest sends the envelope and the reply is
 * handled by the overridden parse. The amount fields, hashMember, cardSaleResponseData,
 * isEmvSwiper and mVERIFY_TRX are instance state that each process call overwrites and parse reads
 * later, so a reply is always interpreted with whatever the latest process call on this instance
 * left behind.
 */
public class CardSaleController extends NetworkWebSocketManager {
    /**
     * Name of the row element of the extracted reply; processCreditSalesResMessage counts its
     * nesting so that only content inside the first such element is recorded into hashMember.
     */
    public static final String XML_ROW_TAG = "zz";
    /**
     * Key the parser puts into hashMember with an empty value when the row element opens; both
     * validators treat its absence as a reply without a document. It has the same value as
     * XML_ROW_TAG.
     */
    public static final String XML_DOCUMENT_TAG = "zz";
    /**
     * Receives every final result through onReponseData; each process method refuses to start
     * while it is null, because the delivery code calls it without a null check.
     */
    private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;
    private Context mContext = null;
    /**
     * One result object per controller, filled in stages: parse sets card and server fields, the
     * verification handlers and the auto-reversal path overwrite parts of it, and
     * sendResponseResultsDataNotification adds the final TSI, TVR and certificate before delivery.
     */
    private CardSaleResponseData cardSaleResponseData = new CardSaleResponseData();
    /**
     * Flat map from element name to text built from the reply. processCardSaleXmlResponse first
     * stores the extracted XML under TxMessage; parse then clears the map and
     * processCreditSalesResMessage refills it, so a tag name that appears twice keeps the later
     * text.
     */
    private HashMap<String, String> hashMember = new HashMap<String, String>();
    /**
     * Amounts are strings with two decimals in Locale.US form; mTotalAmount is the total sent on
     * the wire, the value saved for the duplicate check, and the amount parse copies into the
     * result.
     */
    private String mTotalAmount = "0.00";
    private String mAmount = "0.00";
    /**
     * Sent as the tip element; in convenience mode calculateTotalAmt replaces it with fee plus
     * service tax.
     */
    private String mTipAmount = "0.00";
    private String mSaleCashAmount = "0.00";
    /**
     * Receipt element name in a swipe reply; its children go into mReceiptData and
     * mStrReciptXMLData instead of hashMember.
     */
    public static final String XML_IGNORE_MCR_RECEIPTTAG = "l";
    /**
     * Receipt element name in a chip reply, used the same way as the swipe one.
     */
    public static final String XML_IGNORE_EMV_RECEIPTTAG = "p";
    /**
     * Selects the reply layout: parse reads different letter tags, and
     * processCreditSalesResMessage a different receipt element, depending on whether the last
     * request came from a chip path (true) or a swipe path (false).
     */
    public boolean isEmvSwiper = true;
    /**
     * Decides which handler the observer runs when a verification or reversal answer arrives;
     * parse sets the network-interrupted mode before verifying, processCardSaleVerification sets
     * the incomplete mode, and the reversal receiver sets the reversal mode.
     */
    private VERIFY_TRX mVERIFY_TRX = VERIFY_TRX.NETWORK_INTERUPTED_TRX;
    /**
     * Holds what verifyTrxByOrderId and processOriginalCardSale need later: the network source for
     * the APP and APK_KIT status lookup, and, after processCardSaleVerification, every sale
     * argument needed for a replay.
     */
    private CardSaleProcessData mCardSaleProcessData = null;
    /**
     * Created fresh when a receipt element opens and filled from its children; parse attaches it
     * to the result even when it is still null or left over from an earlier reply.
     */
    public ReceiptData mReceiptData = null;
    private boolean mIsPreAuthSale = false;
    /**
     * App name given by the ForApps and Extended calls; a swipe reply whose app name matches the
     * one special value checked in parse is read with a different tag layout.
     */
    private String mAppTypeName = "";
    /**
     * True when the chip reader waits for an online result: parse then broadcasts the script
     * instead of delivering at once, and both receivers are registered and unregistered only while
     * it is true.
     */
    private boolean mIsTrxOnlineMode = true;
    private String mClientId = "";
    /**
     * Receipt children re-serialised as a ReceiptData element; reset when a receipt element opens
     * and copied into the result by parse.
     */
    public String mStrReciptXMLData="";

    /**
     * Both registrations check mIsTrxOnlineMode, which is why the flag is assigned before they
     * run; registering here means the receivers exist before any sale is sent.
     */
    public CardSaleController(Context context, MSWisepadControllerResponseListener mswipeWisepadControllerResponseListener, boolean isTrxOnlineMode) {
        super(context);
        this.mContext = context;
        mMswipeWisepadControllerResponseListener = mswipeWisepadControllerResponseListener;
        mIsTrxOnlineMode = isTrxOnlineMode;
        registerForsendResponseResultsDataNotification();
        registerForonProcessAutoReversalCardSaleNotification();
    }

    /**
     * Builds and sends a swipe sale or pre-auth from the card data cached in ApplicationData.
     * Argument checks run before the try block, so their exceptions reach the caller unchanged;
     * inside the try a repeated request throws error 108, and any other failure, such as a
     * non-numeric amount, becomes a DataDecryptionException numbered 104 carrying the stack trace.
     * String arguments must be non-null, since length() is called on password, reference id,
     * receipt number, tip and security code.
     */
    public void processCardSaleOnlineMCR(String mReferenceId, String password, String receiptNo, String amount,
            String tipAmount, String mobileNo, String email, String notes, Boolean isTipEnabled,
            Boolean isReceiptEnabled,String amexSecurityCode, double conveniencefeePercentage,
            double serviceTaxPercentage,boolean isPreAuth,boolean isSaleWithCash,String saleCashAmount,
            boolean isEmiSale,String emiPeriod,String emiBankCode, String fieldAq, String fieldAd, String fieldAe, String fieldAf,
            String fieldAg, String fieldAh, String fieldAi, String fieldAj, String fieldAk, String fieldAl, String fieldAm,
            MSWisepadController.NETWORK_SOURCE mSource
    ) throws Exception {

        // Password, reference id, receipt number (only when receipts are enabled) and listener are
        // checked in that order, so an empty password is reported first even when other checks
        // would also fail.
        if (password.length() == 0) {
            throw new InvalidRequestException(Constants.getString(mContext, 20007), 106, Constants.getString(mContext, 20001));
        }
        if (mReferenceId.length() == 0) {
            throw new InvalidRequestException(Constants.getString(mContext, 20014), 107, Constants.getString(mContext, 20001));
        }

        if (isReceiptEnabled && receiptNo.length() == 0) {
            throw new CardSaleException(Constants.getString(mContext, 20013), 101, Constants.getString(mContext, 20012));
        }

        if (mMswipeWisepadControllerResponseListener == null) {
            throw new InvalidRequestException(Constants.getString(mContext, 20002), 101, Constants.getString(mContext, 20001));
        }

        // Runs outside the try block, so whatever it throws is passed to the caller without
        // wrapping.
        Constants.validateNetworkSource(mContext, mSource);
        try {
            // The tip falls back to 0.00 when blank because calculateTotalAmt parses it as a
            // number.
            mAmount = amount;
            mTotalAmount = "0.00";
            mTipAmount = "0.00";
            mTipAmount = tipAmount;
            if(tipAmount.length()==0)
            	mTipAmount = "0.00";
            
            mSaleCashAmount = saleCashAmount;
            
            // The total must be computed before the duplicate check, which compares the total
            // rather than the entered amount.
            boolean isConvenienceEnable = checkConvenienceEnable(conveniencefeePercentage,serviceTaxPercentage,isPreAuth,isSaleWithCash, isTipEnabled);
            calculateTotalAmt(isConvenienceEnable,conveniencefeePercentage,serviceTaxPercentage);

            // Rejects a request whose total, last four digits and KSN all equal the values saved
            // after the previous request; e.g. a second 110.00 on a card ending 1234 with an
            // unchanged KSN throws 108. Those values are saved only after a request is handed to
            // the network layer.
            if (AppPrefrences.getLastTrxAmount().trim().equalsIgnoreCase(mTotalAmount.trim())
                    && AppPrefrences.getLastTrxCardLastFourDigits().trim().equalsIgnoreCase(ApplicationData.getLast4Digits().toString())
                    && AppPrefrences.getLastTrxKSN().trim().equalsIgnoreCase(ApplicationData.mKsn))
                throw new InvalidRequestException(Constants.getString(mContext, 20008), 108, Constants.getString(mContext, 20001));

            // With a security code the last-digits element carries it after a pipe, e.g. 4321 and
            // 123 become 4321|123. In that case no convenience fee is added: the total reverts to
            // the entered amount, the tip to 0.00, and the fee flag element sent is T instead of
            // C.
            String mCardLastDigits = ApplicationData.getLast4Digits();
            String anTagAvailable = "<an>C</an>";
            if(amexSecurityCode.length()>0)
            {
            	mCardLastDigits = mCardLastDigits+"|"+amexSecurityCode;	
            	if(isConvenienceEnable){
            		mTotalAmount = amount;
            		mTipAmount = "0.00";
            	}
            	anTagAvailable = "<an>T</an>";
            }
            
           
            
            // KSN and encrypted track data each get the second serial and block appended after a
            // pipe when those are present; otherwise only the first value is sent.
            String strKsn = ApplicationData.mKsn;
            if(ApplicationData.mEPBKsn!=null && ApplicationData.mEPBKsn.length()>0)
            	strKsn = strKsn+"|"+ApplicationData.mEPBKsn;

            String mEncryptTrackData = ApplicationData.mEncTrackData;
            if(ApplicationData.mEPB!=null && ApplicationData.mEPB.length()>0)
            mEncryptTrackData = mEncryptTrackData+"|"+ApplicationData.mEPB;

            // Credentials are stored statically so that verifyTrxByOrderId and
            // processOriginalCardSale can reuse them later without the caller.
            ApplicationData.mPassword = password;
            ApplicationData.mReferenceId = mReferenceId;
            // Marks the pending reply as swipe layout before sending, since parse and the receipt
            // parser rely on this flag.
            isEmvSwiper = false;
            StringBuilder msgBuilder = new StringBuilder();
            msgBuilder.append("<zz><a>"+ApplicationData.mImei+"</a>");
            msgBuilder.append("<b>"+strKsn+"</b>");
            msgBuilder.append("<c>"+receiptNo+"</c>");
            // The card holder name goes inside CDATA and mobile, email and notes are HTML-encoded;
            // every other value is inserted as it is.
            msgBuilder.append("<d><![CDATA["+ApplicationData.getCardHolderName()+"]]></d>");
            msgBuilder.append("<e>"+mCardLastDigits+"</e>");
            msgBuilder.append("<f>"+ApplicationData.getExpiryDate()+"</f>");
            msgBuilder.append("<g>"+ApplicationData.mPaddingInfo+"</g>");
            msgBuilder.append("<h>"+mEncryptTrackData+"</h>");
            msgBuilder.append("<i>"+mTotalAmount+"</i>");
            msgBuilder.append("<j>"+escapeXmlText(mobileNo)+"</j>");
            msgBuilder.append("<k>"+escapeXmlText(email)+"</k>");
            msgBuilder.append("<l>"+escapeXmlText(notes)+"</l>");
            msgBuilder.append("<m>"+ApplicationData.getFirst4Digit()+"</m>");	//first 4 digits
            msgBuilder.append("<n>"+mAmount+"</n>");
            msgBuilder.append("<o>"+mTipAmount+"</o>");
            msgBuilder.append("<p></p>");
            msgBuilder.append("<q></q>");
            msgBuilder.append("<r>N</r>");
            // Cash-back elements appear only for a sale with cash: a non-zero cash amount is sent
            // with Y, zero sends an empty amount with N. A non-numeric cash amount throws here and
            // is wrapped as error 104.
            if(isSaleWithCash)
            {
            	if(Double.parseDouble(saleCashAmount)!=0)
            	msgBuilder.append("<s>"+saleCashAmount+"</s><t>Y</t>");
            	else
            	msgBuilder.append("<s></s><t>N</t>");
            } 
            msgBuilder.append("<aa>"+ApplicationData.getIsICCARD_ReadISDefective_AllowFallBack()+"</aa>");
            
            // EMI period and bank code are sent only for an EMI sale.
            if(isEmiSale)
            {
            	msgBuilder.append("<z>"+emiPeriod+"</z>");
            	msgBuilder.append("<ac>"+emiBankCode+"</ac>");
            }
            // The caller's extra fields are left out for a pre-auth; aq is also left out when
            // empty, which is how the empty strings passed by processOriginalCardSale suppress it.
            if(!isPreAuth) {
                msgBuilder.append("<ad>"+fieldAd+"</ad>");
                msgBuilder.append("<ae>"+fieldAe+"</ae>");
                msgBuilder.append("<af>"+fieldAf+"</af>");
                msgBuilder.append("<ag>"+fieldAg+"</ag>");
                msgBuilder.append("<ah>"+fieldAh+"</ah>");
                msgBuilder.append("<ai>"+fieldAi+"</ai>");
                msgBuilder.append("<aj>"+fieldAj+"</aj>");
                msgBuilder.append("<ak>"+fieldAk+"</ak>");
                msgBuilder.append("<al>"+fieldAl+"</al>");
                msgBuilder.append("<am>"+fieldAm+"</am>");
                if(fieldAq.length()>0){
                    msgBuilder.append("<aq>"+fieldAq+"</aq>");
                }
            }
            msgBuilder.append("<ar>"+ApplicationData.getIsUserPinBypass()+"</ar>");

            // The fee flag element is sent only in convenience mode, carrying C or T as chosen
            // above.
            if(isConvenienceEnable) {
                msgBuilder.append(anTagAvailable);
            }
            msgBuilder.append("<aw></aw>");
            msgBuilder.append("</zz>");

            String mXmlRequestData = msgBuilder.toString();

            // The envelope's act attribute selects the request kind: wm54 for a pre-auth,
            // otherwise wm7.
            String actTag = "wm7";
            if(isPreAuth){
                actTag = "wm54";
            }

            StringBuffer stringBuffer = new StringBuffer();

            stringBuffer.append("<d act=\""+actTag+"\">");
            stringBuffer.append("<a>");
            // Reference id, web service version and password each go through compressMetaData,
            // while the whole inner XML goes through compressData.
            stringBuffer.append("<b>"+Constants.compressMetaData(mReferenceId)+"</b>");
            stringBuffer.append("<c>"+Constants.compressMetaData(AppPrefrences.getWebserviceVersion())+"</c>");
            stringBuffer.append("<d>"+Constants.compressMetaData(ApplicationData.mPassword)+"</d>");
            stringBuffer.append("</a>");
            stringBuffer.append("<b><c>"+Constants.compressData(mXmlRequestData, mContext)+"</c></b>");
            stringBuffer.append("</d>");

            // Saving amount, digits and KSN after the hand-off means a request that failed while
            // being built does not block the next attempt as a duplicate.
            super.processNetworkRequest(stringBuffer.toString());

            AppPrefrences.setLastTrxAmount(mTotalAmount);
            AppPrefrences.setLastTrxCardLastFourDigits(ApplicationData.getLast4Digits());
            AppPrefrences.setLastTrxKSN(ApplicationData.mKsn);

            //save cardsale process data
            if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.SDK) {

            } else if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APP || ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APK_KIT) {
                // For APP and APK_KIT integrations the network source is kept because
                // verifyTrxByOrderId passes it to the last-status lookup; for SDK nothing is
                // stored here.
                mCardSaleProcessData = new CardSaleProcessData();
                mCardSaleProcessData.setNetworkSource(mSource);
            }

        } catch (InvalidRequestException e){
            // A duplicate-request error is re-raised with the same message, number and code so
            // that it is not turned into the generic 104 below.
            throw new InvalidRequestException(e.getLocalizedMessage(),e.getErrorNo(),e.getErrorCode());
        }
        catch (Exception e) {
            e.printStackTrace();

            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);

            DataDecryptionException exception = new DataDecryptionException(Constants.getString(mContext, 20004), 104, Constants.getString(mContext, 20012));
            exception.setExceptionStackStrace(writer.toString());
            throw exception;
        }
    }

    /**
     * Sends a swipe request whose inner XML the caller has already built; the controller adds the
     * envelope, the duplicate check and the bookkeeping. The total is taken as given, so
     * calculateTotalAmt and the field builders are bypassed, and appName and the online flag
     * replace the values given at construction.
     */
    public void processCardSaleOnlineForAppsMCR(String mReferenceId, String password, String appName, boolean isTrxOnlineMode,
                                                String xmlRequestData, String mtotalAmount,
                                                boolean isPreAuth, MSWisepadController.NETWORK_SOURCE mSource) throws Exception {

        // These assignments run before the argument checks, so even a rejected call changes the
        // app name, the online flag and the stored credentials.
        mAppTypeName = appName;
        mIsTrxOnlineMode = isTrxOnlineMode;
        ApplicationData.mPassword = password;
        ApplicationData.mReferenceId = mReferenceId;

        if (password.length() == 0) {
            throw new InvalidRequestException(Constants.getString(mContext, 20007), 106, Constants.getString(mContext, 20001));
        }
        if (mReferenceId.length() == 0) {
            throw new InvalidRequestException(Constants.getString(mContext, 20014), 107, Constants.getString(mContext, 20001));
        }
        if (mMswipeWisepadControllerResponseListener == null) {
            throw new InvalidRequestException(Constants.getString(mContext, 20002), 101, Constants.getString(mContext, 20001));
        }

        Constants.validateNetworkSource(mContext, mSource);
        try {
            mTotalAmount = mtotalAmount;
            // The caller's total is compared exactly as a string, so 110 and 110.00 count as
            // different totals here.
            if (AppPrefrences.getLastTrxAmount().trim().equalsIgnoreCase(mTotalAmount.trim())
                    && AppPrefrences.getLastTrxCardLastFourDigits().trim().equalsIgnoreCase(ApplicationData.getLast4Digits().toString())
                    && AppPrefrences.getLastTrxKSN().trim().equalsIgnoreCase(ApplicationData.mKsn))
                throw new InvalidRequestException(Constants.getString(mContext, 20008), 108, Constants.getString(mContext, 20001));

            isEmvSwiper = false;

            String actTag = "wm7";
            if(isPreAuth){
                actTag = "wm54";
            }

            StringBuffer stringBuffer = new StringBuffer();

            stringBuffer.append("<d act=\""+actTag+"\">");
            stringBuffer.append("<a>");
            stringBuffer.append("<b>"+Constants.compressMetaData(mReferenceId)+"</b>");
            stringBuffer.append("<c>"+Constants.compressMetaData(AppPrefrences.getWebserviceVersion())+"</c>");
            stringBuffer.append("<d>"+Constants.compressMetaData(password)+"</d>");
            stringBuffer.append("</a>");
            // The caller's inner XML is compressed as received; nothing in it is escaped or
            // rebuilt here.
            stringBuffer.append("<b><c>"+Constants.compressData(xmlRequestData, mContext)+"</c></b>");
            stringBuffer.append("</d>");

            super.processNetworkRequest(stringBuffer.toString());

            AppPrefrences.setLastTrxAmount(mTotalAmount);
            AppPrefrences.setLastTrxCardLastFourDigits(ApplicationData.getLast4Digits());
            AppPrefrences.setLastTrxKSN(ApplicationData.mKsn);

            //save cardsale process data
            if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.SDK) {

            } else if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APP || ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APK_KIT) {
                mCardSaleProcessData = new CardSaleProcessData();
                mCardSaleProcessData.setNetworkSource(mSource);
            }

        } catch (InvalidRequestException e){
            throw new InvalidRequestException(e.getLocalizedMessage(),e.getErrorNo(),e.getErrorCode());
        }
        catch (Exception e) {
            e.printStackTrace();

            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);

            DataDecryptionException exception = new DataDecryptionException(Constants.getString(mContext, 20004), 104, Constants.getString(mContext, 20012));
            exception.setExceptionStackStrace(writer.toString());
            throw exception;
        }
    }

    /**
     * Builds and sends a chip sale or pre-auth from the EMV values cached in ApplicationData. The
     * flow mirrors the swipe builder, but the inner elements use a different letter layout and the
     * envelope also carries the reader's TLV block without compression.
     */
    public void processCardSaleOnlineEMV(String mReferenceId, String password, String receiptNo, String amount,
                                         String tipAmount, String mobileNo, String email, String notes, Boolean isTipEnabled, Boolean isReceiptEnabled,
                                         double conveniencefeePercentage,
                                         double serviceTaxPercentage,boolean isPreAuth,boolean isSaleWithCash,String saleCashAmount,
                                         boolean isEmiSale,String emiPeriod,String emiBankCode,
                                         String fieldAr,String fieldAe,String fieldAf,String fieldAg,
                                         String fieldAh,String fieldAi,String fieldAj,String fieldAk,
                                         String fieldAl,String fieldAm ,String fieldAn,
                                         MSWisepadController.NETWORK_SOURCE mSource) throws Exception {

        if (password.length() == 0) {
            throw new InvalidRequestException(Constants.getString(mContext, 20007), 106, Constants.getString(mContext, 20001));
        }
        if (mReferenceId.length() == 0) {
            throw new InvalidRequestException(Constants.getString(mContext, 20014), 107, Constants.getString(mContext, 20001));
        }

        if (isReceiptEnabled && receiptNo.length() == 0) {
            throw new CardSaleException(Constants.getString(mContext, 20013), 101, Constants.getString(mContext, 20012));
        }

        if (mMswipeWisepadControllerResponseListener == null) {
            throw new InvalidRequestException(Constants.getString(mContext, 20002), 101, Constants.getString(mContext, 20001));
        }

        Constants.validateNetworkSource(mContext, mSource);
        try {
            mAmount = amount;
            mTotalAmount = "0.00";
            mTipAmount = "0.00";
            mTipAmount = tipAmount;
            if(tipAmount.length()==0)
            	mTipAmount = "0.00";
            
            mSaleCashAmount = saleCashAmount;
            
            // Same total and duplicate rules as the swipe builder; the fee arithmetic is in
            // calculateTotalAmt.
            boolean isConvenienceEnable = checkConvenienceEnable(conveniencefeePercentage,serviceTaxPercentage,isPreAuth,isSaleWithCash, isTipEnabled);
            calculateTotalAmt(isConvenienceEnable,conveniencefeePercentage,serviceTaxPercentage);

            if (AppPrefrences.getLastTrxAmount().trim().equalsIgnoreCase(mTotalAmount.trim())
                    && AppPrefrences.getLastTrxCardLastFourDigits().trim().equalsIgnoreCase(ApplicationData.getLast4Digits().toString())
                    && AppPrefrences.getLastTrxKSN().trim().equalsIgnoreCase(ApplicationData.mKsn))
                throw new InvalidRequestException(Constants.getString(mContext, 20008), 108, Constants.getString(mContext, 20001));

            // Here the first four digits decide the fee handling: a prefix of 34 or 37 reverts the
            // total to the entered amount with a 0.00 tip and switches the fee flag to T, the same
            // effect a security code has in the swipe builder.
            String mCardLastDigits = ApplicationData.getFirst4Digit();
            String anTagAvailable = "<ao>C</ao>";
            if(mCardLastDigits.startsWith("34") || mCardLastDigits.startsWith("37"))
            {
            	if(isConvenienceEnable){
            		mTotalAmount = amount;
            		mTipAmount = "0.00";
            	}
            	anTagAvailable = "<ao>T</ao>";
            }
            
            ApplicationData.mPassword = password;
            ApplicationData.mReferenceId = mReferenceId;
            // Set before sending so parse reads the chip layout and the chip receipt element.
            isEmvSwiper = true;
            StringBuilder msgBuilder = new StringBuilder();
            msgBuilder.append("<zz><a>"+ApplicationData.mImei+"</a>");
            // Receipt number, name and digits are inserted without escaping, and in this layout
            // the holder name has no CDATA wrapper.
            msgBuilder.append("<b>"+receiptNo+"</b>");
            msgBuilder.append("<c>"+ApplicationData.getCardHolderName()+"</c>"); //cardholder name
            msgBuilder.append("<d>"+ApplicationData.getLast4Digits()+"</d>"); //last 4 digits
            msgBuilder.append("<e>"+ApplicationData.getExpiryDate()+"</e>");
            msgBuilder.append("<f>"+mTotalAmount+"</f>");
            msgBuilder.append("<g>"+escapeXmlText(mobileNo)+"</g>");
            msgBuilder.append("<h>"+escapeXmlText(email)+"</h>");
            msgBuilder.append("<i>"+escapeXmlText(notes)+"</i>");
            msgBuilder.append("<j>"+mCardLastDigits+"</j>"); //first 4 digits
            // Sends the amount argument itself; it equals mAmount at this point.
            msgBuilder.append("<k>"+amount+"</k>");
            msgBuilder.append("<l>"+mTipAmount+"</l>");
            msgBuilder.append("<m>"+ApplicationData.getAppIdentifier()+"</m>"); //Aid
            msgBuilder.append("<n>"+ApplicationData.getCertif()+"</n>"); //certif
            msgBuilder.append("<o>"+ApplicationData.getApplicationName()+"</o>");
            msgBuilder.append("<p>"+ApplicationData.getTVR()+"</p>");
            msgBuilder.append("<q>"+ApplicationData.getTSI()+"</q>");
           
            msgBuilder.append("<r></r>");
            msgBuilder.append("<s></s>");
            msgBuilder.append("<t>N</t>");
            
            // Cash-back uses u and v in this layout, with the same Y and N rule as the swipe
            // builder.
            if(isSaleWithCash){
            	if(Double.parseDouble(saleCashAmount)!=0)
            	msgBuilder.append("<u>"+saleCashAmount+"</u><v>Y</v>");
            	else
            	msgBuilder.append("<u></u><v>N</v>");
            }
            
           
            // EMI period and bank code use ab and ad in this layout.
            if(isEmiSale)
            {
            	msgBuilder.append("<ab>"+emiPeriod+"</ab>");
            	msgBuilder.append("<ad>"+emiBankCode+"</ad>");
            }
            
            // Same extra-field rule as the swipe builder, with ar as the optional element.
            if(!isPreAuth) {
                msgBuilder.append("<ae>"+fieldAe+"</ae>");
                msgBuilder.append("<af>"+fieldAf+"</af>");
                msgBuilder.append("<ag>"+fieldAg+"</ag>");
                msgBuilder.append("<ah>"+fieldAh+"</ah>");
                msgBuilder.append("<ai>"+fieldAi+"</ai>");
                msgBuilder.append("<aj>"+fieldAj+"</aj>");
                msgBuilder.append("<ak>"+fieldAk+"</ak>");
                msgBuilder.append("<al>"+fieldAl+"</al>");
                msgBuilder.append("<am>"+fieldAm+"</am>");
                msgBuilder.append("<an>"+fieldAn+"</an>");
                if(fieldAr.length()>0){
                msgBuilder.append("<ar>" + fieldAr + "</ar>");
                }
            }


            // The PIN bypass flag goes in the as element, and the fee flag, when sent, is an ao
            // element.
            msgBuilder.append("<as>"+ApplicationData.getIsUserPinBypass()+"</as>");

            if(isConvenienceEnable){
                msgBuilder.append(anTagAvailable);
            }
            msgBuilder.append("<ax></ax>");
            msgBuilder.append("</zz>");

            // Chip requests use act wm8, or wm55 for a pre-auth. mIsPreAuthSale is set only on the
            // chip paths and is copied into every result by parse.
            String actTag = "wm8";
            if(isPreAuth)
                actTag = "wm55";
            mIsPreAuthSale = isPreAuth;


            StringBuffer stringBuffer = new StringBuffer();

            stringBuffer.append("<d act=\""+actTag+"\">");
            stringBuffer.append("<a>");
            stringBuffer.append("<b>"+Constants.compressMetaData(mReferenceId)+"</b>");
            stringBuffer.append("<c>"+Constants.compressMetaData(AppPrefrences.getWebserviceVersion())+"</c>");
            stringBuffer.append("<d>"+Constants.compressMetaData(ApplicationData.mPassword)+"</d>");
            stringBuffer.append("</a>");
            stringBuffer.append("<b>");
            stringBuffer.append("<c>"+Constants.compressData(msgBuilder.toString(), mContext)+"</c>");
            stringBuffer.append("<d>");
            // The reader's TLV block is appended raw inside the inner d element, outside
            // compressData.
            stringBuffer.append(ApplicationData.mTlvDataCoAndC3);
            stringBuffer.append("</d>");
            stringBuffer.append("</b>");
            stringBuffer.append("</d>");

            super.processNetworkRequest(stringBuffer.toString());

            AppPrefrences.setLastTrxAmount(mTotalAmount);
            AppPrefrences.setLastTrxCardLastFourDigits(ApplicationData.getLast4Digits());
            AppPrefrences.setLastTrxKSN(ApplicationData.mKsn);

            //save cardsale process data
            if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.SDK) {

            } else if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APP || ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APK_KIT) {
                mCardSaleProcessData = new CardSaleProcessData();
                mCardSaleProcessData.setNetworkSource(mSource);
            }

        } catch (InvalidRequestException e){
            throw new InvalidRequestException(e.getLocalizedMessage(),e.getErrorNo(),e.getErrorCode());
        }
        catch (Exception e) {
            e.printStackTrace();

            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);

            DataDecryptionException exception = new DataDecryptionException(Constants.getString(mContext, 20004), 104, Constants.getString(mContext, 20012));
            exception.setExceptionStackStrace(writer.toString());
            throw exception;
        }
    }

    /**
     * Chip counterpart of processCardSaleOnlineForAppsMCR: the caller supplies the inner XML and
     * total, and the controller adds the envelope, the raw TLV block and the bookkeeping. It sets
     * isEmvSwiper and mIsPreAuthSale so parse reads the chip layout.
     */
    public void processCardSaleOnlineForAppsEMV(String mReferenceId, String password, String appName, boolean isTrxOnlineMode,
                                                String xmlRequestData, String mtotalAmount, boolean isPreAuth,
                                                MSWisepadController.NETWORK_SOURCE mSource) throws Exception {

        // As in the swipe variant, these assignments happen before validation and stay even when
        // the call is rejected.
        mAppTypeName = appName;
        mIsTrxOnlineMode = isTrxOnlineMode;
        ApplicationData.mPassword = password;
        ApplicationData.mReferenceId = mReferenceId;

        if (password.length() == 0) {
            throw new InvalidRequestException(Constants.getString(mContext, 20007), 106, Constants.getString(mContext, 20001));
        }
        if (mReferenceId.length() == 0) {
            throw new InvalidRequestException(Constants.getString(mContext, 20014), 107, Constants.getString(mContext, 20001));
        }
        if (mMswipeWisepadControllerResponseListener == null) {
            throw new InvalidRequestException(Constants.getString(mContext, 20002), 101, Constants.getString(mContext, 20001));
        }

        Constants.validateNetworkSource(mContext, mSource);
        try {
            mTotalAmount = mtotalAmount;
            if (AppPrefrences.getLastTrxAmount().trim().equalsIgnoreCase(mTotalAmount.trim())
                    && AppPrefrences.getLastTrxCardLastFourDigits().trim().equalsIgnoreCase(ApplicationData.getLast4Digits().toString())
                    && AppPrefrences.getLastTrxKSN().trim().equalsIgnoreCase(ApplicationData.mKsn))
                throw new InvalidRequestException(Constants.getString(mContext, 20008), 108, Constants.getString(mContext, 20001));

            isEmvSwiper = true;

            String actTag = "wm8";
            if(isPreAuth)
                actTag = "wm55";
            mIsPreAuthSale = isPreAuth;


            StringBuffer stringBuffer = new StringBuffer();

            stringBuffer.append("<d act=\""+actTag+"\">");
            stringBuffer.append("<a>");
            stringBuffer.append("<b>"+Constants.compressMetaData(mReferenceId)+"</b>");
            stringBuffer.append("<c>"+Constants.compressMetaData(AppPrefrences.getWebserviceVersion())+"</c>");
            stringBuffer.append("<d>"+Constants.compressMetaData(password)+"</d>");
            stringBuffer.append("</a>");
            stringBuffer.append("<b>");
            stringBuffer.append("<c>"+Constants.compressData(xmlRequestData, mContext)+"</c>");
            stringBuffer.append("<d>");
            stringBuffer.append(ApplicationData.mTlvDataCoAndC3);
            stringBuffer.append("</d>");
            stringBuffer.append("</b>");
            stringBuffer.append("</d>");

            super.processNetworkRequest(stringBuffer.toString());

            AppPrefrences.setLastTrxAmount(mTotalAmount);
            AppPrefrences.setLastTrxCardLastFourDigits(ApplicationData.getLast4Digits());
            AppPrefrences.setLastTrxKSN(ApplicationData.mKsn);

            //save cardsale process data
            if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.SDK) {

            } else if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APP || ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APK_KIT) {
                mCardSaleProcessData = new CardSaleProcessData();
                mCardSaleProcessData.setNetworkSource(mSource);
            }

        } catch (InvalidRequestException e){
            throw new InvalidRequestException(e.getLocalizedMessage(),e.getErrorNo(),e.getErrorCode());
        }
        catch (Exception e) {
            e.printStackTrace();

            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);

            DataDecryptionException exception = new DataDecryptionException(Constants.getString(mContext, 20004), 104, Constants.getString(mContext, 20012));
            exception.setExceptionStackStrace(writer.toString());
            throw exception;
        }
    }

    /**
     * Turns one server reply into a result. A non-empty errorMsg or errorCode from the transport
     * skips reply parsing; otherwise the reply is extracted, flattened and validated, and the
     * first non-empty message marks failure. errorMsg must be non-null, and errorCode must be
     * null, empty or numeric, because a non-empty one goes through Integer.parseInt outside any
     * try block.
     */
    @Override
    public void parse(String xmlResponseData, String errorMsg, String errorCode) {

        ApplicationData.cleanCardTrackCacheData();//clean card data

        // Codes 803 and 804 replace the transport's message with a localized text formatted with
        // the code.
        if (errorCode != null && errorCode.length() > 0 && errorCode.equalsIgnoreCase("803"))
            errorMsg = String.format(Constants.getString(mContext, 803), errorCode);
        else if (errorCode != null && errorCode.length() > 0 && errorCode.equalsIgnoreCase("804"))
            errorMsg = String.format(Constants.getString(mContext, 804), errorCode);


        // errorNo stays 0 unless the transport reported a code; below it chooses between
        // delivering now and verifying the sale, e.g. code 803 leads to a lookup by invoice
        // number.
        int errorNo = 0;
        String errorStatus = "";
        String cardType = "";
        String errorCodeStr = "0";
        if (errorCode != null && errorCode.length() > 0) {
            errorNo = Integer.parseInt(errorCode);
            errorStatus = Constants.getString(mContext, 20037);
            errorCodeStr = errorCode;
        }

        // Each stage returns an empty string on success, so the chain stops at the first stage
        // that reports a message.
        if (errorMsg.length() == 0) {
            try {
                errorMsg = processCardSaleXmlResponse(xmlResponseData);
                if (errorMsg.length() == 0) {
                    String mResponse = hashMember.get("TxMessage");
                    if (mResponse == null) {
                        errorMsg = Constants.getString(mContext, 20005);
                    } else {
                        // The map is cleared right after reading TxMessage so the flattened reply
                        // is not mixed with that entry or with fields from an earlier reply.
                        hashMember.clear();
                        errorMsg = processCreditSalesResMessage(mResponse);
                        if (errorMsg.length() == 0) {

                            // The validator matches the layout of the request that was sent; only
                            // the chip one also requires the response code in b to be zz or 00.
                            if (isEmvSwiper){
                                errorMsg = ValidateXmlResponseMessage_EMV();
                            }
                            else {
                                errorMsg = ValidateXmlResponseMessage_MCR();
                            }
                        }
                    }
                }
            } catch (InvalidResponseException exception) {
                // Exceptions from the stages supply the message, number and code of the result;
                // anything unexpected is reported as 102 with the generic parse message.
                errorCodeStr = "" + exception.getErrorNo();
                errorStatus = exception.getErrorCode();
                errorMsg = exception.getMessage();
            } catch (DataDecryptionException exception) {
                errorCodeStr = "" + exception.getErrorNo();
                errorStatus = exception.getErrorCode();
                errorMsg = exception.getMessage();
            } catch (Exception exception) {
                exception.printStackTrace();
                errorCodeStr = "102";
                errorStatus = Constants.getString(mContext, 20012);
                errorMsg = Constants.getString(mContext, 20016);
            }
        }

        new Handler(mContext.getMainLooper());
        // Card fields are copied from ApplicationData on both success and failure, before the
        // outcome is examined.
        cardSaleResponseData.setTrxAmount(mTotalAmount);
        cardSaleResponseData.setCardSchemeResults(ApplicationData.getCardSchemeResults());
        cardSaleResponseData.setCreditCardNo(ApplicationData.getCreditCardNo());
        cardSaleResponseData.setCardHolderName(ApplicationData.getCardHolderName());
        cardSaleResponseData.setExpiryDate(ApplicationData.getExpiryDate());
        cardSaleResponseData.setFirst4Digits(ApplicationData.getFirst4Digit());
        cardSaleResponseData.setLast4Digits(ApplicationData.getLast4Digits());
        cardSaleResponseData.setServiceCode(ApplicationData.getServiceCode());
        cardSaleResponseData.setTVR(ApplicationData.getTVR());
        cardSaleResponseData.setTSI(ApplicationData.getTSI());
        cardSaleResponseData.setDeviceId(ApplicationData.getmKsn());
        cardSaleResponseData.setApplicationName(ApplicationData.getApplicationName());
        cardSaleResponseData.setAppIdentifier(ApplicationData.getAppIdentifier());
        cardSaleResponseData.setCertif(ApplicationData.getCertif());
        cardSaleResponseData.setPin(ApplicationData.getIsPin());
        cardSaleResponseData.setSignatureRequired(ApplicationData.getIsSignatureRequired());
        // mReceiptData is whatever the last opened receipt element produced; a reply without one
        // leaves the previous value in place.
        cardSaleResponseData.setReceiptData(mReceiptData);
        cardSaleResponseData.setIsPreAuthSale(mIsPreAuthSale);
        
        

        // Failure path. Card type comes from q in a swipe reply or from i in a chip reply, the
        // date from g and the response code from b; each missing tag becomes an empty string.
        if (errorMsg.length() > 0) {
            String mDateStrTag = "g";
            String fo39Tag = "b";
        	if(!isEmvSwiper)
        	{
        		cardType = "q";
        		mDateStrTag = "g";
                fo39Tag = "b";

            	if(hashMember.get(cardType)==null)
            		cardType = "";
            	else
            		cardType = hashMember.get(cardType);
        	}
        	else
        	{
        		cardType = "i";
        		mDateStrTag = "g";
                fo39Tag = "b";
                

            	if(hashMember.get(cardType)==null)
            		cardType = "";
            	else
            		cardType = hashMember.get(cardType);
        	}
        	
        	if(hashMember.get(mDateStrTag)==null)
        		mDateStrTag = "";
        	else
        		mDateStrTag = hashMember.get(mDateStrTag);

            if(hashMember.get(fo39Tag)==null)
                fo39Tag = "";
            else
                fo39Tag = hashMember.get(fo39Tag);

            cardSaleResponseData.setDate(mDateStrTag);
        	cardSaleResponseData.setSwitchCardType(cardType);
        	cardSaleResponseData.setCardType(cardType);
            cardSaleResponseData.setResponseStatus(false);
            cardSaleResponseData.setResponseFailureReason(errorMsg);
            cardSaleResponseData.setFO39Tag(fo39Tag);
            // With no transport code the failure came from the reply itself. For an online chip
            // sale the reader is told through a broadcast, with the k value as script, or null
            // when k is empty.
            if (errorNo == 0) {
                try {
                    if (isEmvSwiper && mIsTrxOnlineMode) {
                        String mTag55Str = "k";
                        if(hashMember.get(mTag55Str)==null)
                            mTag55Str = "";
                        else
                            mTag55Str = hashMember.get(mTag55Str);
                        
                        if(mTag55Str.length()>0)
                        	sendOnlineProcessResultBroadCast(mTag55Str);
                        else
                        	sendOnlineProcessResultBroadCast(null);
                    }
                } catch (Exception e) {

                }
            	// The number comes from the exception that produced the message, or stays 0 when a
            	// validator returned a message instead of throwing.
            	cardSaleResponseData.setErrorCode(errorStatus);
                if (errorCodeStr != null && errorCodeStr.length() > 0) {
                    cardSaleResponseData.setErrorNo(Integer.parseInt(errorCodeStr));
                }
            } else {
                // A transport failure keeps the transport's numeric code together with a fixed
                // localized status.
                cardSaleResponseData.setErrorCode(Constants.getString(mContext, 20037));
            	cardSaleResponseData.setErrorNo(errorNo);
            }

            // With a transport code the outcome is unknown, so the sale is looked up by the saved
            // invoice number in network-interrupted mode, and the verification handler delivers
            // the result instead of this method.
            if (errorNo != 0) {
                mVERIFY_TRX = VERIFY_TRX.NETWORK_INTERUPTED_TRX;
                verifyTrxByOrderId(AppPrefrences.getInvoiceNo());
            } else {
                // An online chip failure is not delivered here; delivery waits for the completion
                // broadcast that runs sendResponseResultsDataNotification. Offline chip and swipe
                // failures are delivered at once and clear the saved invoice number.
                if(isEmvSwiper){
                    if(!mIsTrxOnlineMode)
                        sendResponseResultsData(cardSaleResponseData, true);
                }
                else {
                    sendResponseResultsData(cardSaleResponseData, true);
                }
            }

        } else {
            cardSaleResponseData.setResponseStatus(true);
            cardSaleResponseData.setCardSaleApprovedMessage("Approved");
            if (isEmvSwiper) {
            	
            	
            	// Chip reply layout: ids, batch, stan, reference, authorisation code, date,
            	// expiry, card type, voucher, response code and auto-void flag come from
            	// single-letter tags. The same letters mean different fields in the swipe layouts
            	// below, e.g. q is the auto-void flag here but the card type in a default swipe
            	// reply.
            	String mMIDStrTag = "r";
                String mTIDStrTag = "s";
                String mBATCHStrTag = "t";
                String mIVSStrTag = "d";
                String mRRNOtag = "e";
                String mAUTHtag = "f";
                String mDateStrTag="g";
                String mF055StrTag = "h";
                String mExpDateStrTag = "i";
                String mSwitchCardtypeStrTag = "j";
                String mTag55Str = "k";
                String mCardVoucherNoStrTag = "u";
                String fo39Tag = "b";
                String mAutoVoidEnabledStrTag = "q";
                
              if(hashMember.get(mMIDStrTag)==null)	
              mMIDStrTag = "";
              else
              mMIDStrTag = hashMember.get(mMIDStrTag);	
              if(hashMember.get(mTIDStrTag)==null)	
                  mTIDStrTag = "";
                  else
                  mTIDStrTag = hashMember.get(mTIDStrTag);	
              if(hashMember.get(mBATCHStrTag)==null)	
                  mBATCHStrTag = "";
                  else
                  mBATCHStrTag = hashMember.get(mBATCHStrTag);	
              if(hashMember.get(mIVSStrTag)==null)	
                  mIVSStrTag = "";
                  else
                  mIVSStrTag = hashMember.get(mIVSStrTag);	
              if(hashMember.get(mRRNOtag)==null)	
                  mRRNOtag = "";
                  else
                  mRRNOtag = hashMember.get(mRRNOtag);	
              if(hashMember.get(mAUTHtag)==null)	
                  mAUTHtag = "";
                  else
                  mAUTHtag = hashMember.get(mAUTHtag);	
              if(hashMember.get(mDateStrTag)==null)	
                  mDateStrTag="";
                  else
                  mDateStrTag = hashMember.get(mDateStrTag);
              if(hashMember.get(mF055StrTag)==null)
                  mF055StrTag="";
                  else
                  mF055StrTag = hashMember.get(mF055StrTag);
              if(hashMember.get(mExpDateStrTag)==null)	
                  mExpDateStrTag="";
                  else
                  mExpDateStrTag = hashMember.get(mExpDateStrTag);
              if(hashMember.get(mSwitchCardtypeStrTag)==null)	
                  mSwitchCardtypeStrTag="";
                  else
                  mSwitchCardtypeStrTag = hashMember.get(mSwitchCardtypeStrTag);
              if(hashMember.get(mTag55Str)==null)	
                  mTag55Str="";
                  else
                  mTag55Str = hashMember.get(mTag55Str);
              if(hashMember.get(mCardVoucherNoStrTag)==null)	
                  mCardVoucherNoStrTag="";
                  else
                  mCardVoucherNoStrTag = hashMember.get(mCardVoucherNoStrTag);
              if(hashMember.get(fo39Tag)==null)
                  fo39Tag="";
              else
                  fo39Tag = hashMember.get(fo39Tag);

              if(hashMember.get(mAutoVoidEnabledStrTag)==null)
                  mAutoVoidEnabledStrTag="";
              else
                  mAutoVoidEnabledStrTag = hashMember.get(mAutoVoidEnabledStrTag);

                cardSaleResponseData.setMID(mMIDStrTag);
                cardSaleResponseData.setTID(mTIDStrTag);
                cardSaleResponseData.setBatchNo(mBATCHStrTag);
                cardSaleResponseData.setStandId(mIVSStrTag);
                cardSaleResponseData.setRRNO(mRRNOtag);
                cardSaleResponseData.setAuthCode(mAUTHtag);
                cardSaleResponseData.setDate(mDateStrTag);
                // The h value is stored statically in ApplicationData rather than in the result.
                ApplicationData.mF055tag = mF055StrTag;
                cardSaleResponseData.setEmvCardExpdate(mExpDateStrTag);
                cardSaleResponseData.setSwitchCardType(mSwitchCardtypeStrTag);
                cardSaleResponseData.setVoucherNo(mCardVoucherNoStrTag);
                cardSaleResponseData.setReceiptEnabledForAutoVoid(mAutoVoidEnabledStrTag);
                cardSaleResponseData.setStrReceiptData(mStrReciptXMLData);
                cardSaleResponseData.setFO39Tag(fo39Tag);
                cardSaleResponseData.setCardType(mSwitchCardtypeStrTag);
                
                // Online approval: the auto-void flag and the approved state are published through
                // ApplicationData and the k value is broadcast as issuerScript; the result is
                // delivered later by sendResponseResultsDataNotification when
                // NOTIFICATION_sendMSResponseListener arrives.
                if(mIsTrxOnlineMode){
                    ApplicationData.setReceiptEnabledForAutoVoid(mAutoVoidEnabledStrTag);
                    ApplicationData.setOnOnlineTransactionApproved(true);//transaction has been approved by terminal
                	sendOnlineProcessResultBroadCast(mTag55Str);
                }
                else{
                	sendResponseResultsData(cardSaleResponseData, true);
                }
			} else {
                // Swipe reply read with the layout for the special app name set by the ForApps or
                // Extended calls: ids come from h, i and j and the voucher from k, and this branch
                // sets no response code or card type.
                if(mAppTypeName.equalsIgnoreCase("bajaj")){

                    String mMIDStrTag = "h";
                    String mTIDStrTag = "i";
                    String mBATCHStrTag = "j";
                    String mIVSStrTag = "d";
                    String mRRNOtag = "e";
                    String mAUTHtag = "f";
                    String mDateStrTag="g";
                    String mCardVoucherNoStrTag = "k";

                    if(hashMember.get(mMIDStrTag)==null)
                        mMIDStrTag = "";
                    else
                        mMIDStrTag = hashMember.get(mMIDStrTag);
                    if(hashMember.get(mTIDStrTag)==null)
                        mTIDStrTag = "";
                    else
                        mTIDStrTag = hashMember.get(mTIDStrTag);

                    if(hashMember.get(mBATCHStrTag)==null)
                        mBATCHStrTag = "";
                    else
                        mBATCHStrTag = hashMember.get(mBATCHStrTag);


                    if(hashMember.get(mIVSStrTag)==null)
                        mIVSStrTag = "";
                    else
                        mIVSStrTag = hashMember.get(mIVSStrTag);
                    if(hashMember.get(mRRNOtag)==null)
                        mRRNOtag = "";
                    else
                        mRRNOtag = hashMember.get(mRRNOtag);
                    if(hashMember.get(mAUTHtag)==null)
                        mAUTHtag = "";
                    else
                        mAUTHtag = hashMember.get(mAUTHtag);
                    if(hashMember.get(mDateStrTag)==null)
                        mDateStrTag="";
                    else
                        mDateStrTag = hashMember.get(mDateStrTag);

                    if(hashMember.get(mCardVoucherNoStrTag)==null)
                        mCardVoucherNoStrTag="";
                    else
                        mCardVoucherNoStrTag = hashMember.get(mCardVoucherNoStrTag);

                    cardSaleResponseData.setMID(mMIDStrTag);
                    cardSaleResponseData.setTID(mTIDStrTag);
                    cardSaleResponseData.setBatchNo(mBATCHStrTag);
                    cardSaleResponseData.setStandId(mIVSStrTag);
                    cardSaleResponseData.setRRNO(mRRNOtag);
                    cardSaleResponseData.setAuthCode(mAUTHtag);
                    cardSaleResponseData.setDate(mDateStrTag);
                    cardSaleResponseData.setVoucherNo(mCardVoucherNoStrTag);
                    cardSaleResponseData.setStrReceiptData(mStrReciptXMLData);

                } else {
                    // Default swipe layout: ids come from m, n and o, the voucher from p, the card
                    // type from q, and the ticket number and balance from v and w.
                    String mIVSStrTag = "d";
                    String mRRNOtag = "e";
                    String mAUTHtag = "f";
                    String mDateStrTag = "g";
                    String mTag55Str = "p";
                    String mSwitchCardtypeStrTag = "q";
                    String mMIDStrTag = "m";
                    String mTIDStrTag = "n";
                    String mBATCHStrTag = "o";
                    String fo39Tag = "b";

                    String mCardTicketStrTag = "v";
                    String mCardBalanceStrTag = "w";

                    if (hashMember.get(mIVSStrTag) == null)
                        mIVSStrTag = "";
                    else
                        mIVSStrTag = hashMember.get(mIVSStrTag);

                    if (hashMember.get(mRRNOtag) == null)
                        mRRNOtag = "";
                    else
                        mRRNOtag = hashMember.get(mRRNOtag);

                    if (hashMember.get(mAUTHtag) == null)
                        mAUTHtag = "";
                    else
                        mAUTHtag = hashMember.get(mAUTHtag);

                    if (hashMember.get(mDateStrTag) == null)
                        mDateStrTag = "";
                    else
                        mDateStrTag = hashMember.get(mDateStrTag);

                    if (hashMember.get(mTag55Str) == null)
                        mTag55Str = "";
                    else
                        mTag55Str = hashMember.get(mTag55Str);

                    if (hashMember.get(mSwitchCardtypeStrTag) == null)
                        mSwitchCardtypeStrTag = "";
                    else
                        mSwitchCardtypeStrTag = hashMember.get(mSwitchCardtypeStrTag);

                    if (hashMember.get(mMIDStrTag) == null)
                        mMIDStrTag = "";
                    else
                        mMIDStrTag = hashMember.get(mMIDStrTag);

                    if (hashMember.get(mTIDStrTag) == null)
                        mTIDStrTag = "";
                    else
                        mTIDStrTag = hashMember.get(mTIDStrTag);

                    if (hashMember.get(mBATCHStrTag) == null)
                        mBATCHStrTag = "";
                    else
                        mBATCHStrTag = hashMember.get(mBATCHStrTag);

                    if (hashMember.get(fo39Tag) == null)
                        fo39Tag = "";
                    else
                        fo39Tag = hashMember.get(fo39Tag);

                    if (hashMember.get(mCardTicketStrTag) == null)
                        mCardTicketStrTag = "";
                    else
                        mCardTicketStrTag = hashMember.get(mCardTicketStrTag);

                    if (hashMember.get(mCardBalanceStrTag) == null)
                        mCardBalanceStrTag = "";
                    else
                        mCardBalanceStrTag = hashMember.get(mCardBalanceStrTag);

                    cardSaleResponseData.setStandId(mIVSStrTag);
                    cardSaleResponseData.setRRNO(mRRNOtag);
                    cardSaleResponseData.setAuthCode(mAUTHtag);
                    cardSaleResponseData.setDate(mDateStrTag);
                    cardSaleResponseData.setVoucherNo(mTag55Str);
                    cardSaleResponseData.setMID(mMIDStrTag);
                    cardSaleResponseData.setTID(mTIDStrTag);
                    cardSaleResponseData.setBatchNo(mBATCHStrTag);
                    cardSaleResponseData.setStrReceiptData(mStrReciptXMLData);
                    cardSaleResponseData.setFO39Tag(fo39Tag);
                    cardSaleResponseData.setSwitchCardType(mSwitchCardtypeStrTag);
                    cardSaleResponseData.setCardType(mSwitchCardtypeStrTag);

                    cardSaleResponseData.setmCardTicketNo(mCardTicketStrTag);
                    cardSaleResponseData.setmCardBalanceAmount(mCardBalanceStrTag);
                }

                // Every swipe approval is delivered at once and clears the saved invoice number.
                sendResponseResultsData(cardSaleResponseData, true);
            }
        }
    }

    /**
     * Delivers a result on the main looper. Clearing the saved invoice number when asked marks the
     * sale as settled; passing false keeps it so a later verification can still look the sale up.
     * Process flags are reset and both receivers are unregistered before the listener runs.
     */
    private void sendResponseResultsData(final CardSaleResponseData cardSaleResponseData, final boolean isInvoiceNoValidated) {
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isInvoiceNoValidated) {
                    AppPrefrences.setInvoiceNo("");
                }
                ApplicationData.mIsProcessStarted = false;
                ApplicationData.mProcessedEndTime = System.currentTimeMillis();
                unregisterForonProcessAutoReversalCardSaleNotification();
                unregisterForsendResponseResultsDataNotification();
                mMswipeWisepadControllerResponseListener.onReponseData(cardSaleResponseData);
            }
        });
    }

    /**
     * Same delivery steps as sendResponseResultsData, but the listener receives the invoice lookup
     * record itself instead of the sale result.
     */
    private void sendInvoiceResponseResultsData(final InvoiceTrxData invoiceTrxData, final boolean isInvoiceNoValidated) {
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isInvoiceNoValidated) {
                    AppPrefrences.setInvoiceNo("");
                }
                ApplicationData.mIsProcessStarted = false;
                ApplicationData.mProcessedEndTime = System.currentTimeMillis();
                unregisterForonProcessAutoReversalCardSaleNotification();
                unregisterForsendResponseResultsDataNotification();
                mMswipeWisepadControllerResponseListener.onReponseData(invoiceTrxData);
            }
        });
    }

    /**
     * Copies ids, date, voucher and card type from a last-status lookup into the sale result,
     * blanks the expiry and switch card type, and delivers the sale result rather than the lookup
     * record.
     */
    private void sendLastTrxResponseResultsData(final LastTransactionResponseData lastTransactionResponseData, final boolean isInvoiceNoValidated) {
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isInvoiceNoValidated) {
                    AppPrefrences.setInvoiceNo("");
                }
                ApplicationData.mIsProcessStarted = false;
                ApplicationData.mProcessedEndTime = System.currentTimeMillis();
                cardSaleResponseData.setMID(lastTransactionResponseData.getMID());
                cardSaleResponseData.setTID(lastTransactionResponseData.getTID());
                cardSaleResponseData.setBatchNo(lastTransactionResponseData.getBatchNo());
                cardSaleResponseData.setStandId(lastTransactionResponseData.getStanNo());
                cardSaleResponseData.setRRNO(lastTransactionResponseData.getRRNo());
                cardSaleResponseData.setAuthCode(lastTransactionResponseData.getAuthNo());
                cardSaleResponseData.setDate(lastTransactionResponseData.getTrxDate());
                cardSaleResponseData.setEmvCardExpdate("");
                cardSaleResponseData.setSwitchCardType("");
                cardSaleResponseData.setVoucherNo(lastTransactionResponseData.getVoucherNo());
                cardSaleResponseData.setCardType(lastTransactionResponseData.getCardType());
                unregisterForonProcessAutoReversalCardSaleNotification();
                unregisterForsendResponseResultsDataNotification();
                mMswipeWisepadControllerResponseListener.onReponseData(cardSaleResponseData);
            }
        });
    }

    /**
     * Checks the flattened chip reply in order: the document marker, any ErrMsg, the status in a
     * with its message in c, then the response code in b. A b of zz or 00 passes; e.g. b of 05
     * throws with the generic message followed by (05).
     */
    protected String ValidateXmlResponseMessage_EMV() throws Exception {

        String zzMessage = hashMember.get(XML_DOCUMENT_TAG);
        if (zzMessage == null) {
            throw new InvalidResponseException(Constants.getString(mContext, 20005), 103, Constants.getString(mContext, 20001));
        }

        // Any ErrMsg element fails the reply: an empty one gives the generic message, a non-empty
        // one is passed through as error 100.
        String mErrMsgTag = hashMember.get("ErrMsg");
        if (mErrMsgTag != null && mErrMsgTag.length() == 0) {
            throw new InvalidResponseException(Constants.getString(mContext, 20005), 103, Constants.getString(mContext, 20001));
        } else if (mErrMsgTag != null && mErrMsgTag.length() > 0) {
            throw new InvalidResponseException(mErrMsgTag, 100, Constants.getString(mContext, 20001));
        }

        String actTag = hashMember.get("a");
        if (actTag != null) {
            if (actTag.trim().equalsIgnoreCase("false")) {
                String errMsgInFTag = hashMember.get("c");
                if (errMsgInFTag != null) {
                    throw new InvalidResponseException(errMsgInFTag, 100, Constants.getString(mContext, 20001));
                } else {
                    throw new InvalidResponseException(Constants.getString(mContext, 20005), 103, Constants.getString(mContext, 20001));
                }
            } else {
                String mErrorF = hashMember.get("b");
                if(mErrorF==null)
                	mErrorF = "";
                else
                mErrorF = hashMember.get("b");
                
                if (mErrorF.length() == 0) {
                    throw new InvalidResponseException(Constants.getString(mContext, 20016), 102, Constants.getString(mContext, 20012));
                } else {
                    if (mErrorF.equalsIgnoreCase("zz") || mErrorF.equalsIgnoreCase("00")) {
                        // do nothing
                    } else {
                        // throw exception
                        String errorMsg = String.format("%s (%s)", Constants.getString(mContext, 20016), mErrorF);
                        throw new InvalidResponseException(errorMsg, 100, Constants.getString(mContext, 20012));
                    }
                }
            }
        } else {
            // <a> not found
            return Constants.getString(mContext, 20005);
        }
        // Reached only when a is present and not false and b is zz or 00; a missing a returns the
        // generic message above instead of throwing, so parse records that failure with error
        // number 0.
        return "";
    }

    /**
     * Swipe validation runs the same document, ErrMsg and status checks as the chip one, but a
     * missing a throws, and the response code in b is not examined, so a swipe reply passes with
     * any b once a is present and not false.
     */
    protected String ValidateXmlResponseMessage_MCR() throws Exception {

        String zzMessage = hashMember.get(XML_DOCUMENT_TAG);
        if (zzMessage == null) {
            throw new InvalidResponseException(Constants.getString(mContext, 20005), 103, Constants.getString(mContext, 20001));
        }

        String mErrMsgTag = hashMember.get("ErrMsg");
        if (mErrMsgTag != null && mErrMsgTag.length() == 0) {
            throw new InvalidResponseException(Constants.getString(mContext, 20005), 103, Constants.getString(mContext, 20001));
        } else if (mErrMsgTag != null && mErrMsgTag.length() > 0) {
            throw new InvalidResponseException(mErrMsgTag, 100, Constants.getString(mContext, 20001));
        }

        String actTag = hashMember.get("a");
        if (actTag == null) {
            throw new InvalidResponseException(Constants.getString(mContext, 20005), 103, Constants.getString(mContext, 20001));
        } else {
            if (actTag.trim().equalsIgnoreCase("false")) {
                String errMsgInFTag = hashMember.get("c");
                if (errMsgInFTag != null) {
                    throw new InvalidResponseException(errMsgInFTag, 100, Constants.getString(mContext, 20001));
                } else {
                    throw new InvalidResponseException(Constants.getString(mContext, 20005), 103, Constants.getString(mContext, 20001));
                }
            }
        }

        // Reached once a is present and not false.
        return "";
    }

    /**
     * Returns an empty string after storing the extracted XML under TxMessage. A reply whose first
     * five characters are false in any case is a plain-text rejection: the text from index 6 on
     * becomes the message, e.g. false:Card blocked gives Card blocked. Extraction failures become
     * DataDecryptionException 102.
     */
    protected String processCardSaleXmlResponse(String xmlResponseData) throws Exception {
        try {

            StringBuffer str = new StringBuffer();
            // A reply shorter than five characters leaves the prefix empty and goes straight to
            // extraction.
            for (int i = 0; i < 5; i++) {
                if (xmlResponseData.length() < 5)
                    break;
                str.append(xmlResponseData.charAt(i));
            }

            if (str.toString().equalsIgnoreCase("false")) {
                String invalidMessage = xmlResponseData.substring(6);
                throw new InvalidResponseException(invalidMessage, 100, Constants.getString(mContext, 20001));
            } else {
                try {
                    // A null extraction result is stored as an empty string so the later lookup of
                    // TxMessage finds an entry.
                    String mXmlDataValue = Constants.extractData(xmlResponseData, mContext);
                    if (mXmlDataValue == null)
                        mXmlDataValue = "";
                    hashMember.put("TxMessage", mXmlDataValue);
                    return "";
                } catch (Exception e) {
                    e.printStackTrace();

                    Writer writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    e.printStackTrace(printWriter);

                    DataDecryptionException exception = new DataDecryptionException(Constants.getString(mContext, 20003), 102, Constants.getString(mContext, 20001));
                    exception.setExceptionStackStrace(writer.toString());

                    throw exception;
                }
            }
        } catch (InvalidResponseException e) {
            // The rejection is logged and rethrown with its stack trace text attached; other
            // exceptions are logged and pass through unchanged.
            e.printStackTrace();

            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            e.setExceptionStackStrace(writer.toString());
            throw e;
        }
        catch (Exception ee) {
            ee.printStackTrace();
            throw ee;
        }
    }

    /**
     * Streams the XML with a pull parser. Content inside the first row element goes into
     * hashMember by tag name, while children of the receipt element (l for swipe, p for chip) go
     * into mReceiptData and mStrReciptXMLData. It returns an empty string in every case that does
     * not throw; parse errors propagate to parse, which reports them as 102.
     */
    protected String processCreditSalesResMessage(String creditSalesResMessage) throws Exception {

        String errorMsg = "";
        // nesting depth of the document tag; -1 once the first document tag has closed
        int zzDepth = 0;
        // nesting depth of the receipt tag
        int receiptDepth = 0;

        // The receipt element name depends on the layout flag set by the process call that sent
        // the request.
        String receiptTaglabel = XML_IGNORE_MCR_RECEIPTTAG;
        if(!isEmvSwiper)
        	receiptTaglabel = XML_IGNORE_MCR_RECEIPTTAG;
        else
        	receiptTaglabel = XML_IGNORE_EMV_RECEIPTTAG;
        
        String xmlContents = creditSalesResMessage;

        StringBuffer strReceiptBuf = new StringBuffer();

        XmlPullParser parser = Xml.newPullParser();

        int event = 0;
        try {
            parser.setInput(new StringReader(xmlContents));

            event = XmlPullParser.START_DOCUMENT;
            // Only START_TAG and END_TAG change state; text is read ahead by the tag handlers, so
            // TEXT events reaching the switch are ignored.
            while (event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        break;
                    case XmlPullParser.CDSECT:
                        break;
                    case XmlPullParser.START_TAG: {

                        String mTagName = parser.getName().toString();

                        // Inside the receipt, each known child's text is read with nextText,
                        // appended to the receipt XML and set on mReceiptData. Names match
                        // ignoring case and some fields accept two names, e.g. INVOICENO or
                        // PrismInvoiceNo; children with other names add nothing, and their text
                        // events reach the switch and are ignored.
                        if(zzDepth == 1 && receiptDepth == 1){

                            if (mTagName.equalsIgnoreCase("BANKNAME")) {
                                String bankName = parser.nextText();
                                if(bankName==null)
                                    bankName = "";
                                strReceiptBuf.append("<"+mTagName+">"+bankName+"</"+mTagName+">");
                                mReceiptData.bankName=bankName;
                            }else if (mTagName.equalsIgnoreCase("MERCHANTNAME")) {
                                String merchantName = parser.nextText();
                                if(merchantName==null)
                                    merchantName = "";
                                strReceiptBuf.append("<"+mTagName+">"+merchantName+"</"+mTagName+">");
                                mReceiptData.merchantName=merchantName;
                            }else if (mTagName.equalsIgnoreCase("MERCHANTADDRESS")) {
                                String merchantAddress = parser.nextText();
                                if(merchantAddress==null)
                                    merchantAddress = "";
                                strReceiptBuf.append("<"+mTagName+">"+merchantAddress+"</"+mTagName+">");
                                // The merchant address is stored with markup and entities resolved
                                // through Html.fromHtml, while the receipt XML keeps the raw text.
                                mReceiptData.merchantAdd=Html.fromHtml(merchantAddress).toString();
                            }else if(mTagName.equalsIgnoreCase("DATETIME") || mTagName.equalsIgnoreCase("TrxDate"))
                            {
                                String dateTime = parser.nextText();
                                if(dateTime==null)
                                    dateTime = "";
                                strReceiptBuf.append("<"+mTagName+">"+dateTime+"</"+mTagName+">");
                                mReceiptData.dateTime=dateTime;
                            }else if(mTagName.equalsIgnoreCase("MID"))
                            {
                                String mid = parser.nextText();
                                if(mid==null)
                                    mid = "";
                                strReceiptBuf.append("<"+mTagName+">"+mid+"</"+mTagName+">");
                                mReceiptData.mId=mid;
                            }else if(mTagName.equalsIgnoreCase("TID"))
                            {
                                String tId = parser.nextText();
                                if(tId==null)
                                    tId = "";
                                strReceiptBuf.append("<"+mTagName+">"+tId+"</"+mTagName+">");
                                mReceiptData.tId=tId;
                            }else if(mTagName.equalsIgnoreCase("BATCHNO"))
                            {
                                String batchNo = parser.nextText();
                                if(batchNo==null)
                                    batchNo = "";
                                strReceiptBuf.append("<"+mTagName+">"+batchNo+"</"+mTagName+">");
                                mReceiptData.batchNo=batchNo;
                            }else if(mTagName.equalsIgnoreCase("INVOICENO") || mTagName.equalsIgnoreCase("PrismInvoiceNo"))
                            {
                                String invoiceNo = parser.nextText();
                                if(invoiceNo==null)
                                    invoiceNo = "";
                                strReceiptBuf.append("<"+mTagName+">"+invoiceNo+"</"+mTagName+">");
                                mReceiptData.invoiceNo=invoiceNo;
                            }else if(mTagName.equalsIgnoreCase("REFNO") || mTagName.equalsIgnoreCase("MerInvoiceNo"))
                            {
                                String refNo = parser.nextText();
                                if(refNo==null)
                                    refNo = "";
                                strReceiptBuf.append("<"+mTagName+">"+refNo+"</"+mTagName+">");
                                mReceiptData.refNo=refNo;
                            }else if(mTagName.equalsIgnoreCase("SALETYPE"))
                            {
                                String saleType = parser.nextText();
                                if(saleType==null)
                                    saleType = "";
                                strReceiptBuf.append("<"+mTagName+">"+saleType+"</"+mTagName+">");
                                mReceiptData.saleType=saleType;
                            }else if(mTagName.equalsIgnoreCase("CARDNO"))
                            {
                                String cardNo = parser.nextText();
                                if(cardNo==null)
                                    cardNo = "";
                                strReceiptBuf.append("<"+mTagName+">"+cardNo+"</"+mTagName+">");
                                mReceiptData.cardNo=cardNo;
                            }else if(mTagName.equalsIgnoreCase("TXTYPE"))
                            {
                                String trxType = parser.nextText();
                                if(trxType==null)
                                    trxType = "";
                                strReceiptBuf.append("<"+mTagName+">"+trxType+"</"+mTagName+">");
                                mReceiptData.trxType=trxType;
                            }else if(mTagName.equalsIgnoreCase("CARDTYPE"))
                            {
                                String cardType = parser.nextText();
                                if(cardType==null)
                                    cardType = "";
                                strReceiptBuf.append("<"+mTagName+">"+cardType+"</"+mTagName+">");
                                mReceiptData.cardType=cardType;
                            }else if(mTagName.equalsIgnoreCase("EXPDT") || mTagName.equalsIgnoreCase("CardExpDt"))
                            {
                                String expDate = parser.nextText();
                                if(expDate==null)
                                    expDate = "";
                                strReceiptBuf.append("<"+mTagName+">"+expDate+"</"+mTagName+">");
                                mReceiptData.expDate=expDate;
                            }else if(mTagName.equalsIgnoreCase("EMVSIGEXPDT"))
                            {
                                String emvSigExpDate = parser.nextText();
                                if(emvSigExpDate==null)
                                    emvSigExpDate = "";
                                strReceiptBuf.append("<"+mTagName+">"+emvSigExpDate+"</"+mTagName+">");
                                mReceiptData.emvSigExpDate=emvSigExpDate;
                            }else if(mTagName.equalsIgnoreCase("CARDHOLDERNAME"))
                            {
                                String cardHolderName = parser.nextText();
                                if(cardHolderName==null)
                                    cardHolderName = "";
                                strReceiptBuf.append("<"+mTagName+">"+cardHolderName+"</"+mTagName+">");
                                mReceiptData.cardHolderName=cardHolderName;
                            }else if(mTagName.equalsIgnoreCase("CURRENCY"))
                            {
                                String currency = parser.nextText();
                                if(currency==null)
                                    currency = "";
                                strReceiptBuf.append("<"+mTagName+">"+currency+"</"+mTagName+">");
                                mReceiptData.currency=currency;
                            }
                            else if(mTagName.equalsIgnoreCase("CASHAMOUNT"))
                            {
                                String cashamt = parser.nextText();
                                if(cashamt==null)
                                    cashamt = "";
                                strReceiptBuf.append("<"+mTagName+">"+cashamt+"</"+mTagName+">");
                                mReceiptData.cashAmount=cashamt;
                            }else if(mTagName.equalsIgnoreCase("BASEAMOUNT"))
                            {
                                String baseamount = parser.nextText();
                                if(baseamount==null)
                                    baseamount = "";
                                strReceiptBuf.append("<"+mTagName+">"+baseamount+"</"+mTagName+">");
                                mReceiptData.baseAmount=baseamount;
                            }else if(mTagName.equalsIgnoreCase("TIPAMOUNT"))
                            {
                                String tipamount = parser.nextText();
                                if(tipamount==null)
                                    tipamount = "";
                                strReceiptBuf.append("<"+mTagName+">"+tipamount+"</"+mTagName+">");
                                mReceiptData.tipAmount=tipamount;
                            }else if(mTagName.equalsIgnoreCase("CONVENIENCEFEE"))
                            {
                                String convenencefee = parser.nextText();
                                if(convenencefee==null)
                                    convenencefee = "";
                                strReceiptBuf.append("<"+mTagName+">"+convenencefee+"</"+mTagName+">");
                                // A convenience fee is written to the receipt's tip field and
                                // marks the receipt as carrying a fee.
                                mReceiptData.tipAmount=convenencefee;
                                mReceiptData.isConvenceFeeEnable="true";
                            }else if(mTagName.equalsIgnoreCase("TOTALAMOUNT"))
                            {
                                String totalAmount = parser.nextText();
                                if(totalAmount==null)
                                    totalAmount = "";
                                strReceiptBuf.append("<"+mTagName+">"+totalAmount+"</"+mTagName+">");
                                mReceiptData.totalAmount=totalAmount;
                            }else if(mTagName.equalsIgnoreCase("AUTHCODE"))
                            {
                                String authCode = parser.nextText();
                                if(authCode==null)
                                    authCode = "";
                                strReceiptBuf.append("<"+mTagName+">"+authCode+"</"+mTagName+">");
                                mReceiptData.authCode=authCode;
                            }else if(mTagName.equalsIgnoreCase("RRNO"))
                            {
                                String rrNo = parser.nextText();
                                if(rrNo==null)
                                    rrNo = "";
                                strReceiptBuf.append("<"+mTagName+">"+rrNo+"</"+mTagName+">");
                                mReceiptData.rrNo=rrNo;
                            } else if(mTagName.equalsIgnoreCase("CERTIF"))
                            {
                                String certif = parser.nextText();
                                strReceiptBuf.append("<"+mTagName+">"+certif+"</"+mTagName+">");
                                mReceiptData.certif = certif;
                            }else if(mTagName.equalsIgnoreCase("APPLICATIONIDENTIFIER"))
                            {
                                String appId = parser.nextText();
                                if(appId==null)
                                    appId = "";
                                strReceiptBuf.append("<"+mTagName+">"+appId+"</"+mTagName+">");
                                mReceiptData.appId=appId;
                            }else if(mTagName.equalsIgnoreCase("APPLICATIONNAME"))
                            {
                                String appName = parser.nextText();
                                if(appName==null)
                                    appName = "";
                                strReceiptBuf.append("<"+mTagName+">"+appName+"</"+mTagName+">");
                                mReceiptData.appName=appName;
                            }else if(mTagName.equalsIgnoreCase("TVR"))
                            {
                                String tvr = parser.nextText();
                                strReceiptBuf.append("<"+mTagName+">"+tvr+"</"+mTagName+">");
                                mReceiptData.tvr=tvr;
                            }else if(mTagName.equalsIgnoreCase("TSI"))
                            {
                                String tsi = parser.nextText();
                                if(tsi==null)
                                    tsi = "";
                                strReceiptBuf.append("<"+mTagName+">"+tsi+"</"+mTagName+">");
                                mReceiptData.tsi=tsi;
                            }else if(mTagName.equalsIgnoreCase("APPVERSION") || mTagName.equalsIgnoreCase("VersionNo"))
                            {
                                String appVersion = parser.nextText();
                                if(appVersion==null)
                                    appVersion = "";
                                strReceiptBuf.append("<"+mTagName+">"+appVersion+"</"+mTagName+">");
                                mReceiptData.appVersion=appVersion;
                            }else if(mTagName.equalsIgnoreCase("ISPINVERIFIED"))
                            {
                                String isPinVarifed = parser.nextText();
                                if(isPinVarifed==null)
                                    isPinVarifed = "";
                                strReceiptBuf.append("<"+mTagName+">"+isPinVarifed+"</"+mTagName+">");
                                mReceiptData.isPinVarifed=isPinVarifed;
                            }else if(mTagName.equalsIgnoreCase("STAN"))
                            {
                                String stanNo = parser.nextText();
                                if(stanNo==null)
                                    stanNo = "";
                                strReceiptBuf.append("<"+mTagName+">"+stanNo+"</"+mTagName+">");
                                mReceiptData.stan=stanNo;
                            }else if(mTagName.equalsIgnoreCase("CardIssuuer"))
                            {
                                String cardIssuer = parser.nextText();
                                if(cardIssuer==null)
                                    cardIssuer = "";
                                strReceiptBuf.append("<"+mTagName+">"+cardIssuer+"</"+mTagName+">");
                                mReceiptData.cardIssuer=cardIssuer;
                            }else if(mTagName.equalsIgnoreCase("EMI_PM_Amount"))
                            {
                                String emiPerMonthAmount = parser.nextText();
                                if(emiPerMonthAmount==null)
                                    emiPerMonthAmount = "";
                                strReceiptBuf.append("<"+mTagName+">"+emiPerMonthAmount+"</"+mTagName+">");
                                mReceiptData.emiPerMonthAmount=emiPerMonthAmount;
                            }else if(mTagName.equalsIgnoreCase("Total_Pay_Amount"))
                            {
                                String totalPayAmount = parser.nextText();
                                if(totalPayAmount==null)
                                    totalPayAmount = "";
                                strReceiptBuf.append("<"+mTagName+">"+totalPayAmount+"</"+mTagName+">");
                                mReceiptData.total_Pay_Amount=totalPayAmount;

                            }else if(mTagName.equalsIgnoreCase("NoOfEMI"))
                            {
                                String noOfEmi = parser.nextText();
                                strReceiptBuf.append("<"+mTagName+">"+noOfEmi+"</"+mTagName+">");
                                if(noOfEmi==null)
                                    noOfEmi = "";
                                mReceiptData.noOfEmi=noOfEmi;
                            }else if(mTagName.equalsIgnoreCase("ApplInttRate"))
                            {
                                String interestRate = parser.nextText();
                                if(interestRate==null)
                                    interestRate = "";
                                strReceiptBuf.append("<"+mTagName+">"+interestRate+"</"+mTagName+">");
                                mReceiptData.interestRate=interestRate;
                            }
                            else if(mTagName.equalsIgnoreCase("BillNo"))
                            {
                                String billno = parser.nextText();
                                strReceiptBuf.append("<"+mTagName+">"+billno+"</"+mTagName+">");
                                mReceiptData.billNo=billno;
                            }
                            else if(mTagName.equalsIgnoreCase("FirstDigitsOfCard"))
                            {
                                String fdigits = parser.nextText();
                                if(fdigits==null)
                                    fdigits = "";
                                strReceiptBuf.append("<"+mTagName+">"+fdigits+"</"+mTagName+">");
                                mReceiptData.firstDigitsOfCard=fdigits;
                            }
                        }
                        else if (zzDepth == 1) {
                            // Outside the receipt, an element's text is read by looking one event
                            // ahead: text is stored under the tag name, and an element that closes
                            // at once is stored as an empty string.
                            event = parser.next();
                            if (event == XmlPullParser.TEXT) {
                                String text = parser.getText();
                                text = (text == null) ? "" : text;
                                hashMember.put(mTagName, text);
                            } else if (event == XmlPullParser.END_TAG) {
                                hashMember.put(mTagName, "");

                                // For an empty receipt element the end tag has already been
                                // consumed here, so its name is blanked to keep the code below
                                // from opening a receipt whose close would never be seen.
                                if(mTagName.equalsIgnoreCase(receiptTaglabel))
                                    mTagName = "";
                            }
                        }

                        // Counts a receipt-named element met while a receipt is already open.
                        if (receiptDepth > 0 && mTagName.trim().equalsIgnoreCase(receiptTaglabel)) {
                            receiptDepth++;
                        }

                        // The first receipt element starts a fresh ReceiptData and clears the
                        // previous receipt XML before its children are read.
                        if (receiptDepth == 0 && mTagName.trim().equalsIgnoreCase(receiptTaglabel)) {
                            mReceiptData = new ReceiptData();
                            mStrReciptXMLData = "";
                            receiptDepth++;
                        }
                        // Row depth rises for a nested row element and starts at 1 for the first
                        // one, which also records the document marker the validators require.
                        if (zzDepth > 0 && mTagName.trim().equalsIgnoreCase(XML_ROW_TAG)) {
                            zzDepth++;
                        }

                        if (zzDepth == 0 && mTagName.toString().equalsIgnoreCase(XML_ROW_TAG)) {
                            zzDepth++;
                            String data = "";
                            hashMember.put(XML_DOCUMENT_TAG, data);
                        }

                    }
                    break;
                    case XmlPullParser.END_TAG: {
                        String mTagName = parser.getName().toString();
                        // Closing the receipt publishes the collected children wrapped in a
                        // ReceiptData element and resets the depth, so the check after it no
                        // longer matches.
                        if (receiptDepth == 1 && mTagName.equalsIgnoreCase(receiptTaglabel)) {

                            try {
                                String mFinalReceiptData = strReceiptBuf.toString();
                                mStrReciptXMLData = "<ReceiptData>" + mFinalReceiptData + "</ReceiptData>";
                            } catch (Exception e) {

                            }

                            receiptDepth = 0;
                        }

                        if(receiptDepth == 1 && mTagName.equalsIgnoreCase(receiptTaglabel)){
                            receiptDepth--;
                        }
                        // Closing the first row element sets depth to -1, so neither the depth-1
                        // branches nor the opening check at depth 0 match again, and nothing after
                        // it is recorded into hashMember or the receipt fields.
                        if (zzDepth == 1 && mTagName.equalsIgnoreCase(XML_ROW_TAG)) {
                            zzDepth = -1;
                        }
                        if (zzDepth > 1 && mTagName.equalsIgnoreCase(XML_ROW_TAG)) {
                            zzDepth--;
                        }
                    }
                    break;
                }
            }
        } catch (IOException e) {
            // Errors are logged and rethrown; parse turns them into error 102.
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            
            StackTraceElement[] arr = e.getStackTrace();
            String report = e.toString()+"\n";
            for (int i =0;i < arr.length;i++){
                report += arr[i].toString()+"\n";
            }

            throw e;
        }
        return errorMsg;
    }

    /**
     * Starts a sale whose earlier attempt may have reached the server: instead of sending, it
     * stores every sale argument in mCardSaleProcessData and looks up the saved invoice number in
     * incomplete mode. handleVerificationInterrupted then delivers the found transaction or
     * replays the sale through processOriginalCardSale with these arguments.
     */
    public void processCardSaleVerification(String mReferenceId, String password, String receiptNo, String amount,
                                            String tipAmount, String mobileNo, String email, String notes, Boolean isTipEnabled, Boolean isReceiptEnabled,
                                            String amexSecurityCode, double conveniencefeePercentage, double serviceTaxPercentage,
                                            boolean isPreAuth, boolean isSaleWithCash, String saleCashAmount, boolean isEmiSale,
                                            String emiPeriod, String emiBankCode, MSWisepadController.NETWORK_SOURCE mSource) throws Exception {

        if (password.length() == 0) {
            throw new InvalidRequestException(Constants.getString(mContext, 20007), 106, Constants.getString(mContext, 20001));
        }
        if (mReferenceId.length() == 0) {
            throw new InvalidRequestException(Constants.getString(mContext, 20014), 107, Constants.getString(mContext, 20001));
        }

        if (mMswipeWisepadControllerResponseListener == null) {
            throw new InvalidRequestException(Constants.getString(mContext, 20002), 101, Constants.getString(mContext, 20001));
        }

        Constants.validateNetworkSource(mContext, mSource);
        try {

            // No total is computed here, so this check compares against mTotalAmount as left by
            // the last sale built on this instance.
            if (AppPrefrences.getLastTrxAmount().trim().equalsIgnoreCase(mTotalAmount.trim())
                    && AppPrefrences.getLastTrxCardLastFourDigits().trim().equalsIgnoreCase(ApplicationData.getLast4Digits().toString())
                    && AppPrefrences.getLastTrxKSN().trim().equalsIgnoreCase(ApplicationData.mKsn))
                throw new InvalidRequestException(Constants.getString(mContext, 20008), 108, Constants.getString(mContext, 20001));

            // Incomplete mode makes the observer pass the answer to handleVerificationInterrupted.
            mVERIFY_TRX = VERIFY_TRX.INCOMPLETE_TRX;

            //save card sale data so the sale can be reprocessed after verification
            mCardSaleProcessData = new CardSaleProcessData();
            mCardSaleProcessData.setReceiptNo(receiptNo);
            mCardSaleProcessData.setAmount(amount);
            mCardSaleProcessData.setTipAmount(tipAmount);
            mCardSaleProcessData.setMobileNo(mobileNo);
            mCardSaleProcessData.setEmail(email);
            mCardSaleProcessData.setNotes(notes);
            mCardSaleProcessData.setIsTipEnabled(isTipEnabled);
            mCardSaleProcessData.setIsReceiptEnabled(isReceiptEnabled);
            mCardSaleProcessData.setAmexSecurityCode(amexSecurityCode);
            mCardSaleProcessData.setConveniencefeePercentage(conveniencefeePercentage);
            mCardSaleProcessData.setServiceTaxPercentage(serviceTaxPercentage);
            mCardSaleProcessData.setIsPreAuth(isPreAuth);
            mCardSaleProcessData.setIsSaleWithCash(isSaleWithCash);
            mCardSaleProcessData.setSaleCashAmount(saleCashAmount);
            mCardSaleProcessData.setIsEmiSale(isEmiSale);
            mCardSaleProcessData.setEmiPeriod(emiPeriod);
            mCardSaleProcessData.setEmiBankCode(emiBankCode);
            mCardSaleProcessData.setNetworkSource(mSource);
            // Credentials are stored statically because the replay reads them from
            // ApplicationData.
            ApplicationData.mReferenceId = mReferenceId;
            ApplicationData.mPassword = password;

            // The invoice number held in preferences is the lookup key; the sale itself is only
            // sent if the handler replays it.
            verifyTrxByOrderId(AppPrefrences.getInvoiceNo());

        } catch (InvalidRequestException e){
            throw new InvalidRequestException(e.getLocalizedMessage(),e.getErrorNo(),e.getErrorCode());
        }
        catch (Exception e) {
            e.printStackTrace();

            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);

            // Unlike the sale builders, the wrapped error here carries the code string 20001.
            DataDecryptionException exception = new DataDecryptionException(Constants.getString(mContext, 20004), 104, Constants.getString(mContext, 20001));
            exception.setExceptionStackStrace(writer.toString());
            throw exception;
        }
    }

    /**
     * Looks up the fate of the last sale. SDK integrations query by invoice number through
     * VerifyTrxController; APP and APK_KIT integrations ask LastTrxStatusController for the last
     * transaction with the stored credentials; other integration types start nothing. The answer
     * arrives through a fresh observer and is routed by mVERIFY_TRX.
     */
    private void verifyTrxByOrderId(String invoiceNo) {

        try {
            MswipeWisepadControllerResponseListenerObserver mMswipeWisepadControllerResponseListenerObserver = new CardSaleController.MswipeWisepadControllerResponseListenerObserver();
            if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.SDK) {
                VerifyTrxController mVerifyTrxController = new VerifyTrxController(mContext, mMswipeWisepadControllerResponseListenerObserver, mVERIFY_TRX);
                mVerifyTrxController.processVerifyTrx(invoiceNo);
            } else if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APP || ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APK_KIT) {
                LastTrxStatusController lastTrxStatusController = new LastTrxStatusController(mContext, mMswipeWisepadControllerResponseListenerObserver);
                // Reads the network source from mCardSaleProcessData, which the sale builders and
                // processCardSaleVerification set for these integration types; if it is null the
                // call throws and falls into the catch below.
                lastTrxStatusController.getLastTrxStatus(ApplicationData.mReferenceId, ApplicationData.mPassword, mCardSaleProcessData.getNetworkSource());
            }
        } catch (Exception e) {
            // If the lookup cannot start, the current result is delivered as it stands and the
            // saved invoice number is cleared.
            sendResponseResultsData(cardSaleResponseData, true);
        }

    }

    /**
     * Handles the result of an auto-reversal. A failed reversal delivers the sale result
     * unchanged, clearing the invoice number only when that failure has error number 0. A
     * successful reversal turns the result into a failure flagged as auto-voided with error 100.
     */
    public void onAutoReversalReponseData(MSDataStore msDataStore) {
        AutoReversalResponseData autoReversalResponseData = (AutoReversalResponseData) msDataStore;

        boolean mStatus = autoReversalResponseData.getResponseStatus();
        if (!mStatus) {
            if (autoReversalResponseData.getErrorNo() == 0)
                sendResponseResultsData(cardSaleResponseData, true);
            else
                sendResponseResultsData(cardSaleResponseData, false);
        } else if (mStatus && mMswipeWisepadControllerResponseListener != null) {

            cardSaleResponseData.setResponseStatus(false);
            cardSaleResponseData.setResponseFailureReason(Constants.getString(mContext, 20015));
            cardSaleResponseData.setISAutoVoid(true);

            cardSaleResponseData.setErrorCode(Constants.getString(mContext, 20001));
            cardSaleResponseData.setErrorNo(100);
            sendResponseResultsData(cardSaleResponseData, true);

        }
    }

    /**
     * handle verification for network interrupted transactions
     *
     * @param msDataStore
     */
    private void handleVerificationForNetworkInterruptons(MSDataStore msDataStore) {

        // The record type depends on the integration type: SDK lookups return InvoiceTrxData, APP
        // and APK_KIT return LastTransactionResponseData, and any other type leaves the status
        // false.
        boolean responseStatus = false;
        InvoiceTrxData invoiceTrxData = null;
        LastTransactionResponseData lastTransactionResponseData = null;
        if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.SDK) {
            invoiceTrxData = (InvoiceTrxData) msDataStore;
            responseStatus = invoiceTrxData.getResponseStatus();
        } else if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APP || ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APK_KIT) {
            lastTransactionResponseData = (LastTransactionResponseData) msDataStore;
            responseStatus = lastTransactionResponseData.getResponseStatus();
        }

        // Lookup failed: an online chip reader is released with a null script and the unchanged
        // result is delivered, keeping the invoice number for a later check.
        if (!responseStatus) {
            if (isEmvSwiper && mIsTrxOnlineMode) {
                sendOnlineProcessResultBroadCast(null);
            }
            sendResponseResultsData(cardSaleResponseData, false);
        } else if (responseStatus) {

            // The reader also gets a null script on success, since no reply script is at hand in
            // this path.
            if (isEmvSwiper && mIsTrxOnlineMode) {
                sendOnlineProcessResultBroadCast(null);
            }

            if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.SDK) {
                cardSaleResponseData.setDate(invoiceTrxData.getTxnDate());
                cardSaleResponseData.setTrxAmount(invoiceTrxData.getAmount());
                cardSaleResponseData.setAuthCode(invoiceTrxData.getAuthCode());
                cardSaleResponseData.setRRNO(invoiceTrxData.getRRNO());
                cardSaleResponseData.setLast4Digits(invoiceTrxData.getCard_Last_Digits());
                cardSaleResponseData.setResponseStatus(true);
                cardSaleResponseData.setCardSaleApprovedMessage("Approved");
            } else if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APP || ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APK_KIT) {

                // For APP and APK_KIT the last transaction counts only when it is approved and its
                // amount and last four digits equal the values saved for verification; e.g. an
                // approved 110.00 on another card leaves the result failed.
                if (lastTransactionResponseData.getTrxStatus().equalsIgnoreCase("approved") &&
                        lastTransactionResponseData.getTrxAmount().equals(AppPrefrences.getVerifyLastTrxAmount()) &&
                        lastTransactionResponseData.getCardLastFourDigits().equalsIgnoreCase(AppPrefrences.getVerifyTrxCardLastFourDigits())) {

                    cardSaleResponseData.setDate(lastTransactionResponseData.getTrxDate());
                    cardSaleResponseData.setTrxAmount(lastTransactionResponseData.getTrxAmount());
                    cardSaleResponseData.setAuthCode(lastTransactionResponseData.getAuthNo());
                    cardSaleResponseData.setRRNO(lastTransactionResponseData.getRRNo());
                    cardSaleResponseData.setLast4Digits(lastTransactionResponseData.getCardLastFourDigits());
                    cardSaleResponseData.setResponseStatus(true);
                    cardSaleResponseData.setCardSaleApprovedMessage("Approved");

                } else {
                    cardSaleResponseData.setResponseStatus(false);
                }
            }
            // Whether or not the transaction matched, the result is delivered and the invoice
            // number cleared.
            sendResponseResultsData(cardSaleResponseData, true);
        }
    }

    /**
     * handle verification for interrupted transactions
     *
     * @param msDataStore
     */
    private void handleVerificationInterrupted(MSDataStore msDataStore) {
        // Answer to processCardSaleVerification. Not found: an SDK reply whose reason contains the
        // invalid invoice text replays the sale, and other failures deliver the lookup record.
        // Found: APP and APK_KIT replay the sale unless the last transaction is approved with the
        // saved amount and digits; otherwise the lookup record is delivered.
        boolean responseStatus = false;
        InvoiceTrxData invoiceTrxData = null;
        LastTransactionResponseData lastTransactionResponseData = null;

        if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.SDK) {
            invoiceTrxData = (InvoiceTrxData) msDataStore;
            responseStatus = invoiceTrxData.getResponseStatus();
        } else if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APP || ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APK_KIT) {
            lastTransactionResponseData = (LastTransactionResponseData) msDataStore;
            responseStatus = lastTransactionResponseData.getResponseStatus();
        }

        if (!responseStatus) {
            // The replay depends on this exact text appearing in the failure reason; a reason
            // without it is delivered instead.
            if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.SDK && invoiceTrxData.getResponseFailureReason().contains("Invalid invoice or Ref. No.")) {
                processOriginalCardSale();
                return;
            } else {
                if (isEmvSwiper && mIsTrxOnlineMode) {
                    sendOnlineProcessResultBroadCast(null);
                }
            }

            // Delivery keeps the invoice number and hands over the lookup record rather than the
            // sale result.
            if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.SDK) {
                sendInvoiceResponseResultsData(invoiceTrxData, false);
            } else if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APP || ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APK_KIT) {
                sendLastTrxResponseResultsData(lastTransactionResponseData, false);
            }

        } else if (responseStatus) {

            // A last transaction that differs in status, amount or digits is taken as not this
            // sale, so the sale is sent again.
            if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APP || ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APK_KIT) {
                if (!lastTransactionResponseData.getTrxStatus().equalsIgnoreCase("approved") ||
                        !lastTransactionResponseData.getTrxAmount().equals(AppPrefrences.getVerifyLastTrxAmount()) ||
                        !lastTransactionResponseData.getCardLastFourDigits().equalsIgnoreCase(AppPrefrences.getVerifyTrxCardLastFourDigits())) {
                    processOriginalCardSale();
                    return;
                }
            }

            if (isEmvSwiper && mIsTrxOnlineMode) {
                sendOnlineProcessResultBroadCast(null);
            }

            if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.SDK) {
                sendInvoiceResponseResultsData(invoiceTrxData, false);
            } else if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APP || ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APK_KIT) {
                sendLastTrxResponseResultsData(lastTransactionResponseData, false);
            }

        }
    }

    /**
     * process original card sale
     */
    private void processOriginalCardSale() {
        //reprocess card sale
        try {

            // The card scheme cached for the current card picks the builder: an ICC card replays
            // through the chip builder, anything else through the swipe builder. Eleven empty
            // strings fill the extra fields, so the optional ar or aq element is left out and the
            // rest are sent empty.
            if (ApplicationData.getCardSchemeResults() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD) {
                if(mIsTrxOnlineMode) {
                    // For an online chip replay the submitted flag is set before resending.
                    ApplicationData.setOnOnlineTransactionSubmitted(true);//transaction has been submitted to server
                }
                processCardSaleOnlineEMV(ApplicationData.mReferenceId,
                        ApplicationData.mPassword,
                        mCardSaleProcessData.getReceiptNo(),
                        mCardSaleProcessData.getaAmount(),
                        mCardSaleProcessData.getTipAmount(),
                        mCardSaleProcessData.getMobileNo(),
                        mCardSaleProcessData.getEmail(),
                        mCardSaleProcessData.getNotes(),
                        mCardSaleProcessData.getIsTipEnabled(),
                        mCardSaleProcessData.getIsReceiptEnabled(),
                        mCardSaleProcessData.getConveniencefeePercentage(),
                        mCardSaleProcessData.getServiceTaxPercentage(),
                        mCardSaleProcessData.getIsPreAuth(),
                        mCardSaleProcessData.getIsSaleWithCash(),
                        mCardSaleProcessData.getSaleCashAmount(),
                        mCardSaleProcessData.getIsEmiSale(),
                        mCardSaleProcessData.getEmiPeriod(),
                        mCardSaleProcessData.getEmiBankCode(),
                        "", "", "", "", "", "", "", "", "", "", "",
                        mCardSaleProcessData.getNetworkSource()
                );
            } else {
                processCardSaleOnlineMCR(ApplicationData.mReferenceId,
                        ApplicationData.mPassword,
                        mCardSaleProcessData.getReceiptNo(),
                        mCardSaleProcessData.getaAmount(),
                        mCardSaleProcessData.getTipAmount(),
                        mCardSaleProcessData.getMobileNo(),
                        mCardSaleProcessData.getEmail(),
                        mCardSaleProcessData.getNotes(),
                        mCardSaleProcessData.getIsTipEnabled(),
                        mCardSaleProcessData.getIsReceiptEnabled(),
                        mCardSaleProcessData.getAmexSecurityCode(),
                        mCardSaleProcessData.getConveniencefeePercentage(),
                        mCardSaleProcessData.getServiceTaxPercentage(),
                        mCardSaleProcessData.getIsPreAuth(),
                        mCardSaleProcessData.getIsSaleWithCash(),
                        mCardSaleProcessData.getSaleCashAmount(),
                        mCardSaleProcessData.getIsEmiSale(),
                        mCardSaleProcessData.getEmiPeriod(),
                        mCardSaleProcessData.getEmiBankCode(),
                        "", "", "", "", "", "", "", "", "", "", "",
                        mCardSaleProcessData.getNetworkSource()
                );


            }

        } catch (DataDecryptionException e) {
            // A failed replay is delivered on the main looper as a new result, after releasing an
            // online reader with a null script, cleaning the card cache and unregistering; the
            // invoice number is left as it is. A DataDecryptionException keeps its number and
            // code.
            Handler handler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData cardSaleResponseData = new CardSaleResponseData();
            cardSaleResponseData.setResponseStatus(false);
            cardSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cardSaleResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            cardSaleResponseData.setErrorNo(e.getErrorNo());
            cardSaleResponseData.setErrorCode(e.getErrorCode());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (mIsTrxOnlineMode) {
                        sendOnlineProcessResultBroadCast(null);
                    }
                    ApplicationData.cleanCardTrackCacheData();
                    unregisterForonProcessAutoReversalCardSaleNotification();
                    unregisterForsendResponseResultsDataNotification();
                    mMswipeWisepadControllerResponseListener.onReponseData(cardSaleResponseData);
                }
            });

        } catch (Exception e) {
            // Other exceptions carry only the message and stack trace text, with no error number
            // or code set.
            Handler handler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData cardSaleResponseData = new CardSaleResponseData();
            cardSaleResponseData.setResponseStatus(false);
            cardSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            cardSaleResponseData.setExceptoinStackTrace(writer.toString());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (mIsTrxOnlineMode) {
                        sendOnlineProcessResultBroadCast(null);
                    }
                    ApplicationData.cleanCardTrackCacheData();
                    unregisterForonProcessAutoReversalCardSaleNotification();
                    unregisterForsendResponseResultsDataNotification();
                    mMswipeWisepadControllerResponseListener.onReponseData(cardSaleResponseData);
                }
            });
        }
    }

    /**
     * Receives answers from the verification, status and reversal controllers and hands each to
     * the handler for the mode in mVERIFY_TRX. The field is read when the answer arrives, not when
     * the observer is created, so a mode change in between changes the handler.
     */
    class MswipeWisepadControllerResponseListenerObserver implements MSWisepadControllerResponseListener {

        @Override
        public void onReponseData(MSDataStore msDataStore) {

            if (mVERIFY_TRX == VERIFY_TRX.NETWORK_INTERUPTED_TRX) {
                handleVerificationForNetworkInterruptons(msDataStore);
            } else if (mVERIFY_TRX == VERIFY_TRX.INCOMPLETE_TRX) {
                handleVerificationInterrupted(msDataStore);
            } else if (mVERIFY_TRX == VERIFY_TRX.AUTO_REVERSAL_TRX) {
                onAutoReversalReponseData(msDataStore);
            }

        }

    }

    /**
     * Sets mTotalAmount and, in convenience mode, mTipAmount. Percentages are whole numbers and
     * fees are rounded to cents: for 1000 with a 2 percent fee and 18 percent tax, fee =
     * round(1000 × 2) / 100 = 20.00, tax = round(20 × 18) / 100 = 3.60, total = 1023.60 and tip =
     * 23.60. Otherwise total = amount + tip + cash, e.g. 100 + 10 + 0 = 110.00.
     */
    private void calculateTotalAmt(boolean isConvenienceEnable, double conveniencefeePercentage, double serviceTaxPercentage) {

        // Blank inputs count as zero; other non-numeric strings throw NumberFormatException, which
        // the calling builder wraps as error 104.
        if (mAmount.length() == 0)
            mAmount = "0.0";
        if (mTipAmount.length() == 0)
            mTipAmount = "0.0";
        if (mSaleCashAmount.length() == 0)
            mSaleCashAmount = "0.0";
        double enteredAmount = Double.parseDouble(mAmount);
        if (isConvenienceEnable) {
            // Amount times a whole percentage is the fee in cents; rounding gives whole cents and
            // dividing by 100 returns to currency units.
            double totalBaseFee = (enteredAmount * conveniencefeePercentage);
            double baseFee = Math.round(totalBaseFee);
            baseFee = baseFee / 100;

            double totalServiceTax = (baseFee * serviceTaxPercentage);
            double serviceTax = Math.round(totalServiceTax);
            serviceTax = serviceTax / 100;
            // Fee and tax are formatted to two decimals and parsed back, so the total adds the
            // rounded values; Locale.US keeps a decimal point whatever the device locale.
            String strBaseFee = String.format(Locale.US, "%.2f", baseFee);
            String strServiceTax = String.format(Locale.US, "%.2f", serviceTax);
            mTotalAmount = String.format(Locale.US, "%.2f", (enteredAmount + Double.parseDouble(strBaseFee) + Double.parseDouble(strServiceTax)));
            mTipAmount = String.format(Locale.US, "%.2f", (Double.parseDouble(strBaseFee) + Double.parseDouble(strServiceTax)));
        } else {
            // Only here is cash-back part of the total; convenience mode requires a sale without
            // cash.
            mTotalAmount = String.format(Locale.US, "%.2f", (enteredAmount + Double.parseDouble(mTipAmount) + Double.parseDouble(mSaleCashAmount)));

        }
    }

    /**
     * Tells the chip reader side how the online step ended; issuerScript carries the reply's
     * script text, or null when there is none or the outcome came from verification or a failed
     * replay.
     */
    private void sendOnlineProcessResultBroadCast(String tag55Str) {
        Intent mIntent = new Intent("NOTIFICAION_sendOnlineProcessResultNotification");
        mIntent.putExtra("issuerScript", tag55Str);
        mContext.sendBroadcast(mIntent);
    }

    /**
     * Kept in a field so the same receiver instance can be unregistered at delivery.
     */
    BroadcastReceiver onSendMSResponseListenerNotification;

    /**
     * Only online mode registers the completion receiver, and registration errors are swallowed;
     * without it the completion notification cannot reach this controller.
     */
    private void registerForsendResponseResultsDataNotification() {
        if (mIsTrxOnlineMode) {
            onSendMSResponseListenerNotification = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    sendResponseResultsDataNotification();
                }
            };
            try {
                registerAppReceiver(onSendMSResponseListenerNotification,
                        new IntentFilter("NOTIFICATION_sendMSResponseListener"));
            } catch (Exception e) {

            }
        }
    }

    /**
     * The export flag exists from the TIRAMISU API level on; RECEIVER_NOT_EXPORTED keeps
     * broadcasts from other apps out, and older versions use the two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
    }

    /**
     * Checks the current online flag, which the ForApps calls may have changed since registration;
     * unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * swallowed.
     */
    private void unregisterForsendResponseResultsDataNotification() {
        if (mIsTrxOnlineMode) {
            try {
                mContext.unregisterReceiver(onSendMSResponseListenerNotification);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Runs when the completion notification arrives for an online chip sale. TSI, TVR and the
     * certificate are refreshed from ApplicationData and also copied into the receipt, where a
     * missing receipt throws and is ignored. It calls the listener directly instead of posting,
     * and leaves the saved invoice number in place.
     */
    void sendResponseResultsDataNotification() {
        cardSaleResponseData.setTSI(ApplicationData.getTSI());
        cardSaleResponseData.setTVR(ApplicationData.getTVR());
        cardSaleResponseData.setCertif(ApplicationData.getCertif());
        try {
            cardSaleResponseData.getReceiptData().tsi = ApplicationData.getTSI();
            cardSaleResponseData.getReceiptData().tvr = ApplicationData.getTVR();
        } catch (Exception e) {

        }
        ApplicationData.mIsProcessStarted = false;
        ApplicationData.mProcessedEndTime = System.currentTimeMillis();
        unregisterForonProcessAutoReversalCardSaleNotification();
        unregisterForsendResponseResultsDataNotification();
        mMswipeWisepadControllerResponseListener.onReponseData(cardSaleResponseData);
    }

    /**
     * Reversal receiver, kept in a field so it can be unregistered.
     */
    BroadcastReceiver AutoReversalCardSaleNotification;

    /**
     * On a reversal request it reverses the sale with the date, amount, stan and response code
     * parse stored in the result plus the reader's offline-decline tag, and the answer returns
     * through the observer in reversal mode. If the reversal cannot start, the unchanged result is
     * delivered and the invoice number kept.
     */
    private void registerForonProcessAutoReversalCardSaleNotification() {
        if (mIsTrxOnlineMode) {
            AutoReversalCardSaleNotification = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String aOfflineDeclineTag = intent.getStringExtra("aOfflineDeclineTag");
                    AutoReversalCardSaleController autoReversalCardSaleController = new AutoReversalCardSaleController(mContext, new MswipeWisepadControllerResponseListenerObserver());
                    try {
                        // Set before the call so the observer routes the answer to
                        // onAutoReversalReponseData.
                        mVERIFY_TRX = VERIFY_TRX.AUTO_REVERSAL_TRX;
                        autoReversalCardSaleController.autoReversalCardSaleTrx(cardSaleResponseData.getDate(), cardSaleResponseData.getTrxAmount(), ApplicationData.getLast4Digits(), cardSaleResponseData.getStandId(), cardSaleResponseData.getFO39Tag(), aOfflineDeclineTag, mClientId);

                    } catch (Exception e) {
                        e.printStackTrace();
                        sendResponseResultsData(cardSaleResponseData, false);
                    }
                }
            };
            try {
                registerAppReceiver(AutoReversalCardSaleNotification,
                        new IntentFilter("NOTIFICAION_processAutoReversalCardSaleNotification"));
            } catch (Exception e) {

            }
        }
    }

    /**
     * Same current-flag rule and swallowed error as the other unregister method.
     */
    private void unregisterForonProcessAutoReversalCardSaleNotification() {
        if (mIsTrxOnlineMode) {
            try {
                mContext.unregisterReceiver(AutoReversalCardSaleNotification);
            } catch (Exception e) {

            }
        }
    }


    /**
     * Swipe builder whose inner elements m to v come from the caller instead of fixed values. With
     * cash back, s and t carry the cash amount, aa follows and u and v are not sent; without cash,
     * s to v are the caller's and aa is not sent. PIN bypass and the ad to aq elements are not
     * part of this layout, and bypassDupliateChk skips the duplicate check.
     */
    public void processCardSaleOnlineMCRExtended(String mReferenceId, String password, String receiptNo, String amount,
                                                 String tipAmount, String mobileNo, String email, String notes, Boolean isTipEnabled,Boolean isReceiptEnabled,
                                                 String amexSecurityCode, double conveniencefeePercentage, double serviceTaxPercentage,
                                                 boolean isPreAuth, boolean isSaleWithCash, String saleCashAmount,boolean isEmiSale,
                                                 String emiPeriod, String emiBankCode, MSWisepadController.NETWORK_SOURCE mSource,
                                                 String fieldM,String fieldN,String fieldO,
                                                 String fieldP,String fieldQ,String fieldR,
                                                 String fieldS,String fieldT,String fieldU,String fieldV,String appName,boolean bypassDupliateChk) throws Exception {

        // Set before validation, so it selects the reply layout in parse even when this call is
        // rejected.
        mAppTypeName = appName;

        if (password.length() == 0) {
            throw new InvalidRequestException(Constants.getString(mContext, 20007), 106, Constants.getString(mContext, 20001));
        }
        if (mReferenceId.length() == 0) {
            throw new InvalidRequestException(Constants.getString(mContext, 20014), 107, Constants.getString(mContext, 20001));
        }

        if (isReceiptEnabled && receiptNo.length() == 0) {
            throw new CardSaleException(Constants.getString(mContext, 20013), 101, Constants.getString(mContext, 20012));
        }

        if (mMswipeWisepadControllerResponseListener == null) {
            throw new InvalidRequestException(Constants.getString(mContext, 20002), 101, Constants.getString(mContext, 20001));
        }

        Constants.validateNetworkSource(mContext, mSource);
        try {
            mAmount = amount;
            mTotalAmount = "0.00";
            mTipAmount = "0.00";
            mTipAmount = tipAmount;
            if(tipAmount.length()==0)
                mTipAmount = "0.00";

            mSaleCashAmount = saleCashAmount;

            boolean isConvenienceEnable = checkConvenienceEnable(conveniencefeePercentage,serviceTaxPercentage,isPreAuth,isSaleWithCash, isTipEnabled);
            calculateTotalAmt(isConvenienceEnable,conveniencefeePercentage,serviceTaxPercentage);
            // With the bypass the request is sent even when total, card and KSN repeat the
            // previous request; the values are still saved after sending.
            if(!bypassDupliateChk) {
                if (AppPrefrences.getLastTrxAmount().trim().equalsIgnoreCase(mTotalAmount.trim())
                        && AppPrefrences.getLastTrxCardLastFourDigits().trim().equalsIgnoreCase(ApplicationData.getLast4Digits().toString())
                        && AppPrefrences.getLastTrxKSN().trim().equalsIgnoreCase(ApplicationData.mKsn))
                    throw new InvalidRequestException(Constants.getString(mContext, 20008), 108, Constants.getString(mContext, 20001));
            }

            String mCardLastDigits = ApplicationData.getLast4Digits();
            String anTagAvailable = "<an>C</an>";
            if(amexSecurityCode.length()>0)
            {
                mCardLastDigits = mCardLastDigits+"|"+amexSecurityCode;
                if(isConvenienceEnable){
                    mTotalAmount = amount;
                    mTipAmount = "0.00";
                }
                anTagAvailable = "<an>T</an>";
            }



            String strKsn = ApplicationData.mKsn;
            if(ApplicationData.mEPBKsn!=null && ApplicationData.mEPBKsn.length()>0)
                strKsn = strKsn+"|"+ApplicationData.mEPBKsn;

            String mEncryptTrackData = ApplicationData.mEncTrackData;
            if(ApplicationData.mEPB!=null && ApplicationData.mEPB.length()>0)
                mEncryptTrackData = mEncryptTrackData+"|"+ApplicationData.mEPB;

            ApplicationData.mPassword = password;
            ApplicationData.mReferenceId = mReferenceId;
            isEmvSwiper = false;
            StringBuilder msgBuilder = new StringBuilder();
            msgBuilder.append("<zz><a>"+ApplicationData.mImei+"</a>");
            msgBuilder.append("<b>"+strKsn+"</b>");
            msgBuilder.append("<c>"+receiptNo+"</c>");
            msgBuilder.append("<d><![CDATA["+ApplicationData.getCardHolderName()+"]]></d>");
            msgBuilder.append("<e>"+mCardLastDigits+"</e>");
            msgBuilder.append("<f>"+ApplicationData.getExpiryDate()+"</f>");
            msgBuilder.append("<g>"+ApplicationData.mPaddingInfo+"</g>");
            msgBuilder.append("<h>"+mEncryptTrackData+"</h>");
            msgBuilder.append("<i>"+mTotalAmount+"</i>");
            msgBuilder.append("<j>"+escapeXmlText(mobileNo)+"</j>");
            msgBuilder.append("<k>"+escapeXmlText(email)+"</k>");
            msgBuilder.append("<l>"+escapeXmlText(notes)+"</l>");

            // Caller fields are inserted without escaping, unlike mobile, email and notes above.
            msgBuilder.append("<m>"+fieldM+"</m>");
            msgBuilder.append("<n>"+fieldN+"</n>");
            msgBuilder.append("<o>"+fieldO+"</o>");
            msgBuilder.append("<p>"+fieldP+"</p>");
            msgBuilder.append("<q>"+fieldQ+"</q>");
            msgBuilder.append("<r>"+fieldR+"</r>");
            if(isSaleWithCash)
            {
                if(Double.parseDouble(saleCashAmount)!=0)
                    msgBuilder.append("<s>"+saleCashAmount+"</s><t>Y</t>");
                else
                    msgBuilder.append("<s></s><t>N</t>");
                msgBuilder.append("<aa>"+ApplicationData.getIsICCARD_ReadISDefective_AllowFallBack()+"</aa>");
            }else {
                msgBuilder.append("<s>" + fieldS + "</s>");
                msgBuilder.append("<t>" + fieldT + "</t>");
                msgBuilder.append("<u>" + fieldU + "</u>");
                msgBuilder.append("<v>" + fieldV + "</v>");
            }

            if(isEmiSale)
            {
                msgBuilder.append("<z>"+emiPeriod+"</z>");
                msgBuilder.append("<ac>"+emiBankCode+"</ac>");
            }

            if(isConvenienceEnable) {
                msgBuilder.append(anTagAvailable);
            }
            // The inner document closes without an aw element, unlike the standard swipe layout.
            msgBuilder.append("</zz>");

            String mXmlRequestData = msgBuilder.toString();

            String actTag = "wm7";
            if(isPreAuth){
                actTag = "wm54";
            }

            StringBuffer stringBuffer = new StringBuffer();

            stringBuffer.append("<d act=\""+actTag+"\">");
            stringBuffer.append("<a>");
            stringBuffer.append("<b>"+Constants.compressMetaData(mReferenceId)+"</b>");
            stringBuffer.append("<c>"+Constants.compressMetaData(AppPrefrences.getWebserviceVersion())+"</c>");
            stringBuffer.append("<d>"+Constants.compressMetaData(ApplicationData.mPassword)+"</d>");
            stringBuffer.append("</a>");
            stringBuffer.append("<b><c>"+Constants.compressData(mXmlRequestData, mContext)+"</c></b>");
            stringBuffer.append("</d>");

            super.processNetworkRequest(stringBuffer.toString());

            AppPrefrences.setLastTrxAmount(mTotalAmount);
            AppPrefrences.setLastTrxCardLastFourDigits(ApplicationData.getLast4Digits());
            AppPrefrences.setLastTrxKSN(ApplicationData.mKsn);

            //save cardsale process data
            if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.SDK) {

            } else if (ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APP || ApplicationData.mAppIntegrationType == ApplicationData.AppIntegrationType.APK_KIT) {
                mCardSaleProcessData = new CardSaleProcessData();
                mCardSaleProcessData.setNetworkSource(mSource);
            }

        } catch (InvalidRequestException e){
            throw new InvalidRequestException(e.getLocalizedMessage(),e.getErrorNo(),e.getErrorCode());
        }
        catch (Exception e) {
            e.printStackTrace();

            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);

            DataDecryptionException exception = new DataDecryptionException(Constants.getString(mContext, 20004), 104, Constants.getString(mContext, 20012));
            exception.setExceptionStackStrace(writer.toString());
            throw exception;
        }
    }


    /**
     * Verification modes read by the observer: incomplete for a check requested before sending,
     * network-interrupted for a transport error on the sale reply, auto-reversal for a reversal
     * answer.
     */
    public enum VERIFY_TRX {
        INCOMPLETE_TRX,
        NETWORK_INTERUPTED_TRX,
        AUTO_REVERSAL_TRX
    }

    /**
     * HTML-encodes text for an element body; null stays null, and string concatenation then
     * appends the four letters null.
     */
    private static String escapeXmlText(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Convenience mode needs all of: not pre-auth, not a sale with cash, tip enabled and a fee
     * above zero. The service-tax rate plays no part, e.g. a 2 percent fee with 0 percent tax
     * still enables it.
     */
    private boolean checkConvenienceEnable(double conveniencefeePercentage, double serviceTaxPercentage,boolean isPreAuth,boolean isSaleWithCash, boolean isTipEnabled){
        boolean isConvenienceEnable = false;
        if((!isPreAuth && !isSaleWithCash) && isTipEnabled) {

            if ((conveniencefeePercentage > 0))
                return true;
        }

        return isConvenienceEnable;
    }
}
