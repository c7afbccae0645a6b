/*
 * A non-cancellable progress dialog: a title, a text label and an animated indicator, laid out
 * full width over a transparent window. The constructors only choose the title and label strings.
 * onCreate, which the first show triggers, inflates the views and applies those strings, and show
 * then starts the animation. While the dialog is up, setProgress rewrites the label with a
 * percentage. dismiss and hide stop the animation before the window goes away.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.R;

public class CustomProgressDlgFullScreen extends Dialog {

	private TextView mTxtProcessing ;
	private CustomProgressAnimView mProgressAnim ;
	private TextView mTxttTitle ;

	/**
	 * The title stays empty with the one-argument constructor. The label comes from a resource or
	 * from the caller, and both reach the views only in onCreate.
	 */
	String mTitle = "",mTitlieProcessing ;

	public CustomProgressDlgFullScreen(Context context) {
		super(context, R.style.StyleCustomProgressDlg_white);
		mTitlieProcessing = context.getResources().getString(R.string.creditsalesignatureactivity_processing_chargeslip) ;

		// Clearing the window background leaves only the inflated layout visible, not the style's
		// backdrop.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	public CustomProgressDlgFullScreen(Context context, String strTitle) {
		super(context, R.style.StyleCustomProgressDlg_white);
		this.mTitle = strTitle;
		mTitlieProcessing = context.getResources().getString(R.string.processing) ;
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	public CustomProgressDlgFullScreen(Context context, String strTitle,String strProcessingLbl) {
		super(context, R.style.StyleCustomProgressDlg_white);
		this.mTitle = strTitle;
		mTitlieProcessing = strProcessingLbl ;
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

	}
	/**
	 * The views exist only from here, on the first show; setProgress and hide rely on them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ms_dialog_processings);
		this.mProgressAnim = (CustomProgressAnimView) findViewById(R.id.progess_dlg_CPA_processing);
		this.mTxttTitle = (TextView) findViewById(R.id.progess_dlg_TXT_title);
		this.mTxtProcessing = (TextView) findViewById(R.id.progess_dlg_LBL_processing);
		this.mTxtProcessing.setText(mTitlieProcessing);
		this.mTxttTitle.setText(mTitle);
		// The user cannot cancel it with the back key or an outside tap; the owner has to call
		// dismiss or hide.
		this.setCancelable(false);
		// Full screen width, with the height shrinking to the layout's content.
		getWindow().setLayout(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT
		);
	}

	public void setProgress(int percent)
	{
		// Replaces the label set in onCreate; for 42 it shows processing (42%). The value is not
		// clamped, so 150 would show as 150%.
		this.mTxtProcessing.setText("processing (" + percent + "%)");
	}

	public void show()
	{
		// super.show runs onCreate on the first call, and that assigns mProgressAnim, so it has to
		// come before startAnimation.
		super.show();
		this.mProgressAnim.startAnimation();
	}

	public void dismiss()
	{
		// The check lets dismiss run on a dialog that was never shown and so never reached
		// onCreate.
		if (this.mProgressAnim != null)
			this.mProgressAnim.stopAnimation();
		super.dismiss();
	}

	public void hide()
	{
		this.mProgressAnim.stopAnimation();
		super.hide();
	}
}
