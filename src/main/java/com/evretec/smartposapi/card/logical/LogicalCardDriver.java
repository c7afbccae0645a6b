package com.evretec.smartposapi.card.logical;

import com.evretec.command.BaseCommand;
import com.evretec.command.card.logical.LogicalCardCommand;
import com.evretec.exception.SDKException;
import com.evretec.utils.StringUtil;

/**
 * Function:逻辑卡的驱动类
 * <p>
 *     逻辑卡的驱动类，提供了逻辑卡的所有操作
 *     具体实现逻辑由底层决定
 *     从逻辑卡中读取数据只需调用{@link #read(byte, byte, int, int)}即可
 * <p>
 * <h2>使用指南</h2>
 * 1.打开读卡器<br>
 * 方法： {@link com.evretec.SDK#openCardReader()}<br>
 * 2.寻卡<br>
 * 方法：{@link #searchCard(byte)}<br>
 * 3.上电复位<br>
 * 方法：{@link #powerUp(byte)}<br>
 * 4.验证密码<br>
 * 方法：{@link #certification(byte, byte, byte[])}<br>
 * 5.读写操作<br>
 * 方法：{@link #read(byte, byte, int, int)}或{@link #write(byte, byte, int, byte[])}<br>
 * 6.下电复位<br>
 * 方法：{@link #powerDown(byte)})<br>
 */
public class LogicalCardDriver extends BaseCommand {

    /*
    * 逻辑卡类型
    * */
    /** AT24C02*/
    public final static byte LOGICAL_CARD_TYPE_AT24 = (byte)0x01;
    /** SLE4442*/
    public final static byte LOGICAL_CARD_TYPE_SLE44X2 = (byte)0x02;
    /** SLE4428*/
    public final static byte LOGICAL_CARD_TYPE_SLE44X8 = (byte)0x03;
    /** AT88SC102*/
    public final static byte LOGICAL_CARD_TYPE_AT88SC102 = (byte)0x04;
    /** AT88SC1604*/
    public final static byte LOGICAL_CARD_TYPE_AT88SC1604 = (byte)0x05;
    /**AT88SC1608*/
    public final static byte LOGICAL_CARD_TYPE_AT88SC1608 = (byte)0x06;

    /*
    * 逻辑卡区域类型
    * */
    /** 主区*/
    public final static byte LOGICAL_CARD_AREA_TYPE_PRIMAERY = (byte)0x01;
    /** 保护区*/
    public final static byte LOGICAL_CARD_AREA_TYPE_PROTECTED = (byte)0x02;
    /**安全存储区*/
    public final static byte LOGICAL_CARD_AREA_TYPE_SAFE = (byte)0x03;
    /**厂商代码*/
    public final static byte LOGICAL_CARD_AREA_TYPE_VENDOR_CODE = (byte)0x04;
    /**商户*/
    public final static byte LOGICAL_CARD_AREA_TYPE_MERCHANT_CODE= (byte)0x05;
    /**登录错误计数器*/
    public final static byte LOGICAL_CARD_AREA_TYPE_PASSWORD_CHECK_COUNTING = (byte)0x06;
    /**应用字段*/
    public final static byte LOGICAL_CARD_AREA_TYPR_APPLICATION_1 = (byte)0x07;
    /**应用字段*/
    public final static byte LOGICAL_CARD_AREA_TYPR_APPLICATION_2 = (byte)0x08;
    /**应用字段*/
    public final static byte LOGICAL_CARD_AREA_TYPR_APPLICATION_ANY = (byte)0x09;
    /**用户区*/
    public final static byte LOGICAL_1608_CARD_AREA_TYPR_USER_0 = (byte)0x10;
    /**
     * User zones for the 1608 continue from 0x10 upward, so USER_n equals 0x10 + n, from 0x10 for
     * zone 0 to 0x17 for zone 7.
     */
    public final static byte LOGICAL_1608_CARD_AREA_TYPR_USER_1 = (byte)0x11;
    public final static byte LOGICAL_1608_CARD_AREA_TYPR_USER_2 = (byte)0x12;
    public final static byte LOGICAL_1608_CARD_AREA_TYPR_USER_3 = (byte)0x13;
    public final static byte LOGICAL_1608_CARD_AREA_TYPR_USER_4 = (byte)0x14;
    public final static byte LOGICAL_1608_CARD_AREA_TYPR_USER_5 = (byte)0x15;
    public final static byte LOGICAL_1608_CARD_AREA_TYPR_USER_6 = (byte)0x16;
    public final static byte LOGICAL_1608_CARD_AREA_TYPR_USER_7 = (byte)0x17;


