package com.evretec.command.device2;

import android.os.Build;
import android.util.Log;

import com.evretec.command.BaseCommand;
import com.evretec.command.CommandResponse;
import com.evretec.command.Transfer;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.terminal.CertificateHashResult;
import com.evretec.smartposapi.terminal.DeviceInfo;
import com.evretec.smartposapi.terminal.OnUpdateCallback;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TerminalCommand extends BaseCommand {
    private static TerminalCommand instance;

    public static byte toBcdByte(int ii) {
        return (byte) ((((ii / 10) << 4) | ii % 10) & 0xff);
    }

    private int RespResultToInt(CommandResponse response) {
        int respResult = -1;

        byte temp = (response.getParams())[0];
        Log.i("RespResult", StringUtil.byte2HexStr(temp));

        if (temp == 0x00) {
            respResult = 0;
        } else if (temp == 0x01) {
            respResult = 1;
        } else if (temp == (byte) 0xFF) {
            respResult = 2;
        } else {
            respResult = 3;
        }

        return respResult;
    }

    /**
     * 获取TerminalCommand对象的单例函数
     *
     * @return TerminalCommand !=null;
     */
    public static TerminalCommand getInstance() {
        if (instance == null) {
            instance = new TerminalCommand();
        }
        return instance;
    }

    // ----------------------------------------------------
    // 升级
    /**
     * 升级每次发送字节数（默认2000）
     */
    private int chunkSize = 2000;

    /**
     * 已上报的最大进度
     */
    private int lastProgress = 0;
    /**
     * 每次升级的开始数据偏移
     */
    private int updateOffset = 0;
    /**
     * 升级步骤
     */
    private int updateStage;
    /**
     * 升级是否失败
     */
    private boolean updateFailed = false;
    /**
     * 已开始升级标志
     */
    private volatile boolean updating = false;
    String fileMd5 = "";
    String deviceMd5 = "";


    /**
     * 升级过程管理函数
     *
     * @param data     bytes
     * @param listener Call back
     * @throws SDKException Throw Error
     */
    private void processUpdateStage(byte[] data, OnUpdateCallback listener) throws SDKException {

        byte[] sendbytes = null;

        switch (updateStage) {
            case 1: // 准备升级（携带首个数据包）
                byte[] firstBlock = null;
                if (updateOffset + chunkSize > data.length) {
                    int len = data.length - updateOffset;
                    firstBlock = new byte[len];
                    System.arraycopy(data, updateOffset, firstBlock, 0, len);
                    updateOffset += len;

                } else {
                    firstBlock = new byte[chunkSize];
                    System.arraycopy(data, updateOffset, firstBlock, 0, chunkSize);
                    updateOffset += chunkSize;
                }

                sendbytes = translateCommand((byte) 0x01, firstBlock);
                break;

            case 2: // 升级文件数据分包传输
                byte[] block = null;
                if (updateOffset + chunkSize > data.length) {
                    int len = data.length - updateOffset;
                    block = new byte[len];
                    System.arraycopy(data, updateOffset, block, 0, len);
                    updateOffset += len;         //最后一笔

                } else {
                    block = new byte[chunkSize];
                    System.arraycopy(data, updateOffset, block, 0, chunkSize);
                    updateOffset += chunkSize;
                }

                sendbytes = translateCommand((byte) 0x02, block);

                break;

            case 3: // 升级文件合法性校验
                MessageDigest md = null;
                try {
                    md = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                md.update(data, 0, data.length);

                byte[] b = md.digest();
                int i;
                StringBuilder buf = new StringBuilder("");
                for (int offset = 0; offset < b.length; offset++) {
                    i = b[offset];
                    if (i < 0)
                        i += 256;
                    if (i < 16)
                        buf.append("0");
                    buf.append(Integer.toHexString(i));
                }
                String newHash = buf.toString();

                sendbytes = translateCommand((byte) 0x03, StringUtil.hexStr2Bytes(newHash));

                fileMd5 = newHash.toUpperCase();
                deviceMd5 = StringUtil.byte2HexStr(sendbytes).substring(6, StringUtil.byte2HexStr(sendbytes).length());
                break;
        }

        if (sendbytes == null) {
            updateFailed = true;
        } else {
            checkUpdateResponse(data, sendbytes, listener);
        }
    }

    private void processUpdateStageResponse(byte[] nameBytes, byte[] fileBytes, OnUpdateCallback listener) throws SDKException {

        byte[] sendbytes = null;

        switch (updateStage) {
            case 1: // 准备升级
                sendbytes = translateCommandWithData((byte) 0x01, nameBytes, null);
                break;

            case 2: // 升级文件数据分包传输
                byte[] block = null;
                if (updateOffset + chunkSize > fileBytes.length) {
                    int len = fileBytes.length - updateOffset;
                    block = new byte[len];
                    System.arraycopy(fileBytes, updateOffset, block, 0, len);
                    updateOffset += len;         //最后一笔

                } else {
                    block = new byte[chunkSize];
                    System.arraycopy(fileBytes, updateOffset, block, 0, chunkSize);
                    updateOffset += chunkSize;
                }

                sendbytes = translateCommandWithData((byte) 0x02, nameBytes, block);

                break;

            case 3: // 升级文件合法性校验
                MessageDigest md = null;
                try {
                    md = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                md.update(fileBytes, 0, fileBytes.length);

                byte[] b = md.digest();
                int i;
                StringBuilder buf = new StringBuilder("");
                for (int offset = 0; offset < b.length; offset++) {
                    i = b[offset];
                    if (i < 0)
                        i += 256;
                    if (i < 16)
                        buf.append("0");
                    buf.append(Integer.toHexString(i));
                }
                String newHash = buf.toString();

                sendbytes = translateCommandWithData((byte) 0x03, nameBytes, StringUtil.hexStr2Bytes(newHash));
                break;
        }

        if (sendbytes == null) {
            updateFailed = true;
        } else {
            checkUpdateResponse(fileBytes, sendbytes, listener);
        }
    }


    /**
     * 每步升级命令发送函数
     *
     * @param step_flag flag
     * @param block     bytes
     * @return bytes
     * @throws SDKException throw error
     */
    private byte[] translateCommand(byte step_flag, byte[] block) throws SDKException {
        byte[] cmd = new byte[]{0x1d, 0x17};
        byte[] param;
        if (block == null) {
            param = new byte[3];
        } else {
            param = new byte[3 + block.length];
        }
        param[0] = step_flag;
        appendLLVARBuffer(param, 1, block);
        CommandResponse data = Transfer.getInstance().translate(cmd, param, 10000, 0);

        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(data.getRespCode())) {
            return data.getParams();
        } else {
            throw new SDKException(data.getRespCode());
        }
    }

    /**
     * 带名称数据的每步升级命令发送函数
     *
     * @param step_flag flag
     * @param nameBytes 名称数据
     * @param block     bytes
     * @return bytes
     * @throws SDKException throw error
     */
    private byte[] translateCommandWithData(byte step_flag, byte[] nameBytes, byte[] block) throws SDKException {
        byte[] cmd = new byte[]{0x1d, 0x0d};
        byte[] param;
        if (block == null) {
            param = new byte[2 + nameBytes.length + 3];
        } else {
            param = new byte[2 + nameBytes.length + 3 + block.length];
        }

        int len = appendLLVARBuffer(param, 0, nameBytes);
        param[len] = step_flag;
        appendLLVARBuffer(param, len + 1, block);
        CommandResponse data = Transfer.getInstance().translate(cmd, param, 10000, 3);

        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(data.getRespCode())) {
            return data.getParams();
        } else {
            throw new SDKException(data.getRespCode());
        }
    }

    /**
     * Integer to byte
     *
     * @param i int
     * @return bytearray
     */
    private byte[] intToBcdBytes(int i) {
        byte[] lenBytes = new byte[2];
        lenBytes[0] = toBcdByte(i / 100);
        lenBytes[1] = toBcdByte(i % 100);

        return lenBytes;
    }

    /**
     * 3000操作命令函数
     *
     * @param step_flag 命令标志
     * @param block     字节码
     * @return 字节码
     * @throws SDKException 抛错
     */

    private byte[] sendCommand3000(int step_flag, byte[] block) throws SDKException {
        byte[] cmd = new byte[]{0x1d, 0x09};
        byte[] param;
        if (block == null) {
            param = new byte[3];
        } else {
            param = new byte[3 + block.length];
        }
        param[0] = (byte) step_flag;
        appendLLVARBuffer(param, 1, block);
        CommandResponse data = Transfer.getInstance().translate(cmd, param, 3000, 3);

        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(data.getRespCode())) {
            return data.getParams();
        } else {
            throw new SDKException(data.getRespCode());
        }
    }


    private byte[] readAllBytes(InputStream inputStream) {
        byte[] filebyte = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int len = 0;
        try {
            byte[] buffert = new byte[1024];
            while ((len = inputStream.read(buffert, 0, buffert.length)) != -1) {
                if ((len > 0)) {
                    buffer.write(buffert, 0, len);
                }
            }
            filebyte = buffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // 读取失败时返回null，不关闭流
            return null;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return filebyte;
    }


    private String formatBootVersion(String bootVersion) {
        StringBuffer bootVer = new StringBuffer();
        String month = bootVersion.substring(1, 4);
        int day_temp = Integer.valueOf(bootVersion.substring(5, 7).trim());
        String day = String.format(Locale.US, "%02d", day_temp);//不足两位数的，前面+0
        String year = bootVersion.substring(8, 12);
        String time_h = bootVersion.substring(13, 15);
        String time_m = bootVersion.substring(16, 18);
        String monthnum = monthToNumber(month);
        bootVer.append(year).append(monthnum).append(day).append(time_h).append(time_m);
        return bootVer.toString();
    }

    /**
     * 直接升级过程管理函数
     *
     * @param data     字节码
     * @param listener 回调
     * @throws SDKException 抛错
     */
    private void processUpdateStageDirect(byte[] data, OnUpdateCallback listener) throws SDKException {

        byte[] sendbytes = null;

        switch (updateStage) {
            case 1: // 准备升级
                sendbytes = sendCommand3000(0x01, null);
                break;

            case 2: // 升级文件数据分包传输
                byte[] block = null;
                if (updateOffset + chunkSize > data.length) {
                    int len = data.length - updateOffset;
                    block = new byte[len];
                    System.arraycopy(data, updateOffset, block, 0, len);
                    updateOffset += len;         //最后一笔

                } else {
                    block = new byte[chunkSize];
                    System.arraycopy(data, updateOffset, block, 0, chunkSize);
                    updateOffset += chunkSize;
                }

                sendbytes = sendCommand3000(0x02, block);

                break;

            case 3: // 升级文件合法性校验
                MessageDigest md = null;
                try {
                    md = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                md.update(data, 0, data.length);

                byte[] b = md.digest();
                int i;
                StringBuilder buf = new StringBuilder("");
                for (int offset = 0; offset < b.length; offset++) {
                    i = b[offset];
                    if (i < 0)
                        i += 256;
                    if (i < 16)
                        buf.append("0");
                    buf.append(Integer.toHexString(i));
                }
                String newHash = buf.toString();

                sendbytes = sendCommand3000(0x03, StringUtil.hexStr2Bytes(newHash));
                break;
        }

        if (sendbytes == null) {
            updateFailed = true;
        } else {
            checkUpdateResponse(data, sendbytes, listener);
        }
    }

    /**
     * 检查升级每步的返回字节并更新进度与步骤
     *
     * @param data     升级文件数据
     * @param bytes    当前升级过程返回字节码
     * @param listener 回调
     */

    private void checkUpdateResponse(byte[] data, byte[] bytes, OnUpdateCallback listener) {

        byte step = bytes[0];

        byte[] returnCode = new byte[]{bytes[1], bytes[2]};

        if ("00".equals(new String(returnCode))) {
            if (step == updateStage) {
                if (updateStage == 3) {
                    lastProgress = 100;
                    if (listener != null) {
                        listener.onProgress(lastProgress);
                    }
                }
                if (updateStage == 2 && updateOffset != data.length) {
                    int percent = updateOffset * 100 / data.length;
                    if (percent > lastProgress) {
                        if (listener != null) {
                            listener.onProgress(percent);
                        }
                        lastProgress = percent;
                    }
                    return;
                }
                updateStage = updateStage + 1;

            } else {
                updateFailed = true;
            }
        } else {
            updateFailed = true;
        }
    }

    private String monthToNumber(String month) {
        String monthStr = "00";
        switch (month) {
            case "Jan":
                monthStr = "01";
                break;
            case "Feb":
                monthStr = "02";
                break;
            case "Mar":
                monthStr = "03";
                break;
            case "Apr":
                monthStr = "04";
                break;
            case "May":
                monthStr = "05";
                break;
            case "Jun":
                monthStr = "06";
                break;
            case "Jul":
                monthStr = "07";
                break;
            case "Aug":
                monthStr = "08";
                break;
            case "Sep":
                monthStr = "09";
                break;
            case "Oct":
                monthStr = "10";
                break;
            case "Nov":
                monthStr = "11";
                break;
            case "Dec":
                monthStr = "12";
                break;
            default:
                break;
        }
        return monthStr;
    }

    private byte[] trimNullBytes(byte[] array) {
        int count = -1;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == 0x00) {
                count = i;
                break;
            }
        }
        if (count == -1) {
            count = array.length;
        }

        byte[] newArray = new byte[count];
        System.arraycopy(array, 0, newArray, 0, newArray.length);
        return newArray;
    }

    // ----------------------------------------------------

    public byte readStatusByte() throws SDKException {
        byte[] cmd = new byte[]{0x1d, 0x14};
        CommandResponse response = Transfer.getInstance().translate(cmd, null, 2000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
            return (response.getParams())[0];
        } else {
            throw new SDKException(response.getRespCode());
        }
    }


    public int getStatusCode() throws SDKException {
        byte[] cmd = new byte[]{0x1D, 0x19};
        CommandResponse response = Transfer.getInstance().translate(cmd, null, 10000, 0);

        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
            int respResult = RespResultToInt(response);
            return respResult;
        } else {
            throw new SDKException(response.getRespCode());
        }
    }


    public String getRamCapacity() {
        return "1G";
    }

    public String getFlashCapacity() {
        return "8G";
    }

    public TerminalModel getTerminalModelInfo() throws SDKException {
        DeviceInfo deviceInfo = getDeviceInfo();
        String appVersion = deviceInfo.getAppVersion();
        int length = deviceInfo.getAppVersion().length();

        TerminalModel terminalModel = new TerminalModel();
        if (appVersion.contains("X990")) {
            terminalModel.setModelType(1);
        } else if (appVersion.contains("H6")) {
            terminalModel.setModelType(3);
        } else if (appVersion.contains("P990")) {
            terminalModel.setModelType(2);
        } else if (appVersion.contains("I80")) {
            terminalModel.setModelType(4);
        } else if (appVersion.contains("X970")) {
            terminalModel.setModelType(5);
        }
        terminalModel.setVersionCode(Integer.valueOf(deviceInfo.getAppVersion().substring(length - 5, length).replace(".", "")));
        return terminalModel;
    }

    /**
     * 获取证书的hashcode
     *
     * @return bean
     * @throws SDKException 抛错
     */
    public CertificateHashResult getCertificateHash() throws SDKException {
        byte[] cmd = new byte[]{0x7F, 0x01};
        CommandResponse response = Transfer.getInstance().translate(cmd, null, 5000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {

            byte[] data = response.getParams();
            CertificateHashResult result = new CertificateHashResult();
            if (data != null && data.length > 0) {
                result.setStatus(data[0]);
                result.setHashValue(getLLVARBuffer(data, 1).value);
                return result;
            } else {
                result.setStatus((byte) -1);
                return result;
            }
        } else {
            throw new SDKException(response.getRespCode());
        }
    }

    /**
     * 获取设备信息函数
     *
     * @return bean
     * @throws SDKException 抛错
     */
    public DeviceInfo getDeviceInfo() throws SDKException {
        byte[] cmd = new byte[]{(byte) 0xF1, 0x01};
        CommandResponse response = Transfer.getInstance().translate(cmd, null, 2000, 0);

        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {

            DeviceInfo info = new DeviceInfo();
            int length = 0;
            int indexValue = 0;
            byte[] data = response.getParams();
            length = 12;
            byte[] temp = new byte[length];
            System.arraycopy(data, indexValue, temp, 0, temp.length);
            indexValue = indexValue + temp.length;
            info.setTermSN(StringUtil.byteToStr(trimNullBytes(temp)));

            length = 1;
            temp = new byte[length];
            temp[0] = data[indexValue++];
            info.setPrivatize(StringUtil.byte2HexStr(temp));


            length = 16;
            temp = new byte[length];
            System.arraycopy(data, indexValue, temp, 0, temp.length);
            indexValue = indexValue + temp.length;
            info.setAppVersion(StringUtil.byteToStr(trimNullBytes(temp)));


            length = 10;
            temp = new byte[length];
            System.arraycopy(data, indexValue, temp, 0, temp.length);
            indexValue = indexValue + temp.length;
            info.setRetain(StringUtil.byte2HexStr(temp));

            info.setDeviceStatus(data[indexValue++]);

            length = 64;
            temp = new byte[length];
            System.arraycopy(data, indexValue, temp, 0, temp.length);
            indexValue = indexValue + temp.length;
            info.setFirmwareVersion(StringUtil.byteToStr(trimNullBytes(temp)));


            length = 2;
            temp = new byte[length];

            temp[0] = data[indexValue++];
            temp[1] = data[indexValue++];

            length = Integer.valueOf(StringUtil.byte2HexStr(temp));
            if (length > 0) {
                temp = new byte[length];
                System.arraycopy(data, indexValue, temp, 0, temp.length);
                indexValue = indexValue + temp.length;
                info.setCSN(StringUtil.byteToStr(temp));
            }

            length = 2;
            temp = new byte[length];
            temp[0] = data[indexValue++];
            temp[1] = data[indexValue++];

            length = Integer.valueOf(StringUtil.byte2HexStr(temp));
            if (length > 0) {
                temp = new byte[length];
                System.arraycopy(data, indexValue, temp, 0, temp.length);
                indexValue = indexValue + temp.length;
                info.setKSN(StringUtil.byteToStr(temp));
            }


            length = 2;
            temp = new byte[length];
            System.arraycopy(data, indexValue, temp, 0, temp.length);
            indexValue = indexValue + temp.length;
            info.setProductID(StringUtil.byte2HexStr(temp));

            length = 2;
            temp = new byte[length];
            System.arraycopy(data, indexValue, temp, 0, temp.length);
            indexValue = indexValue + temp.length;
            info.setManufacturerID(StringUtil.byte2HexStr(temp));


            length = 2;
            temp = new byte[length];

            temp[0] = data[indexValue++];
            temp[1] = data[indexValue++];

            length = Integer.valueOf(StringUtil.byte2HexStr(temp));
            if (length > 0) {
                temp = new byte[length];
                System.arraycopy(data, indexValue, temp, 0, temp.length);
                indexValue = indexValue + temp.length;
                info.setProduceSN(StringUtil.byteToStr(temp));
            }

            length = 2;
            temp = new byte[length];
            temp[0] = data[indexValue++];
            temp[1] = data[indexValue++];

            length = Integer.valueOf(StringUtil.byte2HexStr(temp));
            if (length > 0) {
                temp = new byte[length];
                System.arraycopy(data, indexValue, temp, 0, temp.length);
                indexValue = indexValue + temp.length;
                info.setBootVersion(StringUtil.byteToGBK(temp));
            }

            String modelType = Build.MODEL;
            //新型手机
            if ("X990".equals(modelType) || "X970".equals(modelType)) {
                StringBuffer splice = new StringBuffer();
                splice.append("VA.");
                int length_temp = info.getAppVersion().length();
                splice.append(info.getAppVersion().substring(length_temp - 5, length_temp).replace(".", ""));
                splice.append(".S.");
                splice.append(info.getFirmwareVersion().substring(7, 11).replace(".", ""));
                splice.append(".");
                if (info.getBootVersion() != null) {
                    splice.append(formatBootVersion(info.getBootVersion()));
                }
                info.setSpliceVersion(splice.toString());
            }

            if ((data.length - indexValue) < 2) {
                return info;
            }

            length = 2;
            temp = new byte[length];
            temp[0] = data[indexValue++];
            temp[1] = data[indexValue++];

            length = Integer.valueOf(StringUtil.byte2HexStr(temp));
            if (length > 0) {
                temp = new byte[length];

                if ((data.length - indexValue) < temp.length) {
                    return info;
                }

                System.arraycopy(data, indexValue, temp, 0, temp.length);
                indexValue = indexValue + temp.length;
                info.setDeviceBlueName(StringUtil.byteToGBK(temp));
            }

            if ((data.length - indexValue) < 2) {
                return info;
            }

            length = 2;
            temp = new byte[length];
            temp[0] = data[indexValue++];
            temp[1] = data[indexValue++];

            length = Integer.valueOf(StringUtil.byte2HexStr(temp));
            if (length > 0) {
                temp = new byte[length];
                if ((data.length - indexValue) < temp.length) {
                    return info;
                }

                System.arraycopy(data, indexValue, temp, 0, temp.length);
                indexValue = indexValue + temp.length;
                info.setDeviceBlueAddress(StringUtil.byteToGBK(temp));
            }

            //硬件版本字节解析
            if (data.length - indexValue >= 4) {
                temp = new byte[4];
                if ((data.length - indexValue) < temp.length) {
                    return info;
                }
                System.arraycopy(data, indexValue, temp, 0, temp.length);
                info.setHardwareVersion(StringUtil.byte2HexStr(temp));
            }
            return info;
        } else {
            throw new SDKException(response.getRespCode());
        }
    }

    public String readCommandHex() throws SDKException {
        byte[] cmd = new byte[]{(byte) 0xfc, 0x01};
        CommandResponse response = Transfer.getInstance().translate(cmd, null, 2000, 3);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
            if (response.getParams() == null || response.getParams().length <= 0) {
                return "";
            } else {
                String ret = StringUtil.bytesToHexString(response.getParams());
                Log.d("Command", "ret-->" + ret);
                return ret;
            }
        } else {
            throw new SDKException(response.getRespCode());
        }
    }


    /**
     * 执行发送命令后的返回值
     *
     * @param code byte
     * @return str
     * @throws SDKException 抛错
     */
    public String sendReadGbkString(byte code) throws SDKException {
        byte[] cmd = new byte[]{-1, 2};
        byte[] param = new byte[]{code};

        // 读取字符串（GBK）
        CommandResponse resp = Transfer.getInstance().translate(cmd, param, 5000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            if (resp.getParams() == null) {
                throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL);
            } else {
                byte[] paramsT = resp.getParams();
                // 读取前两字节指示的长度
                byte[] len = new byte[2];
                System.arraycopy(paramsT, 0, len, 0, 2);
                byte[] data = new byte[LengthUtil.llvar2Len(len[0], len[1])];
                System.arraycopy(paramsT, 2, data, 0, data.length);
                return StringUtil.byteToGBK(data);
            }
        } else {
            throw new SDKException(resp.getRespCode());
        }
    }


    /**
     * 执行读取电压编码后的返回值
     *
     * @param code int
     * @return String
     * @throws SDKException 抛错
     */
    public String readVoltage(int code) throws SDKException {
        byte[] cmd = new byte[]{0x1D, 0x0F};

        CommandResponse resp = Transfer.getInstance().translate(cmd, new byte[]{
                (byte) code
        }, 5000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            if (resp.getParams() == null) {
                return null;
            } else {
                byte[] data = (resp.getParams());
                float iTemp = Integer.valueOf(StringUtil.byteToStr(data).replace("\u0000", "")) / 1024.00F;
                DecimalFormat df = new DecimalFormat("0.00");
                float result = (float) (iTemp * 3.3);
                return df.format(result);
            }
        } else {
            throw new SDKException(resp.getRespCode());
        }
    }


    /**
     * 发送命令执行
     *
     * @param str String
     * @return String
     * @throws SDKException 抛错
     */
    public String hexCommand(String str) throws SDKException {
        byte[] cmd = new byte[]{(byte) 0xfc, 0x02};
        byte[] byteSendData = StringUtil.hexString2Bytes(str);//字符串转字节
        CommandResponse resp = Transfer.getInstance().translate(cmd, byteSendData, 60000, 0);
        Log.d("Command", "getRespCode-->" + resp.getRespCode());
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            return resp.getRespCode();
        } else if (SDKException.TERMINAL_CMD_RSP_CODE_ERR_PARAM[0].equals(resp.getRespCode())) {
            return resp.getRespCode();
        } else {
            return "";
        }
    }


    /**
     * 在线锁定
     *
     * @param b byte[]
     * @return String
     * @throws SDKException 抛错
     */
    public String lockOnline(byte[] b) throws SDKException {
        byte[] cmd = new byte[]{(byte) 0xfc, 0x03};
        CommandResponse resp = Transfer.getInstance().translate(cmd, b, 60000, 0);
        Log.d("Command", "lockOnline-RespCode-->" + resp.getRespCode());
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            return resp.getRespCode();//OK
        } else if (SDKException.TERMINAL_CMD_RSP_CODE_ERR_PARAM[0].equals(resp.getRespCode())) {
            return resp.getRespCode();//ERR_PARAM
        } else {
            return "";
        }
    }


    /**
     * 交换数据
     *
     * @param b1 byte[]
     * @param b2 byte[]
     * @return String
     * @throws SDKException 抛错
     * @throws IOException  抛错
     */

    public String exchangeKeyData(byte[] b1, byte[] b2) throws SDKException, IOException {
        byte[] cmd = new byte[]{(byte) 0xfc, 0x06};
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(LengthUtil.len2LLVAR(b1.length));
        bo.write(b1);
        bo.write(LengthUtil.len2LLVAR(b2.length));
        bo.write(b2);
        Log.d("Command", "bo-->" + bo.size());
        CommandResponse resp = Transfer.getInstance().translate(cmd, bo.toByteArray(), 20000, 0);
        return resp.getRespCode();
    }

    /**
     * 验证算法
     *
     * @param b1 byte[]
     * @param b2 byte[]
     * @param b3 byte
     * @return String
     * @throws SDKException 抛错
     * @throws IOException  抛错
     */
    public String verifyUnlockForAlg(byte[] b1, byte[] b2, byte b3) throws SDKException, IOException {
        byte[] cmd = new byte[]{(byte) 0xfc, 0x08};
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(LengthUtil.len2LLVAR(b1.length));
        bo.write(b1);
        bo.write(LengthUtil.len2LLVAR(b2.length));
        bo.write(b2);
        bo.write(b3);
        Log.d("Command", "veriyUnLockForAlg-->" + StringUtil.bytesToHexString(bo.toByteArray()));
        CommandResponse resp =Transfer.getInstance().translate(cmd, bo.toByteArray(), 20000, 0);
        return resp.getRespCode();
    }


    public byte[] transmitRaw(byte[] bytes) throws SDKException {
        byte[] cmd = new byte[]{0x2f, 0x01};
        Log.d("Command", "transmission-->" + StringUtil.bytesToHexString(bytes));
        CommandResponse response = Transfer.getInstance().translate(cmd, bytes, 20000, 3);
        return response.getParams();
    }

    public Map<String,byte[]> readDeviceFields(String s1,String s2) throws SDKException, IOException {
        byte[] cmd = new byte[]{(byte) 0xfc, 0x05};
        byte[] b1=s1.getBytes();
        byte[] b2=s2.getBytes();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(LengthUtil.len2LLVAR(b1.length));
        bo.write(b1);
        bo.write(LengthUtil.len2LLVAR(b2.length));
        bo.write(b2);
        Map<String,byte[]> map= new HashMap<>();
        Log.d("Command", "bo-->" + StringUtil.bytesToHexString(bo.toByteArray()));
        CommandResponse datainfo = Transfer.getInstance().translate(cmd, bo.toByteArray(), 20000, 0);
        Log.i("Command", "getRespCode-->" + datainfo.getRespCode());
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(datainfo.getRespCode())) {
            byte[] decode = datainfo.getParams();
            Log.d("Command", "k21Encrypt-result_b-->" + StringUtil.bytesToHexString(datainfo.getParams()));
            String[] key_array = {"PN", "SN", "RANDOM", "IMEI", "TAMPER-TIMESTAMP","TAMPER-CODE","FIRMWARE-VERSION","SHA(TINFO)"};
            for (int i = 0, index = 0; i < key_array.length; i++) {
                byte[] lenBy = new byte[2];
                int length = lenBy.length;
                System.arraycopy(decode, index, lenBy, 0, length);
                index += length;
                byte[] fieldsBy = new byte[Integer.parseInt(StringUtil.bytesToHexString(lenBy))];
                int length2 = fieldsBy.length;
                System.arraycopy(decode, index, fieldsBy, 0, length2);
                index += length2;
                map.put(key_array[i], fieldsBy);
            }
        } else {
            return null;
        }
        return map;
    }

    /**
     * 复位
     *
     * @throws SDKException 抛错
     */
    public void resetTerminal() throws SDKException {
        byte[] cmd = new byte[]{(byte) 0xFE, 0x05};
        CommandResponse response = Transfer.getInstance().translate(cmd, null, 2000, 0);

        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
            return;
        } else {
            throw new SDKException(response.getRespCode());
        }
    }


    /**
     * Sets the update flag and says whether it was clear, so only one update runs at a time.
     */
    private synchronized boolean claimUpdating() {
        boolean start = !updating;
        updating = true;
        return start;
    }

    /**
     * 启动升级函数 input io stream
     *
     * @param inputStream 输入流
     * @param listener    回调
     */

    public void startUpdate(final InputStream inputStream, final OnUpdateCallback listener) {
        if (claimUpdating()) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (inputStream == null) {
                            updating = false;
                            if (listener != null) {
                                listener.onError(
                                        SDKException.SDK_CMD_ERROR_PARAM[0],
                                        "输入流不能为空");
                            }
                            return;
                        }

                        byte[] data = readAllBytes(inputStream);
                        if (data == null) {
                            updating = false;
                            if (listener != null) {
                                listener.onError(
                                        SDKException.SDK_CMD_ERROR_PARAM[0],
                                        "读取升级文件失败");
                            }
                            return;
                        }

                        updateFailed = false;
                        updateStage = 0x01;
                        lastProgress = 0;
                        updateOffset = 0;
                        updating = true;
                        do {
                            processUpdateStage(data, listener);
                            Log.d("Command", "step = " + updateStage + " isExist = " + updateFailed);
                        } while ((updateStage <= 0x03) && (!updateFailed));
                        updating = false;

                        if (listener != null) {
                            if (lastProgress == 100) {
                                if (fileMd5.equals(deviceMd5)) {
                                    listener.onEndUpdate(true);
                                } else {
                                    Log.i("Command", "MD5值校验失败");
                                    listener.onEndUpdate(false);
                                }
                            } else {
                                listener.onEndUpdate(false);
                            }
                        }
                    } catch (SDKException se) {
                        se.printStackTrace();
                        updating = false;
                        if (listener != null) {
                            listener.onError(se.getErrCode(), se.getMessage());
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * 启动升级函数 input stream string
     *
     * @param string      名称
     * @param inputStream 输入流
     * @param listener    回调
     */
    public void startUpdateWithName(final String string, final InputStream inputStream, final OnUpdateCallback listener) {
        Log.d("Command", "isDownload:" + updating);
        if (claimUpdating()) {
            new Thread() {
                @Override
                public void run() {
                    try {

                        if (inputStream == null) {
                            updating = false;
                            if (listener != null) {
                                listener.onError(
                                        SDKException.SDK_CMD_ERROR_PARAM[0],
                                        "输入流不能为空");
                            }
                            return;
                        }
                        byte[] data = readAllBytes(inputStream);
                        if (data == null) {
                            updating = false;
                            if (listener != null) {
                                listener.onError(
                                        SDKException.SDK_CMD_ERROR_PARAM[0],
                                        "读取升级文件失败");
                            }
                            return;
                        }
                        byte[] nameBytes = StringUtil.str2bytesGBK(string);
                        updateFailed = false;
                        updateStage = 0x01;
                        lastProgress = 0;
                        updateOffset = 0;

                        updating = true;
                        do {
                            processUpdateStageResponse(nameBytes, data, listener);
                            Log.d("Command", "step = " + updateStage + " isExist = " + updateFailed + " lastPro =" + lastProgress);
                        } while ((updateStage <= 0x03) && (!updateFailed));
                        updating = false;

                        if (listener != null) {
                            if (lastProgress == 100) {
                                listener.onEndUpdate(true);
                            } else {
                                listener.onEndUpdate(false);
                            }
                        }
                    } catch (SDKException se) {
                        se.printStackTrace();
                        updating = false;
                        if (listener != null) {
                            listener.onError(se.getErrCode(), se.getMessage());
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * 检测是否连接POS设备
     *
     * @return boolean 表示是否连接了POS设备，true 为连接，false 为未连接
     */

    public boolean isConnected() {
        try {
            byte[] cmd = new byte[]{(byte) 0xF1, 0x01};
            Transfer.getInstance().translateForEcho(cmd, null, 200);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SDKException) {
                SDKException sdk=(SDKException)e;
                if (SDKException.COMMUNICATE_ERROR_TIMEOUT[0].equals( sdk.getErrCode())){
                    // 超时不做额外处理
                }
            }
        }
        return false;
    }


    /**
     * 设置标志
     *
     * @param flag byte
     * @return true
     * @throws SDKException 抛错
     */
    public boolean setFlag(byte flag) throws SDKException {
        byte[] cmd = new byte[]{0x1d, 0x13};
        boolean result = false;

        CommandResponse resp = Transfer.getInstance().translate(cmd, new byte[]{
                flag
        }, 2000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            result = true;
        } else {
            throw new SDKException(resp.getRespCode());
        }
        return result;
    }

    /**
     * 设置参数对
     *
     * @param flag    byte
     * @param content byte
     * @return true
     * @throws SDKException 抛错
     */
    public boolean setParamPair(byte flag, byte content) throws SDKException {
        byte[] cmd = new byte[]{0x1d, 0x02};
        boolean result = false;

        CommandResponse resp = Transfer.getInstance().translate(cmd, new byte[]{
                flag, content
        }, 5000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            result = true;
        } else {
            throw new SDKException(resp.getRespCode());
        }
        return result;
    }

    // ----------------------------------------------------

    /**
     * 写字符串（GBK）到POS 设备
     *
     * @param type byte
     * @param str  string
     * @return boolean
     * @throws SDKException 抛错
     */
    public boolean writeGbkString(byte type, String str) throws SDKException {
        // 写字符串（GBK）到POS 设备
        byte[] cmd = new byte[]{-1, 1};
        byte[] data = StringUtil.str2bytesGBK(str);
        byte[] param = new byte[(data == null ? 0 : data.length) + 3];
        param[0] = type;
        // 写入所写字符串长度的两字节长度表示(LLVAR)
        byte[] byteLen = LengthUtil.len2LLVAR((data == null ? 0 : data.length));
        param[1] = byteLen[0];
        param[2] = byteLen[1];
        System.arraycopy(data, 0, param, 3, data.length);
        CommandResponse resp = Transfer.getInstance().translate(cmd, param, 5000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            return true;
        } else

        {
            throw new SDKException(resp.getRespCode());
        }
    }


    /**
     * 设置标识switch
     *
     * @param x 参数
     * @return true
     * @throws SDKException 抛错
     */
    public boolean setBoolValue(int x) throws SDKException {
        byte[] cmd = new byte[]{-2, 1};

        CommandResponse resp = Transfer.getInstance().translate(cmd, new byte[]{
                (byte) x
        }, 5000, 0);
        return SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode());

    }

    /**
     * 写4 个2B 整数到POS 设备
     *
     * @param a b c d
     * @return boolean
     * @throws SDKException 抛错
     */
    public boolean setFourValues(int a, int b, int c, int d) throws SDKException {

        // 写4 个2B 整数到POS 设备
        byte[] cmd = new byte[]{0x1d, 0x01};

        byte[] byte_a = StringUtil.shortToByteArrayTwo((short) a);
        byte[] byte_b = StringUtil.shortToByteArrayTwo((short) b);
        byte[] byte_c = StringUtil.shortToByteArrayTwo((short) c);
        byte[] byte_d = StringUtil.shortToByteArrayTwo((short) d);

        byte[] param = new byte[2 + 2 + 2 + 2];
        int n = 0;
        n = appandFIXEDBuffer(param, n, byte_a);
        n = appandFIXEDBuffer(param, n, byte_b);
        n = appandFIXEDBuffer(param, n, byte_c);
        n = appandFIXEDBuffer(param, n, byte_d);

        CommandResponse resp = Transfer.getInstance().translate(cmd, param, 10000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            return true;

        } else {
            throw new SDKException(resp.getRespCode());
        }
    }

    // ----------------------------------------------------

    public boolean setDateString(String dateTime) throws SDKException {
        if (dateTime == null || dateTime.length() != 14) {
            return false;
        }
        byte[] cmd = new byte[]{0x1d, 0x04};
        byte[] dt = dateTime.getBytes();
        CommandResponse resp = Transfer.getInstance().translate(cmd, dt, 2000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            return true;
        } else {
            throw new SDKException(resp.getRespCode());
        }
    }

    // ----------------------------------------------------

    /**
     * 验证报文
     *
     * @param data byte[]
     * @return boolean
     * @throws SDKException 抛错
     */
    public boolean verifyPacket(byte[] data) throws SDKException {
        byte[] cmd = new byte[]{(byte) 0xFF, 0x0A};
        byte[] params = new byte[data.length + 2];
        appendLLVARBuffer(params, 0, data);

        CommandResponse resp = Transfer.getInstance().translate(cmd, params, 2000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            byte[] result = resp.getParams();
            if ((result != null) && (result.length > 0) && (result[0] == 0)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 读取pack 数据
     *
     * @return byte
     * @throws SDKException 抛错
     */
    public byte[] readBlock() throws SDKException {
        byte[] cmd = new byte[]{(byte) 0xFF, 0x0B};
        CommandResponse resp = Transfer.getInstance().translate(cmd, null, 2000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            byte[] respData = resp.getParams();
            if ((respData != null) && respData.length > 0
                    && (respData[0] == 0x00)) {
                return getLLVARBuffer(respData, 1).value;
            }
        }
        return null;
    }


    /**
     * Echo 回显
     *
     * @param bs byte
     * @return FIX bit
     * @throws SDKException 抛错
     */
    public byte[] readEchoData(byte bs) throws SDKException {
        // 参数为0x00时无法达到回显验证的目的，抛错
        if (bs == (byte) 0x00) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        // Echo 回显
        byte[] cmd = new byte[]{0x1d, 0x0b};

        byte[] param = new byte[]{bs};
        CommandResponse resp = Transfer.getInstance().translateForEcho(cmd, param, 5);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            return getLLVARBuffer(resp.getParams(), 0).value;
        } else {
            throw new SDKException(resp.getRespCode());
        }
    }

    /**
     * 写数据(字节1 为标志，字节2、3 为BCD 长度）并读取返回数据
     *
     * @param s string
     * @return byte
     * @throws SDKException 抛错
     */
    public byte[] writeStringAndRead(String s) throws SDKException {
        byte[] cmd = new byte[]{0x1f, 0x01};
        byte[] dt = s.getBytes();
        byte[] len = intToBcdBytes(dt.length);

        byte[] param = new byte[1 + 2 + dt.length];
        param[0] = 0x01;
        param[1] = len[0];
        param[2] = len[1];
        System.arraycopy(dt, 0, param, 3, dt.length);

        CommandResponse resp = Transfer.getInstance().translate(cmd, param, 2000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            byte[] result = resp.getParams();
            if ((result != null) && (result.length > 0)) {
                return resp.getParams();
            } else {
                return null;
            }
        } else {
            throw new SDKException(resp.getRespCode());
        }
    }

    /**
     * k21 加密
     *
     * @param prikey byte
     * @return byte
     * @throws SDKException 抛错
     */

    public byte[] encryptViaK21(byte[] prikey) throws SDKException {
        byte[] cmd = new byte[]{(byte) 0xfc, 0x04};
        byte[] param = new byte[2 + prikey.length];
        byte[] temp = LengthUtil.len2LLVAR(prikey.length);
        System.arraycopy(temp, 0, param, 0, temp.length);
        System.arraycopy(prikey, 0, param, 2, prikey.length);
        CommandResponse resp = Transfer.getInstance().translate(cmd, param, 60000, 0);
        Log.d("Command", "k21Encrypt-RespCode-->" + resp.getRespCode());
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            if (resp.getParams() == null || resp.getParams().length <= 0) {
                return null;
            } else {
                byte[] result_b = resp.getParams();
                Log.d("Command", "k21Encrypt-result_b-->" + StringUtil.bytesToHexString(resp.getParams()));
                byte[] lenBy = new byte[2];
                int sA = 2;
                System.arraycopy(result_b, 0, lenBy, 0, sA);
                byte[] result = new byte[Integer.parseInt(StringUtil.bytesToHexString(lenBy))];
                System.arraycopy(result_b, 2, result, 0, result.length);
                return result;
            }
        }
        return null;
    }

    /**
     * 获取POS 所在的硬件状态单字节 读取状态
     *
     * @return byte
     * @throws SDKException 抛错
     */
    public byte readSingleStatus() throws SDKException {
        byte[] cmd = new byte[]{(byte) 0xF1, 0x07};
        CommandResponse resp = Transfer.getInstance().translate(cmd, null, 5000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            if (resp.getParams() == null || resp.getParams().length <= 0) {
                throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL);
            } else {
                return (resp.getParams())[0];
            }
        } else {
            throw new SDKException(resp.getRespCode());
        }
    }

    /**
     * 获取结果
     *
     * @return int
     * @throws SDKException 抛错
     */
    public int getResultCode() throws SDKException {
        byte[] cmd = new byte[]{0x1D, 0x18};
        CommandResponse response = Transfer.getInstance().translate(cmd, null, 10000, 0);

        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {
            int respResult = RespResultToInt(response);
            return respResult;
        } else {
            throw new SDKException(response.getRespCode());
        }
    }

    /**
     * 获取所发送后的结果 device 信息
     *
     * @return deviceinfo
     * @throws SDKException 抛错
     */

    public DeviceInfo getDeviceInfoWithRetry() throws SDKException {
        byte[] cmd = new byte[]{(byte) 0xF1, 0x01};
        CommandResponse response = Transfer.getInstance().translate(cmd, null, 2000, 3);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())) {

            DeviceInfo info = new DeviceInfo();
            int length = 0;
            int indexValue = 0;
            byte[] data = response.getParams();
            length = 12;
            byte[] temp = new byte[length];
            System.arraycopy(data, indexValue, temp, 0, temp.length);
            indexValue = indexValue + temp.length;
            info.setTermSN(StringUtil.byteToStr(trimNullBytes(temp)));

            length = 1;
            temp = new byte[length];
            temp[0] = data[indexValue++];
            info.setPrivatize(StringUtil.byte2HexStr(temp));


            length = 16;
            temp = new byte[length];
            System.arraycopy(data, indexValue, temp, 0, temp.length);
            indexValue = indexValue + temp.length;
            info.setAppVersion(StringUtil.byteToStr(trimNullBytes(temp)));


            length = 10;
            temp = new byte[length];
            System.arraycopy(data, indexValue, temp, 0, temp.length);
            indexValue = indexValue + temp.length;
            info.setRetain(StringUtil.byte2HexStr(temp));

            info.setDeviceStatus(data[indexValue++]);

            length = 64;
            temp = new byte[length];
            System.arraycopy(data, indexValue, temp, 0, temp.length);
            indexValue = indexValue + temp.length;
            info.setFirmwareVersion(StringUtil.byteToStr(trimNullBytes(temp)));


            length = 2;
            temp = new byte[length];

            temp[0] = data[indexValue++];
            temp[1] = data[indexValue++];

            length = Integer.valueOf(StringUtil.byte2HexStr(temp));
            if (length > 0) {
                temp = new byte[length];
                System.arraycopy(data, indexValue, temp, 0, temp.length);
                indexValue = indexValue + temp.length;
                info.setCSN(StringUtil.byteToStr(temp));
            }

            length = 2;
            temp = new byte[length];
            temp[0] = data[indexValue++];
            temp[1] = data[indexValue++];

            length = Integer.valueOf(StringUtil.byte2HexStr(temp));
            if (length > 0) {
                temp = new byte[length];
                System.arraycopy(data, indexValue, temp, 0, temp.length);
                indexValue = indexValue + temp.length;
                info.setKSN(StringUtil.byteToStr(temp));
            }


            length = 2;
            temp = new byte[length];
            System.arraycopy(data, indexValue, temp, 0, temp.length);
            indexValue = indexValue + temp.length;
            info.setProductID(StringUtil.byte2HexStr(temp));

            length = 2;
            temp = new byte[length];
            System.arraycopy(data, indexValue, temp, 0, temp.length);
            indexValue = indexValue + temp.length;
            info.setManufacturerID(StringUtil.byte2HexStr(temp));


            length = 2;
            temp = new byte[length];

            temp[0] = data[indexValue++];
            temp[1] = data[indexValue++];

            length = Integer.valueOf(StringUtil.byte2HexStr(temp));
            if (length > 0) {
                temp = new byte[length];
                System.arraycopy(data, indexValue, temp, 0, temp.length);
                indexValue = indexValue + temp.length;
                info.setProduceSN(StringUtil.byteToStr(temp));
            }

            length = 2;
            temp = new byte[length];
            temp[0] = data[indexValue++];
            temp[1] = data[indexValue++];

            length = Integer.valueOf(StringUtil.byte2HexStr(temp));
            if (length > 0) {
                temp = new byte[length];
                System.arraycopy(data, indexValue, temp, 0, temp.length);
                indexValue = indexValue + temp.length;
                info.setBootVersion(StringUtil.byteToGBK(temp));
            }

            String modelType = Build.MODEL;
            //新型手机
            if ("X990".equals(modelType) || "X970".equals(modelType)) {
                StringBuffer splice = new StringBuffer();
                splice.append("VA.");
                int length_temp = info.getAppVersion().length();
                splice.append(info.getAppVersion().substring(length_temp - 5, length_temp).replace(".", ""));
                splice.append(".S.");
                splice.append(info.getFirmwareVersion().substring(7, 11).replace(".", ""));
                splice.append(".");
                if (info.getBootVersion() != null) {
                    splice.append(formatBootVersion(info.getBootVersion()));
                }
                info.setSpliceVersion(splice.toString());
            }

            if ((data.length - indexValue) < 2) {
                return info;
            }

            length = 2;
            temp = new byte[length];
            temp[0] = data[indexValue++];
            temp[1] = data[indexValue++];

            length = Integer.valueOf(StringUtil.byte2HexStr(temp));
            if (length > 0) {
                temp = new byte[length];

                if ((data.length - indexValue) < temp.length) {
                    return info;
                }

                System.arraycopy(data, indexValue, temp, 0, temp.length);
                indexValue = indexValue + temp.length;
                info.setDeviceBlueName(StringUtil.byteToGBK(temp));
            }

            if ((data.length - indexValue) < 2) {
                return info;
            }

            length = 2;
            temp = new byte[length];
            temp[0] = data[indexValue++];
            temp[1] = data[indexValue++];

            length = Integer.valueOf(StringUtil.byte2HexStr(temp));
            if (length > 0) {
                temp = new byte[length];
                if ((data.length - indexValue) < temp.length) {
                    return info;
                }

                System.arraycopy(data, indexValue, temp, 0, temp.length);
                indexValue = indexValue + temp.length;
                info.setDeviceBlueAddress(StringUtil.byteToGBK(temp));
            }

            //硬件版本字节解析
            if (data.length - indexValue >= 4) {
                temp = new byte[4];
                if ((data.length - indexValue) < temp.length) {
                    return info;
                }
                System.arraycopy(data, indexValue, temp, 0, temp.length);
                info.setHardwareVersion(StringUtil.byte2HexStr(temp));
            }
            return info;
        } else {
            throw new SDKException(response.getRespCode());
        }
    }

    public String readString() throws SDKException {
        // 读取字符串（GBK）
        byte[] cmd = new byte[]{0x1d, 0x05};
        CommandResponse resp = Transfer.getInstance().translate(cmd, null, 2000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            String ret = new String(resp.getParams());
            return ret;
        } else {
            throw new SDKException(resp.getRespCode());
        }
    }

    /**
     * 直接升级
     *
     * @param inputStream 升级数据流
     * @param listener    回调
     */
    public void startUpdateDirect(final InputStream inputStream, final OnUpdateCallback listener) {
        if (claimUpdating()) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (inputStream == null) {
                            updating = false;
                            if (listener != null) {
                                listener.onError(
                                        SDKException.SDK_CMD_ERROR_PARAM[0],
                                        "输入流不能为空");
                            }
                            return;
                        }
                        byte[] data = readAllBytes(inputStream);
                        if (data == null) {
                            updating = false;
                            if (listener != null) {
                                listener.onError(
                                        SDKException.SDK_CMD_ERROR_PARAM[0],
                                        "读取升级文件失败");
                            }
                            return;
                        }
                        updateFailed = false;
                        updateStage = 0x01;
                        lastProgress = 0;
                        updateOffset = 0;
                        updating = true;
                        do {
                            processUpdateStageDirect(data, listener);
                            Log.d("Command", "step = " + updateStage + " isExist = " + updateFailed);
                        } while ((updateStage <= 0x03) && (!updateFailed));
                        updating = false;
                        if (listener != null) {
                            if (lastProgress == 100) {
                                listener.onEndUpdate(true);
                            } else {
                                listener.onEndUpdate(false);
                            }
                        }
                    } catch (SDKException se) {
                        se.printStackTrace();
                        updating = false;
                        if (listener != null) {
                            listener.onError(se.getErrCode(), se.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        updating = false;
                        if (listener != null) {
                            listener.onError("Other error", e.getMessage());
                        }
                    }
                }
            }.start();
        }
    }

    public boolean enableSomething() throws SDKException {
        byte[] cmd = new byte[]{0x1d, 0x08};
        boolean rttt = false;
        CommandResponse resp = Transfer.getInstance().translate(cmd, null, 10000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            rttt = true;
        } else {
            throw new SDKException(resp.getRespCode());
        }
        return rttt;
    }

    public boolean checkLockStatus(byte flag) throws SDKException {
        byte[] cmd = new byte[]{(byte) 0xF1, 0x10};
        byte[] data = new byte[]{
                flag
        };
        CommandResponse resp = Transfer.getInstance().translate(cmd, data, 2000, 3);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            byte[] result = resp.getParams();
            if ((result != null) && (result.length > 0)) {
                return (result[0] == 0);
            } else {
                return false;
            }
        } else {
            throw new SDKException(resp.getRespCode());
        }
    }

    public boolean setFlagInt(int type) throws SDKException {
        byte[] cmd = new byte[]{-2, 2};
        CommandResponse resp = Transfer.getInstance().translate(cmd, new byte[]{
                (byte) type
        }, 5000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 写4 个LLVAR 长度
     *
     * @throws SDKException 抛错
     */
    public boolean setFourLengths(int p_1, int p_2, int p_3, int P_4) throws SDKException {
        // 写4 个LLVAR 长度
        byte[] cmd = new byte[]{0x1d, 0x01};

        byte[] param = new byte[8];
        byte[] lv1 = LengthUtil.len2LLVAR(p_1);
        byte[] lv2 = LengthUtil.len2LLVAR(p_2);
        byte[] lv3 = LengthUtil.len2LLVAR(p_3);
        byte[] lv4 = LengthUtil.len2LLVAR(P_4);

        param[0] = lv1[0];
        param[1] = lv1[1];
        param[2] = lv2[0];
        param[3] = lv2[1];
        param[4] = lv3[0];
        param[5] = lv3[1];
        param[6] = lv4[0];
        param[7] = lv4[1];

        CommandResponse resp = Transfer.getInstance().translate(cmd, param, 5000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            return true;

        } else {
            throw new SDKException(resp.getRespCode());
        }
    }

    /**
     * 校验证书是否成功
     *
     * @param data byte[]
     * @return true            校验成功时返回true
     * @throws SDKException 抛错
     */
    public boolean verifyCertificate(byte[] data) throws SDKException {
        byte[] cmd = new byte[]{(byte) 0xFF, 0x0C};
        if (data == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        byte[] params = new byte[data.length + 2];
        appendLLVARBuffer(params, 0, data);

        CommandResponse resp = Transfer.getInstance().translate(cmd, params, 5000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            byte[] result = resp.getParams();
            CertificateHashResult ret = new CertificateHashResult();
            if (result != null && result.length > 0) {
                return result[0] == 0;
            }
            return false;
        } else {
            throw new SDKException(resp.getRespCode());
        }
    }

    /**
     * 读取pack 数据
     *
     * @return byte
     * @throws SDKException 抛错
     */
    public byte[] readFixedBlock() throws SDKException {
        byte[] cmd = new byte[]{(byte) 0xFF, 0x04};
        CommandResponse resp = Transfer.getInstance().translate(cmd, null, 2000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            byte[] data = resp.getParams();
            if (data != null && data.length > 0 && data[0] == (byte) 0x00) {
                return getFIXBuffer(data, 4, 1).value;
            }
        } else {
            throw new SDKException(resp.getRespCode());
        }
        return null;
    }


    /**
     * @return int
     * @throws SDKException 抛错
     */
    public int getVersionNumber() throws SDKException {
        int rtt = -1;
        byte[] cmd = new byte[]{0x1d, 0x0e};
        CommandResponse resp = Transfer.getInstance().translate(cmd, null, 10000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            if (resp.getParams() != null && resp.getParams().length > 0) {
                rtt = Integer.valueOf(StringUtil.byteToStr(resp.getParams()));
            } else {
                rtt = -1;
            }
        } else {
            throw new SDKException(resp.getRespCode());
        }
        return rtt;
    }


    public String getHashHex() throws SDKException {
        String rtt = "";
        byte[] cmd = new byte[]{(byte) 0xF1, 0x06};
        CommandResponse resp = Transfer.getInstance().translate(cmd, null, 5000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {

            if (resp.getParams() == null || resp.getParams().length != 0x04) {
                throw new SDKException(SDKException.COMMUNICATE_ERROR_OTHER);
            } else {
                rtt = StringUtil.byte2HexStr(resp.getParams());
            }
        } else {
            throw new SDKException(resp.getRespCode());
        }
        return rtt;
    }

    /**
     * 判断机器是否已经准备好
     *
     * @return true
     *     true表示机器准备好了,              false表示机器还没准备好
     * @throws SDKException 抛错
     */
    public boolean isReady() throws SDKException {
        byte[] cmd = new byte[]{(byte) 0xFF, 0x03};
        boolean result = false;

        CommandResponse resp = Transfer.getInstance().translate(cmd, null, 5, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            if (resp.getParams() == null) {
                throw new SDKException(SDKException.COMMUNICATE_ERR_RESULT_NULL);
            } else {
                byte[] data = resp.getParams();
                if (data[0] == (byte) 0x00) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } else {
            throw new SDKException(resp.getRespCode());
        }
        return result;
    }

    public boolean setLevel(int var) throws SDKException {
        byte[] cmd = new byte[]{(byte) 0xF1, 0x04};
        boolean flag = false;
        CommandResponse resp = Transfer.getInstance().translate(cmd, new byte[]{
                (byte) var
        }, 5000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    // ----

    /**
     * 给POS设备发送测试回显命令（带数据域，格式为“字节数据串”）
     */
    // 注意，这里设置超时时间为 0
    public byte[] echoCommand(byte[] data) throws SDKException {

        // 检测长度
        if (data == null || data.length <= 0) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }

        // 发送
        byte[] cmd = new byte[]{0x1D, 0x0a};
        byte[] param = new byte[data.length + 2];
        appendLLVARBuffer(param, 0, data);
        CommandResponse resp = Transfer.getInstance().translateForEcho(cmd, param, 0);

        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            byte[] respData = getLLVARBuffer(resp.getParams(), 0).value;

            return respData;
        } else {
            throw new SDKException(resp.getRespCode());
        }
    }

    /**
     * 获取POS 所在的硬件状态单字节 读取状态
     *
     * @return byte
     * @throws SDKException 抛错
     */
    public int getSingleByte() throws SDKException {
        byte[] cmd = new byte[]{(byte) 0xF1, 0x05};
        CommandResponse resp = Transfer.getInstance().translate(cmd, null, 5000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            int re = (resp.getParams())[0];
            return re;
        } else {
            throw new SDKException(resp.getRespCode());
        }
    }

    /**
     * 获取Mac
     *
     * @return string
     * @throws SDKException 抛错
     */
    public String readSizedField() throws SDKException {
        byte[] cmd = new byte[]{0x2D, (byte) 0xFF};
        CommandResponse resp = Transfer.getInstance().translate(cmd, null, 2000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            byte[] data = resp.getParams();

            if (data != null && data.length > 0 && data[0] == (byte) 0x00) {
                byte[] lenBy = new byte[2];
                int sA = 1;
                System.arraycopy(data, sA, lenBy, 0, lenBy.length);
                sA += lenBy.length;
                byte[] macBy = new byte[Integer.parseInt(StringUtil.bytesToHexString(lenBy))];
                System.arraycopy(data, sA, macBy, 0, macBy.length);
                String a = StringUtil.byte2HexStr(macBy);
                return a;
            }
            return null;
        } else {
            throw new SDKException(resp.getRespCode());
        }
    }

    public boolean ping() throws SDKException {
        byte[] cmd = new byte[]{-2, 3};
        CommandResponse resp = Transfer.getInstance().translate(cmd, null, 5000, 0);
        return SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode());
    }

    public boolean setEnabled(int i) throws SDKException {
        byte[] cmd = new byte[]{0x1d, 0x12};
        boolean result = false;

        CommandResponse resp = Transfer.getInstance().translate(cmd, new byte[]{
                (byte) i
        }, 5000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            if (resp.getParams()[0] == 0) {
                result = true;
            } else {
                result = false;
            }
        } else {
            throw new SDKException(resp.getRespCode());
        }
        return result;
    }

    public byte[] readCommandBlock(byte[] b) throws SDKException {
        byte[] cmd = new byte[]{(byte) 0x6F, 0x01};
        if (b == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        byte[] params = new byte[b.length + 2];
        appendLLVARBuffer(params, 0, b);

        CommandResponse resp = Transfer.getInstance().translate(cmd, params, 5000, 0);
        if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(resp.getRespCode())) {
            byte[] result = resp.getParams();
            if (result != null && result.length > 1) {
                return getLLVARBuffer(result, 0).value;
            }
            return null;
        } else {
            throw new SDKException(resp.getRespCode());
        }
    }

    public boolean resetDevice() throws SDKException {
        return enableSomething();
    }
}
