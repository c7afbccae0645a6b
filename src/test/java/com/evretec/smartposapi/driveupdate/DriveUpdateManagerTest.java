/*
 * Runs a driver update through DriveUpdateManager bound to UpdateService in the same process. The
 * shadow application answers the bind intent with UpdateService.BINDER, and the main looper is
 * idled so the connection arrives before updateDriver is called. The zip package holds a version
 * entry and two .bin entries named NAME_VERSION. The test waits on a latch for onResult, then
 * checks progress messages, the package version and the first driver's name and version.
 */
package com.evretec.smartposapi.driveupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.evretec.aidl.driveupdate.UpdateInfo;
import com.evretec.updateservice.UpdateService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DriveUpdateManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void driverPackageIsInstalledWithProgress() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the host's part of binding: Android finds the service by action and package
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.evretec.aidlserver.UpdateService").setPackage("com.evretec.updateservice"),
				new ComponentName("com.evretec.updateservice", UpdateService.class.getName()), UpdateService.BINDER);
		DriveUpdateManager manager = DriveUpdateManager.getInstance(app);
		assertTrue(manager.bindDriveService());
		// bindDriveService only schedules the connection; idling the main looper delivers it.
		shadowOf(Looper.getMainLooper()).idle();

		File pkg = tmp.newFile("driver.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(pkg))) {
			for (String name : new String[]{"version", "PRINTER_1.4.bin", "RF_2.0.bin"}) {
				out.putNextEntry(new ZipEntry(name));
				// The version entry holds DRV_20.1, and each .bin entry is 16 zero bytes.
				out.write("version".equals(name) ? "DRV_20.1".getBytes() : new byte[16]);
			}
		}
		final List<String> progress = new ArrayList<String>();
		// A one-element array lets the anonymous callback store the result; the latch releases the
		// test once onResult runs, or await gives false after 10 seconds.
		final boolean[] result = new boolean[1];
		final CountDownLatch done = new CountDownLatch(1);
		assertTrue(manager.updateDriver(pkg.getPath(), new OnUpdateCallback() {
			@Override
			public void onProgress(String message) {
				progress.add(message);
			}

			@Override
			public void onResult(boolean success, String message) {
				result[0] = success;
				done.countDown();
			}
		}));
		assertTrue(done.await(10, TimeUnit.SECONDS));

		assertTrue(result[0]);
		assertEquals(2, progress.size());
		assertEquals("DRV_20.1", manager.getDriveVersion());
		List<UpdateInfo> versions = manager.getOriginalDriveVersions();
		assertEquals("PRINTER", versions.get(0).getName());
		// PRINTER_1.4.bin is reported as name PRINTER and version 1.4.
		assertEquals("1.4", versions.get(0).getVersion());
	}
}