    /*
    * 逻辑卡数据操作类型
    * */
    /**读操作*/
    public final static byte LOGICAL_CARD_COMMUNICATE_READ = (byte)0x01;
    /**写操作*/
    public final static byte LOGICAL_CARD_COMMUNICATE_WRITE = (byte)0x02;
    /**密码验证操作*/
    public final static byte LOGICAL_CARD_COMMUNICATE_PASSWORD_AUTHENTICATE = (byte)0x04;
    /**密码修改操作*/
    public final static byte LOGICAL_CARD_COMMUNICATE_PASSWORD_MODIFIED= (byte)0x08;
    /**AT88SC1608带读验证模式的读操作*/
    public final static byte LOGICAL_CARD_COMMUNICATE_READ_AUTHENTICATE_1608=(byte)0x14;
    /**AT88SC1608带写验证模式的写操作*/
    public final static byte LOGICAL_CARD_COMMUNICATE_WRITE_AUTHENTICATE_1608=(byte)0x24;
    /**AT88SC102擦除卡*/
    public final static byte LOGICAL_CARD_COMMUNICATE_ERASE_CARD_102_FLASH=(byte)0x10;

    /*
    * 逻辑卡返回码
    * */
    /**逻辑卡返回码:上电成功*/
    public final static int LOGICAL_CARD_POWER_SUCCESS = 0X00;
    /**逻辑卡返回码:上电失败*/
    public final static int LOGICAL_CARD_POWER_UP_FAILED = 0x01;
    /**逻辑卡返回码:下电失败*/
    public final static int LOGICAL_CARD_POWER_DOWN_FAILED = 0X02;
    /**逻辑卡返回码:不支持的卡*/
    public final static int LOGICAL_CARD_POWER_NOT_SUPPORTED_CARD = 0X0F;
    /**逻辑卡返回码:数据处理错误*/
    public final static int LOGICAL_CARD_POWER_DATA_ERROR = 0XFE;
    /**逻辑卡返回码:操作失败*/
    public final static int LOGICAL_CARD_POWER_FAILED = 0XFF;
    /**逻辑卡返回码:不支持的卡*/
    public final static int LOGICAL_CARD_NOT_SUPPORT = 0X0F;
    /**逻辑卡返回码:数据错误*/
    public final static int LOGICAL_CARD_DATA_ERROR = 0XFE;
    /**逻辑卡返回码: 无卡*/
    public final static int LOGICAL_CARD_NO_CARD = 0XFF;

    /*
    * 逻辑卡寻卡类型码
    * */
    /**寻SLE4442卡*/
    public final static int LOGICAL_CARD_FIND_442 = 0X02;
    /**寻AT88SC102卡*/
    public final static int LOGICAL_CARD_FIND_102 = 0X04;
    /**寻AT88SC1608卡*/
    public final static int LOGICAL_CARD_FIND_1608 = 0X06;

    /**
     * 初始化卡槽并找寻逻辑卡
     * @param slot 卡槽号
     * @return Result
     * @throws SDKException
     */
    public int searchCard(byte slot) throws SDKException {
        // The returned code shares values with the constants above. 0x0F means both
        // NOT_SUPPORTED_CARD and NOT_SUPPORT, and 0xFF means both POWER_FAILED and NO_CARD, so the
        // value alone cannot tell those cases apart.
        return LogicalCardCommand.getInstance().searchCard(slot);
    }

    /**
     * 逻辑卡上电复位
     * @param cardSolt 卡槽号
     * @return Result
     * @throws SDKException
     */
    public int powerUp(byte cardSolt) throws SDKException {
        // 1: 上电
        return LogicalCardCommand.getInstance().setPower(cardSolt, (byte) 1);
    }

    /**
     * 逻辑卡下电
     * @param cardSolt 卡槽号
     * @return Result
     * @throws SDKException
     */
    public int powerDown(byte cardSolt) throws SDKException {
        // 2: 下电
        return LogicalCardCommand.getInstance().setPower(cardSolt, (byte) 2);
    }

