/*
 * Runs one card payment screen: it reads the sale details from the launching Intent, connects to
 * the card reader through the base device view, and follows the reader's connection and
 * transaction states to drive the swipe, PIN and status displays. It then sends the card to the
 * host as a plain, cash at POS, preauth or EMI sale. Intent extras are read in onCreate and in
 * RequestTask.onPostExecute, which then sets the reader amount and starts the connection. Once
 * online processing begins, the card details layout is shown and processCardSaleOnline is posted;
 * the host answer arrives in MSWisepadControllerResponseListenerObserver. The activity is finished
 * only by EMVProcessTask, which is started from the one-shot doneWithCreditSale.
 */
package com.mivanor.wisepad.sdk.view.cardsale;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.MSWisepadController.GATEWAY_ENVIRONMENT;
import com.mivanor.wisepad.sdk.MSWisepadController.NETWORK_SOURCE;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.customviews.CustomProgressAnimView;
import com.mivanor.wisepad.sdk.customviews.CustomSDKProgressDlgFullScreen;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController.DeviceType;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.TransactionType;
import com.mivanor.wisepad.sdk.device.WisePadConnection;
import com.mivanor.wisepad.sdk.device.WisePadTransactionState;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;
import com.mivanor.wisepad.sdk.util.Constants.CUSTOM_DLG_TYPE;
import com.mivanor.wisepad.sdk.view.CreditSaleSDKEnumClass.CARDTYPE;

/**
 * Activity whose state lives in fields shared by the UI callbacks, the two AsyncTasks and the host
 * listener; fields not declared here, such as mCardData, mAmexSecurityCode and mAutoConnect, come
 * from the base class, as do the connection and transaction state queries used throughout.
 */
public class MSCardSaleActivity extends MSBBDeviceView {
	/**
	 * The four PIN progress circles: all inactive when PIN entry is requested, active when a PIN
	 * result arrives and red when PIN entry is bypassed.
	 */
	ImageView mpinEntryImageView1;
	ImageView mpinEntryImageView2;
	ImageView mpinEntryImageView3;
	ImageView mpinEntryImageView4;
	private CustomSDKProgressDlgFullScreen mProgressActivity = null;
	/**
	 * Sale amount sent to the host after its commas are stripped; filled by RequestTask for plain
	 * and EMI sales.
	 */
	public String mAmount = "";
	/**
	 * Amount handed to the reader by setWisepadAmount; for cash at POS it is the cashAmount extra,
	 * otherwise the amount extra.
	 */
	public String mTotaAmount = "";
	public String mSaleCahAmt = "";//sale cash case only
	/**
	 * Sent to the host with a fixed +91 prefix in front.
	 */
	public String mPhoneNo = "";
	public String mReceipt = "";
	public String mNotes = "";
	public String mExtraNote1 = "";
	public String mExtraNote2 = "";
	public String mExtraNote3 = "";
	public TextView mTXTTopBarTitle = null;
	ImageButton mBtnSwipe = null;
	public boolean mProduction = false;
	/**
	 * Set from the isSignatureRequired extra; when true the whole response object is added to the
	 * approved result Intent.
	 */
	private boolean mIsSignatureRequired = false;
	
	
	
	/**
	 * Swipe-screen views bound in loadSwipeLayout; disableStatusInfo and enableStatusInfo check
	 * them for null before use.
	 */
	LinearLayout linearLayout_pinIndication = null;
	LinearLayout linearLayout_swipeorinsert = null;
	TextView textView_enterPin = null;
	TextView textView_progressMsg = null;
	ImageView mImgPinPad = null ;//use this to change image color get pressed 
	LinearLayout mLINAmountLayout = null ;
	TextView mCardHolderName = null;
	TextView mCardNo = null ;
	TextView mExpiryDate = null;
	TextView mAmtMsg = null ;
	/**
	 * Count of PIN digit reports from the reader; reset to zero on a zero report, on a PIN result
	 * and on any error.
	 */
	int pinCount = 0 ;
	private CustomProgressAnimView mProgressAnim = null;
	public Animation alphaAnim ;
	private RelativeLayout mRLTCardDetails = null ;
	private RelativeLayout mRLTSwipeLayout = null ;
	private LinearLayout mLNRAmexPinEntry = null ;
	private RelativeLayout mRLTEmiTermsConditions = null ;

	/**
	 * Delay task that finishes the activity; created by doneWithCreditSale and cancelled by
	 * connection-loss callbacks so the exit runs without waiting out the delay.
	 */
	public EMVProcessTask mEMVProcessTask = null ;
	/**
	 * Which exit the running EMVProcessTask performs; reset to NO_TASK when that task ends either
	 * way.
	 */
	public EMVPPROCESSTASTTYPE mEMVPPROCESSTASTTYPE = EMVPPROCESSTASTTYPE.NO_TASK;
	/**
	 * One-shot guard: once doneWithCreditSale has started the exit task, later calls, including
	 * the one from onStop, do nothing.
	 */
	public boolean onDoneWithCreditSaleCalled  = false ;
	/**
	 * True while the reader waits for a card; then the back key and the cancel button need two
	 * presses within 2000 ms to end the sale.
	 */
	public boolean mIsIgnoreBackDevicekeyOnCardProcess = false ;
	
	/**
	 * Exit kinds for EMVProcessTask: BACK_BUTTON and STOP_BLUETOOTH set a cancelled result before
	 * finishing, ONLINE_SUBMIT finishes with the result already set by its caller, and NO_TASK and
	 * SHOW_SIGNATURE take no exit branch there.
	 */
	public enum EMVPPROCESSTASTTYPE{
		NO_TASK,
		STOP_BLUETOOTH,
		BACK_BUTTON,
		ONLINE_SUBMIT,
		SHOW_SIGNATURE
	}
	
