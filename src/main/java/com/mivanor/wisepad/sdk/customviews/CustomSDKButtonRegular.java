/*
 * A Button that sets the same shared regular typeface from ApplicationData as CustomSDKButton, in
 * both the inflation constructor and the code constructor.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.mivanor.wisepad.sdk.data.ApplicationData;

public class CustomSDKButtonRegular extends Button{

    /**
     * Assigned before each constructor body runs, which the setTypeface calls depend on.
     */
    ApplicationData applicationData = ApplicationData.getApplicationDataSharedInstance();

	public CustomSDKButtonRegular(Context context, AttributeSet attrs) {
		super(context, attrs);

		setTypeface(applicationData.font);
	}

	public CustomSDKButtonRegular(Context context) {
		super(context);
	    setTypeface(applicationData.font);
    }
}
