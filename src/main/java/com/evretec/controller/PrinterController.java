package com.evretec.controller;

import android.content.Context;

import com.evretec.command.printer.PrinterCommand;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

import java.util.Arrays;

/**
 * Facade over PrinterCommand. Print methods return the transformPrintRespCode value, and setters
 * return the command's boolean result.
 */
public class PrinterController {
	/** 打印机相关属性 */
	public static enum PrinterAttribute {
		/** 字符X轴放大 */
		SCALE_X(0x01),
		/** 字符Y轴放大 */
		SCALE_Y(0x02),
		/** 打印头离打印纸左侧距离 */
		MAGIN_LEFT(0x03),
		/** 打印头离打印纸右侧距离 */
		MAGIN_RIGHT(0x04),
		/** 打印行间距 */
		LINE_SPACE(0x05),
		/** 用于设置打印灰度 */
		PRN_GRAYSET(0x07);

		/**
		 * Sent as the parameter id byte by setPrinterParam.
		 */
		private final int value;

		private PrinterAttribute(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/** 打印页面水平居左 */
	public static final int ALIGN_TYPE_LEFT = 0x01;
	/** 打印页面水平居中 */
	public static final int ALIGN_TYPE_CENTER = 0x02;
	/** 打印页面水平居右 */
	public static final int ALIGN_TYPE_RIGHT = 0x03;
	/** 字库为16点阵, 字符ASCII为8X16 */
	public static final int FONT_HZ16ST_ASC8x16E = 0x01;
	/** 字库为16点阵, 字符ASCII为12X24 */
	public static final int FONT_HZ16ST_ASC12x24E = 0x02;
	/** 字库为24点阵, 字符ASCII为8X16 */
	public static final int FONT_HZ24ST_ASC8x16E = 0x03;
	/** 字库为24点阵, 字符ASCII为12X24 */
	public static final int FONT_HZ24ST_ASC12x24E = 0x04;
	/** CODE128算法A */
	public static final int ALGORITHM_CODE128A =0;
	/** CODE128算法B */
	public static final int ALGORITHM_CODE128B =1;
	/** CODE128算法C */
	public static final int ALGORITHM_CODE128C =2;
	/** 用于区分一维条码和二维码, 二维码传入此参数 */
	public static final int ALGORITHM_QRCODE = 0xff;
	/** 条码类型(一维条码 ) */
	public static final int BARCODE_TYPE_ONE = 0;
	/** 条码类型(二维条码) */
	public static final int BARCODE_TYPE_TWO = 1;

	/**
	 * Set only when the first getInstance call passes a Context. It stays null if getInstance()
	 * ran first.
	 */
	private Context context = null;
	private static PrinterController printerController;

	private PrinterController() {
	}

	private PrinterController(Context context) {
		this.context = context;
	}

	/**
	 * The first call of either getInstance creates the shared instance. Later calls return that
	 * instance and ignore any Context they are given.
	 */
	public static PrinterController getInstance() {
		if (printerController == null) {
			synchronized (PrinterController.class) {
				if (printerController == null) {
					printerController = new PrinterController();
				}
			}
		}
		return printerController;
	}

	public static PrinterController getInstance(Context context) {
		if (printerController == null) {
			synchronized (PrinterController.class) {
				if (printerController == null) {
					// The application context is kept, so the singleton does not hold an Activity.
					// A null context throws here only while no instance exists yet.
					printerController = new PrinterController(context.getApplicationContext());
				}
			}
		}
		return printerController;
	}

	/** 打印命令执行结果转换. */
	private byte transformPrintRespCode(PrintRespCode resp){
		// Maps each response to a single status bit: 0x00 for success and 0xFF for anything else.
		// The result is a signed byte, so callers that return int see 0x80 as -128 and 0xFF as -1.
		return (byte) (resp == PrintRespCode.Print_Success ? 0x00
				: resp == PrintRespCode.Printer_PaperLack ? 0x08
						: resp == PrintRespCode.Printer_PaperTypeError ? 0x10
								: resp == PrintRespCode.Printre_TooHot ? 0x20
										: resp == PrintRespCode.Printer_Busy ? 0x40
												: resp == PrintRespCode.Printer_Vol_TooLow ? 0x80
														: 0xFF
				);
	}

	/**
	 * 检查黑标
	 * @return 打印状态码
	 * @throws SDKException:系统异常
	 */
	public int checkBlackmark() throws SDKException {
		return transformPrintRespCode(PrinterCommand.getInstance().waitPrintFinish());
	}

	/**
	 * 设置打印水平对齐方式
	 * @param aligningType:水平方式:{@link #ALIGN_TYPE_CENTER}/{@link #ALIGN_TYPE_LEFT } /{@link #ALIGN_TYPE_RIGHT}
	 * @return 是否成功
	 * @throws SDKException:系统异常
	 */
	public boolean setAligning(int aligningType) throws SDKException {
		return PrinterCommand.getInstance().setDensity(
				(byte)aligningType);
	}

	/**
	 * 获取打印机的状态
	 * @return 打印机当前状态码
	 * @throws SDKException:系统异常
	 */
	public byte getPrinterStatus() throws SDKException{
		return transformPrintRespCode(PrinterCommand.getInstance().getPrintStatus());
	}

	/**
	 * 检查打印机模块是否可以正常工作
	 * @return 是否可以正常打印
	 * @throws SDKException:系统异常
	 */
	public boolean initPrinter() throws SDKException {
		return PrinterCommand.getInstance().checkReady();
	}

	/**
	 * 和下面的printImg两个方法协助打印图片。
	 * @param infoId: 图片宽度, 会补齐为8的倍数, 不能超过384
	 * @param infoSequence: 图片高度
	 * @param infoAtr: 属性
	 * @param data: 图片的二进制数据(长度小于5000)
	 * @return 打印状态码
	 * @throws SDKException:系统异常
	 */
	public int printBitmap(int infoId, int infoSequence, int infoAtr, byte[] data) throws SDKException{
		// data must not be null because its length is read here, and at most 4999 bytes are
		// accepted. A zero width or height is rejected before rounding.
		if ((infoId == 0) || (infoSequence == 0) || (data.length >= 5000)) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}

		// Rounds the width up to a multiple of 8; for example, 100 becomes 104.
		if (infoId % 8 != 0)
			infoId = 8 - (infoId%8) + infoId;

		// The limit applies after rounding: 381 rounds to 384 and passes, while 385 rounds to 392
		// and fails.
		if (infoId > 384) {
			throw new SDKException(SDKException.COMMUNICATE_ERR_IMG_WIDTH);
		}

		byte[] buf = new byte[8];
		Arrays.fill(buf, (byte) 0xff);

		byte[] bInfoID = LengthUtil.len2LLVAR(infoId);
		byte[] bInfoSeq = LengthUtil.len2LLVAR(infoSequence);
		byte[] bInfoAtr = LengthUtil.len2LLVAR(infoAtr);

		// Holds three two-byte fields in the order width, height, attribute. Only the first two
		// bytes of each len2LLVAR result are kept.
		byte[] info = new byte[6];
		info[0] = bInfoID[0];
		info[1] = bInfoID[1];
		info[2] = bInfoSeq[0];
		info[3] = bInfoSeq[1];
		info[4] = bInfoAtr[0];
		info[5] = bInfoAtr[1];

		return transformPrintRespCode(
				PrinterCommand.getInstance().printBlockData((byte) 0x4D, (byte)0xFF, (byte) 0x00, info, buf, data));
	}

