/*
 * Shows a cash sale receipt, collects the customer's signature on it, submits the signed receipt
 * through MSWisepadController and returns the outcome to the calling activity as a result intent.
 * When printer support is enabled it binds MSPrinterService and prints the receipt over Bluetooth.
 * PrinterListner reacts to printer states, errors and results by updating the print button and
 * showing dialogs. The flags isBound, isPrintRequestInQue and isPrinterStarted coordinate print
 * requests: a tap before the service is connected is queued and replayed once the printer reports
 * CONNECTED. onStart and onStop pair the host-status broadcast receiver and the temporary
 * websocket connection, and onStop also unbinds the printer service.
 */
package com.mivanor.wisepad.sdk.view.cashorbanksale;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.mivanor.sdk.network.MSWebSocketsClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.component.CashSaleReceiptView;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.CashSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.services.MSPrinterListner;
import com.mivanor.wisepad.sdk.manager.services.MSPrinterService;
import com.mivanor.wisepad.sdk.util.Constants;
import com.mivanor.wisepad.sdk.util.ReceiptUtility;
import com.mivanor.wisepad.sdk.view.MSBaseView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Activity that the caller starts with receipt extras and whose result carries the signature
 * upload outcome.
 */
public class MSCashSaleSignatureView extends MSBaseView{
    /**
     * Request code for the system dialog that asks the user to turn Bluetooth on, launched from
     * onPrinterConnectionError.
     */
    private static final int REQUEST_ENABLE_BT = 0;
    public static final String log_tab = "MSCashSaleSignatureView=>";

	public HashMap<String, String> hashMember = new HashMap<String, String>(); 
	ProgressDialog			mProgressActivity   = null;

	/**
	 * Raw receipt values read from the launching intent in onCreate; mAmt is later rewritten with
	 * its currency and "amt: " prefixes.
	 */
	String mInvoiceNo = "";
	String mVoucherNo = "";
	String mMID = "";
	String mTID = "";
	String mAmt = "";
	String mDate = "";
	/**
	 * Lower-cased display lines built in onCreate and joined with newlines into the receipt
	 * details text view.
	 */
	String mStrInvoicenVoucher = "";
	String mStrDate = "";
	String mStrMidTid = "";
	String mStrAmt = "";
	String title = "";
	/**
	 * Screen density used by RecieptView to turn its 12 and 14 unit text sizes into pixels; at
	 * density 2.0 they become 24 and 28 pixels.
	 */
	float scale = 0;
	/**
	 * Outcome of the signature upload, set in onReponseData and read again when the user dismisses
	 * the result dialog.
	 */
	boolean                 responseStatus = false ;
	String                  responseMessage= "" ;

	ApplicationData			applicationData					=	null;
	ReceiptData mReciptData = null;
	String mReciptDetails = null;

	private CashSaleResponseData mCashSaleResponseData = null;

    /**
     * Reset to 0 whenever the printer reports DISCONNECTED.
     */
    int bluetoothConnectionState = 0;
    /**
     * Devices offered in the paired-device chooser; a row position in that dialog is used directly
     * as an index into this list.
     */
    ArrayList<BluetoothDevice> pairedDevicesFound = new ArrayList<>();
    boolean wisePadDeviceConnecting = false;
    boolean isonPrinterOperationEnd = false;
    boolean isUploadingSignature = false;
    /**
     * Chooses what EMVProcessTask and the printer callbacks do: "stopbluetooth" finishes the
     * activity when the task ends or is cancelled, while "backbutton" and "onlinesubmit" only let
     * the printer callbacks cancel the task.
     */
    String					mstrEMVProcessTaskType				= "";
    EMVProcessTask          mEMVProcessTask                     = null;
    /**
     * Set to true as soon as bindService is requested, before onServiceConnected has delivered the
     * service, so printReceipt must also check mPrinterConnectionService for null.
     */
    boolean isBound = false;
    /**
     * Marks a print tap that arrived before the service or printer was ready; the CONNECTED state
     * handler clears it and prints.
     */
    boolean isPrintRequestInQue = false;
    /**
     * True from the moment receipt bytes are sent until a printer callback resets it; while it is
     * true the submit button shows a "printing" toast instead of uploading.
     */
    boolean isPrinterStarted = false;
    RelativeLayout mRLTPrint;
    ImageView				imgHostConnectionStatus ;

