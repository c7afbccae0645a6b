/*
 * Shows the card reader's EMV KSN, track KSN, battery level and firmware version once a connection
 * is made, then returns to the calling activity. Connection states arrive through
 * setWisePadConnectionStateResult, which updates the status text and, on CONNECTED, asks for the
 * device info that later reaches setWisepadDeviceInfo. Cancel and Next return RESULT_OK at once,
 * while the back key and the no-paired-device dialog go through doneWithCreditSale, which starts a
 * timed EMVProcessTask. The field mEMVPPROCESSTASTTYPE links these parts by telling the task's end
 * handlers and the connection callbacks which exit flow is under way.
 */
package com.privimex.mswipe.deviceinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.medlifeLabsPhlebo.app.R;
import com.privimex.mswipe.MswipeWisepadView;
import com.mivanor.wisepad.sdk.device.WisePadConnection;

import java.util.Hashtable;

public class DeviceInfoActivity extends MswipeWisepadView{
	
	private ImageView mIMGTopBarRefresh=null;
	private TextView mTxtEmvKsn=null;
	private TextView mTxtKsn=null;
	private TextView mTxtBatteryLevel=null;
	private TextView mTxtProgMsg=null;
	private TextView mTxtFirmwareVersion=null;
	private ImageButton mBtnNext=null;
	private ImageView mBtnCancel=null;
	
	
	private ProgressDialog mProgressActivity = null;	
	/**
	 * One-shot latch: after the first doneWithCreditSale call, later calls do nothing for the life
	 * of this activity.
	 */
	private boolean onDoneWithCreditSaleCalled=false;	
	private EMVProcessTask mEMVProcessTask=null;
	private enum EMVPPROCESSTASTTYPE{NO_TASK,STOP_BLUETOOTH,BACK_BUTTON,ONLINE_SUBMIT,SHOW_ALERTS};
	/**
	 * Exit flow the current EMVProcessTask belongs to; connection callbacks read it to decide
	 * whether to cancel the task, and the task's end handlers read it and reset it to NO_TASK.
	 */
	private EMVPPROCESSTASTTYPE mEMVPPROCESSTASTTYPE=EMVPPROCESSTASTTYPE.NO_TASK;

	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       requestWindowFeature(Window.FEATURE_NO_TITLE);
      
