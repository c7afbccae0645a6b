/*
 * An EditText whose input and hint use the regular typeface from the ApplicationData singleton,
 * set in both the inflation and the code constructor.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.mivanor.wisepad.sdk.data.ApplicationData;

public class CustomSDKEditTextView extends EditText {

    /**
     * Available before the constructor body, since field initializers run right after super.
     */
    ApplicationData applicationData = ApplicationData.getApplicationDataSharedInstance();

	public CustomSDKEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(applicationData.font);
		
	}

	public CustomSDKEditTextView(Context context) {
		super(context);
	    setTypeface(applicationData.font);	
     }
	
}