	/**
	 * Swallows the back key so the screen can only be left through the result dialog, which sets
	 * the result before finishing.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK){
		  	return true;
	    } 
	    return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		// The listener must exist before doBindService, because onServiceConnected registers it on
		// the service as soon as the binding completes.
		printerListner = new PrinterListner();
		setContentView(R.layout.ms_cashsale_singnature) ;

        applicationData = ApplicationData.getApplicationDataSharedInstance() ;
		mDrawerRequired = false;
		// Read once here because RecieptView sizes its text from it.
		scale = getResources().getDisplayMetrics().density;
		title = getIntent().getStringExtra("title");
        // Falls back to a fixed heading when the caller passes no title.
        if(title == null)
            title = "amex card";
		mInvoiceNo = getIntent().getStringExtra("mInvoiceNo");
		mVoucherNo = getIntent().getStringExtra("mVoucherNo");
		mMID = getIntent().getStringExtra("mMID");
		mTID = getIntent().getStringExtra("mTID");
		// The currency comes from ApplicationData and the amount from the extra, so a currency
		// "ABC" and an extra "100.00" give "amt: ABC 100.00".
		mAmt = ApplicationData.mCurrency + " " + getIntent().getStringExtra("mAmt");
		mAmt = "amt: "+mAmt;
		mDate = getIntent().getStringExtra("mDate");
		mReciptDetails = getIntent().getStringExtra("receiptDetail");
		mReciptData = (ReceiptData) getIntent().getSerializableExtra("receiptData");
		mCashSaleResponseData = (CashSaleResponseData) getIntent().getSerializableExtra("cashSaleResponseData");

		// The invoice, voucher, date, MID and TID extras must all be present, because calling
		// toLowerCase on a missing extra throws a NullPointerException here.
		mStrInvoicenVoucher = "invoice no: " + mInvoiceNo.toLowerCase() + " voucher no: " + mVoucherNo.toLowerCase();
		mStrDate = "date/time: " + mDate.toLowerCase();
		mStrMidTid	=  "mid: " + mMID.toLowerCase() + " tid: " + mTID.toLowerCase();
		mStrAmt = mAmt;

		// Views are set up before binding, because the printer callbacks touch mRLTPrint.
		initViews();
        if(AppPrefrences.isPrinterSupportRequired())
		    doBindService();
	}
    /**
     * Fills the top bar and receipt text, hands the response data to the signature receipt view,
     * and wires the submit, clear and print buttons.
     */
    public void initViews()
    {
    	((TextView)findViewById(R.id.topbar_LBL_heading)).setText(title);
    	((TextView)findViewById(R.id.topbar_LBL_heading)).setTypeface(applicationData.fontMedium);
        ((RelativeLayout)findViewById(R.id.top_bar_REL_content)).setBackgroundColor(getResources().getColor(R.color.green));
	    ((LinearLayout)findViewById(R.id.topbar_LNR_topbar_menu)).setVisibility(View.GONE);

	    ((TextView)findViewById(R.id.creditsale_TXT_removecard)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.creditsale_TXT_redceiptdetails)).setText(mStrInvoicenVoucher + "\n" + mStrDate + "\n" + mStrAmt);

