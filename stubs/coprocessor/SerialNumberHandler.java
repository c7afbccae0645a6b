// Part of the co-processor stand-in (see CoProcessor): the serial-number and key-data store of
// com.evretec.command.serialnumber.SerialNumberOperation2 (group 2D). It keeps encryption keys
// and data by slot, and encrypts with a kept key (3DES, ECB, zero padded).
package coprocessor;

import coprocessor.CoProcessor.Fields;
import coprocessor.CoProcessor.Reply;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SerialNumberHandler implements CoProcessor.Handler {
	public final Map<Integer, byte[]> keys = new HashMap<>();
	public final Map<Integer, byte[]> data = new HashMap<>();

	@Override
	public Reply handle(CoProcessor k21, byte[] cmd, byte[] params) throws Exception {
		Fields in = new Fields(params);
		switch (cmd[1] & 0xFF) {
			case 0x06: return Reply.ok(new byte[] {(byte) (keys.isEmpty() ? 1 : 0)});
			case 0x02: { int slot = in.b(); in.b(); keys.put(slot, in.llvar()); return Reply.ok(new byte[] {0}); }
			case 0x03: { int slot = in.b(); in.b(); data.put(slot, in.llvar()); return Reply.ok(new byte[] {0}); }
			case 0x05: { int slot = in.b(); data.put(slot, in.llvar()); return Reply.ok(new byte[] {0}); }
			case 0x01: {
				byte[] value = data.get(in.b());
				return value == null ? Reply.ok(new byte[] {1}) : Reply.status(0, value);
			}
			case 0x04: {
				byte[] key = keys.get(in.b());
				in.b();
				byte[] plain = in.llvar();
				if (key == null) return Reply.ok(new byte[] {1});
				return Reply.status(0, PinPadHandler.cipher(key, false, true, null, Arrays.copyOf(plain, (plain.length + 7) / 8 * 8)));
			}
			case 0xFF: {
				byte[] key = keys.get(0);
				return key == null ? Reply.ok(new byte[] {1}) : Reply.status(0, PinPadHandler.kcv(key, false));
			}
			default: return null;
		}
	}
}
