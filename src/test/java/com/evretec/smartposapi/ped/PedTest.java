package com.evretec.smartposapi.ped;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.evretec.aidl.pinservice.OperationPinListener;
import com.evretec.aidlserver.PinService;
import com.evretec.utils.EncryptUtil;
import com.evretec.utils.StringUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Ped: keys, MAC, encryption and random on the co-processor stand-in; PIN entry through the bound PIN service. */
@RunWith(RobolectricTestRunner.class)
public class PedTest {
	private final Ped ped = Ped.getInstance();
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private byte[] pinBlock;
	private PinService service;

	private final OperationPinListener listener = new OperationPinListener() {
		public void onInput(int len, int key) {
			events.add("input " + len);
		}

		public void onConfirm(byte[] data, boolean isNonePin) {
			events.add("confirm");
			pinBlock = data;
		}

		public void onCancel() {
			events.add("cancel");
		}

		public void onError(int errorCode) {
			events.add("error " + errorCode);
		}
	};

	@Before
	public void setUp() throws Exception {
		// the host's part: the system binds Ped's intent to the PIN service
		service = Robolectric.setupService(PinService.class);
		Intent intent = new Intent(Ped.ACTION).setPackage("com.evretec.pinservice");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.evretec.pinservice", Ped.ACTION), service.onBind(intent));
		assertTrue(ped.loadTMK((byte) 1, false, PinBlocks.KEY, StringUtil.byte2HexStr(ped.calculateKeyCheckValue(PinBlocks.KEY)).substring(0, 8)));
	}

	private void startPinInput() throws Exception {
		Bundle param = new Bundle();
		param.putBoolean("isOnline", true);
		param.putString("pan", PinBlocks.PAN);
		ped.startPinInput(app, 1, param, listener);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void onlinePinIsTheBlockOfTheDigitsEnteredOnThePinService() throws Exception {
		startPinInput();
		assertTrue(service.keypad.enter("1234"));
		assertArrayEquals(PinBlocks.expected("1234"), pinBlock);
		assertEquals("[input 1, input 2, input 3, input 4, input 4, confirm]", events.toString());
	}

	@Test
	public void cancelEndsTheInputAndNeedsTheBoundService() throws Exception {
		startPinInput();
		assertTrue(ped.cancelPinRequest());
		assertEquals("[cancel]", events.toString());
		// unbound once the input ended
		assertFalse(ped.cancelPinRequest());
	}

	@Test
	public void loadedKeyAnswersItsCheckValue() throws Exception {
		byte[] kcv = ped.calculateKeyCheckValue(PinBlocks.KEY);
		assertArrayEquals(kcv, ped.calculateWKeyKCV((byte) 1, (byte) 0));
		assertTrue(ped.isKeyExist(0, 1));
		assertFalse(ped.isKeyExist(0, 9));
		assertFalse(ped.loadTMK((byte) 1, false, PinBlocks.KEY, "00000000"));
		// key index outside 1..100: refused before the co-processor is asked
		assertFalse(ped.loadTMK((byte) 0, false, PinBlocks.KEY, null));
	}

	@Test
	public void macAndEncryptionUseTheLoadedKey() throws Exception {
		byte[] data = "0123456789ABCDEF".getBytes();
		byte[] key = StringUtil.hexStr2Bytes(PinBlocks.KEY + PinBlocks.KEY.substring(0, 16));
		Cipher cbc = Cipher.getInstance("DESede/CBC/NoPadding");
		cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
		byte[] cipher = cbc.doFinal(data);
		MACResult mac = ped.calculateMAC((byte) 1, (byte) 0, StringUtil.byte2HexStr(data), null, (byte) 0);
		assertEquals(StringUtil.byte2HexStr(cipher).substring(16), mac.getMAC());
		byte[] ecb = ped.DESComputation((byte) 0, (byte) 1, (byte) 1, Ped.DES_ALGORITHM_MODE_ENCRYPT, data);
		assertArrayEquals(EncryptUtil.TDES_DOUBLE(data, StringUtil.hexStr2Bytes(PinBlocks.KEY)), ecb);
	}

	@Test
	public void randomHasTheLengthAsked() throws Exception {
		byte[] a = ped.getRandom(8), b = ped.getRandom(8);
		assertEquals(8, a.length);
		assertFalse(java.util.Arrays.equals(a, b));
	}
}
