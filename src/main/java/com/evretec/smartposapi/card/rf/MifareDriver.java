package com.evretec.smartposapi.card.rf;

import com.evretec.command.mifare.MifareCommand;
import com.evretec.exception.MifareDriverException;
import com.evretec.exception.SDKException;

/**
 * Function:M1卡驱动类
 * <p>
 *     M1卡驱动类
 * <h1>使用指南</h1>
 * <ol>
 *     <li>1.打开读卡器</li>
 *      方法：{@link com.evretec.SDK#openCardReader()}
 *     <li>2.寻卡</li>
 *      方法：{@link com.evretec.SDK#searchCard}
 *     <li>3.M1卡验证</li>
 *      方法：{@link #authWithExternalKey(byte, byte[], byte, byte[])}或{@link #certificationSector(byte, byte[], byte, byte[])}或{@link #certificationWithExternalKey(byte, byte[], byte, byte[])}
 *     <li>4.保存卡密码(可选)</li>
 *      方法：{@link #saveKey(byte, byte, byte[])}或 {@link com.evretec.smartposapi.terminal.exsafety.ExSafetyDriver#writePlaintextKey(byte, byte[], byte)}
 *     <li>5.写块</li>
 *      方法：{@link #write(byte, byte[])} 或{@link #writeData(byte, byte[])}
 *      <p>
 *          注：<strong>数据块写入后，块的类型有可能会进行变化。</strong><br>
 *          块类型变化如下：<br>
 *          【加值数据写入前块类型】-【加值数据写入后块类型】：<br>
 *          数据块-加值块<br>
 *          加值块-加值块<br>
 *          初始块-数据块<br>
 *      </p>
 *
 * </ol>
 */
public class MifareDriver {

	/**
	 * The instance is created lazily on the first getInstance call and then reused for the life of
	 * the process.
	 */
	private static MifareDriver self;
	
	private MifareDriver (){}
	
	/**
	 * The method is synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized MifareDriver getInstance(){
		if(self == null){
			self = new MifareDriver();		
		}
		return self;
	}


	/**
	 * 读块
	 * @param block
	 * 			块号
	 * @return
	 * 			所读取的数据
	 * @throws MifareDriverException
	 * 			【权限验证】走的是异步命令
	 * @throws SDKException
	 * 			【读块】走的是同步命令
	 */
	public byte[] read(byte block) throws MifareDriverException, SDKException {
		return MifareCommand.getInstance().readBlock(block);
	}
	
	/**
	 * 写块
	 * @param block	
	 * 			块号
	 * @param data
	 * 			写入的数据
	 * @throws MifareDriverException
	 * 			【权限验证】走的是异步命令
	 * @throws SDKException
	 * 			【写块】走的是异步命令
	 */
	public void write(byte block, byte[] data) throws MifareDriverException, SDKException {
		// There is no return value. Failures surface only as the declared exceptions, whereas
		// writeData reports a status byte instead.
		MifareCommand.getInstance().writeBlockReport(block, data);
	}
	
