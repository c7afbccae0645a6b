package com.evretec.command.pinpad;

import com.evretec.command.BaseCommand;
import com.evretec.command.CommandResponse;
import com.evretec.command.Transfer;
import com.evretec.command.device2.TerminalCommand;
import com.evretec.command.device2.TerminalInfo;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.ped.MACResult;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

import java.util.Arrays;

/**
 * Sends pin pad commands in the 0x1a group through Transfer. Most methods check twice: a non-OK
 * response code throws SDKException, then a non-zero first parameter byte (the status) throws
 * PINPADException carrying that byte in hex. Requests are flat byte arrays of single bytes, LLVAR
 * fields (two length bytes from LengthUtil, then the data) and fixed fields with no length.
 */
public class PinPadCommands extends BaseCommand {

	private static PinPadCommands _this = null;

	/**
	 * Created on the first call; later calls return the same instance.
	 */
	public static PinPadCommands getInstance() {
		if (_this == null)
			_this = new PinPadCommands();
		
		return _this;
	}
	
	/**
	 * Calculate MAC
	 * 
	 * @param algorithm Message Authentication Algorithm
	 * @param KEK Index
	 * @param Work Index
	 * @param ENC Index
	 * @param data Required, padded with zeros to a multiple of 8 bytes
	 * @param IV Initial vector, 16 or 8 bytes depending on the terminal model; zero filled by default
	 * @param firstBlock Block flag; 2 (or 3 when Work is 6) gives a 16-byte MAC
	 * @param Param Temporary parameters
	 * @param nextBlock Next block flag
	 * @throws PINPADException 
	 */
	public MACResult calculateMac(byte algorithm,byte KEK,byte Work,byte ENC,
			byte[] data,byte[] IV,byte firstBlock,byte[] Param,byte nextBlock) throws PINPADException, SDKException {
		
		if (data == null) throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		
		// Rounds the length up to a multiple of 8, e.g. 13 bytes gives temp 5 and data_len 16,
		// while 16 stays 16. The new array supplies the zero padding.
		int temp = data.length%8;
		int data_len = (temp == 0 ? data.length : data.length+8-temp);
		
		byte[] tempbuf = new byte[data_len];
		System.arraycopy(data, 0, tempbuf, 0, data.length);
		
		int field_len = (Param == null ? 0:Param.length);
		// Layout: 4 single bytes, 2 length bytes, padded data, 8-byte IV, firstBlock, 2 length
		// bytes, Param, nextBlock. With 13 data bytes and no Param that is 16 + 18 = 34 bytes.
		byte[] buffer = new byte[tempbuf.length+17+field_len+1];
		byte[] ivBuffer;
		
		// The model is queried on every call. This list includes model type 5, which
		// encryptWithKey and calcMacWithKey do not.
		TerminalInfo terminalInfo = TerminalCommand.getInstance().getTerminalModelInfo();
		// these terminal models take a 16-byte IV
		if((terminalInfo.getModelType() == 1 && terminalInfo.getModelVersion() > 122) || terminalInfo.getModelType() == 4|| terminalInfo.getModelType() == 5)  {
			
			// Eight more bytes for the 16-byte IV; the rest of the layout is unchanged.
			buffer = new byte[tempbuf.length+25+field_len+1];
			ivBuffer = new byte[16];
			// An IV longer than the slot is ignored entirely and an all-zero IV is sent. A shorter
			// one is copied to the start and the rest stays zero.
			if(IV != null && IV.length <= 16){
				System.arraycopy(IV, 0, ivBuffer, 0,
					   IV.length);
			}
		}else{
			
			ivBuffer = new byte[8];
			if(IV != null && IV.length <= 8){
				System.arraycopy(IV, 0, ivBuffer, 0,
					   IV.length);
			}
		}
				
		buffer[0] = algorithm;
		
		buffer[1] = KEK;
		buffer[2] = Work;
		buffer[3] = ENC;
		
		byte[] len = LengthUtil.len2LLVAR(tempbuf.length);//不整除8时数据长度补成8的整数倍
		
		// The length field carries the padded length, so 13 data bytes are announced as 16.
		buffer[4] = len[0];
		buffer[5] = len[1];

		System.arraycopy(tempbuf, 0, buffer, 6, tempbuf.length);
		
		int pos = 0;
		pos = pos + 6 + tempbuf.length;
		// The IV has no length prefix; its width comes only from the model check above.
		pos = appandFIXEDBuffer(buffer, pos, ivBuffer);
		
		buffer[pos] = firstBlock;
		pos++;
		pos = appendLLVARBuffer(buffer, pos, Param);
		buffer[pos] = nextBlock;
		
		byte[] name = new byte[] { 0x1a, 0x04 };
		CommandResponse response = Transfer.getInstance().translate(name, buffer, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode()))
			throw new SDKException(response.getRespCode());
			
