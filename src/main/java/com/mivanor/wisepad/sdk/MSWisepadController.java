package com.mivanor.wisepad.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.mivanor.sdk.network.MSGatewayConnectionListener;
import com.mivanor.sdk.network.MSWebSocketsClientFin;
import com.mivanor.wisepad.sdk.component.CardSaleReceiptView;
import com.mivanor.wisepad.sdk.component.CashSaleReceiptView;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.BankHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.BankSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CardHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CardSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.CardSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CardTypeResponseData;
import com.mivanor.wisepad.sdk.data.CashHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleTrxDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CashSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.ChangePasswordResponseData;
import com.mivanor.wisepad.sdk.data.EMITransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.InvoiceTransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.LastTransactionResponseData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.OTPResponseData;
import com.mivanor.wisepad.sdk.data.PreauthTransactionDetailsResponsedata;
import com.mivanor.wisepad.sdk.data.ResendReceiptResponsedata;
import com.mivanor.wisepad.sdk.data.TransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.VoidTransactionResponseData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.exceptions.CardSaleException;
import com.mivanor.wisepad.sdk.exceptions.DataDecryptionException;
import com.mivanor.wisepad.sdk.exceptions.InvalidRequestException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.cardsale.CardBinDataController;
import com.mivanor.wisepad.sdk.manager.cardsale.CardHistoryController;
import com.mivanor.wisepad.sdk.manager.cardsale.CardSaleController;
import com.mivanor.wisepad.sdk.manager.cardsale.CardSaleSignatureController;
import com.mivanor.wisepad.sdk.manager.cardsale.CardSummaryController;
import com.mivanor.wisepad.sdk.manager.cardsale.GetCardSaleTrxDetails;
import com.mivanor.wisepad.sdk.manager.cardsale.GetEmiDeatilsController;
import com.mivanor.wisepad.sdk.manager.cardsale.GetPreAuthDetailsController;
import com.mivanor.wisepad.sdk.manager.cardsale.LastTrxStatusController;
import com.mivanor.wisepad.sdk.manager.cardsale.ResendReceiptController;
import com.mivanor.wisepad.sdk.manager.cardsale.VerifyInvoiceNoController;
import com.mivanor.wisepad.sdk.manager.cardsale.VoidOTPController;
import com.mivanor.wisepad.sdk.manager.cardsale.VoidSaleController;
import com.mivanor.wisepad.sdk.manager.cardsale.VoidSaleControllerWithOTP;
import com.mivanor.wisepad.sdk.manager.cashsale.BankHistoryController;
import com.mivanor.wisepad.sdk.manager.cashsale.BankSummaryController;
import com.mivanor.wisepad.sdk.manager.cashsale.CashHistoryController;
import com.mivanor.wisepad.sdk.manager.cashsale.CashSaleController;
import com.mivanor.wisepad.sdk.manager.cashsale.CashSaleSignatureController;
import com.mivanor.wisepad.sdk.manager.cashsale.CashSummaryController;
import com.mivanor.wisepad.sdk.manager.cashsale.GetCashSaleTrxDetails;
import com.mivanor.wisepad.sdk.manager.cashsale.VoidCashSaleController;
import com.mivanor.wisepad.sdk.manager.login.ChangePasswordController;
import com.mivanor.wisepad.sdk.manager.login.LoginController;
import com.mivanor.wisepad.sdk.util.Constants;
import com.mivanor.wisepad.sdk.util.Logs;

import java.io.PrintWriter;
import java.io.StringWriter;

import static com.mivanor.wisepad.sdk.data.ApplicationData.mIsProcessStarted;
import static com.mivanor.wisepad.sdk.data.ApplicationData.mProcessedEndTime;

/**
 * All callers share one instance, but the request gate does not live in it. mIsProcessStarted and
 * mProcessedEndTime are static fields of ApplicationData, and mNetworkSource is static here, so
 * their values outlive any single listener or Context. The only per-instance state is mContext and
 * the multiple-request reply switch.
 */
public class MSWisepadController {

    /**
     * The chosen value is kept in mNetworkSource and forwarded unchanged to most controller calls;
     * nothing in this class branches on it. The constant EHTERNET is referred to by exactly that
     * spelling, so renaming it changes the public API.
     */
    public enum NETWORK_SOURCE {
        WIFI, EHTERNET, SIM
    }

    /**
     * Only handed to AppPrefrences.setGatewayEnvironment, either from the factory on first
     * creation or from setGatewaySource at any time. This class never reads the value back.
     */
    public enum GATEWAY_ENVIRONMENT {
        LABS, PRODUCTION
    }

    private final boolean IS_TOAST_ALRET_ENABLED = false;

    /**
     * Replaced on every getSharedMSWisepadController call and by setContext, so the most recent
     * Context is the one used everywhere here. It is given to each new controller, used for the
     * Constants.getString lookups of refusal texts, and used by sendOnlineProcessResultBroadCast
     * to send its intent.
     */
    Context mContext;

    /**
     * Static, and SIM until the factory or setNetworkSource changes it. Each request method reads
     * it at call time and passes it to the new controller, so a change affects only requests made
     * afterwards, not ones already handed to a controller.
     */
    private static NETWORK_SOURCE mNetworkSource = NETWORK_SOURCE.SIM;
    public static final String log_tab = "MswipeWisepadController=>";
    /**
     * Created on the first factory call and then reused for the life of the process; every later
     * factory call returns this same object.
     */
    private static MSWisepadController mMswipeWisepadController;

    /**
     * Two seconds, in milliseconds. A gated call is refused when the current time minus
     * mProcessedEndTime is below this value. With a last stamp at t=10,000 ms, a call at 11,999 is
     * refused (1,999 < 2,000) and a call at 12,000 proceeds (2,000 is not below 2,000).
     */
    private final int GATEWAY_REQUEST_THRESHOLD_TIME = 1000 * 2;
    /**
     * False by default. While it is false, a gated call refused by the busy check or the
     * two-second window returns without building a response and without calling the listener, so
     * the caller hears nothing. Only when it is true does a refused caller get a failure response.
     */
    private boolean mIsMultipelRequestTrxResposeEnable = false;

    public Context getContext() {
        return mContext;
    }

    /**
     * Changes the Context for later calls only. Controllers already created keep the Context they
     * were given, and the gateway connection listener registered in the factory stays where it is.
     */
    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Private, so the factory is the only way to obtain an instance, and it keeps the one shared
     * object.
     */
    private MSWisepadController() {
    }

    /**
     * Static, so it changes the source for the shared instance and for every later request,
     * including requests from callers that passed a different source to the factory earlier.
     */
    public static void setNetworkSource(NETWORK_SOURCE network) {
        mNetworkSource = network;
    }

    public static NETWORK_SOURCE getNetworkSource() {
        return mNetworkSource;
    }

    /**
     * Writes straight to preferences on every call. The factory, by contrast, applies its
     * environment argument only when it first creates the instance, so this is the way to switch
     * environments afterwards.
     */
    public static void setGatewaySource(GATEWAY_ENVIRONMENT environment) {
        AppPrefrences.setGatewayEnvironment(environment);
    }

    /**
     * Converts seconds to milliseconds and stores the result in the network library's static read
     * timeout: 30 becomes 30,000. Zero and negative values are ignored and the previous timeout
     * stays. The multiplication is done in int, so a value above 2,147,483 wraps around instead of
     * producing a larger timeout.
     */
    public static void setRequestTimeOut(int second) {
        if (second > 0) {
            com.mivanor.sdk.network.data.ApplicationData.SOCKET_READ_TIMEOUT = second * 1000;
        }
    }

    /**
     * Returns the shared instance and creates it on first use. The environment and network-source
     * arguments take effect only on that first call. Later calls ignore them and only refresh the
     * Context and, when one is given, the connection listener; use setGatewaySource or
     * setNetworkSource to change those values afterwards.
     */
    public static MSWisepadController getSharedMSWisepadController(Context context,
                                                                   GATEWAY_ENVIRONMENT gatewayEnvironment, NETWORK_SOURCE networkSource, MSGatewayConnectionListener msGatewayConnectionListener) {
        try {
            // Runs on every call, before the null check, so ApplicationData's preferences use the
            // newest Context even when the instance already exists.
            ApplicationData.getApplicationDataSharedInstance().setApplicationSharedpreferencesDelegate(context);

            // Lazy creation: only the first call constructs the object and applies the environment
            // and network source.
            if (mMswipeWisepadController == null) {
                mMswipeWisepadController = new MSWisepadController();
                setNetworkSource(networkSource);
                AppPrefrences.setGatewayEnvironment(gatewayEnvironment);
            }

            // Every call overwrites the Context, so the latest caller's Context is what later
            // controllers and the broadcast use.
            mMswipeWisepadController.mContext = context;

            // A null listener leaves the shared socket client's current listener in place; a
            // non-null one replaces it.
            if (msGatewayConnectionListener != null) {
                MSWebSocketsClientFin.getSharedInstance(context).setConnectionStatusDelegate(msGatewayConnectionListener);
            }

        } catch (Exception e) {
            // Any exception is logged and swallowed. If it is thrown on the first call before the
            // instance is constructed, for example by the preferences delegate at the top of the
            // try, the method returns null.
            Logs.e("com.mivanor.wisepad.sdk", e, true, true);
        }

        return mMswipeWisepadController;
    }

    /**
     * Sets the switch read by every gated method. True makes refused calls answer the listener
     * with a failure response; false makes them return silently.
     */
    public void setMultipelRequestTrxRespose(boolean isEnable) {
        this.mIsMultipelRequestTrxResposeEnable = isEnable;
    }

    /**
     * Opens the gateway socket through the network library's static call, using the Context passed
     * here, which need not be mContext.
     */
    public void startMSGatewayConnection(Context cntxt) {
        MSWebSocketsClientFin.tempconnect(cntxt);
    }

    /**
     * Closes the gateway socket through the same static client that startMSGatewayConnection
     * opened.
     */
    public void stopMSGatewayConnection() {
        MSWebSocketsClientFin.tempclose();
    }

    /**
     * Stores an empty invoice number. The card-sale methods test getInvoiceNo().length() == 0.
     * While an invoice is stored, processCardSaleOnlineForApps refuses with a pending-verification
     * failure and processMswipeCardSaleOnline takes the verification path instead of starting a
     * new sale. Within this class, this method is the only place that clears the value.
     */
    public void setTransactionVerified() {
        AppPrefrences.setInvoiceNo("");
    }

    /**
     * Blanks the stored last amount, last four card digits and KSN. Nothing in this class reads
     * these values; it only resets them.
     */
    public void clearTransactionRequestData() {
        AppPrefrences.setLastTrxAmount("");
        AppPrefrences.setLastTrxCardLastFourDigits("");
        AppPrefrences.setLastTrxKSN("");
    }

