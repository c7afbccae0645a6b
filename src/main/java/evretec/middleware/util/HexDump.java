package evretec.middleware.util;

import com.evretec.utils.StringUtil;

/**
 * Hex text and bytes, for the EMV parameter converters.
 */
public class HexDump {
	public static byte[] hexStringToByteArray(String hex) {
		return StringUtil.hexStr2Bytes(hex);
	}

	public static String toHexString(byte[] data, int offset, int length) {
		return StringUtil.byte2HexStr(java.util.Arrays.copyOfRange(data, offset, offset + length));
	}
}
