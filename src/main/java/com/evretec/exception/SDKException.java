/*
 * Represents an error as a two-character code with a message. The codes are either the ones the
 * terminal returns in a reply ("00", "01", "fe", "ff") or E0 to EB, which the SDK raises for
 * parameter, result and serial communication failures. The String constructor looks up the message
 * by code in SDK_ERRCODE, ignoring case. The String[] constructor takes the code and message
 * straight from one pair. Command classes compare a reply's response code with
 * TERMINAL_CMD_RSP_CODE_OK[0] and throw with that code otherwise.
 */
package com.evretec.exception;

/**
 * Carries a two-character error code and its message, in the scheme of PINPADException: the
 * terminal's response codes and the serial layer's communication errors.
 */
public class SDKException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Each constant is a pair: index 0 holds the code, index 1 the message in Chinese and English.
	 */
	public static final String[] TERMINAL_CMD_RSP_CODE_OK = { "00", "成功(Success)" };
	public static final String[] TERMINAL_CMD_RSP_CODE_ERR_PARAM = { "01", "参数错误(Parameter error)" };
	public static final String[] TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT = { "fe", "超时(Timeout)" };
	public static final String[] TERMINAL_CMD_RSP_CODE_ERR_OTHER = { "ff", "其他错误(Other error)" };
	public static final String[] SDK_CMD_ERROR_PARAM = { "E0", "参数错误(SDK parameter error)" };
	public static final String[] SDK_CMD_TERMINAL_RESULT = { "E1", "终端返回错误(Terminal result error)" };
	public static final String[] COMMUNICATE_ERROR_TIMEOUT = { "E2", "通讯超时(Communication timeout)" };
	public static final String[] COMMUNICATE_ERROR_STOP = { "E3", "通讯中止(Communication stopped)" };
	public static final String[] COMMUNICATE_ERROR_IO_ERROR = { "E4", "通讯IO错误(Communication IO error)" };
	public static final String[] COMMUNICATE_ERROR_STX_ERROR = { "E5", "STX错误(STX error)" };
	public static final String[] COMMUNICATE_ERROR_ETX_ERROR = { "E6", "ETX错误(ETX error)" };
	public static final String[] COMMUNICATE_ERROR_LRC_ERROR = { "E7", "LRC错误(LRC error)" };
	public static final String[] COMMUNICATE_ERROR_BACK_CMD_ERROR = { "E8", "返回指令错误(Wrong command echoed)" };
	public static final String[] COMMUNICATE_ERROR_OTHER = { "E9", "通讯错误(Communication error)" };
	public static final String[] COMMUNICATE_ERR_RESULT_NULL = { "EA", "返回结果为空(Result is null)" };
	public static final String[] COMMUNICATE_ERR_IMG_WIDTH = { "EB", "图片宽度错误(Image width error)" };

	/**
	 * The lookup table for setErrMsg; a code that is not listed here gets the generic message.
	 */
	public static final String[][] SDK_ERRCODE = { TERMINAL_CMD_RSP_CODE_OK, TERMINAL_CMD_RSP_CODE_ERR_PARAM,
			TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT, TERMINAL_CMD_RSP_CODE_ERR_OTHER, SDK_CMD_ERROR_PARAM,
			SDK_CMD_TERMINAL_RESULT, COMMUNICATE_ERROR_TIMEOUT, COMMUNICATE_ERROR_STOP, COMMUNICATE_ERROR_IO_ERROR,
			COMMUNICATE_ERROR_STX_ERROR, COMMUNICATE_ERROR_ETX_ERROR, COMMUNICATE_ERROR_LRC_ERROR,
			COMMUNICATE_ERROR_BACK_CMD_ERROR, COMMUNICATE_ERROR_OTHER, COMMUNICATE_ERR_RESULT_NULL,
			COMMUNICATE_ERR_IMG_WIDTH };

	private String errCode;

	public SDKException(String errCode) {
		super(setErrMsg(errCode));
		this.errCode = errCode;
	}

	/**
	 * Meant for one of the pairs above: index 0 must be the code and index 1 the message.
	 */
	public SDKException(String[] errCode) {
		super(errCode[1]);
		this.errCode = errCode[0];
	}

	public String getErrCode() {
		return errCode;
	}

	/**
	 * Scans the whole table without stopping, so if two entries shared a code the last one would
	 * win. For example, "FE" matches "fe" and yields the timeout message. A null code matches
	 * nothing and gets the default message.
	 */
	private static String setErrMsg(String errCode) {
		String errMsg = "(其他错误,未在错误列表)Other error";
		for (String[] err : SDK_ERRCODE) {
			if (err[0].equalsIgnoreCase(errCode)) {
				errMsg = err[1];
			}
		}
		return errMsg;
	}
}
