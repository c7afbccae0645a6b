// Stand-in for the AIDL interface of the terminal's APK verify service
// (evretec.middleware.apkverifyservice), written by hand in the shape AIDL generates.
package evretec.middleware.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IApkVerifyService extends IInterface {
	/** Whether the APK at apkPath is signed under the CA certificate in the file at keyPath. */
	boolean a(String apkPath, String keyPath) throws RemoteException;

	abstract class Stub extends Binder implements IApkVerifyService {
		private static final String DESCRIPTOR = "evretec.middleware.aidl.IApkVerifyService";
		static final int TRANSACTION_a = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IApkVerifyService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof IApkVerifyService ? (IApkVerifyService) local : new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == TRANSACTION_a) {
				data.enforceInterface(DESCRIPTOR);
				boolean result = a(data.readString(), data.readString());
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IApkVerifyService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public boolean a(String apkPath, String keyPath) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(apkPath);
					data.writeString(keyPath);
					remote.transact(TRANSACTION_a, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
