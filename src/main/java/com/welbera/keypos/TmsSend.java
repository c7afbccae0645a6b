/*
 * Sends a firmware image from a folder to the device through the given BlueKeypos, doing all the
 * work inside the constructor. The folder is listed and a .hex name is joined to the folder path.
 * The file is read and split into a length header, 1000-byte chunks and a closing empty package,
 * and each entry is sent in order as an UpdateFirmware command. The first failure stops sending,
 * and the outcome is left in errCode and errMsg for the caller to read after construction.
 */
package com.welbera.keypos;

import android.util.Log;

import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.welbera.keypos.exception.ContinueException;
import com.welbera.keypos.exception.MyCommandException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

// tms发送信息
public class TmsSend {

    public String errMsg = ""; // 失败原因

    public int errCode = 0; // 0-成功，1-失败

    /**
     * Chunk size, and also the stride packSendBuf uses to find chunk i at offset i * 1000.
     */
    private final int PACKAGE_LENGTH = 1000;
    // blueKeypos  蓝牙的传进来
    public TmsSend(BlueKeypos blueKeypos, String firmwarePath) {
        //搜索文件夹下的文件
        List<String> fileNames = searchFile(firmwarePath);
        if (fileNames.isEmpty()) {
            errCode = 1;
            errMsg = "no file found";
            return;
        }
        int index;
        //上面搜索到一堆文件 查找 .hex 文件的文件名称
        for (index = 0; index < fileNames.size(); index++) {
            String fileName = fileNames.get(index);
            // Picks the first name, in listing order, that contains .hex anywhere in it.
            if (fileName.indexOf(".hex") != -1)
                break;
        }
        // Stays null when no name matched, and packFirmwire then returns null, so the run ends as
        // a pack failure.
        String firmwarePathName = null;
        //把找到的 .hex 文件的路径拿到
        if (index < fileNames.size())
            firmwarePathName = firmwarePath + "/" + fileNames.get(index);
        //blueKeypos  蓝牙的传进来  执行固件更新
        startUpdateDevice(blueKeypos, firmwarePathName);
    }

