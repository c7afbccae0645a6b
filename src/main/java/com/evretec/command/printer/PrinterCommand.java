/*
 * Builds printer commands as a two-byte tag plus a parameter body, sends each through the shared
 * Transfer instance's translate call with a per-command timeout, and interprets the reply. Every
 * public method throws SDKException carrying the response code when it differs from
 * TERMINAL_CMD_RSP_CODE_OK[0]. The four methods returning PrintRespCode decode the first reply
 * byte with parseStatus and fall back to print_Unknow when an OK reply carries no parameter bytes.
 * Callers reach the methods through one lazily created instance held in a static field.
 */
package com.evretec.command.printer;

import com.evretec.command.Transfer;
import com.evretec.command.BaseCommand;
import com.evretec.command.CommandResponse;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.smartposapi.printer.PrinterParameter;
import com.evretec.utils.LengthUtil;

public class PrinterCommand extends BaseCommand{

    private static PrinterCommand instance;

    /**
     * The first call creates the instance and later calls return that same object.
     */
    public static PrinterCommand getInstance(){
        if(instance == null)
            instance = new PrinterCommand();
        return instance;
    }

    /**
     * Maps one status byte to a single PrintRespCode: zero means success, otherwise the bits are
     * tested in the order 0x08, 0x10, 0x20, 0x40, 0x80 and the first set bit wins.
     */
    private PrintRespCode parseStatus(byte status){
        PrintRespCode result = PrintRespCode.print_Unknow;
        // Example: 0x48 has both 0x08 and 0x40 set and yields Printer_PaperLack because 0x08 is
        // tested first, while 0x03 sets none of the tested bits and stays print_Unknow.
        if((status&0xFF) == 0x00){
            result = PrintRespCode.Print_Success;
        }else if((status&0x08) == 0x08){
            result = PrintRespCode.Printer_PaperLack;
        }else if((status&0x10) == 0x10){
            result = PrintRespCode.Printer_PaperTypeError;
        }else if((status&0x20) == 0x20){
            result = PrintRespCode.Printre_TooHot;
        }else if((status&0x40) == 0x40){
            result = PrintRespCode.Printer_Busy;
        }else if((status&0x80) == 0x80){
            result = PrintRespCode.Printer_Vol_TooLow;
        }
        return result;
    }

    /**
    * check the printer status
    *
    * @return the status of printer
    **/
    public PrintRespCode getPrintStatus() throws SDKException {
        byte[] tag = {0x1B,0x47};
        byte[] cmd = {0x53};
        CommandResponse response = Transfer.getInstance().translate(tag, cmd, 5000, 0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
            byte[] params = response.getParams();
            if(params != null && params.length>0)
                return parseStatus(params[0]);
        }else
            throw new SDKException(response.getRespCode());
        // Reached only when the reply is OK but its parameter array is null or empty.
        return PrintRespCode.print_Unknow;
    }

    /**
    * print data
    *
    * @param param1   first param
    * @param param2   second param
    * @param param3   third param
    * @param param4   fourth param
    * @param param5   fifth param
    * @param param6   sixth param
    * @return the status of print driver
     */
    public PrintRespCode printBlockData(byte param1, byte param2, byte param3, byte[] param4, byte[] param5, byte[] param6) throws SDKException {
        byte[] tag = {0x1B,0x50};
        if(param5 == null || param6 == null)
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);

        // Body layout is p1, p2, p3, a two-byte length of param4, param4, param5 with no length
        // prefix, a two-byte length of param6, then param6. The extra 4 counts the two length
        // prefixes. For example, lengths 2, 3 and 4 give 3+2+3+4+4 = 16 bytes, with param5 at
        // index 7 and param6 at index 12.
        byte[] cmd = null;
        if(param4 != null)
            cmd = new byte[3+param4.length+param5.length+param6.length+4];
        else
            cmd = new byte[3+param5.length+param6.length+4];

        cmd[0] = param1;
        cmd[1] = param2;
        cmd[2] = param3;

        // Starts at 5 because indices 3 and 4 are held for param4's length prefix. When param4 is
        // null that prefix is zero and param5 begins at index 5.
        int offset = 5;
        if(param4 != null){
            // Only the first two bytes of the encoded length are written into the body.
            byte[] len = LengthUtil.len2LLVAR(param4.length);
            System.arraycopy(param4, 0, cmd, offset, param4.length);
            cmd[3] = len[0];
            cmd[4] = len[1];
            offset += param4.length;
        }else{
            cmd[3] = 0x00;
            cmd[4] = 0x00;
        }

        System.arraycopy(param5, 0, cmd, offset, param5.length);
        offset += param5.length;

        // The prefix for param6 sits right after param5, so its position depends on both earlier
        // variable-length fields.
        byte[] len = LengthUtil.len2LLVAR(param6.length);
        cmd[offset++] = len[0];
        cmd[offset++] = len[1];
        System.arraycopy(param6, 0, cmd, offset, param6.length);

        // Uses a 10000 ms timeout, twice the 5000 ms used by most other commands here.
        CommandResponse response = Transfer.getInstance().translate(tag, cmd, 10000,0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
            byte[] params = response.getParams();
            if(params != null && params.length>0)
                return parseStatus(params[0]);
        }else
            throw new SDKException(response.getRespCode());

