/*
 * Holds process-wide state for the payment SDK: fixed configuration constants, the gateway
 * environment, the card and EMV values captured during one card read, and per-object fonts and a
 * context. Callers get the single object from getApplicationDataSharedInstance. They must call
 * setApplicationSharedpreferencesDelegate on it before setCustomFont, because setCustomFont reads
 * the assets of the stored context. Card values are written through the static setters during a
 * read. They are wiped by cleanCardData, which resets the card fields and the receipt and
 * signature flags, or by cleanCardTrackCacheData, which clears only seven track and PIN related
 * strings. Nothing here is synchronized, so every thread reads and writes the same static copies.
 */
package com.mivanor.wisepad.sdk.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.bbpos.bbdevice.BBDeviceController;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;

/**
 * Static fields are shared by the whole process, while the five Typeface fields and mContext
 * belong to one object. Only the object returned by getApplicationDataSharedInstance is kept for
 * reuse, so values set on any other instance are not seen by callers of that method.
 */
public class ApplicationData {

    // Boolean variable for Pin or Password Based logic
    // false = if we want to user password.
    // true = if we want to user PIN.
    public static final boolean ISPASSWORD_PINBASED = true;

    /**
     * Contains the different types of development URL. These are used for development purpose only
     *
     */
    public static enum DevelopmentURLType {
        CHIP, UAT
    }

    /**
     * Contains the MSWIPE or JET or Other URL type for SDK integration
     *
     */
    public static enum SDKIntegrationType {
        MSWIPE, JET, OTHER
    }

    public static enum AppIntegrationType {
        SDK, APP, APK_KIT
    }

    // Amount Font size
    public static final int font_size_amount_normal = 60;
    public static final int font_size_amount_small = 40;

    // Specify the package name
    public static final String packName = "com.mivanor.wisepad.sdk";

    // PinBased Length
    public static final int mPinNoLength = 6;

    // Phone No Length
    public static final int mPhoneNoLength = 10;

    // Receipt enable or not
    public static String ReceiptEnabledForAutoVoid = "true";

    /**
     * Not reset by cleanCardData, so a value set for one sale stays until setIsPreAuthSale changes
     * it.
     */
    public static Boolean isPreAuthSale = false;

    /**
     * Starts true and is put back to true by cleanCardData, so a false set during one read lasts
     * only until the next clean.
     */
    public static Boolean isSignatureRequired = true;

    /**
     * The five Typeface fields stay null until setCustomFont runs on this same object.
     */
    public Typeface font = null;
    public Typeface fontBold = null;
    public Typeface fontMedium = null;
    public Typeface fontLight = null;
    public Typeface fontLightItalic = null;

    public static final String WisepadBBPOSSDKVersion = "3.4.2";

    /**
     * Like isPreAuthSale, this is not reset by cleanCardData.
     */
    public static Boolean isUserPinBypass = false;

    // WebserviceVersion
    public static final String WebserviceVersion_UsedForSDKOnly = "VER4.0.0";

    /**
     * Null until setApplicationSharedpreferencesDelegate runs. Because it is static, each call to
     * that method replaces it for every caller, using the context passed last.
     */
    public static SharedPreferences mSharedPreferences;

    /**
     * Name of the preferences file that setApplicationSharedpreferencesDelegate opens in
     * MODE_PRIVATE.
     */
    public static final String MSSharedPreferences = "mswipeprefrences";

    public static final AppIntegrationType mAppIntegrationType = AppIntegrationType.SDK;

    public static final SDKIntegrationType mSDKIntegrationType = SDKIntegrationType.MSWIPE;

    // Specify the Developement URL type explicitly
    public static final DevelopmentURLType mDevelopmentURLType = DevelopmentURLType.UAT;

    // The port of the LABS gateway on 127.0.0.1 (system property mivanor.gateway.port); 0 keeps the URLs above
    public static int mLabsGatewayPort = Integer.getInteger("mivanor.gateway.port", 0);

    /**
     * Held statically and created lazily by getApplicationDataSharedInstance; no method in this
     * class sets it back to null.
     */
    private static ApplicationData mApplicationData = null;

    public static final int index = 0;

    public static long mProcessedEndTime = 0;

    public static final boolean IS_DEBUGGING_ON = false;
    public static final boolean IS_DEVICE_LOGS_ON = false;
    public static boolean mIsProcessStarted = false;

    public static final int GATEWAY_REQUEST_THRESHOLD_TIME = 2000;

    public static final boolean IS_DEVELOPEMENT_ON = false;

