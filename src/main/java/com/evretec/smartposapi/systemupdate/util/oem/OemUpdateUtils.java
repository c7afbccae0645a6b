/*
 * Applies an OEM update package to the device. The package at apkPath is unzipped into targetPath,
 * and command.xml there is parsed into a list of entries. installOem then works through that list
 * in three passes. First it deletes the entries whose path lies under /oem/, then it confirms
 * those deletions, then it copies, verifies or installs every other entry by its type. A final
 * pass checks that each destination exists and matches its source size. installService unpacks a
 * signed APK into /oem/app/verifi/, and the key file installApp reads sits in that directory.
 */
package com.evretec.smartposapi.systemupdate.util.oem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;

import com.evretec.smartposapi.systemupdate.util.APKUnPackUtil;
import com.evretec.smartposapi.systemupdate.util.CopyFileUtil;
import com.evretec.smartposapi.systemupdate.util.FileOptUtil;
import com.evretec.smartposapi.systemupdate.util.ReadKeyUtil;
import com.evretec.smartposapi.systemupdate.util.RedFileXMLUtil;
import com.evretec.smartposapi.systemupdate.util.oem.bean.XmlFiles;
import com.evretec.utils.StringUtil;
import com.evretec.utils.ZipUtils;
import com.evretec.utils.log4j.Logger;
import com.evretec.utils.shell.ShellCmdHelper;

import java.io.File;
import java.util.List;

import evretec.middleware.aidl.IApkVerifyService;
import evretec.middleware.apksignlib.verify.ApkVerifyApi;

/**
 * Each instance is bound to one package path; both installOem variants unzip that package and rely
 * on the fixed targetPath for all entry sources.
 */
public class OemUpdateUtils {
	/**
	 * Every entry path from command.xml is resolved as targetPath + "/" + path, which gives a
	 * double slash such as "/mnt/sdcard/mtms//logo.img"; the resolved paths are used in that form
	 * throughout.
	 */
	@SuppressLint("SdCardPath")
	public static final String targetPath = "/mnt/sdcard/mtms/";

	public boolean flag = true;
	/**
	 * Package archive unzipped by installOem; set only through the constructor.
	 */
	private String apkPath = "";
	private final Logger logger
			= Logger.getLogger(OemUpdateUtils.class);

	public OemUpdateUtils(String apkPath) {
		this.apkPath = apkPath;
	}

	/**
	 * Verifies the APK against the key text from ReadKeyUtil. On success it stages the APK's
	 * armeabi-v7a libraries and assets under an assistant directory, moves that tree into
	 * /oem/app/ and removes the staging copies. On failed verification it deletes the APK and
	 * returns false. InterruptedException from the pauses reaches the caller.
	 */
	private boolean installService(String apkPath, Context ctx) throws InterruptedException {
		logger.debug("installService--------apkPath:" + apkPath);

		boolean res = false;
		ApkVerifyApi api = new ApkVerifyApi();
		logger.debug("installService--------apkPath:xxx");
		String caString = ReadKeyUtil.readKey(ctx);
		logger.debug("caString:" + caString);
		try {
			// Any exception from the verifier is only logged, so res stays false and the APK is
			// deleted below.
			res = api.ApkVerifyWithCapkString(apkPath, caString, 0, true);
		} catch (Exception e) {
			String msg = e.toString();
			logger.error(msg);
		}
		logger.debug(
				"installService--------verrify res:" + res);

		if (res) {
			logger.debug("unzipfile-------------");
			// The unpack directory is named after the file name up to its first dot, e.g.
			// ".../mtms//svc.apk" gives "svc" under the assistant directory.
			String disposablePath = apkPath.substring(apkPath.lastIndexOf("/")+1);
			disposablePath = "/mnt/sdcard/evretec_assistant//"+disposablePath.substring(0, disposablePath.indexOf("."));
			APKUnPackUtil.decompress(apkPath, disposablePath);
			logger.debug("unzipfile ok-------------");
			ShellCmdHelper instance = ShellCmdHelper.getInstance();
			logger.debug("mkdir-------------");
			FileOptUtil.createDir("/mnt/sdcard/evretec_assistant//verifi/");
			FileOptUtil.createDir("/mnt/sdcard/evretec_assistant//verifi//lib/");
			FileOptUtil.createDir("/mnt/sdcard/evretec_assistant//verifi//lib//arm/");
			FileOptUtil.createDir("/mnt/sdcard/evretec_assistant//verifi//key/");

			logger.debug("mkdir ok-------------");
			logger.debug("copy apk-------------");

			// Only armeabi-v7a libraries are staged here; other ABIs in the APK are ignored.
			String soPath = disposablePath+"/lib/armeabi-v7a/";
			CopyFileUtil.copyDirectory(soPath, "/mnt/sdcard/evretec_assistant//verifi//lib//arm/", true);

			logger.debug("copy so ok-------------");
			logger.debug("copy key-------------");
			String keyPath = disposablePath+"/assets/";
			CopyFileUtil.copyDirectory(keyPath, "/mnt/sdcard/evretec_assistant//verifi//key/", true);
			logger.debug("copy key ok-------------");
			FileOptUtil.deleteDir(disposablePath);
			logger.debug("copy to oem-------------");
			// The whole staging tree is copied, so the verifi directory built above ends up as
			// /oem/app/verifi/ with lib/arm and key beneath it.
			CopyFileUtil.copyDirectory("/mnt/sdcard/evretec_assistant/", "/oem/app/", true);
			logger.debug("copy to oem app ok-------------");
			instance.chmod777("/oem/app/verifi/");
			Thread.sleep(200);
			FileOptUtil.deleteDir("/mnt/sdcard/evretec_assistant/");
			Thread.sleep(200);

			logger.debug("over-------------");
			return true;
		} else {
			logger.debug("verrify failed-------------");
			FileOptUtil.deleteFile(apkPath);
			return false;
		}
	}

