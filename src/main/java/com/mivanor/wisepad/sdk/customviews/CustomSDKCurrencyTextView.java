/*
 * A TextView for the currency label in the regular shared typeface.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.ApplicationData;

public class CustomSDKCurrencyTextView extends TextView {

    ApplicationData applicationData = ApplicationData.getApplicationDataSharedInstance();

	public CustomSDKCurrencyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Runs after super, so it replaces any text given in the layout XML; a currency of INR
		// would show as inr. The code constructor sets no text.
		setText(ApplicationData.mCurrency.toLowerCase());
		setTypeface(applicationData.font);
	}

	public CustomSDKCurrencyTextView(Context context) {
		super(context);
	    setTypeface(applicationData.font);	
     }
}
