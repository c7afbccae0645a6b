/*
 * Wraps the native EMV level-2 kernel (EmvApi) as one process-wide singleton. It loads AIDs and CA
 * public keys, runs a card transaction either on a background thread or on the caller's thread,
 * and passes the kernel's questions on to the application. The kernel calls back, on the thread
 * running the flow, into one of two inner EmvCallback adapters. The async adapter posts each
 * question to the main looper and polls volatile step flags, with a 60-second Timer setting
 * isTimeout; the sync adapter forwards straight to the caller's SyncEmvCallback. getInstance must
 * run first, because it creates the EmvApi, the main-thread Handler and the init flag that the
 * other methods rely on. Once setDukptParam has run, kernel reads of tags 9F6B and 57 come back
 * DUKPT-encrypted, and enableVi218Mode installs a separate set of card, PIN and DES hooks.
 */
package com.welbera.smartposapi.emv2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evretec.aidl.pinservice.OperationPinListener;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.gmalgorithm.Dukpt;
import com.evretec.smartposapi.icc.Icc;
import com.evretec.smartposapi.magcard.CardInfo;
import com.evretec.smartposapi.magcard.Magcard;
import com.evretec.smartposapi.ped.Ped;
import com.evretec.utils.ByteUtil;
import evretec.middleware.util.HexDump;
import com.evretec.utils.StringUtil;
import com.welbera.keypos.Util.Util;
import com.welbera.middleware.emvl2lib.EmvAid;
import com.welbera.middleware.emvl2lib.EmvApi;
import com.welbera.middleware.emvl2lib.EmvCallback;
import com.welbera.middleware.emvl2lib.EmvCallbackGetPinResult;
import com.welbera.middleware.emvl2lib.EmvCapk;
import com.welbera.middleware.emvl2lib.EmvRiskManageResult;
import com.welbera.middleware.emvl2lib.EmvStartProcessParam;
import com.welbera.middleware.emvl2lib.Vi218ModeCallBack;
import com.welbera.middleware.emvl2lib.EmvTermConfig;
import com.evretec.smartposapi.emv.emvflow.EMVL2;
import com.evretec.smartposapi.emv.emvl2.ICCardLog;
import evretec.middleware.emvl2lib.emvl2convert.AidParamConvert;
import evretec.middleware.emvl2lib.emvl2convert.CapkConvert;
import evretec.middleware.tlv.Tlv;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * emv 二代<br>
 *
 */
public class EmvL2 {
    /**
     * Lazily created single instance. Every caller shares it, and with it the callbacks, step
     * flags and processParam below, so starting a second flow replaces the first flow's callbacks.
     */
    private static EmvL2 self;
    /**
     * Overwritten on every getInstance call, even after the singleton exists; the Vi218 getPin
     * hook takes its application context from here.
     */
    private static Context mContext;
    private static String mPackageName;
    /**
     * Created once in getInstance with a NativeEmvDriverCallback; every kernel operation in this
     * class goes through this object.
     */
    private static EmvApi mEmvApi;
    /**
     * Set to true only when getInstance creates the singleton. The methods that check it return
     * ERROR_UNINITIALIZED (-33), return null, or report -33 to the callback while it is false.
     */
    private static boolean init;
    /**
     * Bound to the main looper. The async adapter posts application callbacks through it, so
     * application code runs on the UI thread while the kernel thread waits for the answer.
     */
    private static Handler mHandler;
    private final int ERROR_UNINITIALIZED = -33;
    /**
     * Background thread of the current async flow. A non-null value when a new flow starts makes
     * startProcess call restProcess on the kernel before the new flow begins.
     */
    private EmvProcessThread mProcessThread = null;
    private SyncEmvCallback mSyncEmvCallback = null;
    private AsyncEmvCallback mAsyncEmvCallback = null;

