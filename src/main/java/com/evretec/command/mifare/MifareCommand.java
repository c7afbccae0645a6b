package com.evretec.command.mifare;

import com.evretec.command.Transfer;
import com.evretec.command.BaseCommand;
import com.evretec.command.CommandResponse;
import com.evretec.exception.MifareDriverException;
import com.evretec.exception.SDKException;
import com.evretec.utils.StringUtil;

/**
 * Driver for the card commands, all sent under tag 0xE2. The plain methods return the card status
 * byte. The Report variants deliver it through MifareDriverException.
 */
public class MifareCommand extends BaseCommand {
    private static MifareCommand instance;
    private MifareCommand() {
    }

    /**
     * This is a lazily created singleton. The constructor is private, so this is the only way to
     * obtain the instance.
     */
    public static MifareCommand getInstance() {
        if (instance == null) {
            instance = new MifareCommand();
        }
        return instance;
    }

    /**
     *  select card
     * @param param01   first param
     * @param param02   second param
     * @param param03   third param
     * @return          set result
     * @throws SDKException
     */
    public boolean selectCard(byte param01, byte[] param02, byte param03) throws SDKException {
        // param02 must be exactly 4 bytes. param03 must be within 0..63. Since byte is signed,
        // inputs 0x80..0xFF are negative and are rejected as well.
        if (param02 == null || param02.length != 4)
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

        if (param03 < 0 || param03 > 63)
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

        byte[] tag = {(byte) 0xE2, 0x03};
        // The frame is param01, the 4 bytes of param02, then param03, for 6 bytes in all.
        byte[] cmd = new byte[param02.length + 2];
        cmd[0] = param01;
        int offset = appandFIXEDBuffer(cmd, 1, param02);
        cmd[offset] = param03;

        CommandResponse response = Transfer.getInstance().translate(tag, cmd, 5000, 0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
            return true;
        }else
            throw new SDKException(response.getRespCode());
    }