       setContentView(R.layout.deviceinfo_view);
       mAutoConnect=true;
       mCallCheckCardAfterConnection=false;
       initViews();
    }
	
	/**
	 * For initializing the layout views and assigning click listeners
	 */
	private void initViews(){

	    mTxtProgMsg=(TextView)findViewById(R.id.deviceinfo_TXT_progress_msg);
		mTxtEmvKsn=(TextView)findViewById(R.id.deviceinfo_TXT_emv_ksn);
		mTxtKsn=(TextView)findViewById(R.id.deviceinfo_TXT_track_ksn);
		mTxtBatteryLevel=(TextView)findViewById(R.id.deviceinfo_TXT_battery_level);
		mTxtFirmwareVersion=(TextView)findViewById(R.id.deviceinfo_TXT_firmware);
	    mBtnNext=(ImageButton)findViewById(R.id.device_info_BTN_next);
	    // Next stays disabled until setWisepadDeviceInfo has filled in the fields.
	    mBtnNext.setEnabled(false);	 
	    
	    mBtnCancel=(ImageView) findViewById(R.id.topbar_IMG_cancel);
	    mBtnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				setResult(Activity.RESULT_OK, result);
				finish();				
			}
		});

	    mBtnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				setResult(Activity.RESULT_OK, result);
				finish();	
				
			}
		});
	    mIMGTopBarRefresh=(ImageView) findViewById(R.id.topbar_IMG_position2);
	    mIMGTopBarRefresh.setEnabled(false);
	    mIMGTopBarRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retries the connection for the device-info flow; Refresh is enabled again by
				// failure states and by a device-info result.
				processDeviceConnetionWithAutoInitiation(AutoInitiationDevice.DEVICE_INFO);
			}
		});
	
	}
	
	//for handling the scenario that while transaction processing if back button clicked on device 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The activity is finished with RESULT_OK first, then the STOP_BLUETOOTH wait runs, and
	    // its end handler sets RESULT_CANCELED and calls finish again.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	 Intent result = new Intent();
	    	 setResult(Activity.RESULT_OK, result);
	    	 finish();
			 // stopping bluetooth
			doneWithCreditSale(EMVPPROCESSTASTTYPE.STOP_BLUETOOTH);
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Maps each connection state to status text; failure states re-enable Refresh for a retry and
	 * cancel an unfinished EMVProcessTask in BACK_BUTTON or ONLINE_SUBMIT flows.
	 */
	@Override
	public void setWisePadConnectionStateResult(WisePadConnection wisePadConnectionResult) {
		if( wisePadConnectionResult == WisePadConnection.WisePadConnection_CONNECTING){
	    	setWisepadStateDisplayInfo(getString(R.string.connecting_device));
	    }else if(wisePadConnectionResult == WisePadConnection.WisePadConnection_NOT_CONNECTED){
	    	if(mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.BACK_BUTTON || mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.ONLINE_SUBMIT){
				if(mEMVProcessTask!=null && mEMVProcessTask.getStatus()!=AsyncTask.Status.FINISHED){
					mEMVProcessTask.cancel(true);
				}
			} 
	    	mIMGTopBarRefresh.setEnabled(true);
	    	setWisepadStateDisplayInfo(getString(R.string.device_not_connected));
	    }else if(wisePadConnectionResult == WisePadConnection.WisePadConnection_CONNECTED){
			setWisepadStateDisplayInfo(getString(R.string.device_connected));
			// Device info is requested only once the link is up; the answer arrives in
			// setWisepadDeviceInfo.
			requestDeviceInfo();
		}else if(wisePadConnectionResult == WisePadConnection.WisePadConnection_DEVICE_NOTFOUND){
			if(mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.BACK_BUTTON || mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.ONLINE_SUBMIT){
				if(mEMVProcessTask!=null && mEMVProcessTask.getStatus()!=AsyncTask.Status.FINISHED){
					mEMVProcessTask.cancel(true);
				}
			}
			setWisepadStateDisplayInfo(getString(R.string.unable_to_detect_the_wisepad_restart_the_device_and_try_reconnecting));
			mIMGTopBarRefresh.setEnabled(true);
		}else if(wisePadConnectionResult == WisePadConnection.WisePadConnection_DIS_CONNECTED){
			// A disconnect also cuts a STOP_BLUETOOTH wait short, and the task's onCancelled then
			// sets RESULT_CANCELED and finishes.
			if(mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.BACK_BUTTON || mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.ONLINE_SUBMIT || mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.STOP_BLUETOOTH){
				if(mEMVProcessTask!=null && mEMVProcessTask.getStatus()!=AsyncTask.Status.FINISHED){
					mEMVProcessTask.cancel(true);
				}
			}
			setWisepadStateDisplayInfo(getString(R.string.device_disconnected_please_ensure_the_connecting_device_is__a_wisepad));
			mIMGTopBarRefresh.setEnabled(true);
		}else if(wisePadConnectionResult == WisePadConnection.WisePadConnection_FAIL_TO_START_BT){
			setWisepadStateErrorInfo(getString(R.string.fail_to_start_bluetooth_v2));
			mIMGTopBarRefresh.setEnabled(true);
			
		}else if(wisePadConnectionResult == WisePadConnection.WisePadConnection_MULTIPLE_PAIRED_DEVCIES_FOUND){
			
		}else if(wisePadConnectionResult == WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND){
			showNoPairedDeviceDialog();
		}
	}
	
	/**
	 * Cancels an unfinished wait in BACK_BUTTON or ONLINE_SUBMIT flows; a STOP_BLUETOOTH wait runs
	 * its full length.
	 */
	public void processOnErrorWisePad() {

		if (mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.BACK_BUTTON
				|| mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.ONLINE_SUBMIT) {
			if (mEMVProcessTask != null
					&& mEMVProcessTask.getStatus() != AsyncTask.Status.FINISHED) {
				mEMVProcessTask.cancel(true);
			}
		}
		return;
	}
	
	public void setWisepadStateDisplayInfo(String str){
		mTxtProgMsg.setText(str);
	}
	
	public void setWisepadStateErrorInfo(String str){
		mTxtProgMsg.setText(str);
	}
	
	/**
	 * Enabling Next and Refresh marks the info as received; a missing key leaves that field's
	 * earlier text in place.
	 */
	@Override
	public void setWisepadDeviceInfo(Hashtable<String, String> result) {
		
		mIMGTopBarRefresh.setEnabled(true);
		mBtnNext.setEnabled(true);
		
		if(result.get("emvKsn")!=null){
			String emvKsn=result.get("emvKsn");
			// KSNs are cut to their first 14 characters: a 20-character KSN shows characters 0 to
			// 13, while a 10-character one is shown whole.
			if(emvKsn.length()>=14)
				mTxtEmvKsn.setText(emvKsn.substring(0,14));
			else
				mTxtEmvKsn.setText(emvKsn);
		}
		
		if(result.get("trackKsn")!=null){
			String trackksn=result.get("trackKsn");
			if(trackksn.length()>=14)
				mTxtKsn.setText(trackksn.substring(0,14));
			else
				mTxtKsn.setText(trackksn);
		}
		
		if(result.get("batteryPercentage")!=null){
			String batteryPercentage = result.get("batteryPercentage");
			// The raw value gets a percent sign, so "85" shows as 85%.
			mTxtBatteryLevel.setText(batteryPercentage+"%");
		}
		
		if(result.get("firmwareVersion")!=null){
			String firmware=result.get("firmwareVersion");
			mTxtFirmwareVersion.setText(firmware);
		}	

	}
	
	public void showNoPairedDeviceDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// With setCancelable(false) the back key and outside taps can't dismiss the dialog, so Ok
		// is the only way out.
		builder.setMessage(getResources().getString(R.string.no_paired_wisePad_found_please_pair_the_wisePad_from_your_phones_bluetooth_settings_and_try_again))
				.setCancelable(false)
				.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											// The result carries status false and the same
											// message, so the caller receives the reason for
											// cancelling.
											Intent result = new Intent();
											result.putExtra("status", false);
											result.putExtra("statusMessage", getResources().getString(R.string.no_paired_wisePad_found_please_pair_the_wisePad_from_your_phones_bluetooth_settings_and_try_again));
											setResult(Activity.RESULT_CANCELED, result);
											finish();
											doneWithCreditSale(EMVPPROCESSTASTTYPE.STOP_BLUETOOTH);
											dialog.cancel();
										}
									 });
		builder.create().show();
	}
		
	public void doneWithCreditSale(EMVPPROCESSTASTTYPE emvpprocesstasttype){

		// Runs only on the first call: it cancels any unfinished task, records the requested flow
		// for the new task's handlers, and starts a new EMVProcessTask.
		if(!onDoneWithCreditSaleCalled){
			deviceInfoViewDestory();
			mEMVPPROCESSTASTTYPE = EMVPPROCESSTASTTYPE.NO_TASK;
			if(mEMVProcessTask!=null && mEMVProcessTask.getStatus()!=AsyncTask.Status.FINISHED){
				mEMVProcessTask.cancel(true);
			}

			mEMVPPROCESSTASTTYPE = emvpprocesstasttype;
			mEMVProcessTask = new EMVProcessTask();
			mEMVProcessTask.execute();
			onDoneWithCreditSaleCalled = true;
		}
	}
		
	public void deviceInfoViewDestory(){
		
	}
	
	/**********************************EMVProcessTask*********************************************************/
	
	class EMVProcessTask extends AsyncTask<Void, Integer , Void> {
		/**
		 * Waits in 500 ms steps, 6 steps (about 3 s) by default and 4 (about 2 s) for
		 * STOP_BLUETOOTH; isCancelled is checked before each step, and a sleep interrupted by
		 * cancel(true) is swallowed so the loop can see the cancel and stop.
		 */
		@Override 
		protected Void doInBackground(Void... params) {
			
			int count=6;
			if(mEMVPPROCESSTASTTYPE==EMVPPROCESSTASTTYPE.STOP_BLUETOOTH) {
				count=4;
			}
			int i=0;
			while( !isCancelled() & i< count) {
				
				try {
					Thread.sleep(500);
				} catch (Exception e) {	}
				i++;
			}
			return null;
		}
		@Override 
		protected void onPostExecute(Void result) {
			// A STOP_BLUETOOTH flow ends with RESULT_CANCELED, status false and a "bluetooth
			// stopped" message, then finish; other flow types only reset to NO_TASK.
			if(mEMVPPROCESSTASTTYPE==EMVPPROCESSTASTTYPE.STOP_BLUETOOTH) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("status", false);
				resultIntent.putExtra("statusMessage", "bluetooth stopped");
				setResult(Activity.RESULT_CANCELED, resultIntent);	
				finish();
			} 
			mEMVPPROCESSTASTTYPE=EMVPPROCESSTASTTYPE.NO_TASK;
		} 
		@Override
		protected void onCancelled() {
			// Same outcome as onPostExecute, so a wait cancelled by a disconnect still closes the
			// activity.
			if(mEMVPPROCESSTASTTYPE==EMVPPROCESSTASTTYPE.STOP_BLUETOOTH) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("status", false);
				resultIntent.putExtra("statusMessage", "bluetooth stopped");
				setResult(Activity.RESULT_CANCELED, resultIntent);	
				finish();
			}
			
			mEMVPPROCESSTASTTYPE=EMVPPROCESSTASTTYPE.NO_TASK;
		}

	
	} 
	/**********************************EMVProcessTask**************************************************************/

}
