/*
 * Checks the error codes the command link raises for three faults: a powered-off co-processor, a
 * reply to a different command, and a frame with a corrupted final byte. Each test first calls
 * getSystemTime so the link is working before the fault is injected.
 */
package com.evretec.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evretec.exception.SDKException;
import com.evretec.k21gpio.K21GpioController;
import com.evretec.smartposapi.terminal.TerminalManager;

import coprocessor.CoProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialCommandPortTest {

	/**
	 * Returns the code of the SDKException thrown by call. Other exceptions propagate, and a call
	 * that returns normally fails the test, so the return null is never reached.
	 */
	private static String errorOf(Call call) throws Exception {
		try {
			call.run();
		} catch (SDKException e) {
			return e.getErrCode();
		}
		fail();
		return null;
	}

	interface Call {
		void run() throws Exception;
	}

	@Test
	public void timesOutWhenTheCoProcessorIsOff() throws Exception {
		TerminalManager.getInstance().getSystemTime();
		new K21GpioController().K21PowerOff();
		try {
			assertEquals(SDKException.COMMUNICATE_ERROR_TIMEOUT[0], errorOf(() -> TerminalManager.getInstance().getSystemTime()));
		} finally {
			// Power is restored in finally, so later tests find the co-processor on even if the
			// assertion failed.
			new K21GpioController().K21PowerOn();
		}
		TerminalManager.getInstance().getSystemTime(); // logs in again
	}

	@Test
	public void refusesAReplyToAnotherCommand() throws Exception {
		TerminalManager.getInstance().getSystemTime();
		// Injects a frame carrying command bytes 0x2B 0x03 ahead of the next getSystemTime, which
		// must then reject it.
		CoProcessor.get().send(0x2B, 0x03, new byte[] {0}, null);
		assertEquals(SDKException.COMMUNICATE_ERROR_BACK_CMD_ERROR[0], errorOf(() -> TerminalManager.getInstance().getSystemTime()));
		assertEquals(0x05, Transfer.getInstance().translate(null, null, 1000, 2).getRespCmd());
	}

	@Test
	public void refusesABadLrc() throws Exception {
		TerminalManager.getInstance().getSystemTime();
		byte[] frame = new FrameCodec().encodeCommand((byte) 0, new byte[] {0x2B, 0x03}, new byte[] {'0', '0', 0});
		// XOR with 0x55 changes the final byte; the assertion expects this to be reported as an
		// LRC error.
		frame[frame.length - 1] ^= 0x55;
		CoProcessor.get().sendRaw(frame);
		assertEquals(SDKException.COMMUNICATE_ERROR_LRC_ERROR[0], errorOf(() -> Transfer.getInstance().translate(null, null, 1000, 2)));
	}
}
