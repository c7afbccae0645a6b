// Stand-in for the AIDL interface of the terminal's PIN-pad service (com.evretec.pinpadservice), written in the shape
// AIDL generates. Service and callers share this process here, so no Proxy is needed.
package com.evretec.aidl.pinpadservice;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface DeviceServiceEngine extends IInterface {
	PinPad getPinPad() throws RemoteException;

	abstract class Stub extends android.os.Binder implements DeviceServiceEngine {
		private static final String DESCRIPTOR = "com.evretec.aidl.pinpadservice.DeviceServiceEngine";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static DeviceServiceEngine asInterface(IBinder obj) {
			return obj == null ? null : (DeviceServiceEngine) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
