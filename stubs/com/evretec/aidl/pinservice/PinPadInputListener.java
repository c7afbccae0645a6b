// Stand-in for the AIDL interface of the terminal's PIN service (com.evretec.pinservice), written in the shape
// AIDL generates: the service reports the keys and the result of a PIN input through it.
package com.evretec.aidl.pinservice;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PinPadInputListener extends IInterface {
	void onInput(int len, int key) throws RemoteException;

	void onConfirm(byte[] data, boolean isNonePin) throws RemoteException;

	void onCancel() throws RemoteException;

	void onError(int errorCode) throws RemoteException;

	abstract class Stub extends android.os.Binder implements PinPadInputListener {
		private static final String DESCRIPTOR = "com.evretec.aidl.pinservice.PinPadInputListener";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
