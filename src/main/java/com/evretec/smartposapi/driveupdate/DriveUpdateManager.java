/*
 * Wraps a remote driver-update service reached over AIDL. bindDriveService starts the bind, and
 * when the connection arrives the engine's DriveUpdate handle is fetched, with bound set only if
 * that handle exists. The queries and updateDriver check bound first and return null or false
 * until then, so callers must bind and wait for the asynchronous connection. updateDriver passes
 * progress and the final result from the remote UpdateListener to the caller's OnUpdateCallback,
 * and a static flag stops a second update from starting while one runs.
 */
package com.evretec.smartposapi.driveupdate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.evretec.aidl.driveupdate.DriveUpdate;
import com.evretec.aidl.driveupdate.DriveUpdateServiceEngine;
import com.evretec.aidl.driveupdate.UpdateInfo;
import com.evretec.aidl.driveupdate.UpdateListener;
import com.evretec.utils.StringUtil;

import java.util.List;

/**
 * 系统驱动接口
 */

public class DriveUpdateManager {

    /**
     * Set only by the first getInstance call with a non-null context; later contexts are ignored.
     */
    private static Context appContext;
    private static DriveUpdateManager instance;
    private DriveUpdate driveUpdate = null;

    private static final String UPDATE_SERVICE_ACTION = "com.evretec.aidlserver.UpdateService";
    private static final String LOG_TAG = "SystemDriveUpdate";

    private boolean bound = false;
    /**
     * Static, so it is shared across the process; it is set when an update starts and cleared by
     * onEndUpdate or by a RemoteException from the start call.
     */
    private static boolean updating = false;

    private DriveUpdateServiceEngine engine;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // bound is set only when getDriveUpdate returned a driveUpdate.
            engine = DriveUpdateServiceEngine.Stub.asInterface(iBinder);
            Log.d("TAG","1engine:"+engine);
            try {
                // On RemoteException driveUpdate keeps its previous value, and bound follows that
                // value.
                driveUpdate = engine.getDriveUpdate();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Log.d("TAG","1driveUpdate:"+driveUpdate);
            bound = driveUpdate != null;
            Log.e(LOG_TAG, "-1-1 driveUpdate:" + driveUpdate);
            // The returned list is discarded; the query runs once right after connecting.
            queryUpdateResult();
            Log.e(LOG_TAG, "-2-2 driveUpdate:" + driveUpdate);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both makes every later call fail the bound check until the service connects
            // again.
            bound = false;
            driveUpdate = null;
        }
    };

    public static DriveUpdateManager getInstance(Context context) {
        // A null context yields null instead of an instance, so callers must check the result.
        if (context == null) return null;
        if (instance == null) {
            instance = new DriveUpdateManager();
            appContext = context;
        }
        return instance;
    }

    private void unbindDriveService() {
        // Does nothing unless bound is true; otherwise it unbinds the connection and clears the
        // handle and flag.
        if (bound) {
            Log.d("tag","unBind-----");
            if (appContext != null) {
                appContext.unbindService(serviceConnection);
            }
            driveUpdate = null;
            bound = false;
        }
    }


    /**
     * 获取系统驱动版本号
     *
     * @return null 获取失败 ，非null 获取成功
     */
    public String getDriveVersion() {
        if (!bound) {
            Log.e(LOG_TAG, "系统驱动更新功能未初始化");
            return null;
        }
        try {
            return driveUpdate.getTmDriveVer();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取 所有驱动 最后一次 更新结果
     *
     * @return null 获取失败,  非null 获取成功
     */
    public List<UpdateInfo> queryUpdateResult() {
        Log.e(LOG_TAG, "0000 driveUpdate:" + driveUpdate);
        if (!bound) {
            Log.e(LOG_TAG, "系统驱动更新功能未初始化");
            return null;
        }
        try {
            Log.e(LOG_TAG, "11111 driveUpdate:" + driveUpdate);
            // Returns null both when the handle is missing and when the remote call throws.
            if (driveUpdate != null) {
                Log.e(LOG_TAG, "222 driveUpdate:" + driveUpdate);
                return driveUpdate.checkUpdateResult();
            } else
                Log.e(LOG_TAG, "333 driveUpdate:" + driveUpdate);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * 绑定更新服务
     *
     * @return true 绑定成功  false 绑定失败
     */
    public boolean bindDriveService() {
        // The explicit package limits the bind to one app; the result only says whether binding
        // started, and bound becomes true later in onServiceConnected.
        Intent intent = new Intent(UPDATE_SERVICE_ACTION);
        intent.setPackage("com.evretec.updateservice");
        boolean b = appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(LOG_TAG, "UpdateService bindRes:" + b);
        return b;
    }

    /**
     * @param packageName 驱动升级包路径
     * @param callback    升级过程 及 结果 回调
     * @return true 开始升级  false 未开始升级
     */
    public boolean updateDriver(String packageName, final OnUpdateCallback callback) {
        // An empty path or null callback returns false without calling the callback, while an
        // unbound service reports failure through onResult and the return value.
        if (StringUtil.isEmpty(packageName) || callback == null) return false;
        if (!bound) {
            Log.e(LOG_TAG, "系统驱动更新功能未初始化");
            callback.onResult(false, "系统驱动更新功能未初始化");
            return false;
        } else {
            try {
                // A request during a running update starts nothing, sends a progress message and
                // still returns true.
                if (updating) {
                    Log.d(LOG_TAG, "正在升级驱动中。。。");
                    callback.onProgress("正在升级驱动中。。。");
                    return true;
                }
                // Set before the remote call so that overlapping requests see it; it stays true
                // until onEndUpdate arrives.
                updating = true;
                driveUpdate.updatePackage(packageName, new UpdateListener.Stub() {
                    @Override
                    public void onEndUpdate(boolean isSuccess, String msg) throws RemoteException {
                        callback.onResult(isSuccess, msg);
                        updating = false;
                    }

                    @Override
                    public void onProgressMessage(String msg) throws RemoteException {
                        callback.onProgress(msg);

                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
                updating = false;
                // String.valueOf turns a null exception message into the text "null" instead of
                // passing null.
                callback.onResult(false, String.valueOf(e.getMessage()));
                return false;
            }
            return true;
        }
    }

    /**
     * 获取各个升级模块的名称及固件版本号
     * @return null 获取失败，  非null为成功，返回 模块名称 固件版本号
     */
    public List<UpdateInfo> getOriginalDriveVersions() {
        if (!bound) {
            Log.e(LOG_TAG, "系统驱动更新功能未初始化");
            return null;
        }
        try {
            // Same bound check and null-on-failure behaviour as getDriveVersion.
            return driveUpdate.getTmDriveVerOri();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
}
