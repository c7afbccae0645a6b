/*
 * Wraps a secure key pad behind one singleton: key loading, key check values, MAC, data and PIN
 * encryption, random numbers and touch-screen takeover are forwarded to
 * PinPadCommands.getInstance(). Several loaders hex-decode their inputs and compare the leading
 * bytes of the device's reply against a caller-supplied check value. PIN entry is asynchronous:
 * startPinInput stores the context, key index, bundle and listener in fields and binds the PIN
 * service. The connection callback then fetches a PinPad, starts online input and relays its
 * callbacks to the stored listener, unbinding on cancel, confirm or error. The service calls back
 * into the touch-screen and encryptPIN methods through getInstance(), and a second startPinInput
 * overwrites the stored fields of the first.
 */
package com.evretec.smartposapi.ped;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evretec.aidl.pinservice.DeviceServiceEngine;
import com.evretec.aidl.pinservice.OperationPinListener;
import com.evretec.aidl.pinservice.PinPad;
import com.evretec.aidl.pinservice.PinPadInputListener;
import com.evretec.aidl.pinservice.PinServiceListener;
import com.evretec.command.pinpad.PinPadCommands;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.welbera.smartposapi.emv2.EmvL2;
import com.evretec.utils.DESUtil;
import com.evretec.utils.EncryptUtil;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

import java.util.Arrays;

/**
 * -Ped 密码键盘模块
 * 进行获取密钥信息，导入密钥，密钥运算，随机数产生等操作
 */
public class Ped {

	/**
	 * 根据索引删除密钥
	 * */
	// 根据索引删除DES密钥
	public static final  byte DELETE_KEY_TYPE_DES = 0x00;
	// 根据索引删除SM4密钥
	public static final  byte DELETE_KEY_TYPE_SM4 = 0x01;
	// 根据索引删除AES密钥
	public static final  byte DELETE_KEY_TYPE_AES = 0x02;

	/**
	 * 安全键盘工作密钥类型
	 * */
	// 安全键盘DES工作密钥类型-pinkey
	public static final  byte WORK_KEY_TYPE_PIN_KEY = 0x02;
	// 安全键盘DES工作密钥类型-datakey
	public static final  byte WORK_KEY_TYPE_DATA_KEY = 0x01;
	// 安全键盘DES工作密钥类型-mackey
	public static final  byte WORK_KEY_TYPE_MAC_KEY = 0x03;

	// 安全键盘SM4工作密钥类型-pinkey
	public static final  byte WORK_KEY_TYPE_SM4_PIN_KEY = 0x12;
	// 安全键盘SM4工作密钥类型-datakey
	public static final  byte WORK_KEY_TYPE_SM4_DATA_KEY = 0x11;
	// 安全键盘SM4工作密钥类型-mackey
	public static final  byte WORK_KEY_TYPE_SM4_MAC_KEY = 0x13;

	// 安全键盘AES密钥类型-pinkey
	public static final  byte WORK_KEY_TYPE_AES_PIN_KEY = 0x22;
	// 安全键盘AES密钥类型-datakey
	public static final  byte WORK_KEY_TYPE_AES_DATA_KEY = 0x21;
	// 安全键盘AES密钥类型-mackey
	public static final  byte WORK_KEY_TYPE_AES_MAC_KEY = 0x23;

	/**
	 * KEK密钥类型
	 * */
	// 传输密钥加密主密钥
	public static final  byte KEK_TYPE_TRANS_ENCTYPT_MASTER = 0x01;
	// 主密钥加密主密钥
	public static final  byte KEK_TYPE_MASTER_ENCTYPT_MASTER = 0x02;
	// 传输密钥加密传输密钥
	public static final  byte KEK_TYPE_TRANS_ENCTYPT_TRANS = 0x03;
	// 发卡行私钥传输密钥
	public static final  byte KEK_TYPE_TRANS_ISSUING_PRIVATE = 0x04;
	// 明文主密钥
	public static final  byte KEK_TYPE_UNENCTYPT_MASTER = (byte) 0xFF;

	/**
	 * 主密钥类型
	 * */
	// SM4传输密钥
	public static final  byte KEY_TYPE_SM4_TRANSFER_KEY = 0x14;
	// SM4主密钥
	public static final  byte KEY_TYPE_SM4_MASTER_KEY = 0x15;
	
	// AES传输密钥
	public static final  byte KEY_TYPE_AES_TRANSFER_KEY = 0x24;
	// AES主密钥
	public static final  byte KEY_TYPE_AES_MASTER_KEY = 0x25;

	// 密钥区的密钥类型
	public static final  byte  KEY_TYPE_ENCTYPTED_KEY = 0x01;
	/**
	 * These key-area types are passed as loadMKey's keyType. The byte values alone do not tell
	 * KEY_TYPE_TRANSFER_KEY from KEY_TYPE_GM_UNENCTYPTED_KEY (both 0x04). Nor do they tell
	 * KEY_TYPE_MASTER_KEY from KEY_TYPE_AES_ENCTYPTED_KEY (both 0x05).
	 */
	public static final  byte  KEY_TYPE_UNENCTYPTED_KEY = 0x02;
	public static final  byte  KEY_TYPE_GM_ENCTYPTED_KEY =0x03;
	public static final  byte  KEY_TYPE_GM_UNENCTYPTED_KEY =0x04;
	public static final  byte KEY_TYPE_AES_ENCTYPTED_KEY = 0x05;
	public static final  byte KEY_TYPE_AES_UNENCTYPTED_KEY = 0x06;
	public static final  byte KEY_TYPE_TRANSFER_KEY = 0x04;
	public static final  byte KEY_TYPE_MASTER_KEY = 0x05;
	// DES密钥
	public static final  byte KEY_TYPE_DES_KEY = 0x06;

