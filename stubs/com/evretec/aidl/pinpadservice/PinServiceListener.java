// Stand-in for the AIDL interface of the terminal's PIN-pad service (com.evretec.pinpadservice), written in the shape
// AIDL generates: the service calls back into the app for the touch screen and to encrypt the PIN.
package com.evretec.aidl.pinpadservice;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PinServiceListener extends IInterface {
	boolean takeoverTouchScreen(byte[] pin, int encFlag, byte keyTypes) throws RemoteException;

	boolean releaseTouchScreen() throws RemoteException;

	byte[] getTouchScreenState() throws RemoteException;

	String encryptPIN(int mKeyIdx, int wKeyIdx, int pinAlgMode, byte[] pan, String pinBlock) throws RemoteException;

	abstract class Stub extends android.os.Binder implements PinServiceListener {
		private static final String DESCRIPTOR = "com.evretec.aidl.pinpadservice.PinServiceListener";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