        mCashSaleReceiptView = (CashSaleReceiptView) findViewById(R.id.cashsalereceiptview_CSRV_receipt);
        // The receipt view draws the sale from this data and also captures the signature that
        // later goes into both the upload and the printed receipt.
        mCashSaleReceiptView.setCashSaleResponseData(mCashSaleResponseData , AppPrefrences.getCurrencyCode());
        ((ImageButton)findViewById(R.id.creditsale_BTN_submitsignature)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting is blocked while a print job is running.
                if(!isPrinterStarted) {
                    if (mCashSaleReceiptView.isSignatureDrawn()) {
                        // Taps are debounced by 2000 ms, and lastRequestTime is updated on every
                        // signed tap, including rejected ones. Example: a send at t=0, a tap at
                        // 1500 is rejected and moves the mark to 1500, so a tap at 3000 is still
                        // rejected (1500 < 2000).
                        if(System.currentTimeMillis()-lastRequestTime >= 2000) {
                            // Sends the signed receipt using the stored reference id and session
                            // token; the reply arrives in
                            // MSWisepadControllerResponseListenerObserver.onReponseData, which
                            // also closes the progress dialog.
                            MSWisepadController
                                    .getSharedMSWisepadController(MSCashSaleSignatureView.this, AppPrefrences.getARRKITEnvironment(),
                                            MSWisepadController.NETWORK_SOURCE.SIM, null)
                                    .processCashSaleReceipt(AppPrefrences.getReferenceId(),
                                            AppPrefrences.getSessionToken(), mCashSaleResponseData, mCashSaleReceiptView,
                                            new MSWisepadControllerResponseListenerObserver());

                            // Created after the request is issued and dismissed and cleared in
                            // onReponseData.
                            mProgressActivity = new ProgressDialog(MSCashSaleSignatureView.this);
                            mProgressActivity.show();
                        }
                        lastRequestTime = System.currentTimeMillis();
                    } else {
                        Constants.showDialog(MSCashSaleSignatureView.this, title,
                                getString(R.string.cashsalesignatureactivity_please_sign_the_receipt_to_proceed));
                    }
                }else{
                    Toast.makeText(MSCashSaleSignatureView.this,getString(R.string.printing_in_process),Toast.LENGTH_SHORT).show();
                }
            }
        });
        ((ImageButton)findViewById(R.id.creditsale_BTN_clear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only clears the drawn signature; the submit and print checks then see no
                // signature again.
                mCashSaleReceiptView.clearSignature();
            }
        });
        mRLTPrint = (RelativeLayout)findViewById(R.id.creditsale_RLT_print);
        mRLTPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the signature must be printed, printing waits for a signature; otherwise
                // the receipt prints straight away.
                if(AppPrefrences.isPrintSignatureRequired()) {
                    if (mCashSaleReceiptView.isSignatureDrawn()) {
                        printReceipt();
                    }else{
                        Constants.showDialog(MSCashSaleSignatureView.this, title,
                                getString(R.string.cashsalesignatureactivity_please_sign_the_receipt_to_proceed));
                    }
                }else{
                    printReceipt();
                }
            }
        });
        // The button starts hidden when signature printing is off, but the printer state, result
        // and error callbacks set it to VISIBLE again.
        if(!AppPrefrences.isPrintSignatureRequired())
            mRLTPrint.setVisibility(View.GONE);

        imgHostConnectionStatus = (ImageView)findViewById(R.id.topbar_IMG_position2);
        // Stays invisible until the host-status broadcast receiver changes its image.
        imgHostConnectionStatus.setVisibility(View.INVISIBLE);
        alphaAnim = AnimationUtils.loadAnimation(this, R.anim.ms_alpha_anim);
  	}

    /**
     * Follows one of three paths. Not bound: queue the request and bind. Bound but the service is
     * not delivered yet: queue only. Otherwise: build the receipt bytes and send them. A queued
     * request is replayed from the CONNECTED state handler, which may call this method from a
     * background thread.
     */
    private void printReceipt() {
		if(isBound) {
			if(mPrinterConnectionService == null) {
				isPrintRequestInQue = true;
				return;
			}
			isPrinterStarted = true;
			ReceiptUtility receiptUtility = new ReceiptUtility(this);
			receipts = new ArrayList<byte[]>();
			// Builds printer bytes for a cash receipt from the intent's ReceiptData and the
			// signature bitmap; the flag decides whether the signature is part of the printout.
			receipts.add(receiptUtility.printReceipt(mReciptData, mCashSaleReceiptView.getSignature(),AppPrefrences.isPrintSignatureRequired(), ReceiptUtility.TYPE.CASH));
			// The list is rebuilt on every call and holds one receipt, so only that entry is sent.
			if (receipts.size() > 0) {
				mPrinterConnectionService.printReceipt(receipts.get(0));
			}
		}else{
			isPrintRequestInQue = true;
			doBindService();
		}
    }

    /**
     * doInBackground returns at once, so the real work is the chooser dialog built in
     * onPostExecute on the UI thread after a MULTIPLE_PAIRED_DEVICE error.
     */
    private class TaskShowMultiplePairedDevices extends AsyncTask<String, Void, String> 
	{
		protected void onPostExecute(String result) 
		{
			final Dialog dlgPairedDevices = Constants.shwoAppCustionDialog(MSCashSaleSignatureView.this, getResources().getString(R.string.cashsalesignatureactivity_paired_devices), getString(R.string.done), "");

            // Names are added in the same order as pairedDevicesFound, which keeps list positions
            // and device indexes aligned.
            ArrayList deviceNameList = new ArrayList<String>();
            for (int index = 0; index < pairedDevicesFound.size(); index++) {
                deviceNameList.add(pairedDevicesFound.get(index).getName());
            }
         	ListView											lstApplications		    =	(ListView)dlgPairedDevices.findViewById(R.id.application_customdlg_LST_applications);
			ArrayList<String>									arrSelectedItem = new ArrayList<String>(); 

			// One flag per device, with the first device preselected, so pressing Done without
			// tapping a row connects to device 0.
			for (int i = 0; i < deviceNameList.size(); i++)
			{
				if (i == 0)
				{
					arrSelectedItem.add("yes");
				}
				else
				{
					arrSelectedItem.add("no");
				}				
			}

			AppViewAdapter										appViewAdapter		= new AppViewAdapter(MSCashSaleSignatureView.this, deviceNameList, arrSelectedItem);  
			lstApplications.setAdapter(appViewAdapter) ;
			
			// After arrSelectedItem is updated, the adapter is refreshed so getView redraws the
			// radio icons from that shared list.
			lstApplications.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					for (int i = 0; i < deviceNameList.size(); i++)
					{
						if (i == position)
						{
							arrSelectedItem.add(position,"yes");
						}
						else
						{
							arrSelectedItem.add(i,"no");
						}
						
					}

					appViewAdapter.notifyDataSetChanged();
				}
			});
			
			((RelativeLayout)dlgPairedDevices.findViewById(R.id.application_customdlg_RLT_yes)).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View arg0) 
				{
					// Uses the first row flagged "yes"; if none is found it stays 0.
					int											iSelection		=   0;
					
					for (int i = 0; i < arrSelectedItem.size(); i++)
					{
						if (arrSelectedItem.get(i).equalsIgnoreCase("yes"))
						{
							iSelection = i;
							break;
						}
					}

					// The print button stays disabled while connecting and is enabled again by the
					// CONNECTED, DISCONNECTED or connection-error callbacks.
					mRLTPrint.setEnabled(false);
                    wisePadDeviceConnecting = true;
                    // The connect request is skipped when the service is not delivered, but the
                    // dialog is dismissed in either case.
                    if(mPrinterConnectionService != null)
                        mPrinterConnectionService.connectToWisePad(pairedDevicesFound.get(iSelection));
                    dlgPairedDevices.dismiss();
				}
			});
			
			dlgPairedDevices.show();
			
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			return "";
		}
	}
	
	/**
	 * Renders device names with radio icons. It holds the same arrSelectedItem list object that
	 * the dialog code changes, so notifyDataSetChanged shows those changes.
	 */
	public class AppViewAdapter extends BaseAdapter
	{
		ArrayList<String> 									listData					    =   null ;
		ArrayList<String>									arrSelectedItem  				= 	null;
		Context 												context							=	null;   
		
		public AppViewAdapter(Context context,ArrayList<String> listData,ArrayList<String> arrSelectedItem) 
		{
			this.listData									=   listData ;
			this.arrSelectedItem							=	arrSelectedItem;
			this.context									=	context;
		}
		
		public int getCount() {
			return listData.size();
		}

		public Object getItem(int position) {
			// Items are looked up by position only, so neither getItem nor getItemId carries data.
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) 
		{
			// Recycled rows are reused, so only a null view is inflated.
			if (view==null)
			{
				LayoutInflater 									i							=   LayoutInflater.from(context) ;
				view											=	i.inflate(R.layout.ms_appcustomlstitem, null);
			}
			
			TextView 											txtview 					= 	(TextView)view.findViewById(R.id.appcustomlistitem_TXT_title) ;
			
			if (listData.get(position) != null)
			{
				txtview.setText(listData.get(position)) ;
			}
			
			ImageView 											imgIcon						=	(ImageView)view.findViewById(R.id.appcustomlistitem_IMG_radiobutton);

			// Only "no" shows the inactive icon; "yes" or any other value shows the active one.
			if (arrSelectedItem.get(position).equalsIgnoreCase("no"))
			{
				imgIcon.setBackgroundResource(R.drawable.ms_radio_button_inactive);
			}
			else
			{
				imgIcon.setBackgroundResource(R.drawable.ms_radio_button_active);
			}
			
			return view;
		}
	}
	
	///MSWisepadControllerResponseListener Observer class
	class MSWisepadControllerResponseListenerObserver implements MSWisepadControllerResponseListener  
	{		
		
		/**
		 * Handles the upload reply. The response must be a CashSaleReceiptResponseData or the cast
		 * throws. The message shown is the success message or the failure reason, depending on the
		 * response status.
		 */
		@Override
		public void onReponseData(MSDataStore responseData)
		{
			if(mProgressActivity != null)
	        {
		        mProgressActivity.dismiss();
			    mProgressActivity = null;
	        }
			
			CashSaleReceiptResponseData cashSaleReceiptResponseData = (CashSaleReceiptResponseData)responseData ;
			
			responseStatus		= cashSaleReceiptResponseData.getResponseStatus();
			

			if (responseStatus)
			{
				responseMessage	 	= cashSaleReceiptResponseData.getResponseSuccessMessage() ;
			}
			else
			{
				responseMessage	= cashSaleReceiptResponseData.getResponseFailureReason() ;
			}
			
			// Dismissing this dialog is the only path that sets the activity result.
			final Dialog dialog	= Constants.showDialog(MSCashSaleSignatureView.this, title, responseMessage, Constants.CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_INFO) ;

			((RelativeLayout)dialog.findViewById(R.id.customdlg_sdk_RLT_yes)).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View arg0) 				
				{
					dialog.dismiss();
					
		      		//Creating an intent to pass the status of the operation back to the calling application
		      		Intent result = new Intent();
		      		// "status" is always true; the upload outcome is carried in
		      		// signatureUpdateStatus, with the same message placed in both statusMessage
		      		// and errMsg.
		      		result.putExtra("status", true);

					result.putExtra("mInvoiceNo", mInvoiceNo);
					result.putExtra("mVoucherNo", mVoucherNo);
					result.putExtra("mDate", mDate);
					result.putExtra("mMID", mMID);
					result.putExtra("mTID", mTID);
					// Returns the prefixed display amount built in onCreate, not the raw extra.
					result.putExtra("mAmt", mAmt);
					result.putExtra("receiptDetail", mReciptDetails);

					if(responseStatus)
					{
			      		result.putExtra("signatureUpdateStatus", true);
			  			result.putExtra("statusMessage", responseMessage);
			      		result.putExtra("errMsg", responseMessage);
					}
					else
					{
			      		result.putExtra("signatureUpdateStatus", false);
			  			result.putExtra("statusMessage", responseMessage);
			      		result.putExtra("errMsg", responseMessage);
					}
		      		// RESULT_OK is returned for both success and failure, so callers must read
		      		// signatureUpdateStatus.
		      		setResult(Activity.RESULT_OK, result);

										
					doneWithCreditSale() ;
				}
			});
			
			dialog.show();	        
		} 
	}
	
