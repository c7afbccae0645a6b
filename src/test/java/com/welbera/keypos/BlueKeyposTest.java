/*
 * Drives BlueKeypos end to end under Robolectric. Each test builds a host command, mostly through
 * Cmd, and passes it to execute with a timeout in seconds. It then checks the reply, the exception
 * thrown, the state left in the EmvL2 kernel, or the TmsSend result. Tests share static state:
 * Cards and EmvCard.INSERTED.present are set per test and put back in setUp or finally blocks.
 * EmvL2 comes from getInstance, so AIDs one test adds can remain for the next. The PIN test runs
 * execute on a second thread while the main thread idles the looper and types on the bound
 * PinService's keypad.
 */
package com.welbera.keypos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.evretec.aidlserver.PinService;
import com.evretec.smartposapi.ped.Ped;
import com.evretec.utils.StringUtil;
import com.evretec.utils.TlvUtil;
import com.welbera.keypos.exception.MyCommandException;
import com.welbera.keypos.pojo.AID;
import com.welbera.smartposapi.emv2.EmvL2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import coprocessor.Cards;
import coprocessor.EmvCard;

/** BlueKeypos' commands through EmvL2, the kernel stand-in, Ped and the card readers' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BlueKeyposTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A 16-byte key in hex. The encryption test widens it to a 24-byte DESede key: KEY plus its
	 * first 16 hex digits (8 bytes), the K1 K2 K1 form.
	 */
	static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
	private BlueKeypos keypos;

	/** A command the PIN pad's host sends. */
	static class Cmd extends Command {
		Cmd(int ins, int p1, int p2, byte[] data) {
			cla = 0x7E;
			this.ins = (byte) ins;
			this.p1 = (byte) p1;
			this.p2 = (byte) p2;
			sendData = data;
			le = 0;
		}
	}

	@Before
	public void setUp() {
		// Cards holds static fields, so they are reset before each test; otherwise a card one test
		// sets would be seen by the next.
		Cards.swiped = null;
		Cards.rf = null;
		keypos = new BlueKeypos(app);
	}

	@Test
	public void keyInjectionLoadsTheMasterKey() throws Exception {
		// p2 F0: a plain master key
		byte[] key = StringUtil.hexStr2Bytes(KEY);
		assertArrayEquals(new byte[] {(byte) 0x90, 0}, keypos.execute(new Cmd(0x15, 0, 0xF0, key), 10));
	}

	@Test
	public void aidUpdateAddsTheAidToTheKernel() throws Exception {
		// The kernel comes from getInstance and other tests add AIDs to it, so it is cleared first
		// for the count of 1 below to hold.
		EmvL2 emv = EmvL2.getInstance(app, app.getPackageName());
		emv.clearAids();
		AID aid = new AID();
		aid.setAID("A000000333010101");
		aid.setDefaultDDOL("9F3704");
		aid.setTerminalCapability("E0E1C800");
		aid.setTerminalAIDVersion("0030");
		aid.setThreshold("00000000");
		aid.setTargetPer("00");
		aid.setMaxTargetPer("00");
		aid.setTACDENIAL("0000000000");
		aid.setTACONLINE("0000000000");
		aid.setTACDEF("0000000000");
		// This command is expected to answer null, not the 90 00 status word that key injection
		// returns.
		assertNull(keypos.execute(new UpdateAppID((byte) 0, (byte) 0x11, aid.toAddAnAIDData()), 10));
		assertEquals(1, emv.getAidsNum(0));
		assertEquals("A000000333010101", StringUtil.byte2HexStr(emv.getEmvApi().getAid(0).getAid()));
	}

	@Test
	public void cardReadGivesTheInsertedCardsData() throws Exception {
		// One TLV entry: tag 9F06, length 08, and the 8-byte AID as its value.
		EmvL2.getInstance(app, app.getPackageName()).addAids(new String[] {"9F0608A000000333010101"});
		EmvCard.INSERTED.present = true;
		byte[] data = keypos.execute(new Cmd(0x41, 7, 0, null), 5);
		assertEquals(EmvCard.PAN + "F", TlvUtil.tlvToMap(data).get("5A"));
	}

	@Test
	public void cardReadTimesOutAfterTheSecondsGiven() throws Exception {
		// With no card present, the read must end on its own; the flag is static, so the finally
		// block puts it back for later tests.
		EmvCard.INSERTED.present = false;
		long start = System.currentTimeMillis();
		try {
			keypos.execute(new Cmd(0x41, 7, 0, null), 1);
			fail();
		} catch (MyCommandException e) {
			assertEquals(0x9200, e.getErrorCode());
		} finally {
			EmvCard.INSERTED.present = true;
		}
		// The 5000 ms bound checks that a 1 second timeout returns soon rather than hanging.
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void pinIsTheBlockEnteredOnThePinServiceAfterATimedOutCardRead() throws Exception {
		EmvCard.INSERTED.present = false; // the card read before times out: each reader calls back
		try {
			keypos.execute(new Cmd(0x41, 7, 0, null), 1);
			fail();
		} catch (MyCommandException timedOut) {
		} finally {
			EmvCard.INSERTED.present = true;
		}
		// PinService runs in this process. The next lines make a bindService call for the Ped
		// action intent, aimed at that package, receive this service's binder.
		PinService service = Robolectric.setupService(PinService.class);
		Intent intent = new Intent(Ped.ACTION).setPackage("com.evretec.pinservice");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.evretec.pinservice", Ped.ACTION), service.onBind(intent));
		Ped.getInstance().loadTMK((byte) 5, false, KEY, null);
		final AtomicReference<Object> pin = new AtomicReference<>();
		// execute blocks until the PIN is in, so it runs on its own thread. An exception goes into
		// the same reference, so the assertion message below shows it.
		Thread host = new Thread(() -> {
			try {
				pin.set(keypos.execute(new GetPin((byte) 1), 60));
			} catch (Exception e) {
				pin.set(e);
			}
		});
		host.start();
		// Runs up to 200 rounds of idling the main looper and sleeping 10 ms, about 2 s plus idle
		// time, until enter accepts 1234. The idle lets work posted to the main looper, such as
		// the binding's callback, run.
		for (int i = 0; i < 200 && !service.keypad.enter("1234"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// join waits at most 5 s; if the thread is still running, pin holds null and the assertion
		// below fails with the message "null".
		host.join(5000);
		assertTrue(String.valueOf(pin.get()), pin.get() instanceof byte[]);
		assertEquals(8, ((byte[]) pin.get()).length);
	}

	@Test
	public void tmsSendSendsEveryPackage() throws Exception {
		File dir = new File("target/firmware");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "pad.hex"))) {
			out.write(new byte[2500]);
		}
		final int[] sent = {0};
		// An anonymous subclass counts every execute call before passing it on, so the test sees
		// how many commands TmsSend sends.
		BlueKeypos counting = new BlueKeypos(app) {
			@Override
			public byte[] execute(Command cmd, int timeout) throws com.evretec.exception.PINPADException,
					com.evretec.exception.SDKException, com.welbera.keypos.exception.ContinueException, MyCommandException {
				sent[0]++;
				return super.execute(cmd, timeout);
			}
		};
		// TmsSend does the whole transfer in its constructor; errCode and errMsg are read right
		// after, with errMsg as the failure message.
		TmsSend tms = new TmsSend(counting, dir.getPath());
		assertEquals(tms.errMsg, 0, tms.errCode);
		// length header, 1000, 1000, 500, then the empty last package
		assertEquals(5, sent[0]);
	}

	@Test
	public void tmsSendFailsOnAnEmptyFirmwareFile() throws Exception {
		File dir = new File("target/firmware-empty");
		dir.mkdirs();
		new FileOutputStream(new File(dir, "pad.hex")).close();
		TmsSend tms = new TmsSend(keypos, dir.getPath());
		assertEquals(1, tms.errCode);
	}

	@Test
	public void cardReadIsEncryptedUnderTheDataKeyInjected() throws Exception {
		EmvL2.getInstance(app, app.getPackageName()).addAids(new String[] {"9F0608A000000333010101"});
		EmvCard.INSERTED.present = true;
		new File("/mnt/sdcard").mkdirs(); // the terminal's storage, where the key injection keeps its mode
		try {
			// p2 F4: the data key into slot 4, encryption mode 01 (ECB) and an initial vector to emvInfo.txt
			byte[] inject = StringUtil.hexStr2Bytes("0110" + KEY + "0000000000000000");
			assertArrayEquals(new byte[] {(byte) 0x90, 0}, keypos.execute(new Cmd(0x15, 0, 0xF4, inject), 10));
			byte[] data = keypos.execute(new Cmd(0x41, 7, 0, null), 5);
			// ECB with NoPadding needs the data in whole 8-byte blocks. Decrypting with the K1 K2
			// K1 key must give back a TLV whose tag 5A is the padded PAN.
			javax.crypto.Cipher ecb = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
			ecb.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(StringUtil.hexStr2Bytes(KEY + KEY.substring(0, 16)), "DESede"));
			assertEquals(EmvCard.PAN + "F", TlvUtil.tlvToMap(ecb.doFinal(data)).get("5A"));
		} finally {
			// Removing the file keeps the encryption mode set here from staying for other tests'
			// card reads.
			new File("/mnt/sdcard/emvInfo.txt").delete();
		}
	}
}
