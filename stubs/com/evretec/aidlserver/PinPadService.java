// Stand-in for the terminal's PIN-pad service (package com.evretec.pinpadservice, action
// com.evretec.aidlserver.PinPadService). PedVeriAuth reaches its PinPad through SoSDKManager
// (getK21PinpadService) or, deprecated, by binding it. "timeout" in the input's Bundle is in ms.
package com.evretec.aidlserver;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.evretec.aidl.pinpadservice.DeviceServiceEngine;
import com.evretec.aidl.pinpadservice.PinPad;
import com.evretec.aidl.pinpadservice.PinPadInputListener;
import com.evretec.aidl.pinpadservice.PinServiceListener;

public class PinPadService extends Service {
	private PinPadInputListener listener;
	private PinServiceListener serviceListener;
	private int[] pinLength = { 0, 4, 5, 6, 7, 8, 9, 10, 11, 12 };

	public final Keypad keypad = new Keypad() {
		void input(int len, int key) throws RemoteException {
			listener.onInput(len, key);
		}

		void confirm(byte[] data, boolean isNonePin) throws RemoteException {
			listener.onConfirm(data, isNonePin);
		}

		void cancelled() throws RemoteException {
			listener.onCancel();
		}

		void error(int errorCode) throws RemoteException {
			listener.onError(errorCode);
		}

		String encryptPIN(int keyIdx, int keysType, int pinAlgMode, byte[] pan, String pin) throws RemoteException {
			return serviceListener.encryptPIN(keyIdx, keysType, pinAlgMode, pan, pin);
		}
	};

	public final PinPad pinPad = new PinPad.Stub() {
		public void inputOnlinePin(int keyIdx, Bundle param, PinPadInputListener l, PinServiceListener s) {
			listener = l;
			serviceListener = s;
			keypad.start(keyIdx, param, param.getInt("timeout", 60000));
		}

		public boolean cancelRequest() throws RemoteException {
			return keypad.cancel();
		}

		public void clearText() {
		}

		public int getMaxPINLength() {
			return pinLength[pinLength.length - 1];
		}

		public void setPINLength(int[] lengths) {
			pinLength = lengths.clone();
			java.util.Arrays.sort(pinLength);
		}

		public int showText(int lineIndex, String text, boolean isCentered) {
			return 0;
		}
	};

	private final DeviceServiceEngine.Stub engine = new DeviceServiceEngine.Stub() {
		public PinPad getPinPad() {
			return pinPad;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return engine;
	}
}
