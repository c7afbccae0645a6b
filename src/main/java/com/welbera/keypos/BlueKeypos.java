/*
 * Bridges framed commands to a payment terminal. execute() reads each Command's ins, p1 and p2 and
 * either handles it on the terminal (PIN pad key loading, card search, PIN entry, serial number
 * and version queries) or wraps it with BluetoothSend.OnSend and forwards it through
 * emvL2.doCommand, then hands the raw response to cmd.onReceive. AID and CAPK records sent through
 * execute are also appended to text files under /mnt/sdcard with an update flag, and each new
 * instance replays them to the device on a background thread. Card-search and PIN callbacks pass
 * their results back through the shared receiveData, isException and exception fields. A
 * one-permit semaphore makes execute wait for the callback to release it before it reads those
 * fields.
 */
package com.welbera.keypos;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.evretec.aidl.pinservice.OperationPinListener;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.ped.Ped;
import com.evretec.smartposapi.serialnumber.SerialNumberOperation;
import com.evretec.smartposapi.serialnumber.TerminalSerialNumberInfo;
import com.evretec.smartposapi.terminal.DeviceInfo;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.welbera.keypos.Util.Util;
import com.welbera.keypos.exception.ContinueException;
import com.welbera.keypos.exception.MyCommandException;
import com.welbera.smartposapi.card.CardReader;
import com.welbera.smartposapi.card.IcCardSearchCallback;
import com.welbera.smartposapi.card.MagCardSearchCallback;
import com.welbera.smartposapi.card.RfSearchCallback;
import com.welbera.smartposapi.emv2.EmvL2;
import com.evretec.utils.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Semaphore;

/*
 * interface for interacting with keypos
 */
public class BlueKeypos {
    /**
     * Read and written only through getRetData and setRetData; execute builds its result in a
     * local of the same name and never touches this field.
     */
    private byte[] retdata = null;
    /**
     * Latest raw response, written either by execute itself or by a card-search or PIN callback on
     * another thread, and parsed by cmd.onReceive once the semaphore is reacquired.
     */
    private byte[] receiveData;
    private EmvL2 emvL2;  //控制EMV流程的类
    /**
     * Status code that execute throws as a MyCommandException when isException is set; callbacks
     * store 0x9200, 0x6500 or 0x9300 here depending on their retCode.
     */
    private int exception;
    private Context context;
    private Ped ped;
    /**
     * Last line of aidUpdate.txt as read by addAIDAndCapk; only the exact value "1" triggers a
     * replay of aid.txt.
     */
    private String addedAID = "0";
    /**
     * Last line of capkUpdate.txt; only "1" triggers a replay of capk.txt.
     */
    private String addedCapk = "0";
    /**
     * Single permit that hands control from asynchronous callbacks back to execute: a branch takes
     * it before starting the operation, the callback gives it back, and the acquire near the end
     * of execute blocks until then.
     */
    private final Semaphore semaphore = new Semaphore(1);
    /**
     * Set by a callback or a failed search so that execute throws the stored exception code
     * instead of parsing receiveData; cleared again right before the throw.
     */
    private boolean isException = false;

    public BlueKeypos(final Context context) {
        this.context = context;
        emvL2 = EmvL2.getInstance(context, context.getPackageName());
        emvL2.enableVi218Mode();
        ped = Ped.getInstance();
        // The DeviceInit frame is sent synchronously, so construction blocks until doCommand
        // returns; the response is only logged.
        Log.d("BlueKeypos", "device init:" + Util.BytesToString(emvL2.doCommand(BluetoothSend.OnSend(new DeviceInit().onSend()))));
        // The AID and CAPK replay runs off the calling thread, so execute can be called while
        // UpdateAppID frames are still going through the same emvL2.
        new Thread(new Runnable() {
            @Override
            public void run() {
                addAIDAndCapk();
            }
        }).start();
    }

