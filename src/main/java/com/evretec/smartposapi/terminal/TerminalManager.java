/*
 * Gives one shared access point to the K21 hardware. Most public methods pass their arguments to
 * TerminalCommand.getInstance() and return its result unchanged. The beep and indicator methods
 * first turn mode constants into numeric parameters. Firmware updating takes several steps:
 * oneStepUpdateK21 reads the image into memory and calls updateK21APPorSys up to 15 times. Each
 * attempt power-cycles the chip through K21GpioController into boot mode, streams the image with
 * updateApp, polls volatile flags that the callback sets, and then probes the serial link.
 * Continuous beeping runs on a background thread that stops when stopBeep or a newer startBeep
 * changes the shared isBeep flag or token.
 */
package com.evretec.smartposapi.terminal;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.evretec.command.SerialCommandPort;
import com.evretec.command.Transfer;
import com.evretec.command.device2.TerminalCommand;
import com.evretec.exception.SDKException;
import com.evretec.k21gpio.K21GpioController;
import com.evretec.smartposapi.device.beeper.Beeper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * @Description: 对K21 进行配置
 */
public class TerminalManager {
    /**
     * Log tag used by the update and beep code; the device-info methods log under a literal string
     * instead.
     */
    private final String TAG=TerminalManager.class.getSimpleName();

    /**
     * Holds the instance that getInstance creates on its first call.
     */
    private static TerminalManager self = null;
    public static final int MODEOPEN = 1;//正常工作模式
    public static final int MODECLOSE =2 ; //安装状态
    public final static int BEEP_MODE_NORMAL =0;
    public final static int BEEP_MODE_SUCCESS =1;
    public final static int BEEP_MODE_FAILURE =2;
    public final static int BEEP_MODE_INTERVAL =3;
    public final static int BEEP_MODE_ERROR =4;

    public static final int OPENSAFEMODE = 1;
    public static final int CLOSESAFEMODE = 0;
    public static final byte CLIENT_VERSION_DEFAULT = (byte) 0xff;
    public static final byte CLIENT_VERSION_ICBC = (byte) 0x01;
    public static final byte CLIENT_VERSION_RCC = (byte) 0x02;
    public static final byte CLIENT_VERSION_LKL = (byte) 0x03;
    public static final byte CLIENT_VERSION_CCB = (byte) 0x04;

    /**
     * getSafeMode returns one of these five strings, chosen by the status byte read from the
     * device.
     */
    public static final String SAFEMODE_NO_SECURITY_ATTACK = "No security attack";// 没有受到安全攻击
    public static final String SAFEMODE_HARDWARE_SECURITY_ATTACK = "Hardware security attack";// 硬件安全攻击
    public static final String SAFEMODE_SECURITY_REGISTER_ERROR_ATTACK = "Security register value error";// 安全寄存器值错误
    public static final String SAFEMODE_FILE_CHECK_ATTACK = "File check error";// 文件检查错误
    public static final String SAFEMODE_UNKNOWN_STATE = "Unknown state";// 未知状态

    /**
     * Passed as the color argument of indicatorLight; each value sets one distinct bit.
     */
    public final static byte INDICATOR_LIGHT_COLOR_BULE = 0x01;//指示灯颜色蓝色
    public final static byte INDICATOR_LIGHT_COLOR_GREEN = 0x02;//指示灯颜色绿色
    public final static byte INDICATOR_LIGHT_COLOR_YELLOW = 0x04;//指示灯颜色黄色
    public final static byte INDICATOR_LIGHT_COLOR_RED = 0x08;//指示灯颜色红色

    /**
     * Passed as the operation argument of indicatorLight.
     */
    public final static byte  INDICATOR_LIGHT_OPERATION_CLOSE = 0x00;//指示灯操作-关闭
    public final static byte  INDICATOR_LIGHT_OPERATION_OPEN = 0x01;//指示灯操作-打开
    public final static byte  INDICATOR_LIGHT_OPERATION_TWINKLE = 0x02;//指示灯操作-闪烁