    /**
     * Adapters handed to EmvApi.setCallback; a new one is created for each started flow, and it
     * reads whichever application callback is stored in the fields above.
     */
    private InserAsyncEmvCallback mInserAsyncEmvCallback = null;
    private InserSyncEmvCallback mInserSyncEmvCallback = null;
    /**
     * Parameters of the most recent start call, stored here so the private startProcess can read
     * them on whichever thread runs it.
     */
    private EmvStartProcessParam processParam = null;
    /**
     * SYNC_TYPE_SYNC and SYNC_TYPE_ASYNC tell the private startProcess which application callback
     * receives results, and whether the online step is handled inside the flow.
     */
    private final int SYNC_TYPE_SYNC = 1;
    private final int SYNC_TYPE_ASYNC = 2;
    private EmvL2() {
        // Caches the Ped instance that the Vi218 DES hooks use through the ped field.
        ped = Ped.getInstance();
    }
    /**
     * Records the context and package name on every call, but only the first call builds the
     * instance, the main-thread Handler and the EmvApi, inside a class-level lock with a second
     * null check.
     */
    public static EmvL2 getInstance(Context context, String packageName) {
        mContext = context;
        mPackageName = packageName;
        if (self == null) {
            synchronized (EmvL2.class) {
                if (self == null) {
                    self = new EmvL2();
                    init = true;
                    Looper mainLooper = mContext.getMainLooper();
                    mHandler = new Handler(mainLooper);
                    // The EmvApi is tied to NativeEmvDriverCallback at construction; setCallback
                    // later installs the per-flow EmvCallback adapter on top.
                    mEmvApi = new EmvApi(new NativeEmvDriverCallback());
                }
            }
        }
        return self;
    }
    public EmvApi getEmvApi() {
        return mEmvApi;
    }
    /**
     * 初始化内核,载入终端参数<br>
     */
    public int init() {
        // init is already true once an instance exists, so the -33 branch applies only while the
        // flag is still false.
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        // Initialises the kernel with no explicit parameter buffer (null, length 0); the kernel's
        // own return code is passed straight back.
        return mEmvApi.init(null, 0);
    }
    /**
     * 设置终端参数,init后生效<br>
     */
    public void setTermConfig(EmvTermConfig config) {
        // Forwarded without an init check. Per its Javadoc, the configuration takes effect when
        // init runs.
        mEmvApi.setTermConfig(config);
    }
    /** PIN输入时使用的卡号 */
    public String getPanOfPinPad() {
        // mPan is written by startPinInput as a hex string of tag 5A, and by issuerReference and
        // the sync panConfirm as new String(bytes), so its format depends on which path set it
        // last.
        return mPan;
    }
    public void clearPanOfPinPad() {
        mPan = null;
    }
    /**
     * 读取接触式IC卡日志<br>
     * logKind: 2 交易日志, 3 圈存日志
     */
    public void startGetIccLogProcess(int logType, final int logKind, AsyncEmvCallback callback) {
        // Installs a fresh async adapter so that any kernel questions raised while reading the log
        // reach this callback.
        mAsyncEmvCallback = callback;
        mInserAsyncEmvCallback = new InserAsyncEmvCallback();
        getEmvApi().setCallback(mInserAsyncEmvCallback);
        new Thread() {
            @Override
            public void run() {
                // Runs on a new plain thread, so processResult is called on that thread and not on
                // the main looper.
                mAsyncEmvCallback.processResult(mEmvApi.startGetIccLog(logKind));
            }
        }.start();
    }
    public int getIccLogNumber(int logType) {
        // Counts entries by reading indexes from 0 upward until readIccLog returns null; for
        // example, entries at 0, 1 and 2 with null at 3 give 3.
        int num = 0;
        while (mEmvApi.readIccLog(logType, num) != null) {
            num++;
        }
        return num;
    }
    public byte[] getIccLogWithIndex(int logType, int index) {
        // Returns the raw log record, or null when the index has no entry.
        return mEmvApi.readIccLog(logType, index);
    }
    public ICCardLog getICCardMedelWithIndex(int logType, int index) {
        byte[] log = getIccLogWithIndex(logType, index);
        // Parses the raw record through EMVL2.parseLog; a missing entry gives null instead of a
        // parse attempt.
        return log == null ? null : EMVL2.getInstance().parseLog(log);
    }
    /**
     * 查询电子现金余额,type为通道类型<br>
     */
    public void startQueryECBalanceProcess(byte type, SyncEmvCallback callback) {
        // Builds a start parameter holding only the channel type and PROC_EC_BALANCE, then runs it
        // through the sync startProcess on the caller's thread.
        EmvStartProcessParam param = new EmvStartProcessParam();
        param.mChannelType = type;
        param.mProcType = EmvStartProcessParam.PROC_EC_BALANCE;
        startProcess(param, callback);
    }
    public long getECBalance(boolean second) {
        // Reads the balance the kernel holds after the balance flow; the flag selects between the
        // first and second balance the kernel keeps.
        return mEmvApi.getECBalance(second);
    }
    public byte[] getCurrencyCode(boolean second) {
        return mEmvApi.getCurrencyCode(second);
    }
    /**
     * 获取Tag值<br>
     */
    public byte[] getTLVData(byte[] tlv) {
        // Same as getTag with output 1, so values come from the kernel, and tags 9F6B and 57 are
        // encrypted once DUKPT parameters are set.
        Log.d("EmvL2", "getTLVData(byte[] tlv)");
        if (tlv != null) {
            Log.d("EmvL2", "tlv:" + StringUtil.byte2HexStr(tlv));
        }
        if (!init) {
            return null;
        }

        return getTag(tlv, 1);
    }
    /***
     * 执行Emv复位操作
     */
    public void resetProcess() {
        Log.d("EmvL2", "resetProcess");
        if (mEmvApi != null) {
            // Uses EmvApi.restProcess to reset the kernel flow; it is skipped only when no EmvApi
            // exists yet.
            mEmvApi.restProcess();
        }
    }
    /**
     * 获取的Tag数据<br>
     * output为0时从IC卡读取,否则从内核读取;设置DUKPT参数后9F6B和57会加密返回<br>
     */
    public byte[] getTag(byte[] tlv, int output) {
        // Only the tag numbers found in tlv are used. An uninitialised instance or a null tlv
        // gives null before any kernel call.
        if (tlv != null) {
            Log.d("EmvL2", "tag:" + StringUtil.byte2HexStr(tlv) + "  type:"
                    + output);
        }
        byte[] result = null;
        if (!init) {
            return null;
        }
        if (tlv == null) {
            return null;
        }
        // Tlv.getAllTag extracts the list of tags to fetch; each tag is then read on its own or in
        // one batch, depending on the branch.
        List<Integer> allTag = Tlv.getAllTag(tlv);
        if (output == 0) {
            // Card branch: each tag is read from the card and the results are appended in input
            // order; a tag the card lacks adds whatever getDataFromIcc returns for it.
            for (int i = 0; i < allTag.size(); i++) {
                result = ByteUtil.append(result,
                        mEmvApi.getDataFromIcc(allTag.get(i)));
            }
        } else {
            // Secure branch, active after setDukptParam. Each tag is fetched separately so that
            // 9F6B and 57 can be replaced by encrypted TLVs before they are appended.
            if (mSecFlag) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Only tags[0] is filled on each pass, so every getKernelData call asks for one
                // tag and returns that tag's full TLV.
                int[] tags = new int[2];
                for (int i = 0; i < allTag.size(); i++) {
                    tags[0] = allTag.get(i);
                    byte[] data = null;
                    data = mEmvApi.getKernelData(tags, 1024);
                    // Tag 9F6B has a two-byte tag, so its length byte is data[2]. Example: a
                    // 22-byte TLV with length 19 gives 22 % 8 = 6, pad 2, length byte 21, and 44
                    // hex chars plus "FFFF" makes 48 chars, or 24 bytes.
                    if (tags[0] == 0x9F6B) {
                        // Only TLVs longer than 8 bytes are encrypted; shorter ones fall through
                        // and are written in clear.
                        if (data != null && data.length > 8) {
                            if (data.length % 8 != 0) {
                                int pad = 8 - data.length % 8;
                                // Raises the value length by the pad count so the TLV header still
                                // matches the value after FF bytes are appended to reach a
                                // multiple of 8.
                                data[2] += pad;
                            }
                            String strData = HexDump.toHexString(data, 0, data.length);
                            // data.length has not changed since the length byte was adjusted, so
                            // this test and no8Count give the same pad as above.
                            if (data.length % 8 != 0) {
                                // 补FF
                                int no8Count = 8 - data.length % 8;
                                // Twenty F characters cover the largest pad of 7 bytes (14 hex
                                // chars); substring cuts them to exactly two chars per pad byte.
                                String pad = "FFFFFFFFFFFFFFFFFFFF";
                                pad = pad.substring(0, no8Count * 2);
                                strData += pad;
                            }
                            Log.d("EmvL2", "getTag: encrypt data length=" + strData.length());
                            Dukpt.EncryptDataResult encryptDataResult = null;
                            try {
                                // Encrypts the padded hex string with the key ID, encryption type,
                                // algorithm mode and IV stored by setDukptParam.
                                encryptDataResult = Dukpt.getInstance().encryptData(mDukptId,
                                        mDukptEncryptType, mDUkptAlgorithmModel, strData, mCBCInitVec);

                            } catch (SDKException e) {
                                e.printStackTrace();
                            } catch (PINPADException e) {
                                e.printStackTrace();
                            }
                            // If encryption throws or returns no ciphertext, continue skips the
                            // write, so this tag is left out of the result entirely.
                            if (encryptDataResult == null || encryptDataResult.getCiphertext() == null) {
                                continue;
                            }
                            // The new length is ciphertext hex chars / 2. With the 48-char example
                            // that is 24, written as hex "18" after the tag.
                            byte tagLen = (byte) (encryptDataResult.getCiphertext().length() / 2);
                            data = StringUtil.hexStr2Bytes("9F6B" + Integer.toHexString(tagLen)
                                    + encryptDataResult.getCiphertext());
                        }
                    } else if (tags[0] == 0x57) {
                        // Tag 57 has a one-byte tag, so its length byte is data[1]. Example: a
                        // 21-byte TLV with length 19 gives pad 3, length 22, and 42 + 6 = 48 hex
                        // chars before encryption.
                        if (data != null && data.length > 8) {
                            if (data.length % 8 != 0) {
                                int pad = 8 - data.length % 8;
                                data[1] += pad;
                            }
                            String strData = HexDump.toHexString(data, 0, data.length);
                            if (data.length % 8 != 0) {
                                // 补FF
                                int no8Count = 8 - data.length % 8;
                                String pad = "FFFFFFFFFFFFFFFFFFFF";
                                pad = pad.substring(0, no8Count * 2);
                                strData += pad;
                            }
                            Log.d("EmvL2", "getTag: encrypt data length=" + strData.length());
                            Dukpt.EncryptDataResult encryptDataResult = null;
                            try {
                                encryptDataResult = Dukpt.getInstance().encryptData(mDukptId, mDukptEncryptType,
                                        mDUkptAlgorithmModel, strData, mCBCInitVec);

                            } catch (SDKException e) {
                                e.printStackTrace();
                            } catch (PINPADException e) {
                                e.printStackTrace();
                            }
                            // As with 9F6B, a failed encryption drops tag 57 from the output
                            // rather than returning it in clear.
                            if (encryptDataResult == null || encryptDataResult.getCiphertext() == null) {
                                continue;
                            }
                            byte tagLen = (byte) (encryptDataResult.getCiphertext().length() / 2);
                            data = StringUtil.hexStr2Bytes("57" + Integer.toHexString(tagLen)
                                    + encryptDataResult.getCiphertext());
                        }
                    }
                    // Tags the kernel does not return (null) are skipped; the rest are
                    // concatenated in the order they were requested.
                    if (data != null) {
                        try {
                            outputStream.write(data);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                result = outputStream.toByteArray();
            } else {
                // Plain branch: all tags go to the kernel in one call, which returns their TLVs
                // together, up to a 1024-byte buffer.
                int[] tags = new int[allTag.size()];
                for (int i = 0; i < allTag.size(); i++) {
                    tags[i] = allTag.get(i);
                }

                result = mEmvApi.getKernelData(tags, 1024);
            }
        }
        return result;
    }
    /**
     * 设置Tag对应的Value<br>
     */
    public int setTLV(int tag, byte[] value) {
        // Passes the tag and value straight to the kernel and returns its result code; the log
        // prints only the value length, not its contents.
        Log.d("EmvL2", "setTLV(int tag, byte[] value)");
        if (value != null) {
            Log.d("EmvL2", "tag:" + tag + "  value length:" + value.length);
        }
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        return mEmvApi.setKernelData(tag, value);
    }
    /**
     * 获取终端中保存的公钥个数<br>
     */
    public int getCapksNum() {
        // No init check here; the count comes straight from the kernel.
        return mEmvApi.getCapksNum();
    }

    /**
     * 获取终端中保存的IC卡应用列表个数<br>
     *
     * @param appType 应用类型
     * @return 应用列表的长度
     */
    public int getAidsNum(int appType) {
        return mEmvApi.getAidsNum(appType);
    }

    /**
     * 启动PIN输入,确认后将PIN数据设置到内核<br>
     */
    public void startPinInput(Context context, int type, Bundle bundle,
                              final OperationPinListener listener) throws SDKException {
        // Wraps the caller's listener so the PIN data can be handed to the kernel before the
        // caller is told the entry finished.
        OperationPinListener pinListener = new OperationPinListener() {
            @Override
            public void onCancel() {
                listener.onCancel();
            }

            @Override
            public void onConfirm(byte[] data, boolean isAuto) {
                // Stores the PIN data in the kernel with setCoreData(1, data) and passes null on
                // to the caller, so the caller never receives the PIN bytes.
                mEmvApi.setCoreData(1, data);
                listener.onConfirm(null, isAuto);
            }

            @Override
            public void onError(int error) {
                listener.onError(error);
            }

            @Override
            public void onInput(int padNumber, int num) {
                listener.onInput(padNumber, num);
            }
        };
        // bundle must not be null. When it has no "pan", the card number is read from kernel tag
        // 5A and also saved as mPan for getPanOfPinPad.
        if (StringUtil.isEmpty(bundle.getString("pan"))) {
            // 未传入卡号时从内核读取5A
            byte[] panData = mEmvApi.getKernelData(new int[]{0x5A}, 1024);
            if (panData != null) {
                // panData is the 5A TLV: byte 1 is the value length and the value starts at byte
                // 2. Example: 5A 08 followed by 8 bytes gives a 16-character hex PAN.
                byte[] pan = new byte[panData[1]];
                System.arraycopy(panData, 2, pan, 0, panData[1]);
                mPan = StringUtil.byte2HexStr(pan);
                Log.d("EmvL2", "card number length = " + mPan.length());
                bundle.putString("pan", mPan);
            }
        }
        // Starts PIN entry on the PIN pad with the (possibly completed) bundle; results arrive
        // through the wrapping listener above.
        Ped.getInstance().startPinInput(context, type, bundle, pinListener);
    }

    /**
     * 启动emv交易流程<br>
     */
    public void startProcess(EmvStartProcessParam processParam,
                             AsyncEmvCallback callback) {
        Log.d("EmvL2", "startProcess async");
        // Before the singleton is initialised, a non-null callback gets -33. With a null callback
        // the code falls through and reaches the exception below.
        if (!init && callback != null) {
            callback.processResult(ERROR_UNINITIALIZED);
            return;
        }
        mAsyncEmvCallback = callback;
        mInserAsyncEmvCallback = new InserAsyncEmvCallback();
        // The adapter is installed before the null check, so a null callback still replaces the
        // previous adapter before the exception is thrown.
        getEmvApi().setCallback(mInserAsyncEmvCallback);
        if (callback == null) {
            throw new RuntimeException(" SLEmvCallback 回调不能为空");
        }
        // A previous flow is reset in the kernel before the new one starts; the old thread object
        // is dropped, not joined.
        if (mProcessThread != null) {
            mEmvApi.restProcess();
            mProcessThread = null;
        }
        this.processParam = processParam;
        // Copied from processParam so that confirmEC can fall back on it when the user does not
        // answer.
        this.mIsSupportEC = processParam.mIsSupportEC;
        // The flow runs on EmvProcessThread, so this method returns at once and results arrive
        // through the async callback.
        mProcessThread = new EmvProcessThread();
        mProcessThread.start();
    }

    /**
     * 启动emv 二代交易流程<br>
     */
    public void startProcess(EmvStartProcessParam processParam,
                             SyncEmvCallback callback) {
        // Same checks and reset as the async variant, but it installs the sync adapter, which
        // forwards kernel questions directly to the caller.
        Log.d("EmvL2", "startProcess sync");
        if (!init && callback != null) {
            callback.processResult(ERROR_UNINITIALIZED);
            return;
        }
        mSyncEmvCallback = callback;
        mInserSyncEmvCallback = new InserSyncEmvCallback();
        getEmvApi().setCallback(mInserSyncEmvCallback);
        if (callback == null) {
            throw new RuntimeException(" SLEmvCallback 回调不能为空");
        }
        if (mProcessThread != null) {
            mEmvApi.restProcess();
            mProcessThread = null;
        }
        this.processParam = processParam;
        this.mIsSupportEC = processParam.mIsSupportEC;
        // Runs the flow on the caller's thread; this call returns only after the kernel finishes
        // and processResult has been called.
        startProcess(SYNC_TYPE_SYNC);
    }

    /**
     * 两次授权 <br>
     * result为内核联机处理的返回值<br>
     */
    public TwiceAuthorResult twiceAuthorization(String authResp, String tlv) {
        Log.d("EmvL2",
                "twiceAuthorization(String respCode, String tlv)   respCode:"
                        + authResp + "  tlv:" + tlv);
        if (!init) {
            return null;
        }
        // An empty response code returns status "FF" with empty TLV and never reaches the kernel,
        // so the result code keeps its default.
        if (authResp == null || authResp.length() == 0) {
            return new TwiceAuthorResult("FF", "");
        }
        String tcString = null;
        byte[] tcByte = new byte[0];
        if (tlv != null) {
            tcByte = StringUtil.hexStr2Bytes(tlv);
        }
        // The response code is sent as its character bytes (for example "00" becomes 0x30 0x30),
        // and the TLV string is hex-decoded; with no TLV an empty array is sent.
        int mOnlineResult = getEmvApi().onlineProcess(authResp.getBytes(),
                tcByte);
        // Status is "00" only when the kernel's online processing returns 0; any other code gives
        // "FF", and the raw code is also kept through setResult.
        if (mOnlineResult == 0) {
            tcString = "00";
        } else {
            tcString = "FF";
        }
        TwiceAuthorResult twiceAuthorResult = new TwiceAuthorResult();
        twiceAuthorResult.setStatus(tcString);
        twiceAuthorResult.setTlv("");
        twiceAuthorResult.setResult(mOnlineResult);
        return twiceAuthorResult;
    }

    /**
     * 设置日志调试级别<br>
     */
    public void setDebugFlag(byte debugFlag) {
        // Ignored until the singleton is initialised.
        if (init) {
            mEmvApi.setDebugFlag(debugFlag);
        }
    }
    /**
     * 设置DUKPT参数,设置后读取9F6B,57等安全数据时会加密返回<br>
     * dukptId: DUKPT密钥ID<br>
     * dukptEncryptType: 加密类型<br>
     * algorithmModel: 算法模式<br>
     * icv: 初始化向量,算法模式是CBC使用<br>
     */
    public void setDukptParam(byte dukptId, byte dukptEncryptType,
                              byte algorithmModel, byte[] icv) {
        // Turns on encryption of 9F6B and 57 for every later getTag call through the kernel;
        // nothing in this class sets mSecFlag back to false.
        mSecFlag = true;
        this.mDukptId = dukptId;
        this.mDukptEncryptType = dukptEncryptType;
        this.mDUkptAlgorithmModel = algorithmModel;
        this.mCBCInitVec = icv;
    }
    /**
     * 启用Vi218模式回调<br>
     */
    public void enableVi218Mode() {
        // Registers the hooks the kernel calls in Vi218 mode: magnetic stripe read, PIN entry,
        // encryption mode lookup, and DES ECB and CBC through the PIN pad.
        mEmvApi.set218ModeCallback(new Vi218ModeCallBack() {
            public CardInfo readMC() {
                CardInfo cardInfo = null;
                try {
                    // Reads the tracks without encryption; an SDKException leaves cardInfo null,
                    // and null is what the kernel receives.
                    cardInfo = Magcard.getInstance().readUnEncryptTrack();
                } catch (SDKException e) {
                    e.printStackTrace();
                }
                return cardInfo;
            }
            public byte[] getPin(byte inputType, byte[] dispMsg) {
                // Builds the PIN-pad request: online PIN, 4 to 10 digits, 60-second timeout, fixed
                // key layout, and a prompt string.
                Bundle bundle = new Bundle();
                bundle.putBoolean("isOnline", true);
                // The card number shown on the pad comes from the kernel's dispMsg bytes,
                // converted by Util.BytesToString.
                bundle.putString("pan", Util.BytesToString(dispMsg));
                bundle.putString("promptString", "Please input the password");
                int[] pinLimit = {4, 5, 6, 7, 8, 9, 10};
                bundle.putIntArray("pinLimit", pinLimit);
                // The algorithm mode depends only on whether inputType equals 1; any other value
                // gets the second constant.
                bundle.putInt("pinAlgMode",
                        inputType == 1 ? -123 : 8);
                bundle.putInt("desType", 1);
                bundle.putInt("keysType", 0);
                bundle.putInt("timeout", 60);
                bundle.putBoolean("randomKeyNum", false);
                try {
                    // PIN entry runs with the application context and type 3, and the listener
                    // below stores its outcome in the shared pinblock field.
                    Ped.getInstance().startPinInput(mContext.getApplicationContext(), 3, bundle,
                            new OperationPinListener() {
                                @Override
                                public void onError(int error) {
                                    // On error and on cancel, the PIN block becomes a single zero
                                    // byte, which is how the kernel sees a failed entry.
                                    pinblock = new byte[]{0};
                                }
                                @Override
                                public void onInput(int padNumber, int num) {
                                }

                                @Override
                                public void onConfirm(byte[] data, boolean isAuto) {
                                    pinblock = data;
                                }

                                @Override
                                public void onCancel() {
                                    pinblock = new byte[]{0};

                                }
                            });
                } catch (SDKException e) {
                    e.printStackTrace();
                }
                // Returns the shared pinblock field, which the listener writes with the confirmed
                // PIN data or the single zero byte.
                return pinblock;

            }

            // The mode bytes are read as a string. "TRACK" and "DATA" each select a settings file
            // on external storage whose first line is parsed as the integer mode; a missing file,
            // an empty first line, a non-numeric line or any other mode gives 0.
            public int getEncryptionMode(byte[] mode) {
                int dentryMode = 0;
                String modStr = new String(mode);
                if ("TRACK".equals(modStr)) {
                    File trackInfo = new File("/mnt/sdcard/trackInfo.txt");
                    if (!trackInfo.exists()) {
                        return dentryMode;
                    }
                    try {
                        InputStream instream = new FileInputStream(trackInfo);
                        InputStreamReader inputreader = new InputStreamReader(instream);
                        BufferedReader buffreader = new BufferedReader(inputreader);
                        String line = buffreader.readLine();
                        if (line != null) {
                            try {
                                dentryMode = Integer.parseInt(line);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // Closing the underlying stream ends the reader chain; an IOException
                        // while reading is logged, and the mode keeps whatever value was parsed.
                        instream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else if ("DATA".equals(modStr)) {
                    File trackInfo = new File("/mnt/sdcard/emvInfo.txt");
                    if (!trackInfo.exists()) {
                        return dentryMode;
                    }
                    try {
                        InputStream instream = new FileInputStream(trackInfo);
                        InputStreamReader inputreader = new InputStreamReader(instream);
                        BufferedReader buffreader = new BufferedReader(inputreader);
                        String line = buffreader.readLine();
                        if (line != null) {
                            try {
                                dentryMode = Integer.parseInt(line);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        instream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return dentryMode;
            }
            // Four mode strings are mapped to desEncByWKey argument sets: TRACK and DATA differ in
            // the first argument, and the _E and _D suffixes differ in the third. Any other mode,
            // or an SDK or PIN-pad exception, returns null.
            public byte[] Crypt_DESECB(byte[] mode, byte[] data) {
                String modStr = new String(mode);
                Log.i("Crypt_DESECB", "data length=" + (data == null ? 0 : data.length));
                byte[] result = null;
                try {
                    if ("TRACK_E".equals(modStr)) {

                        result = ped.desEncByWKey((byte) 2, (byte) 1, (byte) 2, (byte) 1, data, null);
                    } else if ("TRACK_D".equals(modStr)) {
                        result = ped.desEncByWKey((byte) 2, (byte) 1, (byte) 4, (byte) 1, data, null);
                    } else if ("DATA_E".equals(modStr)) {
                        result = ped.desEncByWKey((byte) 4, (byte) 1, (byte) 2, (byte) 1, data, null);
                    } else if ("DATA_D".equals(modStr)) {
                        result = ped.desEncByWKey((byte) 4, (byte) 1, (byte) 4, (byte) 1, data, null);
                    }
                } catch (SDKException e) {
                    e.printStackTrace();

                } catch (PINPADException e) {
                    e.printStackTrace();
                }

                Log.i("Crypt_DESECB", "result length=" + (result == null ? 0 : result.length));
                return result;
            }

            // Uses the same four mode strings as the ECB hook, but also reads the second line of
            // the matching settings file and passes it, converted by Util.StringToBytes, as the
            // last desEncByWKey argument, which the ECB hook leaves null.
            public byte[] Crypt_DESCBC(byte[] mode, byte[] data) {
                String modStr = new String(mode);

                byte[] result = null;
                String keyValue = null;
                File file = null;
                // TRACK_E and TRACK_D read the track settings file; DATA_E and DATA_D read the EMV
                // settings file. Any other mode reads no file and gets no result below.
                if ("TRACK_E".equals(modStr) || "TRACK_D".equals(modStr)) {
                    file = new File("/mnt/sdcard/trackInfo.txt");

                } else if ("DATA_E".equals(modStr) || "DATA_D".equals(modStr)) {
                    file = new File("/mnt/sdcard/emvInfo.txt");
                }
                if (file != null && file.exists()) {
                    try {
                        InputStream instream = new FileInputStream(file);
                        InputStreamReader inputreader = new InputStreamReader(
                                instream);
                        BufferedReader buffreader = new BufferedReader(inputreader);
                        String line = "";
                        int lineCount = 1;
                        // 分行读取,第二行为初始向量
                        while ((line = buffreader.readLine()) != null) {
                            if (lineCount == 2) {
                                keyValue = line;
                            }
                            lineCount++;
                        }
                        instream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    if ("TRACK_E".equals(modStr)) {

                        // TRACK and DATA again differ in the first argument, and E and D in the
                        // third; the values here differ from those of the ECB hook.
                        result = ped.desEncByWKey((byte) 2, (byte) 1, (byte) 1, (byte) 1, data, Util.StringToBytes(keyValue));
                    } else if ("TRACK_D".equals(modStr)) {
                        result = ped.desEncByWKey((byte) 2, (byte) 1, (byte) 3, (byte) 1, data, Util.StringToBytes(keyValue));
                    } else if ("DATA_E".equals(modStr)) {
                        result = ped.desEncByWKey((byte) 4, (byte) 1, (byte) 1, (byte) 1, data, Util.StringToBytes(keyValue));
                    } else if ("DATA_D".equals(modStr)) {
                        result = ped.desEncByWKey((byte) 4, (byte) 1, (byte) 3, (byte) 1, data, Util.StringToBytes(keyValue));
                    }
                } catch (SDKException e) {
                    e.printStackTrace();

                } catch (PINPADException e) {
                    e.printStackTrace();
                }
                return result;
            }
        });
    }

    /**
     * 获取明文9F6B数据<br>
     * 获取失败时返回"FF"<br>
     */
    public byte[] getClear9F6B() {
        // Reads 9F6B straight from the kernel whatever mSecFlag is, so the value is never
        // encrypted here; only tags[0] is set.
        int[] tags = new int[2];
        tags[0] = 0x9F6B;
        byte[] result = mEmvApi.getKernelData(tags, 1024);
        // A missing value becomes the one byte 0xFF, so callers never get null from this method.
        if (result == null) {
            result = new byte[]{(byte) 0xFF};
        }
        return result;
    }
    /**
     * 执行IC命令<br>
     */
    public byte[] doCommand(byte[] inputData) {
        // Passes a raw command to the kernel and returns its response unchanged, with no init
        // check.
        return mEmvApi.doCommand(inputData);
    }
    /**
     * 添加一个AID<br>
     */
    public int addAid(EmvAid aidParam) {
        Log.d("EmvL2", "addAid(EmvAid aid)");
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        // -2 marks a null argument, kept apart from the kernel's own codes and from -33.
        if (aidParam == null) {
            return -2;
        }
        return getEmvApi().addAid(aidParam);

    }
    /**
     * 批量添加AID<br>
     */
    public int addAids(EmvAid[] aidParams) {
        Log.d("EmvL2", "addAids(EmvAid[] aids)");
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        if (aidParams == null) {
            return -2;
        }
        // Stops at the first AID the kernel rejects and returns that code; later AIDs are not
        // added. An empty array returns -1, since no add runs. Example: codes 0, 5, 0 give 5, and
        // the third AID is skipped.
        int result = -1;
        for (int i = 0; i < aidParams.length; i++) {
            result = getEmvApi().addAid(aidParams[i]);
            if (result != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * 添加AID(字符串格式)<br>
     */
    public int addAids(String[] aidStrs) {
        Log.d("EmvL2", "addAids(String[] aids)");
        if (aidStrs != null) {
            Log.d("EmvL2", "aids.length:" + aidStrs.length + "  aids:"
                    + Arrays.toString(aidStrs));
        }
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        if (aidStrs == null) {
            return -2;
        }
        int result = -1;
        for (int i = 0; i < aidStrs.length; i++) {
            // Each string is converted with AidParamConvert before being added, so a string the
            // converter cannot handle affects only that entry's add result.
            AidParamConvert aidParam = new AidParamConvert(aidStrs[i]);
            EmvAid aid = aidParam.getData();
            result = getEmvApi().addAid(aid);
            if (result != 0) {
                break;
            }
        }
        return result;
    }
    /**
     * 删除终端中的所有应用列表<br>
     */
    public int clearAids() {
        Log.d("EmvL2", "clearAids()");
        if (!init) {
            return ERROR_UNINITIALIZED;
        } else {
            // Clears every stored AID in the kernel and returns the kernel's code.
            return mEmvApi.clearAids();
        }
    }
    /**
     * 添加CApK<br>
     */
    public int addCapk(EmvCapk capk) {
        Log.d("EmvL2", "addCapk(EmvCapk capk)");
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        if (capk == null) {
            return -2;
        }
        // Adds one key and returns the kernel's result code.
        return getEmvApi().addCapk(capk);
    }

    /**
     * 添加CAPK<br>
     */
    public int addCapks(EmvCapk[] caPubKeys) {
        Log.d("EmvL2", "addCapks(EmvCapk[] capks)");
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        if (caPubKeys == null) {
            return -2;
        }
        // Same stop-at-first-failure rule as addAids: an empty array returns -1, and a rejected
        // key stops the loop with its code.
        int result = -1;
        for (int i = 0; i < caPubKeys.length; i++) {
            result = getEmvApi().addCapk(caPubKeys[i]);
            if (result != 0) {
                break;
            }
        }
        return result;
    }
    /**
     * 添加CApk(字符串格式)<br>
     */
    public int addCapks(String[] caPubKeyStrs) {
        Log.d("EmvL2", "addCapks(String[] capks)");
        if (caPubKeyStrs != null) {
            Log.d("EmvL2", "capks.length:" + caPubKeyStrs.length + "  aids:"
                    + Arrays.toString(caPubKeyStrs));
        }
        if (!init) {
            return ERROR_UNINITIALIZED;
        }
        if (caPubKeyStrs == null) {
            return -2;
        }
        int result = -1;
        for (int i = 0; i < caPubKeyStrs.length; i++) {
            // Each string is trimmed before CapkConvert parses it, so leading or trailing
            // whitespace does not reach the parser.
            CapkConvert capkParam = new CapkConvert(caPubKeyStrs[i].trim());

            EmvCapk capk = capkParam.getCapk();
            // A string that does not convert is skipped without an add, and result keeps the
            // previous code. Example: a valid key then an unconvertible one returns 0; an
            // unconvertible first entry leaves -1 and stops the loop.
            if (capk != null) {
                Log.d("EmvL2", "EmvCapk :" + capk.toString());
                result = getEmvApi().addCapk(capk);
            }
            if (result != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * 删除终端中所有的CA公钥<br>
     */
    public int clearCapks() {
        Log.d("EmvL2", "clearCapks()");
        if (!init) {
            return ERROR_UNINITIALIZED;
        } else {
            // Clears every stored CA public key in the kernel.
            return mEmvApi.clearCapk();
        }
    }
    private void startProcess(int syncType) {
        // Locks on this instance, so two flows entering here one after the other run in turn
        // rather than together.
        synchronized (this) {
            // 接触式通道需先给IC卡上电
            if (processParam.mChannelType == 1) {
                int iccPowerOnResult = -1;
                try {
                    if (Icc.getInstance().init((byte) 4) == null) {
                        iccPowerOnResult = -2;
                    } else {
                        iccPowerOnResult = 0;
                    }
                } catch (SDKException e) {
                    e.printStackTrace();
                }
                // Any failed power-up reports the fixed code -7788 to the callback that matches
                // syncType and returns without starting the kernel.
                if (iccPowerOnResult != 0) {
                    if (syncType == SYNC_TYPE_ASYNC) {
                        if (mAsyncEmvCallback != null) {
                            mAsyncEmvCallback.processResult(-7788);
                        }
                    } else if (syncType == SYNC_TYPE_SYNC) {
                        if (mSyncEmvCallback != null) {
                            mSyncEmvCallback.processResult(-7788);
                        }
                    }
                    return;
                }
            }
            // Blocks while the kernel runs; during this call it invokes the installed EmvCallback
            // adapter on this same thread.
            int result = mEmvApi.startProcess(processParam);
            Log.i("", "startProcess ret =" + result);
            // In async mode the kernel's return value is passed on as is, and any online step is
            // left to the caller through twiceAuthorization.
            if (syncType == SYNC_TYPE_ASYNC) {
                if (mAsyncEmvCallback != null) {
                    mAsyncEmvCallback.processResult(result);
                }
            } else if (syncType == SYNC_TYPE_SYNC) {
                if (mSyncEmvCallback != null) {
                    // 3: 需要联机处理
                    if (result == 3) {
                        EmvOnlineResult onlineResult = mSyncEmvCallback.onOnlineProc();
                        int onlineRet = onlineResult.getResultCode();
                        Log.d("EmvL2", "mSyncEmvCallback--intput onlineResult.getResultCode():"
                                + onlineRet);
                        // A host result code of 0 becomes "00" and anything else becomes "FF"; the
                        // string's character bytes and the caller's field 55 data go to
                        // onlineProcess.
                        String mOnlineResult = onlineRet == 0 ? "00"
                                : "FF";
                        onlineRet = getEmvApi().onlineProcess(mOnlineResult.getBytes(),
                                onlineResult.getField55());
                        // The online processing result, not the earlier 3, is what the sync caller
                        // receives.
                        mSyncEmvCallback.processResult(onlineRet);
                    } else {
                        mSyncEmvCallback.processResult(result);
                    }
                }
            }
        }
    }

    /**
     * Each step flag is paired with a selection value. The handler, running on the main thread,
     * writes the value and then sets the volatile flag, and the waiting kernel thread polls that
     * flag.
     */
    private volatile boolean stepPanConfirm = false;
    private int panConfirmSelect = -1;
    private volatile boolean stepGetPin = false;
    private int getPinTag = -1;
    private byte[] getPinResult = null;
    private int aidSelect = -1;
    private volatile boolean stepAidSelect = false;
    /**
     * Results of terminal risk management: amount defaults to 0 and the blacklist indicator to -1
     * when no answer arrives.
     */
    private long termRiskManagerAmount = 0;
    private int termRiskManagerInBlack = -1;
    private volatile boolean stepTermRiskManager = false;
    private int issuerReferenceSelect = -1;
    private volatile boolean stepIssuerReference = false;
    private int accountTypeSelect = -1;
    private volatile boolean stepAccountType = false;
    private int certConfirmSelect = -1;
    private volatile boolean stepCertConfirm = false;
    private int lcdMsgSelect = -1;
    private volatile boolean stepLcdMsg = false;
    private int confirmSelect = -1;
    private volatile boolean stepConfirmEC = false;
    /**
     * Copied from the start parameters; confirmEC returns 0 if it is true and 1 if it is false
     * when the user gives no answer.
     */
    private boolean mIsSupportEC;
    /**
     * Set by EmvTimerTask when the armed timer fires, and cleared each time setTimeoutTask arms a
     * new one; the async wait loops stop on it.
     */
    private volatile boolean isTimeout = false;
    private EmvTimerTask timeoutTask = null;

    private Timer timer = null;
    /**
     * Cancels any earlier timer and task so that only one timeout is pending, clears isTimeout,
     * then schedules a new task time seconds later; 60 gives 60000 ms.
     */
    private void setTimeoutTask(int time) {
        isTimeout = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        timer = new Timer();
        timeoutTask = new EmvTimerTask();
        timer.schedule(timeoutTask, time * 1000);
    }

    /**
     * DUKPT key ID, encryption type, algorithm mode and CBC IV, stored by setDukptParam and read
     * only by the encrypted branch of getTag.
     */
    private byte mDukptId;
    private byte mDukptEncryptType;
    private byte mDUkptAlgorithmModel;
    private byte[] mCBCInitVec;
    /**
     * Card number of the current flow, read through getPanOfPinPad and cleared by
     * clearPanOfPinPad.
     */
    private String mPan = null;
    /** 是否加密9F6B,57数据 **/
    private boolean mSecFlag = false;
    private Ped ped;
    /**
     * Written by the Vi218 PIN listener and returned by that hook's getPin.
     */
    private byte[] pinblock;
    /**
     * 内部回调函数,用于回调到适配层<br>
     */
    private class InserAsyncEmvCallback implements EmvCallback {

        @Override
        public int panConfirm(final byte[] pan) {
            Log.d("EmvL2", "panConfirm pan length=" + (pan == null ? 0 : pan.length));
            int result = -1;
            stepPanConfirm = false;
            panConfirmSelect = -1;
            if (mAsyncEmvCallback != null) {
                // The timer is armed before the post so the 60 seconds include the time the main
                // thread takes to show the question.
                setTimeoutTask(60);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mAsyncEmvCallback.panConfirm(pan, new PanConfirmHandler() {

                            @Override
                            public void onPanConfirm(int select) {
                                panConfirmSelect = select;
                                // The handler stops the timer, then sets stepPanConfirm last;
                                // because the flag is volatile, the kernel thread that sees it
                                // true also sees panConfirmSelect.
                                timer.cancel();
                                timer = null;
                                stepPanConfirm = true;
                            }
                        });
                    }
                });
                // The loop ends on the answer or on the timeout, checking about ten times a
                // second, so an answer is noticed within roughly 100 ms.
                while (!isTimeout) {
                    if (stepPanConfirm) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            result = panConfirmSelect;
            return result;
        }

        @Override
        public EmvCallbackGetPinResult getPin(final int getPinType,
                                              final int offlinePinRetryCount) {
            // No timeout is armed for PIN entry, so the kernel thread waits until onGetPin is
            // called; with no async callback it returns tag -1 and null PIN data at once.
            Log.d("EmvL2", "getPin type =" + getPinType);
            stepGetPin = false;
            getPinTag = -1;
            getPinResult = null;
            if (mAsyncEmvCallback != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAsyncEmvCallback.getPin(getPinType, offlinePinRetryCount,
                                new GetPinHandler() {

                                    @Override
                                    public void onGetPin(int tag, byte[] pinData) {
                                        getPinTag = tag;
                                        getPinResult = pinData;
                                        // The flag is set after the tag and PIN data, so the
                                        // polling thread sees both once it sees the flag.
                                        stepGetPin = true;
                                    }
                                });
                    }
                });
                while (!stepGetPin) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            EmvCallbackGetPinResult result = new EmvCallbackGetPinResult(
                    getPinTag, getPinResult);
            return result;
        }

        @Override
        public int aidSelect(final String[] aids) {
            Log.d("EmvL2", "aidSelect");
            // Returns -1 when nothing is chosen within 60 seconds; otherwise it returns the index
            // the application passed to onAidSelect.
            aidSelect = -1;
            stepAidSelect = false;
            if (mAsyncEmvCallback != null) {
                setTimeoutTask(60);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAsyncEmvCallback.aidSelect(aids, new AidSelectHandler() {
                            @Override
                            public void onAidSelect(int select) {
                                Log.d("EmvL2", "onAidSelect--select index:"
                                        + select);
                                // Cancelling the timer here keeps a late timeout from ending the
                                // next question's wait, since isTimeout is shared by all
                                // questions.
                                timer.cancel();
                                timer = null;
                                aidSelect = select;
                                stepAidSelect = true;
                            }
                        });
                    }
                });
                while (!isTimeout) {
                    if (stepAidSelect) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return aidSelect;
        }

        @Override
        public EmvRiskManageResult termRiskManage(final byte[] pan,
                                                  final int panSn) {
            Log.d("EmvL2", "termRiskManage panSn =" + panSn);
            // Defaults of amount 0 and indicator -1 go back to the kernel if no answer arrives
            // within the timeout.
            termRiskManagerAmount = 0;
            termRiskManagerInBlack = -1;
            stepTermRiskManager = false;
            if (mAsyncEmvCallback != null) {
                setTimeoutTask(60);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAsyncEmvCallback.termRiskManager(pan, panSn,
                                new TermRiskManageHandler() {
                                    @Override
                                    public void onTermRiskManager(long amount,
                                                                  int inBlack) {
                                        timer.cancel();
                                        timer = null;
                                        termRiskManagerAmount = amount;
                                        termRiskManagerInBlack = inBlack;
                                        stepTermRiskManager = true;
                                    }
                                });
                    }
                });
                while (!isTimeout) {
                    if (stepTermRiskManager) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            EmvRiskManageResult result = new EmvRiskManageResult(
                    termRiskManagerAmount, termRiskManagerInBlack);
            return result;
        }

        @Override
        public int issuerReference(final byte[] referParam) {
            Log.d("EmvL2", "issuerReference");
            stepIssuerReference = false;
            issuerReferenceSelect = -1;
            if (mAsyncEmvCallback != null) {
                // Stores the referral data as a string in mPan so getPanOfPinPad can return it
                // during the referral step.
                mPan = new String(referParam);
                setTimeoutTask(60);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAsyncEmvCallback.issuerReference(referParam,
                                new IssuerReferenceHandler() {
                                    @Override
                                    public void onIssuerReference(int select) {
                                        issuerReferenceSelect = select;
                                        timer.cancel();
                                        timer = null;
                                        stepIssuerReference = true;
                                    }
                                });
                    }
                });
                while (!isTimeout) {
                    if (stepIssuerReference) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Returns -1 on timeout or when there is no async callback; otherwise it returns the
            // application's selection.
            return issuerReferenceSelect;
        }

        @Override
        public int accountTypeSelect() {
            // Same wait pattern with a 60-second limit; the default -1 goes back when no account
            // type is chosen.
            Log.d("EmvL2", "accountTypeSelect");
            stepAccountType = false;
            accountTypeSelect = -1;
            if (mAsyncEmvCallback != null) {
                setTimeoutTask(60);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mAsyncEmvCallback
                                .accountTypeSelect(new AccountTypeSelectHandler() {
                                    @Override
                                    public void onAccountType(int select) {
                                        accountTypeSelect = select;
                                        timer.cancel();
                                        timer = null;
                                        stepAccountType = true;
                                    }
                                });
                    }
                });
                while (!isTimeout) {
                    if (stepAccountType) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return accountTypeSelect;
        }

        @Override
        public int certConfirm(final byte[] type, final byte[] number) {
            // The certificate type and number from the kernel are passed to the application
            // unchanged; -1 means no confirmation arrived.
            Log.d("EmvL2", "certConfirm");
            stepCertConfirm = false;
            certConfirmSelect = -1;
            if (mAsyncEmvCallback != null) {
                setTimeoutTask(60);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mAsyncEmvCallback.certConfirm(type, number,
                                new CertConfirmHandler() {

                                    @Override
                                    public void onCertConfirm(int select) {
                                        certConfirmSelect = select;
                                        timer.cancel();
                                        timer = null;
                                        stepCertConfirm = true;
                                    }
                                });
                    }
                });
                while (!isTimeout) {
                    if (stepCertConfirm) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return certConfirmSelect;
        }

        @Override
        public int lcdMsg(final byte[] title, final byte[] msg,
                          final boolean isLargeContent, final int timeout) {
            // The kernel's timeout argument is only passed on to the application; the wait here
            // always uses the fixed 60-second timer.
            Log.d("EmvL2", "lcdMsg");
            lcdMsgSelect = -1;
            stepLcdMsg = false;
            if (mAsyncEmvCallback != null) {
                setTimeoutTask(60);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mAsyncEmvCallback.lcdMsg(title, msg, isLargeContent,
                                timeout, new LcdMsgHandler() {

                                    @Override
                                    public void onLcdMsg(int select) {
                                        lcdMsgSelect = select;
                                        timer.cancel();
                                        timer = null;
                                        stepLcdMsg = true;
                                    }
                                });
                    }
                });
                while (!isTimeout) {
                    if (stepLcdMsg) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return lcdMsgSelect;
        }

        @Override
        public int confirmEC() {
            // Unlike the other questions, a missing answer does not give -1; the fallback below
            // depends on the flow's EC support flag.
            Log.d("EmvL2", "confirmEC ");
            stepConfirmEC = false;
            confirmSelect = -1;
            if (mAsyncEmvCallback != null) {
                setTimeoutTask(60);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mAsyncEmvCallback.confirmEC(new ConfirmEcHandler() {

                            @Override
                            public void onConfirmEc(int select) {
                                confirmSelect = select;
                                timer.cancel();
                                timer = null;
                                stepConfirmEC = true;
                            }
                        });
                    }
                });
                while (!isTimeout) {
                    if (stepConfirmEC) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // An explicit answer always wins; otherwise 0 is returned when mIsSupportEC is true
            // and 1 when it is false.
            if (stepConfirmEC) {
                return confirmSelect;
            }
            if (mIsSupportEC) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int deleteOfflineFailRec(byte[] arg0) {
            // Always answers 0 to the kernel without asking the application.
            return 0;
        }

    }

    /**
     * Sync adapter: every kernel question is forwarded directly, on the thread running the flow,
     * to the caller's SyncEmvCallback, whose return value goes straight back to the kernel with no
     * timeout.
     */
    private class InserSyncEmvCallback implements EmvCallback {

        @Override
        public int panConfirm(byte[] pan) {
            // Keeps the card number as a string in mPan before asking the caller, so
            // getPanOfPinPad can return it during the flow.
            mPan = new String(pan);
            return mSyncEmvCallback.panCofirm(pan);
        }

        @Override
        public EmvCallbackGetPinResult getPin(int type,
                                              int offlinePinRetryCount) {
            // The caller's EmvCallbackGetPinResult is handed back to the kernel unchanged.
            return mSyncEmvCallback.getPin(type, offlinePinRetryCount);
        }

        @Override
        public int aidSelect(String[] aids) {
            return mSyncEmvCallback.aidSelect(aids);
        }

        @Override
        public EmvRiskManageResult termRiskManage(byte[] pan, int panSn) {
            // The caller supplies the amount and blacklist result directly; no defaults are filled
            // in.
            return mSyncEmvCallback.termRiskManager(pan, panSn);
        }

        @Override
        public int issuerReference(byte[] data) {
            return mSyncEmvCallback.issuerReference(data);
        }

        @Override
        public int accountTypeSelect() {
            return mSyncEmvCallback.accountTypeSelect();
        }

        @Override
        public int certConfirm(byte[] type, byte[] number) {
            return mSyncEmvCallback.certConfirm(type, number);
        }

        @Override
        public int lcdMsg(byte[] title, byte[] msg, boolean isLargeContent,
                          int timeout) {
            return mSyncEmvCallback.lcdMsg(title, msg, isLargeContent, timeout);
        }

        @Override
        public int confirmEC() {
            return mSyncEmvCallback.confirmEC();
        }

        @Override
        public int deleteOfflineFailRec(byte[] arg0) {
            // Always answers 0 to the kernel without asking the caller.
            return 0;
        }

    }

    /**
     * Thread for an async flow; it runs the shared private startProcess in async mode so the
     * kernel blocks this thread and not the caller's.
     */
    private class EmvProcessThread extends Thread {
        @Override
        public void run() {
            // A Thread created without a Runnable does nothing in super.run, so the flow starts
            // only with the next call.
            super.run();
            startProcess(SYNC_TYPE_ASYNC);
        }
    }

    /**
     * Fires once when the delay set by setTimeoutTask runs out; it only raises isTimeout, and each
     * wait loop then returns its default answer.
     */
    private class EmvTimerTask extends TimerTask {
        @Override
        public void run() {
            isTimeout = true;
        }

    }

    /**
     * The application answers the PAN confirmation by calling onPanConfirm; on the async path that
     * call stops the timeout and releases the waiting kernel thread.
     */
    public interface PanConfirmHandler {
        public void onPanConfirm(int select);
    }

    /**
     * The application returns its PIN result code and PIN data through onGetPin; the async getPin
     * waits for this call with no time limit.
     */
    public interface GetPinHandler {
        public void onGetPin(int resultCode, byte[] pin);
    }

    /**
     * The application reports the index it chose from the AID list passed to aidSelect.
     */
    public interface AidSelectHandler {
        public void onAidSelect(int aidIndex);
    }

    /**
     * The application returns the amount and the blacklist indicator that become the kernel's
     * EmvRiskManageResult.
     */
    public interface TermRiskManageHandler {
        public void onTermRiskManager(long randAmount, int ynbkValid);
    }

    /**
     * The application reports its choice for the issuer referral; the value goes back to the
     * kernel unchanged.
     */
    public interface IssuerReferenceHandler {
        public void onIssuerReference(int select);
    }

    /**
     * The application reports the selected account type, which the async adapter returns to the
     * kernel.
     */
    public interface AccountTypeSelectHandler {
        public void onAccountType(int select);
    }

    /**
     * The application reports whether the certificate shown to it was confirmed.
     */
    public interface CertConfirmHandler {
        public void onCertConfirm(int select);
    }

    /**
     * The application reports its response to the displayed message.
     */
    public interface LcdMsgHandler {
        public void onLcdMsg(int select);
    }

    /**
     * The application reports its electronic cash choice; without this call confirmEC falls back
     * on mIsSupportEC.
     */
    public interface ConfirmEcHandler {
        public void onConfirmEc(int select);
    }

    public interface ConfirmTransTypeHandler {
        public void onConfirmTransType(int transType);
    }

}
