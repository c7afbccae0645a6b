/*
 * Runs SysUpdateByProManager end to end against a local ManagementServer. The terminal's info is
 * uploaded, the server answers with tasks for the packages in its folder, and downloadAndUpdate
 * fetches and installs them. setUp resets the manager's statics and binds the verify service, so
 * each test gets a fresh manager that can check apps. One test installs an OEM package holding an
 * app; the other gives the tasks a mirror without a port and only waits for the update to end.
 */
package com.evretec.smartposapi.systemupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.PowerManager;

import com.evretec.smartposapi.systemupdate.util.AppInfoDaoImpl;
import com.evretec.smartposapi.systemupdate.util.Strategy;
import com.evretec.smartposapi.systemupdate.util.StrategyDaoImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import evretec.middleware.apkverifyservice.ApkVerifyService;
import mtmsserver.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class SysUpdateByProManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private ManagementServer server;

	@Before
	public void setUp() throws Exception {
		UpdateFiles.lock();
		UpdateFiles.installCaKey();
		// getInstance keeps its instance and running flag in static fields; without this reset, an
		// earlier test's manager would be handed back.
		UpdateFiles.reset(SysUpdateByProManager.class);
		// the host's part of binding the verify service
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("evretec.middleware.apkverifyservice",
				"evretec.middleware.apkverifyservice.ApkVerifyService"), ApkVerifyService.BINDER);
		// With this setting, onServiceConnected is called during bindService itself rather than on
		// a later looper turn.
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		UpdateFiles.unlock();
	}

	@Test
	public void appUpdateTaskIsDownloadedVerifiedAndInstalled() throws Exception {
		File folder = tmp.newFolder("server");
		File installed = new File(tmp.getRoot(), "app/shop/shop.apk");
		UpdateFiles.zip(new File(folder, "OEM_V3.zip"), "command.xml",
				"<files><file type=\"app\" path=\"files/shop.apk\" destPath=\"" + installed + "\"/></files>",
				"files/shop.apk", UpdateFiles.resource("good.apk"));
		server = new ManagementServer(folder, 0);
		SysUpdateByProManager manager = SysUpdateByProManager.getInstance(app);
		// The server folder holds a single package, so exactly one update task comes back.
		assertEquals(1, uploadTermInfos(manager).size());

		downloadAndUpdate(manager);

		final PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// The test waits for the reboot, not the latch from downloadAndUpdate; only after it are
		// the installed bytes and the recorded version checked.
		UpdateFiles.await(() -> shadowOf(power).getTimesRebooted() > 0); // an installed OEM package restarts the terminal
		assertArrayEquals(UpdateFiles.resource("good.apk"), Files.readAllBytes(installed.toPath()));
		assertEquals("V3", new AppInfoDaoImpl(app).getByProgramId("OEM", "3").getVersion());
	}

	@Test
	public void mirrorWithoutAPortEndsTheDownload() throws Exception {
		File folder = tmp.newFolder("server");
		UpdateFiles.zip(new File(folder, "OEM_V3.zip"), "command.xml", "<files/>");
		server = new ManagementServer(folder, 0);
		SysUpdateByProManager manager = SysUpdateByProManager.getInstance(app);
		uploadTermInfos(manager);
		StrategyDaoImpl tasks = new StrategyDaoImpl(app);
		// Each task listed for "2" gets the bare address as its mirror and is saved back through
		// the DAO before the download starts.
		for (Strategy task : tasks.getAppTask("2")) {
			task.setMirrors("127.0.0.1");
			tasks.update(task);
		}

		CountDownLatch ended = downloadAndUpdate(manager);
		// Only the end of the update within 30 s and the manager going idle are checked, not
		// whether the update succeeded.
		assertTrue(ended.await(30, TimeUnit.SECONDS));
		UpdateFiles.awaitIdle(SysUpdateByProManager.class);
	}

	/** Uploads the terminal's info to the server and waits for its answer: the update tasks it lists. */
	private List<?> uploadTermInfos(SysUpdateByProManager manager) throws Exception {
		final CountDownLatch uploaded = new CountDownLatch(1);
		// A one-slot array carries the list out of the anonymous callback, which can only capture
		// final locals.
		final Object[] infos = new Object[1];
		assertTrue(manager.upTermInfos("", new OnUpInfoCallback() {
			@Override
			public void onError(String code, String message) {
			}

			@Override
			public void onUpEnd(boolean needUpdate, List<UpdateAppInfo> list, boolean isMobileNet, int estimatedTime) {
				infos[0] = list;
				uploaded.countDown();
			}
		}, "127.0.0.1:" + server.getPort()));
		// onError never counts the latch down, so a failed upload shows up here as a 30 s timeout.
		assertTrue(uploaded.await(30, TimeUnit.SECONDS));
		// The callback fires before the manager clears isRunning, so this waits until the upload's
		// background work is over before the caller goes on.
		UpdateFiles.awaitIdle(SysUpdateByProManager.class);
		return (List<?>) infos[0];
	}

	/** Starts the download and update of the tasks; the latch opens when the update ends. */
	private CountDownLatch downloadAndUpdate(SysUpdateByProManager manager) {
		final CountDownLatch ended = new CountDownLatch(1);
		assertTrue(manager.downloadAndUpdate(new OnSysUpdateCallback() {
			@Override
			public void onProgressMessage(String message) {
			}

			@Override
			public void onError(String code, String message) {
			}

			@Override
			public void onEndUpdate(boolean success) {
				ended.countDown();
			}
		}));
		return ended;
	}
}
