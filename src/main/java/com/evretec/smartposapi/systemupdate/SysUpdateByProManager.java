/*
 * Runs a two-phase remote update of the terminal's own components (K21APP, K21SYS, ROM, OEM)
 * against a backend reached through baseConnect. upTermInfos sends the installed component
 * versions as a TLV message. It stores each newer version from the reply as a Strategy row with
 * download flag "2", then reports pending items and a size-based estimate to OnUpInfoCallback.
 * downloadAndUpdate downloads each "2" task from a mirror and verifies its MD5, which marks it
 * "0". It then installs the "0" tasks by programid prefix and may reboot. getInstance must run
 * first to set the shared static context and DAOs. upTermInfos must run before downloadAndUpdate
 * because it sets mIp. The static isRunning flag lets only one of the two worker threads run at a
 * time.
 */
package com.evretec.smartposapi.systemupdate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RecoverySystem;
import android.util.Log;

import com.evretec.command.Transfer;
import com.evretec.command.SerialCommandPort;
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
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evretec.middleware.aidl.IApkVerifyService;

/**
 * Singleton holding static state shared by both worker threads, plus per-run instance state such
 * as the terminal version map and the K21 update handshake flags.
 */
public class SysUpdateByProManager extends BaseThread {

    /**
     * Writes to the rolling file set up by configLog4j, so logging before the first getInstance
     * call goes to whatever configuration was active.
     */
    private static final Logger logger = Logger.getLogger(SysUpdateByProManager.class);

    /**
     * Stored only by the first successful getInstance call; contexts passed on later calls are
     * ignored.
     */
    private static Context mContext = null;
    /**
     * The three DAOs are rebuilt by init on every getInstance call, always against the first
     * stored context.
     */
    private static AppInfoDao appInfoDao;
    private static StrategyDao strategyDao;
    private static ResultLogDao resultLogDao;

    /**
     * Checked and set inside a lock on the class object by both entry-point threads, and cleared
     * in their finally blocks, so an upload and a download/update never overlap.
     */
    private static volatile boolean isRunning = false;
    /**
     * Backend address from the last upTermInfos call; while it is empty, downloadAndUpdate refuses
     * to start.
     */
    private static String mIp = "";

    private static SysUpdateByProManager self;

    /**
     * Replaced on each downloadAndUpdate call and used by the download and install steps for
     * progress, errors and the end result.
     */
    private static OnSysUpdateCallback mSysUpdateCallback;
    /**
     * Replaced on each upTermInfos call and used by the upload thread to report errors and the
     * final result.
     */
    private static OnUpInfoCallback mOnUpInfoCallback;

    /**
     * Filled asynchronously by apkVerifyConnection after bindService, and handed to OemUpdateUtils
     * when an OEM package is installed.
     */
    private static IApkVerifyService apkVerifyService = null;

    // ------------------------------------

    private final String TAG = SysUpdateByProManager.class.getSimpleName();
    /**
     * Polled once a second by updateK21APPorSys while the update callback clears it from another
     * thread, hence volatile.
     */
    private volatile boolean updating = true;
    /**
     * Written by the K21 update callback and read after polling ends as that attempt's result.
     */
    private boolean updateResult = false;
    /**
     * Set after a successful K21 or OEM install; updateAction's finally block reboots when it is
     * true.
     */
    private boolean needRestart = false;
    /**
     * Maps programid to the installed version string, after projectID substitution. writeAppInfo
     * fills it, the reply parser uses it to skip same versions, and upTermInfos copies old
     * versions from it. The upload thread clears it at the end of each run.
     */
    private Map<String, String> terminalAppInfoMap = new HashMap<String, String>();
    /**
     * Suffix that changeProId puts into the reported versions; an empty value leaves versions
     * unchanged.
     */
    private String projectID = "";
    /**
     * Text for the last OEM install outcome, looked up in oemInstallErrCode and shown in the OEM
     * failure progress message.
     */
    private String errorStr = "未知更新异常";

    private SysUpdateByProManager() {
    }

    /**
     * @param context 上下文
     * @return SysUpdateByProManager 单例
     */
    public static SysUpdateByProManager getInstance(Context context) {
        // A null context returns null without creating or changing the singleton.
        if (context == null) {
            return null;
        }
        // Only the first non-null context is kept, so the DAOs always use it.
        if (self == null) {
            self = new SysUpdateByProManager();
            SysUpdateByProManager.mContext = context;
        }
        // Logging is reconfigured on every call, not only on the first.
        String configFilePath = configLog4j();
        logger.info("日志路径:" + configFilePath);
        // DeviceMaster is initialised on every call; its result is only logged.
        Log.d("MTMS", "=======================MTMS xxx DeviceMaster.getInstance().init:" + DeviceMaster.getInstance().init(context));
        init();
        return self;
    }

    /**
     * Creates fresh DAO instances over mContext; it must run after mContext is set, which
     * getInstance guarantees.
     */
    private static void init() {
        appInfoDao = new AppInfoDaoImpl(mContext);
        strategyDao = new StrategyDaoImpl(mContext);
        resultLogDao = new ResultLogDaoImpl(mContext);
    }

    /**
     * 配置log4j的相关内容
     */
    private static String configLog4j() {
        // Configures a file appender at the path returned, with DEBUG as root level and ERROR for
        // org.apache loggers.
        final LogConfigurator logConfigurator = new LogConfigurator();
        String fimeName = "/mnt/sdcard/mtms_log/mtms.log";

        logConfigurator.setFileName(fimeName);
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.setLevel("org.apache", Level.ERROR);

        // 1024 * 1024 * 5 = 5,242,880 bytes per file, with up to five backups kept.
        logConfigurator.setMaxFileSize(1024 * 1024 * 5);
        logConfigurator.setMaxBackupSize(5);

        logConfigurator.setUseFileAppender(true);
        logConfigurator.configure();

        return fimeName;
    }

    /**
     * 终端信息上送
     *
     * @return boolean
     */
    private boolean uploadTermInfo() {

        // Returns true only when the backend reply code is "00", which also covers a reply with
        // zero updates. Every other outcome is reported through mOnUpInfoCallback.onError before
        // false is returned.
        try {
            // 请求报文
            byte[] recv = uploadTermInfoConnect("0");

            // No reply at all is reported as code NC, using the description from
            // ResponseCodeConst.
            if (recv == null) {
                mOnUpInfoCallback.onError("NC", ResponseCodeConst.map.get("NC"));
                return false;
            }

            logger.debug("终端信息上送应答日志:" + BytesUtil.bcdToString(recv));

            // 解析报文
            String res = uploadTermInfoAnalyze(recv);

            // Codes such as F1, F2 or a backend code are passed with their ResponseCodeConst text;
            // codes absent from that map get a null message.
            if (!"00".equals(res)) {
                mOnUpInfoCallback.onError(res, ResponseCodeConst.map.get(res));
                return false;
            }

            return true;
        } catch (Exception e) {
            // Any exception from building, sending or parsing ends as error -1 with a generic
            // message.
            e.toString();
            mOnUpInfoCallback.onError("-1", "终端信息上送出现异常");
            return false;
        }

    }

