/*
 * Drives TerminalManager and the command classes against the handler from
 * CoProcessor.handler(0x1D), whose fields record the beep, the LED states and the firmware it
 * received. Each test compares a reply from the manager, or what the handler holds, with the
 * expected value. The tests cover serial numbers, the clock, the beeper and LEDs, firmware
 * updates, online locking and the heartbeat fields.
 */
package com.evretec.smartposapi.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evretec.command.device2.TerminalCommand;
import com.evretec.command.serialnumber.SerialNumberOperation2;
import com.evretec.exception.SDKException;

import coprocessor.CoProcessor;
import coprocessor.TerminalHandler;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TerminalManagerTest {
	private final TerminalManager terminal = TerminalManager.getInstance();
	private final TerminalHandler k21 = CoProcessor.handler(0x1D);

	@Test
	public void readsTerminalInfoAndSerialNumbers() throws Exception {
		assertTrue(terminal.setProductCmd(TerminalManager.PRODUCT_CSN, "CUSTOMER-7"));
		DeviceInfo info = terminal.getDeviceInfo();
		assertEquals(terminal.getSN(), info.getTermSN());
		assertEquals("CUSTOMER-7", info.getCSN());
		assertTrue(SerialNumberOperation2.getInstance().writeKeyData((byte) 3, "SN-DATA".getBytes(), new byte[2]));
		byte[] kept = SerialNumberOperation2.getInstance().readKeyData((byte) 3, (byte) 0);
		// readKeyData returns 3 bytes ahead of the stored data, which are skipped here.
		assertEquals("SN-DATA", new String(kept, 3, kept.length - 3));
	}

	@Test
	public void setsAndReadsTheTime() throws Exception {
		assertTrue(terminal.setSystemTime("20300101120000"));
		// The last seconds digit is left out, so the check still passes if the clock moves up to
		// nine seconds between set and read.
		assertTrue(terminal.getSystemTime().startsWith("2030010112000"));
		try {
			// Month 13 is out of range, so the call must throw with the parameter-error code.
			terminal.setSystemTime("20301301120000");
			fail();
		} catch (SDKException e) {
			assertEquals(SDKException.TERMINAL_CMD_RSP_CODE_ERR_PARAM[0], e.getErrCode());
		}
	}

	@Test
	public void beepsAndLightsLeds() throws Exception {
		terminal.beep(TerminalManager.BEEP_MODE_FAILURE);
		assertArrayEquals(new int[] {3, 2730, 200, 200}, k21.lastBeep);
		assertTrue(terminal.indicatorLight(TerminalManager.INDICATOR_LIGHT_COLOR_RED, TerminalManager.INDICATOR_LIGHT_OPERATION_TWINKLE));
		// The twinkle operation is recorded as 2 under the red LED's key.
		assertEquals(Integer.valueOf(2), k21.leds.get((int) TerminalManager.INDICATOR_LIGHT_COLOR_RED));
	}

	@Test
	public void updatesTheCoProcessorFirmware() throws Exception {
		byte[] image = new byte[4500];
		new Random(1).nextBytes(image);
		assertTrue(terminal.oneStepUpdateK21(new ByteArrayInputStream(image)));
		assertArrayEquals(image, k21.firmware);
		assertTrue(terminal.getDeviceInfo().getFirmwareVersion().startsWith("Firmware."));
	}

	@Test
	public void updatesFirmwareShorterThanOneBlockOneUpdateAfterAnother() throws Exception {
		// Running two updates in a row checks that a finished update leaves the command ready for
		// the next one.
		for (int update = 1; update <= 2; update++) {
			byte[] image = ("firmware " + update + ", shorter than one block").getBytes();
			final boolean[] result = new boolean[1];
			final CountDownLatch done = new CountDownLatch(1);
			TerminalCommand.getInstance().startUpdate(new ByteArrayInputStream(image), new OnUpdateCallback() {
				@Override
				public void onProgress(int percent) {
				}

				@Override
				public void onEndUpdate(boolean ok) {
					result[0] = ok;
					done.countDown();
				}

				@Override
				public void onError(String code, String errorMsg) {
					// onError opens the latch without setting the result, so an error fails at the
					// result check rather than as a timeout.
					done.countDown();
				}
			});
			assertTrue(done.await(10, TimeUnit.SECONDS));
			assertTrue(result[0]);
			assertArrayEquals(image, k21.firmware);
		}
	}

	@Test
	public void locksOnlineThenUnlocksForItsOwnTerminalId() throws Exception {
		byte[] app = "APP-1".getBytes(), sn = terminal.getSN().getBytes();
		// Trace: unlocking with its own SN gives "01" before any lock. After the first lock,
		// checking that code gives "00", unlocking with another SN gives "01", the algorithm
		// unlock with its own SN gives "00", and the check then gives "01". A second lock with a
		// different last byte lets a plain unlock with its own SN give "00".
		assertEquals("01", terminal.veriyUnLock(app, sn));
		assertEquals("00", terminal.lockOnline(new byte[] {0x4C, 0x4B, 0x01}));
		assertEquals("00", terminal.check("4C4B01"));
		assertEquals("01", terminal.veriyUnLock(app, "K21000000002".getBytes()));
		assertEquals("00", terminal.veriyUnLockForAlg(app, sn, (byte) 0));
		assertEquals("01", terminal.check("4C4B01"));
		assertEquals("00", terminal.lockOnline(new byte[] {0x4C, 0x4B, 0x02}));
		assertEquals("00", terminal.veriyUnLock(app, sn));
	}

	@Test
	public void heartbeatAnswersTheTerminalsFields() throws Exception {
		Map<String, byte[]> info = terminal.getInfo1("01", "BEAT");
		assertEquals(terminal.getSN(), new String(info.get("SN")));
		assertEquals(terminal.getDeviceInfo().getFirmwareVersion(), new String(info.get("FIRMWARE-VERSION")));
		assertEquals(8, info.get("RANDOM").length);
		assertEquals(32, info.get("SHA(TINFO)").length);
	}
}
