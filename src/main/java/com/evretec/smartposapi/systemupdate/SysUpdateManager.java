/*
 * Keeps a terminal's firmware components up to date through a management server: it reports the
 * installed versions, stores the update tasks the server sends back, downloads their packages and
 * then installs them. The caller first calls getInstance, then upTermInfos, which saves each new
 * task as a Strategy with downloaded "2". downloadAndUpdate later fetches and MD5-checks those
 * packages, marks them "0", and passes them to updateAction. That routine flashes the serially
 * attached K21 module, hands a ROM package to Android recovery or installs an OEM package. The two
 * public jobs run on background threads and share one isRunning flag, so only one of them runs at
 * a time.
 */
package com.evretec.smartposapi.systemupdate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RecoverySystem;
import android.util.Log;

import com.evretec.command.SerialCommandPort;
import com.evretec.command.Transfer;
import com.evretec.k21gpio.K21GpioController;
import com.evretec.smartposapi.DeviceMaster;
import com.evretec.smartposapi.systemupdate.tlv.Pair;
import com.evretec.smartposapi.systemupdate.tlv.TagBinaryValue;
import com.evretec.smartposapi.systemupdate.tlv.TagHexValue;
import com.evretec.smartposapi.systemupdate.tlv.Tlv;
import com.evretec.smartposapi.systemupdate.tlv.TlvUtil;
import com.evretec.smartposapi.systemupdate.util.AppInfo;
import com.evretec.smartposapi.systemupdate.util.AppInfoDao;
import com.evretec.smartposapi.systemupdate.util.AppInfoDaoImpl;
import com.evretec.smartposapi.systemupdate.util.BytesUtil;
import com.evretec.smartposapi.systemupdate.util.CommonConfig;
import com.evretec.smartposapi.systemupdate.util.CommonConst;
import com.evretec.smartposapi.systemupdate.util.CommonHelper;
import com.evretec.smartposapi.systemupdate.util.CommonUtils;
import com.evretec.smartposapi.systemupdate.util.ComparatorStrategy;
import com.evretec.smartposapi.systemupdate.util.Constant;
import com.evretec.smartposapi.systemupdate.util.DownloadHelper;
import com.evretec.smartposapi.systemupdate.util.FileOptUtil;
import com.evretec.smartposapi.systemupdate.util.PowerManagerUtils;
import com.evretec.smartposapi.systemupdate.util.FileMD5;
import com.evretec.smartposapi.systemupdate.util.ResponseCodeConst;
import com.evretec.smartposapi.systemupdate.util.ResultLog;
import com.evretec.smartposapi.systemupdate.util.ResultLogDao;
import com.evretec.smartposapi.systemupdate.util.ResultLogDaoImpl;
import com.evretec.smartposapi.systemupdate.util.Strategy;
import com.evretec.smartposapi.systemupdate.util.StrategyDao;
import com.evretec.smartposapi.systemupdate.util.StrategyDaoImpl;
import com.evretec.smartposapi.systemupdate.util.oem.OemUpdateUtils;
import com.evretec.smartposapi.terminal.OnUpdateCallback;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.StringUtil;
import com.evretec.utils.log4j.Level;
import com.evretec.utils.log4j.LogConfigurator;
import com.evretec.utils.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton. baseConnect and baseAnalyze are not declared here and there are no
 * static imports, so they come from BaseThread.
 */
public class SysUpdateManager extends BaseThread {
    private static final Logger logger = Logger.getLogger(SysUpdateManager.class);
    /**
     * Created by the first getInstance call that gets a non-null context and never replaced
     * afterwards.
     */
    private static SysUpdateManager self;
    /**
     * Holds only the context from the first getInstance call; later contexts are used just for
     * DeviceMaster init.
     */
    private static Context mContext;
    /**
     * Overwritten by every downloadAndUpdate call and used by the download, MD5-check and install
     * steps to report progress, errors and the final result.
     */
    private static OnSysUpdateCallback mSysUpdateCallback;
    /**
     * The three DAOs are built again by init() on every getInstance call, so they are null until
     * getInstance has run once.
     */
    private static StrategyDao strategyDao;
    private static AppInfoDao appInfoDao;
    private static ResultLogDao resultLogDao;
    /**
     * Set by upTermInfos and used only on the terminal-info upload path.
     */
    private static OnUpInfoCallback mOnUpInfoCallback;
    // 是否正在运行
    private static volatile boolean isRunning = false;
    /**
     * Filled in by upTermInfos; downloadAndUpdate refuses to start while it is empty, so an upload
     * must come first.
     */
    private static String mIp = "";
    private final String TAG = SysUpdateManager.class.getSimpleName();
    /**
     * Handshake between updateK21APPorSys, which polls it, and the OnUpdateCallback, which clears
     * it from whatever thread delivers the callback; volatile so the polling loop sees the change.
     */
    private volatile boolean updating = true;
    /**
     * Written by the update callback before updating is cleared, and read only after the poll loop
     * ends.
     */
    private boolean updateResult = false;
    /**
     * Set to true once an OEM package installs; updateAction's finally block then reboots the
     * device instead of reporting success.
     */
    private boolean needRestart = false;
    /**
     * Program id to installed version. writeAppInfo fills it while building the upload request,
     * uploadTermInfoAnalyze and the upTermInfos thread read it, and the thread clears it at the
     * end.
     */
    private Map<String, String> terminalAppInfoMap;

    private SysUpdateManager() {
        terminalAppInfoMap = new HashMap<String, String>();
    }

    /**
     * Sends log4j output to a rolling file on external storage, capped at 5 MB each (1024*1024*5 =
     * 5,242,880 bytes) with five backups, and returns the same path for logging.
     */
    private static String configLog4j() {
        LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setFileName("/mnt/sdcard/mtms_log/mtms.log");
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.setLevel("org.apache", Level.ERROR);
        logConfigurator.setMaxFileSize(1024 * 1024 * 5);
        logConfigurator.setMaxBackupSize(5);
        logConfigurator.setUseFileAppender(true);
        logConfigurator.configure();
        return "/mnt/sdcard/mtms_log/mtms.log";
    }

    /**
     * Tries the full K21 flashing sequence up to three times and stops at the first success; each
     * try power-cycles the module again.
     */
    private boolean doLoopUpdateK21(String filePath) {
        int i = 0;
        boolean isUpdateSucc = false;
        while (i < 3) {
            if (updateK21APPorSys(filePath)) {
                isUpdateSucc = true;
                break;
            } else {
                logger.info("update failed--one times  i:" + i);
            }
            i++;
        }
        logger.info("update result:" + isUpdateSucc);

        return isUpdateSucc;
    }