	/**
	 * Gate for the first delete pass: only paths starting with "/oem/" are removed. Other delete
	 * entries are still checked by the later verification loop.
	 */
	public static boolean isRange(String path) {
		if (path.startsWith("/oem/")) {
			return true;
		}
		return false;
	}

	/**
	 * Same copy and library steps as the two-argument overload, but without signature verification
	 * or any result.
	 */
	@Deprecated
	public void installApp(XmlFiles xmlFiles) {
		String path = xmlFiles.getPath();
		String pathTo = xmlFiles.getDestPath();
		String pathFrom = targetPath + "/" + xmlFiles.getPath();
		// Destination directory keeps its trailing slash, e.g. "/oem/app/Foo/Foo.apk" gives
		// "/oem/app/Foo/".
		String pathToDir = pathTo.substring(0, pathTo.lastIndexOf("/") + 1);

		logger.debug("oem安装app:" + path + "-----------------------");
		String temppath = pathFrom.substring(0, pathFrom.lastIndexOf("."));
		ZipUtils.unzip(pathFrom, temppath + "/");
		ShellCmdHelper instance = new ShellCmdHelper();

		CopyFileUtil.copyFile(pathFrom, pathTo, true);
		instance.chmod777(pathToDir);

		String armeabiPath = temppath + "/lib/armeabi/";
		String armeabiV7aPath = temppath + "/lib/armeabi-v7a/";
		File fileArmeabi = new File(armeabiPath);
		File fileArmeabiV7a = new File(armeabiV7aPath);
		logger.info(armeabiPath + "--->" + fileArmeabi.exists());
		logger.info(armeabiV7aPath + "--->" + fileArmeabiV7a.exists());
		if (fileArmeabi.exists()) {
			logger.info("创建目录1");
			FileOptUtil.createDir(pathToDir + "/lib/");
			FileOptUtil.createDir(pathToDir + "/lib/arm/");
			CopyFileUtil.copyDirectory(armeabiPath, pathToDir + "/lib/arm/", true);
			instance.chmod777(pathToDir + "/lib/");
			instance.chmod777(pathToDir + "/lib/arm/");
		}
		if (fileArmeabiV7a.exists()) {
			// When both ABIs exist, the armeabi copy is removed and replaced, so armeabi-v7a
			// libraries always win.
			if (fileArmeabi.exists()) {
				FileOptUtil.deleteDir(pathToDir + "/lib/arm/");
			}
			logger.info("创建目录2");
			FileOptUtil.createDir(pathToDir + "/lib/");
			FileOptUtil.createDir(pathToDir + "/lib/arm/");
			CopyFileUtil.copyDirectory(armeabiV7aPath, pathToDir + "/lib/arm/", true);
			instance.chmod777(pathToDir + "/lib/");
			instance.chmod777(pathToDir + "/lib/arm/");

		}
	}

