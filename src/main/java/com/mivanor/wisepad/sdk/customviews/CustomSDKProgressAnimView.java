package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The progress animation of the SDK's own processing dialog.
 */
public class CustomSDKProgressAnimView extends CustomProgressAnimView {

	public CustomSDKProgressAnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