    /**
     * 终端信息上送 后台 通信
     *
     * @param updateFlag
     * @return
     */
    private byte[] uploadTermInfoConnect(String updateFlag) {
        // Builds the upload request as a TLV map keyed by tag, encodes it and sends it. It returns
        // the raw reply, or whatever baseConnect returns on failure.
        Map<String, Pair<Integer, byte[]>> sendMap = new HashMap<String, Pair<Integer, byte[]>>();

        // Both serial numbers are read from the device layer on each request; the heartbeat in
        // connectHeart sends the same two tags.
        String sysSn = DevFactory.getIBaseSysDev(mContext).getTmSerialNum(mContext);
        String devSn = DevFactory.getIBaseSysDev(mContext).getBandNum();

        Tlv tlv = new TagBinaryValue();

        tlv.setTag("9F30").setValue(BytesUtil.getBytes("03")).put(sendMap); // 报文识别代码
        tlv.setTag("9F3E").setValue(BytesUtil.getBytes(sysSn)).put(sendMap); // 系统序列号
        tlv.setTag("9F07").setValue(BytesUtil.getBytes(devSn)).put(sendMap); // 设备序列号
        tlv.setTag("9F1E").setValue(BytesUtil.getBytes(updateFlag)).put(sendMap); // 请求类型

        // If collecting app info throws, the request is still sent, but without the app count and
        // app list tags, since writeAppInfo adds them last.
        try {
            writeAppInfo(sendMap);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("获取终端应用信息异常" + e.toString());
        }

        // Millisecond timestamp formatted as yyyyMMddHHmmssSSS, giving 17 digits.
        String createTime = CommonUtils.getCurrentDate("yyyyMMddHHmmssSSS");
        tlv.setTag("9F21").setValue(BytesUtil.getBytes(createTime)).put(sendMap); // 报文创建时间
        TagHexValue tagHexValue = new TagHexValue();
        // Written with TagHexValue as the fixed number 1000 in every request.
        tagHexValue.setTag("9F18").setValue(1000).put(sendMap); // 交易流水
        byte[] data = TlvUtil.encodingTLV(sendMap);

        logger.info("终端信息上送请求报文TLV格式:" + TlvUtil.printLogStr(data));

        // 连接后台
        return baseConnect(mContext, data, "终端信息上送");
    }

    /**
     * 写入终端已有的应用信息
     *
     * @param sendMap
     * @return
     */
    private boolean writeAppInfo(Map<String, Pair<Integer, byte[]>> sendMap) {
        // Reads the installed versions, applies the project suffix and sets the OEM history
        // property. It drops stored ROM/OEM tasks that are already installed, then adds the app
        // count (9F40) and the packed app list (BF47) to sendMap.
        Tlv tlv = new TagHexValue();
        appInfoDao.get();
        // Replaces the whole map with fresh versions, so values from an earlier run never leak in;
        // changeProId must follow at once so every later comparison uses suffixed versions.
        terminalAppInfoMap = CommonHelper.getFixAppVersion();
        changeProId();

        String romVer = CommonHelper.getRomVer(terminalAppInfoMap.get("ROM"));
        // The property is set to "0" when a ROM version exists and cmpVersion(threshold, romVer)
        // is zero or negative; otherwise, including an empty ROM version, it is "1".
        CommonHelper.setprop("persist.histroy.oem",
                !StringUtil.isEmpty(romVer) && CommonUtils.cmpVersion("201707140000", romVer) <= 0 ? "0" : "1");
        logger.debug("oem__" + CommonHelper.getprop("persist.histroy.oem", "-1"));

        // 删除与终端版本一致的ROM或OEM任务
        List<Strategy> strategyList = strategyDao.get();
        int appCount = 0;
        // A ROM or OEM task is deleted when either its ROM-style version matches the terminal ROM
        // or its OEM-style version matches the terminal OEM. Its download directory is cleared
        // too, so it is neither reported nor installed again.
        if (strategyList != null && strategyList.size() > 0) {
            for (int i = 0; i < strategyList.size(); i++) {
                if ((strategyList.get(i).getProgramid().equals("ROM")
                        || strategyList.get(i).getProgramid().equals("OEM"))
                        && (CommonHelper.getRomVer(terminalAppInfoMap.get("ROM"))
                        .equals(CommonHelper.getRomVer(strategyList.get(i).getVersion()))
                        || CommonHelper.getOemVer(terminalAppInfoMap.get("OEM"))
                        .equals(CommonHelper.getOemVer(strategyList.get(i).getVersion())))) {
                    strategyDao.delete(strategyList.get(i));
                    FileOptUtil.deleteDirFile(new File(strategyList.get(i).getSavepath()).getParent(), false);
                    logger.warn("版本一致不更新:" + strategyList.get(i).getVersion()
                            + "  Programid:" + strategyList.get(i).getProgramid());
                }
            }
        }

        // One entry per map key, so the array length and appCount always agree.
        String[] appInfos = new String[terminalAppInfoMap.size()];
        int index = 0;
        for (String key : terminalAppInfoMap.keySet()) {
            logger.debug("已存在的终端应用：" + key + "   " + terminalAppInfoMap.get(key));
            // Each entry has seven pipe-separated fields. For example, key K21APP with version A_1
            // gives "3|K21APP|1||A_1||". Type 3 is the type updateApps installs.
            appInfos[index] = "3|" + key + "|1||" + terminalAppInfoMap.get(key) + "||";
            index++;
            appCount++;
        }

        tlv.setTag("9F40").setValue(appCount).put(sendMap); // 终端应用个数
        logger.debug("终端应用个数为：" + appCount);

        // The entries are packed into one binary array and sent under BF47.
        byte[] data = TlvUtil.packArray(new ArrayList<>(Arrays.asList(appInfos)));
        new TagBinaryValue().setTag("BF47").setValue(data).put(sendMap);
        // Always returns true; failures reach the caller only as exceptions.
        return true;
    }

    /**
     * 按项目号替换终端版本号的后缀
     */
    private void changeProId() {
        // Runs only for a non-empty projectID and rewrites four keys: K21APP, K21SYS and OEM split
        // on underscore, ROM split on space.
        if (!StringUtil.isEmpty(projectID)) {
            String k21AppVer = terminalAppInfoMap.get("K21APP");
            terminalAppInfoMap.put("K21APP", getChangeVer(k21AppVer, false, projectID));
            String k21SysVer = terminalAppInfoMap.get("K21SYS");
            terminalAppInfoMap.put("K21SYS", getChangeVer(k21SysVer, false, projectID));
            String oemVer = terminalAppInfoMap.get("OEM");
            terminalAppInfoMap.put("OEM", getChangeVer(oemVer, false, projectID));
            String romVer = terminalAppInfoMap.get("ROM");
            terminalAppInfoMap.put("ROM", getChangeVer(romVer, true, projectID));
        }
    }

    /**
     * 将版本号最后一个分隔符之后的部分替换为项目号，ROM以空格分隔，其余以下划线分隔
     */
    private String getChangeVer(String verStr, boolean isROMType, String proId) {
        // Keeps everything up to and including the last separator and appends proId. "A1.2_OLD"
        // with proId "P9" gives "A1.2_P9". "R 1.0 X" as ROM gives "R 1.0 P9". A value with no
        // separator yields just proId, because lastIndexOf returns -1 and substring(0, 0) is
        // empty.
        logger.error("verStr:" + verStr + "   isROMType:" + isROMType);
        String separator;
        if (isROMType) {
            separator = " ";
        } else {
            separator = "_";
        }
        String tempVer = verStr.substring(0, verStr.lastIndexOf(separator) + 1) + proId;
        logger.error("tempVer:" + tempVer);
        return tempVer;
    }

