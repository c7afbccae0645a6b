// Stand-in for the terminal's secure co-processor ("K21") at the far end of its serial port: a
// device, so it is not rebuilt, only answered for. It lives in the app's process and is reached
// through the stand-in android.serialport.SerialPort on CoProcessor.PATHS; K21GpioController's
// native stand-in (stubs/native/k21power.c) switches its power. It decodes the command frames that
// com.evretec.command.FrameCodec writes (STX, 2-byte BCD length, cmd cmd seq params, ETX, LRC)
// and those of the second link, ProtocolHandler's (STX, binary length, cmd cmd params, LRC, ETX),
// hands each command to the Handler registered for its first command byte, and answers with that
// handler's response code and params. A handler keeps what it was sent in its own fields.
// To add commands: write a class implementing CoProcessor.Handler (one per command group) and add
// one register(...) line to the static block below.
package coprocessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoProcessor {
	public static final List<String> PATHS = Arrays.asList("/dev/ttyHSL1", "/dev/ttyS1");

	/** Answers the commands of one group; each call gets the command's 2 bytes and its params. */
	public interface Handler {
		Reply handle(CoProcessor k21, byte[] cmd, byte[] params) throws Exception;
	}

	/** A handler that takes the frame the host sends to acknowledge a message of the device. */
	public interface AckHandler {
		void ack(CoProcessor k21, byte[] cmd, byte[] params) throws Exception;
	}

	private static final Map<Integer, Handler> HANDLERS = new HashMap<>();

	static {
		register(new TerminalHandler(), 0xF1, 0xFE, 0xFF, 0x7F, 0x1D, 0xFC, 0x2F, 0x6F, 0x1F);
		register(new SerialNumberHandler(), 0x2D);
		register(new PinPadHandler(), 0x1A);
		register(new MainModeHandler(), 0x2B);
		register(new PrinterHandler(), 0x1B);
		register(new CardHandler(), 0xE1, 0xE3, 0xE6, 0xE7);
		register(new RfCardHandler(), 0xE2, 0xE4, 0xE5);
	}

	public static void register(Handler handler, int... groups) {
		for (int group : groups) HANDLERS.put(group, handler);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Handler> T handler(int group) {
		return (T) HANDLERS.get(group);
	}

	private static CoProcessor instance;

	public static synchronized CoProcessor get() {
		if (instance == null) instance = new CoProcessor();
		return instance;
	}

	private final ArrayDeque<Byte> toHost = new ArrayDeque<>();
	private boolean powered = true;
	private long poweredOnAt;
	/** True while the boot loader runs: entered by "SUDO" sent right after power-on. */
	public boolean bootMode;
	private AckHandler awaitingAck;
	private ByteArrayOutputStream deferred;

	/** Called by the native GPIO stand-in when the co-processor's power line is switched. */
	public static void power(int on) {
		CoProcessor k21 = get();
		synchronized (k21) {
			if (on != 0 && !k21.powered) {
				k21.poweredOnAt = System.currentTimeMillis();
				k21.bootMode = false;
			}
			k21.powered = on != 0;
			k21.toHost.clear();
			k21.awaitingAck = null;
		}
	}

	public InputStream input() {
		return new InputStream() {
			@Override
			public int read() {
				synchronized (CoProcessor.this) {
					Byte b = toHost.poll();
					return b == null ? -1 : b & 0xFF;
				}
			}

			@Override
			public int available() {
				synchronized (CoProcessor.this) {
					return toHost.size();
				}
			}
		};
	}

	public OutputStream output() {
		return new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				receive(Arrays.copyOfRange(b, off, off + len));
			}
		};
	}

	/** Queues bytes for the host to read. */
	public synchronized void sendRaw(byte[] bytes) {
		for (byte b : bytes) toHost.add(b);
	}

	/** Sends a message of the device's own (seq 0, code "00"); ackHandler takes the host's answer. */
	public synchronized void send(int cmd0, int cmd1, byte[] params, AckHandler ackHandler) {
		byte[] frame = frame(cmd0, cmd1, 0, "00", params);
		if (deferred != null) deferred.write(frame, 0, frame.length); // after the reply being made
		else sendRaw(frame);
		awaitingAck = ackHandler;
	}

	private synchronized void receive(byte[] f) {
		if (!powered) return;
		if ("SUDO".equals(new String(f))) {
			if (System.currentTimeMillis() - poweredOnAt < 3000) bootMode = true;
			return;
		}
		int n = f.length - 5;
		if (n >= 1 && f[0] == 0x02 && bcd(f[1]) * 100 + bcd(f[2]) == n && f[n + 3] == 0x03
				&& lrc(f, 3, n + 4) == f[n + 4]) {
			commandFrame(Arrays.copyOfRange(f, 3, n + 3));
		} else if (n >= 2 && f[0] == 0x02 && (((f[1] & 0xFF) << 8) | (f[2] & 0xFF)) == n && f[n + 4] == 0x03
				&& lrc(f, 3, n + 3) == f[n + 3]) {
			byte[] cmd = {f[3], f[4]};
			Reply reply = dispatch(cmd, Arrays.copyOfRange(f, 5, n + 3));
			byte[] params = reply.params == null ? new byte[0] : reply.params;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(cmd, 0, 2);
			body.write(params, 0, params.length);
			byte[] b = body.toByteArray();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(0x02);
			out.write(b.length >> 8);
			out.write(b.length);
			out.write(b, 0, b.length);
			out.write(lrc(b, 0, b.length));
			out.write(0x03);
			sendRaw(out.toByteArray());
		} else if (f.length > 0 && f[0] != 0x02) {
			sendRaw(f); // bytes outside any frame come back as sent, as on a loopback line
		}
	}

	private void commandFrame(byte[] body) {
		byte[] cmd = body.length < 3 ? new byte[0] : new byte[] {body[0], body[1]};
		int seq = body[cmd.length] & 0xFF;
		byte[] params = Arrays.copyOfRange(body, cmd.length + 1, body.length);
		if (awaitingAck != null) {
			AckHandler ack = awaitingAck;
			awaitingAck = null;
			try {
				ack.ack(this, cmd, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		if (cmd.length < 2) return;
		deferred = new ByteArrayOutputStream();
		Reply reply = dispatch(cmd, params);
		sendRaw(frame(cmd[0], cmd[1], seq, reply.code, reply.params));
		sendRaw(deferred.toByteArray());
		deferred = null;
	}

	private Reply dispatch(byte[] cmd, byte[] params) {
		Handler handler = HANDLERS.get(cmd[0] & 0xFF);
		if (handler == null) return Reply.error("ff");
		try {
			Reply reply = handler.handle(this, cmd, params);
			return reply == null ? Reply.error("ff") : reply;
		} catch (RuntimeException e) {
			return Reply.error("01"); // malformed params
		} catch (Exception e) {
			e.printStackTrace();
			return Reply.error("ff");
		}
	}

	private static byte[] frame(int cmd0, int cmd1, int seq, String code, byte[] params) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(cmd0);
		body.write(cmd1);
		body.write(seq);
		body.write(code.charAt(0));
		body.write(code.charAt(1));
		if (params != null) body.write(params, 0, params.length);
		body.write(0x03);
		byte[] b = body.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x02);
		int len = b.length - 1;
		out.write(((len / 1000) << 4) | (len / 100 % 10));
		out.write(((len / 10 % 10) << 4) | (len % 10));
		out.write(b, 0, b.length);
		out.write(lrc(b, 0, b.length));
		return out.toByteArray();
	}

	private static int bcd(byte b) {
		return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
	}

	static byte lrc(byte[] b, int from, int to) {
		byte lrc = 0;
		for (int i = from; i < to; i++) lrc ^= b[i];
		return lrc;
	}

	/** A reply: the 2-character response code and the params after it. */
	public static class Reply {
		public final String code;
		public final byte[] params;

		public Reply(String code, byte[] params) {
			this.code = code;
			this.params = params;
		}

		public static Reply ok(byte[] params) {
			return new Reply("00", params);
		}

		public static Reply error(String code) {
			return new Reply(code, null);
		}

		/** The common shape: a status byte, then each field as LLVAR (2-byte BCD length, data). */
		public static Reply status(int status, byte[]... fields) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(status);
			for (byte[] field : fields) writeLLVAR(out, field);
			return ok(out.toByteArray());
		}
	}

	public static void writeLLVAR(ByteArrayOutputStream out, byte[] field) {
		int len = field.length;
		out.write(((len / 1000) << 4) | (len / 100 % 10));
		out.write(((len / 10 % 10) << 4) | (len % 10));
		out.write(field, 0, len);
	}

	/** Reads a command's params field by field. */
	public static class Fields {
		private final byte[] data;
		private int pos;

		public Fields(byte[] data) {
			this.data = data;
		}

		public int b() {
			return data[pos++] & 0xFF;
		}

		public byte[] fixed(int len) {
			byte[] out = Arrays.copyOfRange(data, pos, pos + len);
			if (pos + len > data.length) throw new IndexOutOfBoundsException();
			pos += len;
			return out;
		}

		public byte[] llvar() {
			int len = bcd(data[pos]) * 100 + bcd(data[pos + 1]);
			pos += 2;
			return fixed(len);
		}

		public byte[] rest() {
			return fixed(data.length - pos);
		}

		public boolean more() {
			return pos < data.length;
		}
	}
}