	/**
	 * 打印黑色图片
	 * @return 打印结果
	 * @throws SDKException:系统异常
	 */
	public int printBlack() throws SDKException{
		byte[] buf = new byte[8];
		Arrays.fill(buf, (byte) 0xff);
		return transformPrintRespCode(
				PrinterCommand.getInstance().printBlockData((byte) 0x4F, (byte)0xFF, (byte)0x00, null, buf, buf));
	}

	/**
	 * 打印条形(二维码/一维条码)
	 * @param barWidth 条形码窄条宽度
	 * @param barHeight 条形码高度
	 * @param barType: 条码类型[BARCODE_TYPE_ONE, BARCODE_TYPE_TWO]
	 * @param barAlgorithm: 条码算法[ALGORITHM_CODE128A, ALGORITHM_CODE128B, ALGORITHM_CODE128C, ALGORITHM_QRCODE]
	 * @param barCode 条型码数据
	 * @return 0为打印成功
	 * @throws SDKException:系统异常
	 */
	public int printDimensionalBarCode(int barWidth, int barHeight,
			int barType, int barAlgorithm, String barCode) throws SDKException {
		// Only barType goes through len2LLVAR. Width, height and algorithm are passed as ints, and
		// barCode is sent as GBK bytes.
		return transformPrintRespCode(PrinterCommand.getInstance().writeFlashData(barWidth, barHeight, LengthUtil.len2LLVAR(barType),
				barAlgorithm, StringUtil.str2bytesGBK(barCode)));
	}

	/**
	 * 打印图片（宽度会补齐为8的倍数,与printBitmap配合使用）
	 * @param pointWidth: 点宽度(像素)
	 * @param pointHeight: 点高度(像素)
	 * @param pagerNumber: 页码
	 * @return 0为打印成功
	 * @throws SDKException:系统异常
	 */
	public int printImg(int pointWidth, int pointHeight, int pagerNumber) throws SDKException{
		// Uses the same width and height checks as printBitmap. pagerNumber is not checked and may
		// be zero.
		if ((pointWidth == 0) || (pointHeight == 0)) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}