    /**
     * Shared by every startBeep thread: a loop keeps sending beep commands only while this is
     * true, and stopBeep clears it.
     */
    private static volatile boolean isBeep ;//连续蜂鸣是否开启
    /**
     * Holds the token of the most recent startBeep call. A beep thread whose own token no longer
     * matches stops, so only the newest loop keeps running and only that loop may clear isBeep
     * when it ends.
     */
    private static volatile Object beepToken;

    /**
     * K21 升级流程控制器
     */
    private volatile boolean updating=true;
    /**
     * Holds the outcome reported by the update callback. Like updating, it is volatile so that the
     * polling loop in updateK21APPorSys sees values written from inside the callback.
     */
    private volatile boolean updateResult=false;
    /**
     * True from the start of a transfer in updateK21APPorSys until oneStepUpdateK21 returns; read
     * through isOnUpdateK21.
     */
    private volatile boolean onUpdateK21=false;
    /**
     * Created lazily by enterIntoUpdateModel and reused by exitUpdateModel, so exitUpdateModel
     * depends on enterIntoUpdateModel having run at least once.
     */
    private K21GpioController mGpio=null;

    /**
     * Field selectors for getProductCmd and setProductCmd; each sets one distinct bit. getSN reads
     * PRODUCT_SN, and setProductCmd refuses to write it.
     */
    public final static byte PRODUCT_SN      = (byte)0x01;
    public final static byte PRODUCT_PN      = (byte)0x02;
    public final static byte PRODUCT_CSN     = (byte)0x04;
    public final static byte PRODUCT_RFU     = (byte)0x08;
    public final static byte PRODUCT_KSN     = (byte)0x10;
    public final static byte PRODUCT_KSN1    = (byte)0x20;
    public final static byte PRODUCT_KSN2    = (byte)0x40;
    public final static byte PRODUCT_KSN3    = (byte)0x80;

    /**
     * 私有化构造器
     */

    private TerminalManager() {
    }

    /**
     * 单例模式
     *
     * @return
     */
    public static TerminalManager getInstance() {
        // The first call creates the instance; every later call returns that same object.
        if (self == null) {
            self = new TerminalManager();
        }
        return (self);
    }

    /**
     * 升级系统
     *
     * @return
     * @throws SDKException
     */
    public int updateSystem() throws SDKException {
        // Returns the version number read through TerminalCommand, unchanged.
        return TerminalCommand.getInstance().getVersionNumber();
    }

    /**
     * 系统格式化
     *
     * @return
     * @throws SDKException
     */
    public boolean formatSystemFile() throws SDKException {
        // Returns the result of TerminalCommand.ping, unchanged.
        return TerminalCommand.getInstance().ping();
    }

    /**
     * 固件文件下载
     * @param path
     * @param is
     * @param callback
     */
    public void downloadFile(String path,
                             InputStream is, OnUpdateCallback callback) {
        // The outcome is reported through callback, not through a return value.
        TerminalCommand.getInstance().startUpdateWithName(path, is,
                callback);
    }

    /**
     * 应用升级
     * @param is
     * @param callback
     */
    public void updateApp(InputStream is, OnUpdateCallback callback) {
        // updateK21APPorSys uses this path and then waits for the callback to clear its updating
        // flag.
        TerminalCommand.getInstance().startUpdateDirect(is, callback);
    }

    /**
     * 设置系统时间
     * @param date
     * @return
     * @throws SDKException
     */
    public boolean setSystemTime(String date) throws SDKException {
        // The date string is forwarded as-is; this method does no formatting or checking.
        return TerminalCommand.getInstance().setDateString(date);
    }

    /**
     * 读取系统时间
     * @return
     * @throws SDKException
     */
    public String getSystemTime() throws SDKException {
        return TerminalCommand.getInstance().readString();
    }