    public static final boolean IS_VERIFICATION_ENABLED_FOR_CARD_TRX = false;

    /**
     * The currency appears in three separate fields: this code, currencyChar and mCurrency. None
     * is derived from another, so changing one leaves the others as they are.
     */
    public static final String currencyCode = "356";
    public static BBDeviceController.CurrencyCharacter[] currencyChar = {BBDeviceController.CurrencyCharacter.RUPEE
    };
    /**
     * IS_GATEWAY_LABS and mGatewayEnvironment are separate mutable statics that both start at
     * LABS; assigning one does not change the other.
     */
    public static MSWisepadController.GATEWAY_ENVIRONMENT IS_GATEWAY_LABS = MSWisepadController.GATEWAY_ENVIRONMENT.LABS;

    /**
     * These identity strings start empty, so their getters return "" rather than null until set,
     * and cleanCardData leaves them untouched.
     */
    public static String mPassword = "";
    public static String mImei = "";
    public static String mReferenceId = "";

    /**
     * Null until setApplicationSharedpreferencesDelegate runs; setCustomFont dereferences it.
     */
    public Context mContext = null;

    /**
     * These seven strings are the only fields cleared by cleanCardTrackCacheData; cleanCardData
     * clears them as well.
     */
    public static String mTlvDataCoAndC3 = "", mEncTrackData = "", mPaddingInfo = "", mEPB = "", mKsn = "", mEPBKsn = "", mF055tag = "";

    /**
     * Cleared by cleanCardData but kept by cleanCardTrackCacheData, as are the card holder and
     * card number fields below.
     */
    public static String AppIdentifier = "", Certif = "", ApplicationName = "", TVR = "", TSI = "";
    /**
     * Starts at ICC_CARD, and cleanCardData restores ICC_CARD rather than null, so a cleared state
     * reads the same as a chip card result.
     */
    public static MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS CardSchemeResults = MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD;
    public static String CardHolderName = "", CreditCardNo = "", Last4Digits = "", ExpiryDate = "", First4Digit = "";
    /**
     * isPin and serviceCode are reset by cleanCardData to false and to an empty string.
     */
    public static Boolean isPin = false;
    public static String serviceCode = "";

    /**
     * Neither this flag nor the two online transaction flags below is reset by cleanCardData; each
     * keeps its value until its setter is called.
     */
    public static Boolean isICCARD_ReadISDefective_AllowFallBack = false;

    public static Boolean onOnlineTransactionSubmitted = false;
    public static Boolean onOnlineTransactionApproved = false;

    public static MSWisepadController.GATEWAY_ENVIRONMENT mGatewayEnvironment =
            MSWisepadController.GATEWAY_ENVIRONMENT.LABS;

    /**
     * This member stores the value of currency type
     */
    public static String mCurrency = "inr";

    /**
     * Creates a shared instance of this class, which can be used globally
     *
     * @return ApplicationData
     */
    public static ApplicationData getApplicationDataSharedInstance() {
        // Creates the object on the first call only; later calls return that same object, with any
        // fonts and context already set on it.
        if (mApplicationData == null) {
            mApplicationData = new ApplicationData();
        }
        return mApplicationData;
    }

    /**
     * This method sets reference of the caller to this application class. This reference will be
     * used in multiple common tasks like, sharedPreferences to store or retrieve a value etc
     *
     * @param context
     *            <BR>
     *
     *
     */
    public void setApplicationSharedpreferencesDelegate(Context context) {
        mContext = context;
        // A null context throws NullPointerException here, after mContext has already been set to
        // null.
        mSharedPreferences = mContext.getSharedPreferences(MSSharedPreferences,
                Context.MODE_PRIVATE);
    }

    /**
     * The getters and setters below read and write the static fields directly, with no copying,
     * validation or null checks; passing null to a setter stores null.
     */
    public static String getmPassword() {
        return mPassword;
    }

    public static void setmPassword(String mPassword) {
        ApplicationData.mPassword = mPassword;
    }

    public static String getmImei() {
        return mImei;
    }

    public static void setmImei(String mImei) {
        ApplicationData.mImei = mImei;
    }

    public static String getmTlvDataCoAndC3() {
        return mTlvDataCoAndC3;
    }

    public static void setmTlvDataCoAndC3(String mTlvDataCoAndC3) {
        ApplicationData.mTlvDataCoAndC3 = mTlvDataCoAndC3;
    }

    public static String getmReferenceId() {
        return mReferenceId;
    }

    public static void setmReferenceId(String mReferenceId) {
        ApplicationData.mReferenceId = mReferenceId;
    }

