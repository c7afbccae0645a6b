/*
 * A TextView in the regular typeface from the ApplicationData singleton, set in both the inflation
 * constructor and the code constructor so every instance matches.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.ApplicationData;

public class CustomSDKTextViewRegular extends TextView {
	

    /**
     * Set after super returns and before the constructor body, so setTypeface reads it.
     */
    ApplicationData applicationData = ApplicationData.getApplicationDataSharedInstance();

	public CustomSDKTextViewRegular(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(applicationData.font);
	}

	public CustomSDKTextViewRegular(Context context) {
		super(context);
	    setTypeface(applicationData.font);
	     
	 }

}
