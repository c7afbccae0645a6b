/*
 * Thin front end over the MifarePlusCommand singleton: block reads and writes go through
 * operateBlock with a read or write code, value changes go through operateData with an increase or
 * reduce code, and the other card calls pass straight through. searchCard starts a polling thread
 * that calls checkCard about every 100 ms until a response code of 0x00, an SDKException or its
 * deadline, and reports SUCCESS, FAILED or OVERTIME through SearchCardCallback. The thread and the
 * driver share isSearching and innerSearchThread. endSearch clears both, which stops the running
 * thread and lets the next searchCard start a new one.
 */
package com.evretec.smartposapi.card.rf;

import com.evretec.command.mifare.MifarePlusCommand;
import com.evretec.exception.SDKException;

public class MifarePlusDriver {

    /**
     * Read by the search thread on every pass; once false the loop exits at its next check, and
     * only endSearch sets it false.
     */
    private volatile boolean isSearching = false;
    /**
     * Used as the data argument of every readBlock call; the constructor fills it with 0x00, 0x01.
     */
    private final byte[] doubleZero = new byte[2];
    /**
     * 提供给外界的接口对象
     */
    private static MifarePlusDriver self;
    /**
     * While non-null, searchCard starts no new thread. Each thread compares this field with
     * itself, so a thread that endSearch or a later search has replaced stops polling and drops
     * its result.
     */
    private volatile MifarePlusSearchThread innerSearchThread;
    /**
     * 加密
     */
    public static final byte OPREATE_EYCRYPT_CIPHERTEXT = 0x01;//密钥类型 密文
    public static final byte OPREATE_EYCRYPT_PLAINTEXT = 0x00;//密钥类型 明文
    /**
     * 融合命令操作类型
     */
    private final static byte OPERATE_DATA_INCREASE = 0x00;//加值
    private final static byte OPERATE_DATA_REDUCE = 0x01;//减值
    /**
     * 寻卡数类型
     */
    public final static byte AUTH_TYPE_FIRST = 0x01;//首次认证
    public final static byte AUTH_TYPE_FOLLOWING = 0x00;//后续认证
    public final static byte PROTO_ISO14443_3 = 0x00;// 寻14443-3卡
    public final static byte PROTO_ISO14443_4 = 0x01;// 寻14443-4卡
    /**
     * 融合命令返回状态码
     */
    public final static byte RESP_CODE_SUCCESS = 0x00;//成功
    public final static byte RESP_CODE_FAILED = 0x01;//失败
    /**
     * 融合命令块操作类型
     */
    public final static byte OPERATE_BLOCK_READ = 0x00;//读块
    public final static byte OPERATE_BLOCK_WRITE = 0x01;//写块
    /**
     * 认证类型
     */
    public final static byte SECURITY_LEVEL_0 = 0x00;//不需要认证，数据已加密
    public final static byte SECURITY_LEVEL_1 = 0x01;//不需要认证，数据未加密
    public final static byte SECURITY_LEVEL_2 = 0x02;//认证之后可读，未认证不可读
    public final static byte SECURITY_LEVEL_3 = 0x03;//认证之后可读/不可写；未认证不可读也不可写
    /**
     * 融合读块操作，需要MAC响应
     */
    public final static byte NEED_MAC_RESP_NO = 0x00;//不需要MAC响应
    public final static byte NEED_MAC_RESP_YES = 0x01;//需要MAC响应
    /**
     * 融合写块操作，需要MAC命令
     */
    public final static byte NEED_MAC_COMMAND_NO = 0x00;//不需要MAC命令
    public final static byte NEED_MAC_COMMAND_YES = 0x01;//需要MAC命令
    /**
     * 卡类型
     */
    public final static byte CARD_TYPE_X_2K = 0x00;
    public final static byte CARD_TYPE_X_4K = 0x01;
    public final static byte CARD_TYPE_S_2K = 0x02;
    public final static byte CARD_TYPE_S_4K = 0x04;
    /**
     * 结果
     */
    public final static int SUCCESS = 0;//成功
    public final static int FAILED = -1;//失败
    public final static int OVERTIME = 1;//超时

    /**
     * 构造函数
     */
    private MifarePlusDriver() {
        doubleZero[0] = 0x00;
        doubleZero[1] = 0x01;
    }

    /**
     * The null check is repeated inside the class lock so that two threads racing past the first
     * check still create only one driver.
     */
    public static MifarePlusDriver getInstance() {
        if (self == null) {
            synchronized (MifarePlusDriver.class) {
                if (self == null) {
                    self = new MifarePlusDriver();
                }
            }
        }
        return self;
    }

    /**
     * 读块
     */
    public MifarePlusCommInfo readBlock(byte authType, byte block, byte needRspMAC, byte[] key,
                                        byte keyType) throws SDKException {
        // A read reuses the shared two-byte doubleZero array as its data. The caller's needRspMAC
        // goes into the same needMAC slot that writeBlock fills with needCmdMAC.
        return operateBlock(OPERATE_BLOCK_READ, authType, block, needRspMAC, key,
                keyType, doubleZero);
    }

    /**
     * 写块
     */
    public MifarePlusCommInfo writeBlock(byte authType, byte block, byte needCmdMAC,
                                 byte[] key, byte keyType, byte[] data) throws SDKException {
        return operateBlock(OPERATE_BLOCK_WRITE, authType, block, needCmdMAC, key, keyType,
                data);
    }