	/**
	 * PIN输入类型
	 * */
	public static final  byte INPUT_PIN_TYPE_SCREEN = 0x04;
	// SM4算法
	public static final  byte INPUT_PIN_TYPE_SM4_SCREEN = 0x05;
	// AES算法
	public static final  byte INPUT_PIN_TYPE_AES_SCREEN = 0x07;

	/**
	 * PIN密钥类型
	 * */
	//MK/SK
	public static final  byte KEYS_TYPE_MK_SK = 0x00;
	//DUKPT
	public static final  byte KEYS_TYPE_DUKPT = 0x01;
	//FIXED
	public static final  byte KEYS_TYPE_FIXED = 0x02;
	// SM4算法
	public static final  byte KEYS_TYPE_SM4 = 0x03;
	// AES算法
	public static final  byte KEYS_TYPE_AES = 0x06;

	/**
	 * PIN加密身份识别类型
	 * */
	//PAN
	public static final  byte PAN_FLAG_PAN = 0x00;
	//PAN HASH VALUR
	public static final  byte PAN_FLAG_PAN_HASH_VALUE = 0x01;
	//ENCRYPT PINBLOCK
	public static final  byte PAN_FLAG_ENCRYPTED_PINBLOCK = 0x09;
	
	/**
	 * PIN加密掩码位或算法枚举类型
	 * */
	//嵌套DES加密算法，密钥、密码都不使用PAN供应因子遮掩
	public static final  byte ALGORITHMTYPE_NONUSE_PAN_SUPPLY_F = 0x05;
	//嵌套DES加密算法，密钥使用PAN供应因子掩码，密码不使用
	public static final  byte ALGORITHMTYPE_USE_PAN_SUPPLY_F = 0x03;
	//嵌套DES加密算法，密钥、密码都使用PAN供应因子随机化
	public static final  byte ALGORITHMTYPE_USE_PAN_SUPPLY_RANDOM = 0x06;
	//嵌套DES加密算法，密钥、密码都不使用PAN供应因子随机化
	public static final  byte ALGORITHMTYPE_NONUSE_PAN_SUPPLY_RANDOM = 0x04;
	//PinBlock加解密,使用PAN
	public static final  byte ALGORITHMTYPE_PINBLOCK = 0x02;
	// 使用SM4算法
	public static final  byte ALGORITHMTYPE_USE_SM4 = 0x07;
	// 什么都不做
	public static final  byte ALGORITHMTYPE_DO_NOTHING = 0x08;

	// 密码、密钥都随机化，cbc加密
	public static final  byte ALGORITHMTYPE_CBC_USE_PAN_SUPPLY_RANDOM= (byte) 0x86;
	// 密码、密钥都不使用PAN供应因子随机化，采用cbc加密
	public static final  byte ALGORITHMTYPE_CBC_NOTUSE_PAN_SUPPLY_RANDOM= (byte)0x84;

	/**
	 * PIN加密掩码位或算法枚举类型
	 * */
	//密码、密钥都使用PAN供应因子掩码，采用cbc加密
	public static final  byte ALGORITHMTYPE_CBC_USE_PAN_SUPPLY_F = (byte) 0x83;
	//密码、密钥都不使用PAN供应因子掩码，采用cbc加密
	public static final  byte ALGORITHMTYPE_CBC_NOTUSE_PAN_SUPPLY_F = (byte)0x85;

	/**
	 * PIN接口，加密工作密钥的密文字段运算模式
	 * */
	public  static final  byte ENCRYPT_MODE_ECB_ENCRYPT = 0x02;
	public  static final  byte ENCRYPT_MODE_ECB_DECRYPT = 0x04;
	public  static final  byte ENCRYPT_MODE_CBC_ENCRYPT = 0x01;
	public  static final  byte ENCRYPT_MODE_CBC_DECRYPT = 0x03;
	// 先解码后运算的模式
	public  static final  byte ENCRYPT_MODE_DIRECT_ENCRYPT = 0x0F;
	public  static final  byte ENCRYPT_MODE__DIRECT_DECRYPT = (byte) 0xF0;

	/**
	 * PIN接口，加密工作密钥的
	 * */
	// 使用   DES密钥解密主密钥
	public  static final  byte   DECODE_KEY_TYPE_DES_MASTER = 0x00;
	// 使用 传输密钥加密主密钥
	public  static final  byte   DECODE_KEY_TYPE_TRANS = 0x01;
	// 使用 SM4密钥解密主密钥
	public  static final  byte   DECODE_KEY_TYPE_SM4_MASTER = 0x02;
	// 使用 AES密钥解密主密钥
	public  static final  byte   DECODE_KEY_TYPE_AES_MASTER = 0x03;


	/**
	 * 密钥算法类型
	 * */
	// DES
	public  static final  byte DES_TYPE_DES = 0x00;
	// 3DES
	public  static final  byte DES_TYPE_3DES = 0x01;
	// SM4
	public  static final  byte DES_TYPE_SM4 = 0x02;
	// AES
	public  static final  byte DES_TYPE_AES = 0x03;
	
	/**
	 * DES运算算法类型
	 * */
	// 加密
	public  static final  byte DES_ALGORITHM_MODE_ENCRYPT = 0x00;
	// 解密
	public  static final  byte DES_ALGORITHM_MODE_DECRYPT = 0x01;
	
	
	/**
	 * DES运算密钥类型
	 * */
	//DES密钥
	public  static final  byte DES_COMPUTATATION_KEY_TYPE_DES = 0x00;
	//TMS密钥
	public  static final  byte DES_COMPUTATATION_KEY_TYPE_TMS = 0x01;
	//SM4 TMS密钥
	public  static final  byte DES_COMPUTATATION_KEY_TYPE_SM4_TMS = 0x02;
	//AES TMS密钥
	public  static final  byte DES_COMPUTATATION_KEY_TYPE_AES_TMS = 0x03;
	
