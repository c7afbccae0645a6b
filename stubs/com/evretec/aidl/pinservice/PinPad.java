// Stand-in for the AIDL interface of the terminal's PIN service (com.evretec.pinservice), written in
// the shape AIDL generates. Service and callers share this process here, so no Proxy is needed.
package com.evretec.aidl.pinservice;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PinPad extends IInterface {
	void inputOnlinePin(byte keyIdx, Bundle param, PinPadInputListener listener, PinServiceListener serviceListener)
			throws RemoteException;

	boolean cancelPinRequest() throws RemoteException;

	abstract class Stub extends android.os.Binder implements PinPad {
		private static final String DESCRIPTOR = "com.evretec.aidl.pinservice.PinPad";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
