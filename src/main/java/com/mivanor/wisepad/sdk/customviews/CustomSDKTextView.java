/*
 * A TextView that uses the light typeface from the ApplicationData singleton, set in both
 * constructors, the one used by layout inflation and the one used in code.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.ApplicationData;

public class CustomSDKTextView extends TextView {
	
    /**
     * Initialised after super and before each constructor body, so setTypeface reads a set field.
     */
    ApplicationData applicationData = ApplicationData.getApplicationDataSharedInstance();
	public CustomSDKTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(applicationData.fontLight);
	}

	public CustomSDKTextView(Context context) {
		super(context);
	    setTypeface(applicationData.fontLight);
    }

}