		byte[] recvBuffer = response.getParams();
		// The status byte is checked before the MAC bytes that follow it are read.
		if (recvBuffer[0] != 0x00)
			throw new PINPADException(StringUtil.byte2HexStr(new byte[]{recvBuffer[0]}));
		
		MACResult ret = new MACResult();		
		byte[] mac = new byte[8];
		if(firstBlock ==2 || (Work == 6 && firstBlock == 3)){
			mac = new byte[16];
		}
		System.arraycopy(recvBuffer, 1, mac, 0, mac.length);
		
		String retStr = StringUtil.byte2HexStr(mac);
		ret.setMAC(retStr);
				
		return ret;
	}
	
	/**
	 * Set flag
	 * 
	 * @param flag
	 * @throws PINPADException
	 * 
	 */
	public void setFlag(byte flag) throws PINPADException, SDKException {
		// 26 and 50 are 0x1a and 0x32 written in decimal.
		byte[] name = new byte[] { 26, 50 };
		byte[] buffer = new byte[] { flag };
		
		CommandResponse rsp = Transfer.getInstance().translate(name, buffer, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			throw new SDKException(rsp.getRespCode());
			
		byte[] params = rsp.getParams();
		if (params[0] != 0x00)
			throw new PINPADException(StringUtil
					.byte2HexStr(new byte[] { params[0] }));		
	}
	
	/**
	 * Check whether the pin pad responds
	 * 
	 * @throws SDKException
	 * @return true when the terminal answers with the OK response code
	 * 
	 */
	public boolean isReady() throws SDKException {
		byte[] name = new byte[] { 0x1a, 0x1f };
		
		CommandResponse rsp = Transfer.getInstance().translate(name, null, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			throw new SDKException(rsp.getRespCode());
		
		// This never returns false; any non-OK response code throws.
		return true;
	}
	
	/**
	 * Set Pin pad Mode
	 * 
	 * @param mode 0 or 1
	 * 			  
	 * @throws SDKException
	 * 
	 */
	public boolean switchMode(byte mode) throws SDKException {
		byte[] name = new byte[] { 0x1a, 0x2f };
		// Only 0 and 1 are accepted.
		if (mode < 0 || mode > 1)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

		byte[] buffer = new byte[] { mode };
		CommandResponse rsp = Transfer.getInstance().translate(name, buffer, 10000, 0);

		// A non-OK response code gives false instead of an exception, and the status byte is not
		// read.
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			return true;
		else
			return false;
			
	}


	/**
	 * Set parameters
	 * 
	 * @param debugged
	 * @param local_debug
	 * @return always true on success
	 * @throws PINPADException
	 */
	public boolean setParam(byte debugged, byte local_debug)
			throws PINPADException, SDKException {
		byte[] name = new byte[] { 0x1a, 0x1e };
		
		byte[] buffer = new byte[] { debugged,local_debug };
		
		CommandResponse rsp = Transfer.getInstance().translate(name, buffer, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			throw new SDKException(rsp.getRespCode());
			
		byte[] params = rsp.getParams();
		if (params[0] != 0x00)
			throw new PINPADException(StringUtil
					.byte2HexStr(new byte[] { params[0] }));

		return true;
	}
	
	/**
	 * Load key
	 * 
	 * @param keyType
	 * @param keyIndex
	 *            Slot No
	 * @param keyData
	 *            Can be empty, otherwise length must be 3 bytes
	 * @param keyCheck
	 *            Loaded key's check value
	 * @return always true on success
	 * @throws PINPADException
	 */
	public boolean loadKey(byte keyType, byte keyIndex, byte[] keyData,
			byte[] keyCheck) throws PINPADException, SDKException {
		byte[] name = new byte[] { 0x1a, 0x19 };
		
		// The 4 counts keyType, keyIndex and the two length bytes of keyCheck. keyData goes in
		// without a length prefix and must be exactly 3 bytes. Example: 3-byte keyData and 4-byte
		// keyCheck make 11 bytes.
		int fieldLen = 4;
		
		if(keyData != null){
			if((keyData.length != 3)){
				throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
			}
			fieldLen += keyData.length;
		}
		
		if (keyCheck != null)
			fieldLen += keyCheck.length;
		
		byte[] buffer = new byte[fieldLen];
		
		buffer[0] = keyType;
		buffer[1] = keyIndex;
		
		int pos = 2;
		pos = appandFIXEDBuffer(buffer, pos, keyData);
		
		pos = appendLLVARBuffer(buffer, pos, keyCheck);
		
		CommandResponse rsp = Transfer.getInstance().translate(name, buffer, 10000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			throw new SDKException(rsp.getRespCode());
			
		byte[] params = rsp.getParams();
		if (params[0] != 0x00)
			throw new PINPADException(StringUtil
					.byte2HexStr(new byte[] { params[0] }));

		return true;
	}
	
	
	
	/**
	 * Import Key.
	 * 
	 * @param keyType
	 * @param keyData
	 * @return always true on success
	 * @throws PINPADException
	 */
	public boolean importKey(byte keyType, byte[] keyData)
			throws PINPADException, SDKException {
		byte[] name = new byte[] { 0x1a, 0x1B };

		if (keyData == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}

		// The 3 counts keyType and the two length bytes.
		byte[] buffer = new byte[keyData.length + 3];

		buffer[0] = keyType;
		int pos = 1;
		pos = appendLLVARBuffer(buffer, pos, keyData);

		CommandResponse rsp = Transfer.getInstance().translate(name, buffer,
				5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			throw new SDKException(rsp.getRespCode());

		byte[] params = rsp.getParams();
		if (params[0] != 0x00)
			throw new PINPADException(StringUtil
					.byte2HexStr(new byte[] { params[0] }));
		return true;
	}

	
	/**
	 * Set Key Information
	 * 
	 * @param encrypt Encrypt Flag; data is required when it is 0
	 * @param data
	 * @param enc_type Encrypt Type
	 * @param mode Mode
	 * @return true when the terminal answers with the OK response code
	 * @throws SDKException
	 */
	public boolean setKeyConfig(byte encrypt,byte[] data, byte enc_type, byte mode) throws SDKException {
		byte[] name = new byte[] { 0x1a, 0x2e };
		
		if(encrypt == 0 && data == null){
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		
		int dataLen = (data == null ? 0 : data.length);
		
		// The 5 counts encrypt, two length bytes, enc_type and mode. With null data a zero
		// length field is written, so enc_type and mode stay at offsets 3 and 4.
		byte buffer[] = new byte[dataLen+5];
		
		buffer[0] = encrypt;
		int pos = 1;
		if(data != null)
			pos = appendLLVARBuffer(buffer, pos, data);
		else
			pos = appendLLVARBuffer(buffer, pos, new byte[0]);
		buffer[pos] = enc_type;pos++;
		buffer[pos] = mode;
		
		CommandResponse rsp = Transfer.getInstance().translate(name, buffer, 10000, 0);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			return true;
		
		else
			return false;
	}
	
	/**
	 * Get response data
	 * 
	 * @return the raw response parameters
	 * @throws SDKException
	 */
	public byte[] getResponseData() throws SDKException {
		byte[] name = new byte[] { 0x1a, 0x2d };

		// The response code is not checked; the raw parameters are returned whatever the terminal
		// answered.
		CommandResponse rsp = Transfer.getInstance().translate(name, null, 10000, 0);
		return rsp.getParams();
	}

	
	/**
	 * Get key infomation
	 * 
	 * @param type
	 * @param index
	 *            0x11, 0x12 and 0x13 return 16 bytes, others 8 bytes
	 * @return Key value
	 * @throws PINPADException
	 */
	public byte[] getKeyInfo(byte type, byte index)
			throws PINPADException, SDKException {
		byte[] name = new byte[] { 0x1a, 0x1c };
						
		byte[] buffer = new byte[] { type,index };

		CommandResponse rsp = Transfer.getInstance().translate(name, buffer,
				10000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			throw new SDKException(rsp.getRespCode());

		byte[] params = rsp.getParams();
		if (params[0] != 0x00)
			throw new PINPADException(StringUtil
					.byte2HexStr(new byte[] { params[0] }));

		int keylen = 8;

		if(index == 0x12 || index == 0x13 || index == 0x11){
			keylen = 16;

			// The length is checked before copying; bytes after the key are ignored.
			if (params.length < 1 + 16)
				throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
		}else{
			
			if (params.length < 1 + 8)
				throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
		}
		byte[] data = new byte[keylen];

		System.arraycopy(params, 1, data, 0, data.length);

		return data;
	}
	
	/**
	 * Encrypted data with Key
	 * 
	 * @param keyType
	 * @param keyIndex
	 * @param algorithm
	 * @param mode
	 * @param KEK
	 * @param data
	 *            Plain text
	 * @param IV
	 *            Initial vector, 16 or 8 bytes depending on the terminal model
	 * @param keyInfo
	 * @return cipher text
	 * @throws PINPADException
	 * @throws SDKException
	 */
	public byte[] encryptWithKey(byte keyType, byte keyIndex, byte algorithm,
			byte mode,byte KEK,byte[] data,byte[] IV,byte[] keyInfo) throws PINPADException,SDKException {
		byte[] name = new byte[] { 0x1a, 0x34 };
		
		if (data == null)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		
		int temp = (keyInfo == null ? 0:keyInfo.length);
		// Layout: 5 single bytes, 2 length bytes, data, 8-byte IV, 2 length bytes, keyInfo.
		byte[] dataBuffer = new byte[data.length+17+temp];
		byte[] ivBuffer;

		// Unlike calculateMac, model type 5 gets an 8-byte IV here.
		TerminalInfo terminalInfo = TerminalCommand.getInstance().getTerminalModelInfo();
		// these terminal models take a 16-byte IV
		if((terminalInfo.getModelType() == 1 && terminalInfo.getModelVersion() > 122) || terminalInfo.getModelType() == 4 )  {
			
			dataBuffer = new byte[data.length+17+temp+8];
			ivBuffer = new byte[16];
			if(IV != null && IV.length <= 16){
				System.arraycopy(IV, 0, ivBuffer, 0,
					   IV.length);
			}
		}else{
			
			ivBuffer = new byte[8];
			if(IV != null && IV.length <= 8){
				System.arraycopy(IV, 0, ivBuffer, 0,
					   IV.length);
			}
		}
				
		dataBuffer[0] = keyType;
		dataBuffer[1] = keyIndex;
		dataBuffer[2] = algorithm;
		dataBuffer[3] = mode;
		dataBuffer[4] = KEK;
		
		int pos = 5;
		pos = appendLLVARBuffer(dataBuffer, pos, data);
		
		pos = appandFIXEDBuffer(dataBuffer, pos, ivBuffer);
		
		pos = appendLLVARBuffer(dataBuffer, pos, keyInfo);
		
		CommandResponse rsp = Transfer.getInstance().translate(name, dataBuffer,
				5000, 0);
		
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			throw new SDKException(rsp.getRespCode());

		// The cipher text LLVAR starts at offset 11, after the status byte and ten more bytes that
		// are not returned.
		byte[] params = rsp.getParams();
		
		if (params[0] != 0x00)
			throw new PINPADException(StringUtil
					.byte2HexStr(new byte[] { params[0] }));

		// Cipher text
		LLVARBufferQueue queue = getLLVARBuffer(params, 11);
		return queue.data;
	}
	
	/**
	 * Encrypt the data
	 * 
	 * @param keyType
	 * @param keyIndex
	 * @param algorithm
	 * @param mode
	 * @param data
	 *            Plaintext
	 * @return cipher text
	 * @throws PINPADException
	 * @throws SDKException
	 */
	public byte[] getEncryptedData(byte keyType, byte keyIndex, byte algorithm, byte mode, byte[] data)
			throws PINPADException, SDKException {
		byte[] name = new byte[] { 0x1a, 0x1d };

		if (data == null)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

		// The 6 counts four single bytes and the two length bytes.
		byte[] buffer = new byte[data.length + 6];

		buffer[0] = keyType;
		buffer[1] = keyIndex;
		buffer[2] = algorithm;
		buffer[3] = mode;

		int pos = 4;
		pos = appendLLVARBuffer(buffer, pos, data);

		CommandResponse rsp = Transfer.getInstance().translate(name, buffer,
				5000, 0);

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			throw new SDKException(rsp.getRespCode());

		byte[] params = rsp.getParams();
		if (params[0] != 0x00)
			throw new PINPADException(StringUtil
					.byte2HexStr(new byte[] { params[0] }));

		// Cipher text
		LLVARBufferQueue queue = getLLVARBuffer(params, 1);
		return queue.data;
	}

	/**
	 * Calculate MAC
	 * @param macIndex
	 *            0x11, 0x12 and 0x13 return a 16-byte MAC, others 8 bytes
	 * @param algorithm Algorithm
	 * @param mode
	 * @param flag
	 *            Byte sent between data and IV
	 * @param data Plain text
	 * @param IV Initial Vector
	 * @return  MAC Result
	 * @throws PINPADException
	 */
	public byte[] calcMac(byte macIndex,byte algorithm, byte mode,byte flag,byte[] data,byte[] IV) 
			throws PINPADException, SDKException {
		byte[] name = new byte[] { 0x1a, 0x05 };

		if (data == null)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

		int temp = (IV == null ? 0:IV.length);
				
		// Layout: 3 single bytes, LLVAR data, flag, LLVAR IV. The IV carries its own length, so no
		// model check is needed and any length is sent.
		byte[] buffer = new byte[data.length+5+2+temp+1];

		buffer[0] = macIndex;
		buffer[1] = algorithm;
		buffer[2] = mode;

		int pos = 3;
		pos = appendLLVARBuffer(buffer, pos, data);
		buffer[pos] = flag;pos++;
		
		pos = appendLLVARBuffer(buffer, pos, IV);
		
		CommandResponse rsp = Transfer.getInstance().translate(name, buffer,
				10000, 0);

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			throw new SDKException(rsp.getRespCode());

		byte[] params = rsp.getParams();
		if (params[0] != 0x00)
			throw new PINPADException(StringUtil
					.byte2HexStr(new byte[] { params[0] }));

		int macLen = 8;

		if(macIndex == 0x12 || macIndex == 0x13 || macIndex == 0x11){
			macLen = 16;
			
			// MAC check
			if (params.length < 1 + 16)
				throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
		}else{
			
			// MAC check
			if (params.length < 1 + 8)
				throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
		}
		
		byte[] mac = new byte[macLen];
		System.arraycopy(params, 1, mac, 0, mac.length);
		
		return mac;
	}
	
	/**
	 * Calculate MAC with Key
	 * 
	 * @param messageType
	 * @param mode
	 * @param keyType
	 * @param keyIndex
	 * @param MAC
	 *            Data to be processed
	 * @param IV
	 *            Initial value, 16 or 8 bytes depending on the terminal model
	 * @param keyCheck
	 * @return MAC
	 * @throws PINPADException
	 * @throws SDKException
	 */
	public byte[] calcMacWithKey(byte messageType,byte mode,byte keyType,byte keyIndex,byte[] MAC,byte[] IV,byte[] keyCheck) 
			throws PINPADException, SDKException {
		byte[] name = new byte[] { 0x1a, 0x03 };

		if (MAC == null)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

		int temp = (keyCheck == null ? 0:keyCheck.length);
		
		// Layout: 4 single bytes, LLVAR MAC, 8-byte IV, LLVAR keyCheck. The 16 is 4 + 2 + 8 + 2.
		byte[] dataBuffer = new byte[MAC.length+16+temp];
		byte[] ivBuffer;

		// Same model list as encryptWithKey: type 5 gets an 8-byte IV.
		TerminalInfo terminalInfo = TerminalCommand.getInstance().getTerminalModelInfo();
		// these terminal models take a 16-byte IV
		if((terminalInfo.getModelType() == 1 && terminalInfo.getModelVersion() > 122) || terminalInfo.getModelType() == 4 )  {
			
			dataBuffer = new byte[MAC.length+16+temp+8];
			ivBuffer = new byte[16];
			if(IV != null && IV.length <= 16){
				System.arraycopy(IV, 0, ivBuffer, 0,
					   IV.length);
			}
		}else{
			
			ivBuffer = new byte[8];
			if(IV != null && IV.length <= 8){
				System.arraycopy(IV, 0, ivBuffer, 0,
					   IV.length);
			}
		}
		
		dataBuffer[0] = messageType;
		dataBuffer[1] = mode;
		dataBuffer[2] = keyType;
		dataBuffer[3] = keyIndex;
		
		int pos = 4;
		pos = appendLLVARBuffer(dataBuffer, pos, MAC);
		
		pos = appandFIXEDBuffer(dataBuffer, pos, ivBuffer);
		
		pos = appendLLVARBuffer(dataBuffer, pos, keyCheck);
		
		CommandResponse rsp = Transfer.getInstance().translate(name, dataBuffer,
				5000, 0);

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			throw new SDKException(rsp.getRespCode());

		byte[] params = rsp.getParams();
		if (params[0] != 0x00)
			throw new PINPADException(StringUtil
					.byte2HexStr(new byte[] { params[0] }));

		// MAC
		LLVARBufferQueue queue = getLLVARBuffer(params, 1);
		
		return queue.data;
	}
	
	/**
	 * Get PIN Block
	 * 
	 * @param mac_manager
	 * @param enc_manager
	 * @param format
	 *            PIN Format
	 * @param enableEnter
	 * @param pinTimeOut
	 *            sent as one byte; 3 gives a 16-byte PIN block, others 8 bytes
	 * @param piedFormat
	 *            PAN Field
	 * @param IV
	 * @return encrypted PIN
	 * @throws PINPADException
	 * @throws SDKException
	 */
	public byte[] getPinBlock(byte mac_manager,byte enc_manager,byte format,boolean enableEnter,
			int pinTimeOut,byte[] piedFormat,byte[] IV)
			throws PINPADException, SDKException {
		byte[] name = new byte[] { 0x1a, 0x02 };

		if (piedFormat == null)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

		int temp = (IV == null ? 0:IV.length);
		
		// Layout: 5 single bytes, LLVAR piedFormat, LLVAR IV.
		byte[] buffer = new byte[piedFormat.length+7+2+temp];
		
		buffer[0] = mac_manager;
		buffer[1] = enc_manager;
		buffer[2] = format;
		buffer[3] = (byte) (enableEnter ? 0x01 : 0x00);
		// Only the low byte is sent, so 300 goes out as 44. The block length test below compares
		// the same low byte, so 259 is sent as 3 and a 16-byte block is read.
		buffer[4] = (byte) pinTimeOut;

		byte[] len = LengthUtil.len2LLVAR(piedFormat.length);

		buffer[5] = len[0];
		buffer[6] = len[1];

		System.arraycopy(piedFormat, 0, buffer, 7, piedFormat.length);

		int pos = 7;
		pos = pos + piedFormat.length;
		pos = appendLLVARBuffer(buffer, pos, IV);
		
		CommandResponse rsp = Transfer.getInstance().translate(name, buffer,
				5000, 0);
		
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			throw new SDKException(rsp.getRespCode());

		byte[] params = rsp.getParams();
		
		if (params[0] != 0x00)
			throw new PINPADException(StringUtil
					.byte2HexStr(new byte[] { params[0] }));

		int pinblockLen = 8;
		
		if(buffer[4] == 3){
			pinblockLen = 16;
			
			if (params.length < 1 + 16)
				throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
		}else{
			
			if (params.length < 1 + 8)
				throw new SDKException(SDKException.SDK_CMD_TERMINAL_RESULT);
		}
		
		byte[] pinblock = new byte[pinblockLen];
		
		System.arraycopy(params, 1, pinblock, 0, pinblock.length);
		
		return pinblock;
	}
	
	/**
	 * Get Data Encrypt
	 * 
	 * @param type
	 * @param manager
	 *            ENC KEY manager
	 * @param mode
	 * @param data
	 *            Required
	 * @param plaintext
	 *            Required
	 * @param options
	 * @return encrypted data
	 * @throws PINPADException
	 */
	public byte[] getDataMac(byte type,byte manager, byte mode,byte[] data,byte[] plaintext,byte[] options) 
			throws PINPADException, SDKException {
		byte[] name = new byte[] { 0x1a, 0x17 };

		if (plaintext == null || data == null)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

		int temp = (options == null ? 2:2+options.length);
				
		// Layout: 2 single bytes, LLVAR data, LLVAR plaintext, mode, LLVAR options. The two length
		// bytes for options are reserved even when options is null.
		byte[] buffer = new byte[data.length+3+2+plaintext.length+2+temp];

		buffer[0] = type;
		buffer[1] = manager;
		
		int pos = 2;
		pos = appendLLVARBuffer(buffer, pos, data);
		
		pos = appendLLVARBuffer(buffer, pos,plaintext);
		
		buffer[pos] = mode;pos++;
		
		pos = appendLLVARBuffer(buffer, pos, options);
		
		CommandResponse rsp = Transfer.getInstance().translate(name, buffer,5000, 0);

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			throw new SDKException(rsp.getRespCode());

		byte[] params = rsp.getParams();
		if (params[0] != 0x00)
			throw new PINPADException(StringUtil
					.byte2HexStr(new byte[] { params[0] }));

		// Data
		LLVARBufferQueue queue = getLLVARBuffer(params, 1);
		
		return queue.data;
	}
	
	/**
	 * Send two parameter bytes and data, return the data field of the answer
	 * 
	 * @param type
	 * @param mode
	 * @param data
	 * @return response data
	 * @throws SDKException also when the terminal reports a non-zero status
	 */
	public byte[] processData(byte type, byte mode, byte[] data) throws SDKException {
		byte[] name = new byte[] { 0x1a, 0x2c };

		// data must not be null. The 4 counts type, mode and two length bytes.
		byte[] buffer = new byte[data.length + 4];

		buffer[0] = type;
		buffer[1] = mode;

		int pos = 2;
		pos = appendLLVARBuffer(buffer, pos, data);

		CommandResponse rsp = Transfer.getInstance().translate(name, buffer,
				10000, 0);

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			throw new SDKException(rsp.getRespCode());

		byte[] params = rsp.getParams();
		if (params[0] != 0x00)
			throw new SDKException("" + params[0]);

		// skip the status byte
		byte[] result = new byte[params.length - 1];
		System.arraycopy(params, 1, result, 0, result.length);

		// After the status byte is dropped, the copy starts with the length bytes, hence offset 0.
		LLVARBufferQueue queue = getLLVARBuffer(result, 0);
		return queue.data;
	}

	/**
	 * Read data by index
	 * 
	 * @param index
	 *            0~255
	 * @return response data
	 * @throws SDKException
	 */
	public byte[] readData(int index) throws SDKException {
		if (index < 0 || index > 255)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

		byte[] name = new byte[] { 0x1a, 0x2a };
		// Values 128 to 255 wrap to negative bytes on the cast, but the transmitted bits match,
		// e.g. 255 is sent as 0xff.
		byte[] buffer = new byte[] { (byte) index };

		CommandResponse rsp = Transfer.getInstance().translate(name, buffer,
				5000, 0);

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			throw new SDKException(rsp.getRespCode());

		// No status byte is checked here. The LLVAR is read from offset 0 of the parameters.
		LLVARBufferQueue queue = getLLVARBuffer(rsp.getParams(), 0);
		return queue.data;
	}

	/**
	 * Get Pin Block
	 * 
	 * @param maxPinLen
	 * @param minPinLen
	 * @param activerow
	 * @param activef1
	 *            up to 20 bytes, padded with 0xff
	 * @param pan
	 *            Card Information
	 * @param activef2
	 * @param activef3
	 * @return String[0]: PinBlock, String[1]: Count of remainder input
	 * @throws PINPADException
	 */
	public String[] getEncryptedPin(byte maxPinLen, byte minPinLen, byte activerow,byte[] activef1,
			String pan,byte[] activef2, byte activef3)
			throws PINPADException, SDKException {
		byte[] name = new byte[] { 0x1a, 0x1a };

		// && binds tighter than ||. A null pan always throws; an empty pan is allowed only when
		// minPinLen is 4, 5, 7 or 8.
		if (pan == null || pan.length() <= 0 && (minPinLen != 0x04 && minPinLen != 0x05 && minPinLen != 0x07 && minPinLen != 0x08))
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

		// The pan is encoded as GBK before being sent as an LLVAR field.
		byte[] tempbuf = StringUtil.str2bytesGBK(pan);

		int temp = (activef2 == null ? 0:activef2.length);
		
		// Layout: 3 single bytes, a 20-byte fixed field, LLVAR pan, LLVAR activef2, activef3. The
		// 27 + 1 is 3 + 20 + 2 + 2 + 1.
		byte[] buffer = new byte[tempbuf.length + 27 + temp + 1];

		buffer[0] = maxPinLen;
		buffer[1] = minPinLen;
		buffer[2] = activerow;

		byte[] tmp = new byte[20];
		Arrays.fill(tmp, (byte) 0xff);
		// An activef1 longer than 20 bytes is dropped, and all 20 bytes go out as 0xff.
		if(activef1 != null && activef1.length <= 20){
			System.arraycopy(activef1, 0, tmp, 0, activef1.length);
		}
		
		System.arraycopy(tmp, 0, buffer, 3, tmp.length);
		
		int pos = 3 + tmp.length;
		pos = appendLLVARBuffer(buffer, pos, tempbuf);
		
		pos = appendLLVARBuffer(buffer, pos, activef2);
		
		buffer[pos] = activef3;

		// The timeout here is 1000, shorter than the 5000 or 10000 used elsewhere.
		CommandResponse rsp = Transfer.getInstance().translate(name, buffer,
				1000, 0);

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			throw new SDKException(rsp.getRespCode());

		byte[] params = rsp.getParams();
		if (params[0] != 0x00)
			throw new PINPADException(StringUtil
					.byte2HexStr(new byte[] { params[0] }));

		// Pin Block
		LLVARBufferQueue queue = getLLVARBuffer(params, 1);

		// Remainder interval count follows the pin block
		String[] ret = new String[] { StringUtil.byte2HexStr(queue.data),
				StringUtil.byte2HexStr(getFIXBuffer(params, 10, queue.offset).data) };

		return ret;
	}

	/**
	 * Check flag
	 * 
	 * @param flag
	 * @throws SDKException
	 * @return true when the terminal status byte is 0
	 * 
	 */
	public boolean checkFlag(byte flag) throws SDKException {
		byte[] name = new byte[] { 0x1a, 0x33 };
		
		byte[] tmp = new byte[] { flag };
		
		CommandResponse rsp = Transfer.getInstance().translate(name, tmp, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			throw new SDKException(rsp.getRespCode());
		
		byte[] params = rsp.getParams();
		// A non-zero status gives false instead of an exception.
		if (params[0] == 0x00)
			return true;
		else
			return false;
	}
	
	
	/**
	 * Reads the pin pad status: the status byte first, then an LLVAR field that is returned.
	 */
	public byte[] getPinpadStatus() throws PINPADException, SDKException {
		byte[] name = new byte[] { 0x1a, 0x31 };
		
		CommandResponse rsp = Transfer.getInstance().translate(name, null, 5000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(rsp.getRespCode()))
			throw new SDKException(rsp.getRespCode());
		
		byte[] params = rsp.getParams();
		if (params[0] != 0x00)
			throw new PINPADException(StringUtil
					.byte2HexStr(new byte[] { params[0] }));
		
		LLVARBufferQueue queue = getLLVARBuffer(params, 1);
		
		return queue.data;
	}

	/** len random bytes from the pin pad; a negative len is refused as readData refuses it. */
	public byte[] getRandomNumber(byte len) throws SDKException {
		return readData(len);
	}

	public byte[] encryptBlock(byte keyType, byte keyIndex, byte algorithm, byte mode, byte[] data)
			throws PINPADException, SDKException {
		return getEncryptedData(keyType, keyIndex, algorithm, mode, data);
	}

	/** encryptWithKey with KEK 0. */
	public byte[] encryptWithKey(byte keyType, byte keyIndex, byte algorithm, byte mode, byte[] data, byte[] IV,
			byte[] keyInfo) throws PINPADException, SDKException {
		return encryptWithKey(keyType, keyIndex, algorithm, mode, (byte) 0, data, IV, keyInfo);
	}

	public byte[] getEncryptedData(byte type, byte mode, byte[] data) throws SDKException {
		return processData(type, mode, data);
	}
}
