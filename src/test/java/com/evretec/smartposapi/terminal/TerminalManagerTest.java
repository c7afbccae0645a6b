package com.evretec.smartposapi.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evretec.command.serialnumber.SerialNumberOperation2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TerminalManagerTest {
	private final TerminalManager terminal = TerminalManager.getInstance();

	@Test
	public void readsTerminalInfoAndSerialNumbers() throws Exception {
		assertTrue(terminal.setProductCmd(TerminalManager.PRODUCT_CSN, "CUSTOMER-7"));
		DeviceInfo info = terminal.getDeviceInfo();
		assertEquals(terminal.getSN(), info.getTermSN());
		assertEquals("CUSTOMER-7", info.getCSN());
		assertTrue(SerialNumberOperation2.getInstance().writeKeyData((byte) 3, "SN-DATA".getBytes(), new byte[2]));
		byte[] kept = SerialNumberOperation2.getInstance().readKeyData((byte) 3, (byte) 0);
		assertEquals("SN-DATA", new String(kept, 3, kept.length - 3));
	}
}
