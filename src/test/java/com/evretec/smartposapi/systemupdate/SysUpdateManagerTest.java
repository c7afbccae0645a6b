/*
 * Tests SysUpdateManager against a ManagementServer that serves whatever files a test writes into
 * its temp folder. Each test resets the manager's statics and uploads the terminal's info through
 * upload, which returns the listed updates or the error code. A test may then start
 * downloadAndUpdate with updateCallback, which collects error codes and opens the ended latch.
 * Teardown waits for the manager to go idle before the server closes.
 */
package com.evretec.smartposapi.systemupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evretec.smartposapi.systemupdate.util.AppInfoDaoImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import coprocessor.CoProcessor;
import coprocessor.TerminalHandler;
import mtmsserver.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class SysUpdateManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private File folder;
	private ManagementServer server;
	private SysUpdateManager manager;
	/**
	 * Error codes in the order they arrive; one test compares the whole list as a string.
	 */
	private final List<String> errors = new ArrayList<String>();
	private final CountDownLatch ended = new CountDownLatch(1);
	private final OnSysUpdateCallback updateCallback = new OnSysUpdateCallback() {
		@Override
		public void onProgressMessage(String message) {
		}

		@Override
		public void onError(String code, String message) {
			errors.add(code);
		}

		@Override
		public void onEndUpdate(boolean success) {
			ended.countDown();
		}
	};

	@Before
	public void setUp() throws Exception {
		UpdateFiles.lock();
		folder = tmp.newFolder("server");
		server = new ManagementServer(folder, 0);
		UpdateFiles.reset(SysUpdateManager.class);
		manager = SysUpdateManager.getInstance(app);
	}

	@After
	public void tearDown() throws Exception {
		// Waiting first means no background download is still using the server or the device paths
		// when they are closed and cleaned.
		UpdateFiles.awaitIdle(SysUpdateManager.class);
		server.close();
		UpdateFiles.unlock();
	}

	private byte[] serve(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes the content repeatable, so two files of 3000 bytes get the
		// same bytes.
		new Random(size).nextBytes(data);
		Files.write(new File(folder, name).toPath(), data);
		return data;
	}

	/** Sends the terminal's information to the address; what onUpEnd reported, or the error code. */
	private Object upload(String address) throws Exception {
		final Object[] result = new Object[1];
		final CountDownLatch done = new CountDownLatch(1);
		assertTrue(manager.upTermInfos(new OnUpInfoCallback() {
			@Override
			public void onError(String code, String message) {
				result[0] = code;
				done.countDown();
			}

			@Override
			public void onUpEnd(boolean needUpdate, List<UpdateAppInfo> infos, boolean isMobileNet, int estimatedTime) {
				result[0] = infos;
				done.countDown();
			}
		}, address));
		assertTrue(done.await(30, TimeUnit.SECONDS));
		UpdateFiles.awaitIdle(SysUpdateManager.class); // the callback comes before the running flag drops
		return result[0];
	}

	@Test
	public void terminalInfoUploadGetsTheNewUpdates() throws Exception {
		serve("OEM_V2.zip", 3000);
		// Named with TerminalHandler.APP_VERSION, this package matches what is installed and is
		// left out, so only OEM is listed.
		serve("K21APP_" + TerminalHandler.APP_VERSION + ".bin", 100); // installed already

		List<UpdateAppInfo> infos = (List<UpdateAppInfo>) upload("127.0.0.1:" + server.getPort());

		assertEquals(1, infos.size());
		assertEquals("OEM", infos.get(0).getProgramid());
		assertEquals("V2", infos.get(0).getNewVer());
		assertEquals(3000, infos.get(0).getDownloadSize(), 0);
	}

	@Test
	public void coProcessorUpdateTaskIsDownloadedAndInstalled() throws Exception {
		final byte[] firmware = serve("K21APP_V9.bin", 5000);
		upload("127.0.0.1:" + server.getPort());

		assertTrue(manager.downloadAndUpdate(updateCallback));

		// The AppInfoDaoImpl record marks the end of the install; only then are the firmware held
		// by the handler and the stored version compared.
		UpdateFiles.await(() -> new AppInfoDaoImpl(app).getByProgramId("K21APP", "3") != null);
		assertArrayEquals(firmware, ((TerminalHandler) CoProcessor.handler(0x1D)).firmware);
		assertEquals("V9", new AppInfoDaoImpl(app).getByProgramId("K21APP", "3").getVersion());
		assertTrue(errors.isEmpty());
	}

	@Test
	public void downloadWithBadChecksumIsRefused() throws Exception {
		serve("OEM_V2.zip", 3000);
		upload("127.0.0.1:" + server.getPort());
		// The server now sends 3000 zero bytes: the same size as announced but different content,
		// so only the checksum can tell them apart.
		Files.write(new File(folder, "OEM_V2.zip").toPath(), new byte[3000]); // changed after it was announced

		assertTrue(manager.downloadAndUpdate(updateCallback));

		assertTrue(ended.await(30, TimeUnit.SECONDS));
		// The only error reported is F3, and no OEM_V2 folder is left in the download area.
		assertEquals("[F3]", errors.toString());
		assertFalse(new File("/mnt/sdcard/mtms_download/OEM/OEM_V2").exists());
	}

	@Test
	public void serverThatIsDownIsReported() throws Exception {
		// Binding port 0 and closing the socket right away yields a port nothing listens on, so
		// the connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();

		assertEquals("NC", upload("127.0.0.1:" + closed.getLocalPort()));
	}
}
