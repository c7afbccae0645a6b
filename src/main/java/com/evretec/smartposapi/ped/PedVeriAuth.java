/*
 * Wraps a remote PIN pad service behind a process-wide singleton. open, or the deprecated
 * bindPinPad, obtains a PinPad binder and sets isBinded, which most other calls check first,
 * returning -1 when it is unset. PIN entry goes through listenForPin, which normalises a Bundle
 * and stores it in mParam together with the caller's listener; doStartPinInputAfterConnected then
 * starts remote input and relays the service's callbacks to that listener. waitForPin makes this a
 * blocking call by passing its own listener, mListener, and polling the volatile flags that
 * listener sets. Key, MAC, random and encryption calls go straight to PinPadCommands, Ped or
 * TerminalManager.
 */
package com.evretec.smartposapi.ped;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.evretec.SoSDKManager;
import com.evretec.aidl.pinpadservice.DeviceServiceEngine;
import com.evretec.aidl.pinpadservice.OperationPinListener;
import com.evretec.aidl.pinpadservice.PinPad;
import com.evretec.aidl.pinpadservice.PinPadInputListener;
import com.evretec.aidl.pinpadservice.PinServiceListener;
import com.evretec.command.pinpad.PinPadCommands;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

import java.util.Arrays;

public class PedVeriAuth {

	/**
	 * Private so that instances come only from getInstance.
	 */
	private PedVeriAuth(){

	}

	public static final String ACTION = "com.evretec.aidlserver.PinPadService";
	private static final String TAG = PedVeriAuth.class.getSimpleName();

	/**
	 * Created lazily by getInstance; all state below is shared by every caller of the singleton.
	 */
	private static PedVeriAuth self;
	private Context mContext;
	/**
	 * Parameters of the current PIN entry, replaced by listenForPin. doStartPinInputAfterConnected
	 * reads them, and so does the remote onConfirm callback, to decide whether the PIN block is
	 * handed to the listener.
	 */
	private Bundle mParam = new Bundle();
	/**
	 * Listener that the remote input callbacks relay to; set by listenForPin, and equal to
	 * mListener when the entry was started by waitForPin.
	 */
	private OperationPinListener operationListener;
	private PinPadInputListener listener;

	private PinPad mPadinPad = null;
	/**
	 * True once a PinPad has been obtained; most public methods return -1 while it is false.
	 */
	private boolean isBinded = false;
	/**
	 * The flags below are written from the service's binder callback threads and read by the
	 * polling loop in waitForPin, so they are volatile to keep updates visible across threads.
	 */
	private volatile boolean isError = false;
	/**
	 * Marks an entry in progress. listenForPin and waitForPin return -2 while it is set, and
	 * cancelRequestPin returns -3 while it is not.
	 */
	private volatile boolean isStartPinBlock = false;
	private volatile boolean isUserCancel = false;
	private volatile boolean isConfirm = false;
	/**
	 * Last error code from mListener.onError; waitForPin maps 255 to -5 and any other value to -4.
	 */
	private volatile int mResult = 0;

	private static final String SDK_SERVICE  =  "SoSDKService";
	/**
	 * PIN block from the latest remote onConfirm, kept for both online and offline entry; cleared
	 * on cancel, on error or by clearOffPinData.
	 */
	private byte[] mPin = null;
	/**
	 * Time of the last key press; reset by waitForPin and by mListener.onInput.
	 */
	private long startTime = 0;

	@Deprecated
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			DeviceServiceEngine mSrvEng = DeviceServiceEngine.Stub.asInterface(iBinder);
			Log.e(TAG, "Application bind: " + mSrvEng);
			try {
				mPadinPad = mSrvEng.getPinPad();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			Log.e(TAG, "mPadinPad:" + mPadinPad);
			isBinded = mPadinPad != null;
		}

