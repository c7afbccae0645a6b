package com.evretec.controller;

import android.content.Context;

import com.evretec.command.device2.TerminalCommand;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.terminal.DeviceInfo;
import com.evretec.smartposapi.terminal.OnUpdateCallback;

import java.io.InputStream;

/**
 * Facade over TerminalCommand. Each method passes its arguments through unchanged.
 */
public class TerminalController {
	/**
	 * Each PRODUCT_ code is a distinct single bit, from 0x01 to 0x10.
	 */
	public static final byte	PRODUCT_SN		= 0x01;	//产品SN号
	public static final byte	PRODUCT_PN		= 0x02;	//产品PN号
	public static final byte	PRODUCT_CSN		= 0x04;	//客户SN号
	public static final byte	PRODUCT_RFU		= 0x08;	//产品RFU
	public static final byte	PRODUCT_KSN		= 0x10;	//密钥SN号
	/**
	 * Mode values for setAutoRunApp and setAutoRunCheckself.
	 */
	public static final int	MODEOPEN			= 0x00000001;	//开启自动运行
	public static final int	MODECLOSE		= 0x00000002;	//关闭自动运行

	private static TerminalController	terminalController;
	/**
	 * This field is static, so every instance shares it. It is set only by the Context constructor
	 * and stays null if getInstance() is called first.
	 */
	private static Context				context	= null;

	private TerminalController() {
	}

	private TerminalController(Context context) {
		TerminalController.context = context;
	}

	public static TerminalController getInstance() {
		if (terminalController == null) {
			synchronized (TerminalController.class) {
				if (terminalController == null) {
					terminalController = new TerminalController();
				}
			}
		}
		return terminalController;
	}

	/**
	 * The first call of either getInstance wins, and a Context given later is ignored. The
	 * application context is stored rather than the one passed in.
	 */
	public static TerminalController getInstance(Context context) {
		if (terminalController == null) {
			synchronized (TerminalController.class) {
				if (terminalController == null) {
					terminalController = new TerminalController(context.getApplicationContext());
				}
			}
		}
		return terminalController;
	}

	/**
	 * 格式化系统文件
	 */
	public boolean formatSystemFile() throws SDKException {
		return TerminalCommand.getInstance().ping();
	}

	/**
	 * 读取已存储对应的字符串
	 */
	public byte[] getDevA2(String sno) throws SDKException {
		return TerminalCommand.getInstance().writeStringAndRead(sno);
	}

	/**
	 * 获取设备信息
	 * @throws SDKException
	 */
	public DeviceInfo getDeviceInfo() throws SDKException {
		return TerminalCommand.getInstance().getDeviceInfo();
	}

	/**
	 * 获取产品的字段信息
	 * 
	 * @param type 取值为以下常量值：{@link TerminalController#PRODUCT_SN}, {@link TerminalController#PRODUCT_PN},{@link TerminalController#PRODUCT_CSN}
	 * @throws SDKException
	 */
	public String getProductCmd(byte type) throws SDKException {
		// type is sent as given and is not checked against the PRODUCT_ codes.
		return TerminalCommand.getInstance().sendReadGbkString(type);
	}
	
	/**
	 * 读取密钥序列号
	 * @return 密钥序列号
	 * @throws SDKException
	 */
	public String getSnKey() throws SDKException {
		return TerminalCommand.getInstance().readSizedField();
	}

	/**
	 * 获取当前硬件编号对应的设备电压
	 * @param index 硬件编号
	 * @return 电压值
	 * @throws SDKException
	 */
	public String getVolt(int index) throws SDKException {
		return TerminalCommand.getInstance().readVoltage(index);
	}

	/**
	 * 开启或关闭设备指示灯
	 * @param wordNo 指示灯编号 
	 * @param data 控制标记 
	 * @return 是否成功
	 * @throws SDKException
	 */
	public boolean indicatorLight(byte wordNo, byte data) throws SDKException {
		return TerminalCommand.getInstance().setParamPair(wordNo, data);
	}

	/**
	 * 复位
	 * @return 是否成功
	 * @throws SDKException
	 */
	public boolean reset() throws SDKException {
		return TerminalCommand.getInstance().enableSomething();
	}

	/**
	 * 自动运行APP
	 * @param mode 是否自动运行
	 * @return 是否成功
	 * @throws SDKException
	 */
	public boolean setAutoRunApp(int mode) throws SDKException {
		return TerminalCommand.getInstance().setFlagInt(mode);
	}

	/**
	 * 自动运行自检
	 * @param mode 是否自动运行
	 * @return 是否成功
	 * @throws SDKException
	 */
	public boolean setAutoRunCheckself(int mode) throws SDKException {
		return TerminalCommand.getInstance().setBoolValue(mode);
	}

	/**
	 * 设置波特率
	 * @param frequency 波特率
	 * @return 是否成功
	 * @throws SDKException
	 */
	public boolean setBaudrate(int frequency) throws SDKException {
		return TerminalCommand.getInstance().setEnabled(frequency);
	}
	
	/**
	 * 设置蜂鸣器参数 
	 * @return 是否成功
	 * @throws SDKException
	 */
	public boolean setBeep(int index, int offset, int count, int meric) throws SDKException {
		return TerminalCommand.getInstance().setFourLengths(index, offset, count, meric);
	}

	/**
	 * 设置相关的字段信息
	 * @param index 字段类型, 取值为PRODUCT_开头的常量
	 * @param info 写入的字符串
	 * @return 是否成功
	 * @throws SDKException
	 */
	public boolean setProductCmd(byte index, String info) throws SDKException {
		// index is not checked against the PRODUCT_ codes, and info is passed on unchanged here,
		// including null.
		return TerminalCommand.getInstance().writeGbkString(index, info);
	}

	/**
	 * 应用升级
	 * @param is 文件流
	 * @param callback 回调
	 */
	public void updateApp(InputStream is, OnUpdateCallback callback) {
		// Unlike the other methods here, this declares no SDKException, so failures cannot reach
		// the caller as a checked exception.
		TerminalCommand.getInstance().startUpdateDirect(is, callback);
	}

	/**
	 * 文件升级
	 * @param filename 不带路径的文件名或者是带路径的文件名称
	 * @param is 文件流
	 * @param callback 回调
	 */
	public void updateFile(String filename, InputStream is, OnUpdateCallback callback) {
		// Same as updateApp: the filename, stream and callback are passed on unchanged, and no
		// checked exception is declared.
		TerminalCommand.getInstance().startUpdateWithName(filename, is, callback);
	}

	/**
	 * 系统升级
	 * @throws SDKException
	 */
	public int updateSystem() throws SDKException {
		return TerminalCommand.getInstance().getVersionNumber();
	}
}
