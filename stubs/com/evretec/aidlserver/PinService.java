// Stand-in for the terminal's PIN service (package com.evretec.pinservice, action
// com.evretec.aidlserver.PinService) that Ped binds. On a device Android binds it; under
// Robolectric the host registers onBind's binder for Ped's intent. "timeout" in the input's
// Bundle is in seconds (60 when absent).
package com.evretec.aidlserver;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.evretec.aidl.pinservice.DeviceServiceEngine;
import com.evretec.aidl.pinservice.PinPad;
import com.evretec.aidl.pinservice.PinPadInputListener;
import com.evretec.aidl.pinservice.PinServiceListener;

public class PinService extends Service {
	private PinPadInputListener listener;
	private PinServiceListener serviceListener;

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

	private final PinPad pinPad = new PinPad.Stub() {
		public void inputOnlinePin(byte keyIdx, Bundle param, PinPadInputListener l, PinServiceListener s) {
			listener = l;
			serviceListener = s;
			keypad.start(keyIdx, param, param.getInt("timeout", 60) * 1000L);
		}

		public boolean cancelPinRequest() throws RemoteException {
			return keypad.cancel();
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