// ----------------------------------------------------------------------------------------------------------------------
// 	AsyncTask that waits a fixed number of seconds unless it is cancelled
// ----------------------------------------------------------------------------------------------------------------------

	class EMVProcessTask extends AsyncTask<Void,Integer,Void>    {
		/**
		 * Runs on the UI thread after cancel(); only the "stopbluetooth" type finishes the
		 * activity here, and the type is always reset to "" afterwards.
		 */
		@Override
		protected void onCancelled()
		{
        	if (mstrEMVProcessTaskType.equalsIgnoreCase("backbutton") || mstrEMVProcessTaskType.equalsIgnoreCase("onlinesubmit"))
        	{	            	
        	}
        	else if (mstrEMVProcessTaskType.equalsIgnoreCase("stopbluetooth"))
        	{
        		try 
        		{
    				notify() ;
				} 
        		catch (Exception e) 
        		{	
				}
        		
         		finish();            		
        	}
        	
        	mstrEMVProcessTaskType = "";

		}
		@Override
		protected Void doInBackground(Void... params) 
		{		
	        // Waits in 1 s steps, up to 15 s by default or 6 s for "stopbluetooth", checking
	        // isCancelled before each step. Because cancel(true) interrupts the sleep and the
	        // exception is caught, the loop stops at the next check.
	        int i = 0;
        	
        	int icnt = 15;
        	if (mstrEMVProcessTaskType.equalsIgnoreCase("stopbluetooth"))            	
        	{ 
        		icnt	= 6;
        	}
        	while(!isCancelled() & (i < icnt)) 
	        {   	
	            i++;
	            try
				{
	                Thread.sleep(1000); 					
				}
	            catch (Exception e)
				{
				}
	        	
	        }   
			return null;
		}
		/**
		 * Reached only when the wait ran to its end without cancellation; as in onCancelled, only
		 * "stopbluetooth" finishes the activity.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
        	if (mstrEMVProcessTaskType.equalsIgnoreCase("backbutton") || mstrEMVProcessTaskType.equalsIgnoreCase("onlinesubmit"))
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
	 * Renders the invoice/voucher, date, MID/TID and amount lines in white into an offscreen
	 * bitmap whenever the view's size changes; onDraw then copies that bitmap onto the screen.
	 */
	private class RecieptView extends View
	{
		public Bitmap mBitmapReciept = null;
		public Paint mPaintReciept = null;

		public RecieptView(Context context)
		{
			super(context);
			setFocusable(true);
			mPaintReciept = new Paint();
			mPaintReciept.setTextSize(getResources().getDimension(R.dimen.font_size));
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			mPaintReciept.setAntiAlias(true);
			mBitmapReciept = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mBitmapReciept);
			mPaintReciept.setColor(Color.WHITE);
			Rect bounds = new Rect();
			Rect invoiceBounds = new Rect();

			mPaintReciept.setTextSize((int) (scale * 12));
			String invoiceText = "Invoice No: " + mInvoiceNo + " Voucher No: " + mVoucherNo;
			mPaintReciept.getTextBounds(invoiceText, 0, invoiceText.length(), invoiceBounds);
			// Each baseline is the previous one plus the measured text height plus 2 pixels; with
			// a 20 px height the first three lines sit at 22, 44 and 66.
			int y = invoiceBounds.height() + 2;
			canvas.drawText(invoiceText, 2, y, mPaintReciept);

			String dateText = "DATE/TIME: " + mDate;
			// The date line reuses the invoice line's measured height instead of measuring its own
			// text.
			y = y + invoiceBounds.height() + 2;
			canvas.drawText(dateText, 2, y, mPaintReciept);

			String midTidText = "MID: " + mMID + " TID: " + mTID;
			mPaintReciept.getTextBounds(midTidText, 0, midTidText.length(), bounds);
			y = y + bounds.height() + 2;
			canvas.drawText(midTidText, 2, y, mPaintReciept);

			// The amount is drawn larger and in bold, one line below the MID/TID line, using its
			// own measured height.
			mPaintReciept.setTextSize((int) (scale * 14));
			mPaintReciept.setTypeface(Typeface.DEFAULT_BOLD);
			String amtText = mAmt;
			mPaintReciept.getTextBounds(amtText, 0, amtText.length(), bounds);
			canvas.drawText(amtText, 2, y + bounds.height() + 2, mPaintReciept);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			// Depends on onSizeChanged having created the bitmap first.
			canvas.drawBitmap(mBitmapReciept, 0, 0, mPaintReciept);
		}
	}

	/**
	 * Calls the creditSaleViewDestory hook, which has no body, and then finishes the activity.
	 */
	public void doneWithCreditSale()
	{    		  		
  		creditSaleViewDestory() ;  	 
  		
  		finish();
	}

	public void creditSaleViewDestory()
	{
	}

    /**
     * Starts at 0 so the first signed submit always passes the 2000 ms check.
     */
    private long lastRequestTime = 0;
	private CashSaleReceiptView mCashSaleReceiptView = null;

	@Override
	protected void onStart() {
		super.onStart();
		registerStatusBroadCast();
		MSWebSocketsClient.tempconnect(MSCashSaleSignatureView.this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unRegisterStatusBroadCast();
		MSWebSocketsClient.tempclose();
		// After unbinding, isBound is false and onCreate does not run again, so the next print tap
		// rebinds through printReceipt.
		try {
			doUnbindService();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    BroadcastReceiver sentSmsBroadcastCome;
    Animation alphaAnim;
	/**
	 * Compares the broadcast's "state" extra with three strings from Constants.getString: the
	 * first animates the host icon and shows it as active, the second stops the animation but
	 * keeps it active, and the third shows it as inactive.
	 */
	private void registerStatusBroadCast() {
		sentSmsBroadcastCome = new BroadcastReceiver(){
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				String broadcastName = arg1.getExtras().getString("state");
				if (broadcastName
						.equalsIgnoreCase(Constants.getString(MSCashSaleSignatureView.this, 10007))) {
					imgHostConnectionStatus.startAnimation(alphaAnim);
					imgHostConnectionStatus.setImageResource(R.drawable.ms_topbar_img_host_active);
				} else if (broadcastName
						.equalsIgnoreCase(Constants.getString(MSCashSaleSignatureView.this, 10008))){
					imgHostConnectionStatus.setAnimation(null);
					imgHostConnectionStatus.setImageResource(R.drawable.ms_topbar_img_host_active);
				}  else if (broadcastName
						.equalsIgnoreCase(Constants.getString(MSCashSaleSignatureView.this, 10009))){
					imgHostConnectionStatus.setAnimation(null);
					imgHostConnectionStatus.setImageResource(R.drawable.ms_topbar_img_host_inactive);
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.mswipeWisepad.connection.status");
		registerReceiver(sentSmsBroadcastCome, intentFilter);
	}
	private void unRegisterStatusBroadCast() {
		unregisterReceiver(sentSmsBroadcastCome);
	}
    /**
     * Inverts colours with a matrix that maps each RGB channel c to 255 - c and keeps alpha; a
     * pixel (10, 200, 255) becomes (245, 55, 0). The result is a new ARGB_8888 bitmap of the same
     * size, and src is left as it was.
     */
    public Bitmap invert(Bitmap src) {
    	float[] colorMatrix = new float[]{
    			-1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0};

    	ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(new ColorMatrix(colorMatrix));

    	Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(dest);
    	Paint paint = new Paint();
    	paint.setColorFilter(colorFilter);
    	canvas.drawBitmap(src, 0, 0, paint);
    	return dest;
    }

	//////printer/////////
	MSPrinterService mPrinterConnectionService = null;
	MSPrinterListner printerListner;
	/**
	 * Byte arrays produced by ReceiptUtility for the most recent print request.
	 */
	private ArrayList<byte[]> receipts;
	/**
	 * The binder is cast to MSPrinterService.LocalBinder, so the service must run in this process.
	 * Any exception is swallowed, which leaves mPrinterConnectionService null and makes later
	 * print taps queue. A request queued before this point is printed only once the printer
	 * reports CONNECTED.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			try {
				MSPrinterService.LocalBinder binder = (MSPrinterService.LocalBinder) service;
				mPrinterConnectionService = binder.getService();
                mPrinterConnectionService.setPrinterListner(printerListner);
			} catch (Exception e) {

			}
		}

		// Clearing the reference makes printReceipt queue requests until the service is delivered
		// again.
		public void onServiceDisconnected(ComponentName className) {

			mPrinterConnectionService = null;
		}
	};

	/**
	 * BIND_AUTO_CREATE starts the service if needed; isBound is set without waiting for
	 * onServiceConnected.
	 */
	void doBindService() {
		bindService(new Intent(this, MSPrinterService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		isBound = true;
	}

	void doUnbindService() {
		// The guard keeps a second call from unbinding a connection that is already released.
		if (isBound) {
			unbindService(mConnection);
			isBound = false;
		}
	}

	/**
	 * Receives printer callbacks from MSPrinterService. Each callback first calls the superclass,
	 * then clears isPrinterStarted where a job can no longer be running, and shows the print
	 * button again.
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
        public void onPrinterStateChanged(PRINTER_STATE printerState) {
            super.onPrinterStateChanged(printerState);
            // A printer that is still waiting for a connection ends the current print attempt and
            // shows the user a restart hint.
            if(printerState == PRINTER_STATE.WAITINGFORCONNECTION){
				isPrinterStarted = false;
				mRLTPrint.setVisibility(View.VISIBLE);
                final Dialog dialog = Constants.showDialog(MSCashSaleSignatureView.this, title,
                        getString(R.string.connecting_to_printer_if_its_taking_longer_than_usual_please_restart_the_printer_and_try_reconnecting), Constants.CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);
                ((RelativeLayout) dialog.findViewById(R.id.customdlg_sdk_RLT_yes)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            else if(printerState == PRINTER_STATE.CONNECTED){
				isPrinterStarted = false;
				mRLTPrint.setVisibility(View.VISIBLE);
				mRLTPrint.setEnabled(true);
                if((mstrEMVProcessTaskType.equalsIgnoreCase("backbutton") || mstrEMVProcessTaskType.equalsIgnoreCase("onlinesubmit")))            	
                {
                    if(mEMVProcessTask != null){
                        if (mEMVProcessTask.getStatus() == AsyncTask.Status.FINISHED)
                        {
                        }
                        else if (mEMVProcessTask.getStatus() == AsyncTask.Status.PENDING)
                        {
                            mEMVProcessTask.cancel(true);
                        }
                        else if (mEMVProcessTask.getStatus() == AsyncTask.Status.RUNNING)
                        {
                            mEMVProcessTask.cancel(true);
                        }
                    }
                }
                new Thread() {
                    public void run() {
                        try {
                            sleep(1000);
                            if(AppPrefrences.isPrintSignatureRequired()){
                                if(isPrintRequestInQue) {
                                    isPrintRequestInQue = false;
                                    printReceipt();
                                }
                            }else{
                                printReceipt();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

            }
            else if(printerState == PRINTER_STATE.DISCONNECTED){
				isPrinterStarted = false;
				mRLTPrint.setVisibility(View.VISIBLE);
				mRLTPrint.setEnabled(true);
				bluetoothConnectionState = 0;
                wisePadDeviceConnecting = false;

                if((mstrEMVProcessTaskType.equalsIgnoreCase("backbutton") || mstrEMVProcessTaskType.equalsIgnoreCase("onlinesubmit") || mstrEMVProcessTaskType.equalsIgnoreCase("stopbluetooth")))            	
                {
                    if(mEMVProcessTask != null){
                        if (mEMVProcessTask.getStatus() == AsyncTask.Status.FINISHED)
                        {
                        }
                        else if (mEMVProcessTask.getStatus() == AsyncTask.Status.PENDING)
                        {
                            mEMVProcessTask.cancel(true);
                        }
                        else if (mEMVProcessTask.getStatus() == AsyncTask.Status.RUNNING)
                        {
                            mEMVProcessTask.cancel(true);
                        }
                    }
                }
            }
            else if(printerState == PRINTER_STATE.PRINTING){

            }
        }

        @Override
        public void onPrinterConnectionError(PRINTER_CONNECTION_ERROR connectionError, ArrayList<BluetoothDevice> pairedDevices) {
            super.onPrinterConnectionError(connectionError, pairedDevices);
			isPrinterStarted = false;
			String errMsg  = "";
			mRLTPrint.setVisibility(View.VISIBLE);
			mRLTPrint.setEnabled(true);
            wisePadDeviceConnecting = false;
            if (connectionError == PRINTER_CONNECTION_ERROR.NO_PAIRED_DEVICE_FOUND)
            {
            	errMsg  = getString(R.string.no_paired_printer_found_please_pair_the_printer_from_your_phones_bluetooth_settings_and_try_again);
            }
            else if (connectionError == PRINTER_CONNECTION_ERROR.MULTIPLE_PAIRED_DEVICE)
            {
                // Keeps the offered devices so the chooser's selected index maps to a
                // BluetoothDevice; the print button stays disabled until a connection result
                // re-enables it.
                pairedDevicesFound = pairedDevices;
                new TaskShowMultiplePairedDevices().execute();
                mRLTPrint.setEnabled(false);
                return;
            }
            else if (connectionError == PRINTER_CONNECTION_ERROR.BLUETOOTH_OFF)
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            else if (connectionError == PRINTER_CONNECTION_ERROR.UNKNOWN)
            {
            	errMsg  = getString(R.string.unable_to_connect_to_the_bluetooth_printer);
            }
            else if (connectionError == PRINTER_CONNECTION_ERROR.CONNECTING)
            {
            	errMsg  = getString(R.string.connecting_to_printer_if_its_taking_longer_than_usual_please_restart_the_printer_and_try_reconnecting);
            }
            else if (connectionError == PRINTER_CONNECTION_ERROR.WISEPAD_SWITCHED_OFF)
            {
				final Dialog dialog = Constants.showDialog(MSCashSaleSignatureView.this, title, getString(R.string.printer_not_connected_please_make_sure_that_the_printer_is_switched_on), Constants.CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_INFO, getResources().getString(R.string.connect), getResources().getString(R.string.close));
                RelativeLayout rltYes			      =	(RelativeLayout)dialog.findViewById(R.id.customdlg_sdk_RLT_yes); 
                ((Button)dialog.findViewById(R.id.customdlg_sdk_BTN_yes)).setText(MSCashSaleSignatureView.this.getResources().getString(R.string.ok));

                rltYes.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {	                        	
                        dialog.dismiss() ;
                        // Needs the service to still be bound when the user taps; the positive
                        // button's label is replaced with "ok".
                        mPrinterConnectionService.reconnectToDevice();
                    }
                });
                dialog.show();
                return;
            }
            else if (connectionError == PRINTER_CONNECTION_ERROR.PRINTING_IN_PROGRESS)
            {
               // Posted to the main looper so the toast is created on the UI thread.
               final Handler handler = new Handler(Looper.getMainLooper());
               handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MSCashSaleSignatureView.this, getString(R.string.printing_in_process), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            if (errMsg.length() > 0)
            {
                showDialog(errMsg);
            }
        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String,String> deviceInfoData) {
            // Builds a multi-line summary from the info map; a missing key appears as "null" in
            // the text through string concatenation.
            String firmwareVersion = deviceInfoData.get("firmwareVersion");
            String productId = deviceInfoData.get("productId");

            String bootloaderVersion = deviceInfoData.get("bootloaderVersion");
            String hardwareVersion = deviceInfoData.get("hardwareVersion");
            String isUsbConnected = deviceInfoData.get("isUsbConnected");
            String isCharging = deviceInfoData.get("isCharging");
            String batteryLevel = deviceInfoData.get("batteryLevel");
            String msgBody = getString(R.string.product_id) + productId+ "\n";
            msgBody += getString(R.string.firmware_version) + firmwareVersion+ "\n";
            msgBody += getString(R.string.bootloader_version) + bootloaderVersion+ "\n";
            msgBody += getString(R.string.hardware_version) + hardwareVersion+ "\n";
            msgBody += getString(R.string.usb) + isUsbConnected+ "\n";
            msgBody += getString(R.string.charge) + isCharging+ "\n";
            msgBody += getString(R.string.battery_level) + batteryLevel+ "\n";
        }

        @Override
        public void onReturnPrinterResult(SimplyPrintController.PrinterResult printerResult) {
            // Maps the print result to a message; any other result leaves the message empty, and
            // showDialog is still called with it.
            isPrinterStarted = false;
            String msgBody  ="";
			mRLTPrint.setVisibility(View.VISIBLE);
            if (printerResult == SimplyPrintController.PrinterResult.SUCCESS)
            {
            	msgBody  = getString(R.string.printer_command_success);
            }
            else if (printerResult == SimplyPrintController.PrinterResult.NO_PAPER)
            {
            	msgBody  = getString(R.string.no_paper);             	
            }
            else if (printerResult == SimplyPrintController.PrinterResult.WRONG_CMD)
            {
            	msgBody  = getString(R.string.wrong_printer_cmd);             	
            }
            else if (printerResult == SimplyPrintController.PrinterResult.OVERHEAT)
            {
            	msgBody  = getString(R.string.printer_overheat);             	
            }
			showDialog(msgBody);
        }

        @Override
        public void onPrinterOperationEnd() {
			// Marks the end of the job so the submit button works again.
			isPrinterStarted = false;
            isonPrinterOperationEnd  = true;
        }

        @Override
        public void onBatteryLow(SimplyPrintController.BatteryStatus printerBatteryStatus) {
            // Only LOW and CRITICALLY_LOW have messages; any other status shows a dialog with an
            // empty message.
            String msgBody  ="";
            if (printerBatteryStatus == SimplyPrintController.BatteryStatus.LOW)
            {
                msgBody  = getString(R.string.printer_battery_low);
            }
            else if (printerBatteryStatus == SimplyPrintController.BatteryStatus.CRITICALLY_LOW)
            {
                msgBody  = getString(R.string.printer_battery_critically_low);
            }

            try {
                Constants.showDialog(MSCashSaleSignatureView.this, title, msgBody);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(SimplyPrintController.Error error) {
			// Cancels a "backbutton" or "onlinesubmit" task, then maps the error to a message; an
			// unmatched error still calls showDialog with an empty message.
			isPrinterStarted = false;
        	String msgBody  ="";
        	if ((mstrEMVProcessTaskType.equalsIgnoreCase("backbutton") || mstrEMVProcessTaskType.equalsIgnoreCase("onlinesubmit")))            	
        	{
                if(mEMVProcessTask != null){
                    if (mEMVProcessTask.getStatus() == AsyncTask.Status.FINISHED)
                    {
                    }
                    else if (mEMVProcessTask.getStatus() == AsyncTask.Status.PENDING)
                    {
                        mEMVProcessTask.cancel(true);
                    }
                    else if (mEMVProcessTask.getStatus() == AsyncTask.Status.RUNNING)
                    {
                        mEMVProcessTask.cancel(true);
                    }
                }
        	}
        	
            
        	if (error == SimplyPrintController.Error.UNKNOWN)
            {
            	msgBody  = getString(R.string.printer_unknown_error);
            }
            else if ( error == SimplyPrintController.Error.CMD_NOT_AVAILABLE)
            {
            	msgBody  = getString(R.string.printer_command_not_available);             	
            }
            else if (error == SimplyPrintController.Error.TIMEOUT)
            {
            	msgBody  = getString(R.string.printer_device_no_response);             	
            }
            else if ( error == SimplyPrintController.Error.DEVICE_BUSY)
            {
            	msgBody  = getString(R.string.printer_device_busy);             	
            }
            else if ( error == SimplyPrintController.Error.INPUT_OUT_OF_RANGE)
            {
            	msgBody  = getString(R.string.printer_out_of_range);             	
            }
            else if (error == SimplyPrintController.Error.INPUT_INVALID)
            {
            	msgBody  = getString(R.string.printer_input_invalid);             	
            }
            else if (error == SimplyPrintController.Error.CRC_ERROR)
            {
            	msgBody  = getString(R.string.printer_crc_error);             	
            }
            else if (error == SimplyPrintController.Error.FAIL_TO_START_BTV2)
            {
            	msgBody  = getString(R.string.printer_fail_to_start_bluetooth);             	
            }
        	else if (error == SimplyPrintController.Error.COMM_LINK_UNINITIALIZED)
            {
            	msgBody  = getString(R.string.printer_comm_link_uninitialized);             	
            }
            else if (error == SimplyPrintController.Error.BTV2_ALREADY_STARTED)
            {
            	msgBody  = getString(R.string.printer_bluetooth_already_started);             	
            }
            
        	showDialog(msgBody);
        	mRLTPrint.setVisibility(View.VISIBLE);
        }
	}
    /**
     * Warnings are suppressed while isUploadingSignature is true, and display errors are caught so
     * a printer callback cannot crash the screen.
     */
    private void showDialog(String msgBody){
		if(!isUploadingSignature){
			try {
                showWaringDialog(msgBody);
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
    }
    /**
     * A single dialog reused for every warning, so a newer message replaces the text of one
     * already on screen instead of stacking dialogs.
     */
    Dialog warningDialog;
	private void showWaringDialog(String msgBody){
		// The first call builds the dialog; later calls only refresh its title and message.
		if(warningDialog == null){
			warningDialog = new Dialog(MSCashSaleSignatureView.this, R.style.StyleCustomDlg_white);
			warningDialog.setContentView(R.layout.ms_customdlg);
			warningDialog.setCanceledOnTouchOutside(false) ;
			warningDialog.setCancelable(true);
			ApplicationData applicationData							=	ApplicationData.getApplicationDataSharedInstance() ;
			TextView txtTitle					=	(TextView)warningDialog.findViewById(R.id.customdlg_sdk_TXT_title) ;
			txtTitle.setText(title);
			txtTitle.setTypeface(applicationData.font) ;
			TextView txtInfo					=	(TextView)warningDialog.findViewById(R.id.customdlg_sdk_TXT_Info) ;
			txtInfo.setText(msgBody);
			txtInfo.setTypeface(applicationData.font) ;
			RelativeLayout rltYes			=	(RelativeLayout)warningDialog.findViewById(R.id.customdlg_sdk_RLT_yes); 
			RelativeLayout rltNo			=	(RelativeLayout)warningDialog.findViewById(R.id.customdlg_sdk_RLT_no); 
			((Button)warningDialog.findViewById(R.id.customdlg_sdk_BTN_yes)).setText(getResources().getString(R.string.ok));
			((Button)warningDialog.findViewById(R.id.customdlg_sdk_BTN_no)).setText(getResources().getString(R.string.cancel));
			// Only the OK button is kept, so the dialog can close only through OK or the back key.
			rltNo.setVisibility(View.GONE);

			rltYes.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View arg0) 
				{			
					warningDialog.dismiss();
				}
			});

			// The width is set after setContentView so the dialog spans the screen.
			warningDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			warningDialog.show() ;	
		}else{
			ApplicationData applicationData							=	ApplicationData.getApplicationDataSharedInstance() ;
			TextView txtTitle					=	(TextView)warningDialog.findViewById(R.id.customdlg_sdk_TXT_title) ;
			txtTitle.setText(title);
			txtTitle.setTypeface(applicationData.font) ;
			TextView txtInfo					=	(TextView)warningDialog.findViewById(R.id.customdlg_sdk_TXT_Info) ;
			txtInfo.setText(msgBody);
			txtInfo.setTypeface(applicationData.font) ;
		}
		warningDialog.show() ;
	}
}
