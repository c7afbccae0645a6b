package com.evretec.smartposapi.ped;

import com.evretec.exception.PINPADException;

/**
 * Callbacks of the on-screen PIN keyboard of PinKeyboardUtil.
 */
public interface PinKeyBoardListener {
	/** result: PINPAD_CODE_OK or the error; pinBlock: the PIN block, or the plain PIN with no key set. */
	void onInputResult(PINPADException result, byte[] pinBlock);

	void onKeyCodeCallback(int keyCode);
}
