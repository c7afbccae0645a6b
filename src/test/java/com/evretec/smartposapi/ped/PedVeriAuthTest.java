/*
 * Exercises PedVeriAuth against a PinPadService whose pin pad is handed out by a SoSDKManager
 * registered as the SoSDKService system service. PinBlocks.KEY is loaded at index 2 before each
 * test. waitForPinBlock blocks, so the helper runs it in a FutureTask on its own thread and
 * returns only once the keypad is waiting, letting the test type digits and read the return code
 * from the task. The codes asserted are 0 for success, -4 for timeout, -1 before open, -3 for open
 * with 1, and -2 when no SoSDKService is registered.
 */
package com.evretec.smartposapi.ped;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.evretec.SoSDKManager;
import com.evretec.aidlserver.PinPadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;

/** PedVeriAuth: PIN entry on the PIN-pad service that the SoSDKService system service hands out. */
@RunWith(RobolectricTestRunner.class)
public class PedVeriAuthTest {
	private final PedVeriAuth ped = PedVeriAuth.getInstance();
	private final Application app = RuntimeEnvironment.getApplication();
	private final PinPadService service = new PinPadService();

	@Before
	public void setUp() throws Exception {
		// the host's part: the system registers its SoSDKService
		shadowOf(app).setSystemService("SoSDKService", new SoSDKManager(service.pinPad));
		Ped.getInstance().loadTMK((byte) 2, false, PinBlocks.KEY, null);
	}

	@After
	public void tearDown() {
		// Closing after each test means refusedUntilOpened finds the device not open.
		ped.close();
	}

	private FutureTask<Integer> waitForPinBlock(int timeoutMs, byte[] out) throws Exception {
		final Bundle param = new Bundle();
		param.putInt("keyID", 2);
		param.putString("pan", PinBlocks.PAN);
		FutureTask<Integer> task = new FutureTask<>(() -> ped.waitForPinBlock(param, timeoutMs, false, false, out));
		new Thread(task).start();
		// The helper polls every 5 ms and returns only when the keypad reports waiting, so the
		// digits the test enters afterwards go to this request.
		while (!service.keypad.isWaiting()) {
			Thread.sleep(5);
		}
		return task;
	}

	@Test
	public void onlinePinIsTheBlockOfTheDigitsEnteredOnThePinPad() throws Exception {
		assertEquals(0, ped.open(app, 0));
		byte[] out = new byte[8];
		FutureTask<Integer> task = waitForPinBlock(30000, out);
		service.keypad.enter("4321");
		assertEquals(0, (int) task.get());
		assertArrayEquals(PinBlocks.expected("4321"), out);
	}

	@Test
	public void inputWithoutDigitsTimesOut() throws Exception {
		assertEquals(0, ped.open(app, 0));
		// No digits are entered, so the 100 ms limit expires and the task's result is -4.
		assertEquals(-4, (int) waitForPinBlock(100, new byte[8]).get());
	}

	@Test
	public void refusedUntilOpened() throws Exception {
		assertEquals(-1, ped.getRandom((byte) 8, new byte[8]));
		assertEquals(-3, ped.open(app, 1));
		shadowOf(app).setSystemService("SoSDKService", null);
		assertEquals(-2, ped.open(app, 0));
	}

	@Test
	public void boundPinPadIsUnboundFromTheContextThatBoundIt() {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(PedVeriAuth.ACTION).setPackage("com.evretec.pinpadservice"),
				new ComponentName("com.evretec.pinpadservice", "PinPadService"), service.onBind(null));
		ped.bindPinPad(app);
		shadowOf(Looper.getMainLooper()).idle();
		ped.unBindPinPad();
		// Exactly one unbound connection on the application shows that unBindPinPad released the
		// binding made through the context given to bindPinPad.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