	/**
	 * 写块
	 * @param block	
	 * 			块号
	 * @param data
	 * 			写入的数据
	 * @return
	 * 			写块的结果
	 * 0x00: 写块成功<br>
	 * 0x01：参数长度错误<br>
	 * 0x02: 寻卡失败<br>
	 * 0x03：三次防碰撞失败<br>
	 * 0x04：选卡失败<br>
	 * 0x05：验证失败<br>
	 * 0x06：写块失败<br>
	 */
	public byte writeData(byte block, byte[] data) {
		// -1 (0xFF) is returned when the command throws. It lies outside the 0x00 to 0x06 codes
		// listed above.
		byte result = -1;
		try {
			// Every Exception is caught, so both SDKException and MifareDriverException end up as
			// the -1 result.
			result = MifareCommand.getInstance().writeBlock(block, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 卡权限验证
	 * <p>
	 * 在SAM卡中验证
	 * @param sector
	 * 			扇区号
	 * @param uid
	 * 			卡号
	 * @throws MifareDriverException
	 * 			【权限验证】走的是异步命令
	 * @throws SDKException
	 * 			【读块】走的是同步命令
	 */
	public void certificationSector(byte sector, byte[] key, byte decNum, byte[] uid) throws MifareDriverException, SDKException{
		// Only key indexes 0 to 15 are accepted. Negative byte values are rejected as well.
		if(decNum < 0 || decNum > 15)
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		// The index is scaled by 4 before sending. For example, index 3 is sent as 12, and index
		// 15 as 60, which still fits in a byte.
		MifareCommand.getInstance().authenticateReport(sector, key, (byte)(decNum * 4), uid);
	}
	
	/**
	 * M1卡验证
	 * @param block
	 * 			块号
	 * @param key
	 * 			需要验证的key
	 * @param decNum
	 * 			Key编号（0～31）
	 * @param uid
	 * 			卡号
	 * @throws MifareDriverException
	 * 			【权限验证】走的是异步命令
	 * @throws SDKException
	 * 			【读块】走的是同步命令
	 */
	public void certificationWithExternalKey(byte block, byte[] key, byte decNum, byte[] uid) throws MifareDriverException, SDKException{
		// Unlike certificationSector, this method passes decNum unscaled and does not range-check
		// it.
		MifareCommand.getInstance().authenticateReport(block, key, decNum, uid);
	}
	
	/**
	 * 密钥保存
	 * @param block
	 * 			块号
	 * @param type
	 * 			key密钥类型<br>
	 *   		0x00：KeyA<br>
	 *  	0x01：KeyB<br>
	 * @param data
	 * 			key
	 * @return
	 * @throws SDKException
	 */
	public boolean saveKey(byte block, byte type, byte[] data) throws SDKException{
		return MifareCommand.getInstance().loadKey(block, type, data);
	}

	/**
	 * M1卡验证
	 * @param block
	 * 			块号
	 * @param key
	 * 			需要验证的key
	 * @param decNum
	 * 			Key编号（0～31）
	 * @return
	 * 			验证结果
	 * @throws SDKException
	 */
	public boolean certificationWithLoadKey(byte block, byte[] key, byte decNum) throws SDKException{
		return MifareCommand.getInstance().selectCard(block, key, decNum);
	}

	/**
	 * M1卡密码系统中验证M1卡密码
	 * @param bPswIndex
	 * 			需要验证的 key
	 * @param bKeyType
	 * 			key密钥类型
	 * @param bBlockNo
	 * 			用于验证的块号
	 * @param uid
	 * 			卡号
	 * @return
	 * 验证结果<br>
	 * 0x00: 验证通过,可以继续做其他M1卡操作<br>
	 * 0x01：参数长度错误<br>
	 * 0x02: 寻卡失败<br>
	 * 0x03：三次防碰撞失败
	 */
	public byte authWithExternalKey(byte bPswIndex, byte[] bKeyType, byte bBlockNo, byte[] uid){
		// -1 is returned if authenticate throws. Any exception is caught and logged.
		byte result = -1;
		try {
			result = MifareCommand.getInstance().authenticate( bPswIndex, bKeyType, bBlockNo, uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;	
		
	}
	/**
	 * M1卡数据合并，块类型不变
	 * Value=Value+Data
	 * 块号内容为负数，不能进行该操作（申卡器会返回失败）
	 * 若块内容不为负数,值超出负数上限，会只保留负数的上限值
	 * @param block
	 * 			需要做数据合并的块号
	 * @param dat
	 *   		4字节操作数
	 * @throws MifareDriverException
	 * @throws SDKException
	 */
	public void appand(byte block, byte[] dat) throws MifareDriverException, SDKException{	
		MifareCommand.getInstance().incrementReport(block, dat);		
	}

	/**
	 * M1卡数据合并，块类型不变
	 * Value=Value+Data
     * 块号内容为负数，不能进行该操作（申卡器会返回失败）
     * 若块内容不为负数,值超出负数上限，会只保留负数的上限值
	 * @param block
	 * 			需要做数据合并的块号
	 * @param dat
	 *   		4字节操作数
	 * @return
	 * 数据合并结果<br>
	 * 0x00: 数据合并成功<br>
	 * 0x01：参数长度错误<br>
	 * 0x02: 寻卡失败<br>
	 * 0x03：三次防碰撞失败<br>
	 * 0x04：选卡失败<br>
	 * 0x05：验证失败<br>
	 * 0x06：数据合并失败<br>
	 */
	public byte appandData(byte block, byte[] dat){
		// -1 is returned if the command throws, which is outside the documented 0x00 to 0x06
		// codes.
		byte result = -1;
		try {
			result = MifareCommand.getInstance().increment(block, dat);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;	
		
	}

	/**
	 * M1卡数据减值
	 * Value=Value-Data
	 * 若块内容不为负数,值超出负数上限，会只保留负数的上限值
	 * @param block
	 * 			需要做数据减值的块号
	 * @param dat
	 *   		4字节操作数
	 * @throws MifareDriverException
	 * 			【权限验证】走的是异步命令
	 * @throws SDKException
	 * 			【写块】走的是异步命令
	 */
	public void reduction(byte block, byte[] dat) throws MifareDriverException, SDKException{
		MifareCommand.getInstance().decrementReport(block, dat);			
	}

	/**
	 * M1卡数据减值
	 * Value=Value-Data
	 * @param block
	 * 			需要做数据减值的块号
	 * @param dat
	 *   		4字节操作数
	 * @return
	 * 数据减值结果<br>
	 * 0x00: 数据减值成功<br>
	 * 0x01：参数长度错误<br>
	 * 0x02: 寻卡失败<br>
	 * 0x03：三次防碰撞失败<br>
	 * 0x04：选卡失败<br>
	 * 0x05：验证失败<br>
	 * 0x06：数据减值失败<br>
	 */
	public byte reductionData(byte block, byte[] dat){
		// -1 is returned if the command throws. Every exception is logged and swallowed.
		byte result = -1;
		try {			
			result = MifareCommand.getInstance().decrement(block, dat);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;	

	}
	
	/**
	 * M1卡数据回存
	 * @param inBlock
	 * 			源块号(将值存放的块号)
	 * @param outBlock
	 *   		返回块（返回值的块号）
	 * @throws MifareDriverException
	 * 			【权限验证】走的是异步命令
	 * @throws SDKException
	 * 			【写块】走的是异步命令
	 */
	public void backup(byte inBlock, byte outBlock) throws MifareDriverException, SDKException{
		MifareCommand.getInstance().queryErrorCode(inBlock, outBlock);
	}

	/**
	 * M1加值
	 * @param vBlock
	 *            目的块
	 * @param value
	 *            加值的数字
	 */
	public boolean loadKey(byte vBlock, byte value) throws SDKException {
		return MifareCommand.getInstance().initValue(vBlock, value);
	}

}
