package com.mivanor.wisepad.sdk.listeners;

import com.mivanor.wisepad.sdk.data.MSDataStore;

/**
 * Receives every result of an MSWisepadController job, on the main thread.
 */
public interface MSWisepadControllerResponseListener {
	void onReponseData(MSDataStore aMSDataStore);
}