    public static String getmEncTrackData() {
        return mEncTrackData;
    }

    public static void setmEncTrackData(String mEncTrackData) {
        ApplicationData.mEncTrackData = mEncTrackData;
    }

    public static String getmPaddingInfo() {
        return mPaddingInfo;
    }

    public static void setmPaddingInfo(String mPaddingInfo) {
        ApplicationData.mPaddingInfo = mPaddingInfo;
    }

    public static String getmEPB() {
        return mEPB;
    }

    public static void setmEPB(String mEPB) {
        ApplicationData.mEPB = mEPB;
    }

    public static String getmKsn() {
        return mKsn;
    }

    public static void setmKsn(String mKsn) {
        ApplicationData.mKsn = mKsn;
    }

    public static String getmEPBKsn() {
        return mEPBKsn;
    }

    public static void setmEPBKsn(String mEPBKsn) {
        ApplicationData.mEPBKsn = mEPBKsn;
    }

    public static String getmF055tag() {
        return mF055tag;
    }

    public static void setmF055tag(String mF055tag) {
        ApplicationData.mF055tag = mF055tag;
    }

    public static String getAppIdentifier() {
        return AppIdentifier;
    }

    public static void setAppIdentifier(String appIdentifier) {
        AppIdentifier = appIdentifier;
    }

    public static String getCertif() {
        return Certif;
    }

    public static void setCertif(String certif) {
        Certif = certif;
    }

    public static String getApplicationName() {
        return ApplicationName;
    }

    public static void setApplicationName(String applicationName) {
        ApplicationName = applicationName;
    }

    public static String getTVR() {
        return TVR;
    }

    public static void setTVR(String tVR) {
        TVR = tVR;
    }

    public static String getTSI() {
        return TSI;
    }

    public static void setTSI(String tSI) {
        TSI = tSI;
    }

    public static MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS getCardSchemeResults() {
        return CardSchemeResults;
    }

    public static void setCardSchemeResults(
            MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS cardSchemeResults) {
        CardSchemeResults = cardSchemeResults;
    }

    public static String getCardHolderName() {
        return CardHolderName;
    }

    public static void setCardHolderName(String cardHolderName) {
        CardHolderName = cardHolderName;
    }

    public static String getCreditCardNo() {
        return CreditCardNo;
    }

    public static void setCreditCardNo(String creditCardNo) {
        CreditCardNo = creditCardNo;
    }

    public static String getLast4Digits() {
        return Last4Digits;
    }

    public static void setLast4Digits(String last4Digits) {
        Last4Digits = last4Digits;
    }

    public static String getExpiryDate() {
        return ExpiryDate;
    }

    public static void setExpiryDate(String expiryDate) {
        ExpiryDate = expiryDate;
    }

    public static String getFirst4Digit() {
        return First4Digit;
    }

    public static void setFirst4Digit(String first4Digit) {
        First4Digit = first4Digit;
    }

    public static Boolean getIsPin() {
        return isPin;
    }

    public static void setIsPin(Boolean isPin) {
        ApplicationData.isPin = isPin;
    }

    public static Boolean getIsSignatureRequired() {
        return isSignatureRequired;
    }

    public static void setIsSignatureRequired(Boolean isSignatureRequired) {
        ApplicationData.isSignatureRequired = isSignatureRequired;
    }

    public static String getServiceCode() {
        return serviceCode;
    }

    public static void setServiceCode(String serviceCode) {
        ApplicationData.serviceCode = serviceCode;
    }

    /**
     * @return the isICCARD_ReadISDefective_AllowFallBack
     */
    public static Boolean getIsICCARD_ReadISDefective_AllowFallBack() {
        return isICCARD_ReadISDefective_AllowFallBack;
    }

    /**
     * @param isICCARD_ReadISDefective_AllowFallBack
     *            the isICCARD_ReadISDefective_AllowFallBack to set
     */
    public static void setIsICCARD_ReadISDefective_AllowFallBack(
            Boolean isICCARD_ReadISDefective_AllowFallBack) {
        ApplicationData.isICCARD_ReadISDefective_AllowFallBack =
                isICCARD_ReadISDefective_AllowFallBack;
    }

    /**
     * @return the onOnlineTransactionSubmitted
     */
    public static Boolean getOnOnlineTransactionSubmitted() {
        return onOnlineTransactionSubmitted;
    }

    /**
     * @param onOnlineTransactionSubmitted
     *            the onOnlineTransactionSubmitted to set
     */
    public static void setOnOnlineTransactionSubmitted(Boolean onOnlineTransactionSubmitted) {
        ApplicationData.onOnlineTransactionSubmitted = onOnlineTransactionSubmitted;
    }

