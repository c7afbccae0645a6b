package com.evretec.command;

import com.evretec.utils.LengthUtil;
import com.evretec.utils.LrcUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The co-processor's frames: 0x02, a 2-byte BCD length of the body, the body, 0x03, and an LRC
 * (XOR) of the body and the 0x03. A command's body is its 2 command bytes, the sequence number and
 * the params; a reply's body is the 2 command bytes, the sequence number, a 2-character response
 * code ("00" OK) and the params.
 */
public class FrameCodec {

	public byte[] encodeCommand(byte seq, byte[] cmd, byte[] param) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (cmd != null) body.write(cmd, 0, cmd.length);
		body.write(seq);
		if (param != null) body.write(param, 0, param.length);
		body.write(0x03);
		byte[] b = body.toByteArray();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x02);
		frame.write(LengthUtil.len2LLVAR(b.length - 1), 0, 2);
		frame.write(b, 0, b.length);
		frame.write(LrcUtil.lrc_check(b));
		return frame.toByteArray();
	}

	/** A frame that answers a message of the co-processor; it gets no reply. */
	public byte[] encodeDirect(byte seq, byte[] cmd, byte[] param) {
		return encodeCommand(seq, cmd, param);
	}

	/** data: the body, 0x03 and the LRC, as read after the length. */
	public CommandResponse decodeResponse(byte[] data) {
		CommandResponse response = new CommandResponse();
		int n = data.length - 2;
		if (LrcUtil.lrc_check(Arrays.copyOf(data, n + 1)) != data[n + 1]) {
			return response.setExecuteId(-2);
		}
		if (n < 5) {
			return response.setExecuteId(-1);
		}
		response.setRespCmd(data[1]);
		response.setParams(n > 5 ? Arrays.copyOfRange(data, 5, n) : null);
		return response.setRespCode(new String(data, 3, 2)).setExecuteId(0);
	}

	/** As decodeResponse, and -1 when the reply's command bytes are not the request's. */
	public CommandResponse decodeResponseForRequest(byte[] data, byte[] cmd) {
		CommandResponse response = decodeResponse(data);
		if (response.getExecuteId() == 0 && (data[0] != cmd[0] || data[1] != cmd[1])) {
			response.setExecuteId(-1);
		}
		return response;
	}
}
