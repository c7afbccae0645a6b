package com.evretec.smartposapi.systemupdate;

import android.content.Context;

import com.evretec.smartposapi.systemupdate.tlv.Pair;
import com.evretec.smartposapi.systemupdate.tlv.TlvUtil;
import com.evretec.smartposapi.systemupdate.util.BytesUtil;
import com.evretec.smartposapi.systemupdate.util.CommonConfig;
import com.evretec.smartposapi.systemupdate.util.ConnectionHelper;
import com.evretec.smartposapi.systemupdate.util.Constant;
import com.evretec.utils.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * One exchange with the management server (CommonConfig's address): the message head and a
 * TLV body go out, the reply's body comes back as a tag map.
 */
public class BaseThread {
    private static final Logger logger = Logger.getLogger(BaseThread.class);

    /** Sends the TLV body; the reply as received (head included), or null when none came. */
    public byte[] baseConnect(Context context, byte[] body, String name) {
        ConnectionHelper helper = new ConnectionHelper(CommonConfig.ip, CommonConfig.port,
                Constant.timeout * 1000, context);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(BytesUtil.getBytes(Constant.getRequestHead()));
            out.write(body);
            if (helper.connect() && helper.send(out.toByteArray(), name)) {
                return helper.receive();
            }
        } catch (Exception e) {
            logger.error("【" + name + "】连接服务平台失败", e);
        }
        helper.close();
        return null;
    }

    /** The reply's tags after the head, or null when it is too short or not TLV. */
    public Map<String, Pair<Integer, byte[]>> baseAnalyze(byte[] reply, String name) {
        int head = Constant.getRequestHead().length();
        if (reply == null || reply.length <= head) {
            return null;
        }
        try {
            byte[] body = new byte[reply.length - head];
            System.arraycopy(reply, head, body, 0, body.length);
            return TlvUtil.decodingTLV(body);
        } catch (Exception e) {
            logger.error("【" + name + "】应答报文解析失败", e);
            return null;
        }
    }
}