    /**
     * @return the onOnlineTransactionApproved
     */
    public static Boolean getOnOnlineTransactionApproved() {
        return onOnlineTransactionApproved;
    }

    /**
     * @param onOnlineTransactionApproved
     *            the onOnlineTransactionApproved to set
     */
    public static void setOnOnlineTransactionApproved(Boolean onOnlineTransactionApproved) {
        ApplicationData.onOnlineTransactionApproved = onOnlineTransactionApproved;
    }

    /**
     * @return the receiptEnabledForAutoVoid
     */
    public static String getReceiptEnabledForAutoVoid() {
        return ReceiptEnabledForAutoVoid;
    }

    /**
     * @param receiptEnabledForAutoVoid
     *            the receiptEnabledForAutoVoid to set
     */
    public static void setReceiptEnabledForAutoVoid(String receiptEnabledForAutoVoid) {
        ReceiptEnabledForAutoVoid = receiptEnabledForAutoVoid;
    }

    /**
     * @return the isPreAuthSale
     */
    public static Boolean getIsPreAuthSale() {
        return isPreAuthSale;
    }

    /**
     * @param isPreAuthSale
     *            the isPreAuthSale to set
     */
    public static void setIsPreAuthSale(Boolean isPreAuthSale) {
        ApplicationData.isPreAuthSale = isPreAuthSale;
    }

    /**
     * @return the isUserPinBypass
     */
    public static Boolean getIsUserPinBypass() {
        return isUserPinBypass;
    }

    /**
     * @param isUserPinBypass
     *            the isUserPinBypass to set
     */
    public static void setIsUserPinBypass(Boolean isUserPinBypass) {
        ApplicationData.isUserPinBypass = isUserPinBypass;
    }

    /**
     * Returns the card fields to their declared starting values, including
     * ReceiptEnabledForAutoVoid to "true" and isSignatureRequired to true. These keep their
     * values: isPreAuthSale, isUserPinBypass, the fallback flag, the two online transaction flags,
     * the gateway settings, and mPassword, mImei and mReferenceId.
     */
    public static void cleanCardData() {

        mTlvDataCoAndC3 = "";
        mEncTrackData = "";
        mPaddingInfo = "";
        mEPB = "";
        mKsn = "";
        mEPBKsn = "";
        mF055tag = "";
        mTlvDataCoAndC3 = "";
        AppIdentifier = "";
        Certif = "";
        ApplicationName = "";
        TVR = "";
        TSI = "";
        // Restores the same ICC_CARD default used at declaration, not null.
        CardSchemeResults = MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD;
        CardHolderName = "";
        CreditCardNo = "";
        Last4Digits = "";
        ExpiryDate = "";
        First4Digit = "";
        isPin = false;
        serviceCode = "";
        // Receipt and signature settings go back to their defaults here too, so a value set by a
        // setter applies only until the next clean.
        ReceiptEnabledForAutoVoid = "true";
        isSignatureRequired = true;
    }

    /**
     * Clears only the seven strings from mTlvDataCoAndC3 to mF055tag, the same ones cleanCardData
     * clears first. Holder name, card number parts, EMV result strings and all flags stay as they
     * are.
     */
    public static void cleanCardTrackCacheData() {

        mTlvDataCoAndC3 = "";
        mEncTrackData = "";
        mPaddingInfo = "";
        mEPB = "";
        mKsn = "";
        mEPBKsn = "";
        mF055tag = "";
    }

    /**
     * Needs mContext from setApplicationSharedpreferencesDelegate on this object first, since each
     * load reads that context's assets. The five Roboto files come from the fonts/english/roboto
     * asset folder and are loaded again on every call.
     */
    public void setCustomFont() {
        font =
                Typeface.createFromAsset(mContext.getAssets(),
                        "fonts/english/roboto/Roboto-Regular.ttf");
        fontBold =
                Typeface.createFromAsset(mContext.getAssets(),
                        "fonts/english/roboto/Roboto-Bold.ttf");
        fontMedium =
                Typeface.createFromAsset(mContext.getAssets(),
                        "fonts/english/roboto/Roboto-Medium.ttf");
        fontLight =
                Typeface.createFromAsset(mContext.getAssets(),
                        "fonts/english/roboto/Roboto-Light.ttf");
        fontLightItalic =
                Typeface.createFromAsset(mContext.getAssets(),
                        "fonts/english/roboto/Roboto-LightItalic.ttf");
    }

}
