/*
 * Shows an approved card sale's receipt, collects the customer's signature when the sale requires
 * one, uploads the signed receipt and can print it on a paired printer. onCreate reads the
 * CardSaleResponseData extra, and initViews fills the receipt views and wires the submit, clear
 * and print buttons. Submit sends the receipt through the shared MSWisepadController; the reply
 * arrives at MSWisepadControllerResponseListenerObserver, which returns the transaction fields as
 * the activity result and finishes. Printing goes through a bound MSPrinterService: printReceipt
 * or printWppReceipt builds the receipt, and PrinterListner reacts to printer state, errors and
 * results, replaying a queued print once the printer connects. The flags isBound,
 * isPrintRequestInQue and isPrinterStarted, and the string mstrEMVProcessTaskType, are state
 * shared by the button handlers, the service callbacks and the EMVProcessTask timer.
 */
package com.mivanor.wisepad.sdk.view.cardsale;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.simplyprint.SimplyPrintController;
import com.mivanor.sdk.network.MSGatewayConnectionListener;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.component.CardSaleReceiptView;
import com.mivanor.wisepad.sdk.customviews.CustomProgressDlgFullScreen;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.CardSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.services.MSPrinterListner;
import com.mivanor.wisepad.sdk.manager.services.MSPrinterService;
import com.mivanor.wisepad.sdk.util.Constants;
import com.mivanor.wisepad.sdk.util.ReceiptUtility;
import com.mivanor.wisepad.sdk.util.ReceiptUtilityWPP;
import com.mivanor.wisepad.sdk.view.MSBaseView;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.smartposapi.printer.Printer2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class MSCardSaleSignatureActivity extends MSBaseView {
	public static final String log_tab = "CreditSaleSignatureView=>";
	/**
	 * Request code passed with the system Bluetooth-enable intent when the printer reports that
	 * Bluetooth is off.
	 */
	private final static int REQUEST_ENABLE_BT = 0;
	private ImageView imgHostConnectionStatus;
	private CustomProgressDlgFullScreen mProgressActivity = null;
	private String title = "";
	private boolean mIsTxtSuccess = false;
	/**
	 * Taken from the response in onCreate; it decides whether submit and print wait for a drawn
	 * signature and whether the clear and print controls are shown.
	 */
	private boolean misSignatureRequired = false;
	/**
	 * Set only for ICC card results; it switches the remove-card text and the expiry handling in
	 * initViews.
	 */
	private boolean isEmvSwiper = false;
	private ImageView mIMGMoreDetails;
	private RelativeLayout mRLTTlvData;
	private ApplicationData applicationData = null;
	/**
	 * Replaced in onCreate by the response's receipt data, which is what both print paths format.
	 */
	private ReceiptData reciptDataModel = new ReceiptData();
	private ArrayList<byte[]> receipts;
	private ArrayList<BluetoothDevice> pairedDevicesFound = new ArrayList<BluetoothDevice>();
	/**
	 * Selects what EMVProcessTask does when it ends ("stopbluetooth", "backbutton" or
	 * "onlinesubmit"); the printer callbacks read it to decide whether to cancel the task, and the
	 * task resets it to empty.
	 */
	private String mstrEMVProcessTaskType = "";
	private EMVProcessTask mEMVProcessTask = null;
	public boolean status = false;
	PrintRespCode printresponse = null;
	private boolean isPrintingProcess = false;
	boolean isCustomerCopy = false;
	/**
	 * True once a bind has been requested, not once the service is connected, so
	 * mPrinterConnectionService can still be null while this is true.
	 */
	private boolean isBound = false;
	/**
	 * Marks a print that should run as soon as the printer reports CONNECTED; the CONNECTED
	 * handler clears it after printing.
	 */
	private boolean isPrintRequestInQue = false;
	private boolean isPrinterStarted = false;
	private boolean isUploadingSignature = false;
	private MSPrinterService mPrinterConnectionService;
	private ImageButton mBtnSubmit = null;
	/**
	 * Tracks whether the TLV detail panel is open, so the arrow click can toggle between the two
	 * states.
	 */
	private boolean mIsMoreDetailsShowing = false;
	private MSGatewayConncetionObserver mMSGatewayConncetionObserver = null;
	private MSWisepadControllerResponseListenerObserver mMSWisepadControllerResponseListenerObserver = null;
	private MSWisepadController mMSWisepadController = null;
	private CardSaleReceiptView mCardSaleReceiptView = null;
	private CardSaleResponseData cardSaleResponseData = null;

	/**
	 * The card number and expiry shown on screen are masked strings built in initViews, not the
	 * raw card data.
	 */
	String mStrCardNum = "";
	String mStrExpDate = "";
	String mStrAmt = "";

	private Dialog mDialogPrinter;
	private LinearLayout mRLTPrint;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is reported as unhandled and not passed to the superclass, so the base class's back
		// handling is skipped; every other key takes the normal path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(1);
		setContentView(R.layout.ms_creditsale_singnatureview);

		applicationData = ApplicationData.getApplicationDataSharedInstance();
		// The printer service is bound only when printer support is enabled; otherwise the first
		// print request binds it later.
		if (AppPrefrences.isPrinterSupportRequired()) {
			doBindService();
		}
		// The gateway observer handed in here has empty callbacks, so connection changes have no
		// visible effect on this screen.
		mMSWisepadController = MSWisepadController.getSharedMSWisepadController(MSCardSaleSignatureActivity.this, AppPrefrences.getARRKITEnvironment(), MSWisepadController.NETWORK_SOURCE.SIM, new MSGatewayConncetionObserver());

		mDrawerRequired = false;
		if (title == null) {
			title = "Card sale";
		}
		mIMGMoreDetails = (ImageView) findViewById(R.id.creditsale_approved_IMG_arrow);
		mRLTTlvData = (RelativeLayout) findViewById(R.id.creditsale_approved_REL_tlv_data);
		// Any exception while reading the extras is swallowed, leaving the fields at their
		// defaults before initViews runs.
		try {
			title = getIntent().getStringExtra("Title");
			cardSaleResponseData = (CardSaleResponseData) getIntent().getSerializableExtra("cardSaleResponseData");
			misSignatureRequired = cardSaleResponseData.isSignatureRequired();
			mIsTxtSuccess = cardSaleResponseData.getResponseStatus();

			// Only chip-card results get the arrow that expands the TLV details (application name,
			// AID, TVR, TSI).
			if (cardSaleResponseData.getCardSchemeResults() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD) {
				isEmvSwiper = true;
				mIMGMoreDetails.setVisibility(View.VISIBLE);
				mIMGMoreDetails.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (!mIsMoreDetailsShowing) {
							mIsMoreDetailsShowing = true;
							mRLTTlvData.setVisibility(View.VISIBLE);
							mIMGMoreDetails.setImageResource(R.drawable.ms_arrow_up);
						} else {
							mIsMoreDetailsShowing = false;
							mRLTTlvData.setVisibility(View.GONE);
							mIMGMoreDetails.setImageResource(R.drawable.ms_arrow_down);
						}
					}
				});
			}

			// The receipt model gets the certificate from the response, and a magstripe result of
			// MAG_AMEXCARD is marked as not PIN-verified before it is printed.
			reciptDataModel = cardSaleResponseData.getReceiptData();
			reciptDataModel.certif = cardSaleResponseData.getCertif();
			if (cardSaleResponseData.getCardSchemeResults() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.MAG_AMEXCARD) {
				reciptDataModel.isPinVarifed = "false";
			}
		} catch (Exception e) {
		}

		initViews();

		// With no signature needed, a print is queued right away so it runs automatically when the
		// printer connects; otherwise printing waits for the user.
		if (!misSignatureRequired) {
			isPrintRequestInQue = true;
		} else {
			isPrintRequestInQue = false;
		}
	}

	public void initViews() {

		// Created before the submit button is wired, because its click handler passes this
		// observer to processCardSaleReceipt.
		mMSWisepadControllerResponseListenerObserver = new MSWisepadControllerResponseListenerObserver();

		mCardSaleReceiptView = (CardSaleReceiptView) findViewById(R.id.cardsalereceiptview_CSRV_receipt);
		mCardSaleReceiptView.setCardSaleResponseData(cardSaleResponseData, AppPrefrences.getCurrencyCode());

		String emvCardExpdate = cardSaleResponseData.getEmvCardExpdate();
		String cardExpDate = cardSaleResponseData.getExpiryDate();
		String last4Digits = cardSaleResponseData.getLast4Digits();
		String strTrxAmount = cardSaleResponseData.getTrxAmount();

		if (isEmvSwiper) {
			((TextView) findViewById(R.id.creditsale_TXT_removecard)).setText(getResources().getString(R.string.creditsalesignatureactivity_please_remove_the_card));

			String emvExpDate;
			String requiredEmvExpDate = emvCardExpdate.trim();

			// Reorders the year-first chip expiry: "2512" (length 4) gives "12/25", and a
			// five-character value such as "25/12" takes characters 3–4 and 0–1 to give "12/25".
			if (requiredEmvExpDate.length() == 5) {
				emvExpDate = requiredEmvExpDate.substring(3, 5) + "/" + requiredEmvExpDate.substring(0, 2);
			} else if (requiredEmvExpDate.length() == 4) {
				emvExpDate = requiredEmvExpDate.substring(2, 4) + "/" + requiredEmvExpDate.substring(0, 2);
			}

			mStrCardNum = "xxxx xxxx xxxx " + last4Digits;
			// The expiry shown on screen is always masked, whichever branch runs.
			mStrExpDate = "xx/xx";
			mStrAmt = applicationData.mCurrency + " " + Constants.getAmountWithComma(strTrxAmount);
		} else {
			((TextView) findViewById(R.id.creditsale_TXT_removecard)).setText(getResources().getString(R.string.creditsalesignatureactivity_card_swiped_successfully));

			mStrCardNum = "xxxx xxxx xxxx " + last4Digits;
			mStrExpDate = "xx/xx";
			mStrAmt = applicationData.mCurrency + " " + Constants.getAmountWithComma(strTrxAmount);
		}
		((LinearLayout) findViewById(R.id.topbar_LNR_topbar_menu)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.topbar_LNR_topbar_cancel)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.topbar_IMG_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		((TextView) findViewById(R.id.topbar_LBL_heading)).setText(title);
		((TextView) findViewById(R.id.topbar_LBL_heading)).setTypeface(applicationData.fontMedium);
		((RelativeLayout) findViewById(R.id.top_bar_REL_content)).setBackgroundColor(getResources().getColor(R.color.green));

		((TextView) findViewById(R.id.creditsale_approved_TXT_apprcode)).setText(cardSaleResponseData.getAuthCode());
		((TextView) findViewById(R.id.creditsale_approved_TXT_rrefcode)).setText(cardSaleResponseData.getRRNO());
		((TextView) findViewById(R.id.creditsale_approved_TXT_cardnum)).setText(mStrCardNum);
		((TextView) findViewById(R.id.creditsale_approved_TXT_expdate)).setText(mStrExpDate);
		((TextView) findViewById(R.id.creditsale_approved_TXT_amt)).setText(mStrAmt);
		// The same formatted date text fills both the visible and the dummy date fields.
		String date_time = Constants.getDateWithFormate(cardSaleResponseData.getDate(), "dd/MM/yy, hh:mm a", "dd-MMM-yyyy hh:mma");
		((TextView) findViewById(R.id.creditsale_approved_TXT_date)).setText(date_time);
		((TextView) findViewById(R.id.creditsale_approved_TXT_date_dummy)).setText(date_time);

		((TextView) findViewById(R.id.creditsale_approved_TXT_appname)).setText(cardSaleResponseData.getApplicationName().toLowerCase());
		((TextView) findViewById(R.id.creditsale_approved_TXT_appid)).setText(cardSaleResponseData.getAppIdentifier());
		((TextView) findViewById(R.id.creditsale_approved_TXT_tvr)).setText(cardSaleResponseData.getTVR());
		((TextView) findViewById(R.id.creditsale_approved_TXT_tsi)).setText(cardSaleResponseData.getTSI());

		ImageView mIMGCardType = (ImageView) findViewById(R.id.creditsale_IMG_card_type);

		// The type is matched case-insensitively against the known scheme names; an unmatched type
		// leaves the card image as the layout defines it.
		String cardType = cardSaleResponseData.getCardType();

		if (cardType.equalsIgnoreCase("RUPAYDMS") || cardType.equalsIgnoreCase("RUPAY") || cardType.equalsIgnoreCase("RUPAYSMS")) {
			mIMGCardType.setImageResource(R.drawable.ms_alerts_rupay);
		} else if (cardType.equalsIgnoreCase("MASTERCARD") || cardType.equalsIgnoreCase("MASTER")) {
			mIMGCardType.setImageResource(R.drawable.ms_alerts_mastercard);
		} else if (cardType.equalsIgnoreCase("VISA")) {
			mIMGCardType.setImageResource(R.drawable.ms_alerts_visa);
		} else if (cardType.equalsIgnoreCase("MAESTRO")) {
			mIMGCardType.setImageResource(R.drawable.ms_alerts_maestro);
		} else if (cardType.equalsIgnoreCase("AMEX")) {
			mIMGCardType.setImageResource(R.drawable.ms_alerts_amex);
		}

		mBtnSubmit = (ImageButton) findViewById(R.id.creditsale_BTN_submitsignature);
		// Both branches send the same upload; when a signature is required they first check that
		// one was drawn. mIsIgnoreNotificaitonClickActions is set before the call, and the
		// full-screen progress dialog stays up until onReponseData dismisses it.
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (misSignatureRequired) {
					if (mCardSaleReceiptView.isSignatureDrawn()) {
						mIsIgnoreNotificaitonClickActions = true;
						mMSWisepadController.processCardSaleReceipt(AppPrefrences.getReferenceId(), AppPrefrences.getSessionToken(), cardSaleResponseData, mCardSaleReceiptView, mMSWisepadControllerResponseListenerObserver);
						mProgressActivity = new CustomProgressDlgFullScreen(MSCardSaleSignatureActivity.this);
						mProgressActivity.show();
					} else {
						Constants.showDialog(MSCardSaleSignatureActivity.this, title, getString(R.string.creditsalesignatureactivity_please_sign_the_receipt_to_proceed));
					}
				} else {
					mIsIgnoreNotificaitonClickActions = true;
					mMSWisepadController.processCardSaleReceipt(AppPrefrences.getReferenceId(), AppPrefrences.getSessionToken(), cardSaleResponseData, mCardSaleReceiptView, mMSWisepadControllerResponseListenerObserver);
					mProgressActivity = new CustomProgressDlgFullScreen(MSCardSaleSignatureActivity.this);
					mProgressActivity.show();
				}
			}
		});

		final ImageButton mBTNClearSignature = (ImageButton) findViewById(R.id.creditsale_BTN_clear);
		mBTNClearSignature.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCardSaleReceiptView.clearSignature();
			}
		});

		// The clear button is only useful when a signature pad is in use.
		if (!misSignatureRequired) {
			mBTNClearSignature.setVisibility(View.GONE);
		}

		mRLTPrint = (LinearLayout) findViewById(R.id.creditsale_LIN_print_action);
		// A drawn signature is demanded only when both the print-signature preference and the sale
		// require one. isWiseposPlusDevice picks the Printer2 job path or the byte-array path.
		mRLTPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppPrefrences.isPrintSignatureRequired()) {
					if (misSignatureRequired) {
						if (mCardSaleReceiptView.isSignatureDrawn()) {
							if (MSWisepadDeviceController.isWiseposPlusDevice) {
								printWppReceipt(mCardSaleReceiptView);
							} else {
								printReceipt();
							}
						} else {
							dismissPrinterDialog();
							Constants.showDialog(MSCardSaleSignatureActivity.this, title, getString(R.string.creditsalesignatureactivity_please_sign_the_receipt_to_proceed));
						}
					} else {
						if (MSWisepadDeviceController.isWiseposPlusDevice) {
							printWppReceipt(mCardSaleReceiptView);
						} else {
							printReceipt();
						}
					}
				} else {
					if (MSWisepadDeviceController.isWiseposPlusDevice) {
						printWppReceipt(mCardSaleReceiptView);
					} else {
						printReceipt();
					}
				}
			}
		});

		// The print control starts hidden unless the signature is both required and printed; the
		// printer callbacks make it visible again later.
		if (!AppPrefrences.isPrintSignatureRequired() || !misSignatureRequired) {
			mRLTPrint.setEnabled(false);
			mRLTPrint.setVisibility(View.GONE);
		}
		/**
		 * host connection status indicator is kept hidden
		 */
		imgHostConnectionStatus = (ImageView) findViewById(R.id.topbar_IMG_position2);
		imgHostConnectionStatus.setVisibility(View.INVISIBLE);
	}

	void doBindService() {
		Intent service = new Intent(this, MSPrinterService.class);
		// BIND_AUTO_CREATE starts the service if needed, and the result arrives asynchronously in
		// mConnection.
		bindService(service, mConnection, Context.BIND_AUTO_CREATE);
		isBound = true;
	}

	/**
	 * Guarded by isBound so that onStop can call it even when no bind was made.
	 */
	void doUnbindService() {
		if (isBound) {
			unbindService(mConnection);
			isBound = false;
		}
	}

	/**
	 * On connect, stores the local service and registers a PrinterListner so printer events reach
	 * this activity. A failed cast is swallowed, leaving the service null.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				MSPrinterService.LocalBinder binder = (MSPrinterService.LocalBinder) service;
				mPrinterConnectionService = binder.getService();
				mPrinterConnectionService.setPrinterListner(new PrinterListner());
			} catch (Exception e) {
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			mPrinterConnectionService = null;
		}
	};

	/**
	 * Dismisses and clears the shared dialog field so that each printer message replaces the
	 * previous one instead of stacking.
	 */
	private void dismissPrinterDialog() {
		try {
			if (mDialogPrinter != null) {
				mDialogPrinter.dismiss();
			}
			mDialogPrinter = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a one-button message dialog in mDialogPrinter. Nothing is shown while
	 * isUploadingSignature is true.
	 */
	private void showPrinterDialog(final String strTxt) {
		if (!isUploadingSignature) {
			try {
				dismissPrinterDialog();

				mDialogPrinter = new Dialog(MSCardSaleSignatureActivity.this, R.style.StyleCustomDlg_white);
				mDialogPrinter.setContentView(R.layout.ms_customdlg);
				mDialogPrinter.setCanceledOnTouchOutside(false);
				mDialogPrinter.setCancelable(true);
				ApplicationData applicationData = ApplicationData.getApplicationDataSharedInstance();
				((TextView) mDialogPrinter.findViewById(R.id.customdlg_sdk_TXT_title)).setText(title);
				((TextView) mDialogPrinter.findViewById(R.id.customdlg_sdk_TXT_Info)).setText(strTxt);

				RelativeLayout mRltYes = (RelativeLayout) mDialogPrinter.findViewById(R.id.customdlg_sdk_RLT_yes);
				RelativeLayout mRltNo = (RelativeLayout) mDialogPrinter.findViewById(R.id.customdlg_sdk_RLT_no);

				((Button) mDialogPrinter.findViewById(R.id.customdlg_sdk_BTN_yes)).setText(getResources().getString(R.string.ok));
				((Button) mDialogPrinter.findViewById(R.id.customdlg_sdk_BTN_no)).setText(getResources().getString(R.string.cancel));
				// Only the OK button is offered, and it just closes the dialog.
				mRltNo.setVisibility(View.GONE);
				mRltYes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialogPrinter.dismiss();
					}
				});
				mDialogPrinter.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				mDialogPrinter.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStart() {
		// The gateway connection is started before super.onStart and stopped in onStop, so it runs
		// only while the activity is visible.
		mMSWisepadController.startMSGatewayConnection(MSCardSaleSignatureActivity.this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		try {
			// Unbinding here means a print after the activity restarts goes through the not-bound
			// branch of the print methods, which binds again.
			doUnbindService();
		} catch (Exception e) {
		}
		mMSWisepadController.stopMSGatewayConnection();
		super.onStop();

	}

	/**
	 * Builds the receipt bytes with the drawn signature, using the EMI layout when noOfEmi is
	 * non-empty and the card layout otherwise. If the service is not connected yet, the request
	 * stays queued for the CONNECTED callback; if no bind exists, it queues and binds.
	 */
	public void printReceipt() {
		if (isBound) {
			String strNoofEmi = "";
			try {
				strNoofEmi = reciptDataModel.noOfEmi;
			} catch (Exception e) {
			}
			ReceiptUtility mReceiptUtility = new ReceiptUtility(this);
			if (strNoofEmi.length() > 0) {
				isPrinterStarted = true;
				receipts = new ArrayList<byte[]>();
				receipts.add(mReceiptUtility.printReceipt(reciptDataModel, mCardSaleReceiptView.getSignature(), AppPrefrences.isPrintSignatureRequired(), ReceiptUtility.TYPE.EMI));
			} else {
				isPrinterStarted = true;
				receipts = new ArrayList<byte[]>();
				receipts.add(mReceiptUtility.printReceipt(reciptDataModel, mCardSaleReceiptView.getSignature(), AppPrefrences.isPrintSignatureRequired(), ReceiptUtility.TYPE.CARD));
			}
			isPrintRequestInQue = true;
				// Only the first built receipt is sent; with a null service the receipt is built
				// but waits for the CONNECTED state to print.
				if (receipts.size() > 0 && mPrinterConnectionService != null) {
					mPrinterConnectionService.printReceipt(receipts.get(0));
				}
		} else {
			isPrintRequestInQue = true;
			doBindService();
		}
	}

	/**
	 * Same as printReceipt() but builds a Printer2 job and passes isCustomerCopy. When not bound,
	 * it queues the request and binds.
	 */
	public void printWppReceipt(CardSaleReceiptView mCardSaleReceiptView) {
		if (isBound) {
			String strNoofEmi = "";
			try {
				strNoofEmi = reciptDataModel.noOfEmi;
			} catch (Exception e) {
			}

			ReceiptUtilityWPP mReceiptUtility = new ReceiptUtilityWPP(this);
			// As in printReceipt, a non-empty noOfEmi selects the EMI layout.
			if (strNoofEmi.length() > 0) {
				wppreceipts = new ArrayList<Printer2>();
				wppreceipts.add(mReceiptUtility.printReceipt(reciptDataModel, mCardSaleReceiptView.getSignature(), (AppPrefrences.isPrintSignatureRequired() ? true : false), ReceiptUtilityWPP.TYPE.EMI, isCustomerCopy));
			} else {
				wppreceipts = new ArrayList<Printer2>();
				wppreceipts.add(mReceiptUtility.printReceipt(reciptDataModel, mCardSaleReceiptView.getSignature(), (AppPrefrences.isPrintSignatureRequired() ? true : false), ReceiptUtilityWPP.TYPE.CARD, isCustomerCopy));
			}
			if (!isBound) {
				doBindService();
			}
			isPrintRequestInQue = true;
			// Sends only the first Printer2 job, and only once the service connection has been
			// delivered.
			if (wppreceipts.size() > 0 && mPrinterConnectionService != null) {
				mPrinterConnectionService.printReceipt(wppreceipts.get(0));
			}
		} else {
			isPrintRequestInQue = true;
			doBindService();
		}
	}

	/**
	 * Printer2 jobs built by printWppReceipt; it holds one job after each build.
	 */
	ArrayList<Printer2> wppreceipts;

	/**
	 * Asks whether to print a customer copy, using a local dialog that shadows the field. Yes
	 * prints through the WPP path unless isPrintingProcess is set, in which case it shows a toast;
	 * No clears isCustomerCopy.
	 */
	private void showCustomerCopyDialog() {
		try {
			dismissPrinterDialog();
			final Dialog mDialogPrinter = new Dialog(MSCardSaleSignatureActivity.this, R.style.StyleCustomDlg_white);
			mDialogPrinter.setContentView(R.layout.ms_customdlg);
			mDialogPrinter.setCanceledOnTouchOutside(false);
			mDialogPrinter.setCancelable(true);
			((TextView) mDialogPrinter.findViewById(R.id.customdlg_sdk_TXT_title)).setText(title);
			((TextView) mDialogPrinter.findViewById(R.id.customdlg_sdk_TXT_Info)).setText("Do you want customer copy?");

			RelativeLayout mRltYes = (RelativeLayout) mDialogPrinter.findViewById(R.id.customdlg_sdk_RLT_yes);
			RelativeLayout mRltNo = (RelativeLayout) mDialogPrinter.findViewById(R.id.customdlg_sdk_RLT_no);	

			((Button) mDialogPrinter.findViewById(R.id.customdlg_sdk_BTN_yes)).setText(getResources().getString(R.string.ok));
			((Button) mDialogPrinter.findViewById(R.id.customdlg_sdk_BTN_no)).setText(getResources().getString(R.string.cancel));

			mRltYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialogPrinter.dismiss();
					if (isPrintingProcess) {
						Toast.makeText(getApplicationContext(), "printing in progress", Toast.LENGTH_SHORT).show();
					} else {
						printWppReceipt(mCardSaleReceiptView);
					}
				}
			});

			mRltNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isCustomerCopy = false;
					mDialogPrinter.dismiss();
				}
			});
			mDialogPrinter.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mDialogPrinter.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads two hex digits at a time into bytes: "0aff" gives {10, -1}. A null input gives an
	 * empty array, a trailing odd digit is ignored ("abc" gives one byte, 0xab), and a non-hex
	 * pair throws NumberFormatException.
	 */
	private static byte[] hexToByteArray(String hex) {

		if (hex == null) {
			hex = "";
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i = 0; i < hex.length() - 1; i += 2) {

			String output = hex.substring(i, (i + 2));
			int decimal = Integer.parseInt(output, 16);
			baos.write(decimal);
		}
		return baos.toByteArray();
	}

	/**
	 * Returns the literal text "null" for a null array; otherwise two lowercase hex digits per
	 * byte, so {10, -1} becomes "0aff".
	 */
	private static String toHexString(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}

		String output = "";
		for (int i = 0; i < bytes.length; i++) {
			// adding 256 keeps a leading zero digit, which substring(1) then drops the extra "1" from
			output += Integer.toString((bytes[i] & 0xff) + 256, 16).substring(1);
		}

		return output;
	}

	/**
	 * List adapter for the paired-device picker: each row shows listData's text, and the parallel
	 * arrSelectedItem entry picks the radio image ("no" gives inactive, anything else gives
	 * active).
	 */
	public class AppViewAdapter extends BaseAdapter {
		ArrayList<String> listData = null;
		ArrayList<String> arrSelectedItem = null;
		Context context;

		public AppViewAdapter(Context context, ArrayList<String> listData, ArrayList<String> arrSelectedItem) {
			this.listData = listData;
			this.arrSelectedItem = arrSelectedItem;
			this.context = context;
		}

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View mView = view;
			if (mView == null) {
				// Recycled rows are reused, and only new rows are inflated.
				mView = LayoutInflater.from(context).inflate(R.layout.ms_appcustomlstitem, null);
			}

			TextView lblTxnListTitle = (TextView) mView.findViewById(R.id.appcustomlistitem_TXT_title);
			if (listData.get(position) != null) {
				lblTxnListTitle.setText(listData.get(position));
			}

			ImageView img_check = (ImageView) mView.findViewById(R.id.appcustomlistitem_IMG_radiobutton);
			// Assumes arrSelectedItem has at least as many entries as listData, since both are
			// indexed by the same position.
			if (arrSelectedItem.get(position).equalsIgnoreCase("no")) {
				img_check.setBackgroundResource(R.drawable.ms_radio_button_inactive);
			} else {
				img_check.setBackgroundResource(R.drawable.ms_radio_button_active);
			}
			return mView;
		}
	}

	/**
	 * Has no background work; it only exists so onPostExecute builds the paired-device chooser on
	 * the UI thread after a MULTIPLE_PAIRED_DEVICE error.
	 */
	private class TaskShowMultiplePairedDevices extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return "";
		}

		@Override
		protected void onPostExecute(final String resultStr) {
			final Dialog dlgPairedDevices = Constants.shwoAppCustionDialog(MSCardSaleSignatureActivity.this, getResources().getString(R.string.creditsalesignatureactivity_paired_devices), getString(R.string.done), "");
			ArrayList<String> deviceNameList = new ArrayList<String>();
			for (int index = 0; index < pairedDevicesFound.size(); index++) {
				deviceNameList.add(pairedDevicesFound.get(index).getName());
			}

			ListView mLSTview = (ListView) dlgPairedDevices.findViewById(R.id.application_customdlg_LST_applications);
			ArrayList<String> arrSelectedItem = new ArrayList<String>();
			// The first device starts selected, so confirming without a tap connects to it.
			for (int index = 0; index < deviceNameList.size(); index++) {
				if (index == 0) {
					arrSelectedItem.add("yes");
				} else {
					arrSelectedItem.add("no");
				}
			}

			final ArrayList<String> arrFinalDeviceNameList = deviceNameList;
			final ArrayList<String> arrFinalSelectedItem = arrSelectedItem;
			final AppViewAdapter mAppViewAdapter = new AppViewAdapter(MSCardSaleSignatureActivity.this, arrFinalDeviceNameList, arrFinalSelectedItem);
			mLSTview.setAdapter(mAppViewAdapter);
			mLSTview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					for (int index = 0; index < arrFinalDeviceNameList.size(); index++) {
						if (index == position) {
							arrFinalSelectedItem.add(position, "yes");
						} else {
							arrFinalSelectedItem.add(index, "no");
						}
					}
					mAppViewAdapter.notifyDataSetChanged();
				}
			});
			((RelativeLayout) dlgPairedDevices.findViewById(R.id.application_customdlg_RLT_yes)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Connects to the first entry marked "yes". Disabling the print control keeps
					// a second request from starting while that connection is made.
					int index = 0;
					for (index = 0; index < arrFinalSelectedItem.size(); index++) {
						if (arrFinalSelectedItem.get(index).equalsIgnoreCase("yes")) {
							break;
						}
					}
					// no selection found: fall back to the first device
					if (index >= arrFinalSelectedItem.size()) {
						index = 0;
					}
					mRLTPrint.setEnabled(false);
					if (mPrinterConnectionService != null) {
						mPrinterConnectionService.connectToWisePad(pairedDevicesFound.get(index));
					}
					dlgPairedDevices.dismiss();
				}
			});
			dlgPairedDevices.show();
		}
	}

	/**
	 * Receives gateway connection events; all three callbacks are empty.
	 */
	class MSGatewayConncetionObserver implements MSGatewayConnectionListener {

		@Override
		public void Connecting(String mMessage) {
		}

		@Override
		public void Connected(String mConnectedMsg) {
		}

		@Override
		public void disConnect(String mDISConnectedMsg) {
		}
	}

	/**
	 * Handles the signature-upload reply: it closes the progress dialog, shows the success message
	 * or the failure reason, and on OK returns the result intent and finishes.
	 */
	class MSWisepadControllerResponseListenerObserver implements MSWisepadControllerResponseListener {

		@Override
		public void onReponseData(MSDataStore mDataStore) {
			if (mProgressActivity != null) {
				mProgressActivity.dismiss();
				mProgressActivity = null;
			}
			final CardSaleReceiptResponseData mCardSaleReceiptResponseData = (CardSaleReceiptResponseData) mDataStore;
			final boolean status = mCardSaleReceiptResponseData.getResponseStatus();
			String strMSg = status ? mCardSaleReceiptResponseData.getResponseSuccessMessage() : mCardSaleReceiptResponseData.getResponseFailureReason();
			final Dialog dlg = Constants.showDialog(MSCardSaleSignatureActivity.this, title, strMSg, Constants.CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);
			Button mBtnok = (Button) dlg.findViewById(R.id.customdlg_sdk_BTN_yes);
			mBtnok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					Intent mIntent = new Intent();
					// "status" is always true here, and the real outcome of the upload is carried
					// in "signatureUpdateStatus".
					mIntent.putExtra("status", true);
					mIntent.putExtra("statusMessage", mCardSaleReceiptResponseData.getResponseSuccessMessage());
					mIntent.putExtra("errMsg", mCardSaleReceiptResponseData.getResponseFailureReason());
					mIntent.putExtra("signatureUpdateStatus", status);
					mIntent.putExtra("RRNo", cardSaleResponseData.getRRNO());
					mIntent.putExtra("AuthCode", cardSaleResponseData.getAuthCode());
					mIntent.putExtra("TVR", cardSaleResponseData.getTVR());
					mIntent.putExtra("TSI", cardSaleResponseData.getTSI());
					mIntent.putExtra("receiptDetail", cardSaleResponseData.getStrReceiptData());
					setResult(RESULT_OK, mIntent);
					doneWithCreditSale();
				}
			});
			dlg.show();
		}
	}

	/**
	 * A timer that sleeps one second per step and stops early when cancelled: it runs up to 6
	 * seconds for "stopbluetooth" and up to 15 for any other type.
	 */
	class EMVProcessTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			boolean isActive = true;
			int count = 0;
			int time = 5;
			if (mstrEMVProcessTaskType.equalsIgnoreCase("stopbluetooth")) {
				time = 6;
			} else {
				time = 15;
			}
			while (isActive & !isCancelled() & (count < time)) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				count++;
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Only a "stopbluetooth" run finishes the activity, whether it ends normally or is
			// cancelled; every run then clears the task type.
			if (!mstrEMVProcessTaskType.equalsIgnoreCase("backbutton") && !mstrEMVProcessTaskType.equalsIgnoreCase("onlinesubmit")) {
				if (mstrEMVProcessTaskType.equalsIgnoreCase("stopbluetooth")) {
					finish();
				}
			}
			mstrEMVProcessTaskType = "";
		}

		@Override
		protected void onCancelled() {
			if (!mstrEMVProcessTaskType.equalsIgnoreCase("backbutton") && !mstrEMVProcessTaskType.equalsIgnoreCase("onlinesubmit")) {
				if (mstrEMVProcessTaskType.equalsIgnoreCase("stopbluetooth")) {
					try {
						this.notify();
					} catch (Exception e) {
					}
					finish();
				}
			}
			mstrEMVProcessTaskType = "";
		}
	}

	/**
	 * Printer service callbacks. Every state, result and error path resets isPrinterStarted, and
	 * most of them re-show and re-enable the print control so the user can try again.
	 */
	class PrinterListner extends MSPrinterListner {
		public PrinterListner() {
		}

		@Override
		public void onRegisterd() {
			super.onRegisterd();
		}

		@Override
		public void onUnRegisterd() {
			super.onUnRegisterd();
		}

		@Override
		public void onPrinterStateChanged(PRINTER_STATE printerState) {
			super.onPrinterStateChanged(printerState);

			// While waiting for a connection, a connecting message is shown whose OK button only
			// closes it.
			if (printerState == PRINTER_STATE.WAITINGFORCONNECTION) {
				isPrinterStarted = false;
				mRLTPrint.setVisibility(View.VISIBLE);
				mRLTPrint.setEnabled(true);

				dismissPrinterDialog();
				mDialogPrinter = Constants.showDialog(MSCardSaleSignatureActivity.this, title, getString(R.string.connecting_to_printer_if_its_taking_longer_than_usual_please_restart_the_printer_and_try_reconnecting), Constants.CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);
				RelativeLayout mRltYes = (RelativeLayout) mDialogPrinter.findViewById(R.id.customdlg_sdk_RLT_yes);
				mRltYes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mDialogPrinter.dismiss();
					}
				});
				mDialogPrinter.show();
			} else if (printerState == PRINTER_STATE.CONNECTED) {
				isPrinterStarted = false;
				mRLTPrint.setVisibility(View.VISIBLE);
				mRLTPrint.setEnabled(true);
				// A pending back-button or online-submit timer is cancelled once the printer
				// connects.
				if (mstrEMVProcessTaskType.equalsIgnoreCase("backbutton") || mstrEMVProcessTaskType.equalsIgnoreCase("onlinesubmit")) {
					if (mEMVProcessTask != null) {
						if (mEMVProcessTask.getStatus() != android.os.AsyncTask.Status.FINISHED) {
							mEMVProcessTask.cancel(true);
						}
					}
				}

				// Prints on a new thread. With the print-signature preference on, it prints only
				// when a request is queued; otherwise it always prints, and in both cases the
				// queue flag is cleared afterwards.
				new Thread() {
					public void run() {
						try {
							if (AppPrefrences.isPrintSignatureRequired()) {
								if (isPrintRequestInQue) {
									if (MSWisepadDeviceController.isWiseposPlusDevice) {
										printWppReceipt(mCardSaleReceiptView);
									} else {
										printReceipt();
									}
									isPrintRequestInQue = false;
								}
							} else {
								if (MSWisepadDeviceController.isWiseposPlusDevice) {
									printWppReceipt(mCardSaleReceiptView);
								} else {
									printReceipt();
								}
								isPrintRequestInQue = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			} else if (printerState == PRINTER_STATE.DISCONNECTED) {
				isPrinterStarted = false;
				mRLTPrint.setVisibility(View.VISIBLE);
				mRLTPrint.setEnabled(true);

				// On disconnect, a running timer of any of the three types is cancelled; for
				// "stopbluetooth" this makes onCancelled finish the activity.
				if (mstrEMVProcessTaskType.equalsIgnoreCase("backbutton") || mstrEMVProcessTaskType.equalsIgnoreCase("onlinesubmit") || mstrEMVProcessTaskType.equalsIgnoreCase("stopbluetooth")) {
					if (mEMVProcessTask != null) {
						if (mEMVProcessTask.getStatus() != android.os.AsyncTask.Status.FINISHED) {
							mEMVProcessTask.cancel(true);
						}
					}
				}
			}
		}

		@Override
		public void onPrinterConnectionError(PRINTER_CONNECTION_ERROR printerConnectionError, ArrayList<BluetoothDevice> blueToothDeviceNames) {
			super.onPrinterConnectionError(printerConnectionError, blueToothDeviceNames);
			isPrinterStarted = false;
			String strErr = "";
			mRLTPrint.setVisibility(View.VISIBLE);
			mRLTPrint.setEnabled(true);

			// Maps each connection error to a message shown through showPrinterDialog. The
			// multiple-device and printer-switched-off cases return early with their own dialogs,
			// and Bluetooth-off and printing-in-progress produce no message, so no dialog follows.
			if (printerConnectionError == PRINTER_CONNECTION_ERROR.NO_PAIRED_DEVICE_FOUND) {
				strErr = getString(R.string.no_paired_printer_found_please_pair_the_printer_from_your_phones_bluetooth_settings_and_try_again);
			} else if (printerConnectionError == PRINTER_CONNECTION_ERROR.MULTIPLE_PAIRED_DEVICE) {
				// Stores the service's device list so the picker can index the chosen device by
				// the same position as its row.
				pairedDevicesFound = blueToothDeviceNames;
				new TaskShowMultiplePairedDevices().execute();
				// Stays disabled until the user picks a device, because the method returns before
				// the control is enabled again at the end.
				mRLTPrint.setEnabled(false);
				return;
			} else if (printerConnectionError == PRINTER_CONNECTION_ERROR.BLUETOOTH_OFF) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			} else if (printerConnectionError == PRINTER_CONNECTION_ERROR.UNKNOWN) {
				strErr = getString(R.string.unable_to_connect_to_the_bluetooth_printer);
			} else if (printerConnectionError == PRINTER_CONNECTION_ERROR.CONNECTING) {
				strErr = getString(R.string.connecting_to_printer_if_its_taking_longer_than_usual_please_restart_the_printer_and_try_reconnecting);
			} else if (printerConnectionError == PRINTER_CONNECTION_ERROR.WISEPAD_SWITCHED_OFF) {
				dismissPrinterDialog();
				// The positive button is relabelled OK, and pressing it asks the service to
				// reconnect to the last device.
				mDialogPrinter = Constants.showDialog(MSCardSaleSignatureActivity.this, title, getString(R.string.printer_not_connected_please_make_sure_that_the_printer_is_switched_on), Constants.CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_INFO, MSCardSaleSignatureActivity.this.getResources().getString(R.string.connect), MSCardSaleSignatureActivity.this.getResources().getString(R.string.close));
				RelativeLayout mRltYes = (RelativeLayout) mDialogPrinter.findViewById(R.id.customdlg_sdk_RLT_yes);
				Button mOkBtn = (Button) mDialogPrinter.findViewById(R.id.customdlg_sdk_BTN_yes);
				mOkBtn.setText(MSCardSaleSignatureActivity.this.getResources().getString(R.string.ok));
				mRltYes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mDialogPrinter.dismiss();
						mPrinterConnectionService.reconnectToDevice();
					}
				});
				mDialogPrinter.show();
				return;
			} else if (printerConnectionError == PRINTER_CONNECTION_ERROR.PRINTING_IN_PROGRESS) {
				// The toast is posted to the main looper so it shows even when the callback
				// arrives on another thread.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MSCardSaleSignatureActivity.this, getString(R.string.printing_in_process), Toast.LENGTH_SHORT).show();
					}
				});
			}
			if (strErr.length() > 0) {
				showPrinterDialog(strErr);
			}
		}

		@Override
		public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
			// Builds a multi-line summary of the device info map; a missing key appears as the
			// text "null" through string concatenation.
			String productId = deviceInfoData.get("productId");
			String firmwareVersion = deviceInfoData.get("firmwareVersion");
			String bootloaderVersion = deviceInfoData.get("bootloaderVersion");
			String hardwareVersion = deviceInfoData.get("hardwareVersion");
			String isUsbConnected = deviceInfoData.get("isUsbConnected");
			String isCharging = deviceInfoData.get("isCharging");
			String batteryLevel = deviceInfoData.get("batteryLevel");

			String strResponse = getString(R.string.product_id) + productId + "\n";
			strResponse += getString(R.string.firmware_version) + firmwareVersion + "\n";
			strResponse += getString(R.string.bootloader_version) + bootloaderVersion + "\n";
			strResponse += getString(R.string.hardware_version) + hardwareVersion + "\n";
			strResponse += getString(R.string.usb) + isUsbConnected + "\n";
			strResponse += getString(R.string.charge) + isCharging + "\n";
			strResponse += getString(R.string.battery_level) + batteryLevel + "\n";
		}

		@Override
		public void onReturnPrinterResult(SimplyPrintController.PrinterResult printerResult) {
			isPrinterStarted = false;
			String strErr = "";
			mRLTPrint.setVisibility(View.VISIBLE);
			mRLTPrint.setEnabled(true);

			// Known results map to a message; any other result shows the dialog with empty text.
			if (printerResult == SimplyPrintController.PrinterResult.SUCCESS) {
				strErr = getString(R.string.printer_command_success);
			} else if (printerResult == SimplyPrintController.PrinterResult.NO_PAPER) {
				strErr = getString(R.string.no_paper);
			} else if (printerResult == SimplyPrintController.PrinterResult.WRONG_CMD) {
				strErr = getString(R.string.wrong_printer_cmd);
			} else if (printerResult == SimplyPrintController.PrinterResult.OVERHEAT) {
				strErr = getString(R.string.printer_overheat);
			}
			showPrinterDialog(strErr);
		}

		@Override
		public void onPrinterOperationEnd() {
			isPrinterStarted = false;
		}

		@Override
		public void onError(SimplyPrintController.Error error) {
			isPrinterStarted = false;
			String errorMessage = "";
			// As on disconnect, a pending back-button or online-submit timer is cancelled when the
			// printer reports an error.
			if (mstrEMVProcessTaskType.equalsIgnoreCase("backbutton") || mstrEMVProcessTaskType.equalsIgnoreCase("onlinesubmit")) {
				if (mEMVProcessTask != null) {
					if (mEMVProcessTask.getStatus() != android.os.AsyncTask.Status.FINISHED) {
						mEMVProcessTask.cancel(true);
					}
				}
			}
			if (error == SimplyPrintController.Error.UNKNOWN) {
				errorMessage = getString(R.string.printer_unknown_error);
			} else if (error == SimplyPrintController.Error.CMD_NOT_AVAILABLE) {
				errorMessage = getString(R.string.printer_command_not_available);
			} else if (error == SimplyPrintController.Error.TIMEOUT) {
				errorMessage = getString(R.string.printer_device_no_response);
			} else if (error == SimplyPrintController.Error.DEVICE_BUSY) {
				errorMessage = getString(R.string.device_busy);
			} else if (error == SimplyPrintController.Error.INPUT_OUT_OF_RANGE) {
				errorMessage = getString(R.string.printer_out_of_range);
			} else if (error == SimplyPrintController.Error.INPUT_INVALID) {
				errorMessage = getString(R.string.printer_input_invalid);
			} else if (error == SimplyPrintController.Error.CRC_ERROR) {
				errorMessage = getString(R.string.printer_crc_error);
			} else if (error == SimplyPrintController.Error.FAIL_TO_START_BTV2) {
				errorMessage = getString(R.string.printer_fail_to_start_bluetooth);
			} else if (error == SimplyPrintController.Error.COMM_LINK_UNINITIALIZED) {
				errorMessage = getString(R.string.printer_comm_link_uninitialized);
			} else if (error == SimplyPrintController.Error.BTV2_ALREADY_STARTED) {
				errorMessage = getString(R.string.printer_bluetooth_already_started);
			}

			// Showing the dialog is wrapped so that a failure there still lets the print control
			// be re-enabled below.
			try {
				showPrinterDialog(errorMessage);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mRLTPrint.setVisibility(View.VISIBLE);
			mRLTPrint.setEnabled(true);
		}
	}

	/**
	 * Finishes the activity; the result has already been set by the upload observer.
	 */
	public void doneWithCreditSale() {
		MSCardSaleSignatureActivity.this.finish();
	}
}
