package com.evretec.smartposapi.ped;

/**
 * Callbacks of a touch PIN pad input started by SafetyPed.
 */
public interface OperationPedListener {
	/** A key went down: len digits are entered; key is '*' for a digit, 8 delete, 13 enter, 24 cancel. */
	void onInput(int len, int key);

	/** data: the PIN block (or the plain PIN); ksn: what the pad gives beside the block; isNonePin: no digit entered. */
	void onConfirm(byte[] data, String ksn, boolean isNonePin);

	void onError(int errorCode);

	void onCancel();
}
