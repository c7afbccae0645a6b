// Stand-in for the terminal's driver update service (package com.evretec.updateservice, action
// com.evretec.aidlserver.UpdateService). A driver package is a zip: an entry "version" holds the
// driver version, each other entry "<module>_<version>.bin" is one module's firmware. Installing
// it reports a progress message per module and keeps the versions and results it reads.
package com.evretec.updateservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.evretec.aidl.driveupdate.DriveUpdate;
import com.evretec.aidl.driveupdate.DriveUpdateServiceEngine;
import com.evretec.aidl.driveupdate.UpdateInfo;
import com.evretec.aidl.driveupdate.UpdateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateService extends Service {
	private static final Map<String, UpdateInfo> modules = new LinkedHashMap<String, UpdateInfo>();
	private static String driveVersion = "";

	private static final DriveUpdate.Stub DRIVE_UPDATE = new DriveUpdate.Stub() {
		@Override
		public String getTmDriveVer() {
			return driveVersion;
		}

		@Override
		public List<UpdateInfo> checkUpdateResult() {
			synchronized (modules) {
				return new ArrayList<UpdateInfo>(modules.values());
			}
		}

		@Override
		public void updatePackage(final String path, final UpdateListener listener) {
			new Thread() {
				@Override
				public void run() {
					try {
						boolean ok = install(path, listener);
						listener.onEndUpdate(ok, ok ? "升级成功" : "升级包无效");
					} catch (RemoteException e) {
						// the caller is gone
					}
				}
			}.start();
		}

		@Override
		public List<UpdateInfo> getTmDriveVerOri() {
			return checkUpdateResult();
		}
	};

	private static boolean install(String path, UpdateListener listener) throws RemoteException {
		try (ZipFile zip = new ZipFile(path)) {
			ZipEntry versionEntry = zip.getEntry("version");
			if (versionEntry == null) {
				return false;
			}
			List<? extends ZipEntry> entries = Collections.list(zip.entries());
			int done = 0;
			for (ZipEntry entry : entries) {
				String name = entry.getName();
				if (entry == versionEntry || !name.endsWith(".bin") || name.indexOf('_') < 0) {
					continue;
				}
				String module = name.substring(0, name.indexOf('_'));
				String version = name.substring(name.indexOf('_') + 1, name.length() - 4);
				listener.onProgressMessage(module + " " + (++done) + "/" + (entries.size() - 1));
				synchronized (modules) {
					modules.put(module, new UpdateInfo(module, version, "success"));
				}
			}
			driveVersion = new String(readAll(zip, versionEntry)).trim();
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	private static byte[] readAll(ZipFile zip, ZipEntry entry) throws java.io.IOException {
		try (java.io.InputStream in = zip.getInputStream(entry)) {
			return in.readAllBytes();
		}
	}

	public static final DriveUpdateServiceEngine.Stub BINDER = new DriveUpdateServiceEngine.Stub() {
		@Override
		public DriveUpdate getDriveUpdate() {
			return DRIVE_UPDATE;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return BINDER;
	}
}
