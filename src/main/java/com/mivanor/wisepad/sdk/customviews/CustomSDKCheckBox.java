/*
 * A CheckBox whose label uses the regular typeface from the ApplicationData singleton, set in both
 * the inflation constructor and the code constructor.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.mivanor.wisepad.sdk.data.ApplicationData;

public class CustomSDKCheckBox extends CheckBox{

    /**
     * Set between the super call and the constructor body, so it is ready for setTypeface.
     */
    ApplicationData applicationData = ApplicationData.getApplicationDataSharedInstance();

	public CustomSDKCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(applicationData.font);
	}

	public CustomSDKCheckBox(Context context) {
		super(context);
		 setTypeface(applicationData.font);
		 
	 }

}
