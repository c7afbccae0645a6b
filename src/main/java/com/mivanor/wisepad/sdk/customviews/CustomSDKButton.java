/*
 * A Button that sets the regular typeface held by the ApplicationData singleton in both
 * constructors, whether inflated from layout XML or created in code.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.mivanor.wisepad.sdk.data.ApplicationData;

public class CustomSDKButton extends Button {

    /**
     * Initialised after the super call and before the constructor body, so the typeface lookup
     * below already sees it.
     */
    ApplicationData applicationData = ApplicationData.getApplicationDataSharedInstance();

	public CustomSDKButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(applicationData.font);
		
	}

	public CustomSDKButton(Context context) {
		super(context);
	    setTypeface(applicationData.font);
    }

}
