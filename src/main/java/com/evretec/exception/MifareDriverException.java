/*
 * Checked exception that carries a two-character result code from a Mifare card operation; its
 * message comes from the code table unless a description is given.
 */
package com.evretec.exception;

public class MifareDriverException extends Exception {
	private static final long serialVersionUID = 1L;

	public static final String[] SUCCESS={"00","执行成功(Success)"};
	public static final String[] BLOCK_ERROR = {"01", "块号错误(Block number error)"};
	public static final String[] OPERATE_ERROR = {"02", "执行错误(Execution error)"};
	public static final String[] KEY_TYPE = {"03", "密钥类型错误(KEY type error)"};
	public static final String[] OTHER = {"ff", "其他错误(Other error)"};
	
	public static final String[][] TERMINAL_CMD_ERRCODE = {SUCCESS,BLOCK_ERROR, OPERATE_ERROR, KEY_TYPE, OTHER};
	
	private String errCode;
	
	public MifareDriverException(String errCode){
		super(setErrMsg(errCode));
		this.errCode =errCode;
	}
	
	public MifareDriverException(String errCode,String errDesc){
		super(errDesc);
		this.errCode = errCode;
	}
	
	/**
	 * Uses only element 0, the code, and takes the message from the table again.
	 */
	public MifareDriverException(String[] errCode){
		super(setErrMsg(errCode[0]));
		this.errCode=errCode[0];
	}
	
	public String getErrCode() {
		return errCode;
	}
	
	/**
	 * Compares without regard to case, so "FF" matches "ff"; a code not in the table keeps the
	 * default text, and a null code throws NullPointerException.
	 */
	private static String setErrMsg(String errCode) {
		String errMsg = "(其他错误,未在错误列表)Other error";
		for (String[] err : TERMINAL_CMD_ERRCODE) {
			if(errCode.equalsIgnoreCase(err[0])){
				errMsg =err[1];
			}
		}
		return errMsg;
	}
	
	

}