    /**
     * 终端需要更新的信息
     *
     * @param recv
     * @return
     */
    private String uploadTermInfoAnalyze(byte[] recv) {

        // Returns F2 for no reply, F1 when the reply cannot be parsed, the backend code when it is
        // not "00", and otherwise "00" after storing the new tasks.
        if (recv == null) {
            return "F2";
        }

        Map<String, Pair<Integer, byte[]>> resMap = baseAnalyze(recv, "终端信息上送");

        if (resMap == null) {
            return "F1";
        }

        Tlv tlv = new TagBinaryValue();
        // 应答码
        byte[] value = (byte[]) tlv.setTag("9F0F").getValue(resMap);
        String res = new String(value);

        if (!"00".equals(res)) {
            logger.error("终端信息上送线程得到应答码：" + res);
            return res;
        }

        // 镜像对象
        byte[] value2 = (byte[]) tlv.setTag("9F19").getValue(resMap);

        String mirrors = new String(value2).trim();

        logger.debug("mirrors:" + mirrors);
        value2 = (byte[]) tlv.setTag("9F1A").getValue(resMap);

        String mirrorsBackup = new String(value2).trim(); // 备用镜像地址

        logger.info("mirrors：" + mirrors + "    mirrorsBackup：" + mirrorsBackup);

        TagHexValue tag = new TagHexValue();

        // 后续更新信息数量
        Object numValue = tag.setTag("9F41").getValue(resMap);

        // The count under 9F41 is read via TagHexValue and parsed from its string form; a missing
        // tag makes this throw, which uploadTermInfo reports as -1.
        Long num = Long.parseLong(numValue.toString());

        logger.info("可更新应用的个数为：" + num);

        logger.info("------------------------------------------------------------------------");

        if (num > 0) {
            // One Strategy object is refilled for each entry in the BF48 array, so every field is
            // overwritten per entry.
            Strategy entity = new Strategy();

            value2 = (byte[]) tlv.setTag("BF48").getValue(resMap);
            for (Pair next : TlvUtil.unpackArray(value2)) {

                value2 = (byte[]) next.getValue();
                String infos = new String(value2);
                logger.debug(infos);

                // An entry needs at least 14 pipe-separated fields, or indexing throws and the
                // whole upload reports -1. Fields 12 and 13 are applied after 10 and 9, so the
                // stored media size and media flag come from 12 and 13.
                String[] info = infos.split("\\|");
                entity.setType(info[0]);
                entity.setProgramid(info[1]);
                entity.setStatus(info[2]);
                entity.setUpParamFlag(info[3]);
                entity.setUpParamVsn(info[4]);
                entity.setUpVsnFlag(info[5]);
                // Trimmed because the skip checks compare versions with equals.
                entity.setVersion(info[6].trim());
                entity.setMd5(info[7]);
                entity.setUpMediaFlag(info[9]);

                entity.setUpMediaVsn(info[10]);
                entity.setUpMediaVsn(info[12]);

                entity.setUpMediaFlag(info[13]);

                entity.setMirrors(mirrors);
                entity.setMirrorsBackup(mirrorsBackup);

                // "2" marks a task as waiting for download; download() and upTermInfos select
                // tasks with this flag, and a verified download changes it to "0".
                entity.setDownloaded("2");

                logger.debug("----------------------------------------");
                logger.debug("-------应用id:" + entity.getProgramid());
                logger.debug("-------应用版本:" + entity.getVersion());
                logger.debug("-------增量与否:" + entity.getUpMediaFlag());

                logger.debug("------------md5:" + entity.getMd5());
                logger.debug("------------下载文件大小 :" + entity.getUpMediaVsn());
                logger.debug("----------------------------------------");

                // K21APP, K21SYS and OEM entries are skipped when their normalised versions equal
                // the installed ones. Any other programid is only logged and still saved as a
                // task.
                if ("K21APP".equals(entity.getProgramid())) {
                    if (CommonHelper.getK21AppVer(terminalAppInfoMap.get("K21APP")).equals(CommonHelper.getK21AppVer(entity.getVersion()))) {
                        logger.debug("k21应用版本一致:" + entity.getVersion());
                        continue;
                    }
                } else if ("K21SYS".equals(entity.getProgramid())) {
                    if (CommonHelper.getK21SysVer(terminalAppInfoMap.get("K21SYS")).equals(CommonHelper.getK21SysVer(entity.getVersion()))) {
                        logger.debug("k21系统版本一致不更新:" + entity.getVersion());
                        continue;
                    }
                } else if ("OEM".equals(entity.getProgramid())) {
                    if (CommonHelper.getOemVer(terminalAppInfoMap.get("OEM")).equals(CommonHelper.getOemVer(entity.getVersion()))) {
                        logger.debug("oem版本一致不更新:" + entity.getVersion());
                        continue;
                    }
                } else if ("ROM".equals(entity.getProgramid())) {
                    // ROM entries are checked only when the terminal reports a ROM version. They
                    // are skipped when equal, or when cmpVersion says the backend version is
                    // lower, which blocks downgrades.
                    if (!StringUtil.isEmpty(terminalAppInfoMap.get("ROM"))) {
                        if (CommonHelper.getRomVer(terminalAppInfoMap.get("ROM")).equals(CommonHelper.getRomVer(entity.getVersion()))) {
                            logger.debug("rom版本一致不更新:" + entity.getVersion());
                            logger.warn("rom版本一致不更新:" + entity.getVersion());
                            continue;
                        }

                        if (CommonUtils.cmpVersion(CommonHelper.getRomVer(entity.getVersion()), CommonHelper.getRomVer(terminalAppInfoMap.get("ROM"))) < 0) {
                            logger.debug("平台rom版本较低不更新:平台版本" + entity.getVersion() + "  终端版本:" + terminalAppInfoMap.get("ROM"));
                            mSysUpdateCallback.onProgressMessage("平台rom版本较低不更新");
                            continue;
                        }
                    }
                } else {
                    logger.error("非ROM或者OEM 应用，不保存终端信息结果   不更新");
                }

                logger.error("【终端发现新版本应用】:"
                        + "Programid:" + entity.getProgramid()
                        + "  Version:" + entity.getVersion());

                // 保存策略信息
                boolean strategyExist = strategyDao.isStrategyExists(entity.getProgramid(),
                        entity.getVersion(), entity.getMd5());

                if (!strategyExist) {
                    // 删除同一个应用的所有任务
                    List<Strategy> strategyList = strategyDao.get();

                    if (strategyList != null && strategyList.size() > 0) {
                        for (int i = 0; i < strategyList.size(); i++) {
                            if (strategyList.get(i).getProgramid().equals(entity.getProgramid())) {
                                strategyDao.delete(strategyList.get(i));
                            }
                        }
                    }


                    // 如果是增量更新 先删除增量文件
                    if ("1".equals(entity.getUpMediaFlag())) {
                        // When the media flag is "1", the package directory is cleared before the
                        // new task is saved, so leftovers are not mistaken for a partial download.
                        File askFile = new File(CommonConst.getAppPackagePath(entity)).getParentFile();
                        FileOptUtil.deleteDir(askFile);
                    }

                    strategyDao.save(entity);
                } else {
                    logger.debug("该任务已经存在表中，将不再重复插入任务--getProgramid：" +
                            entity.getProgramid() + "    Version:" +
                            entity.getVersion() + "     md5:" + entity.getMd5()
                    );
                }
            }

            // "00" is returned even if every entry was skipped; callers find out what is pending
            // by reading the DAO.
            return "00";

        } else {
            logger.warn("没有可以更新的应用");
            // Here res is already "00", so zero updates counts as a successful upload.
            return res;
        }
    }


