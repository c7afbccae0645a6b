/*
 * Lets the user pick an EMI plan for a card sale and then runs that sale, passing its outcome back
 * to the calling activity. onCreate reads the card prefix, amount and customer details from the
 * launching intent, and initViews starts getEmiDetails, which shows a progress dialog and asks the
 * shared controller for plans. The nested observer gets the reply, fills the list through
 * EmiAdapter and wires the Next button, which starts MSCardSaleActivity with the chosen plan.
 * onActivityResult either chains the signature screen or finishes with a result built from the
 * sale's reply.
 */
package com.mivanor.wisepad.sdk.view.cardsale;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.customviews.CustomProgressDlgFullScreen;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.EMIData;
import com.mivanor.wisepad.sdk.data.EMITransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;

import java.util.ArrayList;

public class MSEmiListView extends Activity {

    /**
     * Request codes that onActivityResult uses to tell the card sale reply from the signature
     * screen reply.
     */
    private static final int MSWIPEWISEPAD_CARDSALE_SIGNATURE_REQUEST = 4040013;
    private static final int MSWIPEWISEPAD_EMISALE_REQUEST 		= 4040014;

    ListView mEmiListview = null;

    ImageButton mNext = null;

    LinearLayout mLINCancel = null;

    /**
     * These defaults are replaced in onCreate, and getStringExtra gives null when the caller left
     * an extra out.
     */
    String mFirstSixDigits = "";
    String mTotAmount = "";
    String mPhoneNo = "";
    String mReciept = "";
    String mNotes = "";

    /**
     * Plan fields are filled only by a list item click and read only when Next is pressed.
     */
    private String mEmiPeriod;
    private String mEmiBankCode;
    private String mEmiRate;
    private String mEmiAmount;
    private boolean production;

    CustomProgressDlgFullScreen mProgressActivity;

    private boolean mIsSignatureRequired = false;

