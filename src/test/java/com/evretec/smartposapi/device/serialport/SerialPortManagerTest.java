/*
 * Covers two serial paths: SerialPortManager on a caller-given path, where bytes sent are read
 * back with recv, and SerialTransfer's own link, exchanging command 1D 05 for a 16-byte parameter
 * block.
 */
package com.evretec.smartposapi.device.serialport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evretec.command.protocol.RespResult;
import com.evretec.command.protocol.SerialTransfer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialPortManagerTest {
	@Test
	public void sendsAndReceivesOnAPortOfTheCallersPath() throws Exception {
		// The port path is a fresh temporary file whose name begins with ttyUSB, opened at 115200
		// baud.
		File device = File.createTempFile("ttyUSB", null);
		SerialPortManager port = SerialPortManager.getIntance();
		assertTrue(port.connect(device.getPath(), 115200));
		port.send("hello".getBytes());
		byte[] buffer = new byte[5];
		// recv waits up to 1000 ms and returns the count read into buffer, here all 5 bytes.
		assertEquals(5, port.recv(buffer, 5, 1000));
		assertEquals("hello", new String(buffer));
		assertTrue(port.disConnect());
	}

	@Test
	public void exchangesFramesOnTheSecondLink() throws Exception {
		SerialTransfer link = SerialTransfer.getInstance();
		assertTrue(link.openPort());
		RespResult time = link.transceive(new byte[] {0x1D, 0x05}, null, 2);
		assertEquals(16, time.getParams().length);
		assertEquals(0x05, time.getParams()[1]);
		link.closeSerialPort();
	}
}
