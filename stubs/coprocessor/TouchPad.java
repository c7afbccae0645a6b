// Part of the co-processor stand-in (see CoProcessor): its touch PIN pad, commands of
// com.evretec.command.pinpad.PinPadCommands in group 1A: 2E takes the touch panel over (allowed
// lengths, timeout in seconds, plain or encrypted result) or releases it, 2C lays out the number
// keys with shuffled digits, 2D reports the input state, 2F switches the panel's interrupt. The
// user's touches are given to touch(): digits, 'B' delete, 'R' delete all, 'E' enter, 'C' cancel.
// An input not finished within its timeout is reported as timed out; PinPadHandler's PIN block
// command (1A-1A) takes the digits typed here when it is sent no PIN.
package coprocessor;

import coprocessor.CoProcessor.Fields;
import coprocessor.CoProcessor.Reply;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TouchPad {
	/** -1 not taken over, 0 input, 1 cancelled, 2 confirmed, 3 timed out. */
	private int state = -1;
	private boolean plain;
	private long deadline;
	private final StringBuilder digits = new StringBuilder();

	public synchronized void touch(String keys) {
		for (char c : keys.toCharArray()) {
			if (state != 0) return;
			if (c == 'E') state = 2;
			else if (c == 'C') state = 1;
			else if (c == 'B') digits.setLength(Math.max(0, digits.length() - 1));
			else if (c == 'R') digits.setLength(0);
			else digits.append(c);
		}
	}

	synchronized String digits() {
		return digits.toString();
	}

	synchronized Reply handle(byte cmd, Fields in) {
		switch (cmd) {
			case 0x2E: {
				if (in.b() != 0) { // release; the digits stay for the PIN block that follows
					state = -1;
					return Reply.ok(null);
				}
				in.llvar();
				int timeout = in.b();
				plain = in.b() == 0;
				digits.setLength(0);
				state = 0;
				deadline = System.currentTimeMillis() + timeout * 1000L;
				return Reply.ok(null);
			}
			case 0x2D: {
				if (state == 0 && System.currentTimeMillis() > deadline) state = 3;
				byte[] head = {(byte) state, (byte) digits.length(), 0, 0, 0};
				return Reply.ok(plain ? TerminalHandler.cat(head, digits.toString().getBytes()) : head);
			}
			case 0x2C: {
				in.b();
				in.b();
				List<Integer> shuffled = new ArrayList<>();
				for (int i = 0; i < 10; i++) shuffled.add(i);
				Collections.shuffle(shuffled);
				StringBuilder out = new StringBuilder();
				int n = 0;
				for (String key : new String(in.llvar()).split("-")) {
					if (key.startsWith("N|")) key = "N|" + shuffled.get(n++ % 10) + key.substring(3);
					out.append(key).append('-');
				}
				return Reply.status(0, out.toString().getBytes());
			}
			default:
				return Reply.ok(null);
		}
	}
}