	/**
	 * MAC运算类型
	 * */
	//MAC_X919运算
	public  static final  byte MAC_CALCULATION_MODE_MAC_X919 = 0x01;
	//MAC_9606运算
	public  static final  byte MAC_CALCULATION_MODE_MAC_9606 = 0x03;
	//MAC_X99运算
	public  static final  byte MAC_CALCULATION_MODE_MAC_X99 = 0x00;
	//ECB运算
	public  static final  byte MAC_CALCULATION_MODE_ECB = 0x02;
	//CBC运算
	public  static final  byte MAC_CALCULATION_MODE_MAC_CBC = 0x04;
	//CMAC AES 运算
	public  static final  byte MAC_CALCULATION_MODE_CMAC_AES = 0x06;
	
	/**
	 * MAC_KEY类型
	 * */
	//DES算法
	public  static final  byte MAC_KEY_TYPE_DES = 0x01;
	// SM4 算法
	public  static final  byte MAC_KEY_TYPE_SM4 = 0x02;
	// AES 算法
	public  static final  byte MAC_KEY_TYPE_AES = 0x03;

	/**
	 * Set only in onServiceConnected and cleared by unBind and onServiceDisconnected, so it is
	 * non-null only while a PIN-input binding is live.
	 */
	private PinPad mPadinPad = null;
	/**
	 * Stored by startPinInput because onServiceConnected runs later and needs it, and unBind uses
	 * it to unbind.
	 */
	private Context context;
	private Bundle param;
	private OperationPinListener listener;
	/**
	 * Held between startPinInput and the connection callback, then cast to byte for
	 * inputOnlinePin.
	 */
	private int mPinKeyIndex;
	private DeviceServiceEngine engine;
	/**
	 * Singleton instance, created on the first getInstance call.
	 */
	private static Ped self;
	/**
	 * Guards unBind so that repeated calls unbind the connection at most once.
	 */
	private boolean isBinded = false;
	/**
	 * The bind intent uses this action, limited to the com.evretec.pinservice package.
	 */
	public static final String ACTION = "com.evretec.aidlserver.PinService";

	// 默认主密钥，用于在原密钥不存在时计算校验值
	private final byte[] DEFAULT_MASTER_KEY = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

	/**
	 * Private so instances come only from getInstance.
	 */
	private Ped() {

	}

	/**
	 * Passes all arguments to encryptBlock unchanged and returns its output.
	 */
	public byte[] DESComputation(byte mKeyIdx, byte ukIdx, byte keyType, byte desAlgMode, byte[] inData) throws PINPADException, SDKException {
		return PinPadCommands.getInstance().encryptBlock(mKeyIdx, ukIdx, keyType, desAlgMode, inData);
	}

	/**
	 * 计算指定密钥的密钥校验值KCV
	 *
	 * @param key 以16进制字符串表示的密钥
	 * @return 密钥的校验值（KEY CHECK VALUE）
	 */
	public byte[] calculateKeyCheckValue(String key) {
		// The key length in hex characters picks the algorithm. The returned value is the full
		// result of encrypting one all-zero 8-byte block with the key.
		byte[] KeyCheckValue = new byte[8];

		if (key == null) {
			return null;
		}

		// 16 hex characters decode to an 8-byte single DES key.
		if (key.length() == 16) {    //单DES密钥
			byte[] KCV = DESUtil.encrypt(StringUtil.hexStr2Bytes("0000000000000000"), StringUtil.hexStr2Bytes(key));
			System.arraycopy(KCV, 0, KeyCheckValue, 0, KeyCheckValue.length);

			return KCV;
		} else if (key.length() == 32) {    //双DES密钥
			// 32 hex characters decode to a 16-byte key, which goes through the double-length
			// triple DES routine.
			byte[] KCV = EncryptUtil.TDES_DOUBLE(StringUtil.hexStr2Bytes("0000000000000000"), StringUtil.hexStr2Bytes(key));
			System.arraycopy(KCV, 0, KeyCheckValue, 0, KeyCheckValue.length);

			return KCV;
		}

		// Any other length, for example a 24-character string, yields null rather than an
		// exception.
		return null;
	}

	/**
	 * 计算Mac，采用默认算法类型
	 */
	public MACResult calculateMAC(byte wKeyIdx, byte ukIdx, String macKeyType, byte[] data, byte macCalMode) throws PINPADException, SDKException {
		// Delegates with a null IV, so the command's own IV handling applies.
		return calculateMAC(wKeyIdx, ukIdx, macKeyType, data, macCalMode, null);
	}

	/**
	 * 计算指定密钥的Mac，可指定初始向量
	 */
	public MACResult calculateMAC(byte mackeyIdx, byte sessionIdx, String macKeyType, byte[] data, byte macCalMode,
								  byte[] ivBlock) throws PINPADException, SDKException {
		// Delegates with DES_TYPE_3DES as keysType.
		return calculateMAC(mackeyIdx, sessionIdx, macKeyType, data, macCalMode, ivBlock, DES_TYPE_3DES);
	}

	public MACResult calculateMAC(byte mackeyIdx, byte sessionIdx, String macKeyType, byte[] data, byte macCalMode,
								  byte[] ivBlock, byte keysType) throws PINPADException, SDKException {
		// The command receives the index, a zero byte, the session index and the constant
		// MAC_KEY_TYPE_AES as key-type byte. The macKeyType string is hex-decoded before it is
		// sent.
		return PinPadCommands.getInstance().calculateMac(mackeyIdx, (byte) 0, sessionIdx, MAC_KEY_TYPE_AES, StringUtil.hexStr2Bytes(macKeyType), data, macCalMode, ivBlock, keysType);
	}


