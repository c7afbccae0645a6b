// Stand-in for the terminal's APK verify service (package evretec.middleware.apkverifyservice):
// verifies an APK against the CA certificate in the key file it is given, through ApkVerifyApi.
package evretec.middleware.apkverifyservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.nio.file.Files;

import evretec.middleware.aidl.IApkVerifyService;
import evretec.middleware.apksignlib.verify.ApkVerifyApi;

public class ApkVerifyService extends Service {
	public static final IApkVerifyService.Stub BINDER = new IApkVerifyService.Stub() {
		@Override
		public boolean a(String apkPath, String keyPath) {
			try {
				String ca = new String(Files.readAllBytes(new File(keyPath).toPath()));
				return new ApkVerifyApi().ApkVerifyWithCapkString(apkPath, ca, 0, true);
			} catch (Exception e) {
				return false;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return BINDER;
	}
}
