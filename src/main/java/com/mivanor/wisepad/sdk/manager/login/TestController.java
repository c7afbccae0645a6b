/*
 * Builds a fixed failure result (status false, reason "test", code "123456789") and delivers it to
 * the listener on the main thread after 5000 ms, without making any network request.
 */
package com.mivanor.wisepad.sdk.manager.login;

import android.content.Context;
import android.os.Handler;

import com.mivanor.sdk.network.NetworkWebSocketManager;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

public class TestController extends NetworkWebSocketManager {
	private MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener = null;
	private Context mContext = null;

	public TestController(Context context,
			MSWisepadControllerResponseListener mMswipeWisepadControllerResponseListener) {
		super(context);
		this.mContext = context;
		this.mMswipeWisepadControllerResponseListener = mMswipeWisepadControllerResponseListener;
	}

	public void test() throws Exception
	{
		Handler handler = new Handler(mContext.getMainLooper());
		final LoginResponseData loginResponseData = new LoginResponseData();

		loginResponseData.setResponseStatus(false);
		loginResponseData.setResponseFailureReason("test");
		loginResponseData.setErrorCode("123456789");

		// postDelayed returns at once. The listener is checked only at delivery time, so a null
		// listener just drops the result.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (mMswipeWisepadControllerResponseListener != null)
					mMswipeWisepadControllerResponseListener.onReponseData(loginResponseData);
			}
		}, 5000);
	}
}
