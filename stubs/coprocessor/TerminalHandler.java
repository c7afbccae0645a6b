// Part of the co-processor stand-in (see CoProcessor): the terminal commands of
// com.evretec.command.device2.TerminalCommand (groups F1, FE, FF, 7F, 1D, FC, 2F, 6F, 1F): device
// information, product fields, time, beeper, LEDs, flags, hardware info, certificate hash, echo,
// voltages, firmware update in the boot loader and file download. It keeps what it is sent.
// The online lock (FC02/03/06/08) keeps the lock record it is sent; the app id and boot state of an
// unlock are not checked, as nothing in the code says against what. The heartbeat's (FC05) RANDOM,
// IMEI and tamper time are device secrets nothing in the code defines: they are this stand-in's own
// (a fresh random, its own IMEI, no tamper time as it records no tamper).
package coprocessor;

import coprocessor.CoProcessor.Fields;
import coprocessor.CoProcessor.Reply;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TerminalHandler implements CoProcessor.Handler {
	static final Charset GBK = Charset.forName("GBK");
	public static final String APP_VERSION = "K21_X990_V1.2.5";

	/** Product fields by code: 0x01 SN, 0x02 PN, 0x04 CSN, 0x08 RFU, 0x10 KSN. */
	public final Map<Integer, String> productFields = new HashMap<>();
	/** The last beep (mode or cycles, frequency, time, interval) and the LEDs by colour bit. */
	public int[] lastBeep;
	public final Map<Integer, Integer> leds = new HashMap<>();
	public final Map<String, byte[]> files = new HashMap<>();
	public byte[] firmware;
	private static final String IMEI = "860000000000017";
	private byte[] lockRecord;
	private long clockOffset;
	private byte clientVersion = (byte) 0xFF, tamper, autoRunApp, autoRunCheckself, lockLevel;
	private byte[] hardwareInfo = new byte[0], certificateHash, toolingFlag = {0x00, 0x00, 0x00, 0x01};
	private final ByteArrayOutputStream image = new ByteArrayOutputStream();

	public TerminalHandler() {
		productFields.put(0x01, "K21000000001");
		productFields.put(0x02, "PN-X990");
	}

	@Override
	public Reply handle(CoProcessor k21, byte[] cmd, byte[] params) throws Exception {
		Fields in = new Fields(params);
		switch (((cmd[0] & 0xFF) << 8) | (cmd[1] & 0xFF)) {
			case 0xF101: return Reply.ok(deviceInfo(k21.bootMode));
			case 0xF104: lockLevel = (byte) in.b(); return Reply.ok(null);
			case 0xF105: return Reply.ok(new byte[] {tamper});
			case 0xF106: return Reply.ok(Arrays.copyOf(md5(productFields.get(0x01).getBytes()), 4));
			case 0xF107: return Reply.ok(new byte[] {tamper});
			case 0xF110: return Reply.ok(new byte[] {(byte) (in.b() <= lockLevel ? 0 : 1)});
			case 0xFE01: autoRunCheckself = (byte) in.b(); return Reply.ok(null);
			case 0xFE02: autoRunApp = (byte) in.b(); return Reply.ok(null);
			case 0xFE03: files.clear(); return Reply.ok(null);
			case 0xFE05: tamper = 0; return Reply.ok(null);
			case 0xFF01: {
				int code = in.b();
				productFields.put(code, new String(in.llvar(), GBK));
				return Reply.ok(null);
			}
			case 0xFF02: {
				String value = productFields.get(in.b());
				return value == null ? Reply.error("01") : Reply.ok(llvar(value.getBytes(GBK)));
			}
			case 0xFF03: return Reply.ok(new byte[] {0});
			case 0xFF04: return Reply.ok(cat(new byte[] {0}, toolingFlag));
			case 0xFF0A: hardwareInfo = in.llvar(); return Reply.ok(new byte[] {0});
			case 0xFF0B: return Reply.status(0, hardwareInfo);
			case 0xFF0C: certificateHash = in.llvar(); return Reply.ok(new byte[] {0});
			case 0x7F01: return certificateHash == null ? Reply.ok(new byte[] {1, 0, 0}) : Reply.status(0, certificateHash);
			case 0x1D01: lastBeep = new int[] {in.b() << 8 | in.b(), in.b() << 8 | in.b(), in.b() << 8 | in.b(), in.b() << 8 | in.b()}; return Reply.ok(null);
			case 0x1D02: leds.put(in.b(), in.b()); return Reply.ok(null);
			case 0x1D04: return setTime(new String(params));
			case 0x1D05: return Reply.ok(format().format(new Date(System.currentTimeMillis() + clockOffset)).getBytes());
			case 0x1D08: tamper = 0; leds.clear(); return Reply.ok(null);
			case 0x1D09: return k21.bootMode ? updateStep(in, null) : Reply.error("ff");
			case 0x1D17: return updateStep(in, null);
			case 0x1D0D: return updateStep(in, new String(in.llvar(), GBK));
			case 0x1D0A: return Reply.ok(llvar(in.llvar()));
			case 0x1D0B: { int b = in.b(); byte[] echo = new byte[b & 0xFF]; Arrays.fill(echo, (byte) b); return Reply.ok(llvar(echo)); }
			case 0x1D0E: return Reply.ok(APP_VERSION.substring(APP_VERSION.length() - 5).replace(".", "").getBytes());
			case 0x1D0F: return Reply.ok(String.format(Locale.US, "%04d", in.b() == 0 ? 931 : 1241).getBytes());
			case 0x1D12: return Reply.ok(new byte[] {(byte) (in.b() <= 5 ? 0 : 1)});
			case 0x1D13: clientVersion = (byte) in.b(); return Reply.ok(null);
			case 0x1D14: return Reply.ok(new byte[] {clientVersion});
			case 0x1D18: case 0x1D19: return Reply.ok(new byte[] {0});
			case 0x1F01: { in.b(); in.fixed(2); return Reply.ok(md5(in.rest())); }
			case 0x6F01: case 0x2F01: return Reply.ok(cmd[0] == 0x2F ? params : llvar(in.llvar()));
			case 0xFC01: return Reply.ok(Arrays.copyOf(md5(productFields.get(0x01).getBytes()), 8));
			case 0xFC02: return Arrays.equals(params, lockRecord) ? Reply.ok(null) : Reply.error("01");
			case 0xFC03: {
				if (params.length == 0) return Reply.error("01");
				lockRecord = params;
				return Reply.ok(null);
			}
			case 0xFC04: return Reply.ok(llvar(md5(in.llvar())));
			case 0xFC05: return heartbeat(in, k21.bootMode);
			case 0xFC06: case 0xFC08: return unlock(in);
			default: return null;
		}
	}

	private byte[] deviceInfo(boolean boot) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Arrays.copyOf(productFields.get(0x01).getBytes(), 12));
		out.write(0);
		out.write(Arrays.copyOf(APP_VERSION.getBytes(), 16));
		out.write(new byte[10]);
		out.write(tamper);
		out.write(Arrays.copyOf(firmwareVersion(boot).getBytes(), 64));
		out.write(llvar(productFields.getOrDefault(0x04, "").getBytes()));
		out.write(llvar(productFields.getOrDefault(0x10, "").getBytes()));
		out.write(new byte[] {0x00, 0x01, 0x00, 0x01});
		out.write(llvar(productFields.getOrDefault(0x02, "").getBytes()));
		out.write(llvar("[Dec 17 2026 06:00:00]".getBytes(GBK)));
		out.write(llvar("K21".getBytes(GBK)));
		out.write(llvar("00:11:22:33:44:55".getBytes(GBK)));
		out.write(new byte[] {0x01, 0x00, 0x00, 0x00});
		return out.toByteArray();
	}

	private static String firmwareVersion(boolean boot) {
		return boot ? "Boot.V1.0.0" : "Firmware.V1.2.5";
	}

	private Reply setTime(String dateTime) {
		try {
			clockOffset = format().parse(dateTime).getTime() - System.currentTimeMillis();
			return Reply.ok(null);
		} catch (ParseException e) {
			return Reply.error("01");
		}
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		format.setLenient(false);
		return format;
	}

	/** Step 1 starts (with a first block, or none), 2 adds a block, 3 checks the MD5 and keeps the image. */
	private Reply updateStep(Fields in, String name) throws Exception {
		int step = in.b();
		byte[] block = in.more() ? in.llvar() : new byte[0];
		if (step == 1) image.reset();
		if (step == 1 || step == 2) {
			image.write(block);
			return Reply.ok(new byte[] {(byte) step, '0', '0'});
		}
		byte[] md5 = md5(image.toByteArray());
		boolean good = step == 3 && Arrays.equals(md5, block);
		if (good && name != null) files.put(name, image.toByteArray());
		else if (good) firmware = image.toByteArray();
		return Reply.ok(cat(new byte[] {(byte) step, '0', (byte) (good ? '0' : '1')}, md5));
	}

	/** FC03 locks with a record that FC02 finds; FC06/FC08 unlock a locked terminal for its own
	 * terminal id (the SN). */
	private Reply unlock(Fields in) {
		in.llvar();
		if (lockRecord == null || !Arrays.equals(in.llvar(), productFields.get(0x01).getBytes(GBK)))
			return Reply.error("01");
		lockRecord = null;
		return Reply.ok(null);
	}

	/** PN, SN, RANDOM, IMEI, tamper time and code, firmware version; then SHA(TINFO), the SHA-256 of
	 * the code and beat sent and those fields. */
	private Reply heartbeat(Fields in, boolean boot) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update(in.llvar());
		sha.update(in.llvar());
		byte[] random = new byte[8];
		new SecureRandom().nextBytes(random);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] field : new byte[][] {productFields.get(0x02).getBytes(GBK), productFields.get(0x01).getBytes(GBK),
				random, IMEI.getBytes(), new byte[0], {tamper}, firmwareVersion(boot).getBytes()}) {
			sha.update(field);
			CoProcessor.writeLLVAR(out, field);
		}
		CoProcessor.writeLLVAR(out, sha.digest());
		return Reply.ok(out.toByteArray());
	}

	static byte[] md5(byte[] data) throws Exception {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	static byte[] llvar(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CoProcessor.writeLLVAR(out, data);
		return out.toByteArray();
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
