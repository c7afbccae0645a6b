/*
 * Runs installOem over OEM packages built in a temp folder. In each package, command.xml lists a
 * plain file and an app, each with a destination under the temp root. The app is checked through
 * the verify service against the CA certificate that setUp installs. A package carrying good.apk
 * must install everything and return 0, while one carrying other.apk must return -5 and leave the
 * app uncopied.
 */
package com.evretec.smartposapi.systemupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evretec.smartposapi.systemupdate.util.oem.OemUpdateUtils;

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

import evretec.middleware.aidl.IApkVerifyService;
import evretec.middleware.apkverifyservice.ApkVerifyService;

@RunWith(RobolectricTestRunner.class)
public class OemUpdateUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The service's binder is wrapped directly, so calls reach ApkVerifyService in this process
	 * without any service binding.
	 */
	private final IApkVerifyService verify = IApkVerifyService.Stub.asInterface(ApkVerifyService.BINDER);

	@Before
	public void setUp() throws Exception {
		UpdateFiles.lock();
		UpdateFiles.installCaKey();
	}

	@After
	public void tearDown() throws Exception {
		UpdateFiles.unlock();
	}

	/**
	 * Builds oem.zip in the temp folder; tmp.newFile fails on a name that already exists, so each
	 * test can call this only once.
	 */
	private File oemPackage(String apk) throws Exception {
		String dest = tmp.getRoot().getPath();
		String xml = "<files>"
				+ "<file type=\"file\" path=\"files/boot.cfg\" destPath=\"" + dest + "/etc/boot.cfg\"/>"
				+ "<file type=\"app\" path=\"files/shop.apk\" destPath=\"" + dest + "/app/shop/shop.apk\"/>"
				+ "</files>";
		return UpdateFiles.zip(tmp.newFile("oem.zip"), "command.xml", xml, "files/boot.cfg", "cfg=1",
				"files/shop.apk", UpdateFiles.resource(apk));
	}

	@Test
	public void oemPackageIsVerifiedAndCopied() throws Exception {
		int result = new OemUpdateUtils(oemPackage("good.apk").getPath()).installOem(RuntimeEnvironment.getApplication(), verify);

		assertEquals(0, result);
		assertEquals("cfg=1", new String(Files.readAllBytes(new File(tmp.getRoot(), "etc/boot.cfg").toPath())));
		assertArrayEquals(UpdateFiles.resource("good.apk"), Files.readAllBytes(new File(tmp.getRoot(), "app/shop/shop.apk").toPath()));
		// Installing the app also places lib/arm/libx.so beside the installed apk.
		assertTrue(new File(tmp.getRoot(), "app/shop/lib/arm/libx.so").exists());
	}

	@Test
	public void appSignedOutsideTheCaIsRefused() throws Exception {
		int result = new OemUpdateUtils(oemPackage("other.apk").getPath()).installOem(RuntimeEnvironment.getApplication(), verify);

		assertEquals(-5, result);
		assertFalse(new File(tmp.getRoot(), "app/shop/shop.apk").exists());
	}
}
