// Stand-in for the AIDL callback of the terminal's driver update service (com.evretec.updateservice),
// written by hand in the shape AIDL generates.
package com.evretec.aidl.driveupdate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UpdateListener extends IInterface {
	void onProgressMessage(String msg) throws RemoteException;

	void onEndUpdate(boolean isSuccess, String msg) throws RemoteException;

	abstract class Stub extends Binder implements UpdateListener {
		private static final String DESCRIPTOR = "com.evretec.aidl.driveupdate.UpdateListener";
		static final int TRANSACTION_onProgressMessage = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_onEndUpdate = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static UpdateListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof UpdateListener ? (UpdateListener) local : new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case TRANSACTION_onProgressMessage:
					data.enforceInterface(DESCRIPTOR);
					onProgressMessage(data.readString());
					reply.writeNoException();
					return true;
				case TRANSACTION_onEndUpdate:
					data.enforceInterface(DESCRIPTOR);
					onEndUpdate(data.readInt() != 0, data.readString());
					reply.writeNoException();
					return true;
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements UpdateListener {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onProgressMessage(String msg) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(msg);
					remote.transact(TRANSACTION_onProgressMessage, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onEndUpdate(boolean isSuccess, String msg) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(isSuccess ? 1 : 0);
					data.writeString(msg);
					remote.transact(TRANSACTION_onEndUpdate, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
