package com.evretec.smartposapi.ped;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.inputmethodservice.KeyboardView;

import com.evretec.exception.PINPADException;
import com.evretec.utils.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PinKeyboardUtil: the on-screen keyboard's digits are encrypted by Ped into their PIN block. */
@RunWith(RobolectricTestRunner.class)
public class PinKeyboardUtilTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private PINPADException result;
	private byte[] pinBlock;

	/** The view's key presses, as the keyboard's own touches would send them. */
	static class Keys extends KeyboardView {
		Keys(Application app) {
			super(app, null);
		}

		void press(int code) {
			getOnKeyboardActionListener().onKey(code, new int[] {code});
		}
	}

	@Test
	public void typedDigitsGiveTheirPinBlock() throws Exception {
		Ped.getInstance().loadTMK((byte) 4, false, PinBlocks.KEY, null);
		Keys view = new Keys(app);
		// a keyboard layout the caller hands in; any with 14 keys or more
		int layout = app.getResources().getIdentifier("password_kbd_qwerty", "xml", "android");
		PinKeyboardUtil keyboard = new PinKeyboardUtil(app, view, layout, new PinKeyBoardListener() {
			public void onInputResult(PINPADException e, byte[] data) {
				result = e;
				pinBlock = data;
			}

			public void onKeyCodeCallback(int keyCode) {
			}
		});
		keyboard.setPinEncryptParams(HexUtil.toByte(PinBlocks.PAN), 4, 0);
		for (char c : "2468".toCharArray()) {
			view.press(c);
		}
		view.press(13);
		assertEquals(PINPADException.PINPAD_CODE_OK[0], result.getErrCode());
		assertArrayEquals(PinBlocks.expected("2468"), pinBlock);
	}
}
