package com.evretec.command.scanner;

import com.evretec.command.BaseCommand;
import com.evretec.command.CommandResponse;
import com.evretec.command.Transfer;
import com.evretec.exception.SDKException;

/**
 * The hardware QR scanner (commands E7-xx).
 */
public class ScannerCommand extends BaseCommand {
	private static ScannerCommand instance;

	public static ScannerCommand getInstance() {
		if (instance == null) {
			instance = new ScannerCommand();
		}
		return instance;
	}

	private byte[] send(int cmd, byte[] param, int timeout) throws SDKException {
		CommandResponse response = Transfer.getInstance().translate(new byte[] { (byte) 0xE7, (byte) cmd }, param, timeout, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
			throw new SDKException(response.getRespCode());
		}
		return response.getParams();
	}

	/** The code scanned within time seconds; with none the terminal answers a timeout. */
	public byte[] readQRCode(byte time) throws SDKException {
		return getLLVARBuffer(send(0x01, new byte[] { time }, time * 1000 + 2000), 0).data;
	}

	/** The code in front of the scanner, or null when there is none yet. */
	public byte[] readQRCodeNonblock() throws SDKException {
		byte[] params = send(0x02, null, 2000);
		return params[0] == 0x00 ? getLLVARBuffer(params, 1).data : null;
	}

	public boolean closeQRCodeNonblock() throws SDKException {
		send(0x03, null, 2000);
		return true;
	}
}
