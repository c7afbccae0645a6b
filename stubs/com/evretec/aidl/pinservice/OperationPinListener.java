// Stand-in for the listener type of the terminal's PIN service (com.evretec.pinservice) library: what the app
// hands to a PIN input to hear its keys and result.
package com.evretec.aidl.pinservice;

public interface OperationPinListener {
	void onInput(int len, int key);

	void onConfirm(byte[] data, boolean isNonePin);

	void onCancel();

	void onError(int errorCode);
}
