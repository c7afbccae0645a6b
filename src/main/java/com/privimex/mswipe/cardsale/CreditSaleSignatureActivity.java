/*
 * Shows the receipt for a finished card sale passed in through the Intent, lets the cardholder
 * sign when the sale requires it, and submits the receipt (with any signature) through the shared
 * MSWisepadController. The controller reports back to MSWisepadControllerResponseListenerObserver,
 * which shows the outcome, sets the activity result and finishes. When printing is enabled, the
 * activity binds MSPrinterService, and PrinterListner turns printer state changes, errors and
 * results into dialogs and re-enables the print row. printReceipt either sends the receipt bytes
 * at once or sets isPrintRequestInQue and binds, so the CONNECTED callback can print later. The
 * gateway connection is opened in onStart and closed in onStop, together with the printer
 * unbinding.
 */
package com.privimex.mswipe.cardsale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.simplyprint.SimplyPrintController;
import com.medlifeLabsPhlebo.app.R;
import com.privimex.mswipe.AppSharedPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.util.Constants;
import com.mivanor.wisepad.sdk.data.ListAdapter;
import com.mivanor.wisepad.sdk.util.ReceiptUtility;
import com.mivanor.wisepad.sdk.manager.services.MSPrinterListner;
import com.mivanor.wisepad.sdk.manager.services.MSPrinterService;
import com.mivanor.sdk.network.MSGatewayConnectionListener;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.component.CardSaleReceiptView;
import com.mivanor.wisepad.sdk.data.CardSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class CreditSaleSignatureActivity extends Activity {
	
	//type = backbutton/stopbluetooth/onlinesubmit
	private ProgressDialog mProgressActivity = null;
	private EMVProcessTask mEMVProcessTask = null;
	/**
	 * Mode read by EMVProcessTask and the printer callbacks; an empty string means no mode is
	 * pending, and both task end paths reset it to empty.
	 */
	private String mstrEMVProcessTaskType = "";
	private String title = "";
	private boolean mIsTxtSuccess = false;
	
	private MSPrinterService mPrinterConnectionService;
	private boolean isBound = false;
	/**
	 * Set by printReceipt and consumed by the CONNECTED printer callback, which prints again and
	 * clears it.
	 */
	private boolean isPrintRequestInQue = false;
	/**
	 * Replaced in onCreate by the receipt data carried in the sale response; this default is used
	 * only if that step fails.
	 */
	private ReceiptData reciptDataModel = new ReceiptData();
	private Dialog mDialogPrinter;
	/**
	 * Replaced with the list from a MULTIPLE_PAIRED_DEVICE error; the picker's row positions index
	 * straight into it.
	 */
	private ArrayList<BluetoothDevice> pairedDevicesFound = new ArrayList<BluetoothDevice>();
	/**
	 * Set true when printReceipt builds a receipt and set false again by every printer callback
	 * that ends or interrupts printing.
	 */
	private boolean isPrinterStarted = false;
	/**
	 * Request code sent with the system Bluetooth enable request when the printer reports
	 * Bluetooth off.
	 */
	private static final int REQUEST_ENABLE_BT = 0;
	public static final String log_tab = "CreditSaleSignatureView=>";
	/**
	 * Controls submit validation, whether the clear button is shown and whether the print row
	 * starts visible.
	 */
	private boolean misSignatureRequired = false;
	/**
	 * True only for chip (ICC) cards; chooses the remove-card message instead of the swipe-success
	 * message.
	 */
	private boolean isEmvSwiper = false;
	private ApplicationData applicationData = null;
	public boolean status = false;
    /**
     * While true, showPrinterDialog displays nothing.
     */
    private boolean isUploadingSignature=false;
	private ImageButton mBtnSubmit = null;
	private	MSWisepadControllerResponseListenerObserver mMSWisepadControllerResponseListenerObserver = null;
	private MSWisepadController mMSWisepadController = null;
	private CardSaleReceiptView mCardSaleReceiptView = null;
	private CardSaleResponseData cardSaleResponseData = null;
	/**
	 * Holds the receipt byte arrays built by printReceipt; only the first entry is sent to the
	 * printer.
	 */
	private ArrayList<byte[]> receipts;
	/**
	 * Print action row; hidden at start unless the signature conditions hold, and made visible
	 * again by printer callbacks.
	 */
	private RelativeLayout mRLTPrint;

	// The back key is swallowed so the receipt has to be submitted
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, otherwise Android throws at
		// runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setContentView(R.layout.creditsale_singnatureview);
        
       applicationData = ApplicationData.getApplicationDataSharedInstance();
       // Binding happens here only when printer support is enabled; otherwise the first
       // printReceipt call binds on demand.
       if(AppSharedPrefrences.getAppSharedPrefrencesInstace().isPrinterSupportRequired()) {
		   doBindService();
	   }

		// Obtained before initViews because the submit handler, onStart and onStop all use this
		// shared controller.
		mMSWisepadController = MSWisepadController.getSharedMSWisepadController(this,AppSharedPrefrences.getAppSharedPrefrencesInstace().getGatewayEnvironment(),AppSharedPrefrences.getAppSharedPrefrencesInstace().getNetworkSource(),null);
        
        // title starts empty, so this sets the heading used by every printer dialog.
        if (title == null || title.length() == 0) {
			title = "Card sale";
		}
        
        try {
        	// A missing or wrongly typed extra throws inside this try; the catch swallows it and
        	// initViews still runs with whatever fields were set before the failure.
        	cardSaleResponseData = (CardSaleResponseData) getIntent().getSerializableExtra("cardSaleResponseData");
        	// Both expiry fields are overwritten with a fixed mask before the data reaches the
        	// receipt view and the receipt model.
        	cardSaleResponseData.setEmvCardExpdate("xx/xx");
        	cardSaleResponseData.setExpiryDate("xx/xx");
        	misSignatureRequired = cardSaleResponseData.isSignatureRequired();
        	mIsTxtSuccess = cardSaleResponseData.getResponseStatus();
        	if (cardSaleResponseData.getCardSchemeResults() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD)
        	{
        		isEmvSwiper = true;
        	}
        	reciptDataModel = cardSaleResponseData.getReceiptData();
        	// The certificate value from the response is copied onto the receipt model so the
        	// printed receipt carries it.
        	reciptDataModel.certif = cardSaleResponseData.getCertif();
        	// For this magnetic-stripe card scheme the receipt model is marked as PIN not
        	// verified, using the string "false".
        	if (cardSaleResponseData.getCardSchemeResults() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.MAG_AMEXCARD)
        	{
        		reciptDataModel.isPinVarifed = "false";
        	}
        }
        catch (Exception e) {
		}
        // Runs last so the receipt view receives the masked response data loaded above.
        initViews();
        
	}
	
	/**
	 * Creates the response observer, gives the receipt view the sale data and currency code, picks
	 * the card message, and wires the submit, clear and print actions according to
	 * misSignatureRequired and the print-signature preference.
	 */
	public void initViews()
	{
		mMSWisepadControllerResponseListenerObserver = new MSWisepadControllerResponseListenerObserver();
		 
		 mCardSaleReceiptView = (CardSaleReceiptView) findViewById(R.id.cardsalereceiptview_CSRV_receipt);
		 mCardSaleReceiptView.setCardSaleResponseData(cardSaleResponseData, AppSharedPrefrences.getAppSharedPrefrencesInstace().getCurrencyCode());
		 

            // A chip card is still inserted after the sale, so the user is told to remove it; a
            // swipe only gets a confirmation.
            if (isEmvSwiper) {
                ((TextView) findViewById(R.id.creditsale_TXT_removecard)).setText(getResources().getString(R.string.creditsalesignatureactivity_please_remove_the_card));
            } else {
                ((TextView) findViewById(R.id.creditsale_TXT_removecard)).setText(getResources().getString(R.string.creditsalesignatureactivity_card_swiped_successfully));
            }

			mBtnSubmit = (ImageButton) findViewById(R.id.creditsale_BTN_submitsignature);
			mBtnSubmit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
	                   
					   // Submission goes ahead when no signature is needed or one has been drawn;
					   // with a required but empty signature the request is not sent.
					   if (misSignatureRequired) {
	                       if (mCardSaleReceiptView.isSignatureDrawn()) {
							   mMSWisepadController.processCardSaleReceipt(AppSharedPrefrences.getAppSharedPrefrencesInstace().getReferenceId(), AppSharedPrefrences.getAppSharedPrefrencesInstace().getSessionToken(), cardSaleResponseData, mCardSaleReceiptView,
									   mMSWisepadControllerResponseListenerObserver);
	                           // The progress dialog is created after the request is issued;
	                           // onReponseData dismisses it and clears the field.
	                           mProgressActivity = new ProgressDialog(CreditSaleSignatureActivity.this);
							   mProgressActivity.show();
                           } else {
                               
                               // Only the result is set and the activity stays open, so the user
                               // can still sign and submit; a later successful response replaces
                               // this with RESULT_OK.
                               Intent i = new Intent();
                           			i.putExtra("status", false);
                          			i.putExtra("statusMessage", getString(R.string.creditsalesignatureactivity_please_sign_the_receipt_to_proceed));
                               setResult(RESULT_CANCELED, i);
                           }
	                        	
	                        	
	                        } else {
							mMSWisepadController.processCardSaleReceipt(AppSharedPrefrences.getAppSharedPrefrencesInstace().getReferenceId(), AppSharedPrefrences.getAppSharedPrefrencesInstace().getSessionToken(), cardSaleResponseData, mCardSaleReceiptView, mMSWisepadControllerResponseListenerObserver);
                                mProgressActivity = new ProgressDialog(CreditSaleSignatureActivity.this);
						        mProgressActivity.show();
	                        }
				}
			});
			
			
			ImageButton btnClear = (ImageButton) findViewById(R.id.creditsale_BTN_clear);
			btnClear.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCardSaleReceiptView.clearSignature();
				}
			});

			// Without a signature pad there is nothing to clear.
			if (!misSignatureRequired) {
				btnClear.setVisibility(View.GONE);
			}


			mRLTPrint = (RelativeLayout) findViewById(R.id.creditsale_REL_print_action);
			mRLTPrint.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The signature check applies only when the print-signature preference is on,
					// so the printed receipt never goes out with an empty signature box; in every
					// other case printing starts directly.
					if(AppSharedPrefrences.getAppSharedPrefrencesInstace().isPrintSignatureRequired()){
						if (misSignatureRequired) {
                              if (mCardSaleReceiptView.isSignatureDrawn()) {
								printReceipt();
                           } else {
                               dismissPrinterDialog();
                               
                               Intent i = new Intent();
                           			i.putExtra("status", false);
                           			i.putExtra("statusMessage", getString(R.string.creditsalesignatureactivity_please_sign_the_receipt_to_proceed));
                               setResult(RESULT_CANCELED, i);
                           }
	                        } else {
							printReceipt();
	                        }
					} else {
						printReceipt();
					}



				}
			});
			// The print row starts hidden unless both the print-signature preference and a
			// required signature apply; printer state callbacks can make it visible again later.
			if (!AppSharedPrefrences.getAppSharedPrefrencesInstace().isPrintSignatureRequired() || !misSignatureRequired) {
			mRLTPrint.setEnabled(false);
			mRLTPrint.setVisibility(View.GONE);
		}
	}
	
	/**
	 * isBound is set at once, before onServiceConnected runs, so printReceipt can see isBound true
	 * while mPrinterConnectionService is still null; in that window it only marks the request as
	 * queued.
	 */
	void doBindService()
	{
		bindService(new Intent(this, MSPrinterService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		isBound = true;

	}

	/**
	 * The guard keeps unbindService from being called for a connection that was never bound or is
	 * already released.
	 */
	void doUnbindService()
	{
		if (isBound) {
			unbindService(mConnection);
			isBound = false;
		}
	}
	
	/**
	 * On connect, the local binder gives direct access to the service and a new PrinterListner is
	 * registered so printer events reach this activity.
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

		public void onServiceDisconnected(ComponentName className) {
			mPrinterConnectionService = null;
		}
	};
	
	/**
	 * Null-safe; the field is cleared even when no dialog was shown, and exceptions from
	 * dismissing are ignored.
	 */
	private void dismissPrinterDialog()
	{
		try {
			if (mDialogPrinter != null) {
				mDialogPrinter.dismiss();
			}
			mDialogPrinter = null;
		} catch (Exception e) {
		}
	}
	
	/**
	 * Replaces any open printer dialog with a one-button information dialog that shows strInfo
	 * under the activity title; the cancel button is hidden.
	 */
	private void showPrinterDialog(String strInfo)
	{
        if (!isUploadingSignature) {
            try {
                dismissPrinterDialog();
                mDialogPrinter = new Dialog(this);
                mDialogPrinter.setContentView(R.layout.ms_customdlg);

                mDialogPrinter.setCanceledOnTouchOutside(false);
                mDialogPrinter.setCancelable(true);

                ((TextView) mDialogPrinter.findViewById(R.id.customdlg_sdk_TXT_title)).setText(title);
                ((TextView) mDialogPrinter.findViewById(R.id.customdlg_sdk_TXT_Info)).setText(strInfo);

                Button dlgConfirm = (Button) mDialogPrinter.findViewById(R.id.customdlg_sdk_BTN_yes);
                Button dlgCancel = (Button) mDialogPrinter.findViewById(R.id.customdlg_sdk_BTN_no);
                ((Button) mDialogPrinter.findViewById(R.id.customdlg_sdk_BTN_yes)).setText(getResources().getString(R.string.ok));
                ((Button) mDialogPrinter.findViewById(R.id.customdlg_sdk_BTN_no)).setText(getResources().getString(R.string.cancel));
                dlgCancel.setVisibility(View.GONE);
                dlgConfirm.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mDialogPrinter.dismiss();
                    }
                });

                // The window size is set after the content view so the dialog spans the full
                // screen width.
                mDialogPrinter.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mDialogPrinter.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * The gateway connection is opened each time the activity becomes visible and closed again in
	 * onStop.
	 */
	@Override
	public void onStart() {
		mMSWisepadController.startMSGatewayConnection(this);

		super.onStart();
	}
	@Override
	protected void onStop() {

		// Unbinding clears isBound, so the next printReceipt rebinds the printer service instead
		// of printing.
		try {
			doUnbindService();
		} catch (Exception e) {
        }
		mMSWisepadController.stopMSGatewayConnection();
		super.onStop();
	}
	
	/**
	 * Does no background work; onPostExecute runs on the UI thread and lists the names of
	 * pairedDevicesFound in the same order, so a tapped row position selects the matching device.
	 */
	class TaskShowMultiplePairedDevices extends AsyncTask<String, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			final Dialog dlgPairedDevices = Constants.showAppCustomDialog(CreditSaleSignatureActivity.this, getResources().getString(R.string.mswisepadview_select_wisepad));
			dlgPairedDevices.setCancelable(true);

			ArrayList<String> applications = new ArrayList<String>();
			for (int i = 0; i < pairedDevicesFound.size(); i++) {
				applications.add(pairedDevicesFound.get(i).getName());
			}

			ListView lstApplications = (ListView)dlgPairedDevices.findViewById(R.id.customapplicationdlg_LST_applications);
			lstApplications.setAdapter(new ListAdapter(CreditSaleSignatureActivity.this, applications));

			lstApplications.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// The print row stays disabled while the chosen device connects; the next
					// printer state or error callback enables it again.
					mRLTPrint.setEnabled(false);
					if (mPrinterConnectionService != null) {
						mPrinterConnectionService.connectToWisePad(
								pairedDevicesFound.get(position));
					}
					dlgPairedDevices.dismiss();
				}
			});
			
			dlgPairedDevices.findViewById(R.id.customapplicationdlg_BTN_cancel).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlgPairedDevices.dismiss();
					
				}
			});
			dlgPairedDevices.show();

		}

		@Override
		protected String doInBackground(String... params) {
			return "";
		}

	}
	
	/**
	 * Waits up to a fixed time and then acts on mstrEMVProcessTaskType: only "stopbluetooth"
	 * finishes the activity, both when the wait runs out and when the task is cancelled, and both
	 * paths reset the mode to empty.
	 */
	class EMVProcessTask extends AsyncTask<Void, Integer, Void>
	{
		protected void onCancelled() 
		{
			if (mstrEMVProcessTaskType.equalsIgnoreCase("backbutton") || mstrEMVProcessTaskType.equalsIgnoreCase("onlinesubmit"))
			{
			}
			else if (mstrEMVProcessTaskType.equalsIgnoreCase("stopbluetooth"))
			{
				try {
					notify();
				} catch (Exception e) {
				}
				finish();
			}
			mstrEMVProcessTaskType = "";
		}
		
		protected Void doInBackground(Void... args) 
		{
				// At one second per step this is about 15 seconds, or about 6 seconds for
				// "stopbluetooth".
				int count = 15;
				
				if (mstrEMVProcessTaskType.equalsIgnoreCase("stopbluetooth")) 
				{
					count = 6;
				}
				
				// cancel(true) interrupts the sleep; the exception is caught and the isCancelled
				// check then ends the loop, so a cancel takes effect right away.
				for (int i=0; (!isCancelled() & i<count); i++) 
				{
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
			
			return null;
		}
		
		protected void onPostExecute(Void result)
		{
				if (mstrEMVProcessTaskType.equalsIgnoreCase("backbutton") 
						|| mstrEMVProcessTaskType.equalsIgnoreCase("onlinesubmit")) 
				{
					
				}
				else if (mstrEMVProcessTaskType.equalsIgnoreCase("stopbluetooth"))
				{
					finish();
				}
			
			
			mstrEMVProcessTaskType = "";
		}
	}
	
	/**
	 * Receives printer service callbacks; most of them clear isPrinterStarted and show the print
	 * row again so the user can retry.
	 */
	class PrinterListner extends MSPrinterListner {

		@Override
		public void onRegisterd() {
			super.onRegisterd();
		}

		@Override
		public void onUnRegisterd() {
			super.onUnRegisterd();
		}

		@Override
		public void onPrinterStateChanged(PRINTER_STATE state) {
			super.onPrinterStateChanged(state);


			// Shows the connecting notice with a button that only closes it.
			if (state == PRINTER_STATE.WAITINGFORCONNECTION) {
				isPrinterStarted = false;
				mRLTPrint.setVisibility(View.VISIBLE);
				mRLTPrint.setEnabled(true);
				dismissPrinterDialog();
				mDialogPrinter = Constants.showDialog(CreditSaleSignatureActivity.this, title, getString(R.string.connecting_to_printer_if_its_taking_longer_than_usual_please_restart_the_printer_and_try_reconnecting), Constants.CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);

				Button dlgConfirm = (Button) mDialogPrinter.findViewById(R.id.customdlg_sdk_BTN_yes);
				dlgConfirm.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialogPrinter.dismiss();

					}
				});
				mDialogPrinter.show();
			}
			else if (state == PRINTER_STATE.CONNECTED) {
				isPrinterStarted = false;
				mRLTPrint.setVisibility(View.VISIBLE);
				mRLTPrint.setEnabled(true);
				if (mstrEMVProcessTaskType.equalsIgnoreCase("backbutton") || mstrEMVProcessTaskType.equalsIgnoreCase("onlinesubmit"))
				{
					if (mEMVProcessTask != null) {
						if (mEMVProcessTask.getStatus() != AsyncTask.Status.FINISHED)
						{
							mEMVProcessTask.cancel(true);
						}
					}
				}
				new Thread () {
					public void run() {
						try {
							if(AppSharedPrefrences.getAppSharedPrefrencesInstace().isPrintSignatureRequired()) {
								// With the print-signature preference on, only a queued request is
								// printed; with it off, every connect prints. For example,
								// printReceipt while unbound queues and binds, and this callback
								// then prints and clears the flag.
								if (isPrintRequestInQue) {
									printReceipt();
									isPrintRequestInQue = false;
								}
							} else  {
								printReceipt();
								isPrintRequestInQue = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
			else if (state == PRINTER_STATE.DISCONNECTED) {
				isPrinterStarted = false;
				mRLTPrint.setVisibility(View.VISIBLE);
				mRLTPrint.setEnabled(true);
				if (mstrEMVProcessTaskType.equalsIgnoreCase("backbutton") || mstrEMVProcessTaskType.equalsIgnoreCase("onlinesubmit") || mstrEMVProcessTaskType.equalsIgnoreCase("stopbluetooth"))
				{
					if (mEMVProcessTask != null) {
						if (mEMVProcessTask.getStatus() != AsyncTask.Status.FINISHED)
						{
							mEMVProcessTask.cancel(true);
						}
					}
				}
			}
		}

		/**
		 * Maps each connection error to a message or an action. MULTIPLE_PAIRED_DEVICE opens the
		 * device picker and returns early, WISEPAD_SWITCHED_OFF shows its own reconnect dialog and
		 * returns, BLUETOOTH_OFF asks the system to turn on Bluetooth, and the remaining known
		 * errors set strInfo for the common dialog.
		 */
		@Override
		public void onPrinterConnectionError(PRINTER_CONNECTION_ERROR error,
											 ArrayList<BluetoothDevice> pairedDevices) {
			super.onPrinterConnectionError(error, pairedDevices);

			isPrinterStarted = false;
			String strInfo = "";
			mRLTPrint.setVisibility(View.VISIBLE);
			mRLTPrint.setEnabled(true);
			if (error == PRINTER_CONNECTION_ERROR.NO_PAIRED_DEVICE_FOUND) {
				strInfo = getString(R.string.no_paired_printer_found_please_pair_the_printer_from_your_phones_bluetooth_settings_and_try_again);
			} else if (error == PRINTER_CONNECTION_ERROR.MULTIPLE_PAIRED_DEVICE) {
				// The picker reads this field, so it must be stored before the task runs.
				pairedDevicesFound = pairedDevices;
				new TaskShowMultiplePairedDevices().execute();
				mRLTPrint.setEnabled(false);
				return;
			} else if (error == PRINTER_CONNECTION_ERROR.BLUETOOTH_OFF) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			} else if (error == PRINTER_CONNECTION_ERROR.UNKNOWN) {
				strInfo = getString(R.string.unable_to_connect_to_the_bluetooth_printer);
			} else if (error == PRINTER_CONNECTION_ERROR.CONNECTING) {
				strInfo = getString(R.string.connecting_to_printer_if_its_taking_longer_than_usual_please_restart_the_printer_and_try_reconnecting);
			} else if (error == PRINTER_CONNECTION_ERROR.WISEPAD_SWITCHED_OFF) {

				dismissPrinterDialog();
				mDialogPrinter = Constants.showDialog(CreditSaleSignatureActivity.this, title, getString(R.string.printer_not_connected_please_make_sure_that_the_printer_is_switched_on), Constants.CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_INFO, getResources().getString(R.string.connect), getResources().getString(R.string.close));

				Button dlgConfirm = (Button) mDialogPrinter.findViewById(R.id.customdlg_sdk_BTN_yes);
				((Button) mDialogPrinter.findViewById(R.id.customdlg_sdk_BTN_yes)).setText(getResources().getString(R.string.ok));
				dlgConfirm.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialogPrinter.dismiss();
						mPrinterConnectionService.reconnectToDevice();
					}
				});
				mDialogPrinter.show();
				return;
			} else if (error == PRINTER_CONNECTION_ERROR.PRINTING_IN_PROGRESS) {
				// Toast has to be shown from the main thread
				Handler mainHandler = new Handler(Looper.getMainLooper());

				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(CreditSaleSignatureActivity.this, getString(R.string.printing_in_process), Toast.LENGTH_SHORT)
								.show();
					}
				});
			}

			// BLUETOOTH_OFF and PRINTING_IN_PROGRESS leave strInfo empty, so no dialog is shown
			// for them.
			if (strInfo.length() > 0) {

				showPrinterDialog(strInfo);
			}
		}



		@Override
		public void onReturnDeviceInfo(Hashtable<String, String> data) {

			String productId = data.get("productId");
			String firmwareVersion = data.get("firmwareVersion");
			String bootloaderVersion = data.get("bootloaderVersion");
			String hardwareVersion = data.get("hardwareVersion");
			String isUsbConnected = data.get("isUsbConnected");
			String isCharging = data.get("isCharging");
			String batteryLevel = data.get("batteryLevel");


			String info = getString(R.string.product_id ) + productId + "\n";
			info = info + getString(R.string.firmware_version) + firmwareVersion + "\n";
			info = info + getString(R.string.bootloader_version) + bootloaderVersion + "\n";
			info = info + getString(R.string.hardware_version) + hardwareVersion + "\n";
			info = info + getString(R.string.usb) + isUsbConnected + "\n";
			info = info + getString(R.string.charge) + isCharging + "\n";
			info = info + getString(R.string.battery_level)+ batteryLevel + "\n";

		}

		/**
		 * Maps a print result to a message, clears the started flag and re-enables the print row
		 * before showing the result.
		 */
		@Override
		public void onReturnPrinterResult (SimplyPrintController.PrinterResult printerResult) {

			isPrinterStarted = false;
			String strInfo = "";
			mRLTPrint.setVisibility(View.VISIBLE);
			mRLTPrint.setEnabled(true);
			if (printerResult == SimplyPrintController.PrinterResult.SUCCESS) {
				strInfo = getString(R.string.printer_command_success);
			} else if (printerResult == SimplyPrintController.PrinterResult.NO_PAPER) {
				strInfo = getString(R.string.no_paper);
			} else if (printerResult == SimplyPrintController.PrinterResult.WRONG_CMD) {
				strInfo = getString(R.string.wrong_printer_cmd);
			}else if (printerResult == SimplyPrintController.PrinterResult.OVERHEAT) {
				strInfo = getString(R.string.printer_overheat);
			}
			showPrinterDialog(strInfo);
		}

		@Override
		public void onPrinterOperationEnd() {
			isPrinterStarted = false;
		}

		/**
		 * Shows a warning for a low or critically low printer battery.
		 */
		@Override
		public void onBatteryLow (SimplyPrintController.BatteryStatus batteryStatus) {
			String strInfo = "";
			if (batteryStatus == SimplyPrintController.BatteryStatus.LOW) {
				strInfo = getString(R.string.printer_battery_low);
			} else if (batteryStatus == SimplyPrintController.BatteryStatus.CRITICALLY_LOW) {
				strInfo = getString(R.string.printer_battery_critically_low);
			}

			showPrinterDialog(strInfo);
		}

		/**
		 * Cancels a pending "backbutton" or "onlinesubmit" wait, maps the printer error to a
		 * message, shows it and re-enables the print row.
		 */
		@Override
		public void onError (SimplyPrintController.Error error) {
			isPrinterStarted = false;
			String strInfo = "";
			if (mstrEMVProcessTaskType.equalsIgnoreCase("backbutton") || mstrEMVProcessTaskType.equalsIgnoreCase("onlinesubmit"))
			{
				if (mEMVProcessTask != null) {
					if (mEMVProcessTask.getStatus() != AsyncTask.Status.FINISHED)
					{
						mEMVProcessTask.cancel(true);
					}
				}
			}

			if (error == SimplyPrintController.Error.UNKNOWN) {
				strInfo = getString(R.string.printer_unknown_error);
			} else if (error == SimplyPrintController.Error.CMD_NOT_AVAILABLE) {
				strInfo = getString(R.string.printer_command_not_available);
			} else if (error ==  SimplyPrintController.Error.TIMEOUT) {
				strInfo = getString(R.string.printer_device_no_response);
			} else if (error ==  SimplyPrintController.Error.DEVICE_BUSY) {
				strInfo = getString(R.string.device_busy);
			} else if (error ==  SimplyPrintController.Error.INPUT_OUT_OF_RANGE) {
				strInfo = getString(R.string.printer_out_of_range);
			} else if (error ==  SimplyPrintController.Error.INPUT_INVALID) {
				strInfo = getString(R.string.printer_input_invalid);
			} else if (error ==  SimplyPrintController.Error.CRC_ERROR) {
				strInfo = getString(R.string.printer_crc_error);
			} else if (error ==  SimplyPrintController.Error.FAIL_TO_START_BTV2) {
				strInfo = getString(R.string.printer_fail_to_start_bluetooth);
			} else if (error ==  SimplyPrintController.Error.COMM_LINK_UNINITIALIZED) {
				strInfo = getString(R.string.printer_comm_link_uninitialized);
			} else if (error ==  SimplyPrintController.Error.BTV2_ALREADY_STARTED) {
				strInfo = getString(R.string.printer_bluetooth_already_started);
			}

			try {
				showPrinterDialog(strInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mRLTPrint.setVisibility(View.VISIBLE);
			mRLTPrint.setEnabled(true);
		}

	}

	/**
	 * When bound, builds one receipt from reciptDataModel, the drawn signature and the
	 * print-signature preference, and sends it if the service is connected; when unbound, it
	 * queues the request and binds, so the CONNECTED callback prints later.
	 */
	@SuppressWarnings("unused")
	public void printReceipt() {


		if (isBound) {

			String noOfEmi="";
			try {
				noOfEmi = reciptDataModel.noOfEmi;
			} catch (Exception E) {

			}
			ReceiptUtility utility = new ReceiptUtility(this);
			// The receipt type comes from the EMI count: for example "3" builds an EMI receipt and
			// "" builds a plain card receipt.
			if (noOfEmi.length()>0){
				isPrinterStarted = true;
				receipts = new ArrayList<>();
				receipts.add(utility.printReceipt(reciptDataModel,
						mCardSaleReceiptView.getSignature(),
						AppSharedPrefrences.getAppSharedPrefrencesInstace().isPrintSignatureRequired(),
						ReceiptUtility.TYPE.EMI));

			} else {
				isPrinterStarted = true;
				receipts = new ArrayList<>();
				receipts.add(utility.printReceipt(reciptDataModel,
						mCardSaleReceiptView.getSignature(),
						AppSharedPrefrences.getAppSharedPrefrencesInstace().isPrintSignatureRequired(),
						ReceiptUtility.TYPE.CARD));
			}
			// The flag stays set after a direct send, so a later CONNECTED callback prints again
			// and then clears it.
			isPrintRequestInQue = true;
			if (receipts.size() > 0 && mPrinterConnectionService != null)
				mPrinterConnectionService.printReceipt(receipts.get(0));
		} else {
			isPrintRequestInQue = true;
			doBindService();

		}
	}

	/**
	 * Reads the string two characters at a time as hex bytes: "0aff" gives {0x0a, 0xff}. A
	 * trailing odd character is skipped, null gives an empty array, and a non-hex pair throws
	 * NumberFormatException.
	 */
	private static byte[] hexToByteArray(String s) {
		if (s == null) {
			s = "";
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i = 0; i < s.length() - 1; i += 2) {
			String data = s.substring(i, i + 2);
			baos.write(Integer.parseInt(data, 16));
		}
		return baos.toByteArray();
	}

	/**
	 * Adding 0x100 forces three hex digits, and dropping the first keeps two with a leading zero:
	 * byte 0x0a gives 266, "10a", then "0a". A null array returns the text "null".
	 */
	private static String toHexString(byte[] b) {

		if (b == null) {
			return "null";
		}
		String result = "";
		for (int i = 0; i < b.length; i++) {
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}

		return result;
	}

	/**
	 * Implements the gateway connection callbacks with empty bodies.
	 */
	class MSGatewayConncetionObserver implements MSGatewayConnectionListener {

		@Override
		public void Connected(String msg) {
		}

		@Override
		public void Connecting(String msg) {
		}

		@Override
		public void disConnect(String msg) {
		}
	}
	
	/**
	 * Handles the response to the receipt submission by closing the progress dialog and showing
	 * the server's message in an alert.
	 */
	private class MSWisepadControllerResponseListenerObserver implements
			MSWisepadControllerResponseListener {

		@Override
		public void onReponseData(MSDataStore msDataStore) {
			if (mProgressActivity != null) {
				mProgressActivity.dismiss();
				mProgressActivity = null;
			}
                // The store is cast to the receipt response type; any other type would throw
                // ClassCastException here.
                CardSaleReceiptResponseData uploadSignatureResponseData = (CardSaleReceiptResponseData) msDataStore;
                final boolean status = uploadSignatureResponseData
                        .getResponseStatus();
                String statusMsg = "";

                // A successful response shows the success message; a failed one shows the failure
                // reason.
                if (status)
                    statusMsg = uploadSignatureResponseData
                            .getResponseSuccessMessage();
                else
                    statusMsg = uploadSignatureResponseData
                            .getResponseFailureReason();

		AlertDialog.Builder builder = new AlertDialog.Builder(CreditSaleSignatureActivity.this);
                builder.setMessage(statusMsg);
                // The alert cannot be cancelled, so the only way out is OK, which sets the result
                // before finishing.
                builder.setCancelable(false);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                        Intent i = new Intent();
                        // "status" is always true here; the actual submission outcome travels in
                        // "signatureUpdateStatus".
                        i.putExtra("status", true);
                        i.putExtra("statusMessage", uploadSignatureResponseData
                                .getResponseSuccessMessage());
                        i.putExtra("errMsg", uploadSignatureResponseData
                                .getResponseFailureReason());
                        i.putExtra("signatureUpdateStatus", status);
                        i.putExtra("RRNo", cardSaleResponseData.getRRNO());
                        i.putExtra("AuthCode", cardSaleResponseData.getAuthCode());
                        i.putExtra("TVR", cardSaleResponseData.getTVR());
                        i.putExtra("TSI", cardSaleResponseData.getTSI());
                        i.putExtra("receiptDetail", cardSaleResponseData.getStrReceiptData());
                        setResult(RESULT_OK, i);
                        doneWithCreditSale();
                    }
                });

                builder.create().show();

        }

	}
	/**
	 * finish() hands the caller whichever result was set last, here the RESULT_OK intent built in
	 * onReponseData.
	 */
	public void doneWithCreditSale() {
		finish();
	}
}
