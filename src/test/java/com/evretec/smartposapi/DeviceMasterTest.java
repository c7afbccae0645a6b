/*
 * Initialises DeviceMaster with the Robolectric application, then reads the full state list and
 * three single states by device constant. init must report success before any state is read.
 */
package com.evretec.smartposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceMasterTest {
	@Test
	public void reportsTheDevicesStates() {
		DeviceMaster master = DeviceMaster.getInstance();
		assertTrue(master.init(RuntimeEnvironment.getApplication()));
		assertEquals(10, master.getAllDeviceStates().size());
		assertEquals("00", master.getDeviceState(DeviceMaster.PINPAD).getStateCode());
		assertEquals("80", master.getDeviceState(DeviceMaster.ICCARDREADER_SLOT2).getStateCode());
		assertEquals("81", master.getDeviceState(DeviceMaster.SDCARD).getStateCode());
	}
}