	/**
	 * Builds the full-screen sale view and reads the sale type flags, then starts RequestTask,
	 * whose onPostExecute reads the remaining extras and starts the reader connection.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ms_creditsale_view);
		// Stretches the window to fill the screen in both directions.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		// Read before initViews, which picks the heading and the amount extra from this flag.
		isSaleWithCash  = getIntent().getBooleanExtra("isSaleWithCash", false) ;
		
		initViews();
		isSaleWithCash  =	getIntent().getBooleanExtra("isSaleWithCash", false);
		isPreauthSale  =	getIntent().getBooleanExtra("isPreauthSale", false);
		isEmiSale  =		getIntent().getBooleanExtra("isEmiSale", false);
		mEMVPPROCESSTASTTYPE = EMVPPROCESSTASTTYPE.NO_TASK;
		// The background step is empty; the work is in onPostExecute, which runs on the main
		// thread after onCreate has returned.
		new RequestTask().execute(new Void[0]);

	}
	
	
	/**
	 * Sets the heading, the displayed amount, the top bar icons and the cancel and swipe buttons,
	 * then shows the swipe layout.
	 */
	private void initViews(){
		String amt = "";
		if(isSaleWithCash){
			// Cash at POS shows the cashAmount extra, the other sale types the amount extra; a
			// missing extra becomes an empty string.
			amt = getIntent().getStringExtra("cashAmount") == null ? "" : getIntent().getStringExtra("cashAmount") ;
			((TextView)findViewById(R.id.topbar_LBL_heading)).setText("cash at pos");
		}else if(isPreauthSale){
			((TextView)findViewById(R.id.topbar_LBL_heading)).setText("preauth sale");
			amt = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount") ;
		}else if(isEmiSale){
			((TextView)findViewById(R.id.topbar_LBL_heading)).setText("emi sale");
			amt = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount") ;
		}else {
			amt = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount") ;
		}
		mIsSignatureRequired = getIntent().getBooleanExtra("isSignatureRequired", false);
		
		stAmout = "" + amt ;
		//Amount Format (###.##)
		try{
			// Formats to two decimals, e.g. "1500" becomes "1500.00" and "99.5" becomes "99.50"; a
			// value that does not parse, including an empty one, throws here and is shown as
			// given.
			stAmout = String.format("%.2f", (Double.parseDouble(stAmout)));
		}catch(Exception e){
			stAmout = "" + amt;
		}

		//topbarLayout
		RelativeLayout toolbar = ((RelativeLayout)findViewById(R.id.top_bar_REL_content));
		toolbar.setBackgroundColor(getResources().getColor(R.color.topbar_sdk_background));
		alphaAnim = AnimationUtils.loadAnimation(this, R.anim.ms_alpha_anim);
		
		lblAmtMsg = ((TextView)findViewById(R.id.creditsale_totalamountview_LBL_totalamount));
		// Seven or more characters use the smaller 40sp size: "1500.00" has 7 and gets 40sp,
		// "999.00" has 6 and gets 60sp.
		if(stAmout.length() >= 7)
			lblAmtMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40F);
		else
			lblAmtMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60F);
		lblAmtMsg.setText(stAmout);

	
		// The bluetooth icon starts hidden; setWisePadConnectionStateResult decides its visibility
		// once a connection state arrives.
		imgBlueToothStatus = (ImageView)findViewById(R.id.topbar_IMG_position1);
		imgHostConnectionStatus = ((ImageView)findViewById(R.id.topbar_IMG_position2));
		imgBlueToothStatus.setVisibility(View.GONE);
		imgHostConnectionStatus.setVisibility(View.VISIBLE);
		
		mLINCancel = ((LinearLayout) findViewById(R.id.topbar_LNR_topbar_cancel));
		mLINCancel.setVisibility(View.VISIBLE);
		// The top bar cancel follows the same double-press rule as the back key.
		mLINCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelTransaction();
			}
		});
		
		
		//swipelayout
		txtProgMsg = (TextView)findViewById(R.id.creditsale_swiperview_EDT_swipe_progmsg);
		mBtnSwipe = ((ImageButton)findViewById(R.id.creditsale_swiperview_BTN_swipe));
		// Tapping swipe retries the connection and shows connecting until a state message replaces
		// it.
		mBtnSwipe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setWisepadStatusMsg(getString(R.string.connecting));
				connect();
			}
		});

		mRLTSwipeLayout = (RelativeLayout)findViewById(R.id.creditsale_RLT_swipelayout);
		mRLTCardDetails = (RelativeLayout)findViewById(R.id.creditsale_RLT_carddetails);
		mLNRAmexPinEntry = (LinearLayout) findViewById(R.id.creditsale_RLT_amexpinentry);
		mRLTEmiTermsConditions = (RelativeLayout)findViewById(R.id.creditsale_RLT_emitermsconditions);
		setWisepadStatusMsg(getString(R.string.connecting));
		loadSwipeLayout();
	}
	
	public void setWisepadStatusMsg(String msg) {
		txtProgMsg.setText(msg);
	}
	
	/**
	 * Shows only the swipe layout, binds its views and sets the swipe button to match the reader's
	 * current state.
	 */
	private void loadSwipeLayout(){
		mRLTCardDetails.setVisibility(View.GONE);
		mLNRAmexPinEntry.setVisibility(View.GONE);
		mRLTEmiTermsConditions.setVisibility(View.GONE);
		mRLTSwipeLayout.setVisibility(View.VISIBLE);
		
		linearLayout_pinIndication = (LinearLayout)findViewById(R.id.creditsale_swiperview_layout_pin);
		linearLayout_swipeorinsert = (LinearLayout)findViewById(R.id.creditsale_swiperview_layout_swipeorinsert) ;
		
		textView_enterPin = (TextView)findViewById(R.id.creditsale_swiperview_TXT_enterpin);
		textView_progressMsg = (TextView)findViewById(R.id.creditsale_swiperview_EDT_swipe_progmsg);
		mImgPinPad = (ImageView) findViewById(R.id.creditsale_swiperview_IMG_enterpin) ;
		
		mpinEntryImageView1 = ((ImageView)findViewById(R.id.creditsale_swiperview_IMG_amex_pin1)) ;
		mpinEntryImageView2 = ((ImageView)findViewById(R.id.creditsale_swiperview_IMG_amex_pin2)) ;
		mpinEntryImageView3 = ((ImageView)findViewById(R.id.creditsale_swiperview_IMG_amex_pin3)) ;
		mpinEntryImageView4 = ((ImageView)findViewById(R.id.creditsale_swiperview_IMG_amex_pin4)) ;
		txtProgMsg = (TextView)findViewById(R.id.creditsale_swiperview_EDT_swipe_progmsg);
		mLINAmountLayout = (LinearLayout)findViewById(R.id.creditsale_amountview_LNR_saledetails);
		// An Amex swipe goes online from its security code dialog, without the card details layout.
		mProgressAnim = ((CustomProgressAnimView) findViewById(R.id.creditsale_details_LNL_progress));
		mBtnSwipe = ((ImageButton)findViewById(R.id.creditsale_swiperview_BTN_swipe));
		mBtnSwipe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setWisepadStatusMsg(getString(R.string.connecting));
				connect();
			}
		});

		
		// Not connected: the status line shows the current connection state. Connected and already
		// in an ICC or MAG online process: jumps straight to the card details. Connected
		// otherwise: swipe stays disabled while the reader is in use.
		if(getWisePadConnectionState() != WisePadConnection.WisePadConnection_CONNECTED){
			onReturnWisepadConnectionState(getWisePadConnectionState());
		}else{
			if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_ICC_Online_Process ||
					getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_MAG_Online_Process){
				showCardDetailsScreen();
			}else{
				mBtnSwipe.setEnabled(false);
				mBtnSwipe.setBackgroundResource(R.drawable.ms_button_next_inactive);
			}
		}
		
		// With auto-connect on, the status line says connecting even if the state check above
		// wrote another message.
		if(mAutoConnect){
			setWisepadStatusMsg(getString(R.string.connecting));
		}
		
		mBtnSwipe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setWisepadStatusMsg(getString(R.string.connecting));
				connect();
			}
		});
		
	}

	/**
	 * Base class hook; moves to card details only while the reader is in an online process and the
	 * swipe layout is still visible, so a repeat call after the switch does nothing.
	 */
	@Override
	public void showCardDetails(){
		if((getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_ICC_Online_Process ||
				getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_MAG_Online_Process) &&
				mRLTSwipeLayout.getVisibility() == View.VISIBLE){
			showCardDetailsScreen();
		}
	}
	
	/**
	 * Remembers the reader, checks an EMI card against the expected first six digits, then shows
	 * card details and starts the online request.
	 */
	public void showCardDetailsScreen(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MSCardSaleActivity.this);
		Editor editor = preferences.edit();
		// commit() writes synchronously; the stored value is the base class's mBlueToothMcId.
		editor.putString("mswipeLastConnectedDeviceClassName", mBlueToothMcId).commit();
		
		String first2Digits = "";
		if(mCardData.getCreditCardNo().length() >= 2)
			first2Digits = mCardData.getCreditCardNo().substring(0, 2);
		else
			first2Digits = mCardData.getCreditCardNo();
		
		if(isEmiSale){
			// Card numbers shorter than six digits skip the check. Example: expected "123456" and
			// a card starting "123457" differ, so the invalid card dialog shows; the comparison
			// ignores case.
			if(mCardData.getCreditCardNo().length() >= 6){
				String firstSixDigit = mCardData.getCreditCardNo().substring(0, 6);
				if(!mCardFirstSixDigit.equalsIgnoreCase(firstSixDigit)){
					final Dialog dialog = Constants.showDialog(MSCardSaleActivity.this,
							"",
							"invalid card",
							CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);
					((RelativeLayout)dialog.findViewById(R.id.customdlg_sdk_RLT_yes)).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// A chip card is already in its online process, so that process is
							// cancelled; other cards go back to a fresh check card.
							if(mCardData.getCardSchemeResults() == CARDSCHEMERRESULTS.ICC_CARD){
								requestCancelOnlineProcess();
							}else{
								requestCheckCard();
							}
							mRLTCardDetails.setVisibility(View.GONE);
							mLNRAmexPinEntry.setVisibility(View.GONE);
							mRLTEmiTermsConditions.setVisibility(View.GONE);
							mRLTSwipeLayout.setVisibility(View.VISIBLE);
						}
					});
					dialog.show();
					// Stops here, so no card details are shown and no online request is sent for
					// this card.
					return;
				}
			}
		}
		loadCradDetailsLayout();
		
	}
	
	/**
	 * Shows the card details layout with the scheme icon, the amount and a masked card number,
	 * then sends the sale online.
	 */
	private void loadCradDetailsLayout(){
		mRLTCardDetails.setVisibility(View.VISIBLE);
		mLNRAmexPinEntry.setVisibility(View.GONE);
		mRLTEmiTermsConditions.setVisibility(View.GONE);
		mRLTSwipeLayout.setVisibility(View.GONE);
		
		mProgressAnim = ((CustomProgressAnimView) findViewById(R.id.creditsale_details_LNL_progress));
		mAmtMsg = ((TextView) findViewById(R.id.creditsale_details_LBL_swipe_amtmsg)) ;
		mCardHolderName = (TextView) findViewById(R.id.creditsale_details_LBL_CardHolderName) ;
		mCardNo = (TextView) findViewById(R.id.creditsale_details_LBL_CardNo) ;
		mExpiryDate = (TextView) findViewById(R.id.creditsale_details_LBL_ExpiryDate) ;
		// The scheme comes from the card number and its first four digits; a type matching no
		// branch leaves the layout's default image.
		CARDTYPE cardType = Constants.checkCardType(mCardData.getCreditCardNo(),mCardData.getFirst4Digits());
		if(CARDTYPE.EXPRESS == cardType){
			((ImageView) findViewById(R.id.creditsale_details_IMG_card)).setImageResource(R.drawable.ms_amex);
		}else if(CARDTYPE.VISA == cardType){
			((ImageView) findViewById(R.id.creditsale_details_IMG_card)).setImageResource(R.drawable.ms_visa);
		}else if(CARDTYPE.MASTER == cardType){
			((ImageView) findViewById(R.id.creditsale_details_IMG_card)).setImageResource(R.drawable.ms_mastercard);
		}else if(CARDTYPE.DINERS == cardType){
			((ImageView) findViewById(R.id.creditsale_details_IMG_card)).setImageResource(R.drawable.ms_diners_club);
		}else if(CARDTYPE.DISCOVER == cardType){
			((ImageView) findViewById(R.id.creditsale_details_IMG_card)).setImageResource(R.drawable.ms_discover);
		}else if(CARDTYPE.JCB == cardType){
			((ImageView) findViewById(R.id.creditsale_details_IMG_card)).setImageResource(R.drawable.ms_jcb);
		}else if(CARDTYPE.MAESTRO == cardType){
			((ImageView) findViewById(R.id.creditsale_details_IMG_card)).setImageResource(R.drawable.ms_maestro);
		}else if(CARDTYPE.RUPAY == cardType){
			((ImageView) findViewById(R.id.creditsale_details_IMG_card)).setImageResource(R.drawable.ms_rupay);
		}else if(CARDTYPE.UNKNOWN == cardType){
			((ImageView) findViewById(R.id.creditsale_details_IMG_card)).setImageResource(R.drawable.ms_unknown_card);
		}
		
		
		if(stAmout.length() >= 7)
			mAmtMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40F);
		else
			mAmtMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60F);
		
		mAmtMsg.setText(stAmout);
        
      //showing card details
        if(mCardData.getCardSchemeResults() == CARDSCHEMERRESULTS.MAG_CARD){
        	mCardData.getExpiryDate();
            mCardHolderName.setText(mCardData.getCardHolderName().toLowerCase());
            mExpiryDate.setText("xx/xx");
            mCardNo.setText("**** " + mCardData.getLast4Digits());
        }else{
        	mCardHolderName.setText(mCardData.getCardHolderName().toLowerCase());
            mExpiryDate.setText("xx/xx");
            mCardNo.setText("**** " + mCardData.getLast4Digits());
        }
        
        // Runs the online request on the main thread 100 ms later, after this method has returned,
        // so the details layout is already set up when the request starts.
        Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				processCardSaleOnline();
			}
		}, 100);
	}
	
	/**
	 * Shows the EMI terms screen built from the approved host response; the approved result is
	 * returned only after the user ticks the agreement and taps next.
	 */
	public void loadEmiTermsConditionsLayout(){
		mRLTEmiTermsConditions.setVisibility(View.VISIBLE);
		mRLTCardDetails.setVisibility(View.GONE);
		mRLTSwipeLayout.setVisibility(View.GONE);
		mLNRAmexPinEntry.setVisibility(View.GONE);

		boolean isChipCard = (mCardSaleResponseData.getCardSchemeResults() == CARDSCHEMERRESULTS.ICC_CARD);
		ReceiptData rData = new ReceiptData();
		// Without receipt data an empty ReceiptData is used, so rData is never null below and its
		// block always runs.
		if(mCardSaleResponseData.getReceiptData() != null){
			rData = mCardSaleResponseData.getReceiptData();
		}
		
		String amount = mCardSaleResponseData.getTrxAmount();
		String authcode = mCardSaleResponseData.getAuthCode();
		String rrNo = mCardSaleResponseData.getRRNO();
		String date = mCardSaleResponseData.getDate();
		String expdt = mCardSaleResponseData.getExpiryDate();
		String chipExpDt = mCardSaleResponseData.getEmvCardExpdate();
		String cardScheme = rData.cardType;
		String tvr = mCardSaleResponseData.getTVR();
		// Missing TVR, TSI and chip expiry become empty strings, so the text below shows blanks
		// rather than null.
		if(tvr == null)tvr="";
		String tsi = mCardSaleResponseData.getTSI();
		if(tsi == null)tsi="";
		if(chipExpDt == null)chipExpDt = "";
		String stanId = mCardSaleResponseData.getStandId();
		stanId = "TXN ID: " +stanId;

		String mName = "";
		String cardIssuer = "";
		String bankName= "";
		String mainTItle ="";
		String otherdetails="";
		String EMIPERIOD = "";
		StringBuilder cardNoFormated = new StringBuilder();
		if(rData != null){
			mName = rData.merchantName + "\n"+Html.fromHtml(rData.merchantAdd);
			cardIssuer = "CARD ISSUER: " + rData.cardIssuer;
			bankName = rData.bankName;
			mainTItle = "EMI TXN ID: " + rData.billNo;
			// The date must contain a comma: the part before it is shown as Date and the trimmed
			// part after it as Time.
			String[] dateTime = date.split(",");
			otherdetails ="Date: " + dateTime[0] + "\nTime: " + dateTime[1].trim() + 
					"\nMID: " + rData.mId + 
					"\nTID: " + rData.tId + 
					"\nBatch No.: " + rData.batchNo + 
					"\nInvoice No.: " +rData.refNo +
					"\nBill No.:" + rData.billNo;
			//masked card number
			
			if(rData.firstDigitsOfCard.length() >= 6)
				cardNoFormated.append(rData.firstDigitsOfCard.substring(0, 4)+
						" "+ rData.firstDigitsOfCard.substring(4, 6));
			// Appends the card number from index 8 onward after the grouped first digits; e.g.
			// first digits "12345678" give "1234 56", and that space is removed when the text is
			// built below.
			if(rData.cardNo.length() >= 8)
				cardNoFormated.append(rData.cardNo.substring(8, rData.cardNo.length()));
		}

		String baseAmount = "BASE AMT: " + ApplicationData.mCurrency + " " + amount;
		String emiTxtID = mainTItle;
		EMIPERIOD = "TENURE: " + mEmiPeriod + " Months";
		String EMIRATE = "INTEREST RATE(P.A): " + mEmiRate+ "%";
		String EMIPAYABLEAMOUNT = "TOTAL PAYABLE AMT(Incl. Interest): " + ApplicationData.mCurrency + " " + mEmiAmount;
		// Monthly EMI is the total payable divided by the tenure, e.g. 12000 over 12 gives
		// "1000.00"; both extras must be numeric or parseDouble throws.
		String emiamt = "EMI AMT: " + ApplicationData.mCurrency + " " + String.format("%.2f", (Double.parseDouble(mEmiAmount))/(Double.parseDouble(mEmiPeriod)));

		String isChip = isChipCard ? "Chip" : "Swipe";
		
		authcode = "APPR CD: " +authcode;
		String rrNoo = "RRNO: " +rrNo;
		// TVR/TSI are only shown for chip transactions
		String TVR = isChipCard ? "TVR: " +tvr +" TSI: " + tsi : "";


		StringBuilder transactionDetails = new StringBuilder();
		StringBuilder txnDetails = new StringBuilder();
		
		// Removes the grouping spaces added above before display.
		String cardNoo = "CARD NUM: " + cardNoFormated.toString().replaceAll("\\s", "");
		
		String expDt;
		// Chip expiry of 4 characters swaps its halves, "2512" becomes "12/25"; 5 characters take
		// positions 3-4 then 0-1, "25-12" becomes "12/25"; other lengths are shown unchanged.
		if(isChipCard){
			expDt = chipExpDt.trim();
			if(expDt.length() == 5){
				expDt = expDt.substring(3, 5)+"/"+ expDt.substring(0, 2);
			}else if(expDt.length() == 4){
				expDt = expDt.substring(2, 4)+"/"+ expDt.substring(0, 2);
			}

		}else{
			// Swiped expiry of three or more characters gets a slash after the first two, e.g.
			// "1225" becomes "12/25".
			expDt = expdt;
			if(expDt.length() >= 3)
				expDt = expDt.substring(0,2)+"/"+expDt.substring(2);
		}
		expDt = "EXP DT: " + expDt;

		transactionDetails.append(cardNoo+" ")
		.append(isChip+"\n")
		.append(expDt+"\n")
		.append("CARD TYPE: "+cardScheme + "-" +isChip+"\n")
		.append(stanId+"\n")
		.append(authcode+"\n")
		.append(rrNoo+"\n")
		.append(TVR);
		txnDetails.append(emiTxtID+"\n")
		.append(EMIPERIOD+"\n")
		.append(cardIssuer+"\n")
		.append(baseAmount+"\n")
		.append(EMIRATE+"\n")
		.append(emiamt+"\n")
		.append(EMIPAYABLEAMOUNT);
		
		
		
		TextView bankNamee = (TextView) findViewById(R.id.sponsorbankname);
		TextView merchantdetails = (TextView) findViewById(R.id.mearchant_details);
		TextView merchantOtherdetails = (TextView) findViewById(R.id.mearchant_other_details);
		TextView transactionDetailss = (TextView) findViewById(R.id.transaction_details);
		TextView txnDetailss = (TextView) findViewById(R.id.emi_details);
		TextView finaltransactionDetailss = (TextView) findViewById(R.id.final_transction_details);
		bankNamee.setText(bankName);
		merchantdetails.setText(mName.trim());
		merchantOtherdetails.setText(otherdetails);
		transactionDetailss.setText(transactionDetails.toString());
		txnDetailss.setText(txnDetails.toString());
		finaltransactionDetailss.setText("BASE AMT. :"+ApplicationData.mCurrency+" "+amount+"\n"+EMIPAYABLEAMOUNT);
		// Next starts disabled and is enabled only while the agreement box is checked.
		final ImageButton btn_next = (ImageButton) findViewById(R.id.emi_BTN_next);
		btn_next.setEnabled(false);
		btn_next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the same approved result as a non-EMI sale, once the user has accepted
				// the terms.
				Intent intent = new Intent();
				intent.putExtra("status", true);
				intent.putExtra("statusMessage", "transaction approved");
				intent.putExtra("RRNo",mCardSaleResponseData.getRRNO());
				intent.putExtra("AuthCode",mCardSaleResponseData.getAuthCode());
				intent.putExtra("TVR",mCardSaleResponseData.getTVR());
				intent.putExtra("TSI",mCardSaleResponseData.getTSI());
				intent.putExtra("receiptDetail",mCardSaleResponseData.getStrReceiptData());
				if(mIsSignatureRequired)
					intent.putExtra("cardSaleResponseData",mCardSaleResponseData);
				setResult(Activity.RESULT_OK, intent);
				doneWithCreditSale(EMVPPROCESSTASTTYPE.ONLINE_SUBMIT);
			}
		});


		// The second listener below replaces this one, since a CompoundButton keeps a single
		// change listener.
		CheckBox agree = (CheckBox) findViewById(R.id.emi_CHK_i_agree);
		agree.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		agree.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				btn_next.setEnabled(isChecked);
			}
		});


	}
	
	
	/**
	 * Turns a connection state into a status message; connected disables swipe, disconnected
	 * re-enables it for a retry, and the two paired-device cases open dialogs instead.
	 */
	public void onReturnWisepadConnectionState(WisePadConnection connectionState) {
		if(connectionState == WisePadConnection.WisePadConnection_CONNECTED){
			disableStatusInfo();
			setWisepadStatusMsg(getString(R.string.device_connected));
		}else if(connectionState == WisePadConnection.WisePadConnection_CONNECTING){
			setWisepadStatusMsg(getString(R.string.connecting_device));
		}else if(connectionState == WisePadConnection.WisePadConnection_DEVICE_DETECTED){
			setWisepadStatusMsg(getString(R.string.device_detected));
		}else if(connectionState == WisePadConnection.WisePadConnection_DEVICE_NOTFOUND){
			setWisepadStatusMsg(getString(R.string.device_not_found));
		}else if (connectionState == WisePadConnection.WisePadConnection_DIS_CONNECTED){
			enableStatusInfo();
			setWisepadStatusMsg(getString(R.string.device_disconnected));
		}else if(connectionState == WisePadConnection.WisePadConnection_FAIL_TO_START_BT){
			setWisepadStatusMsg(getString(R.string.fail_to_start_bluetooth_v2));
		}else if(connectionState == WisePadConnection.WisePadConnection_BLUETOOTH_DISABLED){
			setWisepadStatusMsg(getString(R.string.creditsaleswiperfragment_enable_bluetooth));
		}
			else if(connectionState == WisePadConnection.WisePadConnection_MULTIPLE_PAIRED_DEVCIES_FOUND){
			showMultiplePairedDeviceDialog();
		}else if(connectionState == WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND){
			showNoPairedDeviceDialog();
		}
	}
	/**
	 * Device selection runs in a base class task.
	 */
	@Override
	public void showMultiplePairedDeviceDialog(){
		new TaskShowMultiplePairedDevices().execute(new String[0]);
	}

	/**
	 * Tells the user to pair a reader first; OK ends the sale as cancelled.
	 */
	public void showNoPairedDeviceDialog(){
		final Dialog dialog = Constants.showDialog(this,
				mCardSaleDlgTitle,
				getResources().getString(R.string.no_paired_wisePad_found_please_pair_the_wisePad_from_your_phones_bluetooth_settings_and_try_again),
				CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_INFO,
				getString(R.string.ok),
				"");
		Button buttonOk = (Button)dialog.findViewById(R.id.customdlg_sdk_BTN_yes);
		buttonOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doneWithCreditSale(EMVPPROCESSTASTTYPE.STOP_BLUETOOTH);
			}
		});
		dialog.show();
	}
	
	/**
	 * Reader connected: swipe disabled and only the status line shown.
	 */
	private void disableStatusInfo(){
		if(mBtnSwipe != null){
			mBtnSwipe.setEnabled(false);
			mBtnSwipe.setBackgroundResource(R.drawable.ms_button_next_inactive);
		}
		if(txtProgMsg != null){
			txtProgMsg.setVisibility(View.VISIBLE);
		}
		if(linearLayout_swipeorinsert != null){
			linearLayout_swipeorinsert.setVisibility(View.GONE);
		}
		if(linearLayout_pinIndication != null){
			linearLayout_pinIndication.setVisibility(View.GONE);
		}
	}

	/**
	 * Reader free again: swipe re-enabled for a new attempt and only the status line shown.
	 */
	private void enableStatusInfo(){
		if(mBtnSwipe != null){
			mBtnSwipe.setEnabled(true);
			mBtnSwipe.setBackgroundResource(R.drawable.ms_button_next_active);
		}
		if(txtProgMsg != null){
			txtProgMsg.setVisibility(View.VISIBLE);
		}
		if(linearLayout_swipeorinsert != null){
			linearLayout_swipeorinsert.setVisibility(View.GONE);
		}
		if(linearLayout_pinIndication != null){
			linearLayout_pinIndication.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Leaving the screen ends the sale as cancelled unless an exit is already under way; the
	 * finish itself comes later from EMVProcessTask.
	 */
	@Override
	protected void onStop() {
		if(!onDoneWithCreditSaleCalled){
			doneWithCreditSale(EMVPPROCESSTASTTYPE.STOP_BLUETOOTH);
			super.onStop();
		}else{
			super.onStop();
		}

	}
	/**
	 * Sale type flags from the launching Intent; each check on them takes the first match in the
	 * order cash at POS, preauth, EMI, then plain sale.
	 */
	boolean isSaleWithCash = false;
	boolean isPreauthSale = false;
	boolean isEmiSale = false;
	/**
	 * EMI values read by RequestTask: expected first six card digits, tenure in months, bank code,
	 * interest rate and total payable amount.
	 */
	public String mCardFirstSixDigit = "";
	public String mEmiPeriod = "";
	public String mEmiBankCode = "";
	public String mEmiRate = "";
	public String mEmiAmount = "";
	/**
	 * Sends the card to the host with the call that matches the sale type. Each call uses the SIM
	 * network source, the environment and the reference id and session token stored in
	 * AppPrefrences, the comma-stripped amount and "0.00" as the second amount, and reports back
	 * through a new MSWisepadControllerResponseListenerObserver.
	 */
	@Override
	public void processCardSaleOnline() {
		mProgressAnim.startAnimation();		
		if(isSaleWithCash){
			// Cash at POS also sends the cash amount with its commas removed.
			MSWisepadController.getSharedMSWisepadController(MSCardSaleActivity.this, AppPrefrences.getARRKITEnvironment(),MSWisepadController.NETWORK_SOURCE.SIM,null).processSaleWithCashOnline(
						AppPrefrences.getReferenceId(),AppPrefrences.getSessionToken(),
						removeChar(mAmount,','),
						"0.00",
						"+91" + mPhoneNo, 
						mReceipt, "", mNotes,
						false,
						false,
						mAmexSecurityCode,
						removeChar(mSaleCahAmt,','),
						"", "", "", "", "", "", "", "", "" ,"",
						new MSWisepadControllerResponseListenerObserver());
			
		}else if(isPreauthSale){
			MSWisepadController.getSharedMSWisepadController(MSCardSaleActivity.this, AppPrefrences.getARRKITEnvironment(),MSWisepadController.NETWORK_SOURCE.SIM,null).processPreauthSaleOnline(
					AppPrefrences.getReferenceId(),AppPrefrences.getSessionToken(),
					removeChar(mAmount,','),
					"0.00",
					"+91" + mPhoneNo, 
					mReceipt, "", mNotes,
					false,
					false,
					mAmexSecurityCode,
					"", "", "", "", "", "", "", "", "" ,"",
					new MSWisepadControllerResponseListenerObserver());
		}else if(isEmiSale){
			// EMI also sends the tenure and bank code.
			MSWisepadController.getSharedMSWisepadController(MSCardSaleActivity.this, AppPrefrences.getARRKITEnvironment(),MSWisepadController.NETWORK_SOURCE.SIM,null).processEMISaleOnline(
					AppPrefrences.getReferenceId(),AppPrefrences.getSessionToken(),
					removeChar(mAmount,','),
					"0.00",
					"+91" + mPhoneNo, 
					mReceipt, "", mNotes,
					false,
					false,
					mAmexSecurityCode,
					mEmiPeriod,
					mEmiBankCode,
					"", "", "", "", "", "", "", "", "" ,"",
					new MSWisepadControllerResponseListenerObserver());
		}
		else{
			// Plain sale also passes the three extra notes from the Intent.
			MSWisepadController.getSharedMSWisepadController(MSCardSaleActivity.this, AppPrefrences.getARRKITEnvironment(),MSWisepadController.NETWORK_SOURCE.SIM,null).processCardSaleOnline(
					AppPrefrences.getReferenceId(),AppPrefrences.getSessionToken(),
					removeChar(mAmount,','),
					"0.00",
					"+91" + mPhoneNo, 
					mReceipt, "", mNotes,
					false,
					false,
					mAmexSecurityCode,
					0.00,
					0.00,
					"",
					mExtraNote1,
					mExtraNote2,
					mExtraNote3,
					"", "", "", "", "", "", "",
					new MSWisepadControllerResponseListenerObserver());
		}
	}
	
	/**
	 * Drops each occurrence of c, e.g. removeChar("1,234.50", ',') gives "1234.50"; an empty
	 * string gives an empty string.
	 */
	public String removeChar(String s, char c) {
		   String r = "";
		   for (int i = 0; i < s.length(); i ++) {
		      if (s.charAt(i) != c) r += s.charAt(i);
		   }
		   return r;
	}
	
	/**
	 * Asks the base class to connect, with CHECKCARD as the step it starts automatically.
	 */
	public void connect(){
		processDeviceConnetionWithAutoInitiation(AutoInitiationDevice.CHECKCARD);
	}
	
	/**
	 * Time of the last cancel press that only showed the hint, shared by the cancel button and the
	 * back key.
	 */
	private long mBackPressed = 0L;
	/**
	 * While a card is being processed a press ends the sale only if the previous one was under
	 * 2000 ms ago: presses at 10000 and 11500 ms end it, presses at 10000 and 12500 ms show the
	 * hint again and restart the window.
	 */
	public void cancelTransaction() {
		if (isIgnoreBackDevicekeyOnCardProcess()) {
			if (mBackPressed + 2000 > System.currentTimeMillis()) {
				doneWithCreditSale(EMVPPROCESSTASTTYPE.STOP_BLUETOOTH);
			} else {
				Toast.makeText(MSCardSaleActivity.this,
						getResources().getString(R.string.processing_card_in_progress_press_back_key_twice_in_succession_to_terminate_the_transaction),
						Toast.LENGTH_SHORT).show();
				mBackPressed = System.currentTimeMillis();
			}
		} else {
			doneWithCreditSale(EMVPPROCESSTASTTYPE.STOP_BLUETOOTH);
		}

	}

	
	/**
	 * Updates the bluetooth and host status icons for the given connection state.
	 */
	@Override
	public void setWisePadConnectionStateResult(
			WisePadConnection connectionState) {
		
		// The bluetooth icon is hidden when either device-type flag on the controller is set and
		// shown otherwise.
		if(MSWisepadDeviceController.isWiseposDevice){
			imgBlueToothStatus.setVisibility(View.GONE);
		}else if(MSWisepadDeviceController.isWiseposPlusDevice){
			imgBlueToothStatus.setVisibility(View.GONE);
		}else{
			imgBlueToothStatus.setVisibility(View.VISIBLE);
		}
		
		// Each handled state clears the double-press rule, so after any of these changes a single
		// press ends the sale.
		if (connectionState == WisePadConnection.WisePadConnection_CONNECTING) {
			imgBlueToothStatus.startAnimation(alphaAnim);
			imgBlueToothStatus.setImageResource(R.drawable.ms_topbar_img_bluetooth_inactive);
			imgHostConnectionStatus.setAnimation(null);
			imgHostConnectionStatus.setImageResource(R.drawable.ms_topbar_img_host_inactive);
			setIgnoreBackDevicekeyOnCardProcess(false);
		}else if(connectionState == WisePadConnection.WisePadConnection_NOT_CONNECTED){
			// With a BACK_BUTTON or ONLINE_SUBMIT exit pending, cancelling its delay task makes
			// onCancelled finish at once.
			if(mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.BACK_BUTTON ||
					mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.ONLINE_SUBMIT){
				if(mEMVProcessTask != null  && 
						mEMVProcessTask.getStatus() != Status.FINISHED){
					mEMVProcessTask.cancel(true);
				}
			}
			setIgnoreBackDevicekeyOnCardProcess(false);
		}else 	if (connectionState == WisePadConnection.WisePadConnection_CONNECTED) {
			imgBlueToothStatus.setAnimation(null);
			imgBlueToothStatus.setImageResource(R.drawable.ms_topbar_img_bluetooth_active);
			imgHostConnectionStatus.setAnimation(null);
			imgHostConnectionStatus.setImageResource(R.drawable.ms_topbar_img_host_active);
			setIgnoreBackDevicekeyOnCardProcess(false);
		}else if(connectionState == WisePadConnection.WisePadConnection_DEVICE_NOTFOUND){
			if(mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.BACK_BUTTON ||
					mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.ONLINE_SUBMIT){
				if(mEMVProcessTask != null  && 
						mEMVProcessTask.getStatus() != Status.FINISHED){
					mEMVProcessTask.cancel(true);
				}
			}
			imgBlueToothStatus.setAnimation(null);
			imgBlueToothStatus.setImageResource(R.drawable.ms_topbar_img_bluetooth_inactive);
			setIgnoreBackDevicekeyOnCardProcess(false);
		}else if(connectionState == WisePadConnection.WisePadConnection_DIS_CONNECTED){
			// Disconnect and no paired device also cut short a pending STOP_BLUETOOTH exit.
			if(mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.BACK_BUTTON ||
					mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.ONLINE_SUBMIT ||
					mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.STOP_BLUETOOTH){
				if(mEMVProcessTask != null && 
						mEMVProcessTask.getStatus() != Status.FINISHED){
					mEMVProcessTask.cancel(true);
				}
			}
			imgBlueToothStatus.setAnimation(null);
			imgBlueToothStatus.setImageResource(R.drawable.ms_topbar_img_bluetooth_inactive);
			setIgnoreBackDevicekeyOnCardProcess(false);
		}else if(connectionState == WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND){
			if(	mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.BACK_BUTTON ||
					mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.ONLINE_SUBMIT || 
					mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.STOP_BLUETOOTH){
				if(mEMVProcessTask != null && 
						mEMVProcessTask.getStatus() != Status.FINISHED){
					mEMVProcessTask.cancel(true);
				}
			}
			imgBlueToothStatus.setAnimation(null);
			imgBlueToothStatus.setImageResource(R.drawable.ms_topbar_img_bluetooth_inactive);
			setIgnoreBackDevicekeyOnCardProcess(false);
		}
	}
	
	/**
	 * Displayed amount, with two decimals when the extra parses; used by both the amount label and
	 * the card details label.
	 */
	String stAmout = "" ;
	
	/**
	 * Shows reader progress for the current transaction state: card prompt, PIN request and
	 * result, amount set, check card, ready, and one star per PIN digit.
	 */
	@Override
	public void setWisePadStateInfo(String msg) {
		
		if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_WaitingForCard){
			// Wait and processing messages show on the status line; other messages in this state
			// are the insert-or-swipe prompt and keep swipe disabled.
			if(msg.equalsIgnoreCase(getString(R.string.wait)) || msg.equalsIgnoreCase(getString(R.string.processing))){
				textView_progressMsg.setVisibility(View.VISIBLE);
				linearLayout_swipeorinsert.setVisibility(View.GONE);
				linearLayout_pinIndication.setVisibility(View.GONE);
				setWisepadStatusMsg(msg);
			}else if(msg.equalsIgnoreCase(getString(R.string.enter_pin))){
				//do nothing as of now;
			}else{
				isPinBypassed = false ;
				setWisepadStatusMsg(msg);
				textView_progressMsg.setVisibility(View.GONE);
				linearLayout_swipeorinsert.setVisibility(View.VISIBLE);
				mBtnSwipe.setEnabled(false);
				mBtnSwipe.setBackgroundResource(R.drawable.ms_button_next_inactive);
			}
					
					
		}else if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_Pin_Entry_Request){
			// PIN requested: clears the circles unless the message is bypass, then asks the reader
			// to show its pin pad if it has one.
			isPinBypassed = false ;
			linearLayout_pinIndication.setVisibility(View.VISIBLE);
			linearLayout_swipeorinsert.setVisibility(View.GONE);
			textView_progressMsg.setVisibility(View.GONE);
			if(msg.equalsIgnoreCase(getString(R.string.bypass))){
				setWisepadStatusMsg(msg);
			}else{
				showPinEntry();
			}
			
			showPinpad();
				
		}else if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_Pin_Entry_Results){
			linearLayout_swipeorinsert.setVisibility(View.GONE);
			textView_progressMsg.setVisibility(View.GONE);
			linearLayout_pinIndication.setVisibility(View.VISIBLE);
			isPinBypassed = false ;
			// PIN result: red circles for bypass, active circles for any other message.
			pinCount = 0 ;
			if(msg.equalsIgnoreCase(getString(R.string.bypass))){
				showPinByPassed(msg);
			}else{
				showPinEntryStatus(true,msg);
			}
		}else if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_ICC_SetAmount){
			textView_progressMsg.setVisibility(View.VISIBLE);
			linearLayout_swipeorinsert.setVisibility(View.GONE);
			linearLayout_pinIndication.setVisibility(View.GONE);
			setWisepadStatusMsg(msg);
		}else if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_CheckCard){
			isPinBypassed = false ;
			textView_progressMsg.setVisibility(View.VISIBLE);
			linearLayout_swipeorinsert.setVisibility(View.GONE);
			linearLayout_pinIndication.setVisibility(View.GONE);
			setWisepadStatusMsg(msg);
		}else if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_CancelCheckCard){
			enableStatusInfo();
			setWisepadStatusMsg(msg);
		}else if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_Ready){
			enableStatusInfo();
			setWisepadStatusMsg(msg);
		}else if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_Pin_Entry_Asterisk){
			textView_progressMsg.setVisibility(View.VISIBLE);
			// A nonzero digit report adds one star and a zero or unparsable one resets; at most
			// six stars show, e.g. pinCount 3 gives "* * *" and 8 still gives six.
			int val = 0;
			try{
				val = Integer.parseInt(msg);
			}catch(Exception e){
			}
			if(val == 0)
				pinCount = 0 ;
			else
				pinCount++;
			
			if(pinCount == 0){
				setWisepadStatusMsg(getString(R.string.creditsale_swiperview_lable_enter_pin));
			}else{
				String pinVale = "";
				String space = "";
				for (int i = 1; i <= pinCount; i++) {
					if(i>6)
						break;
					pinVale = pinVale + space + "*";
					space = " ";
				}
				setWisepadStatusMsg(pinVale);
			}
		}
		else{
			textView_progressMsg.setVisibility(View.VISIBLE);
			linearLayout_swipeorinsert.setVisibility(View.GONE);
			linearLayout_pinIndication.setVisibility(View.GONE);
			setWisepadStatusMsg(msg);
		}
	}
	
	/**
	 * True after a bypass result; cleared by the next card prompt, PIN request, check card or
	 * error.
	 */
	boolean isPinBypassed = false ;
	
	/**
	 * Reader error: resets the PIN count and re-enables swipe for a retry; a device busy message
	 * in the ready state gets a status prefix.
	 */
	@Override
	public void setWisePadStateErrorInfo(String msg) {
		pinCount = 0 ;
		enableStatusInfo();
		if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_Pin_Entry_Results){
			isPinBypassed = false ;
			setWisepadStatusMsg(msg);
		}else if(getWisePadTranscationState() == WisePadTransactionState.WisePadTransactionState_Ready){
			if(msg.equalsIgnoreCase(getString(R.string.device_busy)) ){
				 msg = getString(R.string.creditsaleswiperfragment_status) + ": " + msg ;
				 setWisepadStatusMsg(msg);
			 }else{
				 setWisepadStatusMsg(msg);
			 }
		}else{
			setWisepadStatusMsg(msg);
		}
	}
	
	/**
	 * With isPin false the PIN indicator is hidden and the status line shown; the only call here
	 * passes true.
	 */
	private void showPinEntryStatus(boolean isPin,String msg){
		if(isPin){
			mImgPinPad.setPressed(true);
			textView_enterPin.setText(msg);
			mpinEntryImageView1.setImageResource(R.drawable.ms_imagecircle_active);
			mpinEntryImageView2.setImageResource(R.drawable.ms_imagecircle_active);
			mpinEntryImageView3.setImageResource(R.drawable.ms_imagecircle_active);
			mpinEntryImageView4.setImageResource(R.drawable.ms_imagecircle_active);
		}else{
			linearLayout_pinIndication.setVisibility(View.GONE);
			textView_progressMsg.setVisibility(View.VISIBLE);
		}
	}
	
	private void showPinEntry(){
		mImgPinPad.setPressed(false);
		textView_enterPin.setText(getString(R.string.creditsale_swiperview_lable_enter_pin));
		mpinEntryImageView1.setImageResource(R.drawable.ms_imagecircle_inactive);
		mpinEntryImageView2.setImageResource(R.drawable.ms_imagecircle_inactive);
		mpinEntryImageView3.setImageResource(R.drawable.ms_imagecircle_inactive);
		mpinEntryImageView4.setImageResource(R.drawable.ms_imagecircle_inactive);
	}
	
	private void showPinByPassed(String msg){
		mImgPinPad.setPressed(true);
		textView_enterPin.setText(msg);
		mpinEntryImageView1.setImageResource(R.drawable.ms_imagecircle_active_red);
		mpinEntryImageView2.setImageResource(R.drawable.ms_imagecircle_active_red);
		mpinEntryImageView3.setImageResource(R.drawable.ms_imagecircle_active_red);
		mpinEntryImageView4.setImageResource(R.drawable.ms_imagecircle_active_red);		
		isPinBypassed = true;
	}


	
		/**
		 * Sends the total to the reader as a goods transaction; does nothing before a controller
		 * exists or without a total.
		 */
		@Override
	public void setWisepadAmount() {
		
		if(mMSWisepadDeviceController != null && mTotaAmount != null){
			mMSWisepadDeviceController.setAmount(mTotaAmount,TransactionType.GOODS);
		}
	}

	/**
	 * The reader is now waiting for a card, so ending the sale needs a double press.
	 */
	@Override
	public void setWisepadWaitingForCardResult() {
		setIgnoreBackDevicekeyOnCardProcess(true);
	}
	
	/**
	 * Starts the single exit: cancels any running exit task, records the exit kind and starts a
	 * new EMVProcessTask; later calls do nothing.
	 */
	public void doneWithCreditSale(EMVPPROCESSTASTTYPE type){
		if(!onDoneWithCreditSaleCalled){
			// An EMI sale already approved by the host leaves with the approved result.
			if(type == EMVPPROCESSTASTTYPE.STOP_BLUETOOTH && isEmiSale && mCardSaleResponseData != null
					&& mCardSaleResponseData.getResponseStatus()
					&& findViewById(R.id.emi_BTN_next).performClick()){
				// performClick is true when next has a click listener; that listener has already
				// set the approved result and called doneWithCreditSale with ONLINE_SUBMIT, which
				// set the guard.
				return;
			}
			if(mEMVProcessTask != null  && 
					mEMVProcessTask.getStatus() != Status.FINISHED){
				mEMVProcessTask.cancel(true);
			}
			// Set before execute so the task reads the new exit kind.
			mEMVPPROCESSTASTTYPE = type;
			mEMVProcessTask = new EMVProcessTask();
			mEMVProcessTask.execute(new Void[0]);
			onDoneWithCreditSaleCalled = true; 
		}
	}
	
	
	/**
	 * The back key follows the same double-press rule as the cancel button and is always consumed,
	 * so the default back action never finishes the activity directly.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isIgnoreBackDevicekeyOnCardProcess()) {
				if (mBackPressed + 2000 > System.currentTimeMillis()) {
					doneWithCreditSale(EMVPPROCESSTASTTYPE.STOP_BLUETOOTH);
				} else {
					Toast.makeText(MSCardSaleActivity.this,
							getResources().getString(
									R.string.processing_card_in_progress_press_back_key_twice_in_succession_to_terminate_the_transaction),
							Toast.LENGTH_SHORT).show();
					mBackPressed = System.currentTimeMillis();
				}
			} else {
				doneWithCreditSale(EMVPPROCESSTASTTYPE.STOP_BLUETOOTH);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean isIgnoreBackDevicekeyOnCardProcess() {
		return mIsIgnoreBackDevicekeyOnCardProcess;
	}

	public void setIgnoreBackDevicekeyOnCardProcess(boolean mIsIgnoreBackDevicekeyOnCardProcess) {
		this.mIsIgnoreBackDevicekeyOnCardProcess = mIsIgnoreBackDevicekeyOnCardProcess;
	}
	
	/**
	 * Only a controller reporting the WISEPOS_PLUS device type is asked to show its pin pad.
	 */
	public void showPinpad(){
		if(mMSWisepadDeviceController != null && 
				mMSWisepadDeviceController.getDeviceType() == DeviceType.WISEPOS_PLUS){
			mMSWisepadDeviceController.showPinPad();
		}
	}
	public ImageView imgBlueToothStatus;
	public ImageView imgHostConnectionStatus;
	LinearLayout mLINCancel = null ;
	TextView lblAmtMsg = null;
	TextView txtProgMsg = null;
	
	/**
	 * Waits in 500 ms steps before finishing: four steps (2 s) by default, two (1 s) for
	 * STOP_BLUETOOTH, none when no paired reader was found; cancel(true) ends the wait and routes
	 * to onCancelled, which runs the same exit.
	 */
	class EMVProcessTask extends AsyncTask<Void, Integer, Void> {
		
		

		@Override
		protected Void doInBackground(Void... params) {
			int timetaken = 4;			
			if(mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.STOP_BLUETOOTH){
				timetaken = 2;
			}
			if(getWisePadConnectionState() == WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND){
				timetaken = 0 ;
			}
			int count;
			// isCancelled is checked before each step; the interrupt from cancel(true) lands in
			// the empty catch and the loop then stops.
			for (count = 0; !isCancelled() && count < timetaken; count++) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
			return null;
		}

		/**
		 * Cancelled exits return status false, "transaction cancelled" and errNo 0; ONLINE_SUBMIT
		 * keeps the result its caller set before calling doneWithCreditSale.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if(mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.BACK_BUTTON){
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", "transaction cancelled");
				intent.putExtra("errNo", 0);
				setResult(Activity.RESULT_CANCELED, intent);
				MSCardSaleActivity.this.finish();
			}else if(mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.ONLINE_SUBMIT){
				MSCardSaleActivity.this.finish();
			}else if(mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.STOP_BLUETOOTH){
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", "transaction cancelled");
				intent.putExtra("errNo", 0);
				setResult(Activity.RESULT_CANCELED, intent);
				MSCardSaleActivity.this.finish();
			}
			mEMVPPROCESSTASTTYPE = EMVPPROCESSTASTTYPE.NO_TASK;
		}

			/**
			 * Same exits as onPostExecute, reached when a connection-loss callback cancels the
			 * wait.
			 */
			@Override
		protected void onCancelled() {
			if(mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.BACK_BUTTON){
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", "transaction cancelled");
				intent.putExtra("errNo", 0);
				setResult(Activity.RESULT_CANCELED, intent);
				MSCardSaleActivity.this.finish();
			}else if(mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.ONLINE_SUBMIT){
				MSCardSaleActivity.this.finish();
			}else if(mEMVPPROCESSTASTTYPE == EMVPPROCESSTASTTYPE.STOP_BLUETOOTH){
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", "transaction cancelled");
				intent.putExtra("errNo", 0);
				setResult(Activity.RESULT_CANCELED, intent);
				MSCardSaleActivity.this.finish();
			}
			mEMVPPROCESSTASTTYPE = EMVPPROCESSTASTTYPE.NO_TASK;
		}
	}
	
	/**
	 * Receives the host answer; only a CardSaleResponseData is handled, and it is kept for the EMI
	 * terms screen and the EMI exit check.
	 */
	class MSWisepadControllerResponseListenerObserver implements MSWisepadControllerResponseListener{
		@Override
		public void onReponseData(MSDataStore data) {
			if(data instanceof CardSaleResponseData){
				mCardSaleResponseData = (CardSaleResponseData)data;
				if(mCardSaleResponseData.getResponseStatus()){
					// An approved EMI sale waits for the user to accept the terms before
					// returning.
					if(isEmiSale){
						loadEmiTermsConditionsLayout();
					}else{
						Intent intent = new Intent();
						intent.putExtra("status", true);
						intent.putExtra("statusMessage", "transaction approved");
						intent.putExtra("RRNo",mCardSaleResponseData.getRRNO());
						intent.putExtra("AuthCode",mCardSaleResponseData.getAuthCode());
						intent.putExtra("TVR", mCardSaleResponseData.getTVR());
						intent.putExtra("TSI", mCardSaleResponseData.getTSI());
						intent.putExtra("receiptDetail",mCardSaleResponseData.getStrReceiptData());
						if(mIsSignatureRequired)
							intent.putExtra("cardSaleResponseData",mCardSaleResponseData);
						setResult(Activity.RESULT_OK, intent);
						doneWithCreditSale(EMVPPROCESSTASTTYPE.ONLINE_SUBMIT);
					}
				}else{
					// A decline returns the host failure reason as statusMessage and errMsg, and
					// the response's FO39Tag value as errNo.
					Intent intent = new Intent();
					intent.putExtra("status", false);
					intent.putExtra("statusMessage", mCardSaleResponseData.getResponseFailureReason());
					intent.putExtra("errMsg",mCardSaleResponseData.getResponseFailureReason());
					intent.putExtra("errNo",mCardSaleResponseData.getFO39Tag());
					setResult(Activity.RESULT_CANCELED, intent);
					doneWithCreditSale(EMVPPROCESSTASTTYPE.ONLINE_SUBMIT);
				}
			}
		}
	}
	
	
	/**
	 * Reads the remaining sale extras on the main thread after onCreate, then sets the reader
	 * amount and starts the connection; setWisepadAmount must come after mTotaAmount is filled
	 * here.
	 */
	class RequestTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mExtraNote3 = getIntent().getStringExtra("extra3") == null ? "" : getIntent().getStringExtra("extra3");
			if (isSaleWithCash) {
				mSaleCahAmt = getIntent().getStringExtra("cashAmount") == null ? "" : getIntent().getStringExtra("cashAmount");
				mTotaAmount = getIntent().getStringExtra("cashAmount") == null ? "" : getIntent().getStringExtra("cashAmount");
			}else if (isEmiSale) {
				mCardFirstSixDigit = getIntent().getStringExtra("cardFirstSixDigit") == null ? "" : getIntent().getStringExtra("cardFirstSixDigit");
				mEmiRate = getIntent().getStringExtra("emirate") == null ? "" : getIntent().getStringExtra("emirate");
				mEmiAmount = getIntent().getStringExtra("emiamount") == null ? "" : getIntent().getStringExtra("emiamount");
				mEmiPeriod = getIntent().getStringExtra("emiperiod") == null ? "" : getIntent().getStringExtra("emiperiod");
				mEmiBankCode = getIntent().getStringExtra("emibankcode") == null ? "" : getIntent().getStringExtra("emibankcode");
				mAmount = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount");
				mTotaAmount = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount");
			}
			else {
				mAmount = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount");
				mTotaAmount = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount");
			}
			mPhoneNo = getIntent().getStringExtra("mobileNumber") == null ? "" : getIntent().getStringExtra("mobileNumber");
			mReceipt = getIntent().getStringExtra("reciept") == null ? "" : getIntent().getStringExtra("reciept");
			mNotes = getIntent().getStringExtra("notes") == null ? "" : getIntent().getStringExtra("notes");
			mExtraNote1 = getIntent().getStringExtra("extra1") == null ? "" : getIntent().getStringExtra("extra1");
			mExtraNote2 = getIntent().getStringExtra("extra2") == null ? "" : getIntent().getStringExtra("extra2");
			mExtraNote3 = getIntent().getStringExtra("extra3") == null ? "" : getIntent().getStringExtra("extra3");
			mProduction = getIntent().getBooleanExtra("production", false);
			mTXTTopBarTitle = (TextView) findViewById(R.id.topbar_LBL_heading);
			// The title extra replaces the heading set in initViews.
			mTXTTopBarTitle.setText(getIntent().getStringExtra("title"));
			setWisepadAmount();
			mAutoConnect = true;
			initiateWisepadConnection();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			return null;
		}
	}
	
	GATEWAY_ENVIRONMENT gateway_environment = GATEWAY_ENVIRONMENT.LABS;
	NETWORK_SOURCE network_source = NETWORK_SOURCE.SIM;
	/**
	 * Last host response, read by the EMI terms screen and by the EMI check in doneWithCreditSale.
	 */
	public CardSaleResponseData mCardSaleResponseData = null;
}