    //下载失败
    private boolean downFail(ResultLog resultLog, Strategy strategy) {
        // Drops the failed task so it is not retried, then stamps the end time and saves the log.
        // The return value is the log save's result, not the delete's.
        logger.info("应用下载失败，删除任务");
        // 删除此任务
        if (!strategyDao.delete(strategy)) {
            strategyDao.delete(strategy);// 如果没删除，再删一次
        }
        // The begin time is left as the caller set it; only the end is stamped here.
        resultLog.setEndtime(CommonUtils.getCurrentDate("yyyyMMddHHmmss"));
        return resultLogDao.save(resultLog);
    }

    /**
     * Opens the serial link at the module's normal rate and reports whether the port is ready;
     * readK21Info uses this to check the K21 responds after flashing.
     */
    private boolean getDeviceInfo() {
        Transfer.getInstance().connect(SerialCommandPort.getInstance().getModelBaudRate());
        if (SerialCommandPort.getInstance().isReady()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null for a null context. Otherwise every call reconfigures logging, initialises
     * DeviceMaster and rebuilds the DAOs, even when the singleton already exists.
     */
    public static SysUpdateManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (self == null) {
            self = new SysUpdateManager();
            mContext = context;
        }
        // Runs on every call, so log configuration is reapplied each time the instance is fetched.
        String logFilePath = configLog4j();
        logger.info("日志路径:" + logFilePath);

        Log.d("MTMS", "=======================MTMS xxx DeviceMaster.getInstance().init:"
                + DeviceMaster.getInstance().init(context));

        // Must run after mContext is set, because the DAO constructors take it.
        init();
        return self;
    }

    /**
     * Spreads terminals across the mirrors in a '|'-separated list by the last two digits of the
     * serial number. If reading or parsing the serial fails in any way, the first mirror is used.
     */
    private String getMirror(String mirrors, Context context) {

        String[] mirrorArr = mirrors.split("\\|");
        int index = 0;
        try {
            int mirrorNum = mirrorArr.length;
            String sn = DevFactory.getIBaseSysDev(context).getTmSerialNum(context);
            // Example: serial ending in "37" with three mirrors gives 37 % 3 = 1, the second
            // entry. A serial shorter than two characters, or a non-numeric tail, throws and falls
            // back to mirrorArr[0].
            int snSub = Integer.parseInt(sn.substring(sn.length() - 2));
            index = snSub % mirrorNum;
            logger.debug("snSub:" + snSub + "  mirrorNum:" + mirrorNum + "  index:" + index + "   mirrorArr[index]:" + mirrorArr[index]);
            return mirrorArr[index];
        } catch (Exception e) {
            return mirrorArr[0];
        }
    }


    /**
     * Returns true only on a mobile data connection; Wi-Fi, other types and no active network
     * (type -1) all give false. upTermInfos passes this to the caller with the estimate.
     */
    private boolean getNetworkType(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 获取当前网络类型
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        int type = networkInfo == null ? -1 : networkInfo.getType();
        if (type == ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        // WIFI网络
        else if (type == ConnectivityManager.TYPE_WIFI) {
            return false;
        } else {
            return false;
        }
    }

    /**
     * Binds the three DAOs to the stored context; called from getInstance after the singleton
     * exists.
     */
    private static void init() {
        appInfoDao = new AppInfoDaoImpl(mContext);
        strategyDao = new StrategyDaoImpl(mContext);
        resultLogDao = new ResultLogDaoImpl(mContext);
    }


    /**
     * Thin wrapper so the background job reads as download then update; the result comes straight
     * from download().
     */
    private boolean mtmsDownload() {
        return download();
    }

    private void mtmsUpdate() {
        updateAction();
    }

    /**
     * Polls the K21 for up to nine attempts in three groups of three. It sleeps 10 s after every
     * failed attempt and another 10 s after each group, so the worst case is about 120 s. It
     * returns quietly either way.
     */
    private void readK21Info() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                boolean isReadFile = getDeviceInfo();
                Log.i("tag", "读取到K21信息:" + isReadFile + "   i:" + i + "  j:" + j);
                if (isReadFile) {
                    Log.i("tag", "成功读取到k21信息");
                    return;
                }
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Switches the link back to the normal baud rate and power-cycles the K21 (1 s off, 0.5 s
     * settle). The update callbacks call it so the module leaves upgrade mode whatever the
     * outcome.
     */
    private void resetModel() {
        // 重启k21设为正常波特率
        Transfer.getInstance().setNormalBaudrateModel();
        K21GpioController k21GpioController = new K21GpioController();
        k21GpioController.K21PowerOff();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        k21GpioController.K21PowerOn();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flashes one K21 image. It power-cycles the module at 1.5 Mbaud, floods it with the trigger
     * message, streams the file through TerminalManager and blocks until the callback reports the
     * end. Then it waits for the module to answer again and power-cycles it once more. Any
     * exception gives false, which lets doLoopUpdateK21 try again.
     */
    private boolean updateK21APPorSys(String filePath) {
        try {
            // 设为1500000波特率，重新上电后连接Transfer
            Transfer.getInstance().setCustomBaudrateModel();
            logger.info("设置为自定义波特率1.5M");
            K21GpioController k21GpioController = new K21GpioController();
            k21GpioController.K21PowerOff();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            k21GpioController.K21PowerOn();
            // The connection is opened right after power-on so the trigger bursts reach the module
            // during its start-up window; 15 writes 20 ms apart cover about 300 ms.
            Transfer.getInstance().connect(1500000);
            // 连续发送指令使K21进入升级模式
            for (int i = 0; i < 15; i++) {
                byte[] message = "SUDO".getBytes();
                try {
                    Transfer.getInstance().write(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            logger.info("设置为升级模式成功");
            try {
                // Gives the module 4 s to settle in upgrade mode before the image is sent.
                Thread.sleep(4000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // 更新
            File file = null;
            FileInputStream stream = null;
            try {
                // If opening the file fails, the exception is only printed and a null stream is
                // handed to updateApp.
                file = new File(filePath);
                stream = new FileInputStream(file);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // Both flags are reset before the update starts, so the poll loop below waits for this
            // run's callback and not an earlier one.
            updating = true;
            updateResult = false;
            TerminalManager.getInstance().updateApp(stream, new OnUpdateCallback() {
                @Override
                public void onProgress(int progress) {
                    logger.error("升级进度:" + progress);
                }

                // Both callbacks restore normal baud and power before clearing updating, so the
                // module is back in normal mode when the poll loop exits.
                @Override
                public void onError(String code, String message) {
                    logger.error("升级应用出现错误");
                    resetModel();
                    updateResult = false;
                    updating = false;
                }

                @Override
                public void onEndUpdate(boolean success) {
                    resetModel();
                    updateResult = success;
                    updating = false;
                    logger.error("升级成功");
                }
            });
            // 等待升级结束
            while (updating) {
                // There is no timeout; the method blocks until onError or onEndUpdate clears
                // updating.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                logger.info("updating。。。。。。。。。。");
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // Checks the module answers at normal baud again. The result is not used; only
            // updateResult decides the return value.
            readK21Info();
            k21GpioController.K21PowerOff();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            k21GpioController.K21PowerOn();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            logger.debug("xx:" + updateResult);
            return updateResult;
        } catch (Exception e1) {
            logger.error("更新K21发生异常", e1);
            return false;
        }
    }

    /**
     * Hands an Android ROM package to recovery. Old .zip files are removed from /cache, the
     * package is copied there and installPackage is called, which reboots into recovery. The
     * method then sleeps and returns false.
     */
    private boolean updateOTA(String filePath) {
        try {
            // If /cache cannot be listed, list() returns null and the resulting exception is
            // swallowed, so the copy still proceeds.
            String[] fileList = new File("/cache/").list();
            for (int j = 0; j < fileList.length; j++) {
                if (fileList[j].endsWith(".zip")) {
                    new File("/cache/" + fileList[j]).delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The copy keeps the source file name; any earlier file with that name is deleted first.
        File sourceFile = new File(filePath);
        File desFile = new File("/cache/" + sourceFile.getName());
        desFile.delete();
        boolean result = FileOptUtil.copyFile(sourceFile, desFile);
        logger.info("拷贝结果:" + result + "    desFile:" + desFile);
        if (result) {

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // An IOException here is rethrown unchecked and ends up in updateDriver's catch
                // block.
                RecoverySystem.installPackage(mContext, desFile);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }

            try {
                // Packages over 10 MB (10,485,760 bytes) get a 100 s sleep and smaller ones 5 s,
                // leaving the reboot time to take the process down.
                long fileLength = desFile.length();
                logger.info("length:" + fileLength);
                if (fileLength > 10 * 1024 * 1024) {
                    Thread.sleep(100 * 1000);
                } else {
                    Thread.sleep(5000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        return false;
    }

    /**
     * Sends the terminal-info request with last code "0" and parses the reply. A missing reply is
     * reported as "NC", a non-"00" code is passed through with its text from ResponseCodeConst,
     * and any exception becomes "-1". Only a "00" reply returns true.
     */
    private boolean uploadTermInfo() {
        try {
            byte[] datas = uploadTermInfoConnect("0");
            if (datas == null) {
                mOnUpInfoCallback.onError("NC", ResponseCodeConst.map.get("NC"));
                return false;
            }
            logger.debug("终端信息上送应答日志:" + BytesUtil.bcdToString(datas));
            String responseCode = uploadTermInfoAnalyze(datas);
            if (!"00".equals(responseCode)) {
                mOnUpInfoCallback.onError(responseCode, ResponseCodeConst.map.get(responseCode));
                return false;
            }
            return true;
        } catch (Exception e) {
            String temp = e.toString();
            mOnUpInfoCallback.onError("-1", "终端信息上送出现异常");
            return false;
        }
    }

    /**
     * Starts the download-then-install job on a new thread and returns true once it is launched;
     * the result arrives through the callback. It returns false at once without a context, without
     * a callback, or before upTermInfos has supplied a server address.
     */
    public boolean downloadAndUpdate(OnSysUpdateCallback onSysUpdateCallback) {
        logger.debug("downloadAndUpdate  onSysUpdateCallback:" + onSysUpdateCallback);
        if (mContext == null || onSysUpdateCallback == null) {
            return false;
        }
        mSysUpdateCallback = onSysUpdateCallback;
        if (StringUtil.isEmpty(mIp)) {
            logger.error("mip: null");
            return false;
        }
        new Thread() {
            @Override
            public void run() {
                logger.debug("downloadAndUpdate isRunning:" + isRunning);
                // The check-and-set sits under the class lock so two starts cannot both see
                // isRunning false. A second job started meanwhile logs and exits without calling
                // the callback.
                synchronized (SysUpdateManager.class) {
                    if (isRunning) {
                        logger.error("后台正在运行");
                        return;
                    }

                    isRunning = true;
                }
                try {
                    // mtms下载
                    if (mtmsDownload()) {
                        // After the download phase, installation runs only if some task reached
                        // downloaded "0". When download() returns false it has already reported
                        // the error, and no onEndUpdate is sent here.
                        List<Strategy> appTask = strategyDao.getAppTask("0");
                        if (appTask == null || appTask.size() < 1) {
                            logger.info("..........没有应用可以更新");
                            mSysUpdateCallback.onEndUpdate(false);
                        } else {
                            // mtms刷机
                            mtmsUpdate();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mSysUpdateCallback.onEndUpdate(false);
                } finally {
                    // Cleared in finally so an exception or early exit never leaves later jobs
                    // locked out.
                    isRunning = false;
                }
            }

            ;
        }.start();
        return true;
    }

    /**
     * Sends a minimal TLV request (serial number, band number, timestamp, 9F30 set to "00") and
     * returns the raw reply. download() treats a null reply as "server unreachable".
     */
    public byte[] connectHeart() {
        // 组TLV
        Map<String, Pair<Integer, byte[]>> dataMap = new HashMap<String, Pair<Integer, byte[]>>();
        String termid = DevFactory.getIBaseSysDev(mContext).getTmSerialNum(mContext);
        String bandNum = DevFactory.getIBaseSysDev(mContext).getBandNum();

        Tlv<byte[]> msgHead = new TagBinaryValue<byte[]>();
        msgHead.setTag("9F30").setValue(BytesUtil.getBytes("00")).put(dataMap);
        msgHead.setTag("9F3E").setValue(BytesUtil.getBytes(termid)).put(dataMap);
        msgHead.setTag("9F07").setValue(BytesUtil.getBytes(bandNum)).put(dataMap);
        msgHead.setTag("9F21")
                .setValue(BytesUtil.getBytes(CommonUtils.getCurrentDate("yyyyMMddHHmmssSSS"))).put(dataMap);
        Tlv<Integer> time = new TagHexValue<Integer>();
        int maxFlowNum = 1000;
        // The same 9F18 value of 1000 is sent with the terminal-info request too.
        time.setTag("9F18").setValue(maxFlowNum).put(dataMap);
        byte[] packageBytes = TlvUtil.encodingTLV(dataMap);
        logger.debug("testNet:" + BytesUtil.bcdToString(packageBytes));
        // 连接
        byte[] datas = baseConnect(mContext, packageBytes, "testNet");
        return datas;
    }

    /**
     * Removes the task row. Only if that succeeds does it clear the files in the package's parent
     * folder, so a row that failed to delete keeps its files.
     */
    public void deleteTrash(Strategy strategy) {
        // 删除此任务
        if (strategyDao.delete(strategy)) {
            // 删除下载文件所在目录下的文件
            if (FileOptUtil.deleteDirFile(new File(strategy.getSavepath()).getParent(), false)) {
                // 删除成功
            }
        }
    }

    /**
     * Downloads the package for every task with downloaded "2", in ComparatorStrategy order, after
     * a heartbeat confirms the server is reachable. The first task that exhausts its retries
     * reports "NC" and stops the whole run with false. An exception on one task is logged and the
     * next task runs, and an exception outside the loop still returns true.
     */
    public boolean download() {
        try {
            int sleepTime = 2000;// 重试间隔(毫秒)
            int timeout = Constant.timeout * 1000;// Socket超时时间
            int downTime = 1;// 重新下载次数
            // "2" is the state uploadTermInfoAnalyze gives new tasks; saveDownloadResult moves a
            // verified download to "0".
            List<Strategy> appTasks = strategyDao.getAppTask("2");
            if (appTasks == null || appTasks.size() < 1) {
                logger.debug(".........无应用下载任务");
                mSysUpdateCallback.onProgressMessage("无应用下载任务");
                return true;
            }

            // Checks the connection once before any task, so an offline terminal fails quickly
            // instead of going through per-task retries.
            byte[] connectTest = connectHeart();
            if (connectTest == null) {
                logger.debug("net can not connect!!!");
                mSysUpdateCallback.onError("NC", ResponseCodeConst.map.get("NC"));
                return false;
            }
            mSysUpdateCallback.onProgressMessage("正在下载应用程序......");
            Collections.sort(appTasks, new ComparatorStrategy());
            for (Strategy strategy : appTasks) {
                try {
                    logger.debug("可重新下载的次数：" + downTime);
                    logger.debug("每次下载的时间间隔（毫秒）：" + sleepTime);
                    logger.debug("连接的超时时限(单位毫秒)：" + timeout);
                    String beginTime = CommonUtils
                            .getCurrentDate("yyyyMMddHHmmss");
                    String programId = strategy.getProgramid();
                    String type = strategy.getType();
                    String version = strategy.getVersion();
                    ResultLog resultLog = new ResultLog();
                    // Starting at -1 with downTime 1 gives two attempts: after the first,
                    // downCount is 0 and the loop goes on; after the second, it is 1 and the loop
                    // gives up.
                    int downCount = -1;
                    boolean isDownloadSucc;

                    // 下载任务，失败时按次数重试
                    while (true) {
                        try {
                            String mirrors = strategy.getMirrors();
                            if (StringUtil.isEmpty(mirrors)) {
                                mSysUpdateCallback.onError("-5", "下载镜像点为空");
                                return false;
                            }
                            // The mirror entry is expected to be "ip:port". A missing or
                            // non-numeric port clears flag, and the attempt is counted without the
                            // 2 s pause.
                            String ipAndPort = getMirror(mirrors, mContext);
                            String[] ipPort = ipAndPort.split(":");
                            String serverIp = ipPort[0];
                            boolean flag = true;
                            int port = 0;
                            if (CommonUtils.isEmptyString(serverIp)) {
                                logger.error("ip 地址为空");
                                flag = false;
                            } else {
                                logger.info("应用下载连接ip:" + serverIp);
                                try {
                                    // A mirror entry without ":" makes ipPort[1] throw here; that
                                    // is caught and counts as a failed attempt.
                                    port = Integer.parseInt(ipPort[1]);
                                } catch (Exception e) {
                                    logger.error("下载端口字符串转换为整型发生异常", e);
                                    flag = false;
                                }
                            }

                            if (flag) {
                                logger.info("下载镜像点IP地址：" + serverIp + "    端口：" + port);
                                DownloadHelper req = new DownloadHelper(serverIp, port,
                                        timeout, strategy, mContext, mSysUpdateCallback);
                                // 连接
                                if (!req.connect()) {
                                    logger.error("连接下载服务器失败");
                                } else if (!req.send()) {
                                    logger.error("发送文件断点下载请求失败");
                                } else {
                                    resultLog = req.receive();
                                    // A savePath of "-1" also ends the retries, because retrying
                                    // cannot help when the server lacks the file. Its result is
                                    // normally not "0", so saveDownloadResult sends it to
                                    // downFail, which deletes the task.
                                    if ("0".equals(resultLog.getResult())
                                            || "-1".equals(resultLog.getSavePath())) {
                                        // 下载成功或者断点下载服务器没有此文件
                                        isDownloadSucc = true;
                                        break;
                                    }
                                    logger.debug("sleep  index:" + downCount);
                                }
                                try {
                                    Thread.sleep(sleepTime);
                                } catch (InterruptedException e) {
                                    // 被打断时照常进入下一次重试
                                }
                            }
                        } catch (Exception e) {
                            logger.error(
                                    "下载线程控制下载流程发生异常，应用标示："
                                            + strategy.getProgramid()
                                            + "    版本："
                                            + strategy.getVersion(), e);
                        }
                        // Reached after every attempt that did not break out, including failed
                        // connects, failed sends, unusable replies and exceptions.
                        downCount++;
                        // 下载次数用完
                        if (downCount >= downTime) {
                            isDownloadSucc = false;
                            break;
                        }
                    }
                    logger.info("下载结束：" + isDownloadSucc);
                    // One task that cannot be downloaded abandons the tasks after it in this run;
                    // they stay at "2" for a later run.
                    if (!isDownloadSucc) {
                        mSysUpdateCallback.onError("NC", ResponseCodeConst.map.get("NC"));
                        return false;
                    }

                    resultLog.setProgramid(programId);
                    resultLog.setType(type);
                    resultLog.setVersion(version);
                    resultLog.setBegintime(beginTime);
                    // An empty result counts as failure, so saveDownloadResult takes the downFail
                    // branch and the task is deleted.
                    if (CommonUtils.isEmptyString(resultLog.getResult())) {
                        resultLog.setResult("1");
                    }
                    // 保存结果
                    saveDownloadResult(resultLog, resultLog.getResult(), resultLog.getSavePath(), strategy);
                } catch (Exception e) {
                    logger.error("应用下载异常，应用标识：" + strategy.getProgramid() + "  版本："
                            + strategy.getVersion());
                }
            }
            return true;
        } catch (Exception e) {
            logger.error(e);
            return true;
        }
    }

    /**
     * Acts on a download outcome. For result "0" the file's MD5 must match the task's. A match
     * marks the task downloaded ("0") with its path and file type and saves the log, while a
     * mismatch reports "F3", deletes the package folder and logs a failure. Any other result, or
     * an exception, goes to downFail and removes the task.
     */
    public boolean saveDownloadResult(ResultLog resultLog, String result,
                                      String savePath, Strategy strategy) {
        boolean opFlag = false;
        try {
            if ("0".equals(result)) {
                String fileMd5 = FileMD5
                        .getFileMD5(new File(savePath));
                if (!CommonUtils.isEmptyString(fileMd5)
                        && fileMd5.equals(strategy.getMd5())) {
                    logger.info("MtmsDownloadThread校验下载文件的Md5值通过");
                    strategy.setSavepath(savePath);
                    strategy.setFilename(resultLog.getFileType());
                    strategy.setDownloaded("0");// 0 下载完成
                    // 更新策略状态，过滤掉失败策略
                    if (strategyDao.update(strategy)) {
                        // 保存下载结果
                        resultLogDao.save(resultLog);
                    }
                    // True after a matching MD5 even if the task update or log save failed. A
                    // failed strategy update leaves the task at "2", and the log is then not
                    // saved.
                    opFlag = true;
                } else {
                    logger.info("MD5校验证错误");
                    mSysUpdateCallback.onError("F3", ResponseCodeConst.map.get("F3"));
                    // Only the package folder is removed here; the task row stays, so the next
                    // download run fetches it again.
                    if (!FileOptUtil.deleteDir(new File(CommonConst.getAppPackagePath(strategy)).getParentFile())) {
                        // 删除文件失败
                        FileOptUtil.deleteDir(new File(CommonConst.getAppPackagePath(strategy)).getParentFile());// 再删一次
                    }
                    logger.info("下载文件：" + savePath);
                    logger.info("更新策略的MD5值：" + strategy.getMd5());
                    logger.info("下载文件的MD5值：" + (fileMd5 == null ? "null"
                            : fileMd5));
                    logger.info("MtmsDownloadThread校验下载文件失败");
                    logger.info("删除策略，ID：" + strategy.getId());
                    resultLog.setResult("1");
                    opFlag = resultLogDao.save(resultLog);
                }

            } else {
                opFlag = downFail(resultLog, strategy);
            }
        } catch (Exception e) {
            logger.error("保存下载结果发生异常，删除任务--" + e.toString());
            opFlag = downFail(resultLog, strategy);
        }
        return opFlag;
    }

    /**
     * Writes the install outcome ("0" success, "1" failure) into the first log matching program
     * id, type and version, or creates one. Begin and end are set to the same timestamp. It
     * returns false only if an exception occurs.
     */
    public boolean saveUpdateResult(boolean result, Strategy strategy) {
        try {
            ResultLogDao resultLogDaoImpl = new ResultLogDaoImpl(
                    mContext);
            // A fresh DAO is built from mContext here instead of using the shared resultLogDao.
            ResultLog log = resultLogDaoImpl.getFirstLogByProAndType(
                    strategy.getProgramid(), strategy.getType(), strategy.getVersion());
            String date = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
            if (log != null) {
                log.setJobid(strategy.getJobid());
                log.setProgramid(strategy.getProgramid());
                log.setType(strategy.getType());
                log.setVersion(strategy.getVersion());
                logger.info("saveUpdateResult:" + strategy.getVersion() + " " + strategy.getSavepath());
                log.setResult(result ? "0" : "1");
                log.setBegintime(date);
                log.setEndtime(date);
                log.setSavePath(strategy.getSavepath());
                resultLogDaoImpl.update(log);
            } else {

                log = new ResultLog();
                log.setJobid(strategy.getJobid());
                log.setProgramid(strategy.getProgramid());
                log.setType(strategy.getType());
                log.setVersion(strategy.getVersion());
                logger.info("saveUpdateResult:" + strategy.getVersion() + " " + strategy.getSavepath());
                log.setResult(result ? "0" : "1");
                log.setBegintime(date);
                log.setEndtime(date);
                log.setSavePath(strategy.getSavepath());
                resultLogDaoImpl.save(log);
            }
            logger.info("保存或更新结果日志成功");
            return true;
        } catch (Exception e) {
            logger.error("联机更新线程记录更新结果发生异常", e);
            return false;
        }
    }

    /**
     * Saves the callback and server address, refreshes CommonConfig for that address and starts
     * the upload on a background thread. It returns false without a context, callback or address.
     * It shares the isRunning guard with downloadAndUpdate.
     */
    public boolean upTermInfos(OnUpInfoCallback upInfoCallback, String ip) {
        logger.debug("upTermInfos  onUpInfoCallback:" + upInfoCallback);

        if (mContext == null || upInfoCallback == null || StringUtil.isEmpty(ip)) {
            return false;
        }
        mOnUpInfoCallback = upInfoCallback;
        mIp = ip;

        // Runs before the thread starts, so config for the new address is in place before the
        // request is sent.
        CommonConfig.refresh(mContext, mIp);

        new Thread() {
            @Override
            public void run() {
                logger.debug("isRunning:" + isRunning);
                synchronized (SysUpdateManager.class) {
                    if (isRunning) {
                        logger.error("后台正在运行");
                        return;
                    }
                    isRunning = true;
                }
                try {
                    // On failure the error is already reported inside uploadTermInfo; the map is
                    // cleared so stale versions do not leak into a later run.
                    if (!uploadTermInfo()) {
                        terminalAppInfoMap.clear();
                        return;
                    }

                    List<UpdateAppInfo> updateAppInfoList = new ArrayList<UpdateAppInfo>();
                    UpdateAppInfo tempUpdateAppInfo = new UpdateAppInfo();
                    List<Strategy> appTasks = strategyDao.getAppTask("2");
                    double size = 0;
                    if (appTasks == null || appTasks.size() < 1) {
                        logger.debug(".........终端信息上送---无应用下载任务");
                    } else {
                        for (int i = 0; i < appTasks.size(); i++) {
                            tempUpdateAppInfo = new UpdateAppInfo();
                            tempUpdateAppInfo.setOldVer(terminalAppInfoMap.get(
                                    appTasks.get(i).getProgramid()));
                            tempUpdateAppInfo.setNewVer(appTasks.get(i)
                                    .getVersion());
                            tempUpdateAppInfo.setProgramid(appTasks.get(i)
                                    .getProgramid());

                            // upMediaVsn is read as a byte count, since it is compared with the
                            // local file's length. A non-numeric value throws and is reported as
                            // "-1".
                            double upMediaVsn = Double.parseDouble(appTasks
                                    .get(i).getUpMediaVsn());
                            File file = new File(
                                    CommonConst.getAppPackagePath(appTasks
                                            .get(i)));
                            long fileLength = file.length();
                            // The remaining size is the expected size minus what is already on
                            // disk, never below zero. Example: 10,485,760 expected with 2,097,152
                            // present leaves 8,388,608 bytes.
                            double value = upMediaVsn - new Double(fileLength);
                            if (value < 0) {
                                value = 0;
                            }

                            size += value;
                            tempUpdateAppInfo.setDownloadSize(value);
                            updateAppInfoList.add(tempUpdateAppInfo);
                        }
                    }

                    List<Strategy> strategies = strategyDao
                            .getAppTask("0");
                    if (strategies == null || strategies.size() < 1) {
                        logger.debug(".........终端信息上送---无应用更新任务");
                    } else {
                        for (int i = 0; i < strategies.size(); i++) {
                            tempUpdateAppInfo = new UpdateAppInfo();
                            tempUpdateAppInfo.setOldVer(terminalAppInfoMap
                                    .get(strategies.get(i).getProgramid()));
                            tempUpdateAppInfo.setNewVer(strategies.get(i)
                                    .getVersion());
                            tempUpdateAppInfo.setProgramid(strategies.get(i)
                                    .getProgramid());
                            tempUpdateAppInfo.setDownloadSize(0);
                            updateAppInfoList.add(tempUpdateAppInfo);
                        }
                    }

                    boolean data = updateAppInfoList.size() > 0;
                    double downSizeAll = size / 1024.0 / 1024.0;
                    // The estimate in seconds is a fixed 300 plus 7 per remaining megabyte. The 8
                    // MB example gives 300 + 56 = 356, passed on as an int.
                    double estimatedTime = 5 * 60 + downSizeAll * 7.0;

                    // Cleared only after the old versions were read into the list above; the next
                    // upload refills it in writeAppInfo.
                    terminalAppInfoMap.clear();
                    mOnUpInfoCallback.onUpEnd(data, updateAppInfoList,
                            getNetworkType(mContext),
                            (int) estimatedTime);

                } catch (Exception e) {
                    e.printStackTrace();
                    mOnUpInfoCallback.onError("-1", "终端信息上送出现未知异常");
                } finally {
                    isRunning = false;
                }
            }
        }.start();
        return true;
    }

    /**
     * Installs every task with downloaded "0" in ComparatorStrategy order, with the power key
     * state changed and a wake lock held. The first failed install reports onEndUpdate(false) and
     * stops the loop. Success is reported only when all tasks pass and no reboot is pending;
     * otherwise the finally block reboots.
     */
    public void updateAction() {
        try {
            List<Strategy> appTasks = strategyDao.getAppTask("0");
            if (appTasks == null || appTasks.size() < 1) {
                logger.info("..........没有应用可以更新");
                return;
            }
            // The current key power state is read before it is forced on, and the finally block
            // restores CommonHelper.oldKeyPowerState.
            CommonHelper.getKeyPowerState(mContext);
            CommonHelper.setKeyPowerState(mContext, true);
            CommonHelper.getInstance().acquireWakeLock(mContext);
            Collections.sort(appTasks, new ComparatorStrategy());
            logger.info("更新任务:" + appTasks.size());
            String upBegin = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
            mSysUpdateCallback.onProgressMessage("正在更新应用和驱动");
            boolean allSucc = true;
            for (Strategy strategy : appTasks) {
                try {
                    boolean updateApps = updateApps(strategy);
                    if (!updateApps) {
                        logger.error("升级失败！！！");
                        mSysUpdateCallback.onProgressMessage("升级结束");
                        mSysUpdateCallback.onEndUpdate(false);
                        allSucc = false;
                        break;
                    }
                } catch (Exception e) {
                    // An exception only clears allSucc and the loop moves on to the next task.
                    allSucc = false;
                    logger.error("应用id：" + strategy.getId() + "更新出现异常", e);
                }
            }
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                // 忽略
            }
            // When an OEM install set needRestart, no end callback is sent; the reboot below takes
            // its place.
            if (allSucc && !needRestart) {
                mSysUpdateCallback.onProgressMessage("升级结束");
                mSysUpdateCallback.onEndUpdate(true);
            }
        } catch (Exception e) {
            logger.error("联机更新线程发生异常", e);
        } finally {
            // After the reboot request, the 30 s sleep keeps the thread from releasing the wake
            // lock and key state before the device goes down.
            if (needRestart) {
                PowerManagerUtils.reboot(mContext);
                try {
                    Thread.sleep(30 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            CommonHelper.setKeyPowerState(mContext, CommonHelper.oldKeyPowerState);
            CommonHelper.getInstance().releaseWakeLock();
        }
    }

    /**
     * Only tasks of type "3" are installed; any other type returns true without doing anything, so
     * it does not stop updateAction.
     */
    public boolean updateApps(Strategy strategy) {
        if (strategy == null) {
            logger.info("策略对象是null");
            return false;
        }
        boolean updateDriver = true;
        // 1.更新
        if ("3".equals(strategy.getType())) {
            String upBegin = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
            boolean updateFlag = false;
            // A failure record is written before the install, so an interrupted install leaves a
            // "1" log; it is overwritten with the real outcome afterwards.
            try {
                // 日志
                saveUpdateResult(false, strategy);
                updateFlag = updateDriver(strategy);
                String upEnd = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
                // True only if the install succeeded and its result log was saved. The log is not
                // rewritten after a failed install because of the short-circuit.
                updateDriver = updateFlag && saveUpdateResult(updateFlag, strategy);
            } catch (Exception e) {
                updateDriver = updateFlag;
                logger.error("UploadResultThread线程出现异常", e);
            }
        }
        return updateDriver;
    }

    /**
     * Chooses the install path by program id prefix: K21APP and K21SYS images both go through
     * doLoopUpdateK21, ROM through updateOTA, OEM through updateOem. An unknown prefix or a failed
     * K21/OEM install returns false before any bookkeeping. Otherwise the installed version is
     * recorded and the task and its files are removed.
     */
    public boolean updateDriver(Strategy strategy) {
        boolean updateDriver = false;
        if (strategy == null) {
            logger.info("策略对象是null");
            return false;
        }
        try {
            logger.info("strategy.getFilename():" + strategy.getFilename());
            if (strategy.getProgramid().startsWith("K21APP")) {
                logger.error("更新k21应用  驱动-----");
                String filePath = strategy.getSavepath();
                boolean isSucc = doLoopUpdateK21(filePath);
                updateDriver = isSucc;
                if (!isSucc) {
                    return false;
                }
            } else if (strategy.getProgramid().startsWith("K21SYS")) {
                logger.error("更新k21系统  驱动-----");
                String filePath = strategy.getSavepath();
                boolean isSucc = doLoopUpdateK21(filePath);
                updateDriver = isSucc;
                if (!isSucc) {
                    return false;
                }
            } else if (strategy.getProgramid().startsWith("ROM")) {
                mSysUpdateCallback.onProgressMessage("正在更新ROM驱动");
                logger.error("更新android rom 驱动-----");
                // The ROM branch does not read updateOTA's return value, and updateDriver stays
                // false.
                updateOTA(strategy.getSavepath());
            } else if (strategy.getProgramid().startsWith("OEM")) {
                mSysUpdateCallback.onProgressMessage("正在更新OEM驱动");
                logger.debug("更新OEM 驱动-----");
                updateDriver = updateOem(strategy.getSavepath());
                if (!updateDriver) {
                    logger.error("升级OEM失败");
                    mSysUpdateCallback.onError("-3", "OEM升级失败");
                    return false;
                } else {
                    // A successful OEM install needs a reboot to take effect, which updateAction
                    // performs in its finally block.
                    needRestart = true;
                }
            } else {
                logger.error("未知驱动类型");
                return false;
            }
            // Runs only when the branch above did not return early, so the new version is recorded
            // before the task row and its download folder go.
            updateOraddDriverInfo(strategy);
            deleteTrash(strategy);
        } catch (Exception e) {
            logger.error("更新中间层驱动出现异常", e);
        }
        logger.error("驱动更新结果-----:" + updateDriver);
        return updateDriver;
    }


    /**
     * Installs an OEM package through OemUpdateUtils. An exception returns false. The finally
     * block removes the extracted files folder and command.xml every time, whether the install
     * passed or failed.
     */
    public boolean updateOem(String filePath) {
        OemUpdateUtils oemUpdateUtils = new OemUpdateUtils(filePath);
        try {
            return oemUpdateUtils.installOem(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //清空目录
            FileOptUtil.deleteDir("/mnt/sdcard/mtms/files");
            FileOptUtil.deleteFile("/mnt/sdcard/mtms/command.xml");
        }
        logger.debug("---updateOem");
        return false;
    }

    /**
     * Upserts the installed-version record keyed by program id and type: it updates an existing
     * row or inserts a new one, and always returns true.
     */
    public boolean updateOraddDriverInfo(Strategy strategy) {
        AppInfo appInfo = appInfoDao.getByProgramId(
                strategy.getProgramid(), strategy.getType());
        if (appInfo != null) {
            appInfo.setPkgname(strategy.getProgramid());
            appInfo.setVersion(strategy.getVersion());
            appInfo.setMediaVersion(strategy.getUpMediaVsn());
            appInfo.setStatus(strategy.getStatus());
            appInfoDao.update(appInfo);
        } else {
            appInfo = new AppInfo();// 初始化应用信息表
            appInfo.setPkgname(strategy.getProgramid());
            appInfo.setVersion(strategy.getVersion());
            appInfo.setProgramid(strategy.getProgramid());
            appInfo.setType(strategy.getType());
            appInfo.setStatus(strategy.getStatus());
            appInfoDao.save(appInfo);
        }
        return true;
    }

    /**
     * Parses the terminal-info reply and turns each offered update into a stored task. It returns
     * "F2" for no data, "F1" if baseAnalyze cannot parse it, or the server's response code. Only a
     * "00" reply goes on to read the mirror lists, the update count (9F41) and the packed entries
     * (BF48).
     */
    public String uploadTermInfoAnalyze(byte[] datas) {
        if (datas == null) {
            return "F2";
        }
        Map<String, Pair<Integer, byte[]>> retrunDataMap = baseAnalyze(datas, "终端信息上送");
        if (retrunDataMap == null) {
            return "F1";
        }
        Tlv<byte[]> tlv = new TagBinaryValue<byte[]>();
        // The response code is read as raw bytes turned into a string and compared with "00".
        byte[] temp = tlv.setTag("9F0F").getValue(retrunDataMap);
        String responseCode = new String(temp);
        if (!"00".equals(responseCode)) {
            logger.error("终端信息上送线程得到应答码：" + responseCode);
            return responseCode;
        }

        // The main and backup mirror lists are copied into every task created below; download()
        // uses the main list.
        String mirrors = new String(tlv.setTag("9F19").getValue(retrunDataMap)).trim();
        logger.debug("mirrors:" + mirrors);
        String mirrorsBackup = new String(tlv.setTag("9F1A").getValue(retrunDataMap)).trim();
        logger.info("mirrors：" + mirrors + "    mirrorsBackup：" + mirrorsBackup);

        Tlv<Integer> hexTlv = new TagHexValue<Integer>();
        String powerStr = hexTlv.setTag("9F41").getValue(retrunDataMap).toString();
        Long power = Long.parseLong(powerStr);
        logger.info("可更新应用的个数为：" + power);
        logger.info("------------------------------------------------------------------------");
        // The entry array is read only when the count is above zero, so a reply with count 0
        // stores nothing and still returns "00".
        if (power > 0) {
            byte[] temp1 = tlv
                    .setTag("BF48").getValue(retrunDataMap);
            List<Pair<String, byte[]>> array = TlvUtil
                    .unpackArray(temp1);
            Strategy strategy = new Strategy();
            for (Pair<String, byte[]> data : array) {
                String info = new String(data.getValue());
                logger.debug(info);
                // 以'|'分隔的应用策略字段
                String[] infos = info.split("\\|");
                // Entries need at least 14 '|' fields because index 13 is read; a shorter entry
                // throws out of the method and upTermInfos reports "-1". Field 8 and field 11 are
                // not read.
                strategy.setType(infos[0]);
                strategy.setProgramid(infos[1]);
                strategy.setStatus(infos[2]);
                strategy.setUpParamFlag(infos[3]);
                strategy.setUpParamVsn(infos[4]);
                strategy.setUpVsnFlag(infos[5]);
                strategy.setVersion(infos[6].trim());
                strategy.setMd5(infos[7]);
                strategy.setUpMediaFlag(infos[9]);
                strategy.setUpMediaVsn(infos[10]);
                strategy.setUpMediaVsn(infos[12]);
                strategy.setUpMediaFlag(infos[13]);
                strategy.setMirrors(mirrors);
                strategy.setMirrorsBackup(mirrorsBackup);
                // New tasks start as "2", the state download() picks up.
                strategy.setDownloaded("2");

                logger.debug("----------------------------------------");
                logger.debug("-------应用id:" + strategy.getProgramid());
                logger.debug("-------应用版本:" + strategy.getVersion());
                logger.debug("-------增量与否:" + strategy.getUpMediaFlag());
                logger.debug("------------md5:" + strategy.getMd5());
                logger.debug("------------下载文件大小 :" + strategy.getUpMediaVsn());
                logger.debug("----------------------------------------");

                // An OEM entry whose version matches the installed OEM version (compared via
                // getOemVer) is skipped, so no task is made for it.
                if ("OEM".equals(strategy.getProgramid())) {
                    if (CommonHelper.getOemVer(terminalAppInfoMap.get("OEM"))
                            .equals(CommonHelper.getOemVer(strategy.getVersion()))) {
                        logger.debug("oem版本一致不更新:" + strategy.getVersion());
                        logger.warn("oem版本一致不更新:" + strategy.getVersion());
                        continue;
                    }
                } else {
                    // A ROM entry is kept when the terminal reports no ROM version or a different
                    // one, and skipped when the versions match.
                    if ("ROM".equals(strategy.getProgramid())) {
                        if (StringUtil.isEmpty(terminalAppInfoMap.get("ROM"))) {
                            // 没有不处理
                        } else if (!CommonHelper.getRomVer(terminalAppInfoMap.get("ROM"))
                                .equals(CommonHelper.getRomVer(strategy.getVersion()))) {
                            // 不一致，处理
                        } else {
                            logger.debug("rom版本一致不更新:" + strategy.getVersion());
                            logger.warn("rom版本一致不更新:" + strategy.getVersion());
                            continue;
                        }
                    } else {
                        // Program ids other than ROM and OEM are logged here but still fall
                        // through to the storing step below.
                        logger.error("非ROM或者OEM 应用，不保存终端信息结果   不更新");
                    }
                }
                logger.error("【终端发现新版本应用】:Programid:" + strategy.getProgramid() + "  Version:" + strategy.getVersion());
                // Program id, version and MD5 together identify a task, so the same offer received
                // again is not stored twice.
                if (strategyDao.isStrategyExists(strategy.getProgramid(),
                        strategy.getVersion(), strategy.getMd5())) {
                    logger.debug("该任务已经存在表中，将不再重复插入任务--getProgramid："
                            + strategy.getProgramid() + "    Version:"
                            + strategy.getVersion() + "     md5:"
                            + strategy.getMd5());
                } else {
                    // 删除同一应用标识的旧任务，增量更新时同时删除文件
                    List<Strategy> strategyPir = strategyDao.get();
                    // Any older task for the same program id is deleted first, so each program has
                    // at most one pending task at a time.
                    if (strategyPir != null && strategyPir.size() > 0) {
                        for (int i = 0; i < strategyPir.size(); i++) {
                            if (strategyPir.get(i).getProgramid()
                                    .equals(strategy.getProgramid())) {
                                strategyDao.delete(strategyPir.get(i));
                            }
                        }
                    }
                    // When the upMediaFlag is "1", any partial download for this program is
                    // deleted so the new download starts clean.
                    if ("1".equals(strategy.getUpMediaFlag())) {
                        FileOptUtil.deleteDir(new File(CommonConst.getAppPackagePath(strategy)).getParentFile());
                    }
                    strategyDao.save(strategy);
                }
            }
        } else {
            logger.warn("没有可以更新的应用");
        }
        return responseCode;
    }


    /**
     * Builds the terminal-info request and returns the raw reply, or null if baseConnect yields
     * none. It has the same fields as the heartbeat, with 9F30 set to "03", the last code under
     * 9F1E and the installed-app list added by writeAppInfo.
     */
    public byte[] uploadTermInfoConnect(String lastCode) {
        // 组TLV
        Map<String, Pair<Integer, byte[]>> dataMap = new HashMap<String, Pair<Integer, byte[]>>();
        String termid = DevFactory.getIBaseSysDev(mContext).getTmSerialNum(mContext);
        String bandNum = DevFactory.getIBaseSysDev(mContext).getBandNum();

        Tlv<byte[]> msgHead = new TagBinaryValue<byte[]>();
        msgHead.setTag("9F30").setValue(BytesUtil.getBytes("03")).put(dataMap);
        msgHead.setTag("9F3E").setValue(BytesUtil.getBytes(termid)).put(dataMap);
        msgHead.setTag("9F07").setValue(BytesUtil.getBytes(bandNum)).put(dataMap);
        msgHead.setTag("9F1E").setValue(BytesUtil.getBytes(lastCode)).put(dataMap);
        // Reading installed versions may fail; the request is then still sent without the app
        // entries, and terminalAppInfoMap may stay empty or stale.
        try {
            writeAppInfo(dataMap);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("获取终端应用信息异常" + e.toString());
        }

        msgHead.setTag("9F21")
                .setValue(BytesUtil.getBytes(CommonUtils.getCurrentDate("yyyyMMddHHmmssSSS"))).put(dataMap);
        Tlv<Integer> time = new TagHexValue<Integer>();
        int maxFlowNum = 1000;
        time.setTag("9F18").setValue(maxFlowNum).put(dataMap);
        byte[] packageBytes = TlvUtil.encodingTLV(dataMap);
        logger.info("终端信息上送请求报文TLV格式:" + TlvUtil.printLogStr(packageBytes));
        byte[] datas = baseConnect(mContext, packageBytes, "终端信息上送");
        return datas;
    }


    /**
     * Refreshes terminalAppInfoMap from CommonHelper and sets the persist.histroy.oem property
     * from the ROM version. It drops stored ROM/OEM tasks whose version is already installed, then
     * adds the installed list to the request as a count (9F40) and a packed array (BF47).
     */
    private boolean writeAppInfo(Map<String, Pair<Integer, byte[]>> dataMap) {
        // 设置应用信息
        Tlv<Integer> hexTlv = new TagHexValue<Integer>();

        appInfoDao.get();

        // The map is replaced here, and uploadTermInfoAnalyze and the upTermInfos thread later
        // read these same versions.
        terminalAppInfoMap = CommonHelper.getFixAppVersion();
        String rom = CommonHelper.getRomVer(terminalAppInfoMap.get("ROM"));
        String oldOem = "1";
        // The property is "1" unless a ROM version exists and CommonUtils.cmpVersion of the fixed
        // threshold against it is zero or less, which sets "0".
        if (!StringUtil.isEmpty(rom)) {
            if (CommonUtils.cmpVersion("201707140000", rom) <= 0) {
                oldOem = "0";
            }
        }
        CommonHelper.setprop("persist.histroy.oem", oldOem);
        logger.debug("dev__" + CommonHelper.getprop("persist.histroy.oem", "-1"));

        List<Strategy> strategies = strategyDao.get();
        if (strategies != null && strategies.size() > 0) {
            for (int i = 0; i < strategies.size(); i++) {
                // A ROM or OEM task is dropped if its version matches the installed ROM version or
                // the installed OEM version under the same getRomVer/getOemVer forms; its download
                // folder's files go with it.
                if ((strategies.get(i).getProgramid().equals("ROM") || strategies.get(i).getProgramid().equals("OEM")) &&
                        (CommonHelper.getRomVer(terminalAppInfoMap.get("ROM")).equals(CommonHelper.getRomVer(strategies.get(i).getVersion()))
                                || CommonHelper.getOemVer(terminalAppInfoMap.get("OEM")).equals(CommonHelper.getOemVer(strategies.get(i).getVersion())))
                        ) {
                    strategyDao.delete(strategies.get(i));
                    FileOptUtil.deleteDirFile(new File(strategies.get(i).getSavepath()).getParent(), false);
                    logger.warn("版本一致不更新:" + strategies.get(i).getVersion() + "  Programid:" + strategies.get(i).getProgramid());
                }
            }
        }
        String[] arr = new String[terminalAppInfoMap.size()];
        int index = 0;
        int allAppNum = 0;
        for (String key : terminalAppInfoMap.keySet()) {
            logger.debug("已存在的终端应用：" + key + "   " + terminalAppInfoMap.get(key));
            // Each installed item becomes a '|'-separated entry with type "3" and status "1".
            // Example: key ROM with version V1 becomes "3|ROM|1||V1||".
            arr[index++] = "3|" + key + "|1||" + terminalAppInfoMap.get(key) + "||";
            allAppNum += 1;
        }
        // The count equals the number of map entries, matching the size of the packed array.
        hexTlv.setTag("9F40").setValue(allAppNum).put(dataMap);
        logger.debug("终端应用个数为：" + allAppNum);
        List<String> appList = new ArrayList<String>(Arrays.asList(arr));
        byte[] bytes = TlvUtil.packArray(appList);
        Tlv<byte[]> tlvBinaryValue = new TagBinaryValue<byte[]>();
        tlvBinaryValue.setTag("BF47").setValue(bytes).put(dataMap);
        return true;
    }

}