	/**
	 * 计算指定密钥的密钥校验值KCV
	 *
	 * @param wKeyIdx 密钥索引
	 */
	public byte[] calculateWKeyKCV(byte wKeyIdx, byte ukIdx) throws PINPADException, SDKException {
		// Returns the key information the device reports for the index pair. isKeyExist and
		// updateMasterKey treat a non-null result as "key present".
		return PinPadCommands.getInstance().getKeyInfo(wKeyIdx, ukIdx);
	}

	/**
	 * 停止PIN输入操作
	 */
	public boolean cancelPinRequest() throws RemoteException {
		// Returns false without a remote call when no PinPad is bound, that is before the service
		// connects or after unBind.
		if (mPadinPad != null)
			return mPadinPad.cancelPinRequest();
		return false;
	}

	/**
	 * 根据索引删除指定密钥，默认删除DES密钥
	 */
	public boolean deleteMasterKey(byte mKeyIdx) throws PINPADException, SDKException {
		// Defaults to DELETE_KEY_TYPE_DES.
		return deleteMasterKey(mKeyIdx, DELETE_KEY_TYPE_DES);
	}

	/**
	 * 根据索引删除指定密钥
	 *
	 * @param mKeyType 参数{@link #DELETE_KEY_TYPE_DES} {@link #DELETE_KEY_TYPE_SM4} {@link #DELETE_KEY_TYPE_AES}
	 */
	public boolean deleteMasterKey(byte mKeyIdx, byte mKeyType) throws PINPADException, SDKException {
		// The deletion is sent as setParam with the index and key type.
		return PinPadCommands.getInstance().setParam(mKeyIdx, mKeyType);
	}

	/**
	 * 使用工作密钥加密和解密数据
	 */
	public byte[] desEncByWKey(byte ukIdx, byte wKeyIdx, byte desType, byte opMode, byte[] inData, byte[] ivBlock)
			throws PINPADException, SDKException {
		// Delegates with null padData.
		return desEncByWKey(ukIdx, wKeyIdx, desType, opMode, inData, ivBlock, null);
	}

	/**
	 * 使用工作密钥加密和解密数据，可指定补列方式
	 */
	public byte[] desEncByWKey(byte ukIdx, byte wKeyIdx, byte desType, byte opMode, byte[] inData, byte[] ivBlock,
							   byte[] padData) throws PINPADException, SDKException {
		// All arguments go to encryptWithKey unchanged.
		return PinPadCommands.getInstance().encryptWithKey(ukIdx, wKeyIdx, desType, opMode, inData, ivBlock, padData);
	}

	/**
	 * 使用PIN密钥加密PIN
	 */
	public String encryptPIN(int mPinKeyIdx, int wKeyIdx, int pinAlgMode, byte[] pan, String pinBlock) throws PINPADException, SDKException {
		// Ints are narrowed to bytes, keeping the low 8 bits; 200 becomes the byte 0xC8 (−56).
		return encryptPIN((byte) mPinKeyIdx, (byte) wKeyIdx, (byte) pinAlgMode, pan, pinBlock, null);
	}

	public String encryptPIN(int mKeyIdx, int wKeyIdx, int pinAlgMode, byte[] pan, String pinBlock, byte[] padData) throws PINPADException, SDKException {
		// Delegates with DES_TYPE_3DES as keysType.
		return encryptPIN((byte) mKeyIdx, (byte) wKeyIdx, (byte) pinAlgMode, pan, pinBlock, padData, DES_TYPE_3DES);
	}

	public String encryptPIN(int mKeyIdx, int wKeyIdx, int pinAlgMode, byte[] pan, String pinBlock, byte[] padData, byte keysType) throws PINPADException, SDKException {
		Log.d("TAG", "mKeyIdx:" + mKeyIdx + "  keysType:" + wKeyIdx + "  panFlag:" + pinAlgMode + "   desType:" + keysType);
		// Only the first element of the returned array is kept; encryptPin returns the whole
		// array.
		return PinPadCommands.getInstance().getEncryptedPin((byte) mKeyIdx, (byte) wKeyIdx, (byte) pinAlgMode, pan, pinBlock, padData, keysType)[0];
	}

	/**
	 * 使用PIN密钥加密PIN，返回全部结果
	 */
	public String[] encryptPin(int mKeyIdx, int wKeyIdx, int pinAlgMode, byte[] pan, String pinBlock, byte[] padData, byte keysType) throws PINPADException, SDKException {
		Log.d("TAG", "mKeyIdx:" + mKeyIdx + "  keysType:" + wKeyIdx + "  panFlag:" + pinAlgMode + "   desType:" + keysType);
		// Same command as encryptPIN, but returns every element of the result.
		return PinPadCommands.getInstance().getEncryptedPin((byte) mKeyIdx, (byte) wKeyIdx, (byte) pinAlgMode, pan, pinBlock, padData, keysType);
	}

	/**
	 * 键盘初始化。设备重新初始化状态
	 */
	public boolean formatKeyArea() throws SDKException {
		// Returns whatever isReady reports for the pad.
		return PinPadCommands.getInstance().isReady();
	}

	/**
	 * 产生指定长度的随机数
	 */
	public byte[] getRandom(byte rnLen) throws SDKException {
		// The length goes to the device as given.
		return PinPadCommands.getInstance().getRandomNumber(rnLen);
	}

	public byte[] getRandom(int rnLen) throws SDKException {
		// Narrowing keeps the low 8 bits, so 256 becomes 0 and 300 becomes 44.
		return PinPadCommands.getInstance().getRandomNumber((byte) rnLen);
	}