        return PrintRespCode.print_Unknow;
    }


    /**
    * write data to flash
    *
    * @param param1   first param
    * @param param2   second param
    * @param param3   third param
    * @param param4   fourth param
    * @param param5   fifth param
    * @return the status of print driver
     */
    public PrintRespCode writeFlashData(int param1, int param2, byte[] param3, int param4, byte[] param5) throws SDKException {
        // The body is the low bytes of param1 and param2, the first two bytes of param3 (which
        // must hold at least two), and the low byte of param4. A two-byte length and param5 follow
        // only when param5 is non-null. The int casts keep the low 8 bits, so 300 (0x12C) is sent
        // as 0x2C.
        byte[] cmd = null;
        if(param5 != null){
            cmd = new byte[5+2+param5.length];
        }else
            cmd = new byte[5];

        cmd[0] = (byte)param1;
        cmd[1] = (byte)param2;
        cmd[2] = param3[0];
        cmd[3] = param3[1];
        cmd[4] = (byte)param4;

        if(param5 != null){
            byte[] len = LengthUtil.len2LLVAR(param5.length);
            cmd[5] = len[0];
            cmd[6] = len[1];
            System.arraycopy(param5,0, cmd, 7, param5.length);
        }

        byte[] tag = {0x1b,0x57};
        CommandResponse response = Transfer.getInstance().translate(tag, cmd, 5000, 0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
            byte[] params = response.getParams();
            if(params != null && params.length>0)
                return parseStatus(params[0]);
        }else
            throw new SDKException(response.getRespCode());
        return PrintRespCode.print_Unknow;
    }


    /**
    * read the parameters
    *
    * @param param Printer Parameter (input and return)
     */
    public void  readParameter(PrinterParameter param) throws SDKException {

        byte[] tag={0x1b,0x52};
        // The parameter type is truncated to a byte as the single body byte.
        byte[] cmd={(byte) param.parameterType};
        CommandResponse cr= Transfer.getInstance().translate(tag,cmd,5000,0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(cr.getRespCode())){
            // The result goes back through the passed object. parameterNumber keeps its old value
            // when the OK reply has no bytes.
            if(cr.getParams().length>0)
                param.parameterNumber = cr.getParams()[0];
        }else
            throw new SDKException(cr.getRespCode());
    }


    /**
    * check the printer is ready or not
    *
    * @return result
     */
    public boolean checkReady() throws SDKException {
        byte[] tag = {0x1B,0x49};
        // Sends no body. Any failure throws, so the method never returns false.
        CommandResponse response = Transfer.getInstance().translate(tag, null, 5000,0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
            return true;
        }else
            throw new SDKException(response.getRespCode());
    }


    /**
    * set the printer mode
    *
    * @param mode  set mode
    * @return  set result
     */
    public boolean setMode(byte mode) throws SDKException {
        byte[] tag = {0x1B,0x53};
        // A single-byte body carrying the mode.
        byte[] cmd = {mode};
        CommandResponse response = Transfer.getInstance().translate(tag, cmd, 5000,0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
            return true;
        }else
            throw new SDKException(response.getRespCode());
    }


    /**
    * set printer parameter
    *
    * @param param1   first param
    * @param param2   second param
    * @return the status of print driver
     */
    public boolean setPrintParam(byte param1, byte param2) throws SDKException {

        byte[] tag = {0x1B,0x46};

        // The two bytes are sent in argument order.
        byte[] cmd = {param1,param2};

        CommandResponse response = Transfer.getInstance().translate(tag, cmd, 5000, 0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
            return true;
        }else
            throw new SDKException(response.getRespCode());
    }


    /**
    * write the parameters
    *
    * @param param Printer Parameter (input and return)
     */
    public boolean writeParameter(PrinterParameter param) throws SDKException {
        // Shares its tag with setParameterPair. This method takes both bytes from the
        // PrinterParameter fields, truncating each to a byte.
        byte[] tag = {0x1B,0x51};
        byte[] cmd = {(byte)param.parameterType, (byte)param.parameterNumber};
        CommandResponse response = Transfer.getInstance().translate(tag, cmd, 5000, 0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
            return true;
        }else
            throw new SDKException(response.getRespCode());
    }

    /**
    * wait for printing to finish
    *
    * @return the status of print driver
     */
    public PrintRespCode waitPrintFinish() throws SDKException {
        byte[] tag = {0x1B,0x55};
        // Uses a 7000 ms timeout and decodes the reply exactly as getPrintStatus does.
        CommandResponse response = Transfer.getInstance().translate(tag, null, 7000, 0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
            byte[] params = response.getParams();
            if(params != null && params.length>0)
                return parseStatus(params[0]);
        }else
            throw new SDKException(response.getRespCode());
        return PrintRespCode.print_Unknow;
    }

    /**
    * set the printer density
    *
    * @param density  set printer density
    * @return  set result
     */
    public boolean setDensity(byte density) throws SDKException {
        byte[] tag = {0x1B,0x54};
        // A single-byte body carrying the density.
        byte[] cmd = {density};
        CommandResponse response = Transfer.getInstance().translate(tag, cmd, 5000, 0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
            return true;
        }else
            throw new SDKException(response.getRespCode());
    }

    /**
    * set the parameters
    *
    * @param param1 first param
    * @param param2 second param
    * @return set result
     */
    public boolean setParameterPair(byte param1, byte param2) throws SDKException {
        byte[] tag = {0x1B,0x51};
        // Sends the same two-byte body shape as writeParameter, but from raw bytes supplied by the
        // caller.
        byte[] cmd = {param1, param2};
        CommandResponse response = Transfer.getInstance().translate(tag, cmd, 5000, 0);
        if(SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(response.getRespCode())){
            return true;
        }else
            throw new SDKException(response.getRespCode());
    }


}