    /**
     * Replays the stored AID and CAPK entries to the device when their update flags are set.
     */
    private void addAIDAndCapk() {
        // aid.txt and capk.txt hold one hex record per line, appended by the ins 0x44 branch of
        // execute. The two Update files hold the "1" or "0" flag that branch sets.
        File AIDFile = new File("/mnt/sdcard/aid.txt");
        File CAPKFile = new File("/mnt/sdcard/capk.txt");
        File AIDUpdateFile = new File("/mnt/sdcard/aidUpdate.txt");
        File CAPKUpdateFile = new File("/mnt/sdcard/capkUpdate.txt");
        if (AIDUpdateFile.exists()) {
            try {
                InputStream inputStream = new FileInputStream(AIDUpdateFile);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                // Each line overwrites addedAID, so the flag is the file's last line; an empty
                // file leaves the default "0".
                while ((line = bufferedReader.readLine()) != null) {
                    addedAID = line;
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (CAPKUpdateFile.exists()) {
            try {
                InputStream inputStream = new FileInputStream(CAPKUpdateFile);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    addedCapk = line;
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A missing aid.txt skips the reset below, so the flag stays "1" and the replay is tried
        // again on the next construction.
        if (addedAID.equals("1")) {
            if (AIDFile.exists()) {
                try {
                    InputStream inputStream = new FileInputStream(AIDFile);
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Every stored record is resent, not only new ones, because aid.txt is
                        // only ever appended to. p1 0x00 and p2 0x11 match the values that made
                        // execute store the record.
                        Command command = new UpdateAppID((byte) 0x00, (byte) 0x11, Util.StringToBytes(line));
                        Log.d("BlueKeypos", "update aid: " + Util.BytesToString(emvL2.doCommand(BluetoothSend.OnSend(command.onSend()))));
                    }
                    inputStream.close();
                    // The flag is cleared only after every line was sent without an IOException; a
                    // failure leaves it at "1" for the next instance.
                    FileOutputStream outStream = new FileOutputStream(AIDUpdateFile, false);
                    outStream.write("0".getBytes());
                    outStream.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (addedCapk.equals("1")) {
            if (CAPKFile.exists()) {

                try {
                    InputStream inputStream = new FileInputStream(CAPKFile);
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Same UpdateAppID command but with p1 0x01, matching the ins 0x44 p1 1
                        // branch that wrote capk.txt.
                        Command command = new UpdateAppID((byte) 0x01, (byte) 0x11, Util.StringToBytes(line));
                        Log.d("BlueKeypos", "update capk:" + emvL2.doCommand(BluetoothSend.OnSend(command.onSend())));
                    }
                    inputStream.close();
                    FileOutputStream outStream = new FileOutputStream(CAPKUpdateFile, false);
                    outStream.write("0".getBytes());
                    outStream.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void exit() {
    }

    public byte[] getRetData() {
        return retdata;
    }

    public void setRetData(byte[] retdata) {
        this.retdata = retdata;
    }

    /**
     * Numeric form of the "9000" suffix that execute appends to the responses it builds locally.
     */
    public final int STA_SUCCESS = 0x9000;

    /**
     * Cancels the pending search on all three readers (7 is the 0x01 | 0x02 | 0x04 mask passed to
     * searchCard). It also returns the permit taken before the search, so the later acquire in
     * execute does not block when searchCard throws.
     */
    private void stopSearch() {
        CardReader cr = CardReader.getInstance();
        cr.stopSearch(7);
        semaphore.release();
    }

    /**
     * Runs one command and returns what cmd.onReceive makes of the response, or throws
     * MyCommandException with a status code. ins 0x15 returns early without the semaphore. ins
     * 0x41 (except p2 1) and ins 0x18 start an asynchronous operation and rely on the final
     * acquire to wait for its callback. The other paths set receiveData synchronously, so that
     * acquire succeeds at once. timeout is used only by the card search.
     */
    public byte[] execute(Command cmd, int timeout) throws PINPADException, SDKException, ContinueException, MyCommandException {
        if (cmd.ins == 0x15) {
            boolean flag = false;
            String kek = null;
            String checkValue = null;
            String keyStr = null;
            // Except for p2 0 and -16, sendData is hex text: two chars of keyStr, two chars giving
            // the key length in bytes, the key, then 16 chars of check value. Example: "0110" plus
            // 32 key chars plus 16 check chars gives keyLen 0x10*2 = 32, kek = chars 4 to 35,
            // checkValue = chars 36 to 51, and keyStr = "01". Shorter input makes substring throw
            // StringIndexOutOfBoundsException.
            if (cmd.p2 != -16 && cmd.p2 != 0) {
                String sendData = Util.BytesToString(cmd.sendData);
                int keyLen = Integer.parseInt(sendData.substring(2, 4), 16) * 2;
                kek = sendData.substring(4, 4 + keyLen);
                checkValue = sendData.substring(4 + keyLen, 20 + keyLen);
                keyStr = sendData.substring(0, 2);
            }
            // Saves keyStr and checkValue for the slot being loaded, replacing the previous file:
            // p2 1 and -15 go to trackInfo.txt, 3 and -13 to pinInfo.txt, and 4 and -12 to
            // emvInfo.txt. An IOException is only printed, and loading still goes ahead.
            switch (cmd.p2) {
                case 1:
                case -15:
                    try {
                        File trackInfo = new File("/mnt/sdcard/trackInfo.txt");
                        if (!trackInfo.exists()) {
                            trackInfo.createNewFile();
                        }
                        FileOutputStream outputStream = new FileOutputStream(trackInfo, false);
                        outputStream.write(keyStr.getBytes());
                        outputStream.write("\r\n".getBytes());
                        outputStream.write(checkValue.getBytes());
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                case -13:
                    try {
                        File pinInfo = new File("/mnt/sdcard/pinInfo.txt");
                        if (!pinInfo.exists()) {
                            pinInfo.createNewFile();
                        }
                        FileOutputStream outputStream = new FileOutputStream(pinInfo, false);
                        outputStream.write(keyStr.getBytes());
                        outputStream.write("\r\n".getBytes());
                        outputStream.write(checkValue.getBytes());
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                case -12:
                    try {
                        File emvInfo = new File("/mnt/sdcard/emvInfo.txt");
                        if (!emvInfo.exists()) {
                            emvInfo.createNewFile();
                        }
                        FileOutputStream outputStream = new FileOutputStream(emvInfo, false);
                        outputStream.write(keyStr.getBytes());
                        outputStream.write("\r\n".getBytes());
                        outputStream.write(checkValue.getBytes());
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // p2 0 loads the first 32 hex chars of sendData with loadMKey, and -16 passes all of
            // sendData. 1, 3 and 4 call loadWorkKeyByIdx with 2, 3 or 4 as the third byte. -15,
            // -13 and -12 call loadPlainDesKey with 2, 3 or 4. Any other p2 leaves flag false and
            // ends in 0x9403.
            switch (cmd.p2) {
                case 0:
                    kek = Util.BytesToString(cmd.sendData).substring(0, 32);
                    flag = ped.loadMKey((byte) 2, (byte) 2, kek, 1, 1, null, false);
                    break;
                case -16:
                    flag = ped.loadMKey((byte) -1, (byte) 1, Util.BytesToString(cmd.sendData), 1, 2, null, false);
                    break;
                case 1:
                    flag = ped.loadWorkKeyByIdx((byte) 1, (byte) 1, (byte) 2, kek, null);
                    break;
                case 3:
                    flag = ped.loadWorkKeyByIdx((byte) 1, (byte) 2, (byte) 3, kek, null);
                    break;
                case 4:
                    flag = ped.loadWorkKeyByIdx((byte) 1, (byte) 1, (byte) 4, kek, null);
                    break;
                case -15:
                    flag = ped.loadPlainDesKey((byte) 2, kek);
                    break;
                case -13:
                    flag = ped.loadPlainDesKey((byte) 3, kek);
                    break;
                case -12:
                    flag = ped.loadPlainDesKey((byte) 4, kek);
                    break;
            }
            if (!flag) {
                throw new MyCommandException(0x9403);
            }
            // A successful load answers with the bytes 90 00 directly, bypassing cmd.onReceive and
            // the semaphore.
            return Util.StringToBytes("9000");
        } else if (cmd.ins == 0x41) {
            // Takes the permit before the operation starts; the final acquire in execute then
            // waits until a callback or the p2 1 path gives it back.
            try {
                semaphore.acquire();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // p2 1 forwards the command without a card search, so the permit is returned straight
            // away.
            if (cmd.p2 == 1) {
                receiveData = emvL2.doCommand(BluetoothSend.OnSend(cmd.onSend()));
                semaphore.release();
            } else {
                try {
                    final CardReader cr = CardReader.getInstance();
                    // A timed-out search calls back from all three readers: only the first result
                    // counts, so the next execute() starts with no permit or exception left over.
                    final int[] results = {0};
                    cr.setMagCardSearchCallback(new MagCardSearchCallback() {
                        public void onSearchResult(int retCode) {
                            if (results[0]++ > 0) return;
                            switch (retCode) {
                                case 0:
                                    // Flips bits of cmd.p1 before forwarding, so the device gets a
                                    // p1 that depends on the reader that found the card. From p1
                                    // 0x00, a magnetic card sends 0x06, an IC card 0x05 and a
                                    // contactless card 0x03. The change stays on the caller's
                                    // Command object.
                                    cmd.p1 ^= 0x06;
                                    receiveData = emvL2.doCommand(BluetoothSend.OnSend(cmd.onSend()));
                                    Log.d("BlueKeypos", "read mag card:" + Util.BytesToString(receiveData));
                                    break;
                                // A failure only records a status code here; execute throws it
                                // after it reacquires the semaphore.
                                case 1:
                                    isException = true;
                                    exception = 0x9200;
                                    break;
                                default:
                                    isException = true;
                                    exception = 0x9300;
                                    break;
                            }
                            // Released after success and failure alike, so the waiting execute
                            // resumes after the first callback.
                            semaphore.release();
                        }
                    });

                    cr.setIcCardSearchCallback(new IcCardSearchCallback() {
                        public void onSearchResult(int retCode) {
                            if (results[0]++ > 0) return;
                            switch (retCode) {
                                case 0:
                                    cmd.p1 ^= 0x05;
                                    receiveData = emvL2.doCommand(BluetoothSend.OnSend(cmd.onSend()));
                                    Log.d("BlueKeypos", "read ic card:" + Util.BytesToString(receiveData));
                                    break;
                                case 1:
                                    isException = true;
                                    exception = 0x9200;
                                    break;
                                // Only the IC reader maps retCode 2 to its own status code.
                                case 2:
                                    isException = true;
                                    exception = 0x6500;
                                    break;
                                default:
                                    isException = true;
                                    exception = 0x9300;
                                    break;
                            }
                            semaphore.release();
                        }
                    });

                    cr.setRfSearchCallback(new RfSearchCallback() {
                        public void onSearchResult(int retCode, int CardType, byte[] CardNo, byte[] CardAtr) {
                            if (results[0]++ > 0) return;
                            if (retCode == 0) {
                                cmd.p1 ^= 0x03;
                                receiveData = emvL2.doCommand(BluetoothSend.OnSend(cmd.onSend()));
                                Log.d("BlueKeypos", "read rf card:" + Util.BytesToString(receiveData));
                            } else {
                                if (retCode == 1) {
                                    isException = true;
                                    exception = 0x9200;
                                } else {
                                    isException = true;
                                    exception = 0x9300;
                                }
                            }
                            semaphore.release();
                        }
                    });

                    // search magnetic, IC and contactless cards at once
                    cr.searchCard((byte) (0x01 | 0x02 | 0x04), timeout);
                } catch (Exception e) {
                    // Any exception while registering callbacks or starting the search becomes
                    // status 0x9300 through the shared fields, after stopSearch returns the
                    // permit.
                    e.printStackTrace();
                    stopSearch();
                    isException = true;
                    exception = 0x9300;
                }
            }
        } else if (cmd.ins == 0x18) {
            try {
                semaphore.acquire();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // Options for the PIN pad entry: online PIN, allowed lengths 4 to 10, timeout 60 and
            // randomKeyNum off.
            Bundle data = new Bundle();
            data.putBoolean("isOnline", true);
            data.putString("promptString", "Please input the password");
            data.putIntArray("pinLimit", new int[]{4, 5, 6, 7, 8, 9, 10});
            // pinAlgMode is set only for p2 0 and 0x10; any other p2 starts the entry without it.
            if (cmd.p2 == 0) {
                data.putInt("pinAlgMode", (byte) 0x85);
            } else if (cmd.p2 == 0x10) {
                data.putInt("pinAlgMode", 0x08);
            }
            data.putInt("desType", 0x01);
            data.putInt("keysType", 0x00);
            data.putInt("timeout", 60);
            data.putBoolean("randomKeyNum", false);

            // Returns immediately. The listener runs later, and each of onConfirm, onError and
            // onCancel releases the permit taken above, which unblocks the final acquire.
            ped.startPinInput(context, 5, data, new OperationPinListener() {
                @Override
                public void onInput(int len, int key) {

                }

                @Override
                public void onConfirm(byte[] encPinblock, boolean isCacnelDirectly) {
                    // The response is the encrypted PIN block followed by the two bytes 90 00.
                    receiveData = Util.concat(encPinblock, Util.StringToBytes("9000"));
                    semaphore.release();
                }

                @Override
                public void onError(int error) {
                    isException = true;
                    exception = 0x9300;
                    semaphore.release();
                }

                @Override
                public void onCancel() {
                    // Cancel is reported with the same 0x9300 code as an error.
                    isException = true;
                    exception = 0x9300;
                    semaphore.release();
                }
            });
        } else if (cmd.ins == 0x44) {
            // AID (p1 0) and CAPK (p1 1) records are forwarded to the device and also appended as
            // hex to a file, with the update flag set to "1", so the constructor's background
            // replay sends them again on the next start. A failed file write is only printed, and
            // the command is still forwarded.
            if (cmd.p1 == 0 && cmd.p2 == 0x11) {
                try {
                    File aidFile = new File("/mnt/sdcard/aid.txt");
                    if (!aidFile.exists()) {
                        aidFile.createNewFile();
                    }
                    // Append mode keeps every earlier record, while the flag file below is
                    // overwritten.
                    FileOutputStream outputStream = new FileOutputStream(aidFile, true);
                    outputStream.write(Util.BytesToString(cmd.sendData).getBytes());
                    outputStream.write("\r\n".getBytes());
                    outputStream.close();
                    File AIDFile = new File("/mnt/sdcard/aidUpdate.txt");
                    if (!AIDFile.exists()) {
                        AIDFile.createNewFile();
                    }
                    FileOutputStream AIDoutputStream = new FileOutputStream(AIDFile, false);
                    AIDoutputStream.write("1".getBytes());
                    AIDoutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                receiveData = emvL2.doCommand(BluetoothSend.OnSend(cmd.onSend()));
            } else if (cmd.p1 == 1 && cmd.p2 == 0x11) {
                try {
                    File capkFile = new File("/mnt/sdcard/capk.txt");
                    if (!capkFile.exists()) {
                        capkFile.createNewFile();
                    }
                    FileOutputStream outputStream = new FileOutputStream(capkFile, true);
                    outputStream.write(Util.BytesToString(cmd.sendData).getBytes());
                    outputStream.write("\r\n".getBytes());
                    outputStream.close();
                    File CAPKFile = new File("/mnt/sdcard/capkUpdate.txt");
                    if (!CAPKFile.exists()) {
                        CAPKFile.createNewFile();
                    }
                    FileOutputStream CAPKoutputStream = new FileOutputStream(CAPKFile, false);
                    CAPKoutputStream.write("1".getBytes());
                    CAPKoutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                receiveData = emvL2.doCommand(BluetoothSend.OnSend(cmd.onSend()));
            } else {
                switch (cmd.p1) {
                    case 0x02:
                        /**
                         * get SN
                         */
                        TerminalSerialNumberInfo terminalSerialNumberInfo = SerialNumberOperation.getInstance().queryTerminalSn((byte) 0x02, (byte) 0x06);
                        // The serial number text goes through StringUtil.str2HexStr with spaces
                        // stripped and "9000" appended, and Util.StringToBytes then turns that hex
                        // text into bytes.
                        receiveData = Util.StringToBytes(StringUtil.str2HexStr(terminalSerialNumberInfo.getSN()).replace(" ", "") + "9000");
                        break;
                    case 0x05:
                        switch (cmd.p2) {
                            case 0x01:
                                /**
                                 * terminal version
                                 */
                                receiveData = Util.StringToBytes(StringUtil.str2HexStr("1.0").replace(" ", "") + "9000");
                                break;
                            case 0x00:
                                /**
                                 * core version
                                 */
                                DeviceInfo deviceInfo = new DeviceInfo();
                                deviceInfo = TerminalManager.getInstance().getDeviceInfo();
                                // Firmware version followed by boot version, each converted the
                                // same way as the serial number, with one "9000" at the end.
                                String StrBuff = StringUtil.str2HexStr(deviceInfo.getFirmwareVersion()).replace(" ", "") + StringUtil.str2HexStr(deviceInfo.getBootVersion()).replace(" ", "") + "9000";
                                receiveData = Util.StringToBytes(StrBuff);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        // Other p1 values are forwarded to the device unchanged.
                        receiveData = emvL2.doCommand(BluetoothSend.OnSend(cmd.onSend()));
                }
            }
        } else {
            // Every other ins goes straight to the device, and its response is parsed below.
            receiveData = emvL2.doCommand(BluetoothSend.OnSend(cmd.onSend()));
        }
        Log.d("BlueKeypos", "receiveData:" + Util.BytesToString(receiveData));
        try {
            // Blocks until the permit is free: at once on synchronous paths, or until the first
            // card-search or PIN callback releases it.
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Errors reported by a callback are thrown here. The flag is cleared and the permit
        // returned first, so the next execute starts with no error pending.
        if (isException) {
            isException = false;
            semaphore.release();
            throw new MyCommandException(exception);
        }
        // This local shadows the field, so getRetData does not see this value.
        byte[] retdata = null;
        try {
            // cmd.onReceive turns the raw response into the result. Its MyCommandException is
            // rethrown with the same error code after the permit is returned.
            retdata = cmd.onReceive(receiveData);
        } catch (MyCommandException e) {
            semaphore.release();
            throw new MyCommandException(e.getErrorCode());
        }
        semaphore.release();
        return retdata;
    }
}