		public void onServiceDisconnected(ComponentName componentName) {
			isBinded = false;
			mPadinPad = null;

		}
	};

	/**
	 * Lazily creates the single shared instance; the service callback stubs also reach this object
	 * through here.
	 */
	public static PedVeriAuth getInstance() {

		if (self == null) {
			self = new PedVeriAuth();
		}
		return self;
	}

	/**
	 * Starts input on the service with mParam. If mPadinPad is null or the remote call throws,
	 * nothing is started and false is returned.
	 */
	private boolean doStartPinInputAfterConnected() {
		try {
			// The key index defaults to 1. listenForPin copies keyID into mkeyidx only for online
			// entry, so offline entry uses 1 unless the caller set mkeyidx.
			int mkeyidx  =  1;
			if (mParam != null) {
				mkeyidx = mParam.getInt("mkeyidx", 1);
			}
			if (mPadinPad != null) {
				// The first stub relays input events to operationListener. The second lets the
				// service call back into this class and Ped for touch-screen control and PIN
				// encryption.
				mPadinPad.inputOnlinePin(mkeyidx, mParam, new PinPadInputListener.Stub() {

					public void onCancel() {
						// Each terminal callback (cancel, confirm, error) clears isStartPinBlock
						// so that another entry can start; onInput leaves it set.
						isStartPinBlock = false;
						if (operationListener != null) {
							operationListener.onCancel();
						} else {
							Log.e(TAG, "operationListener is null");
						}
					}

					public void onConfirm(byte [] data, boolean isNonePin) {
						isStartPinBlock  =  false;
						// encrypted holds the isOnline flag set by listenForPin. Online entry
						// passes the PIN block to the listener, while offline entry passes null
						// and leaves the data only in mPin for getOffPinData.
						boolean mbKSNNeed = false;
						if (mParam == null) {
							mbKSNNeed = false;
						} else {
							mbKSNNeed =  mParam.getBoolean("encrypted", false);
						}
						if (operationListener != null) {
							if (mbKSNNeed) {
								Log.i(TAG, "onlinePin received");
								mPin = data;
								operationListener.onConfirm(data, isNonePin);
							} else {
								Log.i(TAG, "offlinePin received");
								mPin = data;
								operationListener.onConfirm(null, false);
							}
						} else {
							Log.e(TAG, "operationListener is null");
						}
					}

					@Override
					public void onError(int errCode) {
						isStartPinBlock = false;
						if (operationListener != null) {
							operationListener.onError(errCode);
						} else {
							Log.e(TAG, "operationListener is null");
						}
					}

					@Override
					public void onInput(int len, int key) {
						if (operationListener != null) {
							operationListener.onInput(len, key);
						} else {
							Log.e(TAG, "operationListener is null");
						}
					}

				}, new PinServiceListener.Stub() {

					@Override
					public boolean takeoverTouchScreen(byte[] timecomeProtocol, int timeout, byte isEncrypt) {
						// Exceptions are logged and turned into false or null, so the remote side
						// always receives a plain result.
						try {
							return PedVeriAuth.getInstance().takeoverTouchScreen(timecomeProtocol, timeout, isEncrypt);
						} catch (SDKException e) {
							e.printStackTrace();
						}
						return false;
					}

					@Override
					public boolean releaseTouchScreen() {
						try {
							return PedVeriAuth.getInstance().releaseTouchScreen();
						} catch (SDKException e) {
							e.printStackTrace();
						}
						return false;
					}

					@Override
					public byte[] getTouchScreenState() {
						try {
							return PedVeriAuth.getInstance().getTouchScreenState();
						} catch (SDKException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					public String encryptPIN(int desType, int srcKeyIndex,int pinBlockMode, byte[] pan, String data) {

						try {
							return Ped.getInstance().encryptPIN(desType, srcKeyIndex,pinBlockMode, pan, data);
						} catch (SDKException e) {
							e.printStackTrace();
						} catch (PINPADException e) {
							e.printStackTrace();
						}
						return null;
					}
				});
				// true only means the request was sent; the outcome arrives later through the
				// callbacks.
				return true;
			} else {
				// Clears the busy flag set by listenForPin, since no input was started.
				isStartPinBlock = false;
			}
		} catch (RemoteException e) {
			isStartPinBlock = false;
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Validates the pad state, normalises param, stores it with the listener and starts input.
	 * Returns 0 when input started, -1 when the pad is not bound or the start failed, and -2 while
	 * another entry runs. Throws on a null param or on online entry without keyID.
	 */
	private int listenForPin(Bundle param, int timeoutMs, boolean voicePrompt, boolean isKeyPrompt, OperationPinListener listener) throws SDKException {

		if (!isBinded) {

			Log.e(TAG, "密码键盘未打开");
			return -1;
		}
		if (param == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		if (isStartPinBlock) {

			return -2;
		}
		// Set before the start attempt; both early exits below reset it, and the callbacks clear
		// it when entry ends.
		isStartPinBlock = true;

		param.putBoolean("voicePrompt", voicePrompt);
		param.putBoolean("keyPrompt", isKeyPrompt);
		// Reading a key and writing it back keeps a value that is present and fills in the default
		// otherwise; for example, a missing languageType becomes 0.
		int languageType = param.getInt("languageType", 0);
		param.putInt("languageType", languageType);

		// These optional keys are rewritten only when present. Bundle.getInt returns the default
		// for a value of another type, so a non-int pinAlgMode becomes 4.
		if (param.containsKey("pinAlgMode")) {

			int defaultValue =  4;
			int pinAlgMode = param.getInt("pinAlgMode", defaultValue);
			param.putInt("pinAlgMode", pinAlgMode);
		}

		if (param.containsKey("panFlag")) {

			int defaultValue =  3;
			int panFlag = param.getInt("panFlag", defaultValue);
			param.putInt("panFlag", panFlag);
		}

		if (param.containsKey("keysType")) {

			int keysType = param.getInt("keysType", 1);
			param.putInt("keysType", keysType);
		}

		param.putInt("timeout", timeoutMs);

		// A missing isOnline reads as false, which selects offline entry.
		boolean isOnlinePin = param.getBoolean("isOnline");
		if (isOnlinePin) {

			// Online entry needs a key group. The flag is cleared before throwing so the pad is
			// not left marked busy.
			if (!param.containsKey("keyID")) {

				Log.e(TAG, "未指定工作密钥组ID");
				isStartPinBlock = false;
				throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
			}

			int keyid = param.getInt("keyID");
			// doStartPinInputAfterConnected reads the key index from mkeyidx.
			param.putInt("mkeyidx", keyid);
			String apn = param.getString("pan");
			param.putString("pan", apn);
		}

		// Read back in the remote onConfirm to decide whether the PIN block reaches the listener.
		param.putBoolean("encrypted", isOnlinePin);

		if (param.containsKey("promptString")) {

			String promptString = param.getString("promptString");
			param.putString("promptString", promptString);
		}

		if (param.containsKey("lineIndex_2")) {
			String lineIndex_2 = param.getString("lineIndex_2");
			param.putString("lineIndex_2", lineIndex_2);
		}

		if (param.containsKey("lineIndex_3")) {
			String lineIndex_3 = param.getString("lineIndex_3");
			param.putString("lineIndex_3", lineIndex_3);
		}
		// The caller's own Bundle is stored here, after being modified in place above.
		mParam = param;

		operationListener = listener;

		if (!doStartPinInputAfterConnected()) {
			return -1;
		}

		return 0;
	}

	/**
	 * Blocking PIN entry. Returns 0 on confirm (copying mPin into pinBlock when both are
	 * non-null), -3 on cancel, -4 or -5 on error, -1 when the pad is not bound, -2 while another
	 * entry runs, and -5 when the start fails.
	 */
	private int waitForPin(Bundle param, int timeoutMs, boolean voicePrompt, boolean isKeyPrompt, byte[] pinBlock) {

		if (!isBinded) {
			Log.e(TAG, "密码键盘未打开");
			return -1;
		}

		if (isStartPinBlock) {
			return -2;
		}

		// Resets the flags that mListener sets, so a result from an earlier entry cannot end this
		// wait.
		isConfirm = false;
		isUserCancel = false;
		isError = false;
		mResult = 0;
		startTime = System.currentTimeMillis();

		try {
			// mListener sets the flags this method polls. Any nonzero start result, including -2,
			// becomes -5.
			if (listenForPin(param, timeoutMs, voicePrompt, isKeyPrompt, mListener) != 0) {
				return -5;
			}
			// Marks the entry busy again for the length of the wait, since a callback may already
			// have cleared the flag.
			isStartPinBlock = true;
			// Poll the listener flags until the input is confirmed, cancelled or fails
			while (true) {

				if (isUserCancel) {
					break;
				}
				if (isError) {
					break;
				}
				long currentTime = System.currentTimeMillis();
				long doTime = startTime;

				try {
					// The flags are checked every 50 ms. An interrupt ends the loop with none of
					// them set, which returns -5 and keeps the thread's interrupt status.
					Thread.sleep(50L);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
				if (isConfirm) {
					break;
				}
			}
			isStartPinBlock = false;

			// If more than one flag was set, cancel takes priority over error, and error over
			// confirm.
			if (isUserCancel) {
				return -3;
			} else if (isError) {
				int errorCode  =  mResult;
				// For example, mResult 255 returns -5 and mResult 3 returns -4.
				if (errorCode == 255) {
					errorCode = -5;
				} else {
					errorCode = -4;
				}
				return errorCode;
			} else if (isConfirm) {
				if (pinBlock != null && mPin != null) {
					// pinBlock must be at least mPin.length bytes long or arraycopy throws.
					// Offline entry passes null and reads the PIN through getOffPinData.
					System.arraycopy(mPin, 0, pinBlock, 0, mPin.length);
				}
				return 0;
			} else {
				return -5;
			}
		} catch (SDKException e) {

			e.printStackTrace();
		}
		// Reached only when listenForPin threw, for example for an online param without keyID.
		isStartPinBlock = false;
		return -5;
	}

	/**
	 * Listener used by waitForPin. It only sets the volatile flags and mResult; the PIN itself is
	 * left in mPin, written by the remote onConfirm.
	 */
	private OperationPinListener mListener = new OperationPinListener() {

		private int inputCount = 0;
		public void onInput(int len, int key) {
			// Each key press restarts startTime.
			startTime = System.currentTimeMillis();
			inputCount = len;
		}

		public void onError(int errorCode) {
			Log.d(TAG, "onError(" + errorCode + ")");
			mResult = errorCode;
			isError = true;
			mPin = null;
			inputCount = 0;
		}

		public void onConfirm(byte[] data, boolean isNonePin) {
			Log.d(TAG, "onConfirm() isNonePin: " + isNonePin);
			isConfirm = true;
			inputCount = 0;
		}

		public void onCancel() {
			Log.d(TAG, "onCancel()");
			isUserCancel = true;
			mPin = null;
			inputCount = 0;
		}
	};

	// Placeholder for the factory default master key
	private final byte[] DEFAULT_MASTER_KEY  =  {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

	@Deprecated
	public int bindPinPad(Context context){
		if (!isBinded) {
			mContext = context;

			long startTime = System.currentTimeMillis();
			Intent intent = new Intent(ACTION);
			intent.setPackage("com.evretec.pinpadservice");
			context.bindService(intent, serviceConnection, context.BIND_AUTO_CREATE);
		}
		return 0;
	}

	public int calculateMAC(byte wKeyID, byte desMode, String keyValueStr, byte[] inputData, byte macMode, MACResult result)
			throws PINPADException, SDKException {

		return calculateMAC(wKeyID, desMode, keyValueStr, inputData, macMode, null, result);
	}

	/**
	 * Computes a MAC through PinPadCommands and copies the KSN and MAC into result, which must be
	 * non-null; the fixed byte arguments are passed as they stand.
	 */
	public int calculateMAC(byte wKeyID, byte keyType, String keyValueStr, byte[] keyCheckValue, byte macMode,
								byte[] inputData, MACResult result) throws PINPADException, SDKException {
		if (!isBinded) {
			Log.e(TAG, "密码键盘未打开");
			return -1;
		}
		byte macKeyType = 0x00;

		MACResult macResult  =  PinPadCommands.getInstance().calculateMac(wKeyID, macKeyType, keyType, (byte) 0x03, StringUtil.hexStr2Bytes(keyValueStr), keyCheckValue, macMode, inputData, (byte) 0x00);
		result.setKSN(macResult.getKSN());
		result.setMAC(macResult.getMAC());

		return 0;
	}

	/**
	 * Asks the service to abort the running entry. Returns -3 when no entry is running and -2 when
	 * the service reports failure; a null pad or a RemoteException leaves result true, so the
	 * method returns 0.
	 */
	public int cancelRequestPin() {
		if (!isBinded) {
			Log.e(TAG, "密码键盘未打开");
			return -1;
		}
		if (!isStartPinBlock) {
			return -3;
		}
		boolean result  =  true;
		if (mPadinPad != null) {
			try {
				result = mPadinPad.cancelRequest();
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			if (!result) {
				return -2;
			}
		}
		return 0;
	}

	public void clearOffPinData() {
		mPin = null;
	}

	public int clearText() {
		if (!isBinded) {
			Log.e(TAG, "密码键盘未打开");
			return -1;
		}

		if (mPadinPad != null) {
			try {
				mPadinPad.clearText();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Forgets the pad so that open can run again; it does not unbind a connection made by
	 * bindPinPad.
	 */
	public int close() {

		if (isBinded) {
			isBinded = false;
			mPadinPad = null;
		} else {
			Log.e(TAG, "关闭失败，密码键盘未打开");
			return -1;
		}
		return 0;
	}

	public int desEncByWKey(byte groupId, byte wKeyId, byte desMode, byte engineType, byte[] initVectorData, byte[] paddingData,
							byte[] workData) throws PINPADException, SDKException {

		return desEncByWKey(groupId, wKeyId, desMode, engineType, initVectorData, paddingData, null, workData);
	}

	/**
	 * Encrypts with a work key through Ped and copies the output into desResult, which must be at
	 * least as long. Returns the byte count, -2 for a null desResult, or -3 when Ped returns null.
	 */
	public int desEncByWKey(byte groupId, byte wKeyId, byte desMode, byte engineType, byte[] initVectorData, byte[] paddingData,
								byte[] globalInfo, byte[] desResult) throws PINPADException, SDKException {

		if (!isBinded) {
			Log.e(TAG, "密码键盘未打开");
			return -1;
		}

		if (desResult == null) {
			return -2;
		}
		byte[] data  =  Ped.getInstance().desEncByWKey(groupId, wKeyId, desMode, engineType, initVectorData, paddingData, globalInfo);
		if (data == null) {
			return -3;
		}
		System.arraycopy(data, 0, desResult, 0, data.length);

		return data.length;
	}

	/**
	 * Forwards to the seven-argument overload with no external KSN, narrowing the ints to bytes.
	 */
	public int encryptPIN(int keyType, int workKeyId, int pinBlockMode, byte[] apn, String keyCheckValue, String[] pinBlock)
			throws PINPADException, SDKException {

		return encryptPIN((byte) keyType, (byte) workKeyId, (byte) pinBlockMode, apn, keyCheckValue, null, pinBlock);
	}

	/**
	 * Returns the encrypted PIN block in pinOut[0], so pinOut needs at least one slot; a null or
	 * empty block returns -2.
	 */
	public int encryptPIN(int keyType, int workKeyId, int pinBlockMode, byte[] pan, String strPin, byte[] externalKSN,
								String[] pinOut) throws PINPADException, SDKException {
		if (!isBinded) {
			Log.e(TAG, "密码键盘未打开");
			return -1;
		}

		String[] pinBlock = PinPadCommands.getInstance().getEncryptedPin((byte) keyType, (byte) workKeyId, (byte) pinBlockMode, pan, strPin, externalKSN, (byte) 1);

		if (pinBlock[0] == null || pinBlock[0].length() < 1) {
			return -2;
		}

		pinOut[0] = pinBlock[0];
		return 0;
	}

	/**
	 * Returns the service's maximum, or 0 when the pad is null or the remote call fails.
	 */
	public int getMaxPINLength() {
		if (!isBinded) {
			Log.e(TAG, "密码键盘未打开");
			return -1;
		}
		if (mPadinPad != null) {
			try {
				return mPadinPad.getMaxPINLength();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * The PIN block stored by the remote onConfirm, or null after cancel, error or
	 * clearOffPinData.
	 */
	public byte[] getOffPinData() {
		return mPin;
	}

	/**
	 * len is a byte, so valid requests are 0 to 127. output must hold at least the returned data
	 * or arraycopy throws.
	 */
	public int getRandom(byte len, byte[] output) throws SDKException {
		if (!isBinded) {
			Log.e(TAG, "密码键盘未打开");
			return -1;
		}

		if (len < 0 || output == null) {
			return -2;
		}

		byte[] randomData = PinPadCommands.getInstance().getRandomNumber(len);

		if (randomData == null) {
			return -3;
		}

		System.arraycopy(randomData, 0, output, 0, randomData.length);

		return 0;
	}

	public int getSN(String[] output) throws SDKException {
		if (!isBinded) {
			Log.e(TAG, "密码键盘未打开");
			return -1;
		}

		if (output == null) {
			return -2;
		}

		// output needs at least one slot; the value comes from TerminalManager rather than from
		// the pad.
		output[0] = TerminalManager.getInstance().getProductCmd((byte) 1);

		if (output[0] == null) {
			return -3;
		}

		return 0;
	}

	public byte[] getTouchScreenState() throws SDKException {

		return PinPadCommands.getInstance().getResponseData();
	}

	/**
	 * Non-blocking offline entry with a fresh Bundle. The PIN is delivered to the listener as null
	 * and kept for getOffPinData.
	 */
	public int listenForOfflinePin(int timeoutMs, boolean voicePrompt, boolean isKeyPrompt, OperationPinListener opearationListener)
			throws SDKException {

		Bundle param = new Bundle();
		param.putBoolean("isOnline", false);

		return listenForPin(param, timeoutMs, voicePrompt, isKeyPrompt, opearationListener);
	}

	/**
	 * Non-blocking online entry. param must be non-null and carry keyID, and it is modified in
	 * place.
	 */
	public int listenForPinBlock(Bundle param, int timeoutMs, boolean voicePrompt, boolean isKeyPrompt, OperationPinListener opearationListener)
			throws SDKException  {

		param.putBoolean("isOnline", true);

		return listenForPin(param, timeoutMs, voicePrompt, isKeyPrompt, opearationListener);
	}

	public int loadWorkKey(byte desType, byte keyId, String tdkHex, String keyCheckValue) throws PINPADException, SDKException {

		if (!isBinded) {
			Log.e(TAG, "密码键盘未打开");
			return -1;
		}
		boolean result = Ped.getInstance().loadWorkKey(desType, keyId, tdkHex, keyCheckValue);

		if (!result) {
			return -2;
		}

		return 0;
	}

	/**
	 * Obtains the pad from the SDK system service. logicalID must be 0 (otherwise -3), a second
	 * open returns -1, and a missing service or pad returns -2. mContext is stored even when the
	 * call fails.
	 */
	public int open(Context context, int logicalID) {

		mContext = context;
		if (logicalID != 0) {
			Log.e(TAG, "不合法的logicalID");
			return -3;
		}

		if (isBinded) {
			Log.e(TAG, "打开失败,密码键盘已打开");
			return -1;
		}

		SoSDKManager sdkManager = (SoSDKManager)context.getSystemService(SDK_SERVICE);
		if (sdkManager == null) {
			isBinded = false;
			return -2;
		}

		try {
			mPadinPad = sdkManager.getK21PinpadService();

			if (mPadinPad == null) {
				isBinded = false;
				return -2;
			} else {
				isBinded = true;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			isBinded = false;
			return -2;
		}
		return 0;
	}

	public boolean releaseTouchScreen() throws SDKException {

		return PinPadCommands.getInstance().setKeyConfig((byte) 1, null, (byte) 0x00, (byte) 0xFF);
	}

	/**
	 * Builds the full range from min to max; for example, min 4 and max 6 sends {4, 5, 6}, and min
	 * equal to max sends one length. Returns -2 for a negative or reversed range and -3 for a null
	 * pad or a remote failure.
	 */
	public int setPINLength(int min, int max) {
		if (!isBinded) {
			Log.e(TAG, "密码键盘未打开");
			return -1;
		}

		if (min < 0 || max < 0 || min > max) {
			Log.e(TAG, "无效pinlen");
			return -2;
		}

		if (mPadinPad != null) {
			int len = max - min + 1;
			int[] pinLength = new int[len];
			for (int i = 0; i < len; i++) {

				pinLength[i] = min + i;
			}

			try {
				mPadinPad.setPINLength(pinLength);
			} catch (RemoteException e) {
				e.printStackTrace();
				return -3;
			}
		} else {
			return -3;
		}

		return 0;
	}

	/**
	 * Sends the array as given, with no range check of its values.
	 */
	public int setPINLength(int[] pinLength) {

		if (!isBinded) {
			Log.e(TAG, "密码键盘未打开");
			return -1;
		}
		if (pinLength == null) {
			Log.e(TAG, "无效pinlen");
			return -2;
		}

		if (mPadinPad != null) {
			try {
				mPadinPad.setPINLength(pinLength);
			} catch (RemoteException e) {
				e.printStackTrace();
				return -3;
			}
		} else {
			return -3;
		}

		return 0;
	}

	public int showText(int lineIndex, String promptText) {

		return showText(lineIndex, promptText, false);
	}

	public int showText(int lineIndex, String promptText, boolean isCentered) {
		Log.d(TAG, "showText(" + lineIndex + ", " + promptText + ", " + isCentered +")");
		if (!isBinded) {
			Log.e(TAG, "密码键盘未打开");
			return -1;
		}

		if (lineIndex < 1 || lineIndex > 3) {
			Log.e(TAG, "无效的lineIndex");
			return -2;
		}

		if (mPadinPad != null) {
			try {
				return mPadinPad.showText(lineIndex, promptText, isCentered);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * timeout and isEncrypt are narrowed to bytes, so a timeout above 255 wraps; for example, 300
	 * becomes 44.
	 */
	public boolean takeoverTouchScreen(byte[] timecomeProtocol, int timeout, byte isEncrypt) throws SDKException {

		return PinPadCommands.getInstance().setKeyConfig((byte) 0, timecomeProtocol, (byte)timeout, (byte)isEncrypt);
	}

	/**
	 * pinLen is narrowed to a byte before being sent.
	 */
	public byte[] touchScreenPinpad(byte isEncrypt, int pinLen, byte[] timeoutPINLen) throws SDKException {

		return PinPadCommands.getInstance().getEncryptedData(isEncrypt, (byte)pinLen, timeoutPINLen);
	}

	@Deprecated
	public void unBindPinPad() {
		if (isBinded) {
			Log.e(TAG, "Application unBind()");
			// Uses the context stored by bindPinPad.
			mContext.unbindService(serviceConnection);
			mPadinPad = null;
			isBinded = false;
		}
	}

	/**
	 * Replaces a master key only after checking the current one. The check value of the key stored
	 * in slot wKeyID is compared with that of oldMKey; on a match, newMKey is loaded with its own
	 * check value. Returns -6 on a mismatch, -3 when a check value is missing, -2 when loading
	 * fails, and -4 or -5 on exceptions.
	 */
	public int updateMasterKey(int wKeyID, byte[] oldMKey, byte[] newMKey) {

		if (!isBinded) {
			Log.e(TAG, "密码键盘未打开");
			return -1;
		}

		byte[] oldEKCV = null;
		try {
			oldEKCV = Ped.getInstance().calculateWKeyKCV((byte) wKeyID, (byte) 5);

		} catch (PINPADException e) {
			e.printStackTrace();
			// For this error code, the stored key is compared against the check value of
			// DEFAULT_MASTER_KEY instead. Any other PINPADException leaves oldEKCV null, which
			// returns -3.
			if (PINPADException.PINPAD_CODE_ERR_ORIGIN_KEY_EXIST[0].equals(e.getErrCode())) {

				oldEKCV = Ped.getInstance().calculateKeyCheckValue(StringUtil.byte2HexStr(DEFAULT_MASTER_KEY));
			}
		} catch (SDKException e) {
			e.printStackTrace();
			return -4;
		}
		byte[] oldEKCVCompare = Ped.getInstance().calculateKeyCheckValue(StringUtil.byte2HexStr(oldMKey));

		if (oldEKCV == null || oldEKCVCompare == null) {
			return -3;
		}

		if (Arrays.equals(oldEKCV, oldEKCVCompare)) {

			try {
				byte[] newEKCV = Ped.getInstance().calculateKeyCheckValue(StringUtil.byte2HexStr(newMKey));
				boolean loadMKeyRet = Ped.getInstance().loadMKey((byte) 1, (byte)wKeyID, StringUtil.byte2HexStr(newMKey), 1, 2, StringUtil.byte2HexStr(newEKCV), false);

				if (!loadMKeyRet) {

					return -2;
				}
			} catch (SDKException e) {
				e.printStackTrace();
				return -5;
			} catch (PINPADException e) {
				e.printStackTrace();
				return -5;
			}
		} else {
			return -6;
		}
		return 0;
	}

	/**
	 * Blocking offline entry with no output buffer; read the PIN afterwards with getOffPinData.
	 */
	public int waitForOffPinBlock(int timeoutMs, boolean voicePrompt, boolean isKeyPrompt) {
		Log.d(TAG, "waitForOffPinBlock-" + "-timeout_ms:" + timeoutMs + "  voicePrompt:" + voicePrompt);

		Bundle param = new Bundle();
		param.putBoolean("isOnline", false);

		return waitForPin(param, timeoutMs, voicePrompt, isKeyPrompt, null);
	}

	/**
	 * Blocking online entry. param must be non-null and carry keyID, and output receives the PIN
	 * block on success.
	 */
	public int waitForPinBlock(Bundle param, int timeoutMs, boolean voicePrompt, boolean isKeyPrompt, byte[] output) {

		param.putBoolean("isOnline", true);

		return waitForPin(param, timeoutMs, voicePrompt, isKeyPrompt, output);
	}
}