    /**
     * 加值
     */
    public byte increaseData(byte authType, byte[] key, byte[] data)
            throws SDKException {
        // operateData differs only in the operation code: 0x00 here and 0x01 in reduceData.
        return operateData(OPERATE_DATA_INCREASE, authType, key, data);
    }

    /**
     * 减值
     */
    public byte reduceData(byte authType, byte[] key, byte[] data) throws SDKException {
        return operateData(OPERATE_DATA_REDUCE, authType, key, data);
    }

    /**
     * 开始寻卡
     */
    public synchronized void searchCard(SearchCardCallback listener,
                                        long time) {
        // If a thread is still set, the call does nothing and its listener and timeout are
        // dropped. time is a timeout in milliseconds that the thread adds to the current time.
        if (innerSearchThread == null) {
            isSearching = true;
            innerSearchThread = new MifarePlusSearchThread(listener, time);
            innerSearchThread.start();
        }
    }

    /**
     * 结束寻卡
     */
    public void endSearch() {
        // A thread asleep in its 100 ms pause sees these cleared values on its next loop check and
        // exits without a callback.
        isSearching = false;
        innerSearchThread = null;
    }

    /**
     * 激活卡片
     */
    public MifarePlusCommInfo activeCard() throws SDKException {
        return MifarePlusCommand.getInstance().activate();
    }

    /**
     * 获取卡状态
     */
    public MifarePlusCommInfo getCardState() throws SDKException {
        return MifarePlusCommand.getInstance().getCardState();
    }

    /**
     * 写密钥
     */
    public byte writeKey(byte sector, byte[] keyA, byte[] keyB)
            throws SDKException {
        return MifarePlusCommand.getInstance().writeKey(sector, keyA, keyB);
    }

    /**
     * 完成写秘钥
     */
    public byte finishWriteKey(byte sector) throws SDKException {
        return MifarePlusCommand.getInstance().finishWriteKey(sector);
    }

    /**
     * 认证
     */
    public MifarePlusCommInfo authMifarePlus(byte authType, byte level,
                                       byte keyType, byte[] pskID, byte[] data, byte[] ks, byte[] kt) throws SDKException {
        return MifarePlusCommand.getInstance().authenticate(authType, level, keyType, pskID,
                data, ks, kt);
    }

    /**
     * 初始化卡
     */
    public byte init() throws SDKException {
        return MifarePlusCommand.getInstance().init();
    }

    /**
     * 卡下电
     */
    public byte powerOff() throws SDKException {
        return MifarePlusCommand.getInstance().powerOff();
    }

    /**
     * 检测卡片,应答码 0x00 表示有卡
     */
    private MifarePlusCommInfo checkCard() throws SDKException {
        // Only the search thread calls this, and a response code of 0x00 is what ends a search
        // with SUCCESS.
        return MifarePlusCommand.getInstance().checkCard();
    }

    /**
     * 两个融合命令
     */
    private MifarePlusCommInfo operateBlock(byte operType, byte authType,
                                            byte block, byte needMAC, byte[] key, byte keyType, byte[] data)
            throws SDKException {
        return MifarePlusCommand.getInstance().operateBlock(operType, authType, block,
                needMAC, key, keyType, data);
    }

    private byte operateData(byte operType, byte authType, byte[] key, byte[] data)
            throws SDKException {
        return MifarePlusCommand.getInstance().operateData(operType, authType, key, data);
    }

    /**
     * Mifare Plus 寻卡线程，超时后结束寻卡
     */
    private class MifarePlusSearchThread extends Thread {
        private SearchCardCallback callback;
        private long timeout;
        private long deadline;

        public MifarePlusSearchThread(SearchCardCallback callback, long timeout) {
            this.callback = callback;
            this.timeout = timeout;
            // The deadline is fixed when the thread is built. For example, a timeout of 5000 ms
            // created at time 1000 gives a deadline of 6000.
            deadline = System.currentTimeMillis() + timeout;
        }

        public void run() {
            MifarePlusCommInfo info = new MifarePlusCommInfo();
            // Preset to 0xff so that an OVERTIME or FAILED report made before any poll has
            // succeeded never carries the success code.
            info.setRespCode((byte) 0xff);
            while (isSearching && innerSearchThread == this) {
                // span turns positive only after the deadline. With a deadline of 6000 and a
                // current time of 6100, span is 100, so the search ends with OVERTIME.
                long span = System.currentTimeMillis() - deadline;
                if (span > 0) {
                    endSearch();
                    if (callback != null)
                        callback.onSearchResult(OVERTIME, info);
                    break;
                }
                try {
                    info = MifarePlusDriver.this.checkCard();
                    // checkCard can block, and endSearch or a new search may have run meanwhile;
                    // the result is then dropped with no callback.
                    if (innerSearchThread != this)
                        break;
                    // endSearch runs before the callback. The loop still sleeps once more and then
                    // exits, because isSearching is now false.
                    if (info.getRespCode() == 0x00) {
                        endSearch();
                        if (callback != null)
                            callback.onSearchResult(SUCCESS, info);
                    }
                } catch (SDKException e) {
                    e.printStackTrace();
                    endSearch();
                    if (callback != null)
                        callback.onSearchResult(FAILED, info);
                }

                try {
                    // The pause also runs after a success or a failure, before the loop condition
                    // ends the thread.
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Mifare Plus 看卡回调
     */
    public interface SearchCardCallback {
        /**
         * Called on the search thread, never on the caller's thread. iRet is SUCCESS, FAILED or
         * OVERTIME.
         */
        void onSearchResult(int iRet, MifarePlusCommInfo cardinfo);
    }
}
