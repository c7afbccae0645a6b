/*
 * Checks that TerminalMessage takes its model number from the terminal serial number and its
 * firmware version from the device info, both read through TerminalManager.
 */
package com.evretec.smartposapi.device;

import static org.junit.Assert.assertEquals;

import com.evretec.smartposapi.terminal.TerminalManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TerminalMessageTest {
	@Test
	public void describesTheTerminalFromTheCoProcessor() throws Exception {
		TerminalMessage message = new TerminalMessage();
		assertEquals(TerminalManager.getInstance().getSN(), message.getModel_num());
		assertEquals(TerminalManager.getInstance().getDeviceInfo().getFirmwareVersion(), message.getFirmware_ver());
	}
}