    /**
     * 根据接口返回的结果 保存	downloaded 标志 , 保存数据库
     *
     * @param mtmsServer
     * @return
     */
    private boolean saveDownloadResult(ResultLog entity, String result, String savePath, Strategy mtmsServer) {

        // A result of "0" with a matching file MD5 stores the save path and file type, moves the
        // task to "0" and returns true. The result log is saved only if the strategy update
        // succeeded.
        try {
            if ("0".equals(result)) {
                // 获取md5值
                File file = new File(savePath);
                String md5 = FileMD5.getFileMD5(file);
                if (!CommonUtils.isEmptyString(md5) && md5.equals(mtmsServer.getMd5())) {
                    logger.info("MtmsDownloadThread校验下载文件的Md5值通过");
                    mtmsServer.setSavepath(savePath);
                    mtmsServer.setFilename(entity.getFileType());
                    mtmsServer.setDownloaded("0");
                    boolean isUpdateFlag = strategyDao.update(mtmsServer);
                    if (isUpdateFlag) {
                        resultLogDao.save(entity);
                    }
                    return true;
                } else {
                    // On an MD5 mismatch the package directory is deleted and a failed result log
                    // is saved; the return value is whether that log save succeeded.
                    logger.info("MD5校验证错误");
                    mSysUpdateCallback.onProgressMessage("应用" + mtmsServer.getProgramid() + "md5检验错");
                    File deleteDir = new File(CommonConst.getAppPackagePath(mtmsServer)).getParentFile();
                    // The directory delete is tried a second time if the first reports failure.
                    if (!FileOptUtil.deleteDir(deleteDir)) {
                        FileOptUtil.deleteDir(deleteDir);
                    }
                    logger.info("下载文件：" + savePath);
                    logger.info("更新策略的MD5值：" + mtmsServer.getMd5());
                    logger.info("下载文件的MD5值：" + (md5 == null ? "null" : md5));
                    logger.info("MtmsDownloadThread校验下载文件失败");
                    logger.info("删除策略，ID：" + mtmsServer.getId());
                    entity.setResult("1");
                    return resultLogDao.save(entity);
                }
            } else {
                // 下载失败
                return downFail(entity, mtmsServer);
            }
        } catch (Exception e) {
            logger.error("保存下载结果发生异常，删除任务--" + e.toString());
            // Any exception while verifying or saving is treated as a failed download.
            return downFail(entity, mtmsServer);
        }
    }

    /**
     * 下载任务的结果为为下载失败删除任务
     */
    private boolean downFail(ResultLog entity, Strategy mtmsServer) {
        // Removes the task so it is no longer pending (one retry if the first delete fails), then
        // saves the result log with an end time.
        logger.info("应用下载失败，删除任务");
        boolean res = strategyDao.delete(mtmsServer);
        if (!res) {
            res = strategyDao.delete(mtmsServer);
        }
        entity.setEndtime(CommonUtils.getCurrentDate("yyyyMMddHHmmss"));
        return resultLogDao.save(entity);
    }


    /**
     * 下载更新
     */
    private boolean mtmsDownload() {
        return download();
    }