    /**
     * 与逻辑卡通信
     * @param slot 卡槽号
     * @param operation 操作类型
     * @param cardType 卡类型
     * @param address 地址
     * @param length 长度
     * @param data 数据
     * @return 通信结果,首字节为返回码,其后为LLVAR格式的数据
     * @throws SDKException
     */
    public CommunicateResult communicate(byte slot, byte operation, byte cardType, int address, int length, byte[] data) throws SDKException {
        // The cast keeps only the low 16 bits of the address. For example, 70000 (0x11170) is sent
        // as 0x1170, which is 4464.
        byte[] addressBytes = StringUtil.shortToByteArrayTwo((short) address);
        // Length is cut to 16 bits the same way. Writes and password operations pass 0 here.
        byte[] lengthBytes = StringUtil.shortToByteArrayTwo((short) length);
        // This always goes through the shared LogicalCardCommand instance. The slot, operation and
        // card type bytes are passed through unchecked.
        byte[] response = LogicalCardCommand.getInstance().communicate(slot, operation, cardType, addressBytes, lengthBytes, data);
        CommunicateResult result = new CommunicateResult();
        // On a null or empty response, the result is returned without setCode or setResult being
        // called.
        if (response != null && response.length > 0) {
            result.setCode(response[0]);
            // Byte 0 is the return code. The LLVAR-formatted payload starts at offset 1.
            result.setResult(getLLVARBuffer(response, 1).data);
        }
        return result;
    }

    /**
     * 密码修改操作(尚未实现)
     * @param param
     * @param result
     * @return 始终返回false
     */
    private boolean changePassword(byte[] param, byte[] result){
        boolean isCommandSuccess = false;
        return isCommandSuccess;
    }

    /**
     * 校验卡
     * @param slot 卡槽号
     * @param cardType 卡类型,不同卡类型,支持不同操作(修改密码,擦除,读写校验等)
     * @param data 密码数据
     * @return true 校验通过 false 校验失败
     */
    public boolean certification(byte slot, byte cardType, byte[] data) {
        // The SDKException is only logged. False therefore means either a rejected password or a
        // failed exchange, and callers cannot tell which.
        boolean isSuccess = false;
        try {
            // Address and length are sent as 0. The password travels only in data.
            CommunicateResult result = communicate(slot,LOGICAL_CARD_COMMUNICATE_PASSWORD_AUTHENTICATE,cardType,0,0,data);
            // Only code 0 counts as a pass. Any other code is treated as failure.
            if (result.getCode()==0){
                isSuccess = true;
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * 读数据
     * @param slot 卡槽号
     * @param cardType 卡类型
     * @param address 地址
     * @param length 长度
     * @return 读取的数据,失败返回null
     */
    public byte[] read(byte slot, byte cardType, int address, int length) {
        // This stays null when the exchange throws or the code is nonzero. Both failures look the
        // same to the caller.
        byte[] returndata = null;
        try {
            // Reads send no data. Length is the number of bytes requested from address.
            CommunicateResult result = communicate(slot,LOGICAL_CARD_COMMUNICATE_READ,cardType,address,length,null);
            if (result.getCode()==0){
                returndata = result.getResult();
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return returndata;
    }

    /**
     * 写数据
     * @param slot 卡槽号
     * @param cardType 卡类型
     * @param address 地址
     * @param data 写入的数据
     * @return true 成功 false 失败
     */
    public boolean write(byte slot, byte cardType,int address, byte[] data) {
        boolean isSuccess = false;
        try {
            // The length field is sent as 0 for writes. Only address and data describe what is
            // written.
            CommunicateResult result = communicate(slot,LOGICAL_CARD_COMMUNICATE_WRITE,cardType,address,0,data);
            if (result.getCode()==0){
                isSuccess = true;
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * 擦除密码
     * @param slot 卡槽号
     * @param cardType 卡类型
     * @param data 数据
     * @return true 成功 false 失败
     */
    public boolean deleteCertification(byte slot, byte cardType, byte[] data) {
        boolean isSuccess = false;
        try {
            // This always sends the 0x10 erase code named for AT88SC102, whatever cardType is
            // passed.
            CommunicateResult result = communicate(slot,LOGICAL_CARD_COMMUNICATE_ERASE_CARD_102_FLASH,cardType,0,0,data);
            if (result.getCode()==0){
                isSuccess = true;
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

}
