// Stand-in for the AIDL entry interface of the terminal's driver update service
// (com.evretec.updateservice), written by hand in the shape AIDL generates.
package com.evretec.aidl.driveupdate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One binder call hands back the DriveUpdate service: the Stub writes that service's binder, or
 * null, and the Proxy turns the returned binder into a DriveUpdate through
 * DriveUpdate.Stub.asInterface, recycling both parcels in every case.
 */
public interface DriveUpdateServiceEngine extends IInterface {
	DriveUpdate getDriveUpdate() throws RemoteException;

	abstract class Stub extends Binder implements DriveUpdateServiceEngine {
		private static final String DESCRIPTOR = "com.evretec.aidl.driveupdate.DriveUpdateServiceEngine";
		static final int TRANSACTION_getDriveUpdate = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static DriveUpdateServiceEngine asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof DriveUpdateServiceEngine ? (DriveUpdateServiceEngine) local : new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == TRANSACTION_getDriveUpdate) {
				data.enforceInterface(DESCRIPTOR);
				DriveUpdate driveUpdate = getDriveUpdate();
				reply.writeNoException();
				reply.writeStrongBinder(driveUpdate == null ? null : driveUpdate.asBinder());
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements DriveUpdateServiceEngine {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public DriveUpdate getDriveUpdate() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getDriveUpdate, data, reply, 0);
					reply.readException();
					return DriveUpdate.Stub.asInterface(reply.readStrongBinder());
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
