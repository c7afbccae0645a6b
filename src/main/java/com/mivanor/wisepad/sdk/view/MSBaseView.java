package com.mivanor.wisepad.sdk.view;

import android.app.Activity;

/**
 * Base of the SDK's receipt screens.
 */
public class MSBaseView extends Activity {

	public boolean mDrawerRequired = true;
	public boolean mIsIgnoreNotificaitonClickActions = false;
}
