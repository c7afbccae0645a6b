package com.evretec.smartposapi.gmalgorithm;

import com.evretec.command.pinpad.PinPadCommands;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.utils.StringUtil;

/**
 * Data encryption under one of the PIN pad's DUKPT keys (PinPadCommands.encryptWithKey).
 */
public class Dukpt {
	/** The PIN pad's key type of DUKPT keys (Ped.KEYS_TYPE_DUKPT). */
	private static final byte KEY_TYPE_DUKPT = 0x01;
	private static Dukpt instance;

	public static Dukpt getInstance() {
		if (instance == null) {
			instance = new Dukpt();
		}
		return instance;
	}

	/** data: plain text in hex, whole blocks; icv: the initial vector of CBC. */
	public EncryptDataResult encryptData(byte keyId, byte encryptType, byte algorithmModel, String data, byte[] icv)
			throws SDKException, PINPADException {
		byte[] cipher = PinPadCommands.getInstance().encryptWithKey(keyId, KEY_TYPE_DUKPT, encryptType,
				algorithmModel, StringUtil.hexStr2Bytes(data), icv, null);
		return new EncryptDataResult(StringUtil.byte2HexStr(cipher));
	}

	public static class EncryptDataResult {
		private final String ciphertext;

		public EncryptDataResult(String ciphertext) {
			this.ciphertext = ciphertext;
		}

		public String getCiphertext() {
			return ciphertext;
		}
	}
}
