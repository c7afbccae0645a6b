/*
 * Runs SafetyPed on a terminal declared touch-capable through the hardware info TOUCHSCREEN=1.
 * setUp registers a SoSDKManager as SoSDKService, loads PinBlocks.KEY at index 3, and lays out ten
 * digit keys in a row with enter and cancel below. Tests touch keys through the PinPadHandler that
 * CoProcessor returns for 0x1A. They collect the listener's results in a bounded queue, polled
 * with a 5 second limit. While input runs, the SDK's touch-panel flag must be set, and it must
 * clear after confirm.
 */
package com.evretec.smartposapi.ped;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.evretec.SoSDKManager;
import com.evretec.exception.PINPADException;
import com.evretec.smartposapi.terminal.TerminalManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import coprocessor.CoProcessor;
import coprocessor.PinPadHandler;

/** SafetyPed and TouchPedAsynTask: PIN entry on the co-processor's touch PIN pad over the serial layer. */
@RunWith(RobolectricTestRunner.class)
public class SafetyPedTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SoSDKManager sdk = new SoSDKManager(null);
	private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);
	/**
	 * Written by onInput and read by the test's polling loop, so it is volatile to make each new
	 * length visible across threads.
	 */
	private volatile int entered;
	private SafetyPed ped;

	private final OperationPedListener listener = new OperationPedListener() {
		public void onInput(int len, int key) {
			entered = len;
		}

		public void onConfirm(byte[] data, String ksn, boolean isNonePin) {
			results.add(data);
		}

		public void onError(int errorCode) {
			results.add(errorCode);
		}

		public void onCancel() {
			results.add("cancel");
		}
	};

	@Before
	public void setUp() throws Exception {
		// the host's part: the system registers its SoSDKService
		shadowOf(app).setSystemService("SoSDKService", sdk);
		assertTrue(TerminalManager.getInstance().setHardwareInfo("TOUCHSCREEN=1".getBytes()));
		Ped.getInstance().loadTMK((byte) 3, false, PinBlocks.KEY, null);
		ped = SafetyPed.getInstance(app);
		List<KeyCoorInfo> keys = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			// Key i spans x from 10i to 10i+9 and y from 0 to 9; for example, key3 covers 30 to
			// 39. Enter and cancel share the row below.
			keys.add(new KeyCoorInfo("key" + i, i * 10, 0, i * 10 + 9, 9, 0));
		}
		keys.add(new KeyCoorInfo("enter", 0, 10, 49, 19, 1));
		keys.add(new KeyCoorInfo("cancel", 50, 10, 99, 19, 2));
		Map<String, String> layout = ped.initPed(null, keys);
		// each number key shows a digit of its own
		assertEquals(10, new HashSet<>(layout.values()).size());
		assertTrue(ped.isSupported());
	}

	@After
	public void tearDown() {
		// Ending input after each test stops a running entry from carrying over into the next
		// test.
		ped.endInputPin();
	}

	private Bundle pinParam(int keyIndex) {
		Bundle param = new Bundle();
		param.putInt("keyIndex", keyIndex);
		param.putString("pan", PinBlocks.PAN);
		return param;
	}

	@Test
	public void touchedDigitsGiveTheirPinBlock() throws Exception {
		ped.startPinInput(pinParam(3), listener);
		assertTrue(sdk.getK21UsingTPState());
		PinPadHandler pad = CoProcessor.handler(0x1A);
		pad.touch.touch("5678");
		// Enter is touched only after four digits were counted, so the confirm covers the whole
		// PIN.
		while (entered < 4) {
			Thread.sleep(5);
		}
		pad.touch.touch("E");
		assertArrayEquals(PinBlocks.expected("5678"), (byte[]) results.poll(5, TimeUnit.SECONDS));
		// The touch-panel flag must drop once the confirm ends the input.
		assertFalse(sdk.getK21UsingTPState());
	}

	@Test
	public void cancelOnThePadIsReported() throws Exception {
		ped.startPinInput(pinParam(3), listener);
		((PinPadHandler) CoProcessor.handler(0x1A)).touch.touch("C");
		assertEquals("cancel", results.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void keyIndexOutsideOneToHundredIsRefused() throws Exception {
		try {
			// 101 is one past the accepted range of 1 to 100, so startPinInput throws before any
			// input starts.
			ped.startPinInput(pinParam(101), listener);
			fail();
		} catch (PINPADException e) {
			assertEquals(PINPADException.PINPAD_CODE_ERR_KEYIDX_INVALID[0], e.getErrCode());
		}
	}
}
