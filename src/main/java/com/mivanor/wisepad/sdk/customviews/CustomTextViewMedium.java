/*
 * A TextView in the medium-weight typeface from the ApplicationData singleton, set in both
 * constructors for XML inflation and for creation in code.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.ApplicationData;

public class CustomTextViewMedium extends TextView {


    /**
     * Ready before each constructor body, since field initializers run right after the super call.
     */
    ApplicationData applicationData = ApplicationData.getApplicationDataSharedInstance();

	public CustomTextViewMedium(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(applicationData.fontMedium);
	}

	public CustomTextViewMedium(Context context) {
		super(context);
	    setTypeface(applicationData.fontMedium);
    }
}
