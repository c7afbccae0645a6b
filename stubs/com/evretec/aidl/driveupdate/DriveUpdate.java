// Stand-in for the AIDL interface of the terminal's driver update service (com.evretec.updateservice),
// written by hand in the shape AIDL generates.
package com.evretec.aidl.driveupdate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Hand-written binder plumbing for the four driver update calls: Stub.onTransact checks the
 * interface token, runs the local method and writes the reply, while Proxy sends the same
 * transaction codes and adds a path and a listener binder only for updatePackage. asInterface
 * returns the local object when the binder lives in this process and wraps any other binder in a
 * Proxy. Proxy.call recycles only the request parcel, so each caller recycles the reply after
 * reading it.
 */
public interface DriveUpdate extends IInterface {
	/** The terminal's driver version. */
	String getTmDriveVer() throws RemoteException;

	/** Each module's last update result. */
	List<UpdateInfo> checkUpdateResult() throws RemoteException;

	/** Installs the driver package at path, reporting to listener. */
	void updatePackage(String path, UpdateListener listener) throws RemoteException;

	/** Each module's name and firmware version. */
	List<UpdateInfo> getTmDriveVerOri() throws RemoteException;

	abstract class Stub extends Binder implements DriveUpdate {
		private static final String DESCRIPTOR = "com.evretec.aidl.driveupdate.DriveUpdate";
		static final int TRANSACTION_getTmDriveVer = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_checkUpdateResult = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_updatePackage = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getTmDriveVerOri = IBinder.FIRST_CALL_TRANSACTION + 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static DriveUpdate asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof DriveUpdate ? (DriveUpdate) local : new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case TRANSACTION_getTmDriveVer:
					data.enforceInterface(DESCRIPTOR);
					String ver = getTmDriveVer();
					reply.writeNoException();
					reply.writeString(ver);
					return true;
				case TRANSACTION_checkUpdateResult:
					data.enforceInterface(DESCRIPTOR);
					List<UpdateInfo> results = checkUpdateResult();
					reply.writeNoException();
					reply.writeTypedList(results);
					return true;
				case TRANSACTION_updatePackage:
					data.enforceInterface(DESCRIPTOR);
					updatePackage(data.readString(), UpdateListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				case TRANSACTION_getTmDriveVerOri:
					data.enforceInterface(DESCRIPTOR);
					List<UpdateInfo> versions = getTmDriveVerOri();
					reply.writeNoException();
					reply.writeTypedList(versions);
					return true;
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements DriveUpdate {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			private Parcel call(int code, String path, UpdateListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (code == TRANSACTION_updatePackage) {
						data.writeString(path);
						data.writeStrongBinder(listener == null ? null : listener.asBinder());
					}
					remote.transact(code, data, reply, 0);
					reply.readException();
					return reply;
				} finally {
					data.recycle();
				}
			}

			@Override
			public String getTmDriveVer() throws RemoteException {
				Parcel reply = call(TRANSACTION_getTmDriveVer, null, null);
				String ver = reply.readString();
				reply.recycle();
				return ver;
			}

			@Override
			public List<UpdateInfo> checkUpdateResult() throws RemoteException {
				Parcel reply = call(TRANSACTION_checkUpdateResult, null, null);
				List<UpdateInfo> list = reply.createTypedArrayList(UpdateInfo.CREATOR);
				reply.recycle();
				return list;
			}

			@Override
			public void updatePackage(String path, UpdateListener listener) throws RemoteException {
				call(TRANSACTION_updatePackage, path, listener).recycle();
			}

			@Override
			public List<UpdateInfo> getTmDriveVerOri() throws RemoteException {
				Parcel reply = call(TRANSACTION_getTmDriveVerOri, null, null);
				List<UpdateInfo> list = reply.createTypedArrayList(UpdateInfo.CREATOR);
				reply.recycle();
				return list;
			}
		}
	}
}
