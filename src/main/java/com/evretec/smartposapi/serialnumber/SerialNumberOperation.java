package com.evretec.smartposapi.serialnumber;

import com.evretec.command.serialnumber.SerialNumberOperation2;
import com.evretec.exception.SDKException;

/**
 * The terminal's serial number as the co-processor keeps it (through SerialNumberOperation2).
 */
public class SerialNumberOperation {
	private static SerialNumberOperation instance;

	public static SerialNumberOperation getInstance() {
		if (instance == null) {
			instance = new SerialNumberOperation();
		}
		return instance;
	}

	/** The serial number kept in slot n1 (a status byte, then its LLVAR); SDKException when the slot holds none. */
	public TerminalSerialNumberInfo queryTerminalSn(byte n1, byte n2) throws SDKException {
		byte[] data = SerialNumberOperation2.getInstance().readKeyData(n1, n2);
		if (data == null || data.length < 3 || data[0] != 0x00) {
			throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
		}
		return new TerminalSerialNumberInfo(new String(data, 3, data.length - 3));
	}
}
