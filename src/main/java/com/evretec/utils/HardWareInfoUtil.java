package com.evretec.utils;

/**
 * Reads the hardware information block kept by the co-processor (TerminalManager.getHardwareInfo):
 * ASCII entries NAME=VALUE separated by ';', such as "TOUCHSCREEN=1;PRINTER=1".
 */
public class HardWareInfoUtil {
	private static HardWareInfoUtil self;
	private String info = "";

	public static HardWareInfoUtil getInstance() {
		if (self == null) {
			self = new HardWareInfoUtil();
		}
		return self;
	}

	/** false when there is no block to read. */
	public boolean init(byte[] hardwareInfo) {
		if (hardwareInfo == null || hardwareInfo.length == 0) {
			return false;
		}
		info = ";" + new String(hardwareInfo).trim() + ";";
		return true;
	}

	public boolean isTouchScreenModel() {
		return info.contains(";TOUCHSCREEN=1;");
	}
}
