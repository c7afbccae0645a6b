/*
 * A non-cancellable progress dialog: a title, a label and a CustomSDKProgressAnimView, laid out
 * full width over a transparent window. The constructors store the title and label text, and
 * onCreate, run by the first show, inflates the layout and applies them. show then starts the
 * animation, setMessage swaps the label text while the dialog is visible, and dismiss and hide
 * stop the animation first.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.R;

public class CustomSDKProgressDlgFullScreen extends Dialog {

	private CustomSDKProgressAnimView mProgressAnim ;
	private TextView mTxttTitle ;

	/**
	 * The title is empty unless a constructor supplies one. The label comes from a string resource
	 * or from the third argument.
	 */
	String mTitle = "",mTitlieProcessing ;

	public CustomSDKProgressDlgFullScreen(Context context) {
		super(context, R.style.StyleCustomProgressDlg_white);
		mTitlieProcessing = context.getResources().getString(R.string.creditsalesignatureactivity_processing_chargeslip) ;

		// A transparent window background leaves only the layout's own drawing visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	public CustomSDKProgressDlgFullScreen(Context context, String strTitle) {
		super(context, R.style.StyleCustomProgressDlg_white);
		this.mTitle = strTitle;
		mTitlieProcessing = context.getResources().getString(R.string.processing) ;
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	public CustomSDKProgressDlgFullScreen(Context context, String strTitle,String strProcessingLbl) {
		super(context, R.style.StyleCustomProgressDlg_white);
		this.mTitle = strTitle;
		mTitlieProcessing = strProcessingLbl ;
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

	}
	/**
	 * The views exist only from here, on the first show; hide and setMessage need that.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ms_dialog_processing);
		this.mProgressAnim = (CustomSDKProgressAnimView) findViewById(R.id.progess_dlg_CPA_processing);
		this.mTxttTitle = (TextView) findViewById(R.id.progess_dlg_TXT_title);
		// The label is looked up here and again in setMessage instead of being kept in a field.
		TextView textView = (TextView) findViewById(R.id.progess_dlg_LBL_processing);
		textView.setText(mTitlieProcessing);
		this.mTxttTitle.setText(mTitle);
		// Neither back nor an outside tap closes it, so the caller has to dismiss it.
		this.setCancelable(false);
		// Spans the screen width, with the height fitted to the content.
		getWindow().setLayout(
				WindowManager.LayoutParams.MATCH_PARENT, 
				WindowManager.LayoutParams.WRAP_CONTENT
				);
	}

	public void setMessage(String message){
		// Overwrites the label set in onCreate with any text, for example a step name, without
		// touching the title.
		TextView textView = (TextView) findViewById(R.id.progess_dlg_LBL_processing);
		textView.setText(message);
	}

	public void show()
	{
		// The first super.show triggers onCreate, which assigns mProgressAnim, so it has to run
		// before startAnimation.
		super.show();
		this.mProgressAnim.startAnimation();
	}

	public void dismiss()
	{
		// This lets dismiss be called before any show, when onCreate has not assigned the view
		// yet.
		if (this.mProgressAnim != null) {
			this.mProgressAnim.stopAnimation();
		}
		super.dismiss();
	}

	public void hide()
	{
		this.mProgressAnim.stopAnimation();
		super.hide();
	}
}
