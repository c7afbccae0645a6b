// Stand-in for the listener type of the terminal's PIN-pad service (com.evretec.pinpadservice) library: what the app
// hands to a PIN input to hear its keys and result.
package com.evretec.aidl.pinpadservice;

public interface OperationPinListener {
	void onInput(int len, int key);

	void onConfirm(byte[] data, boolean isNonePin);

	void onCancel();

	void onError(int errorCode);
}