		if (pointWidth % 8 != 0)
			pointWidth = 8 - (pointWidth % 8) + pointWidth;

		if (pointWidth > 384) {
			throw new SDKException(SDKException.COMMUNICATE_ERR_IMG_WIDTH);
		}

		byte[] buf = new byte[8];
		Arrays.fill(buf, (byte) 0xff);

		// Same header layout as printBitmap: width, height, then page number.
		byte[] bInfoID = LengthUtil.len2LLVAR(pointWidth);
		byte[] bInfoSeq = LengthUtil.len2LLVAR(pointHeight);
		byte[] bInfoAtr = LengthUtil.len2LLVAR(pagerNumber);

		byte[] info = new byte[6];
		info[0] = bInfoID[0];
		info[1] = bInfoID[1];
		info[2] = bInfoSeq[0];
		info[3] = bInfoSeq[1];
		info[4] = bInfoAtr[0];
		info[5] = bInfoAtr[1];

		return transformPrintRespCode(
				PrinterCommand.getInstance().printBlockData((byte)0xff, (byte)0xff, (byte) 0x00, info, buf, buf));
	}

	/**
	 * 打印脚本字符串
	 * @param data:单行字符串内容
	 * @return 0为打印成功
	 * @throws SDKException(SDKException.SDK_CMD_ERROR_PARAM):参数为null
	 */
	public int printScript(String data) throws SDKException{
		// Only null is rejected, so an empty string is still sent. The text is encoded as GBK.
		if(data==null){
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}

		byte[] textBytes = StringUtil.str2bytesGBK(data);
		byte[] buf = new byte[8];
		Arrays.fill(buf, (byte) 0xff);

		return transformPrintRespCode(
				PrinterCommand.getInstance().printBlockData((byte) 0x4A, (byte)0xFF, (byte) 0x00, null, buf, textBytes));
	}

	/**
	 * 打印普通字符串
	 * @param data:单行字符串内容
	 * @return 0为打印成功
	 * @throws SDKException(SDKException.SDK_CMD_ERROR_PARAM):参数为null
	 */
	public int printString(String data) throws SDKException {
		// Same null rule and GBK encoding as printScript.
		if(data==null){
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		byte[] textBytes = StringUtil.str2bytesGBK(data);
		byte[] buf = new byte[8];
		Arrays.fill(buf, (byte) 0xff);

		return transformPrintRespCode(
				PrinterCommand.getInstance().printBlockData((byte) 0x5A, (byte)0xFF, (byte) 0x00, null, buf, textBytes));

	}

	/**
	 * 设置打印机参数
	 * @param type 打印机参数属性
	 * {@link PrinterAttribute#SCALE_X} /
	 * {@link PrinterAttribute#SCALE_Y} /
	 * {@link PrinterAttribute#MAGIN_LEFT} /
	 * {@link PrinterAttribute#MAGIN_RIGHT} /
	 * {@link PrinterAttribute#LINE_SPACE} /
	 * {@link PrinterAttribute#PRN_GRAYSET}
	 * @param value 参数值
	 * @return 是否成功
	 * @throws SDKException:系统异常
	 */
	public boolean setPrinterParam(PrinterAttribute type, int value) throws SDKException{
		// value is cast to a byte, so only its low 8 bits are sent; for example, 300 becomes 44. A
		// null type throws NullPointerException.
		return PrinterCommand.getInstance().setParameterPair((byte) type.getValue(), (byte) value);
	}

	/**
	 * 设定字体
	 * @param fontStyle:
	 * {@link #FONT_HZ16ST_ASC12x24E} /
	 * {@link #FONT_HZ16ST_ASC8x16E} /
	 * {@link #FONT_HZ24ST_ASC12x24E} /
	 * {@link #FONT_HZ24ST_ASC8x16E}
	 * @return 是否成功
	 * @throws SDKException:系统异常
	 */
	public boolean setFont(int fontStyle) throws SDKException{
		// fontStyle is cast to a byte without being checked against the FONT_ constants.
		return PrinterCommand.getInstance().setMode((byte) fontStyle);
	}

	/**
	 * 退纸
	 * @param lineSpcace:行数
	 * @return 是否成功
	 * @throws SDKException:系统异常
	 */
	public boolean takeBackPaperLine(int lineSpcace) throws SDKException{
		// The line count is cast to a byte, so counts above 255 wrap.
		return PrinterCommand.getInstance().setPrintParam((byte) 0x42, (byte) lineSpcace);
	}

	/**
	 * 走纸
	 * @param lineSpcace:行数
	 * @return 是否成功
	 * @throws SDKException:系统异常
	 */
	public boolean takePaperLine(int lineSpcace) throws SDKException{
		// Same byte cast as takeBackPaperLine; for example, 260 lines are sent as 4.
		return PrinterCommand.getInstance().setPrintParam((byte) 0x4C, (byte) lineSpcace);
	}
}
