/*
 * A TextView in the light typeface from the ApplicationData singleton, set both when inflated from
 * XML and when built in code.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.ApplicationData;

public class CustomSDKTextViewLight extends TextView {

    /**
     * Field initializers run before the constructor body, so this is ready for the typeface call.
     */
    ApplicationData applicationData = ApplicationData.getApplicationDataSharedInstance();

	public CustomSDKTextViewLight(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(applicationData.fontLight);
	}

	public CustomSDKTextViewLight(Context context) {
		super(context);
	    setTypeface(applicationData.fontLight);
    }

}
