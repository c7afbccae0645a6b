// Stand-in for the AIDL interface of the terminal's PIN-pad service (com.evretec.pinpadservice),
// written in the shape AIDL generates. Service and callers share this process here, so no Proxy is needed.
package com.evretec.aidl.pinpadservice;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PinPad extends IInterface {
	void inputOnlinePin(int keyIdx, Bundle param, PinPadInputListener listener, PinServiceListener serviceListener)
			throws RemoteException;

	boolean cancelRequest() throws RemoteException;

	void clearText() throws RemoteException;

	int getMaxPINLength() throws RemoteException;

	void setPINLength(int[] pinLength) throws RemoteException;

	int showText(int lineIndex, String text, boolean isCentered) throws RemoteException;

	abstract class Stub extends android.os.Binder implements PinPad {
		private static final String DESCRIPTOR = "com.evretec.aidl.pinpadservice.PinPad";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