    /**
     * 读取K21 基础 K21 信息
     * @return
     */
    private boolean getDeviceInfoTest() {
        boolean result = false;
        // Reconnects the transfer layer at the model baud rate from SerialCommandPort. The result
        // is true only when the port reports ready right after that reconnect.
        Transfer.getInstance().connect(SerialCommandPort.getInstance()
                .getModelBaudRate());
        if (SerialCommandPort.getInstance().isReady()) {
            return true;
        }
        return result;
    }


    /**
     * 获取设备信息
     *
     * @return
     * @throws SDKException
     */
    public DeviceInfo getDeviceInfo() throws SDKException {
        Log.d("TerminalManager.class" ,"getDeviceInfo()-----------------------------");
        return TerminalCommand.getInstance().getDeviceInfo();
    }

    /**
     * 获取设备信息--未登录
     *
     * @return
     * @throws SDKException
     */
    public DeviceInfo getDeviceInfoNotLogin() throws SDKException {
        Log.d("TerminalManager.class" ,"getDeviceInfoNotLogin()-----------------------------");
        // Used during updates to read the firmware version while the chip is in boot mode; this
        // calls the retrying variant of the device-info query.
        return TerminalCommand.getInstance()
                .getDeviceInfoWithRetry();
    }





    /**
     * 获取硬件信息
     * @return
     * @throws SDKException
     */
    public byte[] getHardwareInfo() throws SDKException {
       return TerminalCommand.getInstance().readBlock();
    }


    /**
     * 设置硬件信息
     * @param hardwareInfo
     * @return
     * @throws SDKException
     */
    public boolean setHardwareInfo(byte[] hardwareInfo) throws SDKException {
        // The bytes go to TerminalCommand.verifyPacket, and its boolean result is returned.
        return TerminalCommand.getInstance().verifyPacket(hardwareInfo);
    }


    /**
     * 切换设备内App(B区内的应用软件)
     *
     * @param app
     *            1:切换AppA 0:切换AppB
     * @return
     * @throws SDKException
     */
    public boolean setAutoRunApp(int app) throws SDKException {
        // The int is forwarded without a range check; per the parameter note, 1 and 0 select the
        // two applications.
        return TerminalCommand.getInstance().setFlagInt(app);
    }

    /**
     * 自检
     *
     * @return
     * @throws SDKException
     */
    public boolean setAutoRunCheckself(int flag) throws SDKException {
        return TerminalCommand.getInstance().setBoolValue(flag);
    }

    /**
     * 读取防拆信息
     *
     * @return
     * @throws SDKException
     */
    public byte isSafeMode() throws SDKException {
        // Returns the raw status byte; getSafeMode gives a text form through a separate query.
        return TerminalCommand.getInstance().readSingleStatus();
    }

    /**
     * 获取检查字段
     *
     * @return
     * @throws SDKException
     */
    public String getCheckNumber() throws SDKException {
        return TerminalCommand.getInstance().readCommandHex();
    }

    /**
     * 异常情况下擦除敏感数据（低功耗）
     *
     * @return
     * @throws SDKException
     */
    public void cleanSafe() throws SDKException {
        TerminalCommand.getInstance().resetTerminal();
    }