	/**
	 * Copies a verified APK to its destination and lays out its native libraries under lib/arm
	 * next to it. Returns false on failed verification, RemoteException or any other exception,
	 * true otherwise.
	 */
	public boolean installApp(XmlFiles xmlFiles, IApkVerifyService isInterface) {
		try {

			String path = xmlFiles.getPath();
			String pathTo = xmlFiles.getDestPath();
			String pathFrom = targetPath + "/" + xmlFiles.getPath();
			String pathToDir = pathTo.substring(0, pathTo.lastIndexOf("/") + 1);

			logger.debug("oem安装app:" + path + "-----------------------");
			try {
				// Only a true result lets the install continue; false or a RemoteException ends it
				// with false before anything is unzipped or copied.
				boolean result = isInterface.a(
						targetPath + "/" + path,
						"/oem/app/verifi/key/ca.pk_cer"
				);
				logger.debug("验证apk应用:" + targetPath + "/" + path + "  结果:" + result);
				if (!result) {
					logger.error("验证apk应用失败 ，安装oem失败");
					return false;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
			// Extraction goes beside the source with the extension cut off, e.g. path
			// "apps/Foo.apk" unzips into "/mnt/sdcard/mtms//apps/Foo/".
			String temppath = targetPath + "/" + path.substring(0, path.lastIndexOf("."));
			ZipUtils.unzip("/mnt/sdcard/mtms/" + path, temppath + "/");
			ShellCmdHelper instance = new ShellCmdHelper();
			CopyFileUtil.copyFile(pathFrom, pathTo, true);
			instance.chmod777(pathToDir);
			String armeabiPath = temppath + "/lib/armeabi/";
			String armeabiV7aPath = temppath + "/lib/armeabi-v7a/";
			File fileArmeabi = new File(armeabiPath);
			File fileArmeabiV7a = new File(armeabiV7aPath);
			logger.info(armeabiPath + "--->" + fileArmeabi.exists());
			logger.info(armeabiV7aPath + "--->" + fileArmeabiV7a.exists());
			if (fileArmeabi.exists()) {
				logger.info("创建目录1");
				FileOptUtil.createDir(pathToDir + "/lib/");
				FileOptUtil.createDir(pathToDir + "/lib/arm/");
				CopyFileUtil.copyDirectory(armeabiPath, pathToDir + "/lib/arm/", true);
				instance.chmod777(pathToDir + "/lib/");
				instance.chmod777(pathToDir + "/lib/arm/");
			}
			if (fileArmeabiV7a.exists()) {
				if (fileArmeabi.exists()) {
					FileOptUtil.deleteDir(pathToDir + "/lib/arm/");
				}
				logger.info("创建目录2");
				FileOptUtil.createDir(pathToDir + "/lib/");
				FileOptUtil.createDir(pathToDir + "/lib/arm/");
				CopyFileUtil.copyDirectory(armeabiV7aPath, pathToDir + "/lib/arm/", true);
				instance.chmod777(pathToDir + "/lib/");
				instance.chmod777(pathToDir + "/lib/arm/");
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns 0 on success. It returns -1 for a missing or empty command list, -2 for a leftover
	 * delete or a failed logo write, and -3 for a failed service. Other codes are -4 for a missing
	 * or size-mismatched copy, -5 for a failed app install and -6 for a failed sysapp check. It
	 * also returns -7 for a non-.so file in a so entry, -8 when an app entry has no verifier, and
	 * -99 when interrupted.
	 */
	public int installOem(Context ctx, IApkVerifyService isInterface) {
		logger.debug("installOem into########---apkPath:"
				+ apkPath + "   targetPath:" + targetPath);

		// command.xml must sit at the root of the package, since it is read from targetPath after
		// this unzip.
		ZipUtils.unzip(apkPath, targetPath);
		ShellCmdHelper instance = ShellCmdHelper.getInstance();
		instance.chmod777(targetPath);
		RedFileXMLUtil redFileXMLUtil = new RedFileXMLUtil();
		List<XmlFiles> files = redFileXMLUtil.getFiles(targetPath + "/command.xml", ctx);

		if (null != files && files.size() != 0) {
			for (int i = 0; i < files.size(); i++) {
				XmlFiles xmlFiles = files.get(i);
				String type = xmlFiles.getType();
				String path = xmlFiles.getPath();
				// Deletes run before any copy, so an entry can clear a location that a later entry
				// fills.
				if ("delete".equals(type) && isRange(path)) {
					String ext = path.substring(path.lastIndexOf(".") + 1);
					// With no dot in the path, lastIndexOf returns -1 and the "extension" is the
					// whole path. Thus "/oem/media" is handled as a directory while "/oem/a.txt"
					// is handled as a file.
					if (ext.equals(path)) {
						File dir = new File(path);
						// A directory delete ends with an empty directory, recreated and made
						// world-writable if the delete removed it.
						FileOptUtil.deleteDirFile(dir, false);
						Log.d("tag", "installOem:" + dir.exists());
						if (!dir.exists()) {
							dir.mkdirs();
						}
						instance.chmod777(path);
					} else {
						FileOptUtil.deleteFile(path);
					}
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Second pass confirms every delete entry, in range or not: a directory must have no
			// children and a file must be gone, otherwise -2.
			for (int i = 0; i < files.size(); i++) {
				XmlFiles xmlFiles = files.get(i);
				String type = xmlFiles.getType();
				String path = xmlFiles.getPath();
				xmlFiles.getDestPath();
				if ("delete".equals(type)) {
					String ext = path.substring(path.lastIndexOf(".") + 1);
					if (ext.equals(path)) {
						File dir = new File(path);
						File[] children = dir.listFiles();
						if (children != null && children.length > 0) {
							logger.error("文件夹没有被成功删除,该文件为:" + dir.getAbsolutePath());
							return -2;
						}
					} else {
						File file = new File(path);
						if (file.exists()) {
							logger.error("文件没有被成功删除,该文件为:" + file.getAbsolutePath());
							return -2;
						}
					}
				}
			}
			logger.info("删除完成，准备拷贝或安装文件-----------------");
			for (int i = 0; i < files.size(); i++) {
				File dir;
				XmlFiles xmlFiles = files.get(i);
				String type = xmlFiles.getType();
				String path = xmlFiles.getPath();
				String pathTo = xmlFiles.getDestPath();
				// The extension checks below use the destination name, not the source name inside
				// the package.
				String ext = pathTo.substring(pathTo.lastIndexOf(".") + 1);
				logger.info("path-->" + path);
				if (!"delete".equals(type)) {
					// Parent directories of the destination are created before any type-specific
					// copy.
					String pathToDir = pathTo.substring(0, pathTo.lastIndexOf("/") + 1);
					dir = new File(pathToDir);
					if (!dir.exists()) {
						dir.mkdirs();
					}

					if ("animation".equals(type)) {
						if ("zip".equals(ext)) {
							CopyFileUtil.copyFile(targetPath + "/" + path, pathTo, true);
							instance.chmod777(pathToDir);
						} else {
							// A wrong extension is only logged. The entry is still caught by
							// isDeleteComplate unless its destination already exists with the same
							// size.
							logger.error("animation格式不对,不是以zip为后缀:" + ext);
						}
					} else if ("logo".equals(type)) {
						if ("img".equals(ext)) {
							CopyFileUtil.copyFile(targetPath + "/" + path, pathTo, true);
							instance.chmod777(pathToDir);
							try {
								// logoCmd throws when dd cannot run or exits non-zero, which ends
								// the update with -2.
								logoCmd(pathTo);
							} catch (Exception e) {
								e.printStackTrace();
								return -2;
							}
						} else {
							logger.error("开机动画logo格式不对,不是以img为后缀结尾:" + ext);
						}
					} else if ("file".equals(type)) {
						CopyFileUtil.copyFile(targetPath + "/" + path, pathTo, true);
						instance.chmod777(pathToDir);
					} else if ("app".equals(type)) {
						if ("apk".equals(ext)) {
							logger.debug("=======安装app========");
							// App entries need the verifier service; without one the whole update
							// stops at this entry.
							if (isInterface == null) {
								return -8;
							}
							boolean res = installApp(xmlFiles, isInterface);
							if (!res) {
								return -5;
							}
						} else {
							logger.error("app格式不对,该文件不是以apk为后缀:" + ext);
						}
					} else if ("service".equals(type)) {
						boolean res = false;
						try {
							// The service APK is verified and unpacked first; only then is the
							// original APK copied to its own destination.
							res = installService(targetPath + "/" + path, ctx);
						} catch (InterruptedException e) {
							e.printStackTrace();
							String msg = e.toString();
							logger.error(msg);
							return -99;
						}
						if (!res) {
							return -3;
						}
						CopyFileUtil.copyFile(targetPath + "/" + path, pathTo, true);
					} else if ("sysapp".equals(type)) {
						// Verified with the same key source as installService, before anything is
						// copied.
						ApkVerifyApi api = new ApkVerifyApi();
						String filePath = targetPath + "/" + path;
						String caString = ReadKeyUtil.readKey(ctx);
						if (!api.ApkVerifyWithCapkString(filePath, caString, 0, true)) {
							return -6;
						}
						CopyFileUtil.copyFile(filePath, pathTo, true);
						instance.chmod777(pathToDir);
						logger.info("sysapp验证通过:" + filePath);

					} else if ("so".equals(type)) {
						if ("so".equals(ext)) {
							CopyFileUtil.copyFile(targetPath + "/" + path, pathTo, true);
							instance.chmod777(pathToDir);
						} else {
							// Unlike animation, logo and app, a wrong extension here aborts the
							// update.
							return -7;
						}
					}
				}
			}
			// Entries of any type not handled above are skipped silently and only meet this final
			// existence and size check.
			if (isDeleteComplate(files)) {
				return 0;
			}
			return -4;

		} else {
			return -1;
		}
	}

	@Deprecated
	public boolean installOem(Context ctx) {
		logger.debug("installOem into---");
		ZipUtils.unzip(apkPath, targetPath);
		ShellCmdHelper instance = ShellCmdHelper.getInstance();
		instance.chmod777(targetPath);
		RedFileXMLUtil redFileXMLUtil = new RedFileXMLUtil();
		List<XmlFiles> files = redFileXMLUtil
				.getFiles(targetPath + "/command.xml", ctx);

		if (files != null && files.size() != 0) {
			for (int i = 0; i < files.size(); i++) {
				XmlFiles xmlFiles = files.get(i);
				String type = xmlFiles.getType();
				String path = xmlFiles.getPath();
				if ("delete".equals(type) && isRange(path)) {
					Log.d("tag", "installOem  DELETE:" + path);
					String ext = path.substring(path.lastIndexOf(".") + 1);
					// A path ending in a dot has an empty extension and goes to the file branch
					// here.
					if (!StringUtil.isEmpty(ext) && ext.equals(path)) {
						File dir = new File(path);
						FileOptUtil.deleteDirFile(dir, false);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						instance.chmod777(path);
					} else {
						FileOptUtil.deleteFile(path);
					}
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			for (int i = 0; i < files.size(); i++) {
				XmlFiles xmlFiles = files.get(i);
				String type = xmlFiles.getType();
				String path = xmlFiles.getPath();
				xmlFiles.getDestPath();

				if ("delete".equals(type)) {
					String ext = path.substring(path.lastIndexOf(".") + 1);

					// An empty extension is checked as a directory in this pass.
					if (StringUtil.isEmpty(ext) || ext.equals(path)) {
						File dir = new File(path);
						logger.debug("dir:" + dir);
						logger.debug("dir.listFiles():" + dir.listFiles());
						if (dir.listFiles() != null
								&& dir.listFiles().length > 0) {
							logger.error("文件夹没有被成功删除,该文件为:" + dir.getAbsolutePath());
							return false;
						}
					} else {
						File file = new File(path);

						if (file.exists()) {
							logger.error("文件没有被成功删除,该文件为:" + file.getAbsolutePath());
							return false;
						}
					}
				}
			}
			logger.info("删除完成，准备拷贝或安装文件-------------------");
			for (int i = 0; i < files.size(); i++) {
				XmlFiles xmlFiles = files.get(i);
				String type = xmlFiles.getType();
				String path = xmlFiles.getPath();
				String pathTo = xmlFiles.getDestPath();
				String ext = pathTo.substring(pathTo.lastIndexOf(".") + 1);
				logger.info("path-->" + path);
				if (!"delete".equals(type)) {
					String pathToDir = pathTo.substring(0,
							pathTo.lastIndexOf("/") + 1);
					File dir = new File(pathToDir);
					if (!dir.exists()) {
						dir.mkdirs();
					}

					if ("animation".equals(type)) {
						if ("zip".equals(ext)) {
							CopyFileUtil.copyFile(targetPath + "/" + path, pathTo,
									true);
							instance.chmod777(pathToDir);
						} else {
							logger.error("animation格式不对,不是以zip为后缀:" + ext);
						}
					} else if ("logo".equals(type)) {
						if ("img".equals(ext)) {
							boolean copyRes = CopyFileUtil.copyFile(targetPath + "/" + path, pathTo,
									true);
							logger.debug("copyRes:" + copyRes);
							instance.chmod777(pathToDir);

                            try {
								logoCmd(pathTo);
							} catch (Exception e) {
								e.printStackTrace();
								return false;
							}
						} else {
							logger.error("开机动画logo格式不对,不是以img为后缀结尾:" + ext);
						}
					} else if ("file".equals(type)) {
						CopyFileUtil.copyFile(targetPath + "/" + path, pathTo, true);
						instance.chmod777(pathToDir);
					} else if ("app".equals(type)) {
						if ("apk".equals(ext)) {
							// Unverified install; its outcome never affects the return value.
							installApp(xmlFiles);
						} else {
							logger.error("app格式不对,该文件不是以apk为后缀:" + ext);
						}
					} else if ("service".equals(type)) {
						boolean res = false;
						try {
							logger.debug("SERVICE");
							res = installService(targetPath + "/" + path, ctx);
						} catch (InterruptedException e) {
							e.printStackTrace();
							String msg = e.toString();
							logger.error(msg);
							return false;
						}
						if (!res) {
							return false;
						}
						// The destination is fixed here regardless of the entry's destPath, so
						// isDeleteComplate compares against a destPath this branch never writes.
						boolean copyRes = CopyFileUtil.copyFile(targetPath + "/" + path, "/oem/verifi/apkverifyservice.apk", true);
						logger.debug("copyRes:" + copyRes);
					}
				}
			}
			logger.info("----- 2");
			boolean isComplete = isDeleteComplate(files);
			logger.info("----- 3 result:" + isComplete);
			return isComplete;
		} else {
			return false;
		}
	}

	/**
	 * Despite its name, it checks copies, not deletions: every non-delete entry's destination must
	 * exist with the same byte length as its source under targetPath. Delete entries are ignored,
	 * and an empty list returns true.
	 */
	public boolean isDeleteComplate(List<XmlFiles> fileList) {
		for (int i = 0; i < fileList.size(); i++) {
			XmlFiles xmlFiles = fileList.get(i);
			String type = xmlFiles.getType();
			String path = xmlFiles.getPath();
			String pathTo = xmlFiles.getDestPath();
			if (!"delete".equals(type)) {

				File fileFrom = new File(targetPath + "/" + path);
				File fileTo = new File(pathTo);
				if (!fileTo.exists()) {
					return false;
				}
				// A 1,024-byte source copied as 1,000 bytes fails here even though the destination
				// exists.
				if (fileFrom.length() != fileTo.length()) {
					logger.error("拷贝后的文件大小不一致,源文件"
							+ fileFrom.getAbsolutePath() + "大小为:"
							+ fileFrom.length() + "  目标文件:" + pathTo
							+ "大小为:" + fileTo.length());
					return false;
				}
			}
		}
		return true;
	}

	// Writes the given image to the splash partition through the root shell.
	public void logoCmd(String pathTo) {
        // The previous value of the root-access property is kept so the finally block can restore
        // it whatever happens below.
        String strRootMode = "persist.sys.root_access";
        String oldRootMode = SystemProperties.get(strRootMode);
        String cmd;
        cmd = "1";
        SystemProperties.set(strRootMode, cmd);
        try {

            // The image path is single-quoted so spaces or shell characters in it stay one dd
            // argument.
            cmd = "dd if=" + shellQuote(pathTo) + " of=/dev/block/bootdevice/by-name/splash";

            final String sosuCmd[] = {"sosu","-c",cmd};
            int exitCode = Runtime.getRuntime().exec(sosuCmd).waitFor();
            logger.info(" sosu  ---- Runtime.getRuntime().exec");
            // A non-zero exit is turned into an exception, which the catch below wraps again, so
            // callers see one RuntimeException.
            if (exitCode != 0) {
                throw new RuntimeException("dd exited with code " + exitCode);
            }

        } catch (Exception e) {
			logger.error("Cannot set run dd", e);
			throw new RuntimeException("Cannot set run dd", e);
        } finally {
            // Runs after success and failure alike, putting the root-access property back to its
            // earlier value.
            SystemProperties.set(strRootMode, oldRootMode);
        }
    }

	/**
	 * Wraps the argument in single quotes and rewrites each embedded quote as '\'' so it closes,
	 * escapes and reopens the quoting; e.g. a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}


}
