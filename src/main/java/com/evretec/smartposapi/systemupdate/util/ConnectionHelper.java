/*
 * Exchanges length-prefixed messages with a server over a TCP socket. A caller first runs connect,
 * which opens the socket and stores its wrapped streams in the shared input and output fields.
 * send then writes a two-byte length followed by the message, and receive reads one reply framed
 * the same way. Once receive has read, it closes the connection, so a new connect is needed before
 * the next exchange.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

import com.evretec.utils.log4j.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP报文收发工具类
 **/
public class ConnectionHelper {


    /* socket */
    private Socket socket;
    /* 日志 */
    private final Logger logger = Logger.getLogger(ConnectionHelper.class);

    /* IP地址 */
    private String ip;
    /* 端口 */
    private int port;
    /* 超时 */
    private int timeout;
    /* 输入流 */
    private DataInputStream input;
    /* 输出流 */
    private DataOutputStream output;
    /* 上下文 */
    private Context context;

    /**
     * Only stores the settings; no socket opens until connect. The timeout, in milliseconds,
     * limits both the connect attempt and each later blocking read.
     */
    public ConnectionHelper(String ip, int port, int timeout, Context context) {
        this.ip = ip;
        this.port = port;
        this.timeout = timeout;
        this.context = context;
    }

    /**
     * 关闭连接
     **/
    public boolean close() {
        // Each stream and the socket is closed and then set to null, so a second call does
        // nothing. Afterwards send returns false and receive returns null. Any exception is logged
        // and makes the result false.
        try {
            if (input != null) {
                input.close();
                input = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            return true;
        } catch (Exception e) {
            logger.error("Socket关闭异常", e);
        }
        return false;
    }

    /**
     * 连接服务平台
     *
     * @return 是否连接成功
     * @throws Exception 连接发生异常
     */
    public synchronized boolean connect() throws Exception {
        InetSocketAddress dest;
        try {
            dest = new InetSocketAddress(ip, port);
            logger.info("服务平台ip地址：" + ip + "，端口：" + port);
            socket = new Socket();
            // With this read timeout, receive fails with an exception instead of blocking forever
            // when the server stays silent.
            socket.setSoTimeout(timeout);
            socket.connect(dest, timeout);
            if (socket != null && socket.isConnected()) {

                input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

                return true;
            } else {
                close();
                logger.error("连接服务平台失败");
                return false;
            }
        } catch (Exception e) {
            // The socket is released before rethrowing. The original exception appears only in the
            // log; the caller gets a new plain Exception.
            close();
            logger.error("连接服务平台发生异常",e);
            throw new Exception();
        }
    }
    /**
     * 接收
     *
     * @return 接收到的报文，失败时返回null
     */
    public byte[] receive() {
        if (input == null) {
            return null;
        }
        byte[] seqData = null;
        try {
            // The frame starts with a two-byte length. readFully blocks until both bytes arrive,
            // or throws at end of stream.
            byte[] lens = new byte[2];
            input.readFully(lens);
            logger.info("总报文长度：" + DataConverter.bytesToHexString(lens));
            short len = BytesUtil.getShort(lens);
            logger.info("预计接收的有效报文长度：" + len);
            // The length is a short, so any value with its top bit set decodes as negative and is
            // rejected. Accepted payloads are therefore at most 32767 bytes.
            if (len < 0) {
                logger.error("报文长度无效：" + len);
                return null;
            }
            seqData = new byte[len];
            // Lengths of 1024 or more are read through a 1024-byte buffer and copied into seqData.
            // Each read asks only for the bytes still missing; for example, len 2500 gives reads
            // of up to 1024, 1024 and 452.
            if (len >= 1024) {
                byte[] bytes = new byte[1024];
                int count;
                int receiveNum = 0;
                while (receiveNum < len && (count = input.read(bytes, 0, Math.min(bytes.length, len - receiveNum))) != -1) {
                    if (count > len - receiveNum) {
                        count = len - receiveNum;
                    }
                    System.arraycopy(bytes, 0, seqData, receiveNum, count);
                    receiveNum = receiveNum + count;
                }
            } else {
                int count = 0, n;
                // Shorter payloads are read straight into seqData. The loop is needed because one
                // read may return fewer bytes than asked.
                while (count < len && (n = input.read(seqData, count, len - count)) != -1) {
                    count += n;
                }
                logger.info(count);
            }

            logger.info("实际接收的报文长度：" + seqData.length + "实际接收的报文内容：" + BytesUtil.bcdToString(seqData));

        } catch (Exception e) {
            logger.error("Socket接受报文异常", e);
            return null;
        } finally {
            // Runs on success and on failure alike, so each connection serves only one reply.
            close();
        }
        return seqData;
    }

    /**
     * @param seq     发送的报文
     * @param seqName 消息名称
     * @return 是否发送成功
     */
    public boolean send(byte[] seq, String seqName) throws Exception {
        if (output == null) {
            return false;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The prefix holds seq.length, written by BytesUtil.shortToBytes, matching what
            // receive expects. For example, a 300-byte message goes out as 302 bytes.
            out.write(BytesUtil.shortToBytes(seq.length));
            out.write(seq);
            byte[] outseq = out.toByteArray();
            out.close();

            output.write(outseq);
            output.flush();

            logger.info("【" + seqName + "】 发送长度" + (outseq.length - 2) + "  内容：" + DataConverter.bytesToHexString(outseq));
            return true;
        } catch (Exception e) {
            close();
            logger.error("Socket发送请求异常", e);
            throw new Exception();
        }
    }

    public boolean send(byte[] seq, String seqName, File file) throws Exception {
        if (output == null) {
            return false;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Only seq's length goes into the prefix. The whole file is read into memory and
            // appended after seq without its own length. The logged length counts both.
            out.write(BytesUtil.shortToBytes(seq.length));
            out.write(seq);
            FileInputStream fin = new FileInputStream(file);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] rbs = new byte[1024];
            int len;
            while ((len = fin.read(rbs)) != -1) {
                bout.write(rbs, 0, len);
            }
            fin.close();
            bout.close();

            out.write(bout.toByteArray());
            byte[] outSeq = out.toByteArray();
            out.close();

            output.write(outSeq);
            output.flush();

            logger.info("【" + seqName + "】 发送长度" + (outSeq.length - 2) + "  内容：" + DataConverter.bytesToHexString(outSeq));
            return true;
        } catch (Exception e) {
            close();
            logger.error("Socket发送请求异常", e);
            throw new Exception();
        }
    }


}