    /**
     * Gated merchant login. It forwards an empty user type and false as the fourth argument. The
     * two other login methods differ only in those two values.
     */
    public void authenticateMerchant(final String mUserName, final String mPwd, final MSWisepadControllerResponseListener responseListener) {
        try {
            // Locks on the shared instance, so the read of mIsProcessStarted and the write that
            // marks it busy cannot interleave between two threads calling through this object.
            synchronized (MSWisepadController.this) {

                // The gate is checked in this order: a call marked in progress goes to the busy
                // branch; otherwise a call inside the two-second window is refused; otherwise the
                // request starts.
                if (!mIsProcessStarted) {
                    if (System.currentTimeMillis() - mProcessedEndTime < GATEWAY_REQUEST_THRESHOLD_TIME) {
                        // Refused inside the window. Without the reply switch this branch does
                        // nothing and the listener is never called.
                        if (mIsMultipelRequestTrxResposeEnable) {
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            final LoginResponseData responsedata = new LoginResponseData();
                            responsedata.setResponseStatus(false);
                            // The reason and code are looked up by numeric key through Constants
                            // using mContext. The number 105 set below is the same in every gated
                            // card and login refusal in this class.
                            responsedata.setResponseFailureReason(Constants.getString(mContext, 20006));
                            responsedata.setExceptoinStackTrace("");
                            responsedata.setErrorCode(Constants.getString(mContext, 20001));
                            responsedata.setErrorNo(105);
                            mIsProcessStarted = false;
                            // A refusal also restarts the window. A refusal at t=11,500 ms moves
                            // the earliest accepted time to 13,500 ms, so repeated early retries
                            // keep pushing that time back.
                            mProcessedEndTime = System.currentTimeMillis();
                            // Posted to the main looper rather than called directly, so the
                            // listener runs on the main thread and only after this method has
                            // returned, even when the caller is already on the main thread.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    responseListener.onReponseData(responsedata);
                                }
                            });
                        }

                    } else {
                        // Stamps the time and marks the call busy before the controller is
                        // created. Nothing in this method clears the flag once the controller has
                        // started; here it is cleared only on the refusal and failure paths.
                        mProcessedEndTime = System.currentTimeMillis();
                        mIsProcessStarted = true;

                        // A new controller for each request, given the listener directly, so a
                        // normal response goes from the controller to the caller without passing
                        // back through this class.
                        LoginController mLoginController = new LoginController(mContext, responseListener);
                        mLoginController.authenticateMerchant(mUserName, mPwd, "", false, mNetworkSource);

                    }
                } else {
                    // Already marked in progress. As in the window branch, the caller gets an
                    // answer only when the reply switch is on.
                    if (mIsMultipelRequestTrxResposeEnable) {
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        final LoginResponseData responsedata = new LoginResponseData();
                        responsedata.setResponseStatus(false);
                        responsedata.setResponseFailureReason(Constants.getString(mContext, 20006));
                        responsedata.setExceptoinStackTrace("");
                        responsedata.setErrorCode(Constants.getString(mContext, 20001));
                        responsedata.setErrorNo(105);
                        mIsProcessStarted = false;
                        mProcessedEndTime = System.currentTimeMillis();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                responseListener.onReponseData(responsedata);
                            }
                        });
                    }
                }
            }
        } catch (final InvalidRequestException e) {
            // The catch blocks run after the synchronized block has been left. This one copies the
            // exception's own message, stack text, error code and number into the response, clears
            // the busy flag and restamps the time, so the next gated call waits two seconds.
            final Handler mHandler = new Handler(Looper.getMainLooper());
            final LoginResponseData responsedata = new LoginResponseData();
            responsedata.setResponseStatus(false);
            responsedata.setResponseFailureReason(e.getLocalizedMessage());
            responsedata.setExceptoinStackTrace(e.getExceptionStackStrace());
            responsedata.setErrorCode(e.getErrorCode());
            responsedata.setErrorNo(e.getErrorNo());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(responsedata);
                }
            });
        } catch (final DataDecryptionException e) {
            // A decryption failure is handled the same way; it also carries its own stack text,
            // error code and number.
            final Handler mHandler = new Handler(Looper.getMainLooper());
            final LoginResponseData responsedata = new LoginResponseData();
            responsedata.setResponseStatus(false);
            responsedata.setResponseFailureReason(e.getLocalizedMessage());
            responsedata.setExceptoinStackTrace(e.getExceptionStackStrace());
            responsedata.setErrorCode(e.getErrorCode());
            responsedata.setErrorNo(e.getErrorNo());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(responsedata);
                }
            });
        } catch (Exception e) {
            // Any other exception has no error code or number, so those response fields stay
            // unset. The trace is printed to standard error and also captured as text for the
            // listener.
            e.printStackTrace();
            final Handler mHandler = new Handler(Looper.getMainLooper());
            final LoginResponseData responsedata = new LoginResponseData();
            responsedata.setResponseStatus(false);
            responsedata.setResponseFailureReason(e.getLocalizedMessage());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            // Renders the full trace into a string through a PrintWriter over a StringWriter, so
            // the listener receives the same text that went to standard error.
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            responsedata.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(responsedata);
                }
            });
        }
    }

    /**
     * Same gate and failure handling as authenticateMerchant. The only difference is that the
     * caller's userType is forwarded where that method passes an empty string.
     */
    public void authenticateMerchantForApps(final String mUserName, final String mPwd, final MSWisepadControllerResponseListener responseListener, final String userType) {
        try {
            synchronized (MSWisepadController.this) {

                if (!mIsProcessStarted) {
                    if (System.currentTimeMillis() - mProcessedEndTime < GATEWAY_REQUEST_THRESHOLD_TIME) {
                        if (mIsMultipelRequestTrxResposeEnable) {
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            final LoginResponseData responsedata = new LoginResponseData();
                            responsedata.setResponseStatus(false);
                            responsedata.setResponseFailureReason(Constants.getString(mContext, 20006));
                            responsedata.setExceptoinStackTrace("");
                            responsedata.setErrorCode(Constants.getString(mContext, 20001));
                            responsedata.setErrorNo(105);
                            mIsProcessStarted = false;
                            mProcessedEndTime = System.currentTimeMillis();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    responseListener.onReponseData(responsedata);
                                }
                            });
                        }

                    } else {
                        // Stamps the time before marking busy, as in authenticateMerchant, so a
                        // failure reported by the controller is measured from this moment.
                        mProcessedEndTime = System.currentTimeMillis();
                        mIsProcessStarted = true;
                        LoginController mLoginController = new LoginController(mContext, responseListener);
                        // userType is passed through unchanged, with the same false fourth
                        // argument that authenticateMerchant uses.
                        mLoginController.authenticateMerchant(mUserName, mPwd, userType, false, mNetworkSource);

                    }
                } else {
                    if (mIsMultipelRequestTrxResposeEnable) {
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        final LoginResponseData responsedata = new LoginResponseData();
                        responsedata.setResponseStatus(false);
                        responsedata.setResponseFailureReason(Constants.getString(mContext, 20006));
                        responsedata.setExceptoinStackTrace("");
                        responsedata.setErrorCode(Constants.getString(mContext, 20001));
                        responsedata.setErrorNo(105);
                        mIsProcessStarted = false;
                        mProcessedEndTime = System.currentTimeMillis();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                responseListener.onReponseData(responsedata);
                            }
                        });
                    }
                }
            }
        } catch (final InvalidRequestException e) {
            // The same three catches as authenticateMerchant. The response type is the login
            // response whichever user type was sent.
            final Handler mHandler = new Handler(Looper.getMainLooper());
            final LoginResponseData responsedata = new LoginResponseData();
            responsedata.setResponseStatus(false);
            responsedata.setResponseFailureReason(e.getLocalizedMessage());
            responsedata.setExceptoinStackTrace(e.getExceptionStackStrace());
            responsedata.setErrorCode(e.getErrorCode());
            responsedata.setErrorNo(e.getErrorNo());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(responsedata);
                }
            });
        } catch (final DataDecryptionException e) {
            final Handler mHandler = new Handler(Looper.getMainLooper());
            final LoginResponseData responsedata = new LoginResponseData();
            responsedata.setResponseStatus(false);
            responsedata.setResponseFailureReason(e.getLocalizedMessage());
            responsedata.setExceptoinStackTrace(e.getExceptionStackStrace());
            responsedata.setErrorCode(e.getErrorCode());
            responsedata.setErrorNo(e.getErrorNo());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(responsedata);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            final Handler mHandler = new Handler(Looper.getMainLooper());
            final LoginResponseData responsedata = new LoginResponseData();
            responsedata.setResponseStatus(false);
            responsedata.setResponseFailureReason(e.getLocalizedMessage());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            responsedata.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(responsedata);
                }
            });
        }
    }

    /**
     * Same gate and failure handling as authenticateMerchant, but it passes true as the fourth
     * argument to the login controller.
     */
    public void authenticateNonPinBasedMerchant(final String mUserName, final String mPwd, final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {

                if (!mIsProcessStarted) {
                    if (System.currentTimeMillis() - mProcessedEndTime < GATEWAY_REQUEST_THRESHOLD_TIME) {
                        if (mIsMultipelRequestTrxResposeEnable) {
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            final LoginResponseData responsedata = new LoginResponseData();
                            responsedata.setResponseStatus(false);
                            responsedata.setResponseFailureReason(Constants.getString(mContext, 20006));
                            responsedata.setExceptoinStackTrace("");
                            responsedata.setErrorCode(Constants.getString(mContext, 20001));
                            responsedata.setErrorNo(105);
                            mIsProcessStarted = false;
                            mProcessedEndTime = System.currentTimeMillis();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    responseListener.onReponseData(responsedata);
                                }
                            });
                        }

                    } else {
                        mProcessedEndTime = System.currentTimeMillis();
                        mIsProcessStarted = true;
                        LoginController mLoginController = new LoginController(mContext, responseListener);
                        // This true is the only value that differs from authenticateMerchant's
                        // call; the user type is empty as there.
                        mLoginController.authenticateMerchant(mUserName, mPwd, "", true, mNetworkSource);

                    }
                } else {
                    if (mIsMultipelRequestTrxResposeEnable) {
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        final LoginResponseData responsedata = new LoginResponseData();
                        responsedata.setResponseStatus(false);
                        responsedata.setResponseFailureReason(Constants.getString(mContext, 20006));
                        responsedata.setExceptoinStackTrace("");
                        responsedata.setErrorCode(Constants.getString(mContext, 20001));
                        responsedata.setErrorNo(105);
                        mIsProcessStarted = false;
                        mProcessedEndTime = System.currentTimeMillis();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                responseListener.onReponseData(responsedata);
                            }
                        });
                    }
                }
            }
        } catch (final InvalidRequestException e) {

            // Validation failures from the login controller keep their code and number and restart
            // the two-second window, exactly as in the other login methods.
            final Handler mHandler = new Handler(Looper.getMainLooper());
            final LoginResponseData responsedata = new LoginResponseData();
            responsedata.setResponseStatus(false);
            responsedata.setResponseFailureReason(e.getLocalizedMessage());
            responsedata.setExceptoinStackTrace(e.getExceptionStackStrace());
            responsedata.setErrorCode(e.getErrorCode());
            responsedata.setErrorNo(e.getErrorNo());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(responsedata);
                }
            });
        } catch (final DataDecryptionException e) {
            final Handler mHandler = new Handler(Looper.getMainLooper());
            final LoginResponseData responsedata = new LoginResponseData();
            responsedata.setResponseStatus(false);
            responsedata.setResponseFailureReason(e.getLocalizedMessage());
            responsedata.setExceptoinStackTrace(e.getExceptionStackStrace());
            responsedata.setErrorCode(e.getErrorCode());
            responsedata.setErrorNo(e.getErrorNo());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(responsedata);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            final Handler mHandler = new Handler(Looper.getMainLooper());
            final LoginResponseData responsedata = new LoginResponseData();
            responsedata.setResponseStatus(false);
            responsedata.setResponseFailureReason(e.getLocalizedMessage());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            responsedata.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(responsedata);
                }
            });
        }
    }

    /**
     * Not gated: it checks neither the busy flag nor the two-second window, so it starts even
     * while another request is marked in progress. It still marks itself busy, which sends any
     * gated call made afterwards to the busy branch until the flag is cleared.
     */
    public void changePassword(final String mUserName, final String mOldPassword, final String mNewPassword, final String mConfirmPassword, final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {

                {
                    mIsProcessStarted = true;
                    mProcessedEndTime = System.currentTimeMillis();

                    ChangePasswordController mChangePasswordcontroller = new ChangePasswordController(mContext, responseListener);
                    // Confirmation is passed to the controller together with the new password;
                    // this method does not compare them.
                    mChangePasswordcontroller.changePassword(mUserName, mOldPassword, mNewPassword, mConfirmPassword, mNetworkSource);
                }
            }
        } catch (final DataDecryptionException e) {
            // Only decryption failures and the general case are caught. The password response gets
            // a reason and stack text but no error code or number, and the busy flag is cleared
            // with a fresh stamp.
            final Handler mHandler = new Handler(Looper.getMainLooper());
            final ChangePasswordResponseData responsedata = new ChangePasswordResponseData();
            responsedata.setResponseStatus(false);
            responsedata.setResponseFailureReason(e.getLocalizedMessage());
            responsedata.setExceptoinStackTrace(e.getExceptionStackStrace());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(responsedata);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            final Handler mHandler = new Handler(Looper.getMainLooper());
            final ChangePasswordResponseData responsedata = new ChangePasswordResponseData();
            responsedata.setResponseStatus(false);
            responsedata.setResponseFailureReason(e.getLocalizedMessage());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            responsedata.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(responsedata);
                }
            });
        }
    }

    /**
     * Also ungated, and also marks itself busy. Unlike most requests it passes no network source
     * to its controller. It does not clear the stored invoice number; in this class only
     * setTransactionVerified does that.
     */
    public void verifyTransactionStatus(final String mMerchantId, final String mTerminalId, final String mInvoiceNo, final String mVoucherNo,
                                        final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {

                {
                    mIsProcessStarted = true;
                    mProcessedEndTime = System.currentTimeMillis();
                    VerifyInvoiceNoController verifyInvoiceNoController = new VerifyInvoiceNoController(mContext, responseListener);
                    // Merchant, terminal, invoice and voucher numbers are the whole request; the
                    // outcome reaches the listener through the controller.
                    verifyInvoiceNoController.processVerifyTrx(mMerchantId, mTerminalId, mInvoiceNo, mVoucherNo);
                }
            }
        } catch (final DataDecryptionException e) {
            // The invoice-details response carries the reason and stack text. The busy flag is
            // cleared and the time restamped, as in the login catches.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final InvoiceTransactionDetailsResponseData responsedata = new InvoiceTransactionDetailsResponseData();
            responsedata.setResponseStatus(false);
            responsedata.setResponseFailureReason(e.getLocalizedMessage());
            responsedata.setExceptoinStackTrace(e.getExceptionStackStrace());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(responsedata);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final InvoiceTransactionDetailsResponseData responsedata = new InvoiceTransactionDetailsResponseData();
            responsedata.setResponseStatus(false);
            responsedata.setResponseFailureReason(e.getLocalizedMessage());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            responsedata.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(responsedata);
                }
            });
        }
    }

    /**
     * Gated card sale for apps. Once admitted there are three outcomes: a pending stored invoice
     * refuses the sale, an ICC card goes to the EMV path, and anything else goes to the MCR path.
     * Every caught failure also broadcasts the online-process result and clears cached card track
     * data before the listener is told.
     */
    public void processCardSaleOnlineForApps(final String mMerchantId, final String mTerminalId, final String mInvoiceNo, final boolean mIsPin, final String mAmount, final String mKsnumber, final boolean showForStartScreen, final boolean showForEndScreen, final boolean showSignScreen, final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                if (!mIsProcessStarted) {
                    // Inside the two-second window since the last stamp. For example, after a
                    // refusal stamped at t=20,000 ms, another sale is refused until t=22,000 ms.
                    if (System.currentTimeMillis() - mProcessedEndTime < GATEWAY_REQUEST_THRESHOLD_TIME) {
                        if (mIsMultipelRequestTrxResposeEnable) {
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            final CardSaleResponseData cardSaleResponseData = new CardSaleResponseData();
                            cardSaleResponseData.setResponseStatus(false);
                            cardSaleResponseData.setResponseFailureReason(Constants.getString(mContext, 20006));
                            cardSaleResponseData.setExceptoinStackTrace("");
                            cardSaleResponseData.setErrorCode(Constants.getString(mContext, 20001));
                            cardSaleResponseData.setErrorNo(105);
                            mIsProcessStarted = false;
                            mProcessedEndTime = System.currentTimeMillis();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    responseListener.onReponseData(cardSaleResponseData);
                                }
                            });
                        }
                    } else {
                        // The busy flag is set before the invoice-number check. When no sale is
                        // issued it is cleared again and the listener is given a failure.
                        mIsProcessStarted = true;
                        mProcessedEndTime = System.currentTimeMillis();

                        // Created before the invoice check with the caller's PIN flag, so it also
                        // exists on the pending-invoice path, where it goes unused.
                        CardSaleController cardSaleController = new CardSaleController(mContext, responseListener, mIsPin);

                        // An empty stored invoice means no sale is waiting for verification.
                        // setTransactionVerified is what empties it.
                        if (AppPrefrences.getInvoiceNo().length() == 0) {
                            // The card type recorded in ApplicationData decides the path; only
                            // ICC_CARD selects EMV.
                            MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS cardSchemaType = ApplicationData.getCardSchemeResults();
                            if (cardSchemaType == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD) {
                                // Here only PIN sales on an ICC card set the submitted-online
                                // flag. The shared private sale path sets it for every ICC sale.
                                if (mIsPin) {
                                    ApplicationData.setOnOnlineTransactionSubmitted(true);
                                }

                                // EMV request with the caller's amount, mKsnumber,
                                // showForStartScreen and the current network source.
                                cardSaleController.processCardSaleOnlineForAppsEMV(mMerchantId, mTerminalId, mInvoiceNo, mIsPin, mAmount, mKsnumber, showForStartScreen, mNetworkSource);
                            } else {
                                // Every other scheme result, including null, goes to the MCR path,
                                // because the comparison above is by reference and is false for
                                // null.
                                cardSaleController.processCardSaleOnlineForAppsMCR(mMerchantId, mTerminalId, mInvoiceNo, mIsPin, mAmount, mKsnumber, showForStartScreen, mNetworkSource);
                            }
                        } else {
                            // A stored invoice is still pending, so no request is sent. The
                            // failure carries a fixed reason and no error code or number.
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            final CardSaleResponseData cardSaleResponseData = new CardSaleResponseData();
                            cardSaleResponseData.setResponseStatus(false);
                            cardSaleResponseData.setResponseFailureReason("Transaction verification is pending.");
                            cardSaleResponseData.setExceptoinStackTrace("");
                            // The flag is cleared but the time stamped at the top of this branch
                            // is kept, so a retry within two seconds hits the window refusal.
                            // Stamped at t=5,000 ms, a retry at 6,000 is refused; one at 7,000
                            // passes the gate and then meets the same pending check.
                            mIsProcessStarted = false;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    responseListener.onReponseData(cardSaleResponseData);
                                }
                            });
                        }
                    }
                } else {
                    // Already marked in progress; answered only when the reply switch is on, with
                    // the same code pair as the window refusal.
                    if (mIsMultipelRequestTrxResposeEnable) {
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        final CardSaleResponseData cardSaleResponseData = new CardSaleResponseData();
                        cardSaleResponseData.setResponseStatus(false);
                        cardSaleResponseData.setResponseFailureReason(Constants.getString(mContext, 20006));
                        cardSaleResponseData.setExceptoinStackTrace("");
                        cardSaleResponseData.setErrorCode(Constants.getString(mContext, 20001));
                        cardSaleResponseData.setErrorNo(105);
                        mIsProcessStarted = false;
                        mProcessedEndTime = System.currentTimeMillis();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                responseListener.onReponseData(cardSaleResponseData);
                            }
                        });
                    }
                }
            }
        } catch (final CardSaleException e) {
            // Card-sale failures keep their code and number, clear the busy flag and restamp the
            // time. The posted runnable broadcasts with a null issuer script, then clears cached
            // card track data, then calls the listener, so the listener runs after both.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData cardSaleResponseData = new CardSaleResponseData();
            cardSaleResponseData.setResponseStatus(false);
            cardSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cardSaleResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            cardSaleResponseData.setErrorCode(e.getErrorCode());
            cardSaleResponseData.setErrorNo(e.getErrorNo());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendOnlineProcessResultBroadCast(null);
                    ApplicationData.cleanCardTrackCacheData();
                    responseListener.onReponseData(cardSaleResponseData);
                }
            });
        } catch (final InvalidRequestException e) {
            // Request-validation failures get the same treatment as card-sale failures, including
            // the broadcast and the cache clean-up.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData cardSaleResponseData = new CardSaleResponseData();
            cardSaleResponseData.setResponseStatus(false);
            cardSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cardSaleResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            cardSaleResponseData.setErrorCode(e.getErrorCode());
            cardSaleResponseData.setErrorNo(e.getErrorNo());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendOnlineProcessResultBroadCast(null);
                    ApplicationData.cleanCardTrackCacheData();
                    responseListener.onReponseData(cardSaleResponseData);
                }
            });
        } catch (final DataDecryptionException e) {
            // Decryption failures also broadcast, clear the cached track data and report the
            // exception's own code and number.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData cardSaleResponseData = new CardSaleResponseData();
            cardSaleResponseData.setResponseStatus(false);
            cardSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cardSaleResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            cardSaleResponseData.setErrorCode(e.getErrorCode());
            cardSaleResponseData.setErrorNo(e.getErrorNo());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendOnlineProcessResultBroadCast(null);
                    ApplicationData.cleanCardTrackCacheData();
                    responseListener.onReponseData(cardSaleResponseData);
                }
            });
        } catch (Exception e) {
            // Any other exception gets the captured stack text but no error code or number. Unlike
            // the login methods, this catch does not print the trace to standard error.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData cardSaleResponseData = new CardSaleResponseData();
            cardSaleResponseData.setResponseStatus(false);
            cardSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cardSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            cardSaleResponseData.setExceptoinStackTrace(errors.toString());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendOnlineProcessResultBroadCast(null);
                    ApplicationData.cleanCardTrackCacheData();
                    responseListener.onReponseData(cardSaleResponseData);
                }
            });
        }
    }

    /**
     * Shared body for every public online-sale overload below. It uses the same gate as the apps
     * variant but differs in three ways: the controller always gets true as its PIN argument,
     * every ICC sale sets the submitted-online flag, and a pending stored invoice sends the
     * request down the verification path instead of refusing it.
     */
    private void processMswipeCardSaleOnline(final String mMerchantId, final String mTerminalId, final String mInvoiceNo, final String mTrxRef, final String mStanNo, final String mAuthCode,
                                             final String mCardNo, final String mCardExpiryDate, final boolean mIsPin,
                                             final boolean mIsTip, final String mTipAmount, final double mTxAmount, final double mCashbackamount, final boolean mIsPreauth, final boolean mIsCashSale,
                                             final String mMobile, final boolean mIsEmi, final String mTenureCode, final String mBankCode, final String mBankPlanCode,
                                             final String mPosEntryCmode, final String mCardHolderName, final String mOfflineApprCode, final String mOfflineAuthRRN, final String mTVR, final String mTSI,
                                             final String mAID, final String mAPPLabel, final String mATC, final String mARQC,
                                             final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                if (!mIsProcessStarted) {
                    // Window refusal with the same code pair and number as the apps variant;
                    // silent when the reply switch is off.
                    if (System.currentTimeMillis() - mProcessedEndTime < GATEWAY_REQUEST_THRESHOLD_TIME) {
                        if (mIsMultipelRequestTrxResposeEnable) {
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            final CardSaleResponseData cardSaleResponseData = new CardSaleResponseData();
                            cardSaleResponseData.setResponseStatus(false);
                            cardSaleResponseData.setResponseFailureReason(Constants.getString(mContext, 20006));
                            cardSaleResponseData.setExceptoinStackTrace("");
                            cardSaleResponseData.setErrorCode(Constants.getString(mContext, 20001));
                            cardSaleResponseData.setErrorNo(105);
                            mIsProcessStarted = false;
                            mProcessedEndTime = System.currentTimeMillis();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    responseListener.onReponseData(cardSaleResponseData);
                                }
                            });
                        }
                    } else {
                        mIsProcessStarted = true;
                        mProcessedEndTime = System.currentTimeMillis();

                        // The constructor's PIN argument is fixed to true here, while the caller's
                        // mIsPin is still passed to each request method below.
                        CardSaleController cardSaleController = new CardSaleController(mContext, responseListener, true);

                        // An empty stored invoice starts a new sale, and the recorded card type
                        // chooses between EMV and MCR.
                        if (AppPrefrences.getInvoiceNo().length() == 0) {
                            MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS cardSchemaType = ApplicationData.getCardSchemeResults();
                            if (cardSchemaType == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD) {
                                // Set for every ICC sale on this path, before the request is sent.
                                ApplicationData.setOnOnlineTransactionSubmitted(true);

                                // The EMV request takes mIsTip but no tip-amount argument, and
                                // receives the EMV fields mTVR, mTSI, mAID, mAPPLabel, mATC and
                                // mARQC together with the network source.
                                cardSaleController.processCardSaleOnlineEMV(mMerchantId, mTerminalId, mAuthCode, mInvoiceNo, mTrxRef, mStanNo,
                                        mCardNo, mCardExpiryDate, mIsPin, mIsTip, mTxAmount, mCashbackamount, mIsPreauth, mIsCashSale,
                                        mMobile, mIsEmi, mTenureCode, mBankCode, mBankPlanCode,
                                        mPosEntryCmode, mCardHolderName, mOfflineApprCode, mOfflineAuthRRN, mTVR, mTSI, mAID, mAPPLabel, mATC, mARQC, mNetworkSource);
                            } else {
                                // The MCR request gets the same fields plus mTipAmount. Non-ICC
                                // results, including null, come here.
                                cardSaleController.processCardSaleOnlineMCR(mMerchantId, mTerminalId, mAuthCode, mInvoiceNo, mTrxRef, mStanNo,
                                        mCardNo, mCardExpiryDate, mIsPin, mIsTip, mTipAmount, mTxAmount, mCashbackamount, mIsPreauth, mIsCashSale,
                                        mMobile, mIsEmi, mTenureCode, mBankCode, mBankPlanCode,
                                        mPosEntryCmode, mCardHolderName, mOfflineApprCode, mOfflineAuthRRN, mTVR, mTSI, mAID, mAPPLabel, mATC, mARQC, mNetworkSource);
                            }
                        } else {
                            // A stored invoice is pending, so the controller's verification
                            // request is made. Preauth, cash-sale and EMI are fixed to false,
                            // mobile, tenure and bank to empty strings, and the bank-plan,
                            // entry-mode, card-holder, offline and EMV fields are not forwarded.
                            cardSaleController.processCardSaleVerification(mMerchantId, mTerminalId, mAuthCode, mInvoiceNo, mTrxRef, mStanNo,
                                    mCardNo, mCardExpiryDate, mIsPin, mIsTip, mTipAmount, mTxAmount, mCashbackamount, false, false,
                                    "", false, "",
                                    "", mNetworkSource);
                        }
                    }
                } else {
                    // Busy branch: answered only with the reply switch on, using the same code
                    // pair as the window refusal.
                    if (mIsMultipelRequestTrxResposeEnable) {
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        final CardSaleResponseData cardSaleResponseData = new CardSaleResponseData();
                        cardSaleResponseData.setResponseStatus(false);
                        cardSaleResponseData.setResponseFailureReason(Constants.getString(mContext, 20006));
                        cardSaleResponseData.setExceptoinStackTrace("");
                        cardSaleResponseData.setErrorCode(Constants.getString(mContext, 20001));
                        cardSaleResponseData.setErrorNo(105);
                        mIsProcessStarted = false;
                        mProcessedEndTime = System.currentTimeMillis();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                responseListener.onReponseData(cardSaleResponseData);
                            }
                        });
                    }
                }
            }
        } catch (final CardSaleException e) {
            // The same four catches as the apps variant. Each posts the broadcast, the cache
            // clean-up and then the listener call on the main thread.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData cardSaleResponseData = new CardSaleResponseData();
            cardSaleResponseData.setResponseStatus(false);
            cardSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cardSaleResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            cardSaleResponseData.setErrorCode(e.getErrorCode());
            cardSaleResponseData.setErrorNo(e.getErrorNo());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendOnlineProcessResultBroadCast(null);
                    ApplicationData.cleanCardTrackCacheData();
                    responseListener.onReponseData(cardSaleResponseData);
                }
            });
        } catch (final InvalidRequestException e) {
            // Validation failures carry the exception's code and number and start a new two-second
            // window.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData cardSaleResponseData = new CardSaleResponseData();
            cardSaleResponseData.setResponseStatus(false);
            cardSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cardSaleResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            cardSaleResponseData.setErrorCode(e.getErrorCode());
            cardSaleResponseData.setErrorNo(e.getErrorNo());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendOnlineProcessResultBroadCast(null);
                    ApplicationData.cleanCardTrackCacheData();
                    responseListener.onReponseData(cardSaleResponseData);
                }
            });
        } catch (final DataDecryptionException e) {
            // Decryption failures are handled like card-sale failures, including the broadcast
            // with a null issuer script.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData cardSaleResponseData = new CardSaleResponseData();
            cardSaleResponseData.setResponseStatus(false);
            cardSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cardSaleResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            cardSaleResponseData.setErrorCode(e.getErrorCode());
            cardSaleResponseData.setErrorNo(e.getErrorNo());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendOnlineProcessResultBroadCast(null);
                    ApplicationData.cleanCardTrackCacheData();
                    responseListener.onReponseData(cardSaleResponseData);
                }
            });
        } catch (Exception e) {
            // General exceptions have no error code or number but keep the rendered stack text.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData cardSaleResponseData = new CardSaleResponseData();
            cardSaleResponseData.setResponseStatus(false);
            cardSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cardSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            cardSaleResponseData.setExceptoinStackTrace(errors.toString());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendOnlineProcessResultBroadCast(null);
                    ApplicationData.cleanCardTrackCacheData();
                    responseListener.onReponseData(cardSaleResponseData);
                }
            });
        }
    }

    /**
     * Plain online sale without mAID. It forwards to the shared body with preauth, cash-sale and
     * EMI all false and with the caller's transaction and cashback amounts.
     */
    public void processCardSaleOnline(final String mMerchantId, final String mTerminalId, final String mAuthCode, final String mInvoiceNo, final String mTrxRef, final String mStanNo,
                                      final String mCardNo, final String mCardExpiryDate, final boolean mIsPin,
                                      final boolean mIsTip, final String mTipAmount, final double mTxAmount, final double mCashbackamount,
                                      final String mMobile, final String mTenureCode, final String mBankCode, final String mBankPlanCode,
                                      final String mPosEntryCmode, final String mCardHolderName, final String mOfflineApprCode, final String mOfflineAuthRRN, final String mTVR, final String mTSI,
                                      final MSWisepadControllerResponseListener responseListener) {
        processMswipeCardSaleOnline(mMerchantId, mTerminalId, mAuthCode, mInvoiceNo, mTrxRef, mStanNo,
                mCardNo, mCardExpiryDate, mIsPin, mIsTip, mTipAmount, mTxAmount, mCashbackamount, false, false,
                "", false, "", "",
                "", mMobile, mTenureCode, mBankCode, mBankPlanCode,
                mPosEntryCmode, mCardHolderName, mOfflineApprCode, mOfflineAuthRRN, mTVR, mTSI,
                responseListener);
    }

    /**
     * The same plain sale with mAID added. Flags and amounts are passed as in the overload above.
     */
    public void processCardSaleOnline(final String mMerchantId, final String mTerminalId, final String mAuthCode, final String mInvoiceNo, final String mTrxRef, final String mStanNo,
                                      final String mCardNo, final String mCardExpiryDate, final boolean mIsPin,
                                      final boolean mIsTip, final String mTipAmount, final double mTxAmount, final double mCashbackamount,
                                      final String mMobile, final String mTenureCode, final String mBankCode, final String mBankPlanCode,
                                      final String mPosEntryCmode, final String mCardHolderName, final String mOfflineApprCode, final String mOfflineAuthRRN, final String mTVR, final String mTSI,
                                      final String mAID, final MSWisepadControllerResponseListener responseListener) {
        processMswipeCardSaleOnline(mMerchantId, mTerminalId, mAuthCode, mInvoiceNo, mTrxRef, mStanNo,
                mCardNo, mCardExpiryDate, mIsPin, mIsTip, mTipAmount, mTxAmount, mCashbackamount, false, false,
                "", false, "", "",
                mMobile, mTenureCode, mBankCode, mBankPlanCode,
                mPosEntryCmode, mCardHolderName, mOfflineApprCode, mOfflineAuthRRN, mTVR, mTSI, mAID,
                responseListener);
    }

    /**
     * Sale-with-cash variant. The shared body gets cash-sale true, preauth and EMI false, and zero
     * for both the transaction and cashback amounts, because this overload takes no amounts.
     */
    public void processSaleWithCashOnline(final String mMerchantId, final String mTerminalId, final String mAuthCode, final String mInvoiceNo, final String mTrxRef, final String mStanNo,
                                          final String mCardNo, final String mCardExpiryDate, final boolean mIsPin,
                                          final boolean mIsTip, final String mTipAmount,
                                          final String mMobile, final String mTenureCode, final String mBankCode, final String mBankPlanCode,
                                          final String mPosEntryCmode, final String mCardHolderName, final String mOfflineApprCode, final String mOfflineAuthRRN, final String mTVR, final String mTSI,
                                          final String mAID, final MSWisepadControllerResponseListener responseListener) {
        processMswipeCardSaleOnline(mMerchantId, mTerminalId, mAuthCode, mInvoiceNo, mTrxRef, mStanNo,
                mCardNo, mCardExpiryDate, mIsPin, mIsTip, mTipAmount, 0, 0, false, true,
                mMobile, false, "", "", "",
                mTenureCode, mBankCode, mBankPlanCode,
                mPosEntryCmode, mCardHolderName, mOfflineApprCode, mOfflineAuthRRN, mTVR, mTSI, mAID,
                responseListener);
    }

    /**
     * The sale-with-cash variant that also supplies mAPPLabel, with the same flags and zero
     * amounts.
     */
    public void processSaleWithCashOnline(final String mMerchantId, final String mTerminalId, final String mAuthCode, final String mInvoiceNo, final String mTrxRef, final String mStanNo,
                                          final String mCardNo, final String mCardExpiryDate, final boolean mIsPin,
                                          final boolean mIsTip, final String mTipAmount,
                                          final String mMobile, final String mTenureCode, final String mBankCode, final String mBankPlanCode,
                                          final String mPosEntryCmode, final String mCardHolderName, final String mOfflineApprCode, final String mOfflineAuthRRN, final String mTVR, final String mTSI,
                                          final String mAID, final String mAPPLabel, final MSWisepadControllerResponseListener responseListener) {
        processMswipeCardSaleOnline(mMerchantId, mTerminalId, mAuthCode, mInvoiceNo, mTrxRef, mStanNo,
                mCardNo, mCardExpiryDate, mIsPin, mIsTip, mTipAmount, 0, 0, false, true,
                mMobile, false, "", "",
                mTenureCode, mBankCode, mBankPlanCode,
                mPosEntryCmode, mCardHolderName, mOfflineApprCode, mOfflineAuthRRN, mTVR, mTSI, mAID, mAPPLabel,
                responseListener);
    }

    /**
     * Preauth variant: preauth true, cash-sale and EMI false, and zero transaction and cashback
     * amounts.
     */
    public void processPreauthSaleOnline(final String mMerchantId, final String mTerminalId, final String mAuthCode, final String mInvoiceNo, final String mTrxRef, final String mStanNo,
                                         final String mCardNo, final String mCardExpiryDate, final boolean mIsPin,
                                         final boolean mIsTip, final String mTipAmount,
                                         final String mMobile, final String mTenureCode, final String mBankCode, final String mBankPlanCode,
                                         final String mPosEntryCmode, final String mCardHolderName, final String mOfflineApprCode, final String mOfflineAuthRRN, final String mTVR, final String mTSI,
                                         final MSWisepadControllerResponseListener responseListener) {
        processMswipeCardSaleOnline(mMerchantId, mTerminalId, mAuthCode, mInvoiceNo, mTrxRef, mStanNo,
                mCardNo, mCardExpiryDate, mIsPin, mIsTip, mTipAmount, 0, 0, true, false,
                "", false, "", "", "",
                mMobile, mTenureCode, mBankCode, mBankPlanCode,
                mPosEntryCmode, mCardHolderName, mOfflineApprCode, mOfflineAuthRRN, mTVR, mTSI,
                responseListener);
    }

    /**
     * Preauth variant that also takes mAID, with the same fixed flags and zero amounts.
     */
    public void processPreauthSaleOnline(final String mMerchantId, final String mTerminalId, final String mAuthCode, final String mInvoiceNo, final String mTrxRef, final String mStanNo,
                                         final String mCardNo, final String mCardExpiryDate, final boolean mIsPin,
                                         final boolean mIsTip, final String mTipAmount,
                                         final String mMobile, final String mTenureCode, final String mBankCode, final String mBankPlanCode,
                                         final String mPosEntryCmode, final String mCardHolderName, final String mOfflineApprCode, final String mOfflineAuthRRN, final String mTVR, final String mTSI,
                                         final String mAID, final MSWisepadControllerResponseListener responseListener) {
        processMswipeCardSaleOnline(mMerchantId, mTerminalId, mAuthCode, mInvoiceNo, mTrxRef, mStanNo,
                mCardNo, mCardExpiryDate, mIsPin, mIsTip, mTipAmount, 0, 0, true, false,
                "", false, "", "",
                mMobile, mTenureCode, mBankCode, mBankPlanCode,
                mPosEntryCmode, mCardHolderName, mOfflineApprCode, mOfflineAuthRRN, mTVR, mTSI, mAID,
                responseListener);
    }

    /**
     * EMI variant: EMI true, preauth and cash-sale false, and zero transaction and cashback
     * amounts.
     */
    public void processEMISaleOnline(final String mMerchantId, final String mTerminalId, final String mAuthCode, final String mInvoiceNo, final String mTrxRef,
                                     final String mStanNo, final String mCardNo, final String mCardExpiryDate, final boolean mIsPin, final boolean mIsTip, final String mTipAmount,
                                     final String mTenureCode, final String mBankCode, final String mBankPlanCode, final String mPosEntryCmode, final String mCardHolderName,
                                     final String mOfflineApprCode, final String mOfflineAuthRRN, final String mTVR, final String mTSI, final String mAID, final String mAPPLabel, final String mATC,
                                     final MSWisepadControllerResponseListener responseListener) {
        processMswipeCardSaleOnline(mMerchantId, mTerminalId, mAuthCode, mInvoiceNo, mTrxRef, mStanNo,
                mCardNo, mCardExpiryDate, mIsPin, mIsTip, mTipAmount, 0, 0, false, false,
                "", true, mTenureCode, mBankCode, "",
                mBankPlanCode, mPosEntryCmode, mCardHolderName, mOfflineApprCode, mOfflineAuthRRN, mTVR, mTSI, mAID, mAPPLabel, mATC,
                responseListener);
    }

    /**
     * EMI variant that also takes mARQC, with the same fixed flags and zero amounts.
     */
    public void processEMISaleOnline(final String mMerchantId, final String mTerminalId, final String mAuthCode, final String mInvoiceNo, final String mTrxRef,
                                     final String mStanNo, final String mCardNo, final String mCardExpiryDate, final boolean mIsPin, final boolean mIsTip, final String mTipAmount,
                                     final String mTenureCode, final String mBankCode, final String mBankPlanCode, final String mPosEntryCmode, final String mCardHolderName,
                                     final String mOfflineApprCode, final String mOfflineAuthRRN, final String mTVR, final String mTSI, final String mAID, final String mAPPLabel, final String mATC,
                                     final String mARQC, final MSWisepadControllerResponseListener responseListener) {
        processMswipeCardSaleOnline(mMerchantId, mTerminalId, mAuthCode, mInvoiceNo, mTrxRef, mStanNo,
                mCardNo, mCardExpiryDate, mIsPin, mIsTip, mTipAmount, 0, 0, false, false,
                "", true, mTenureCode, mBankCode,
                mBankPlanCode, mPosEntryCmode, mCardHolderName, mOfflineApprCode, mOfflineAuthRRN, mTVR, mTSI, mAID, mAPPLabel, mATC, mARQC,
                responseListener);
    }

    /**
     * Uploads the receipt signature for a finished card sale. It is not gated and does not mark
     * itself busy, yet a failure clears the busy flag and restamps the time, which opens a
     * two-second window for gated calls. The sale details come from the given sale response and
     * the signature from the receipt view.
     */
    public void processCardSaleReceipt(final String mMerchantId, final String mTerminalId, final CardSaleResponseData cardSaleResponseData,
                                       final CardSaleReceiptView cardSaleReceiptView,
                                       final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                CardSaleSignatureController cardSaleSignatureController = new CardSaleSignatureController(mContext, responseListener);
                // Sends the last four digits, amount, standId, TVR, TSI, certif and PIN flag from
                // the sale response. A null sale response or receipt view makes these getters
                // throw a NullPointerException inside the try, which the general catch reports to
                // the listener.
                cardSaleSignatureController.uploadSignature(mMerchantId, mTerminalId, cardSaleResponseData.getLast4Digits()
                        , cardSaleResponseData.getTrxAmount(), cardSaleResponseData.getStandId(), cardSaleResponseData.getTVR(), cardSaleResponseData.getTSI(),
                        cardSaleResponseData.getCertif(), cardSaleResponseData.isPin(), cardSaleReceiptView.getCardSaleSignatureData(), mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            // The receipt response here carries only the reason and stack text; the busy flag is
            // cleared before the reason is filled in.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleReceiptResponseData uploadSignatureResponseData = new CardSaleReceiptResponseData();
            uploadSignatureResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            uploadSignatureResponseData.setResponseFailureReason(e.getLocalizedMessage());
            uploadSignatureResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(uploadSignatureResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleReceiptResponseData uploadSignatureResponseData = new CardSaleReceiptResponseData();
            uploadSignatureResponseData.setResponseStatus(false);
            uploadSignatureResponseData.setResponseFailureReason(e.getLocalizedMessage());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            uploadSignatureResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(uploadSignatureResponseData);
                }
            });
        }
    }

    /**
     * Apps variant of the signature upload. It sends mInputParam and the device-supports-signature
     * flag, with an empty string in the third position, instead of fields read from a sale
     * response. Failure handling matches processCardSaleReceipt.
     */
    public void processCardSaleReceiptForApps(final String mMerchantId, final String mTerminalId, final String mInvoiceNo, final String mInputParam,
                                              final CardSaleReceiptView cardSaleReceiptView, final boolean isDeviceSupportSignautre,
                                              final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                CardSaleSignatureController cardSaleSignatureController = new CardSaleSignatureController(mContext, responseListener);
                cardSaleSignatureController.uploadSignature(mMerchantId, mTerminalId, "", mInputParam,
                        isDeviceSupportSignautre, cardSaleReceiptView.getCardSaleSignatureData(), mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleReceiptResponseData uploadSignatureResponseData = new CardSaleReceiptResponseData();
            uploadSignatureResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            uploadSignatureResponseData.setResponseFailureReason(e.getLocalizedMessage());
            uploadSignatureResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(uploadSignatureResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleReceiptResponseData uploadSignatureResponseData = new CardSaleReceiptResponseData();
            uploadSignatureResponseData.setResponseStatus(false);
            uploadSignatureResponseData.setResponseFailureReason(e.getLocalizedMessage());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            uploadSignatureResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(uploadSignatureResponseData);
                }
            });
        }
    }

    /**
     * Shared body for cash and bank sales. The gate is the same as for card sales, but a refusal
     * carries a fixed reason text and no error code or number. isBankSale picks the controller
     * method.
     */
    private void processMswipeCashSaleOnline(final String mMerchantId, final String mTerminalId, final String mTxRefNo, final String mAmount,
                                             final String mTipAmount, final String mCustomerMobileNo, final String mEmail, final boolean isBankSale, final String mBankCode, final String mBankReferenceNo,
                                             final String mInvoiceNo, final String mTable, final String mCounter, final String mCasher, final String mRemarks, final String mRef1,
                                             final String mRef2, final String mRef3, final String mRef4, final String mRef5, final String mRef6, final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {

                if (!mIsProcessStarted) {
                    if (System.currentTimeMillis() - mProcessedEndTime < GATEWAY_REQUEST_THRESHOLD_TIME) {
                        if (mIsMultipelRequestTrxResposeEnable) {
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            final CashSaleResponseData cashSaleResponseData = new CashSaleResponseData();
                            cashSaleResponseData.setResponseStatus(false);
                            // A literal reason text, unlike the Constants lookup used by the card
                            // and login refusals.
                            cashSaleResponseData.setResponseFailureReason("Multiple request exceeds...");
                            cashSaleResponseData.setExceptoinStackTrace("");
                            mIsProcessStarted = false;
                            mProcessedEndTime = System.currentTimeMillis();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    responseListener.onReponseData(cashSaleResponseData);
                                }
                            });
                        }
                    } else {
                        mIsProcessStarted = true;
                        mProcessedEndTime = System.currentTimeMillis();

                        // A cash sale sends no bank code or bank reference. A bank sale sends both
                        // in addition to the cash fields. Both branches use a new
                        // CashSaleController.
                        if (!isBankSale) {
                            CashSaleController cashSaleController = new CashSaleController(mContext, responseListener);
                            cashSaleController.CashSaleTrx(mMerchantId, mTerminalId, mAmount, mTipAmount, mCustomerMobileNo, mTxRefNo, mEmail, mInvoiceNo, mTable, mCounter, mCasher, mRemarks,
                                    mRef1, mRef2, mRef3, mRef4, mRef5, mRef6, mNetworkSource);
                        } else {
                            CashSaleController cashSaleController = new CashSaleController(mContext, responseListener);
                            cashSaleController.BankSaleTrx(mMerchantId, mTerminalId, mAmount, mTipAmount, mCustomerMobileNo, mTxRefNo, mEmail, mBankCode, mBankReferenceNo, mInvoiceNo, mTable, mCounter, mCasher, mRemarks,
                                    mRef1, mRef2, mRef3, mRef4, mRef5, mRef6, mNetworkSource);
                        }
                    }
                } else {
                    if (mIsMultipelRequestTrxResposeEnable) {
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        final CashSaleResponseData cashSaleResponseData = new CashSaleResponseData();
                        cashSaleResponseData.setResponseStatus(false);
                        cashSaleResponseData.setResponseFailureReason("Multiple request exceeds...");
                        cashSaleResponseData.setExceptoinStackTrace("");
                        mIsProcessStarted = false;
                        mProcessedEndTime = System.currentTimeMillis();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                responseListener.onReponseData(cashSaleResponseData);
                            }
                        });
                    }
                }
            }
        } catch (final DataDecryptionException e) {
            // Only decryption failures and the general case are caught. Neither catch broadcasts
            // or clears card track data.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData cashSaleResponseData = new CashSaleResponseData();
            cashSaleResponseData.setResponseStatus(false);
            cashSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cashSaleResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cashSaleResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData cashSaleResponseData = new CashSaleResponseData();
            cashSaleResponseData.setResponseStatus(false);
            cashSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            cashSaleResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cashSaleResponseData);
                }
            });
        }
    }

    /**
     * Cash sale without an invoice number: the bank flag is false, and the bank code, bank
     * reference and invoice number are empty strings.
     */
    public void processCashSaleOnline(final String mMerchantId, final String mTerminalId, final String mTxRefNo, final String mAmount,
                                      final String mTipAmount, final String mCustomerMobileNo, final String mEmail, final String mTable, final String mCounter,
                                      final String mCasher, final String mRemarks, final String mRef1,
                                      final String mRef2, final String mRef3, final String mRef4, final String mRef5, final String mRef6, final MSWisepadControllerResponseListener responseListener) {

        processMswipeCashSaleOnline(mMerchantId, mTerminalId, mTxRefNo, mAmount, mTipAmount, mCustomerMobileNo, mEmail, false, "", "",
                "", mTable, mCounter, mCasher, mRemarks, mRef1, mRef2, mRef3, mRef4, mRef5, mRef6,
                responseListener);
    }

    /**
     * Cash sale with the caller's invoice number; the bank fields are empty strings as above.
     */
    public void processCashSaleOnline(final String mMerchantId, final String mTerminalId, final String mTxRefNo, final String mAmount,
                                      final String mTipAmount, final String mCustomerMobileNo, final String mEmail, final String mInvoiceNo, final String mTable, final String mCounter,
                                      final String mCasher, final String mRemarks, final String mRef1,
                                      final String mRef2, final String mRef3, final String mRef4, final String mRef5, final String mRef6, final MSWisepadControllerResponseListener responseListener) {
        processMswipeCashSaleOnline(mMerchantId, mTerminalId, mTxRefNo, mAmount, mTipAmount, mCustomerMobileNo, mEmail, false, "", "",
                mInvoiceNo, mTable, mCounter, mCasher, mRemarks, mRef1, mRef2, mRef3, mRef4, mRef5, mRef6,
                responseListener);
    }

    /**
     * Bank sale without an invoice number: the bank flag is true, with the caller's bank code and
     * reference and an empty invoice number.
     */
    public void processBankSaleOnline(final String mMerchantId, final String mTerminalId, final String mTxRefNo, final String mAmount,
                                      final String mTipAmount, final String mCustomerMobileNo, final String mEmail, final String mBankCode, final String mBankReferenceNo,
                                      final String mTable, final String mCounter, final String mCasher, final String mRemarks, final String mRef1,
                                      final String mRef2, final String mRef3, final String mRef4, final String mRef5, final String mRef6, final MSWisepadControllerResponseListener responseListener) {
        processMswipeCashSaleOnline(mMerchantId, mTerminalId, mTxRefNo, mAmount, mTipAmount, mCustomerMobileNo, mEmail, true, mBankCode, mBankReferenceNo,
                "", mTable, mCounter, mCasher, mRemarks, mRef1, mRef2, mRef3, mRef4, mRef5, mRef6, responseListener);
    }

    /**
     * Bank sale with the caller's invoice number as well as the bank code and reference.
     */
    public void processBankSaleOnline(final String mMerchantId, final String mTerminalId, final String mTxRefNo, final String mAmount,
                                      final String mTipAmount, final String mCustomerMobileNo, final String mEmail, final String mBankCode, final String mBankReferenceNo,
                                      final String mInvoiceNo, final String mTable, final String mCounter, final String mCasher, final String mRemarks, final String mRef1,
                                      final String mRef2, final String mRef3, final String mRef4, final String mRef5, final String mRef6, final MSWisepadControllerResponseListener responseListener) {
        processMswipeCashSaleOnline(mMerchantId, mTerminalId, mTxRefNo, mAmount, mTipAmount, mCustomerMobileNo, mEmail, true, mBankCode, mBankReferenceNo,
                mInvoiceNo, mTable, mCounter, mCasher, mRemarks, mRef1, mRef2, mRef3, mRef4, mRef5, mRef6,
                responseListener);
    }

    /**
     * Gated cash sale for apps that sends only merchant, terminal, reference and amount. Refusals
     * and failures are handled as in the shared cash body.
     */
    public void processCashSaleOnlineForApps(final String mMerchantId, final String mTerminalId, final String mTxRefNo, final String mAmount,
                                             final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {

                if (!mIsProcessStarted) {
                    if (System.currentTimeMillis() - mProcessedEndTime < GATEWAY_REQUEST_THRESHOLD_TIME) {
                        if (mIsMultipelRequestTrxResposeEnable) {
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            final CashSaleResponseData cashSaleResponseData = new CashSaleResponseData();
                            cashSaleResponseData.setResponseStatus(false);
                            cashSaleResponseData.setResponseFailureReason("Multiple request exceeds...");
                            cashSaleResponseData.setExceptoinStackTrace("");
                            mIsProcessStarted = false;
                            mProcessedEndTime = System.currentTimeMillis();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    responseListener.onReponseData(cashSaleResponseData);
                                }
                            });
                        }
                    } else {
                        // Busy flag and stamp are set inside the lock, before the controller is
                        // built, as in every gated method.
                        mIsProcessStarted = true;
                        mProcessedEndTime = System.currentTimeMillis();

                        CashSaleController cashSaleController = new CashSaleController(mContext, responseListener);
                        cashSaleController.CashSaleTrxForApps(mMerchantId, mTerminalId, mTxRefNo, mAmount, mNetworkSource);

                    }
                } else {
                    if (mIsMultipelRequestTrxResposeEnable) {
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        final CashSaleResponseData cashSaleResponseData = new CashSaleResponseData();
                        cashSaleResponseData.setResponseStatus(false);
                        cashSaleResponseData.setResponseFailureReason("Multiple request exceeds...");
                        cashSaleResponseData.setExceptoinStackTrace("");
                        mIsProcessStarted = false;
                        mProcessedEndTime = System.currentTimeMillis();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                responseListener.onReponseData(cashSaleResponseData);
                            }
                        });
                    }
                }

            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData cashSaleResponseData = new CashSaleResponseData();
            cashSaleResponseData.setResponseStatus(false);
            cashSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cashSaleResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cashSaleResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData cashSaleResponseData = new CashSaleResponseData();
            cashSaleResponseData.setResponseStatus(false);
            cashSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            cashSaleResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cashSaleResponseData);
                }
            });
        }
    }

    /**
     * Bank-sale counterpart of processCashSaleOnlineForApps, calling BankSaleTrxForApps with the
     * same four values.
     */
    public void processBankSaleOnlineForApps(final String mMerchantId, final String mTerminalId, final String mTxRefNo, final String mAmount,
                                             final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {

                if (!mIsProcessStarted) {
                    if (System.currentTimeMillis() - mProcessedEndTime < GATEWAY_REQUEST_THRESHOLD_TIME) {
                        if (mIsMultipelRequestTrxResposeEnable) {
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            final CashSaleResponseData cashSaleResponseData = new CashSaleResponseData();
                            cashSaleResponseData.setResponseStatus(false);
                            cashSaleResponseData.setResponseFailureReason("Multiple request exceeds...");
                            cashSaleResponseData.setExceptoinStackTrace("");
                            mIsProcessStarted = false;
                            mProcessedEndTime = System.currentTimeMillis();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    responseListener.onReponseData(cashSaleResponseData);
                                }
                            });
                        }
                    } else {
                        mIsProcessStarted = true;
                        mProcessedEndTime = System.currentTimeMillis();

                        CashSaleController cashSaleController = new CashSaleController(mContext, responseListener);
                        // Only the four caller values and the current network source are sent;
                        // there are no bank code or reference arguments here.
                        cashSaleController.BankSaleTrxForApps(mMerchantId, mTerminalId, mTxRefNo, mAmount, mNetworkSource);

                    }
                } else {
                    if (mIsMultipelRequestTrxResposeEnable) {
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        final CashSaleResponseData cashSaleResponseData = new CashSaleResponseData();
                        cashSaleResponseData.setResponseStatus(false);
                        cashSaleResponseData.setResponseFailureReason("Multiple request exceeds...");
                        cashSaleResponseData.setExceptoinStackTrace("");
                        mIsProcessStarted = false;
                        mProcessedEndTime = System.currentTimeMillis();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                responseListener.onReponseData(cashSaleResponseData);
                            }
                        });
                    }
                }

            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData cashSaleResponseData = new CashSaleResponseData();
            cashSaleResponseData.setResponseStatus(false);
            cashSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cashSaleResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cashSaleResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData cashSaleResponseData = new CashSaleResponseData();
            cashSaleResponseData.setResponseStatus(false);
            cashSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            cashSaleResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cashSaleResponseData);
                }
            });
        }
    }

    /**
     * Uploads the signature for a cash sale, using the invoice and voucher numbers from the cash
     * response. Not gated; failures clear the busy flag and restamp the time. A null response or
     * view throws inside the try and reaches the general catch.
     */
    public void processCashSaleReceipt(final String mMerchantId, final String mTerminalId, final CashSaleResponseData cashSaleResponseData, final CashSaleReceiptView cashSaleReceiptView,
                                       final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                CashSaleSignatureController cashSaleSignatureController = new CashSaleSignatureController(mContext, responseListener);
                cashSaleSignatureController.uploadSignature(mMerchantId, mTerminalId, cashSaleResponseData.getInvoiceNo()
                        , cashSaleResponseData.getVoucherNo(), cashSaleReceiptView.getCashSaleSignatureData(), mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSaleReceiptResponseData uploadSignatureResponseData = new CashSaleReceiptResponseData();
            uploadSignatureResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            uploadSignatureResponseData.setResponseFailureReason(e.getLocalizedMessage());
            uploadSignatureResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(uploadSignatureResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSaleReceiptResponseData uploadSignatureResponseData = new CashSaleReceiptResponseData();
            uploadSignatureResponseData.setResponseStatus(false);
            uploadSignatureResponseData.setResponseFailureReason(e.getLocalizedMessage());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            uploadSignatureResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(uploadSignatureResponseData);
                }
            });
        }
    }

    /**
     * Last-transaction lookup filtered by the card's last four digits, through the extended
     * controller call. Not gated. A failure clears the busy flag but keeps the time, so a gated
     * call still waits out two seconds from the last stamp: stamped at t=10,000 ms, then a failure
     * here at 10,500, a login at 11,000 is refused and one at 12,000 passes.
     */
    public void getLastTransactionDetails(final String mMerchantId, final String mUserName, final String cardLastFourDigit,
                                          final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                LastTrxStatusController lastTrxStatusController = new LastTrxStatusController(mContext, responseListener);
                lastTrxStatusController.getLastTrxStatusExtended(mMerchantId, mUserName, cardLastFourDigit, mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            // Decryption failure: reason and stack text only; the busy flag is cleared and the
            // time is left as it was.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final LastTransactionResponseData lastTransactionResponseData = new LastTransactionResponseData();
            lastTransactionResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            lastTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            lastTransactionResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(lastTransactionResponseData);
                }
            });
        } catch (Exception e) {
            // General failure: the trace is printed and captured, and again only the busy flag is
            // cleared.
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final LastTransactionResponseData lastTransactionResponseData = new LastTransactionResponseData();
            lastTransactionResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            lastTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            lastTransactionResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(lastTransactionResponseData);
                }
            });
        }
    }

    /**
     * The same lookup without the card digits, through the plain controller call.
     */
    public void getLastTransactionDetails(final String mMerchantId, final String mUserName,
                                          final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                LastTrxStatusController lastTrxStatusController = new LastTrxStatusController(mContext, responseListener);
                lastTrxStatusController.getLastTrxStatus(mMerchantId, mUserName, mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            // Neither catch in this overload touches the busy flag or the time; the listener only
            // gets the failure response.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final LastTransactionResponseData lastTransactionResponseData = new LastTransactionResponseData();
            lastTransactionResponseData.setResponseStatus(false);
            lastTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            lastTransactionResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(lastTransactionResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final LastTransactionResponseData lastTransactionResponseData = new LastTransactionResponseData();
            lastTransactionResponseData.setResponseStatus(false);
            lastTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            lastTransactionResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(lastTransactionResponseData);
                }
            });
        }
    }

    /**
     * EMI details lookup by auth code and batch number. Not gated; failures clear the busy flag
     * only.
     */
    public void getEMISaleTrxDetails(final String mMerchantId, final String mUserName, final String mAuthCode, final String mBatchNo,
                                     final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                GetEmiDeatilsController getEmiDeatilsController = new GetEmiDeatilsController(mContext, responseListener);
                getEmiDeatilsController.getEmiDetials(mMerchantId, mUserName, mAuthCode, mBatchNo, mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            // The EMI details response gets the reason and stack text; the stamp is left
            // unchanged.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final EMITransactionDetailsResponseData emiTransactionDetailsResponsedata = new EMITransactionDetailsResponseData();
            emiTransactionDetailsResponsedata.setResponseStatus(false);
            mIsProcessStarted = false;
            emiTransactionDetailsResponsedata.setResponseFailureReason(e.getLocalizedMessage());
            emiTransactionDetailsResponsedata.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(emiTransactionDetailsResponsedata);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final EMITransactionDetailsResponseData emiTransactionDetailsResponsedata = new EMITransactionDetailsResponseData();
            emiTransactionDetailsResponsedata.setResponseStatus(false);
            mIsProcessStarted = false;
            emiTransactionDetailsResponsedata.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            emiTransactionDetailsResponsedata.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(emiTransactionDetailsResponsedata);
                }
            });
        }
    }

    /**
     * Card-sale details lookup with a batch number, asking the controller for void details of type
     * TRX_VOID. Not gated; failures clear the busy flag only.
     */
    public void getCardSaleTrxDetails(final String mMerchantId, final String mUserName, final String mAuthCode, final String mTrxRef,
                                      final String mStanNo, final String mBatchNo,
                                      final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                GetCardSaleTrxDetails getCardSaleTrxDetails = new GetCardSaleTrxDetails(mContext, responseListener);
                getCardSaleTrxDetails.getVoidTxrDetails(mMerchantId, mUserName, mAuthCode, mTrxRef, mStanNo, mBatchNo, mNetworkSource, GetCardSaleTrxDetails.TRX_TYPE.TRX_VOID);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final TransactionDetailsResponseData voidTransactionResponseData = new TransactionDetailsResponseData();
            voidTransactionResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            voidTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            voidTransactionResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(voidTransactionResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final TransactionDetailsResponseData voidTransactionResponseData = new TransactionDetailsResponseData();
            voidTransactionResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            voidTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            voidTransactionResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(voidTransactionResponseData);
                }
            });
        }
    }

    /**
     * The same lookup with an empty batch number and the same TRX_VOID type.
     */
    public void getCardSaleTrxDetails(final String mMerchantId, final String mUserName, final String mAuthCode, final String mTrxRef,
                                      final String mStanNo,
                                      final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                GetCardSaleTrxDetails getCardSaleTrxDetails = new GetCardSaleTrxDetails(mContext, responseListener);
                getCardSaleTrxDetails.getVoidTxrDetails(mMerchantId, mUserName, mAuthCode, mTrxRef, mStanNo, "", mNetworkSource, GetCardSaleTrxDetails.TRX_TYPE.TRX_VOID);
            }
        } catch (final DataDecryptionException e) {
            // Failure responses are TransactionDetailsResponseData, as in the batch overload, and
            // only the busy flag is cleared.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final TransactionDetailsResponseData voidTransactionResponseData = new TransactionDetailsResponseData();
            voidTransactionResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            voidTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            voidTransactionResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(voidTransactionResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final TransactionDetailsResponseData voidTransactionResponseData = new TransactionDetailsResponseData();
            voidTransactionResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            voidTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            voidTransactionResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(voidTransactionResponseData);
                }
            });
        }
    }

    /**
     * OTP variant of the same lookup, calling getVoidTxrDetailsForOTP with an empty batch number
     * and TRX_VOID.
     */
    public void getCardSaleTrxDetailsForOTP(final String mMerchantId, final String mUserName, final String mAuthCode, final String mTrxRef,
                                            final String mStanNo,
                                            final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                GetCardSaleTrxDetails getCardSaleTrxDetails = new GetCardSaleTrxDetails(mContext, responseListener);
                getCardSaleTrxDetails.getVoidTxrDetailsForOTP(mMerchantId, mUserName, mAuthCode, mTrxRef, mStanNo, "", mNetworkSource, GetCardSaleTrxDetails.TRX_TYPE.TRX_VOID);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final TransactionDetailsResponseData voidTransactionResponseData = new TransactionDetailsResponseData();
            voidTransactionResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            voidTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            voidTransactionResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(voidTransactionResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final TransactionDetailsResponseData voidTransactionResponseData = new TransactionDetailsResponseData();
            voidTransactionResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            voidTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            voidTransactionResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(voidTransactionResponseData);
                }
            });
        }
    }

    /**
     * Card scheme lookup by card number. Ungated like changePassword, it still marks itself busy
     * and stamps the time, so a gated call right after it goes to the busy branch. No network
     * source is passed to this controller.
     */
    public void getCardScheme(final String mMerchantId, final String mUserName, final String mCardNo,
                              final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                mIsProcessStarted = true;
                mProcessedEndTime = System.currentTimeMillis();
                CardBinDataController mCardBinDataController = new CardBinDataController(mContext, responseListener);
                mCardBinDataController.getCardType(mMerchantId, mUserName, mCardNo);
            }
        } catch (final DataDecryptionException e) {
            // Failures clear the busy flag and restamp the time, like the other methods that set
            // the flag themselves.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardTypeResponseData responsedata = new CardTypeResponseData();
            responsedata.setResponseStatus(false);
            responsedata.setResponseFailureReason(e.getLocalizedMessage());
            responsedata.setExceptoinStackTrace(e.getExceptionStackStrace());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(responsedata);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardTypeResponseData responsedata = new CardTypeResponseData();
            responsedata.setResponseStatus(false);
            responsedata.setResponseFailureReason(e.getLocalizedMessage());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            responsedata.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(responsedata);
                }
            });
        }
    }


    /**
     * Asks the controller to send an OTP, using only the merchant id and user name. Not gated; a
     * failure clears the busy flag only.
     */
    public void initiateVoidTransactionWithOTP(final String mMerchantId, final String mUserName, final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                VoidOTPController mVoidOTPController = new VoidOTPController(mContext, responseListener);
                mVoidOTPController.sendOTP(mMerchantId, mUserName);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final OTPResponseData otpResponseData = new OTPResponseData();
            otpResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            otpResponseData.setResponseFailureReason(e.getLocalizedMessage());
            otpResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(otpResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final OTPResponseData otpResponseData = new OTPResponseData();
            otpResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            otpResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            otpResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(otpResponseData);
                }
            });
        }
    }

    /**
     * Card-sale void of type TRX_VOID with an auth code; an empty string and mRemarks are passed
     * to the controller after mRetRefNo. Not gated; failures clear the busy flag and restamp the
     * time.
     */
    public void processVoidTransaction(final String mMerchantId, final String mUserName, final String mAuthCode, final String mBatchNo, final String mTrxRef,
                                       final String mStanNo, final String mRetRefNo, final String mRemarks, final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                VoidSaleController voidSaleController = new VoidSaleController(mContext, responseListener);
                voidSaleController.voidCardSaleTrx(mMerchantId, mUserName, mAuthCode, mBatchNo, mTrxRef, mStanNo, mRetRefNo, "", mRemarks, mNetworkSource, VoidSaleController.TRX_TYPE.TRX_VOID);
            }
        } catch (final DataDecryptionException e) {
            // The decryption catch answers with a VoidTransactionResponseData carrying the reason
            // and stack text.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final VoidTransactionResponseData voidTransactionResponseData = new VoidTransactionResponseData();
            voidTransactionResponseData.setResponseStatus(false);
            voidTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            voidTransactionResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(voidTransactionResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final TransactionDetailsResponseData voidTransactionResponseData = new TransactionDetailsResponseData();
            voidTransactionResponseData.setResponseStatus(false);
            voidTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            voidTransactionResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(voidTransactionResponseData);
                }
            });
        }
    }

    /**
     * Void of type TRX_VOID carrying mAthuNo and mOTP, through the OTP-aware void controller. Not
     * gated; failures clear the busy flag and restamp the time.
     */
    public void processVoidTransactionWithOTP(final String mMerchantId, final String mUserName, final String mAuthCode, final String mBatchNo, final String mTrxRef,
                                              final String mStanNo, final String mRetRefNo, final String mAthuNo, final String mOTP, final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                VoidSaleControllerWithOTP voidSaleControllerWithOTP = new VoidSaleControllerWithOTP(mContext, responseListener);
                voidSaleControllerWithOTP.voidCardSaleTrx(mMerchantId, mUserName, mAuthCode, mBatchNo, mTrxRef, mStanNo, mRetRefNo, "", mAthuNo, mOTP, mNetworkSource, VoidSaleControllerWithOTP.TRX_TYPE.TRX_VOID);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final VoidTransactionResponseData voidTransactionResponseData = new VoidTransactionResponseData();
            voidTransactionResponseData.setResponseStatus(false);
            voidTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            voidTransactionResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(voidTransactionResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final TransactionDetailsResponseData voidTransactionResponseData = new TransactionDetailsResponseData();
            voidTransactionResponseData.setResponseStatus(false);
            voidTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            voidTransactionResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(voidTransactionResponseData);
                }
            });
        }
    }

    /**
     * Deprecated overload without an auth code. It calls the same controller method with TRX_VOID
     * and two empty strings after mRemarks.
     */
    @Deprecated
    public void processVoidTransaction(final String mMerchantId, final String mUserName, final String mBatchNo, final String mTrxRef,
                                       final String mStanNo, final String mRetRefNo, final String mRemarks, final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                VoidSaleController voidSaleController = new VoidSaleController(mContext, responseListener);
                voidSaleController.voidCardSaleTrx(mMerchantId, mUserName, mBatchNo, mTrxRef, mStanNo, mRetRefNo, mRemarks, "", "", mNetworkSource, VoidSaleController.TRX_TYPE.TRX_VOID);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final VoidTransactionResponseData voidTransactionResponseData = new VoidTransactionResponseData();
            voidTransactionResponseData.setResponseStatus(false);
            voidTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            voidTransactionResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(voidTransactionResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final TransactionDetailsResponseData voidTransactionResponseData = new TransactionDetailsResponseData();
            voidTransactionResponseData.setResponseStatus(false);
            voidTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            voidTransactionResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(voidTransactionResponseData);
                }
            });
        }
    }

    /**
     * Preauth details lookup by auth code, reference and batch number. Not gated; failures clear
     * the busy flag only.
     */
    public void getPreauthSaleTrxDetails(final String mMerchantId, final String mUserName, final String mAuthCode, final String mTrxRef,
                                         final String mBatchNo,
                                         final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                GetPreAuthDetailsController getPreAuthDetailsController = new GetPreAuthDetailsController(mContext, responseListener);
                getPreAuthDetailsController.GetPreAuthDetials(mMerchantId, mUserName, mAuthCode, mTrxRef, mBatchNo, mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final PreauthTransactionDetailsResponsedata preauthTransactionDetailsResponsedata = new PreauthTransactionDetailsResponsedata();
            preauthTransactionDetailsResponsedata.setResponseStatus(false);
            mIsProcessStarted = false;
            preauthTransactionDetailsResponsedata.setResponseFailureReason(e.getLocalizedMessage());
            preauthTransactionDetailsResponsedata.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(preauthTransactionDetailsResponsedata);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final PreauthTransactionDetailsResponsedata preauthTransactionDetailsResponsedata = new PreauthTransactionDetailsResponsedata();
            preauthTransactionDetailsResponsedata.setResponseStatus(false);
            mIsProcessStarted = false;
            preauthTransactionDetailsResponsedata.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            preauthTransactionDetailsResponsedata.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(preauthTransactionDetailsResponsedata);
                }
            });
        }
    }

    /**
     * Preauth void: the same void controller as processVoidTransaction, with TRX_PREAUTH as the
     * transaction type.
     */
    public void processPreauthVoidTransaction(final String mMerchantId, final String mUserName, final String mAuthCode, final String mBatchNo, final String mTrxRef,
                                              final String mStanNo, final String mRetRefNo, final String mRemarks, final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                VoidSaleController voidSaleController = new VoidSaleController(mContext, responseListener);
                voidSaleController.voidCardSaleTrx(mMerchantId, mUserName, mAuthCode, mBatchNo, mTrxRef, mStanNo, mRetRefNo, mRemarks, "", mNetworkSource, VoidSaleController.TRX_TYPE.TRX_PREAUTH);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            // Decryption failures reach the listener as a VoidTransactionResponseData; the flag is
            // cleared and the time restamped.
            final VoidTransactionResponseData preuthvoidTransactionResponseData = new VoidTransactionResponseData();
            preuthvoidTransactionResponseData.setResponseStatus(false);
            preuthvoidTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            preuthvoidTransactionResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(preuthvoidTransactionResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final TransactionDetailsResponseData voidTransactionResponseData = new TransactionDetailsResponseData();
            voidTransactionResponseData.setResponseStatus(false);
            voidTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            voidTransactionResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(voidTransactionResponseData);
                }
            });
        }
    }

    /**
     * Cash-sale details lookup. An empty string and true are passed alongside the reference,
     * invoice and batch numbers. Not gated; failures clear the busy flag only.
     */
    public void getCashSaleTrxDetails(final String mMerchantId, final String mUserName, final String mTrxRefNo, final String mInvoiceNo,
                                      final String mBatchNo,
                                      final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                GetCashSaleTrxDetails getCashSaleTrxDetails = new GetCashSaleTrxDetails(mContext, responseListener);
                getCashSaleTrxDetails.getCashTxrDetails(mMerchantId, mUserName, mTrxRefNo, mInvoiceNo, "", true, mBatchNo, mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSaleTrxDetailsResponseData cashSaleTrxDetailsResponseData = new CashSaleTrxDetailsResponseData();
            cashSaleTrxDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            cashSaleTrxDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cashSaleTrxDetailsResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cashSaleTrxDetailsResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSaleTrxDetailsResponseData cashSaleTrxDetailsResponseData = new CashSaleTrxDetailsResponseData();
            cashSaleTrxDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            cashSaleTrxDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            cashSaleTrxDetailsResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cashSaleTrxDetailsResponseData);
                }
            });
        }
    }

    /**
     * Cash-sale void by invoice, retrieval reference and voucher numbers. Not gated; failures
     * clear the busy flag and restamp the time.
     */
    public void processCashVoidTransaction(final String mMerchantId, final String mUserName, final String mInvoiceNo, final String mRetReferenceNo,
                                           final String mVoucherNo,
                                           final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                VoidCashSaleController voidCashSaleController = new VoidCashSaleController(mContext, responseListener);
                voidCashSaleController.voidCashSaleTrx(mMerchantId, mUserName, mInvoiceNo, mRetReferenceNo, mVoucherNo, mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final VoidTransactionResponseData voidTransactionResponseData = new VoidTransactionResponseData();
            voidTransactionResponseData.setResponseStatus(false);
            voidTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            voidTransactionResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(voidTransactionResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final TransactionDetailsResponseData voidTransactionResponseData = new TransactionDetailsResponseData();
            voidTransactionResponseData.setResponseStatus(false);
            voidTransactionResponseData.setResponseFailureReason(e.getLocalizedMessage());
            mIsProcessStarted = false;
            mProcessedEndTime = System.currentTimeMillis();
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            voidTransactionResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(voidTransactionResponseData);
                }
            });
        }
    }

    /**
     * Card history with an empty string where the auth-code overload passes mAuthCode. Not gated;
     * failures clear the busy flag only.
     */
    public void getCardHistory(final String mMerchantId, final String mUserName,
                               final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                CardHistoryController cardHistoryController = new CardHistoryController(mContext, responseListener);
                cardHistoryController.getCardHistory(mMerchantId, mUserName, "", mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardHistoryDetailsResponseData cardHistoryDetailsResponseData = new CardHistoryDetailsResponseData();
            cardHistoryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            cardHistoryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cardHistoryDetailsResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cardHistoryDetailsResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardHistoryDetailsResponseData cardHistoryDetailsResponseData = new CardHistoryDetailsResponseData();
            cardHistoryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            cardHistoryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            cardHistoryDetailsResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cardHistoryDetailsResponseData);
                }
            });
        }
    }

    /**
     * Card history filtered by the caller's auth code; the rest is as in the overload above.
     */
    public void getCardHistory(final String mMerchantId, final String mUserName, final String mAuthCode,
                               final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                CardHistoryController cardHistoryController = new CardHistoryController(mContext, responseListener);
                cardHistoryController.getCardHistory(mMerchantId, mUserName, mAuthCode, mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardHistoryDetailsResponseData cardHistoryDetailsResponseData = new CardHistoryDetailsResponseData();
            cardHistoryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            cardHistoryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cardHistoryDetailsResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cardHistoryDetailsResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardHistoryDetailsResponseData cardHistoryDetailsResponseData = new CardHistoryDetailsResponseData();
            cardHistoryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            cardHistoryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            cardHistoryDetailsResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cardHistoryDetailsResponseData);
                }
            });
        }
    }

    /**
     * Cash history with an empty string in the auth-code position. Not gated; failures clear the
     * busy flag only.
     */
    public void getCashHistory(final String mMerchantId, final String mUserName,
                               final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                CashHistoryController cashHistoryController = new CashHistoryController(mContext, responseListener);
                cashHistoryController.getCashHistory(mMerchantId, mUserName, "", mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashHistoryDetailsResponseData cashHistoryDetailsResponseData = new CashHistoryDetailsResponseData();
            cashHistoryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            cashHistoryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cashHistoryDetailsResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cashHistoryDetailsResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashHistoryDetailsResponseData cashHistoryDetailsResponseData = new CashHistoryDetailsResponseData();
            cashHistoryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            cashHistoryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            cashHistoryDetailsResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cashHistoryDetailsResponseData);
                }
            });
        }
    }

    /**
     * Cash history with the caller's auth code.
     */
    public void getCashHistory(final String mMerchantId, final String mUserName, final String mAuthCode,
                               final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                CashHistoryController cashHistoryController = new CashHistoryController(mContext, responseListener);
                cashHistoryController.getCashHistory(mMerchantId, mUserName, mAuthCode, mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashHistoryDetailsResponseData cashHistoryDetailsResponseData = new CashHistoryDetailsResponseData();
            cashHistoryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            cashHistoryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cashHistoryDetailsResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cashHistoryDetailsResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashHistoryDetailsResponseData cashHistoryDetailsResponseData = new CashHistoryDetailsResponseData();
            cashHistoryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            cashHistoryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            cashHistoryDetailsResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cashHistoryDetailsResponseData);
                }
            });
        }
    }

    /**
     * Bank history with an empty auth code. Not gated; failures clear the busy flag only.
     */
    public void getBankHistory(final String mMerchantId, final String mUserName,
                               final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                BankHistoryController bankHistoryController = new BankHistoryController(mContext, responseListener);
                bankHistoryController.getBankHistory(mMerchantId, mUserName, "", mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final BankHistoryDetailsResponseData bankHistoryDetailsResponseData = new BankHistoryDetailsResponseData();
            bankHistoryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            bankHistoryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            bankHistoryDetailsResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(bankHistoryDetailsResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final BankHistoryDetailsResponseData bankHistoryDetailsResponseData = new BankHistoryDetailsResponseData();
            bankHistoryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            bankHistoryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            bankHistoryDetailsResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(bankHistoryDetailsResponseData);
                }
            });
        }
    }

    /**
     * Bank history with the caller's auth code.
     */
    public void getBankHistory(final String mMerchantId, final String mUserName, final String mAuthCode,
                               final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                BankHistoryController bankHistoryController = new BankHistoryController(mContext, responseListener);
                bankHistoryController.getBankHistory(mMerchantId, mUserName, mAuthCode, mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final BankHistoryDetailsResponseData bankHistoryDetailsResponseData = new BankHistoryDetailsResponseData();
            bankHistoryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            bankHistoryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            bankHistoryDetailsResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(bankHistoryDetailsResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final BankHistoryDetailsResponseData bankHistoryDetailsResponseData = new BankHistoryDetailsResponseData();
            bankHistoryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            bankHistoryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            bankHistoryDetailsResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(bankHistoryDetailsResponseData);
                }
            });
        }
    }

    /**
     * Card summary for one date; the end date is sent as an empty string. Not gated; failures
     * clear the busy flag only.
     */
    public void getCardSummary(final String mMerchantId, final String mUserName, final String mDate,
                               final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                CardSummaryController cardSummaryController = new CardSummaryController(mContext, responseListener);
                cardSummaryController.getCardSummary(mMerchantId, mUserName, mDate, "", mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSummaryDetailsResponseData cardSummaryDetailsResponseData = new CardSummaryDetailsResponseData();
            cardSummaryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            cardSummaryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cardSummaryDetailsResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cardSummaryDetailsResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSummaryDetailsResponseData cardSummaryDetailsResponseData = new CardSummaryDetailsResponseData();
            cardSummaryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            cardSummaryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            cardSummaryDetailsResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cardSummaryDetailsResponseData);
                }
            });
        }
    }

    /**
     * Card summary for the range from mDate to mEndDate, both passed as given and not checked
     * here.
     */
    public void getCardSummary(final String mMerchantId, final String mUserName, final String mDate, final String mEndDate,
                               final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                CardSummaryController cardSummaryController = new CardSummaryController(mContext, responseListener);
                cardSummaryController.getCardSummary(mMerchantId, mUserName, mDate, mEndDate, mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSummaryDetailsResponseData cardSummaryDetailsResponseData = new CardSummaryDetailsResponseData();
            cardSummaryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            cardSummaryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cardSummaryDetailsResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cardSummaryDetailsResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSummaryDetailsResponseData cardSummaryDetailsResponseData = new CardSummaryDetailsResponseData();
            cardSummaryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            cardSummaryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            cardSummaryDetailsResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cardSummaryDetailsResponseData);
                }
            });
        }
    }

    /**
     * Cash summary for one date, with an empty end date.
     */
    public void getCashSummary(final String mMerchantId, final String mUserName, final String mDate,
                               final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                CashSummaryController cashSummaryController = new CashSummaryController(mContext, responseListener);
                cashSummaryController.getCashSummary(mMerchantId, mUserName, mDate, "", mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSummaryDetailsResponseData cashSummaryDetailsResponseData = new CashSummaryDetailsResponseData();
            cashSummaryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            cashSummaryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cashSummaryDetailsResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cashSummaryDetailsResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSummaryDetailsResponseData cashSummaryDetailsResponseData = new CashSummaryDetailsResponseData();
            cashSummaryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            cashSummaryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            cashSummaryDetailsResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cashSummaryDetailsResponseData);
                }
            });
        }
    }

    /**
     * Cash summary for a date range.
     */
    public void getCashSummary(final String mMerchantId, final String mUserName, final String mDate, final String mEndDate,
                               final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                CashSummaryController cashSummaryController = new CashSummaryController(mContext, responseListener);
                cashSummaryController.getCashSummary(mMerchantId, mUserName, mDate, mEndDate, mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSummaryDetailsResponseData cashSummaryDetailsResponseData = new CashSummaryDetailsResponseData();
            cashSummaryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            cashSummaryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            cashSummaryDetailsResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cashSummaryDetailsResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSummaryDetailsResponseData cashSummaryDetailsResponseData = new CashSummaryDetailsResponseData();
            cashSummaryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            cashSummaryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            cashSummaryDetailsResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(cashSummaryDetailsResponseData);
                }
            });
        }
    }

    /**
     * Bank summary for one date, with an empty end date.
     */
    public void getBankSummary(final String mMerchantId, final String mUserName, final String mDate,
                               final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                BankSummaryController bankSummaryController = new BankSummaryController(mContext, responseListener);
                bankSummaryController.getBankSummary(mMerchantId, mUserName, mDate, "", mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final BankSummaryDetailsResponseData bankSummaryDetailsResponseData = new BankSummaryDetailsResponseData();
            bankSummaryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            bankSummaryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            bankSummaryDetailsResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(bankSummaryDetailsResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final BankSummaryDetailsResponseData bankSummaryDetailsResponseData = new BankSummaryDetailsResponseData();
            bankSummaryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            bankSummaryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            bankSummaryDetailsResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(bankSummaryDetailsResponseData);
                }
            });
        }
    }

    /**
     * Bank summary for a date range; failure handling is the same as for the single-date overload.
     */
    public void getBankSummary(final String mMerchantId, final String mUserName, final String mDate, final String mEndDate,
                               final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                BankSummaryController bankSummaryController = new BankSummaryController(mContext, responseListener);
                bankSummaryController.getBankSummary(mMerchantId, mUserName, mDate, mEndDate, mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final BankSummaryDetailsResponseData bankSummaryDetailsResponseData = new BankSummaryDetailsResponseData();
            bankSummaryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            bankSummaryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            bankSummaryDetailsResponseData.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(bankSummaryDetailsResponseData);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final BankSummaryDetailsResponseData bankSummaryDetailsResponseData = new BankSummaryDetailsResponseData();
            bankSummaryDetailsResponseData.setResponseStatus(false);
            mIsProcessStarted = false;
            bankSummaryDetailsResponseData.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            bankSummaryDetailsResponseData.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(bankSummaryDetailsResponseData);
                }
            });
        }
    }

    /**
     * Asks the controller to resend a receipt for the given batch and invoice to mEmail. Not
     * gated; failures clear the busy flag only.
     */
    public void processResendReceipt(final String mMerchantId, final String mUserName, final String mBatchNo, final String mInvoiceNo,
                                     final String mEmail, final MSWisepadControllerResponseListener responseListener) {
        try {
            synchronized (MSWisepadController.this) {
                ResendReceiptController resendReceiptController = new ResendReceiptController(mContext, responseListener);
                resendReceiptController.resendReceipt(mMerchantId, mUserName, mBatchNo, mInvoiceNo, mEmail, mNetworkSource);
            }
        } catch (final DataDecryptionException e) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            final ResendReceiptResponsedata resendReceiptResponsedata = new ResendReceiptResponsedata();
            resendReceiptResponsedata.setResponseStatus(false);
            mIsProcessStarted = false;
            resendReceiptResponsedata.setResponseFailureReason(e.getLocalizedMessage());
            resendReceiptResponsedata.setExceptoinStackTrace(e.getExceptionStackStrace());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(resendReceiptResponsedata);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final ResendReceiptResponsedata resendReceiptResponsedata = new ResendReceiptResponsedata();
            resendReceiptResponsedata.setResponseStatus(false);
            mIsProcessStarted = false;
            resendReceiptResponsedata.setResponseFailureReason(e.getLocalizedMessage());
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            resendReceiptResponsedata.setExceptoinStackTrace(errors.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onReponseData(resendReceiptResponsedata);
                }
            });
        }
    }

    /**
     * Sends a broadcast with a fixed action string and the tvr argument under the issuerScript
     * extra. Every caller in this class passes null. It runs inside the posted runnables, so it
     * happens on the main thread, and it needs mContext to be non-null.
     */
    private void sendOnlineProcessResultBroadCast(String tvr) {
        Intent mBroadCastintent = new Intent(
                "NOTIFICAION_sendOnlineProcessResultNotification");
        mBroadCastintent.putExtra("issuerScript", tvr);
        // Uses whatever Context was set last, so the broadcast goes out through the most recent
        // factory or setContext caller's Context.
        mContext.sendBroadcast(mBroadCastintent);
    }

}