    /**
     * 更新 K21 固件
     *
     * @param path
     * @return
     */
    private boolean updateK21APPorSys(InputStream path,int i) {// 1. 切换设备,隔离 K21 和主板
        Log.d(TAG,"升级开始:"+System.currentTimeMillis());
        try{
            //设备进入蓝灯模式
            enterIntoUpdateModel();

            try {
                // A version string beginning with "Boot." shows the chip restarted into boot mode.
                // Any other version, or a failed read, ends this attempt with false.
                String bootVersion=TerminalManager.getInstance().getDeviceInfoNotLogin().getFirmwareVersion();
                if(bootVersion.startsWith("Boot.")) {
                    //进行蓝灯工作模式
                } else {
                    Log.e("TerminalManager", "切换失败，没有进入蓝灯模式");
                    if(i==14){
                        exitUpdateModel();
                    }
                    return false;
                }
            } catch (SDKException e) {
                e.printStackTrace();
                Log.e("TerminalManager", "切换失败，没有进入蓝灯模式:");
                if(i==14){
                    exitUpdateModel();
                }
                return false;
            }

        // These flags are reset before the transfer starts, so a value left over from an earlier
        // attempt cannot end the wait early.
        onUpdateK21=true;
            updating=true;
            updateResult=false;
        // 3. 执行更新操作
        updateApp(path, new OnUpdateCallback() {
            @Override
            public void onEndUpdate(boolean result) {
                if(result){
                    exitUpdateModel();
                }

                updateResult=result;
                updating=false;
                Log.d(TAG,"文件传输结果:"+result);
            }

            @Override
            public void onError(String cmd, String errorMsg) {
                // An error counts as a failure and also ends the wait.
                Log.e(TAG, "升级应用出现错误");
                updateResult=false;
                updating = false;
            }

            @Override
            public void onProgress(int percent) {
                Log.d(TAG, "升级进度:" + percent);
            }
        });
        // Polls every 500 ms with no upper limit; the loop ends only when one of the callbacks
        // clears updating.
        while (updating) {
            SystemClock.sleep(500);
            Log.d(TAG, "updating。。。。。。。。。。");
        }
        try {
            // Pauses another 1 s after the transfer ends, before the result is checked.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A failed transfer returns here. On success, exitUpdateModel has already run inside the
        // callback.
        if(!updateResult) {
            if(i==14){
                exitUpdateModel();
            }
            return false;
        }
        //此处需要验证是否可以读取到 k21信息
        updateResult = readK21Info();
        Log.d(TAG,"xx:"+updateResult);
        Log.d(TAG,"升级结束:"+System.currentTimeMillis());
        // The attempt counts as successful only if readK21Info finds the serial link ready after
        // the restart.
        return updateResult;
        } catch (Exception e){
            e.printStackTrace();
            Log.e(TAG,"更新K21发生异常",e);
            if(i==14){
                exitUpdateModel();
            }
            return false;
        }
    }

    /**
     * Restores the normal baud rate, then power-cycles the chip with a separate controller
     * instance: 1 s off, then a 1 s wait after power-on before returning.
     */
    private void resetModel(){
        Transfer.getInstance().setNormalBaudrateModel();
        K21GpioController mGpio = new K21GpioController();
        mGpio.K21PowerOff();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mGpio.K21PowerOn();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Switches the link to 1500000 baud before the power cycle, so the bytes sent right after
     * power-on go out at that rate. After 1 s off, the chip is powered on and "SUDO" is written
     * ten times, 30 ms apart, with write errors ignored. A 3 s wait follows, about 4.3 s in all.
     * The caller checks for boot mode afterwards.
     */
    public void enterIntoUpdateModel(){
        if(mGpio==null) mGpio = new K21GpioController();
        Transfer.getInstance().connect(1500000);//此处需要将波特率切换为1500000
        mGpio.K21PowerOff();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mGpio.K21PowerOn();
        for (int j = 0; j < 10; j++) {
            byte[] write3s = "SUDO".getBytes();
            try {
                Transfer.getInstance().write(write3s);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Pauses 1 s, powers off for 1 s, and waits 2 s after power-on, about 4 s in all, then
     * restores the normal baud rate.
     */
    public void exitUpdateModel(){
        try {//暂停1秒钟
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //退出蓝灯模式，需要进行重启
        mGpio.K21PowerOff();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mGpio.K21PowerOn();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Transfer.getInstance().setNormalBaudrateModel();
    }


    /**
     * Lets other code detect an update in progress: true from the first transfer start until
     * oneStepUpdateK21 returns.
     */
    public boolean isOnUpdateK21(){
        return onUpdateK21;
    }


    /**
     * 一步更新K21应用  一步更新K21系统
     * @param is
     * @return
     */
    public boolean oneStepUpdateK21(InputStream is){
        // A null stream returns false at once, without touching the device.
        if(is ==null) return false;
        byte[] buffer = null;
        try {
            // The whole image is read into memory once, so each attempt gets a fresh stream over
            // the same bytes. If reading fails, buffer stays null; building the stream below then
            // throws, and the catch turns that into a false result.
            buffer=input2byte(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        boolean result=false;
        try {
            // Makes up to 15 attempts with i from 0 to 14 and stops at the first success. Example:
            // if the attempt with i = 2 succeeds, the method returns true after two failed
            // attempts.
            for(int i=0;i<15;i++) {
                if (!updateK21APPorSys(byte2Input(buffer),i)) {
                    Log.i(TAG, "update failed-- times  i:" + i);
                } else {
                    result = true;
                    break;
                }
                result = false;
            }
            Log.d(TAG,"update result:"+result);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Cleared in finally, so isOnUpdateK21 reports false after every outcome.
            onUpdateK21=false;

        }
        return result;
    }

    /**
     * 验证解锁(在线)
     *
     * @param data  需要验证的数据
     * @return 解锁成功指令数据
     */
    public String lockOnline(byte[] data) throws SDKException {
        return TerminalCommand.getInstance().lockOnline(data);
    }


    /**
     * 读取工装标志
     *
     * @return
     * @throws SDKException
     */
    public byte[] getToolingFlag() throws SDKException {
        return TerminalCommand.getInstance().readFixedBlock();
    }

    /**
     * 客户端 App 设置K21 工作模式标志
     * 工作模式：0x01-ICBC 0x02-RCC
     *
     * @return
     * @throws SDKException
     */
    public boolean setAppClientVersion(byte flag) {
        try {
            // Unlike most setters in this class, an SDKException here is logged and turned into
            // false instead of being thrown.
            return TerminalCommand.getInstance().setFlag(flag);
        } catch (SDKException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 客户端 App 获取K21 工作模式标志
     *
     * @return
     * @throws SDKException
     */
    public byte getAppClientVersion() throws SDKException {
        return TerminalCommand.getInstance().readStatusByte();
    }

    /**
     * 透传G1 返回数据
     *
     * @param command
     * @return
     * @throws SDKException
     */
    public byte[] penetrate(byte[] command) throws SDKException {
        // The command bytes pass through unchanged, and the reply bytes are returned as given.
        return TerminalCommand.getInstance().readCommandBlock(command);
    }

    /**
     * 铁电读取
     *
     * @param command
     * @return
     * @throws SDKException
     */
    public String check(String command) throws SDKException {
        return TerminalCommand.getInstance().hexCommand(command);
    }

    /**
     * 数据传输
     *
     * @param data
     * @return
     * @throws SDKException
     */
    public byte[] transmission(byte[] data) throws SDKException {
        return TerminalCommand.getInstance().transmitRaw(data);
    }

    /**
     * 通过启机算法验证解锁
     *
     * @param appid
     * @param terid
     * @param bootState
     * @return
     * @throws SDKException
     * @throws IOException
     */
    public String veriyUnLockForAlg(byte[] appid, byte[] terid, byte bootState)
            throws SDKException, IOException {
        return TerminalCommand.getInstance().verifyUnlockForAlg(appid, terid,
                bootState);
    }


    /**
     * 通过启机算法算法验证解锁
     *
     * @param appid
     * @param terid
     * @return
     * @throws SDKException
     * @throws IOException
     */
    public String veriyUnLock(byte[] appid, byte[] terid)
            throws SDKException, IOException {
        return TerminalCommand.getInstance().exchangeKeyData(appid, terid);
    }

    /**
     * 获取产品SN
     *
     * @return
     * @throws SDKException
     */
    public String getSN() throws SDKException {
        // Reads the field selected by PRODUCT_SN.
        return TerminalCommand.getInstance().sendReadGbkString(PRODUCT_SN);
    }

    /**
     * 客户端 App 获取K21 产品指令
     *
     * @return
     * @throws SDKException
     */
    public String getProductCmd(byte command) throws SDKException {
        return TerminalCommand.getInstance().sendReadGbkString(command);
    }

    /**
     * 客户端 App 设置K21 产品指令
     *
     * @return
     * @throws SDKException
     */
    public boolean setProductCmd(byte command, String data)
            throws SDKException {
        // Writing PRODUCT_SN (0x01) is refused: the method returns false and sends nothing. Other
        // selectors are forwarded with their string.
        if (command == 0x01)
            return false;

        return TerminalCommand.getInstance().writeGbkString(command, data);
    }

    /**
     * 读取防拆信息
     *
     * @return
     * @throws SDKException
     */
    public String getSafeMode() throws SDKException {
        // Maps status bytes 0x00 to 0x03 onto the four named states; for example, 0x02 yields the
        // register-error text. Any other value yields the unknown-state text.
        byte safeMode = (byte) TerminalCommand.getInstance().getSingleByte();
        switch (safeMode) {
            case 0x00:
                return SAFEMODE_NO_SECURITY_ATTACK;// 没有受到安全攻击
            case 0x01:
                return SAFEMODE_HARDWARE_SECURITY_ATTACK;// 硬件安全攻击
            case 0x02:
                return SAFEMODE_SECURITY_REGISTER_ERROR_ATTACK;// 安全寄存器值错误
            case 0x03:
                return SAFEMODE_FILE_CHECK_ATTACK;// 文件检查错误
            default:
                return SAFEMODE_UNKNOWN_STATE;// 未知状态
        }
    }


    /**
     * 查询管控变量 hash 值
     *
     * @return
     * @throws SDKException
     */
    public String getSafeGpioValue() throws SDKException {
        return TerminalCommand.getInstance().getHashHex();
    }

    /**
     * K21 加密
     *
     * @param data
     * @return
     * @throws SDKException
     */
    public byte[] k21Encrypt(byte[] data) throws SDKException {
        return TerminalCommand.getInstance().encryptViaK21(data);
    }

    /**
     * 校验机构证书
     * @param data
     * @return
     * @throws SDKException
     */
    public boolean setAgencyCertificateHashValue(byte[] data) throws SDKException {
        return TerminalCommand.getInstance().verifyCertificate(data);
    }

    /**
     * 读取机构证书hash值
     * @return
     * @throws SDKException
     */
    public CertificateHashResult getAgencyCertificateHashValue() throws SDKException {
        return TerminalCommand.getInstance().getCertificateHash();
    }

    /**
     * 展示主屏  重置外设
     *
     * @return
     * @throws SDKException
     */
    public boolean reset() throws SDKException {
        return TerminalCommand.getInstance().resetDevice();

    }

    /**
     * 测试
     *
     * @return
     * @throws SDKException
     */
    public boolean changeRTS_Test() throws SDKException {
        return TerminalCommand.getInstance().isReady();
    }

    /**
     * 心跳指令-返回数据
     * @param code
     * @param beat 心跳指令
     * @return
     * @throws SDKException
     */
    public Map<String, byte[]> getInfo1(String code, String beat) throws SDKException, IOException {
        return TerminalCommand.getInstance().readDeviceFields(code, beat);
    }

    /**
     * 回声请求--测试
     * @return
     * @throws SDKException
     */
    public byte[] echo1(byte[] echo) throws SDKException {
        return TerminalCommand.getInstance().echoCommand(echo);
    }

    /**
     * 回声请求--测试
     * @return
     * @throws SDKException
     */
    public byte[] echo2(byte echo) throws SDKException {
        return TerminalCommand.getInstance().readEchoData(echo);
    }

    /**
     * 字节数组转成 InputStream
     */
    public static final InputStream byte2Input(byte[] bytes) {
        // ByteArrayInputStream reads directly from the given array; a null array makes the
        // constructor throw NullPointerException.
        ByteArrayInputStream is = new ByteArrayInputStream(bytes);
        return is;
    }

    /**
     * inputStream转成字节数组
     * @param is
     * @return
     * @throws IOException
     */
    public static final byte[] input2byte(InputStream is) throws IOException {
        // Reads in 100-byte chunks until read returns -1 or 0, then returns everything collected;
        // the stream is not closed here. Example: a 250-byte stream takes reads of 100, 100 and 50
        // bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[100];
        int r = 0;
        while ((r = is.read(buffer, 0, 100)) > 0)
            baos.write(buffer, 0, r);
        return baos.toByteArray();
    }

    /**
     * 读取 K21 信息
     * @return
     */
    private boolean readK21Info(){
        boolean result = false;
        // Tries up to 10 times and sleeps 1 s after each failure. A device that never becomes
        // ready therefore costs about 10 s before false is returned.
        for (int j = 0; j < 10; j++) {
            result = getDeviceInfoTest();
            Log.d(TAG, "读取到K21信息:" + result + " j:"+j);
            if(result) {
                Log.d(TAG, "成功读取到k21信息");
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 设置串口波特率
     * @param baudrate
     * @return
     * @throws SDKException
     */
    public boolean setBaudrate(int baudrate) throws SDKException {
        // The value is forwarded as an int to TerminalCommand.setEnabled; the local Transfer
        // connection speed is not changed here.
        return TerminalCommand.getInstance().setEnabled(baudrate);
    }

    /**
     * 指示灯
     * @param color
     * @param operation
     * @return
     * @throws SDKException
     */
    public boolean indicatorLight(byte color,byte operation) throws SDKException {
        // Sends color and operation as a pair; use the INDICATOR_LIGHT constants above.
        return TerminalCommand.getInstance().setParamPair(color,operation);
    }
    /**
     * 蜂鸣器
     * @param model 蜂鸣模式
     * @throws SDKException
     */
    public void beep(int model) throws SDKException {
        // Every listed mode overwrites these defaults, and an unknown mode returns without sending
        // anything. The four values go out as mode, frequency, time and interval. For example,
        // BEEP_MODE_SUCCESS sends 1, 2730, 300, 0 and BEEP_MODE_NORMAL sends 1, 4800, 100, 0.
        int mode = 1;
        int fre = 2730;
        int time = 100;
        int interval = 200;
        switch (model) {
            case BEEP_MODE_NORMAL:
                mode = 1;
                fre=4800;
                interval = 0;
                break;
            case BEEP_MODE_SUCCESS:
                mode = 1;
                fre=2730;
                time = 300;
                interval = 0;
                break;
            case BEEP_MODE_FAILURE:
                mode = 3;
                fre=2730;
                time = 200;
                interval = 200;
                break;
            case BEEP_MODE_INTERVAL:
                mode = 2;
                fre= 2730;
                time = 200;
                interval = 200;
                break;
            case BEEP_MODE_ERROR:
                mode = 1;
                fre = 4000;
                time = 3000;
                interval = 100;
                break;
            default:
                return;
        }
        TerminalCommand.getInstance().setFourValues(mode,fre,time,interval);
    }
    /**
     * 蜂鸣器
     * @param context
     * @param model 蜂鸣模式
     */
    public void beep(Context context,int model)  {
        // Uses the same mode table but plays through the local Beeper at 3000 Hz, unless the mode
        // sets 4000. Beeper takes frequency first, then mode. For example, BEEP_MODE_FAILURE plays
        // 3000 Hz with mode 3, time 200 and interval 200.
        int mode = 1;
        int fre = 3000;
        int time = 100;
        int interval = 0;
        switch (model) {
            case BEEP_MODE_NORMAL:
                mode = 1;
                interval = 0;
                break;
            case BEEP_MODE_SUCCESS:
                mode = 1;
                time = 300;
                interval = 0;
                break;
            case BEEP_MODE_FAILURE:
                mode = 3;
                time = 200;
                interval = 200;
                break;
            case BEEP_MODE_INTERVAL:
                mode = 2;
                fre= 3000;
                time = 200;
                interval = 200;
                break;
            case BEEP_MODE_ERROR:
                mode = 1;
                fre = 4000;
                time = 3000;
                interval = 100;
                break;
            default:
                return;
        }
            Beeper.getInstance().startBeep(context, fre, mode, time, interval);
    }

    /**
     * 蜂鸣器 自定义
     * @param cycles
     * @param pitch
     * @param time
     * @param interval
     * @throws SDKException
     */
    public void beepCustom(int cycles ,int pitch,int time,int interval)throws SDKException{
        // Arguments reach setFourValues in the same positions that beep uses for mode, frequency,
        // time and interval.
        TerminalCommand.getInstance().setFourValues(cycles,pitch,time,interval);
    }

    /**
     * 蜂鸣器 --- 自定义
     * @param context
     * @param cycles    周期
     * @param pitch     频率
     * @param time      间隔
     * @param interval  周期间隔
     */
    public void beepCustom(Context context , int cycles,int pitch, int time, int interval){
        // Beeper takes pitch before cycles, so this order differs from the parameter list.
        Beeper.getInstance().startBeep(context, pitch, cycles, time, interval);
    }

    /**
     * 连续蜂鸣
     * @param time
     */
    public void startBeep(long time){
        // Sends one beep command per 200 ms requested: 1000 ms gives 5 commands, and anything
        // under 200 ms gives none.
        final int count = (int) (time / 200L);
        // A fresh token per call lets a later startBeep, or stopBeep, end this loop.
        final Object token = new Object();
        synchronized (TerminalManager.class) {
            beepToken = token;
            isBeep = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < count; i++ ) {
                    // The shared flag and token are checked before each command, so a cancellation
                    // takes effect before the next command is sent.
                    if (isBeep && beepToken == token) {
                        try {
                            TerminalCommand.getInstance().setFourValues(1, 3000, 100, 100);
                        } catch (SDKException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
                // The flag is cleared when the loop ends, unless a newer beep has started.
                synchronized (TerminalManager.class) {
                    // Only the thread that still owns the token clears the flag, so an older loop
                    // that finishes cannot stop a newer one.
                    if (beepToken == token) isBeep = false;
                }
            }
        }
        ).start();
    }

    /**
     * 连续蜂鸣
     * @param context
     * @param time
     */
    public void startBeep(Context context , long time){
        // The cycle count is time / 200; for example, 600 ms gives 3 cycles at 2730 Hz with time
        // 100 and interval 100. This path does not use isBeep or the token.
        final int count = (int) (time / 200L);
        Log.d("","" + " context " + context + " hz " + 2730 + " count " +count + " time " + 100 + "   interval " + 100);
        Beeper.getInstance().startBeep(context, 2730, count, 100, 100);
    }

    /**
     * 关闭蜂鸣
     */
    public void stopBeep(){
        // Clearing isBeep stops any startBeep thread before its next command, and Beeper is
        // stopped as well, so both beep paths end.
        isBeep = false;
        Beeper.getInstance().stopBeep();
    }

    /**
     * 纽扣电池电压
     * @return
     * @throws SDKException
     */
    public String buttonBatteryVoltage() throws SDKException {
        // Passes 0 to readVoltage; lithiumBatteryVoltage passes 1.
        return TerminalCommand.getInstance().readVoltage(0);
    }

    /**
     * 锂电电压
     * @return
     * @throws SDKException
     */
    public String lithiumBatteryVoltage() throws SDKException {
        return TerminalCommand.getInstance().readVoltage(1);
    }

}
