/*
 * Checks that a download which finds part of its package already on disk resumes from that part
 * and ends with the whole file. A local ManagementServer serves a seeded, repeatable 10000-byte
 * package from a temp folder. Its first 6000 bytes, with one bit flipped, are written where
 * DownloadHelper keeps the package, and connect, send and receive then run in that order.
 */
package com.evretec.smartposapi.systemupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evretec.smartposapi.systemupdate.util.CommonConst;
import com.evretec.smartposapi.systemupdate.util.DownloadHelper;
import com.evretec.smartposapi.systemupdate.util.ResultLog;
import com.evretec.smartposapi.systemupdate.util.Strategy;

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
import java.util.Arrays;
import java.util.Random;

import mtmsserver.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Takes the lock shared by the update tests and clears the terminal paths, because the
		// kept package sits on a fixed device path and not in the temp folder.
		UpdateFiles.lock();
	}

	@After
	public void tearDown() throws Exception {
		UpdateFiles.unlock();
	}

	@Test
	public void interruptedDownloadResumesFromWhatIsKept() throws Exception {
		byte[] data = new byte[10000];
		new Random(1).nextBytes(data);
		File folder = tmp.newFolder("server");
		Files.write(new File(folder, "ROM_V5.zip").toPath(), data);
		ManagementServer server = new ManagementServer(folder, 0);
		Strategy strategy = new Strategy();
		strategy.setProgramid("ROM");
		strategy.setVersion("V5");
		File kept = new File(CommonConst.getAppPackagePath(strategy));
		kept.getParentFile().mkdirs();
		byte[] partial = Arrays.copyOf(data, 6000);
		// Resuming 2048 bytes before the end of the kept part means starting at 6000 - 2048 =
		// 3952, so the changed byte at 5000 is fetched again and the whole-file compare can pass.
		partial[5000] ^= 1; // the last 2048 bytes kept are fetched again
		Files.write(kept.toPath(), partial);

		DownloadHelper helper = new DownloadHelper("127.0.0.1", server.getPort(), 5000, strategy, RuntimeEnvironment.getApplication(), null);
		assertTrue(helper.connect() && helper.send());
		ResultLog log = helper.receive();
		server.close();

		assertEquals("0", log.getResult());
		assertEquals("zip", log.getFileType());
		assertArrayEquals(data, Files.readAllBytes(kept.toPath()));
	}
}