    /**
     *  authenticate
     * @param param01   first param
     * @param param02   second param
     * @param param03   third param
     * @param param04   fourth param
     * @return          return value
     * @throws SDKException
     */
    public byte authenticate(byte param01, byte[] param02, byte param03, byte[] param04) throws SDKException {
        if (param02 == null || param02.length != 4 || param04 == null || param04.length != 6)
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

        if (param03 < 0 || param03 > 63)
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

        byte[] tag = {(byte) 0xE2, 0x04};
        // The frame is param01, the 4 bytes of param02, param03, then the 6 bytes of param04: 12
        // bytes.
        byte[] cmd = new byte[2 + param02.length + param04.length];
        cmd[0] = param01;
        int offset = appandFIXEDBuffer(cmd, 1, param02);
        cmd[offset] = param03;
        appandFIXEDBuffer(cmd, offset + 1, param04);

        CommandResponse cr = Transfer.getInstance().translate(tag, cmd, 5000, 0);

        // A terminal-level failure comes back as 0xFF rather than an exception.
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cr.getRespCode()))
            return cr.getParams()[0];
        else
            return (byte) 0xFF;
    }

    /**
     *  read block
     * @param param01   block index
     * @return          if fail ,exception will be thrown ,otherwise return data
     * @throws SDKException
     * @throws MifareDriverException
     */
    public byte[] readBlock(byte param01) throws SDKException,MifareDriverException {
        byte[] tag = {(byte)0xE2,0x05};
        byte[] cmd = {param01};
        CommandResponse cr = Transfer.getInstance().translate(tag, cmd, 2000, 0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cr.getRespCode())){
            // The first response byte is the card status. Only 0x00 yields data: the 16-byte block
            // that follows the status byte. Any other status is raised as MifareDriverException
            // with its hex text.
            if(cr.getParams()[0] == 0x00){
                byte[] ret = getFIXBuffer(cr.getParams(),16,1).data;
                return ret;
            }else{
                throw new MifareDriverException(StringUtil.byte2HexStr(new byte[]{cr.getParams()[0]}));
            }
        }else
            throw new SDKException(cr.getRespCode());
    }

    /**
     *  write block
     * @param param01   block index
     * @param param02   data
     * @return          return value
     * @throws SDKException
     */
    public byte writeBlock(byte param01, byte[] param02) throws SDKException{

        // Block data must be exactly 16 bytes, giving a 17-byte frame.
        if(param02 == null || param02.length != 16)
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

        byte[] tag = {(byte)0xE2, 0x06};
        byte[] cmd = new byte[param02.length+1];
        cmd[0] = param01;
        appandFIXEDBuffer(cmd, 1, param02);

        CommandResponse cr = Transfer.getInstance().translate(tag, cmd, 2000, 0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cr.getRespCode()))
            return cr.getParams()[0];
        else
            return (byte) 0xFF;

    }

    /**
     *  increment operation
     * @param param01   block index
     * @param param02   data matrix
     * @return          return value
     * @throws SDKException
     */
    public byte increment(byte param01, byte[] param02) throws SDKException {

        // The value operand must be exactly 4 bytes, giving a 5-byte frame. Increment uses
        // subcommand 0x08 and decrement uses 0x07.
        if(param02 == null || param02.length != 4)
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

        byte[] tag = {(byte)0xE2, 0x08};
        byte[] cmd = new byte[param02.length+1];
        cmd[0] = param01;
        appandFIXEDBuffer(cmd, 1, param02);

        CommandResponse cr = Transfer.getInstance().translate(tag, cmd, 2000, 0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cr.getRespCode())){
            return cr.getParams()[0];
        }else
            return (byte) 0xFF;

    }

    /**
     *  decrement operation
     * @param param01   block index
     * @param param02   data matrix
     * @return          return value
     * @throws SDKException
     */
    public byte decrement(byte param01, byte[] param02) throws SDKException{

        if(param02 == null || param02.length != 4)
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

        byte[] tag = {(byte)0xE2,0x07};
        byte[] cmd = new byte[param02.length+1];
        cmd[0] = param01;
        appandFIXEDBuffer(cmd, 1, param02);

        CommandResponse cr = Transfer.getInstance().translate(tag, cmd, 2000, 0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cr.getRespCode()))
            return cr.getParams()[0];
        else
            return (byte) 0xFF;

    }

    /**
     *  init value in block
     * @param param01   value block index
     * @param param02   data
     * @return          set result
     * @throws SDKException
     */
    public boolean initValue(byte param01, byte param02) throws SDKException{
        // Both bytes are sent as given, with no range check.
        byte[] tag = {(byte)0xE2,0x02};
        byte[] cmd = {param01,param02};

        CommandResponse cr = Transfer.getInstance().translate(tag, cmd, 2000, 0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cr.getRespCode()))
            return true;
        else{
            throw new SDKException(cr.getRespCode());
        }
    }

    /**
     *  load key
     * @param param01   key type
     * @param param02   key index
     * @param param03   key
     * @return set result
     * @throws SDKException
     */
    public boolean loadKey(byte param01, byte param02, byte[] param03) throws SDKException {
        byte[] tag = {(byte)0xE2,0x01};

        // The key length is not checked here. Any non-null key is sent after the two header bytes.
        if(param03 == null)
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

        byte[] cmd = new byte[2+param03.length];
        cmd[0] = param01;
        cmd[1] = param02;
        appandFIXEDBuffer(cmd, 2, param03);

        CommandResponse cr = Transfer.getInstance().translate(tag, cmd, 2000, 0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cr.getRespCode()))
            return true;
        else{
            throw new SDKException(cr.getRespCode());
        }
    }

    /**
     *  decrement operation
     * @param param01   block index
     * @param param02   data matrix
     * @throws SDKException
     * @throws MifareDriverException   carries the card status byte whenever the terminal answers
     */
    public void decrementReport(byte param01, byte[] param02) throws SDKException,MifareDriverException {
        // This method never returns normally. When the terminal answers OK, even a zero status
        // arrives as MifareDriverException, so callers must read the status from its message.
        if(param02 == null || param02.length != 4)
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

        byte[] tag = {(byte)0xE2,0x07};
        byte[] cmd = new byte[param02.length+1];
        cmd[0] = param01;
        appandFIXEDBuffer(cmd, 1, param02);

        CommandResponse cr = Transfer.getInstance().translate(tag, cmd, 2000, 0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cr.getRespCode())){
            throw new MifareDriverException(StringUtil.byte2HexStr(new byte[]{cr.getParams()[0]}));
        }
        else{
            throw new SDKException(cr.getRespCode());
        }
    }

    /**
     *  increment operation
     * @param param01   block index
     * @param param02   data matrix
     * @throws SDKException
     * @throws MifareDriverException   carries the card status byte whenever the terminal answers
     */
    public void incrementReport(byte param01, byte[] param02) throws SDKException,MifareDriverException {

        if(param02 == null || param02.length != 4)
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

        byte[] tag = {(byte)0xE2, 0x08};
        byte[] cmd = new byte[param02.length+1];
        cmd[0] = param01;
        appandFIXEDBuffer(cmd, 1, param02);

        CommandResponse cr = Transfer.getInstance().translate(tag, cmd, 2000, 0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cr.getRespCode())){
            throw new MifareDriverException(StringUtil.byte2HexStr(new byte[]{cr.getParams()[0]}));
        }  else
            throw new SDKException(cr.getRespCode());

    }

    /**
     *  authenticate
     * @param param01   first param
     * @param param02   second param
     * @param param03   third param
     * @param param04   fourth param
     * @throws SDKException
     * @throws MifareDriverException   carries the card status byte whenever the terminal answers
     */
    public void authenticateReport(byte param01, byte[] param02, byte param03, byte[] param04) throws SDKException,MifareDriverException {

        // The checks and the 12-byte frame match authenticate. Only the way the status is reported
        // differs.
        if (param02 == null || param02.length != 4 || param04 == null || param04.length != 6)
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

        if (param03 < 0 || param03 > 63)
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

        byte[] tag = {(byte) 0xE2, 0x04};
        byte[] cmd = new byte[2 + param02.length + param04.length];
        cmd[0] = param01;
        int offset = appandFIXEDBuffer(cmd, 1, param02);
        cmd[offset] = param03;
        appandFIXEDBuffer(cmd, offset + 1, param04);

        CommandResponse cr = Transfer.getInstance().translate(tag, cmd, 5000, 0);

        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cr.getRespCode())){
            throw new MifareDriverException(StringUtil.byte2HexStr(new byte[]{cr.getParams()[0]}));
        }  else
            throw new SDKException(cr.getRespCode());
    }

    /**
     *  write block
     * @param param01   block index
     * @param param02   data
     * @throws SDKException
     * @throws MifareDriverException   carries the card status byte whenever the terminal answers
     */
    public void writeBlockReport(byte param01, byte[] param02) throws SDKException,MifareDriverException{

        // Block operations use a 2000 ms timeout, while select and authenticate allow 5000 ms.
        if(param02 == null || param02.length != 16)
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

        byte[] tag = {(byte)0xE2, 0x06};
        byte[] cmd = new byte[param02.length+1];
        cmd[0] = param01;
        appandFIXEDBuffer(cmd, 1, param02);

        CommandResponse cr = Transfer.getInstance().translate(tag, cmd, 2000, 0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cr.getRespCode())) {
            throw new MifareDriverException(StringUtil.byte2HexStr(new byte[]{cr.getParams()[0]}));
        } else
            throw new SDKException(cr.getRespCode());
    }
    
    /**
     *  error code query
     * @param param01   operation mode
     * @param param02   sector index
     * @throws MifareDriverException   carries the returned code whenever the terminal answers
     * @throws SDKException
     */
    public void queryErrorCode(byte param01, byte param02) throws MifareDriverException,SDKException {
        byte[] tag = {(byte)0xE2, 0x09};

        byte[] cmd = {param01,param02};

        CommandResponse cr = Transfer.getInstance().translate(tag, cmd, 2000, 0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cr.getRespCode())){
            // The returned code is always delivered through the exception, never as a return
            // value.
            byte retCode = cr.getParams()[0];
            throw new MifareDriverException(StringUtil.byte2HexStr(new byte[]{retCode}));
        }  else
            throw new SDKException(cr.getRespCode());
    }
}