	public byte[] getTouchScreenState() throws SDKException {
		// Returns the raw response bytes of getResponseData.
		return PinPadCommands.getInstance().getResponseData();
	}

	/**
	 * 判断指定主密钥是否存在
	 *
	 * @param masterKeyIndex 指定主密钥的索引
	 * @param masterKeyType  主密钥类型
	 */
	public boolean isKeyExist(int masterKeyIndex, int masterKeyType) {
		// masterKeyType is passed as the second index of calculateWKeyKCV. Either exception is
		// logged and reported as absence, so false does not tell "missing" from "device error".
		try {
			if (calculateWKeyKCV((byte) masterKeyIndex, (byte) masterKeyType) != null) {
				return true;
			}
		} catch (SDKException e) {
			e.printStackTrace();
		} catch (PINPADException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 将加密的主密钥密文导入设备中，密钥类型为{@link #KEY_TYPE_ENCTYPTED_KEY}
	 *
	 * @param mk       要导入的主密钥密文
	 * @param keyIndex 密钥索引号，范围:1-100
	 * @param checkKek 加密KEY的校验值
	 * @param border   防止卡片复制策略
	 */
	public boolean loadEncryptMKey(byte mKeyIdx, byte keyIndex, String mk, int screateMKey, String checkKek, boolean border) throws PINPADException, SDKException {
		// keyIndex fills the kekIdx slot and screateMKey the count slot of loadMKey, so both must
		// be 1–100 or the call returns false.
		return loadMKey(mKeyIdx, keyIndex, mk, screateMKey, KEY_TYPE_ENCTYPTED_KEY, checkKek, border);
	}

	/**
	 * 将指定索引的KEK密钥导入设备中
	 *
	 * @param mKeyIdx     主密钥索引
	 * @param kekIdx      用于加密主密钥的KEK密钥索引
	 * @param key         密钥数据
	 * @param checkValue  校验数据
	 */
	public boolean loadKEK(byte mKeyIdx, byte kekIdx, byte[] key, byte[] checkValue) throws PINPADException, SDKException {
		return PinPadCommands.getInstance().loadKey(mKeyIdx, kekIdx, key, checkValue);
	}

	/**
	 * 主密钥填充，指定密钥索引和密钥类型
	 *
	 * @param kekIdx      密钥索引，范围:1-100
	 * @param key         密钥数据
	 * @param mKeyCount   密钥数量，范围:1-100
	 * @param keyType     密钥类型，为{@link #KEY_TYPE_ENCTYPTED_KEY}、{@link #KEY_TYPE_UNENCTYPTED_KEY}、{@link #KEY_TYPE_GM_ENCTYPTED_KEY}、{@link #KEY_TYPE_GM_UNENCTYPTED_KEY}、{@link #KEY_TYPE_AES_ENCTYPTED_KEY}或{@link #KEY_TYPE_AES_UNENCTYPTED_KEY}
	 * @param checkValue  校验数据
	 * @param bInit       防止卡片复制策略
	 */
	public boolean loadMKey(byte mKeyIdx, byte kekIdx, String key, int mKeyCount, int keyType,
							String checkValue, boolean bInit) throws PINPADException, SDKException {
		// byte is signed, so an index such as (byte)150 is −106 and fails the range check.
		// Out-of-range values return false before any device call.
		if (kekIdx < 1 || kekIdx > 100 || mKeyCount < 1 || mKeyCount > 100) {
			return false;
		}

		byte[] keyCheckValue = null;
		// A null or empty check value sends null to the device and later skips the comparison.
		if (!TextUtils.isEmpty(checkValue)) {
			keyCheckValue = StringUtil.hexStr2Bytes(checkValue);
		}
		byte[] mKeysType = StringUtil.hexStr2Bytes(key);
		// getPinBlock performs the load and returns the device's check data.
		byte[] checkData = PinPadCommands.getInstance().getPinBlock(mKeyIdx, kekIdx, (byte) mKeyCount, bInit, keyType, mKeysType, keyCheckValue);
		// With no check value, success means only that the command did not throw.
		if (TextUtils.isEmpty(checkValue)) {
			return true;
		} else {
			// Compares only as many leading bytes as the hex check value encodes; "A1B2C3D4"
			// compares 4 bytes. A reply shorter than that makes arraycopy throw
			// IndexOutOfBoundsException.
			byte[] checkVal = new byte[checkValue.length() / 2];
			System.arraycopy(checkData, 0, checkVal, 0, checkVal.length);
			byte[] checkCode = StringUtil.hexStr2Bytes(checkValue);
			if (Arrays.equals(checkVal, checkCode)) {
				return true;
			} else {
				return false;
			}
		}

	}


	/**
	 * 将明文主密钥导入设备中
	 *
	 * @param mk       要导入的主密钥
	 * @param bInit    防止卡片复制策略
	 */
	public boolean loadMKey(byte mKeyIdx, String mk, boolean bInit) throws PINPADException, SDKException {
		// The constant KEK_TYPE_MASTER_ENCTYPT_MASTER fills the first slot and mKeyIdx the kekIdx
		// slot, so mKeyIdx must be 1–100. With no check value the result is true unless the range
		// check fails or the command throws.
		return loadMKey(KEK_TYPE_MASTER_ENCTYPT_MASTER, mKeyIdx, mk, 1, KEY_TYPE_UNENCTYPTED_KEY, null, bInit);
	}

	/**
	 * 导入明文DES密钥
	 */
	public boolean loadPlainDesKey(byte keyIdx, String key) throws PINPADException, SDKException {
		// Hex-decodes the key and returns importKey's result.
		return PinPadCommands.getInstance().importKey(keyIdx, StringUtil.hexStr2Bytes(key));
	}

	/**
	 * 分开注入 导入明文DES密钥,刷新主密钥区
	 */
	public boolean loadPlainKEK(byte keyIdx, byte[] key, byte[] checkValue) throws PINPADException, SDKException {
		// Null or empty keys are rejected before any device call.
		if (key == null || key.length <= 0) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		// Sends fixed 0x03, a count of 1, no init flag and type 0x02 (the KEY_TYPE_UNENCTYPTED_KEY
		// value). No 1–100 range check is applied to keyIdx here.
		byte[] checkData = PinPadCommands.getInstance().getPinBlock((byte) 0x03, keyIdx, (byte) 1, false, 0x02, key, checkValue);
		// A null check value accepts the load once the command did not throw.
		if (checkValue == null) {
			return true;
		} else if (checkValue.length < 4) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		// Only the first 4 bytes of the check value and of the device reply are compared.
		byte[] checkVal = new byte[4];
		System.arraycopy(checkValue, 0, checkVal, 0, checkVal.length);

		byte[] checkCode = new byte[4];
		System.arraycopy(checkData, 0, checkCode, 0, checkCode.length);
		if (Arrays.equals(checkCode, checkVal)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 将TMK密钥导入到设备中，KEK类型为{@link #KEK_TYPE_TRANS_ENCTYPT_MASTER}
	 *
	 * @param mKeyIdx  导入的TMK密钥索引
	 * @param key      TMK密钥数据
	 * @param checkKey TMK对应的KCV
	 */
	public boolean loadTMK(byte mKeyIdx, boolean bInit, String key, String checkKey) throws PINPADException, SDKException {
		// KEK_TYPE_TRANS_ENCTYPT_MASTER fills the first slot and mKeyIdx the kekIdx slot, so
		// mKeyIdx must be 1–100 or the result is false.
		return loadMKey(KEK_TYPE_TRANS_ENCTYPT_MASTER, mKeyIdx, key, 1, KEY_TYPE_UNENCTYPTED_KEY, checkKey, bInit);
	}


	/**
	 * 导入明文工作密钥到安全键盘
	 *
	 * @param wKeyType @{@link #WORK_KEY_TYPE_PIN_KEY}，{@link #WORK_KEY_TYPE_MAC_KEY}， {@link #WORK_KEY_TYPE_DATA_KEY}
	 * @param clrKey   密钥明文
	 */
	public boolean loadTWK(byte wKeyIdx, byte wKeyType, byte algorithmType, String clrKey, String pinKeyCheck) throws PINPADException, SDKException {
		// A null check string sends null; calcMac gets fixed 0x01 as its fourth argument.
		byte[] checkVal = pinKeyCheck != null ? StringUtil.hexStr2Bytes(pinKeyCheck) : null;
		byte[] checkData = PinPadCommands.getInstance().calcMac(wKeyType, wKeyIdx, algorithmType, (byte) 0x01,
				StringUtil.hexStr2Bytes(clrKey), checkVal);
		// Both null and empty check strings skip the comparison and return true.
		if (TextUtils.isEmpty(pinKeyCheck)) {
			return true;
		} else {
			// The compared length follows the check string; "1A2B3C" compares the first 3 bytes of
			// the reply.
			byte[] checkCode = new byte[pinKeyCheck.length() / 2];
			System.arraycopy(checkData, 0, checkCode, 0, checkCode.length);
			if (Arrays.equals(checkCode, StringUtil.hexStr2Bytes(pinKeyCheck))) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 使用WMK加密工作密钥，导入安全键盘
	 */
	public boolean loadWorkKey(byte workKeyIdx, byte workKeyType, String workKey, String workKeyCheck) throws PINPADException, SDKException {
		// workKeyIdx fills both the second and third arguments of calcMac, with fixed 0x00 as the
		// fourth.
		byte[] checkVal = workKeyCheck != null ? StringUtil.hexStr2Bytes(workKeyCheck) : null;
		byte[] checkData = PinPadCommands.getInstance().calcMac(workKeyType, workKeyIdx, workKeyIdx, (byte) 0x00,
				StringUtil.hexStr2Bytes(workKey), checkVal);
		// Only null skips the comparison here; an empty string goes on to the compare branch,
		// unlike loadTWK.
		if (workKeyCheck == null) {
			return true;
		} else {
			byte[] checkCode = new byte[workKeyCheck.length() / 2];
			System.arraycopy(checkData, 0, checkCode, 0, checkCode.length);
			if (Arrays.equals(checkCode, StringUtil.hexStr2Bytes(workKeyCheck))) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 使用指定的wmk或tmk加密工作密钥，导入安全键盘的数据密钥区
	 *
	 * @param workKeyIdx        工作密钥索引
	 * @param workKeyType       工作密钥类型
	 * @param algorithmType     算法类型
	 * @param decodeMKeyType     解码WKSWCD密文密钥使用的主密钥类型，{@link #DECODE_KEY_TYPE_DES_MASTER}或{@link #DECODE_KEY_TYPE_TRANS}
	 * @param wkEncryptedByWMK  WMK加密过的工作密钥
	 * @param wKeyCheck         工作密钥十六进制的校验值
	 */
	public boolean loadWorkKeyByIdx(byte workKeyIdx, byte workKeyType, byte algorithmType, byte decodeMKeyType, String wkEncryptedByWMK, String wKeyCheck) throws PINPADException, SDKException {
		// General form: the caller chooses algorithm type and decode key type, both forwarded to
		// calcMac as given.
		byte[] checkVal = wKeyCheck != null ? StringUtil.hexStr2Bytes(wKeyCheck) : null;
		byte[] checkData = PinPadCommands.getInstance().calcMac(workKeyType, workKeyIdx, algorithmType, decodeMKeyType,
				StringUtil.hexStr2Bytes(wkEncryptedByWMK), checkVal);
		// Null or empty wKeyCheck accepts the load without comparing.
		if (TextUtils.isEmpty(wKeyCheck)) {
			return true;
		} else {
			// Compares as many leading bytes as wKeyCheck encodes against the device reply.
			byte[] checkCode = new byte[wKeyCheck.length() / 2];
			System.arraycopy(checkData, 0, checkCode, 0, checkCode.length);
			if (Arrays.equals(checkCode, StringUtil.hexStr2Bytes(wKeyCheck))) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 使用DES主密钥（{@link #DECODE_KEY_TYPE_DES_MASTER}）解密工作密钥，导入安全键盘的数据密钥区
	 *
	 * @param workKeyIdx          工作密钥索引
	 * @param workKeyType         工作密钥类型
	 * @param algorithmType       算法类型
	 * @param wKeyEncryptedByWMK  WMK加密过的工作密钥
	 * @param wKeyCheck           校验码
	 */
	public boolean loadWorkKeyByIdx(byte workKeyIdx, byte workKeyType, byte algorithmType, String wKeyEncryptedByWMK, String wKeyCheck) throws PINPADException, SDKException {
		// Delegates with DECODE_KEY_TYPE_DES_MASTER as the decode key type.
		return loadWorkKeyByIdx(workKeyIdx, workKeyType, algorithmType, DECODE_KEY_TYPE_DES_MASTER, wKeyEncryptedByWMK, wKeyCheck);
	}

	/**
	 * 恢复原有重定向的触屏
	 */
	public boolean releaseTouchScreen() throws SDKException {
		// Sends setKeyConfig with mode byte 0x01, no PIN data, flag 0x00 and key type 0xFF.
		// takeoverTouchScreen sends mode 0x00 instead.
		return PinPadCommands.getInstance().setKeyConfig((byte) 0x01, null, (byte) 0x00, (byte) 0xFF);
	}

	/**
	 * 启动密码键盘PIN输入
	 *
	 * @param mKeyIdx  主密钥索引
	 * @param param    输入参数
	 * @param listener 操作回调
	 */
	public void startPinInput(Context context, int mKeyIdx, Bundle param, OperationPinListener listener) throws SDKException {
		// A null bundle is rejected before anything is stored or bound.
		if (param == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		if (param != null) {
			// The bundle is changed in place: "encrypted" copies "isOnline" when present and
			// otherwise defaults to true.
			if (param.containsKey("isOnline")) {
				param.putBoolean("encrypted", param.getBoolean("isOnline"));
			} else {
				param.putBoolean("encrypted", true);
			}

			// Missing "pinAlgMode" and "keysType" default to 0.
			if (!param.containsKey("pinAlgMode")) {
				param.putInt("pinAlgMode", 0);
			}

			if (!param.containsKey("keysType")) {
				param.putInt("keysType", 0);
			}

			// The PAN held by the EMV kernel for the pin pad is passed to the service as "selfPan"
			// when one exists.
			String pan = EmvL2.getInstance(context, context.getPackageName()).getPanOfPinPad();
			if (pan != null) {
				param.putString("selfPan", pan);
			}
		}

		// Fields are set before binding because onServiceConnected reads them once the service
		// connects.
		this.context = context;
		this.mPinKeyIndex = mKeyIdx;
		this.param = param;
		this.listener = listener;
		Intent intent = new Intent(ACTION);
		// An explicit package keeps the bind from resolving to another app declaring the same
		// action.
		intent.setPackage("com.evretec.pinservice");
		// The bind result is only logged; if binding fails, no connection callback arrives and the
		// listener is never called.
		boolean bindRes = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		Log.d("bindRes-----:" + bindRes);
		// The stored PAN is cleared right after binding, so the next PIN entry does not reuse it
		// unless the kernel sets a new one.
		EmvL2.getInstance(context, context.getPackageName()).clearPanOfPinPad();
	}

	/**
	 * 切换屏幕的模式接管状态
	 *
	 * @param mode 切换的模式
	 */
	public boolean switchInterruptTouchScreen(int mode) throws SDKException {
		// The mode is narrowed to a byte and passed to switchMode.
		return PinPadCommands.getInstance().switchMode((byte) mode);
	}

	/**
	 * 接管密码键盘安全输入接口
	 *
	 * @param encFlag   触摸键盘返回数据的加密方式
	 */
	public boolean takeoverTouchScreen(byte[] pin, int encFlag, byte keyTypes) throws SDKException {
		// Mode byte 0x00 takes the screen over with the given PIN data, encryption flag and key
		// types.
		return PinPadCommands.getInstance().setKeyConfig((byte) 0x00, pin, (byte) encFlag, keyTypes);
	}

	/**
	 * 触摸键盘数据处理
	 */
	public byte[] touchScreenPinpad(byte ryPin, int encFlag, byte[] encData) throws SDKException {
		// Returns the device's processed data for the given PIN byte, flag and input.
		return PinPadCommands.getInstance().getEncryptedData(ryPin, (byte) encFlag, encData);
	}

	/**
	 * unbindService relies on the context stored by startPinInput.
	 */
	public void unBind() {
		if (isBinded) {
			Log.e("tag", "unBind-----");
			context.unbindService(serviceConnection);
			mPadinPad = null;
			isBinded = false;
		}
	}

	/**
	 * Loads oldKeyIndex as a plain master key only when newKeyIndex's KCV matches the KCV read
	 * from the device. Null arrays, a mismatch or any exception during the load give false.
	 */
	public boolean updateMasterKey(int keyIndex, byte[] newKeyIndex,  byte[] oldKeyIndex) {
		if (oldKeyIndex == null || newKeyIndex == null) {
			return false;
		}
		byte[] source = null;
		try {
			// Reads the stored key's check data with second argument 5.
			source = calculateWKeyKCV((byte) keyIndex, (byte) 5);
		} catch (PINPADException e) {
			e.printStackTrace();
			// When the error code equals the first entry of PINPAD_CODE_ERR_ORIGIN_KEY_EXIST, the
			// comparison uses DEFAULT_MASTER_KEY's KCV instead.
			if (PINPADException.PINPAD_CODE_ERR_ORIGIN_KEY_EXIST[0].equals(e.getErrCode())) {
				source = calculateKeyCheckValue(StringUtil.byte2HexStr(DEFAULT_MASTER_KEY));
			}
		} catch (SDKException e) {
			e.printStackTrace();
		}

		// newKeyIndex must be 8 or 16 bytes (16 or 32 hex characters); a 12-byte array gives a
		// null KCV and so false.
		byte[] target = calculateKeyCheckValue(StringUtil.byte2HexStr(newKeyIndex));
		if (source != null && target != null && Arrays.equals(source, target)) {
			try {
				// The new key is checked against its own computed KCV, through the transfer-key
				// KEK type and a count of 1.
				boolean res = loadMKey(KEK_TYPE_TRANS_ENCTYPT_MASTER, (byte) keyIndex, StringUtil.byte2HexStr(oldKeyIndex),
						1, KEY_TYPE_UNENCTYPTED_KEY,
						StringUtil.byte2HexStr(calculateKeyCheckValue(StringUtil.byte2HexStr(oldKeyIndex))), false);
				return res;
			} catch (SDKException e) {
				e.printStackTrace();
			} catch (PINPADException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * PED静态单例
	 */
	public static Ped getInstance() {
		// Lazy creation on first call; later calls return the same instance and its shared
		// PIN-input state.
		if (self == null) {
			self = new Ped();
		}
		return self;
	}
	/**
	 * One connection object serves every bind, so unbindService with it ends the current binding.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Converts the binder into the engine interface.
			engine = DeviceServiceEngine.Stub.asInterface(service);
			Log.e("TAG", "engine:" + engine);
			try {
				// A RemoteException here is logged, and the null check below then reports the
				// failure.
				mPadinPad = engine.getPinPad();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			Log.e("TAG", "mPadinPad:" + mPadinPad);
			// Marked bound before the null check, so failPinInput's unBind really unbinds.
			isBinded = true;
			if (mPadinPad == null) {
				failPinInput();
				return;
			}
			doStartPinInputAfterConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The listener gets no callback on disconnect; a pending PIN entry ends silently.
			isBinded = false;
			mPadinPad = null;
		}
	};

	/**
	 * Uses the key index, bundle and listener stored by the latest startPinInput.
	 */
	private void doStartPinInputAfterConnected() {
		try {
			mPadinPad.inputOnlinePin((byte) mPinKeyIndex, param, new PinPadInputListener.Stub() {
				@Override
				public void onCancel() throws RemoteException {
					// Unbinding before notifying means a startPinInput called from inside the
					// listener is not undone by this unbind.
					unBind();
					listener.onCancel();
				}

				@Override
				public void onConfirm(byte[] PinData, boolean IsOnlinePin) throws RemoteException {
					unBind();
					listener.onConfirm(PinData, IsOnlinePin);
				}

				@Override
				public void onInput(int len, int key) throws RemoteException {
					// Keystroke events do not end the session, so the binding stays open.
					listener.onInput(len, key);
				}

				@Override
				public void onError(int errorCode) throws RemoteException {
					unBind();
					listener.onError(errorCode);
				}
			}, new PinServiceListener.Stub() {

				// Service-side callbacks; these AIDL methods can only throw RemoteException, so
				// SDK exceptions become false.
				@Override
				public boolean takeoverTouchScreen(byte[] pin, int encFlag, byte keyTypes) throws RemoteException {
					try {
						return Ped.getInstance().takeoverTouchScreen(pin, encFlag, keyTypes);
					} catch (SDKException e) {
						e.printStackTrace();
						return false;
					}
				}

				@Override
				public boolean releaseTouchScreen() throws RemoteException {
					try {
						return Ped.getInstance().releaseTouchScreen();
					} catch (SDKException e) {
						e.printStackTrace();
						return false;
					}
				}

				@Override
				public byte[] getTouchScreenState() throws RemoteException {
					try {
						// An SDKException is reported to the service as a null state.
						return Ped.getInstance().getTouchScreenState();
					} catch (SDKException e) {
						e.printStackTrace();
						return null;
					}
				}

				@Override
				public String encryptPIN(int mKeyIdx, int wKeyIdx, int pinAlgMode, byte[] pan, String pinBlock) throws RemoteException {
					try {
						// Uses the five-argument form, so padData is null and DES_TYPE_3DES
						// applies; either exception yields null.
						return Ped.getInstance().encryptPIN(mKeyIdx, wKeyIdx, pinAlgMode, pan, pinBlock);
					} catch (SDKException e) {
						e.printStackTrace();
					} catch (PINPADException e) {
						e.printStackTrace();
					}
					return null;
				}
			});
		} catch (RemoteException e) {
			// If input cannot start, the session ends as a cancel.
			e.printStackTrace();
			failPinInput();
		}
	}

	/**
	 * Failures reach the listener as onCancel, not onError. Any exception from it, including a
	 * null listener, is caught and logged.
	 */
	private void failPinInput() {
		unBind();
		try {
			listener.onCancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