    /**
     * Reads the whole file into one array sized from available(). On FileNotFoundException it sets
     * errCode and errMsg and returns null.
     */
    private byte[] getBytesFromFile(String filePathName) {
        byte[] data = null;
        File file = new File(filePathName);
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(
                    file));
            data = new byte[is.available()];
            is.read(data);
            is.close();
        } catch (FileNotFoundException e) {
            errCode = 1;
            errMsg = filePathName + " not found";
            e.printStackTrace();
        } catch (IOException e) {
            errCode = 1;
            errMsg = filePathName + " IOException";
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Output list: [0] a 4-byte big-endian total length, then 1000-byte chunks with the last one
     * shorter, then one empty package. Example: 2500 bytes give header, 1000, 1000, 500, empty, so
     * 5 entries. An empty file gives an empty list, which the sender reports as a pack failure
     * without sending.
     */
    private List<byte[]> packFirmwire(String firmwarePathName) {
        // Any exception, including a NullPointerException when the file could not be read, returns
        // null. startUpdateDevice then replaces errMsg with its pack failure message.
        try {
            if (firmwarePathName == null)
                return null;
            List<byte[]> data = new ArrayList<byte[]>();
            //得到固件包字节
            byte[] firmwareData = getBytesFromFile(firmwarePathName);
            //每1000个字节算一个包
            int packageNum = (firmwareData.length + PACKAGE_LENGTH - 1) / PACKAGE_LENGTH;
            // The package count above rounds up, for example (2500 + 999) / 1000 = 3.
            boolean isLastSendPackage = false;
            int i, packageLength = PACKAGE_LENGTH;
            //拆分固件包
            for (i = 0; i < packageNum; i++) {
                //如果是最后一包数据 包的大小为 总的减去已拆分的
                if (i == packageNum - 1) {
                    isLastSendPackage = true;
                    // The last chunk holds the remainder, for example 2500 - 2 * 1000 = 500. For
                    // an exact multiple such as 2000 it is a full 1000.
                    packageLength = firmwareData.length - i * PACKAGE_LENGTH;
                }

                // 队列的第一个元素为整个数据的长度
                if (i == 0)
                    //拆完后的 包 第一个元素 为 长度信息的数组
                    data.add(packSendBuf(firmwareData, -1, 0, isLastSendPackage));

                //数据包内容
                byte[] sendBuf = packSendBuf(firmwareData, i, packageLength,
                        isLastSendPackage);
                //添加到发送队列
                data.add(sendBuf);

                // The empty package always ends a non-empty list, so LastPackage is given to this
                // zero-length entry and never to a data chunk.
                if (isLastSendPackage) {
                    //若是最后一包 再添加一个空包
                    sendBuf = packSendBuf(firmwareData, i, 0, isLastSendPackage);
                    data.add(sendBuf);
                }
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Index -1 builds the header: four big-endian bytes of the whole image length, followed by
     * packageLength zero bytes (0 in use). Any other index copies packageLength bytes starting at
     * packageIndex * 1000. For example, 2500 bytes give the header 00 00 09 C4, and index 2 with
     * length 500 copies bytes 2000 to 2499.
     */
    private byte[] packSendBuf(byte[] firmwire, int packageIndex,
                               int packageLength, boolean isLastSendPackage) {
        //拆分固件包  每个包的大小 为 第几包 * total[每包的大小] 再取total 长度的数据
        byte[] temp = new byte[packageLength];
        if (packageIndex != -1)
            System.arraycopy(firmwire, packageIndex * PACKAGE_LENGTH, temp, 0,
                    packageLength);
        byte[] sendBuf;

        //第一包的时候   需要记录 整个包的长度进行数据发送 之后再拆分的
        int index = 0;
        if (packageIndex == -1) {
            sendBuf = new byte[4 + packageLength];

            int num = firmwire.length;
            sendBuf[index++] = (byte) ((num >> 24) & 0xFF);
            sendBuf[index++] = (byte) ((num >> 16) & 0xFF);
            sendBuf[index++] = (byte) ((num >> 8) & 0xFF);
            sendBuf[index++] = (byte) (num & 0xFF);
        } else
            sendBuf = new byte[packageLength];
        //拼装成需要发送的字节数组
        System.arraycopy(temp, 0, sendBuf, index, packageLength);
        return sendBuf;
    }

    /**
     * Returns bare names, not full paths. When the path cannot be listed, listFiles gives null,
     * which yields an empty list and the "no file found" result.
     */
    private List<String> searchFile(String firmwirePath) {
        List<String> filesName = new ArrayList<>();
        //搜索文件夹下的文件
        File dir = new File(firmwirePath + "/");
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                filesName.add(file.getName());
            }
        }
        return filesName;
    }

    /**
     * The package role follows list position: entry 0 is FirstPackage, the final entry is
     * LastPackage, and the rest are OtherPackage. A 2500-byte image therefore sends five commands
     * with P1 1, 2, 2, 2, 3.
     */
    private void startUpdateDevice(BlueKeypos blueKeypos, String filePathName) {
        //  filePathName  不为空 拆解包
        List<byte[]> data = packFirmwire(filePathName);
        if (data == null || data.isEmpty()) {
            errCode = 1;
            errMsg = "pack firmware data fail";
            return;
        }

        //发送固件包
        for (int i = 0; i < data.size(); i++) {
            UpdateFirmware updateFirmware;
            //如果是最后一个包  先等待
            if (i == data.size() - 1)
                try {
                    // The 500 ms pause happens only before the last entry. An interrupt is printed
                    // and sending continues.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            // 判断当前包是第几包
            if (i == 0)
                updateFirmware = new UpdateFirmware(UpdateFirmware.PackageState.FirstPackage, data.get(i));
            else if (i == data.size() - 1)
                updateFirmware = new UpdateFirmware(UpdateFirmware.PackageState.LastPackage, data.get(i));
            else
                updateFirmware = new UpdateFirmware(UpdateFirmware.PackageState.OtherPackage, data.get(i));

            // Sent with time-out argument 10. Any of the four exceptions caught below sets errCode
            // 1 and leaves the later packages unsent.
            try {
                // blueKeypos  蓝牙的传进来  执行指令下发  超时时间 10
                blueKeypos.execute(updateFirmware, 10);
            } catch (ContinueException e1) {
                Log.e("TmsSend", "TmsSend onFail: data");
                errCode = 1;
                errMsg = "TmsSend onFail(ContinueException)";
                return;
            } catch (MyCommandException e1) {
                Log.e("TmsSend", "TmsSend onFail: "
                        + e1.getErrorCode());
                errCode = 1;
                errMsg = "TmsSend onFail(MyCommandException): "
                        + e1.getErrorCode();
                return;
            } catch (PINPADException e1) {
                e1.printStackTrace();
                errCode = 1;
                errMsg = "TmsSend onFail(PINPADException)";
                return;
            } catch (SDKException e1) {
                e1.printStackTrace();
                errCode = 1;
                errMsg = "TmsSend onFail(SDKException)";
                return;
            }
        }
        // Reached only after every entry was sent, and it overwrites any errCode set while reading
        // the file.
        errCode = 0;
        errMsg = "update success";
    }
}
