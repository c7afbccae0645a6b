/*
 * A TextView that sets the shared bold typeface from the ApplicationData singleton in both
 * constructors, so inflated and code-built instances look alike.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.ApplicationData;

public class CustomSDKBoldTextView extends TextView{

    /**
     * Field initializers run after super returns and before the constructor body, so this is set
     * before setTypeface reads it.
     */
    ApplicationData applicationData = ApplicationData.getApplicationDataSharedInstance();

	public CustomSDKBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(applicationData.fontBold);
	}

	public CustomSDKBoldTextView(Context context) {
		super(context);
	    setTypeface(applicationData.fontBold);	
     }
}