    /**
     * Holds -1 until a row is clicked; the adapter ticks the row whose position matches, and Next
     * refuses to go on while it is still -1.
     */
    int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ms_emi_options_view);

        // Stretches the window to full width and height, whatever size the theme would give it.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        RelativeLayout RELTitleBar = (RelativeLayout) findViewById(R.id.top_bar_REL_content);
        RELTitleBar.setBackgroundColor(getResources().getColor(R.color.topbar_sdk_background));

        TextView	LBLheading = (TextView) findViewById(R.id.topbar_LBL_heading);
        LBLheading.setText("emi sale");

        // The "emiAmount" extra becomes the total amount, which is sent both to the plan lookup
        // and to the card sale as "amount".
        mIsSignatureRequired = getIntent().getBooleanExtra("isSignatureRequired", false);
        mFirstSixDigits = getIntent().getStringExtra("cardFirstSixDigit");
        mTotAmount = getIntent().getStringExtra("emiAmount");
        mPhoneNo = getIntent().getStringExtra("mobileNumber");
        mReciept = getIntent().getStringExtra("reciept");
        mNotes = getIntent().getStringExtra("notes");
        production = getIntent().getBooleanExtra("production", false);

        // initViews must run after setContentView and after the extras are read, since it looks up
        // the views and starts the fetch that uses mFirstSixDigits and mTotAmount.
        initViews();
    }

    private void initViews() {
        mEmiListview = (ListView) findViewById(R.id.emisale_list_emi_selection);
        mNext = (ImageButton)	 findViewById(R.id.emisale_BTN_emi_selection_next);

        mLINCancel =    (LinearLayout) findViewById(R.id.topbar_LNR_topbar_cancel);
        // Cancel finishes at once with RESULT_CANCELED, status false, errNo 0 and the canceled
        // message as both statusMessage and errMsg.
        mLINCancel.setVisibility(View.VISIBLE);
        mLINCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.putExtra("status", false);
                mIntent.putExtra("statusMessage", getString(R.string.transaction_canceled));
                mIntent.putExtra("errMsg", getString(R.string.transaction_canceled));
                mIntent.putExtra("errNo", 0);
                setResult(RESULT_CANCELED, mIntent);
                finish();
            }
        });
        // The fetch starts only after mEmiListview and mNext are assigned, because the response
        // observer sets the adapter and the click listener on them.
        getEmiDetails();
    }

    public void getEmiDetails(){
        try {
            // Kept in a field so the response observer can dismiss it once the plans or an error
            // arrive.
            mProgressActivity = new CustomProgressDlgFullScreen(MSEmiListView.this,"");

            mProgressActivity.show();

            // Uses the shared controller for the environment stored in preferences, over the SIM
            // network source.
            MSWisepadController  mMSWisepadController = MSWisepadController.getSharedMSWisepadController(MSEmiListView.this, AppPrefrences.getARRKITEnvironment(),
                    MSWisepadController.NETWORK_SOURCE.SIM, null);

            // The reply comes to MSWisepadControllerResponseListenerObserver.onReponseData, keyed
            // on the stored reference id and session token plus the card prefix and amount.
            mMSWisepadController.getEMISaleTrxDetails(AppPrefrences.getReferenceId(), AppPrefrences.getSessionToken(),
                    mFirstSixDigits , mTotAmount, new MSWisepadControllerResponseListenerObserver());

        } catch (Exception e) {
            // Any exception raised while setting up or sending the request ends here, and the
            // activity stays open showing this message.
            Constants.showDialog(MSEmiListView.this, "", "data decryption error");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back works like the Cancel button, with the same result code and messages but no errNo
        // extra.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent mIntent = new Intent();
            mIntent.putExtra("status", false);
            mIntent.putExtra("statusMessage", getString(R.string.transaction_canceled));
            mIntent.putExtra("errMsg", getString(R.string.transaction_canceled));

            setResult(RESULT_CANCELED, mIntent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reply from MSCardSaleActivity started by the Next button; status and statusMessage are
        // read before the result code is checked, so both branches can use them.
        if(requestCode == MSWIPEWISEPAD_EMISALE_REQUEST) {
            boolean trxStatus = data.getBooleanExtra("status", false);
            String statusMessage = data.getStringExtra("statusMessage");

            if(resultCode == RESULT_OK) {

                // When a signature is needed, the sale's cardSaleResponseData goes to the
                // signature screen, and this activity finishes only when that screen answers.
                if(mIsSignatureRequired){

                    //Lets show signature screen here.
                    Intent i = new Intent(MSEmiListView.this, MSCardSaleSignatureActivity.class);
                    i.putExtra("Title", "emi sale");
                    i.putExtra("cardSaleResponseData", data.getSerializableExtra("cardSaleResponseData"));
                    startActivityForResult(i, MSWIPEWISEPAD_CARDSALE_SIGNATURE_REQUEST);

                }else{
                    // Without a signature step, the receipt fields RRNo, AuthCode, TVR, TSI and
                    // receiptDetail are copied into a fresh result along with the status and the
                    // title.
                    String transactionID = data.getExtras().getString("RRNo");
                    String approvalNumber = data.getExtras().getString("AuthCode");
                    String tvr = data.getExtras().getString("TVR");
                    String tsi = data.getExtras().getString("TSI");
                    String receiptDetail = data.getExtras().getString("receiptDetail");

                    Intent mIntent = new Intent();
                    mIntent.putExtra("status",trxStatus);
                    mIntent.putExtra("statusMessage",statusMessage);
                    mIntent.putExtra("Title","emi sale");
                    mIntent.putExtra("RRNo",transactionID);
                    mIntent.putExtra("AuthCode",approvalNumber);
                    mIntent.putExtra("TVR",tvr);
                    mIntent.putExtra("TSI",tsi);
                    mIntent.putExtra("receiptDetail",receiptDetail);

                    setResult(RESULT_OK, mIntent);
                    finish();
                }
            }
            else {

                Intent mIntent = new Intent();
                mIntent.putExtra("status",trxStatus);
                mIntent.putExtra("statusMessage",statusMessage);
                mIntent.putExtra("errMsg" ,data.getExtras().getString("errMsg"));
                mIntent.putExtra("errNo" ,data.getExtras().getString("errNo"));

                // On a failed or canceled sale the card sale's own result code and data are passed
                // back to the caller as they are.
                setResult(resultCode, data);
                finish();
            }
        }
        else if(requestCode == MSWIPEWISEPAD_CARDSALE_SIGNATURE_REQUEST){

            // Whatever the signature screen returns, its code and data become this activity's
            // result.
            if(resultCode == RESULT_OK){
                setResult(resultCode, data);
                finish();
            }
            else{
                setResult(resultCode, data);
                finish();
            }
        }
    }

    /**
     * Renders EMIData entries as rows; getItem and getItemId give no real values, so the item
     * click handler reads plans from the list itself.
     */
    public class EmiAdapter extends BaseAdapter{
        Context context;

        ArrayList<EMIData> listData = null;

        public EmiAdapter(Context ctxt, ArrayList<EMIData> aListData){
            listData = aListData;
            context  = ctxt;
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
        public View getView(int position, View convertView, ViewGroup parent) {

            if(convertView == null){
                // Inflates a row only when the ListView has no recycled view to offer.
                convertView = LayoutInflater.from(context).inflate(R.layout.ms_emi_list_row, null);
            }

            EMIData data = listData.get(position);

            TextView txtMonth = (TextView) convertView.findViewById(R.id.emi_list_txt_month);
            TextView txtInstalment= (TextView) convertView.findViewById(R.id.emi_list_txt_monthly_installment);
            TextView txtEMIRate= (TextView) convertView.findViewById(R.id.emi_list_txt_rate);
            TextView txtCashBackAmt= (TextView) convertView.findViewById(R.id.emi_list_txt_cashbackamt);
            TextView txtCashBackRate= (TextView) convertView.findViewById(R.id.emi_list_txt_cashbackrate);
            CheckBox chkBoxSelection = (CheckBox) convertView.findViewById(R.id.emi_list_checkbox);

            // The tick is set again on every bind, so a recycled row never keeps a tick from
            // another position; after clicking row 2 and notifyDataSetChanged, only row 2 is
            // ticked.
            if(selectedPosition == position){
                chkBoxSelection.setChecked(true);
            }
            else{
                chkBoxSelection.setChecked(false);
            }


            // A null entry returns the row without filling its texts.
            if(listData.get(position) == null)
                return convertView;

            // Example: emiTenure "6" shows "6 months", and emiRate "12" shows "12 %"; amounts are
            // prefixed with ApplicationData.mCurrency and a space.
            txtMonth.setText(data.emiTenure +" months");
            txtEMIRate.setText(data.emiRate+" %");
            txtInstalment.setText(ApplicationData.mCurrency+" "+data.emiAmt);
            txtCashBackRate.setText(data.cashBackRate+" %");
            txtCashBackAmt.setText(ApplicationData.mCurrency+" "+data.cashBackAmt);

            return convertView;
        }

    }

    /**
     * Handles the plan lookup reply and wires the list and the Next button only after the data is
     * there.
     */
    class MSWisepadControllerResponseListenerObserver implements MSWisepadControllerResponseListener {

        @Override
        public void onReponseData(MSDataStore msDataStore) {


            // The progress dialog is dismissed first, whatever kind of reply arrives.
            if(mProgressActivity != null){
                mProgressActivity.dismiss();
            }

            // Replies of any other MSDataStore type only dismiss the progress dialog and change
            // nothing else.
            if(msDataStore instanceof EMITransactionDetailsResponseData){
                final EMITransactionDetailsResponseData emiTransactionDetailsResponseData = (EMITransactionDetailsResponseData)msDataStore;
                if(emiTransactionDetailsResponseData.getResponseStatus()){

                    final ArrayList<EMIData> arrayList = emiTransactionDetailsResponseData.getEmiTxtArrayListData();

                    final EmiAdapter emiAdapter = new EmiAdapter(MSEmiListView.this, arrayList );

                    mEmiListview.setAdapter(emiAdapter);

                    mEmiListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Stores the clicked position and copies that plan's tenure, bank
                            // code, rate and amount; notifyDataSetChanged redraws the rows so the
                            // ticks follow the new selection.
                            selectedPosition = position;
                            mEmiPeriod = arrayList.get(position).emiTenure;
                            mEmiBankCode = arrayList.get(position).emiBankCode;
                            mEmiRate = arrayList.get(position).emiRate;
                            mEmiAmount = arrayList.get(position).emiAmt;

                            emiAdapter.notifyDataSetChanged();
                        }
                    });

                    // Next gets its listener only after a successful lookup, so clicks on it
                    // before that do nothing.
                    mNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // A selection is required before a sale can start.
                            if(selectedPosition == -1){
                                Constants.showDialog(MSEmiListView.this, "pay", "please select an option");
                            }
                            else{

                                // The title comes from the launching intent, and a missing or
                                // empty title falls back to "emi sale".
                                String title = getIntent().getStringExtra("title");

                                Intent i = new Intent(MSEmiListView.this,  MSCardSaleActivity.class);
                                i.putExtra("isEmiSale", true);
                                i.putExtra("cardFirstSixDigit", mFirstSixDigits);
                                i.putExtra("amount", mTotAmount);
                                i.putExtra("mobileNumber", mPhoneNo);
                                i.putExtra("reciept", mReciept);
                                i.putExtra("notes", mNotes);
                                i.putExtra("production", production);

                                if(title == null || title.length() <= 0){
                                    i.putExtra("title", "emi sale");
                                }
                                else{
                                    i.putExtra("title", title);
                                }

                                // Passes the chosen plan so the card sale runs as an EMI sale for
                                // that tenure and bank.
                                i.putExtra("emirate", mEmiRate);
                                i.putExtra("emiamount", mEmiAmount);
                                i.putExtra("emiperiod", mEmiPeriod);
                                i.putExtra("emibankcode", mEmiBankCode);
                                // Reads the flag from the launching intent again, so it is the
                                // same value held in mIsSignatureRequired.
                                i.putExtra("isSignatureRequired", getIntent().getBooleanExtra("isSignatureRequired", false));


                                // The sale's reply comes back to onActivityResult under
                                // MSWIPEWISEPAD_EMISALE_REQUEST.
                                startActivityForResult(i, MSWIPEWISEPAD_EMISALE_REQUEST);
                            }
                        }
                    });

                }
                else{
                    // On a failed lookup the reason is shown in an info dialog, and its OK button
                    // ends the activity.
                    final Dialog dialog = Constants.showDialog(MSEmiListView.this, "",
                            emiTransactionDetailsResponseData.getResponseFailureReason(),  Constants.CUSTOM_DLG_TYPE.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);

                    RelativeLayout mbtnOK = (RelativeLayout) dialog.findViewById(R.id.customdlg_sdk_RLT_yes);
                    mbtnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dialog.dismiss();
                            Intent mIntent = new Intent();
                            mIntent.putExtra("status", false);
                            // The failure reason becomes both statusMessage and errMsg, with
                            // status false and RESULT_CANCELED.
                            mIntent.putExtra("statusMessage", emiTransactionDetailsResponseData.getResponseFailureReason());
                            mIntent.putExtra("errMsg", emiTransactionDetailsResponseData.getResponseFailureReason());
                            setResult(RESULT_CANCELED, mIntent);
                            finish();

                        }
                    });
                    // The dialog is shown only after its OK button has been wired.
                    dialog.show();
                }
            }
        }
    }
}
