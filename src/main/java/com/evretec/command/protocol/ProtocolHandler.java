/*
 * Builds outgoing terminal frames and checks incoming ones. A frame is STX 0x02, a two-byte
 * length, an optional two-byte command, the parameters, an LRC byte and ETX 0x03, and the LRC
 * covers only the command and parameters. The parsers take the body that SerialTransfer reads
 * after STX and length. They compare its LRC byte before ETX with one recomputed over all earlier
 * bytes, and set executeId to 0 on a match, -2 on a mismatch and -1 when the body is too short.
 */
package com.evretec.command.protocol;

import android.util.Log;

import com.evretec.utils.LrcUtil;
import com.evretec.utils.StringUtil;

public class ProtocolHandler {
	public static final String TAG = "handleprotocol";
	private static final boolean DEBUG = false;

	/**
	 * 解析终端返回的报文
	 * @param resp
	 * @return
	 */
	public RespResult parseResponse(byte[] resp){
		RespResult respResult = new RespResult();
			
		// Needs at least two bytes, because resp[1] is read as the command before any length
		// check.
		respResult.setCmd(resp[1]);
		// Four bytes are dropped: the two command bytes at the front, and LRC and ETX at the end.
		// Example: a 7-byte body cmd0 cmd1 p0 p1 p2 lrc 03 gives length 3, params p0..p2, and
		// lrc_1 from index 5.
		int length = resp.length - 4;
		if (length > 0) {            //参数长度大于0 取出参数和校验位
			byte[] results = new byte[length];
			System.arraycopy(resp, 2, results, 0, length);
			respResult.setParams(results);
			byte lrc_1 = resp[length+2];
			byte[] cmdPayload = new byte[resp.length - 2];
			System.arraycopy(resp, 0, cmdPayload, 0, cmdPayload.length);
			byte lrc_2 = LrcUtil.lrc_check(cmdPayload);
	        Log.d(TAG, "返回数据:" + StringUtil.byte2HexStr(respResult.getParams()));
			// The response code is "00" whenever there is a payload, even when the LRC check then
			// fails.
			respResult.setRespCode(String.valueOf("00"));
			if (lrc_1 == lrc_2) {
				respResult.setExecuteId(0);            //校验成功 
			} else {
				respResult.setExecuteId(-2);            //校验失败 
			}
		} else {
			respResult.setExecuteId(-1);
		}
		return respResult;
	}
	
	/**
	 * 解析终端返回的报文
	 * @param resp
	 * @return
	 */
	public RespResult parseReply(byte[] resp, byte[] req){
		RespResult respResult = new RespResult();

		// Unlike parseResponse, params keep the two command bytes and cmd is left unset; only LRC
		// and ETX are dropped.
		int length = resp.length - 2;
		if (length > 0) {            //参数长度大于0 取出参数和校验位
			byte[] results = new byte[length];
			System.arraycopy(resp, 0, results, 0, length);
			respResult.setParams(results);
			byte lrc_1 = resp[0+length];
			byte[] cmdPayload = new byte[resp.length - 2];
			System.arraycopy(resp, 0, cmdPayload, 0, cmdPayload.length);
			byte lrc_2 = LrcUtil.lrc_check(cmdPayload);
	        Log.d(TAG, "返回数据:" + StringUtil.byte2HexStr(respResult.getParams()));
			respResult.setRespCode(String.valueOf("00"));
			if (lrc_1 == lrc_2) {
				respResult.setExecuteId(0);            //校验成功 
			} else {
				respResult.setExecuteId(-2);            //校验失败 
			}
		} else {
			respResult.setExecuteId(-1);
		}
		return respResult;
	}
	
	/**
	 * 构建发送给终端的通信报文
	 * @param cmd
	 * @return
	 */
	public byte[] buildRequest(byte[] cmd, byte[] params) {
		// Example: two command bytes and three parameters give a 10-byte frame with STX, length 5,
		// cmd at 3-4, params at 5-7, LRC at 8 and ETX at 9; the LRC input starts at index 3, so
		// STX and the length bytes are excluded.
		int lengths = (params != null && params.length > 0) ? params.length : 0;
		byte[] cmdPayload = new byte[lengths + 7];
		cmdPayload[0] = (byte) 0x02;
		byte[] bytetmp = StringUtil.shortToByteArrayTwo((short) (lengths + 2));
		cmdPayload[1] = bytetmp[0];
		cmdPayload[2] = bytetmp[1];
		cmdPayload[3] = cmd[0];
		cmdPayload[4] = cmd[1];
        Log.i("rest", "test");
		int tmpLength = 5;
		if (lengths > 0) {
			System.arraycopy(params, 0, cmdPayload, tmpLength, lengths);
			tmpLength += lengths;
		}
		byte[] cmdPayload2 = new byte[2+lengths];
		System.arraycopy(cmdPayload, 3, cmdPayload2, 0, cmdPayload2.length);

		byte lrc = LrcUtil.lrc_check(cmdPayload2);
		cmdPayload[tmpLength] = lrc;
		cmdPayload[tmpLength+1] = 0x03;

        Log.d("handleProtocol","请求报文:"+StringUtil.byte2HexStr(cmdPayload));
		return cmdPayload;
	}
	
	/**
	 * 构建发送给终端的通信报文
	 * @param cmd
	 * @return
	 */
	public byte[] buildFrame(byte[] cmd, byte[] params) {
		int tmpLength = 5;
		// With a null cmd, the command bytes and their two length units are omitted, the
		// parameters start at index 3 and the LRC covers only them.
		int frameLength = cmd != null ? 7 : 5;
		int lengths = (params != null && params.length > 0) ? params.length : 0;
		byte[] cmdPayload = new byte[lengths+frameLength];
		cmdPayload[0] = (byte) 0x02;
		byte[] bytetmp = StringUtil.shortToByteArrayTwo((short) (lengths ));
		if(cmd != null){
			bytetmp = StringUtil.shortToByteArrayTwo((short) (lengths + 2));
		}
		cmdPayload[1] = bytetmp[0];
		cmdPayload[2] = bytetmp[1];
		if(cmd != null){
			cmdPayload[3] = cmd[0];
			cmdPayload[4] = cmd[1];
		}else{
			tmpLength = 3;
		}
		Log.i("rest", "test");

		if (lengths > 0) {
			System.arraycopy(params, 0, cmdPayload, tmpLength, lengths);
			tmpLength += lengths;
		}
		byte[] cmdPayload2 = new byte[cmd != null ? 2+lengths : lengths];
		System.arraycopy(cmdPayload, 3, cmdPayload2, 0, cmdPayload2.length);

		byte lrc = LrcUtil.lrc_check(cmdPayload2);
		cmdPayload[tmpLength] = lrc;
		cmdPayload[tmpLength+1] = 0x03;


		Log.d("handleProtocol","请求报文:"+StringUtil.byte2HexStr(cmdPayload));
		return cmdPayload;
	}
	
	

}