    /**
     * 下载更新方法
     */
    private boolean download() {
        // Downloads every pending "2" task in ComparatorStrategy order. It returns false only when
        // the heartbeat gets no reply or a task has no mirrors; everything else, including failed
        // tasks, returns true.
        List<Strategy> tasks;
        try {
            // 获取任务列表
            tasks = strategyDao.getAppTask("2");

            if (tasks == null || tasks.size() < 1) {
                logger.debug(".........无应用下载任务");
                mSysUpdateCallback.onProgressMessage("无应用下载任务");
                return true;
            }

            // 判断是否能联网
            byte[] heartRecv = connectHeart();

            if (heartRecv == null) {
                logger.debug("net can not connect!!!");
                mSysUpdateCallback.onProgressMessage("无法连接网络");
                return false;
            } else {
                mSysUpdateCallback.onProgressMessage("正在下载应用程序......");
            }

            // 排序
            Collections.sort(tasks, new ComparatorStrategy());
        } catch (Exception e) {
            // An exception while loading or sorting tasks is logged and treated as nothing to do.
            logger.error(e);
            return true;
        }

        try {
            // 执行下载操作
            for (Strategy mtmsServer : tasks) {
                try {
                    // These two logged values are literals; the loop below always allows two
                    // attempts with 2000 ms sleeps.
                    logger.debug("可重新下载的次数：" + 1);
                    logger.debug("每次下载的时间间隔（毫秒）：" + 2000);
                    // 连接超时时限
                    int outTime = Constant.timeout * 1000;
                    logger.debug("连接的超时时限(单位毫秒)：" + outTime);
                    String beginTime = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
                    String programid = mtmsServer.getProgramid();
                    String type = mtmsServer.getType();
                    String version = mtmsServer.getVersion();
                    //记录结果日志对象
                    ResultLog entity = new ResultLog();
                    // 标记
                    boolean downloadFlag = false;
                    // 记录不能连接的次数
                    int noLinkCount = -1;

                    while (true) {
                        try {
                            String mirrors = mtmsServer.getMirrors();
                            if (StringUtil.isEmpty(mirrors)) {
                                mSysUpdateCallback.onProgressMessage("下载镜像点为空");
                                // An empty mirror list ends the whole download run, leaving later
                                // tasks unprocessed.
                                return false;
                            }

                            String mirror = getMirror(mirrors, mContext);

                            // The chosen mirror must be "ip:port"; a missing or non-numeric port
                            // fails the parse below and counts as one attempt.
                            String[] mirrorArr = mirror.split(":");

                            String downloadIP = mirrorArr[0];

                            if (CommonUtils.isEmptyString(downloadIP)) {
                                logger.error("ip 地址为空");
                                noLinkCount++;

                            } else {

                                logger.info("应用下载连接ip:" + downloadIP);

                                int downloadPort = -1;
                                boolean portValid = false;
                                try {
                                    downloadPort = Integer.parseInt(mirrorArr[1]);
                                    portValid = true;
                                } catch (Exception e) {
                                    logger.error("下载端口字符串转换为整型发生异常", e);
                                    noLinkCount++;
                                }

                                // 地址或端口无效时同样计入失败次数
                                if (portValid) {
                                    logger.info("下载镜像点IP地址：" + downloadIP + "    端口：" + downloadPort);
                                    //开始连点，下载文件
                                    DownloadHelper downloadHelper = new DownloadHelper(downloadIP,
                                            downloadPort, outTime, mtmsServer, mContext, mSysUpdateCallback);
                                    // 连接
                                    if (!downloadHelper.connect()) {
                                        logger.error("连接下载服务器失败");
                                    } else {
                                        if (!downloadHelper.send()) {
                                            logger.error("发送文件断点下载请求失败");
                                        } else {
                                            // 响应
                                            entity = downloadHelper.receive(); // 接收
                                            String resString = entity.getResult();
                                            // Retries stop when the result is "0" or the save path
                                            // is "-1"; any other result sleeps 2 s and counts as a
                                            // failed attempt.
                                            if ("0".equals(resString) ||
                                                    "-1".equals(entity.getSavePath())) { // 结果为0或保存路径为-1时结束重试
                                                downloadFlag = true;
                                                break; // 跳出循环，下载下一个应用
                                            }
                                            logger.debug("sleep  index:" + noLinkCount);
                                        }
                                    }

                                    try {
                                        // An interrupted sleep is ignored, so a retry can come
                                        // sooner than 2 s.
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        // 忽略中断，继续计数
                                    }
                                    noLinkCount++;
                                }
                            }
                        } catch (Exception e) {
                            logger.error("下载线程控制下载流程发生异常，应用标示：" + mtmsServer.getProgramid()
                                    + "    版本：" + mtmsServer.getVersion(), e);
                            noLinkCount++;
                        }

                        if (noLinkCount >= 1) {
                            break;
                        }
                    }

                    logger.info("下载结束：" + downloadFlag);
                    // The error message is sent only after both attempts have failed; a success
                    // breaks out before the count reaches 1.
                    if (noLinkCount >= 1) {
                        mSysUpdateCallback.onProgressMessage(mtmsServer.getProgramid() + "任务下载异常");
                    }
                    // The log entry is filled even when receive never ran, in which case it is a
                    // fresh ResultLog.
                    entity.setProgramid(programid);
                    entity.setType(type);
                    entity.setVersion(version);
                    entity.setBegintime(beginTime);
                    // An empty result is treated as failure, so saveDownloadResult routes it to
                    // downFail and the task is removed.
                    if (CommonUtils.isEmptyString(entity.getResult())) {
                        entity.setResult("1");
                    }

                    // 保存结果信息操作
                    saveDownloadResult(entity, entity.getResult(), entity.getSavePath(), mtmsServer);
                } catch (Exception e) {
                    // A failure in one task is logged and the loop moves on to the next task.
                    logger.error("应用下载异常，应用标识：" + mtmsServer.getProgramid()
                            + "  版本：" + mtmsServer.getVersion());
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }

        return true;
    }

    /**
     * 镜像 选择策略
     *
     * @param mirrors 镜像列表
     * @param context
     * @return 返回的镜像地址
     */
    private String getMirror(String mirrors, Context context) {
        // Picks a mirror from the last two digits of the terminal serial modulo the mirror count.
        // With serial digits 37 and three mirrors, 37 % 3 = 1 selects the second mirror. A short
        // or non-numeric serial throws, so the first mirror is used.
        String[] mirrorArr = mirrors.split("\\|");

        String downloadIP = mirrorArr[0];

        try {

            int mirrorNum = mirrorArr.length;
            String snSubStr = DevFactory.getIBaseSysDev(context).getTmSerialNum(context);
            Integer aInt = Integer.parseInt(snSubStr.substring(snSubStr.length() - 2));
            int index = aInt % mirrorNum;
            logger.debug("snSub:" + aInt + "  mirrorNum:" + mirrorNum + "  index:" + index + "   mirrorArr[index]:" + mirrorArr[index]);
            downloadIP = mirrorArr[index];
        } catch (Exception e) {
            // 解析失败时使用第一个镜像
        }
        return downloadIP;
    }

    /**
     * 心跳连接表
     */
    private byte[] connectHeart() {

        // Sends a minimal request with message code 00 and only the identity, timestamp and
        // sequence tags, to check the backend can be reached.
        Map<String, Pair<Integer, byte[]>> sendMap = new HashMap<String, Pair<Integer, byte[]>>();

        String sysSn = DevFactory.getIBaseSysDev(mContext).getTmSerialNum(mContext);
        String devSn = DevFactory.getIBaseSysDev(mContext).getBandNum();

        Tlv tlv = new TagBinaryValue();
        tlv.setTag("9F30").setValue(BytesUtil.getBytes("00")).put(sendMap); 	 // 报文识别代码
        tlv.setTag("9F3E").setValue(BytesUtil.getBytes(sysSn)).put(sendMap);   // 系统序列号
        tlv.setTag("9F07").setValue(BytesUtil.getBytes(devSn)).put(sendMap); 	 // 设备序列号
        String createTime = CommonUtils.getCurrentDate("yyyyMMddHHmmssSSS");
        tlv.setTag("9F21").setValue(BytesUtil.getBytes(createTime)).put(sendMap); // 报文创建时间
        TagHexValue tagHexValue = new TagHexValue();
        tagHexValue.setTag("9F18").setValue(1000).put(sendMap); // 交易流水

        byte[] sendData = TlvUtil.encodingTLV(sendMap);

        logger.debug("testNet:" + BytesUtil.bcdToString(sendData));

        //连接后台
        return baseConnect(mContext, sendData, "testNet");
    }

    /**
     * 升级更新
     */
    private void mtmsUpdate() {
        // Thin wrapper so the worker thread calls download and update through matching names.
        updateAction();
    }

    /**
     * mtms更新APP操作
     */
    private void updateAction() {

        // Installs all downloaded ("0") tasks in ComparatorStrategy order while the key power
        // state is forced on and a wake lock is held. The finally block undoes both, and reboots
        // first if needRestart was set.
        try {
            // 查询列表
            List<Strategy> tasks = strategyDao.getAppTask("0"); // 已下载的任务列表

            if (tasks == null || tasks.size() < 1) {
                logger.info("..........没有应用可以更新");
                return;
            }

            // 打开电源
            CommonHelper.getKeyPowerState(mContext);
            CommonHelper.setKeyPowerState(mContext, true);
            // 唤醒锁初始化
            CommonHelper.getInstance().acquireWakeLock(mContext);
            // 排序
            Collections.sort(tasks, new ComparatorStrategy());
            // 继续执行更新操作
            logger.info("更新任务:" + tasks.size());
            CommonUtils.getCurrentDate("yyyyMMddHHmmss");
            mSysUpdateCallback.onProgressMessage("正在更新应用和驱动");

            // 执行更新操作
            for (Strategy mtmsServer : tasks) {
                try {
                    // 升级操作
                    boolean isUpdate = updateApps(mtmsServer);
                    // The first task whose install fails stops the loop and reports F5 and
                    // onEndUpdate(false). A task that throws is only logged, and the loop
                    // continues.
                    if (!isUpdate) {
                        logger.error("升级失败！！！:" + mtmsServer.getProgramid());
                        mSysUpdateCallback.onError("F5", ResponseCodeConst.map.get("F5"));
                        mSysUpdateCallback.onEndUpdate(false);
                        break;
                    }
                } catch (Exception e) {
                    logger.error("应用id："
                            + mtmsServer.getId() + "更新出现异常", e);

                }
            }

            try {
                Thread.sleep(1000);
            } catch (Exception e1) {
                // 忽略
            }

        } catch (Exception e) {
            logger.error("联机更新线程发生异常", e);
        } finally {
            if (needRestart) {
                // Reboots after any successful K21 or OEM install; the 30 s sleep gives the reboot
                // time to happen before cleanup runs.
                PowerManagerUtils.reboot(mContext);// 重启
                try {
                    Thread.sleep(30 * 1000); // 休眠
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Restoring power state and releasing the wake lock also runs on every error path,
            // because it sits in finally.
            CommonHelper.setKeyPowerState(mContext, CommonHelper.oldKeyPowerState);
            // 释放唤醒锁
            CommonHelper.getInstance().releaseWakeLock();
        }

    }

    /**
     * 执行应用更新操作
     */
    private boolean updateApps(Strategy mtmsServer) {

        // Only type "3" tasks are installed; any other type returns true without doing anything,
        // so it never stops the update loop.
        if (mtmsServer == null) {
            logger.info("策略对象是null");
            return false;
        }

        if ("3".equals(mtmsServer.getType())) {//驱动

            CommonUtils.getCurrentDate("yyyyMMddHHmmss");
            CommonUtils.getCurrentDate("yyyyMMddHHmmss");

            boolean isUpdate;
            try {
                // A failed result is recorded before installing and overwritten with success
                // afterwards. A crash or reboot during the install therefore leaves a failure
                // record.
                saveUpdateResult(false, mtmsServer);

                isUpdate = updateDriver(mtmsServer);

            } catch (Exception e) {
                logger.error("UploadResultThread线程出现异常", e);
                return false;
            }

            try {
                CommonUtils.getCurrentDate("yyyyMMddHHmmss");
                // True only when the install succeeded and its success record was written.
                if (isUpdate && saveUpdateResult(isUpdate, mtmsServer)) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                logger.error("UploadResultThread线程出现异常", e);
                return isUpdate;
            }
        }

        return true;
    }


    /**
     * 联机更新线程 应用失败结果  保存数据库
     *
     * @return
     */
    private boolean saveUpdateResult(boolean sResult, Strategy mtmsServer) {
        // Updates the first result log for programid, type and version, or creates one. Start and
        // end time are both set to now, and the save path comes from the task. Returns false only
        // on an exception.
        try { // 记录更新结果

            ResultLogDao tasklogDao = new ResultLogDaoImpl(mContext);
            ResultLog entity = tasklogDao.getFirstLogByProAndType(mtmsServer.getProgramid(), mtmsServer.getType(),
                    mtmsServer.getVersion());

            String nowDate = CommonUtils.getCurrentDate("yyyyMMddHHmmss");
            if (entity != null) {

                entity.setJobid(mtmsServer.getJobid());
                entity.setProgramid(mtmsServer.getProgramid());
                entity.setType(mtmsServer.getType());
                entity.setVersion(mtmsServer.getVersion());

                logger.info("saveUpdateResult:" + mtmsServer.getVersion() + " " + mtmsServer.getSavepath());

                entity.setResult(sResult ? "0" : "1");
                entity.setBegintime(nowDate);
                entity.setEndtime(nowDate);
                entity.setSavePath(mtmsServer.getSavepath());

                tasklogDao.update(entity);
            } else {
                // 保存结果日志，准备上传
                entity = new ResultLog();
                entity.setJobid(mtmsServer.getJobid());
                entity.setProgramid(mtmsServer.getProgramid());
                entity.setType(mtmsServer.getType());
                entity.setVersion(mtmsServer.getVersion());
                logger.info("saveUpdateResult:" + mtmsServer.getVersion() + " " + mtmsServer.getSavepath());
                entity.setResult(sResult ? "0" : "1");
                entity.setBegintime(nowDate);
                entity.setEndtime(nowDate);
                entity.setSavePath(mtmsServer.getSavepath());

                tasklogDao.save(entity);
            }
            logger.info("保存或更新结果日志成功");
            return true;

        } catch (Exception e) {
            logger.error("联机更新线程记录更新结果发生异常", e);
            return false;
        }
    }

    /**
     * 更新中间层驱动 更新驱动
     *
     * @param mtmsServer
     * @return
     */
    private boolean updateDriver(Strategy mtmsServer) {
        // Chooses the installer by programid prefix. K21 and OEM successes set needRestart. Only a
        // success updates the app info table and deletes the task and its files.
        boolean isUpdate = false;
        if (mtmsServer == null) {
            logger.info("策略对象是null");
            return false;
        }
        try {

            //判断驱动类型
            logger.info("strategy.getFilename():" + mtmsServer.getFilename());
            if (mtmsServer.getProgramid().startsWith("K21APP")) {

                mSysUpdateCallback.onProgressMessage("正在更新K21应用");

                logger.error("更新k21应用  驱动-----");
                isUpdate = doLoopUpdateK21(mtmsServer.getSavepath());
                if (isUpdate) {
                    needRestart = true;
                } else {
                    logger.error("升级K21应用失败");
                    mSysUpdateCallback.onProgressMessage("升级K21应用失败");
                }

            } else if (mtmsServer.getProgramid().startsWith("K21SYS")) {

                mSysUpdateCallback.onProgressMessage("正在更新K21系统");

                logger.error("更新k21系统  驱动-----");
                isUpdate = doLoopUpdateK21(mtmsServer.getSavepath());
                if (isUpdate) {
                    needRestart = true;
                } else {
                    logger.error("升级K21系统失败");
                    mSysUpdateCallback.onProgressMessage("升级K21系统失败");
                }

            } else if (mtmsServer.getProgramid().startsWith("ROM")) {

                mSysUpdateCallback.onProgressMessage("正在更新ROM驱动");

                logger.error("更新android rom 驱动-----");
                // The ROM result is not used, so isUpdate stays false and this method returns
                // false for ROM once updateOTA returns.
                updateOTA(mtmsServer.getSavepath());

            } else if (mtmsServer.getProgramid().startsWith("OEM")) {

                mSysUpdateCallback.onProgressMessage("正在更新OEM驱动");

                logger.debug("更新OEM 驱动-----");
                isUpdate = updateOem(mtmsServer.getSavepath(),apkVerifyService);
                if (isUpdate) {
                    needRestart = true;
                } else {
                    logger.error("升级OEM失败");
                    mSysUpdateCallback.onProgressMessage("OEM升级失败," + errorStr);
                }

            } else {
                logger.error("未知驱动类型");
                // An unknown prefix returns false, which updateAction treats as a failed install.
                return false;
            }

            if (isUpdate) {
                // 更新或者添加驱动信息
                updateOraddDriverInfo(mtmsServer);
                // 删除下载任务
                deleteTrash(mtmsServer);
            }
        } catch (Exception e) {
            // An exception keeps whatever isUpdate held at that point; the cleanup above may not
            // have run.
            logger.error("更新中间层驱动出现异常", e);
        }

        logger.error("驱动更新结果-----:" + isUpdate);
        return isUpdate;
    }


    /**
     * k21应用更新
     *
     * @param path
     * @return
     */
    private boolean updateK21APPorSys(String path) {

        // Power-cycles the K21 module with a custom baud rate set, then sends SUDO 15 times, 20 ms
        // apart (about 300 ms), to enter upgrade mode. It streams the file through TerminalManager
        // and waits until the callback reports, then probes the module and power-cycles it again.
        // Returns the callback's result; any exception returns false.
        try {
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

            // 1,500,000 baud, matching the custom baud model set above.
            Transfer.getInstance().connect(1500000);

            for (int i = 0; i < 15; i++) {
                byte[] hexq = "SUDO".getBytes();
                try {
                    Transfer.getInstance().write(hexq);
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
                // Gives the module 4 s to settle in upgrade mode before the file is sent.
                Thread.sleep(4 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            FileInputStream in = null;
            try {
                in = new FileInputStream(new File(path));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Both flags are reset here because the fields are shared across the three attempts in
            // doLoopUpdateK21.
            updating = true;
            updateResult = false;
            TerminalManager.getInstance().updateApp(in, new OnUpdateCallback() {
                @Override
                public void onProgress(int progress) {
                    logger.error("升级进度:" + progress);
                }

                @Override
                public void onEndUpdate(boolean updateResult) {
                    resetModel();
                    // Qualified with the outer instance because the parameter has the same name as
                    // the field.
                    SysUpdateByProManager.this.updateResult = updateResult;
                    SysUpdateByProManager.this.updating = false;
                    logger.error("升级结果:" + updateResult);
                }

                @Override
                public void onError(String code, String errMsg) {
                    logger.error("升级应用出现错误");
                    resetModel();
                    SysUpdateByProManager.this.updateResult = false;
                    SysUpdateByProManager.this.updating = false;
                }
            });

            // There is no timeout; this returns only after onEndUpdate or onError clears updating.
            while (updating) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                logger.info("updating。。。。。。。。。。");
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Waits until the module answers at its normal baud rate, or until the retry budget
            // runs out.
            readK21Info();

            k21GpioController.K21PowerOff();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            k21GpioController.K21PowerOn();

            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            logger.debug("xx:" + updateResult);
            return updateResult;
        } catch (Exception e) {
            logger.error("更新K21发生异常", e);
        }
        return false;
    }

    /**
     * 最多尝试3次
     *
     * @param path    升级文件路径
     * @return 成功true  失败false
     */
    private boolean doLoopUpdateK21(String path) {
        // Up to three full attempts, stopping at the first success; each attempt repeats the whole
        // power-cycle and upload sequence.
        boolean updateSuc = false;
        for (int i = 0; i < 3; i++) {
            boolean result = updateK21APPorSys(path);
            if (result) {
                updateSuc = true;
                break;
            } else {
                logger.info("update failed--one times  i:" + i);
            }
        }
        logger.info("update result:" + updateSuc);
        return updateSuc;
    }

    /**
     * Up to nine readiness probes, sleeping 10 s after each failed probe and another 10 s after
     * each group of three. The worst case is 9 × 10 + 3 × 10 = 120 s. The outcome is only logged.
     */
    private void readK21Info() {
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 3; i++) {
                boolean deviceInfo = getDeviceInfo();
                Log.i("tag", "读取到K21信息:" + deviceInfo + "   i:" + j + "  j:" + i);
                if (deviceInfo) {
                    Log.i("tag", "成功读取到k21信息");
                    return;
                } else {
                    try {
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            }

            try {
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean getDeviceInfo() {
        // Reconnects at the module's own baud rate and reports SerialCommandPort's ready state.
        Transfer.getInstance().connect(SerialCommandPort.getInstance().getModelBaudRate());

        boolean ready = SerialCommandPort.getInstance().isReady();

        if (ready) {
            return true;
        }

        return false;
    }

    /**
     * Switches back to the normal baud model and power-cycles the module (1 s off, 0.5 s settle).
     * Both update callbacks run this.
     */
    private void resetModel() {
        Transfer.getInstance().setNormalBaudrateModel();

        K21GpioController k21GpioController = new K21GpioController();
        k21GpioController.K21PowerOff();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        k21GpioController.K21PowerOn();

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();

        }
    }

    /**
     * ota更新rom
     *
     * @param path
     * @return
     */
    private boolean updateOTA(String path) {
        // Copies the package to a fixed external-storage path and asks RecoverySystem to install
        // it, then sleeps 60 s. Always returns false; a failed copy returns at once.
        logger.debug("begin to updateOTA() path:" + path);
        try { //先删除原有文件
            // The old copy is removed first so copyFile writes a fresh file.
            new File("/storage/emulated/0/updateOTA.zip").delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        File pathFile = new File(path);
        File desFile = new File("/storage/emulated/0/updateOTA.zip");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

        logger.debug("copy start:" + sdf.format(new Date()));
        boolean copyResult = FileOptUtil.copyFile(pathFile, desFile);

        logger.debug("copy end:" + sdf.format(new Date()));

        logger.debug("拷贝结果" + copyResult + "    desFile:" + desFile);

        if (copyResult) {

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                logger.debug("start install:" + sdf.format(new Date()));
                if (desFile.exists()) {
                    logger.debug("desFile.exists():" + desFile.getAbsolutePath());
                } else {
                    logger.error("xxxx  not esFile.exists()");
                }
                // RecoverySystem.installPackage reboots into recovery to apply the package, so on
                // success the code after it normally does not run.
                RecoverySystem.installPackage(mContext, desFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                Thread.sleep(60 * 1000); //升级
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * 更新OEM
     */
    private boolean updateOem(String savePath, IApkVerifyService apkVerifyService) {

        // Maps the installOem code through oemInstallErrCode; for example, -5 yields the app
        // signature check failure text. Only code 0 returns true. A code not in the map leaves
        // errorStr null.
        OemUpdateUtils oemUpdateUtils = new OemUpdateUtils(savePath);

        try {
            int result = oemUpdateUtils.installOem(mContext,apkVerifyService);
            errorStr = oemInstallErrCode.get("" + result);

            if (result == 0) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            errorStr = "升级OEM出现未知异常";
        } finally {
            //删除解压的资源
            FileOptUtil.deleteDirFile("/mnt/sdcard/mtms//files/", false);
            FileOptUtil.deleteFile("/mnt/sdcard/mtms//command.xml");
        }

        return false;
    }

    /**
     * Anonymous HashMap subclass filled in its initializer; keys are the decimal codes from
     * installOem as strings.
     */
    public final Map<String, String> oemInstallErrCode = new HashMap<String, String>() {
        {
            put("-1", "解析配置文件失败");
            put("-2", "无法操作文件");
            put("-3", "验签服务安装失败");
            put("-4", "OEM文件拷贝失败");
            put("-5", "app验签失败");
            put("-6", "系统app验签失败");
            put("-7", "so安装失败");
            put("-8", "无验签服务");

            put("-99", "更新OEM出现异常");

        }
    };

    /**
     * Stores the binder proxy on connect; a disconnect leaves the old reference in place.
     */
    ServiceConnection apkVerifyConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            apkVerifyService = IApkVerifyService.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * 更新或者 添加驱动信息
     *
     * @param mtmsServer
     * @return
     */
    private boolean updateOraddDriverInfo(Strategy mtmsServer) {
        // Updates the stored app info for programid and type, or inserts a new row, so the next
        // upload can read the installed version from the DAO.
        AppInfo appInfo = appInfoDao.getByProgramId(mtmsServer.getProgramid(), mtmsServer.getType());

        if (appInfo != null) {
            appInfo.setPkgname(mtmsServer.getProgramid());
            appInfo.setVersion(mtmsServer.getVersion());
            appInfo.setMediaVersion(mtmsServer.getUpMediaVsn());
            appInfo.setStatus(mtmsServer.getStatus());

            appInfoDao.update(appInfo);
        } else {
            appInfo = new AppInfo();
            appInfo.setPkgname(mtmsServer.getProgramid());
            appInfo.setVersion(mtmsServer.getVersion());
            appInfo.setProgramid(mtmsServer.getProgramid());
            appInfo.setType(mtmsServer.getType());
            appInfo.setStatus(mtmsServer.getStatus());

            appInfoDao.save(appInfo);
        }

        return true;
    }


    /**
     * 从后台下载并更新
     *
     * @param sysUpdateCallback
     * @return
     */
    public boolean downloadAndUpdate(OnSysUpdateCallback sysUpdateCallback) {

        // Leftover zips in /cache and the OTA copy are deleted on every call, before the argument
        // checks.
        delZipInCache();
        delOTA();

        logger.debug("downloadAndUpdate  onSysUpdateCallback:" + sysUpdateCallback);
        if (mContext == null || sysUpdateCallback == null) {
            return false;
        } else {
            mSysUpdateCallback = sysUpdateCallback;
        }

        // mIp is set only by upTermInfos, so that call must come first.
        if (StringUtil.isEmpty(mIp)) {
            logger.error("mip: null");
            return false;
        }

        // Binding is asynchronous; the service may still be null when the first OEM install runs.
        if (apkVerifyService == null) {
            bindVerifyService();
        }

        new Thread() {

            @Override
            public void run() {
                logger.debug("downloadAndUpdate isRunning:" + isRunning);
                // If another run is active this thread ends silently, with no callback.
                synchronized (SysUpdateByProManager.class) {
                    if (isRunning) {
                        logger.error("后台正在运行");
                        return;
                    }

                    isRunning = true;
                }
                try {
                    mtmsDownload();

                    // After downloading, only tasks marked "0" are installed; if there are none,
                    // the result is onEndUpdate(false).
                    List<Strategy> up = strategyDao.getAppTask("0");

                    if (up == null || up.size() < 1) {
                        logger.info("..........没有应用可以更新");
                        mSysUpdateCallback.onEndUpdate(false);
                    } else {
                        mtmsUpdate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mSysUpdateCallback.onEndUpdate(false);
                } finally {
                    isRunning = false;
                }
            }

        }.start();

        // True means the worker thread was started; the outcome arrives through
        // mSysUpdateCallback.
        return true;
    }

    /**
     * 终端信息上送，查询可更新的应用
     *
     * @param projectID
     * @param onUpInfoCallback
     * @param ipStr
     * @return
     */
    public boolean upTermInfos(String projectID, OnUpInfoCallback onUpInfoCallback, String ipStr) {
        logger.debug("upTermInfos--projectID:" + this.projectID + "  onUpInfoCallback:" + onUpInfoCallback + "   ip:" + ipStr);

        if (mContext == null || onUpInfoCallback == null) {
            return false;
        }

        if (StringUtil.isEmpty(ipStr)) {
            return false;
        }

        // projectID, callback and mIp are set before the thread starts, so writeAppInfo and later
        // downloads use them.
        this.projectID = projectID;
        SysUpdateByProManager.mOnUpInfoCallback = onUpInfoCallback;

        SysUpdateByProManager.mIp = ipStr;

        // The backend configuration is refreshed with the new address before any connection is
        // made.
        CommonConfig.refresh(mContext, mIp);
        CommonConfig.mtmsInited();

        new Thread() {
            @Override
            public void run() {
                logger.debug("isRunning:" + isRunning);
                synchronized (SysUpdateByProManager.class) {
                    if (isRunning) {
                        logger.error("后台正在运行");
                        return;
                    }

                    isRunning = true;
                }
                try {
                    if (!uploadTermInfo()) { // 上送失败

                        // The version map is cleared on failure too, so the next upload always
                        // re-reads it.
                        terminalAppInfoMap.clear();

                        mOnUpInfoCallback.onUpEnd(false, null, false, 0);
                    } else {
                        // 封装升级信息传至上层
                        List<UpdateAppInfo> infoList = new ArrayList<UpdateAppInfo>();

                        UpdateAppInfo updateAppInfo = new UpdateAppInfo();
                        double downloadSize = 0;

                        List<Strategy> pdowns = strategyDao.getAppTask("2");

                        if (pdowns == null || pdowns.size() < 1) {
                            logger.debug(".........终端信息上送---无应用下载任务");
                        } else {

                            for (int i = 0; i < pdowns.size(); ++i) {
                                updateAppInfo = new UpdateAppInfo();
                                updateAppInfo.setOldVer(terminalAppInfoMap.get(pdowns.get(i).getProgramid()));
                                updateAppInfo.setNewVer(pdowns.get(i).getVersion());
                                updateAppInfo.setProgramid(pdowns.get(i).getProgramid());

                                // The media size field holds the total bytes. The remaining amount
                                // subtracts the partial file already on disk, with a floor of
                                // zero. For example, total 10,485,760 with 4,194,304 on disk
                                // leaves 6,291,456.
                                double totalDownloadSize = Double.parseDouble(pdowns.get(i).getUpMediaVsn());

                                File file = new File(CommonConst.getAppPackagePath(pdowns.get(i)));
                                long existSize = file.length();

                                double nowDownSize = totalDownloadSize - new Double(existSize);
                                if (nowDownSize < 0) {
                                    nowDownSize = 0;
                                }
                                updateAppInfo.setDownloadSize(nowDownSize); // 待下载的字节数

                                downloadSize += nowDownSize; // 累计下载的字节数

                                infoList.add(updateAppInfo);
                            }
                        }

                        List<Strategy> pups = strategyDao.getAppTask("0");

                        if (pups == null || pups.size() < 1) {
                            logger.debug(".........终端信息上送---无应用更新任务");
                        } else {

                            // Already downloaded tasks are listed with zero bytes left.
                            for (int i = 0; i < pups.size(); ++i) {
                                updateAppInfo = new UpdateAppInfo();
                                updateAppInfo.setOldVer(terminalAppInfoMap.get(pups.get(i).getProgramid()));
                                updateAppInfo.setNewVer(pups.get(i).getVersion());
                                updateAppInfo.setProgramid(pups.get(i).getProgramid());
                                updateAppInfo.setDownloadSize(0);
                                infoList.add(updateAppInfo);
                            }

                        }


                        boolean needUpdate = true;
                        if (infoList.size() <= 0) {
                            needUpdate = false;
                        }

                        // 调用回调接口给上层返回升级信息
                        double d = (downloadSize / 1024 / 1024) * 7;
                        d += 300;
                        terminalAppInfoMap.clear();

                        // True when the active network is mobile, so the caller can warn before a
                        // large download.
                        boolean networkType = getNetworkType(mContext); // 网络类型
                        mOnUpInfoCallback.onUpEnd(needUpdate, infoList, networkType, (int) d);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    mOnUpInfoCallback.onError("-1", "终端信息上送出现未知异常");
                    mOnUpInfoCallback.onUpEnd(false, null, false, 0);
                } finally {
                    isRunning = false;
                }
            }

        }.start();

        return true;
    }

    /**
     * 绑定验签服务
     */
    private void bindVerifyService() {
        // Binds by explicit component name with BIND_AUTO_CREATE; the bind result is only logged.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("evretec.middleware.apkverifyservice", "evretec.middleware.apkverifyservice.ApkVerifyService"));
        boolean verifyBind = SysUpdateByProManager.mContext.bindService(intent, apkVerifyConnection, Context.BIND_AUTO_CREATE);
        logger.debug("验签服务bind:" + verifyBind);
    }

    /**
     * Clears the proxy so the next downloadAndUpdate binds again.
     */
    public void unbindVerifyService(){
        SysUpdateByProManager.mContext.unbindService(apkVerifyConnection);
        apkVerifyService = null;
    }

    /**
     * False when there is no active network or it is not mobile.
     */
    private boolean getNetworkType(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 删除缓存中的残留zip文件
     */
    private void delZipInCache() {
        // File.list returns null when /cache cannot be listed, in which case nothing is deleted.
        File dir = new File("/cache/");
        String[] list = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.endsWith(".zip");
            }
        });

        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            new File("/cache/" + list[i]).delete();
        }
    }

    /**
     * Removes the copy that updateOTA leaves at the fixed external-storage path.
     */
    private void delOTA() {
        File dir = new File("/storage/emulated/0/updateOTA.zip");
        if (dir.exists()) {
            dir.delete();
        }
    }

    /**
     * 删除任务及其下载文件所在目录
     *
     * @param mtmsServer
     */
    private void deleteTrash(Strategy mtmsServer) {
        // The download directory is removed only if the task row was deleted, so files are never
        // left behind without their task.
        boolean res = strategyDao.delete(mtmsServer);
        if (res) {
            String askDir = new File(mtmsServer.getSavepath()).getParent();
            FileOptUtil.deleteDirFile(askDir, false);
        }
    }

}
