/*
 * Turns text, images, barcodes, QR codes and paper feeds into a queue of PrintBuff blocks for a
 * 384-dot-wide printer, then sends them one at a time through PrinterCommand.printBlockData. Each
 * block pairs a 6-byte header (two four-digit decimal fields and two zero bytes) with raster or
 * blank data, and images are cut into bands of up to 32 rows. Text takes one of three routes.
 * appendTextEntity rasterizes glyphs at once through FreeTypeLib. appendTextEntity2 queues
 * entities that are laid out with Android Paint into a bitmap and flushed before the next image,
 * barcode, queued feed or print. addTextInLine keeps a separate queue that is drawn one entity per
 * row. The shared singleton holds the queues, the busy flag, the spacing, reverse and inversion
 * settings, and the remainder of a run cut short by lack of paper; a later startPrint with nothing
 * new queued resends that remainder. A typical sequence is initPrinter, which clears the queues,
 * then appends, then startPrint.
 */
package com.evretec.smartposapi.printer;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.evretec.command.magcard.CmdMagcard;
import com.evretec.command.printer.PrinterCommand;
import com.evretec.exception.SDKException;
import com.evretec.freetype.FreeTypeLib;
import com.welbera.smartposapi.card.CardReader;
import com.evretec.utils.BCDDecode;
import com.evretec.utils.BinaryUtils;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.FileUtils;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/*
* 打印机管理类
* */
public class Printer2 {

    //平台字库存放路径
    public static final String SYSTEM_FONTS_SIMSUN_TTC = "system/fonts/simsun.ttc";
    /**
     * These paths are read once by initTypefaces in the constructor. A file that cannot be loaded
     * leaves its Typeface field null, and Paint treats a null typeface as the default one.
     */
    public static final String SYSTEM_FONTS_SIMKAI_TTF = "system/fonts/SIMKAI.TTF";
    public static final String SYSTEM_FONT_FZZDX_TTF = "system/fonts/fzzdx.ttf";
    public static final String SYSTEM_FONTS_MSGOTHIC_TTC = "system/fonts/MSGOTHIC.TTC";
    public static final String SYSTEM_FONTS_MSYH_TTF = "system/fonts/MSYH.TTF";
    public static final String SYSTEM_FONTS_IMPACT_REGULAR_TTF = "system/fonts/IMPACT_REGULAR.TTF";
    public static final String SYSTEM_FONTS_AVENIR_NEXT_CONDENSED_BLOD_TTF = "system/fonts/AVENIR_NEXT_CONDENSED_BLOD.TTF";

    /**
     * Loaded into FreeTypeLib when appendTextEntity is asked for bold text. initFontLibrary needs
     * both this file and SYSTEM_FONT_FZZDX_TTF to open; otherwise printing is refused with
     * Printer_NO_TTF.
     */
    public static final String boldTTFPath = "system/fonts/fzzdxct.ttf";          //默认加粗字体
    public static final int CONTENT_TYPR_NONE = 0;
    public static final int CONTENT_TYPR_UP = 1;
    public static final int CONTENT_TYPR_DOWN = 2;
    public static final int CONTENT_TYPR_UP_DOWM = 3;
    /**
     * Return codes of the int-returning append methods; the print* helpers translate them into
     * PrintRespCode values.
     */
    public static final int APPEND_RESULT_IMAGE_DATA_NULL = -1;//打印数据为null
    public static final int APPEND_RESULT_WIDTH_OVERFLOW = -2;//打印宽度溢出
    public static final int APPEND_RESULT_SUCCESS = 0; //添加成功
    /**FEEDING_PAPER走纸模式*/
    public static final int FEEDING_PAPER = 0x00;
    /**
     * FEEDING_PAPER and this value match the type argument of appendTakePaper and takePaper: 0
     * feeds line * 24 blank dot rows, 1 feeds line dot rows.
     */
    public static final int FEEDING_PAPER_DOT_MATRIX = 0x01;
    /**
     * Printable width in dots. At one bit per dot a full raster row is 48 bytes, which is why
     * getBuff sizes its buffer as fontSize * 384 / 8.
     */
    private static final int MAX_PX = 384;
    private final String TAG = Printer2.class.getSimpleName();
    /**
     * 打印容器
     */
    private List<PrintBuff> buffs = new ArrayList<Printer2.PrintBuff>();
    /**
     * 缺纸时未打印完成的数据
     */
    private List<PrintBuff> nopaperPrintBuffs = null;
    /**
     * Set when a run stops on Printer_PaperLack. Together with nopaperPrintBuffs it lets a later
     * startPrint with an empty queue resend the unprinted blocks.
     */
    private boolean printerNoPaper = false;//缺纸标志

    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    private static Printer2 self;
    /**
     * Holds at most one opened font at a time; appendTextEntity closes it and reopens the regular
     * or bold file as needed.
     */
    private FreeTypeLib mFreeTypeLib;
    /**
     * Extra dot rows per line. addLineSpace turns 1 to 98 into a blank block, and the bitmap text
     * paths add the value to every row height.
     */
    private int lineSpaceing = 0;
    /**
     * Added after every character width in both text layout paths; limited to 0..336 by
     * setWordSpacing.
     */
    private int wordSpacing = 0;        //字间距
    /**
     * Handed to BitmapUtils.drawPxPonit whenever an image is banded into blocks.
     */
    private boolean reverse = false; //是否进行反白操作
    /**
     * Set while startPrint, startPrintWithTextInLine or startPrintBuffer send blocks, and cleared
     * in their finally blocks. Meanwhile those methods, getPrinterStatus and initPrinter answer
     * Printer_Busy.
     */
    private boolean isBusy = false;  //打印机是否正在打印
    private boolean isBold = false; //是否需要使用加粗字体打印
    /**
     * Track which font FreeTypeLib holds; appendTextEntity resets both flags before choosing a
     * font.
     */
    private boolean boldInited;
    private boolean normalInited;
    /**
     * Set once by initFontLibrary. When it is false, initPrinter and the print entry points return
     * Printer_NO_TTF.
     */
    private boolean isExistFontLibrary;     // 是否存在字库文件
    /**
     * When true, getDrawBitmap and getDrawBitmapInLine rotate their text bitmaps by 180 degrees.
     */
    private boolean isInversion = false;            // 是否翻转，默认不翻转
    private Typeface simsunTypeface;       // 宋体
    private Typeface simkaiTypeface;    //楷体
    private Typeface fzzdxTypeface;
    private Typeface msgothicTypeface;
    private Typeface msyhTypeface;
    private Typeface impactRegularTypeface;
    private Typeface avenirNextCondensedBlodTypeface;
    /**
     * Set by setFontsDefineByApp and chosen for FontType.APP_SELF_DEFINE in getFontTypeFace; stays
     * null until set.
     */
    private Typeface appSelfDefineChnTypeface;          //APP自定义中文字体
    private Typeface appSelfDefineEngTypeface;          //APP自定义英文字体
    /**
     * Queue filled by addTextInLine. getDrawBitmapInLine draws it one entity per row.
     */
    private List<TextEntity> textInLineEntitys;
    /**
     * Same value as MAX_PX, used throughout as the row width in dots.
     */
    private final int BITMAP_MAX_WIDTH = MAX_PX;
    /**
     * Queue filled by appendTextEntity2. Image, barcode, feed and print paths draw and queue it
     * first, so queued text keeps its place ahead of later content.
     */
    private List<TextEntity> textEntities = new ArrayList<TextEntity>();
    /**
     * Holds a gray level as decimal text; only the two system gray level methods read or write it.
     */
    private final String GRAY_LEVEL_PATH = "data/Socsiconfig/print_greyscale.cfg";
    /**
     * Round number printed by limitTimePrint; reset to 1 at the start of each call.
     */
    private int limitPrintNumber = 0;

    /**
     * Only probes and loads fonts. No printer command is sent here, so building the instance does
     * not depend on the device being ready.
     */
    public Printer2() {
        mFreeTypeLib = new FreeTypeLib();
        boldInited = false;
        normalInited = false;
        simsunTypeface = null;
        simkaiTypeface = null;
        fzzdxTypeface = null;
        msgothicTypeface = null;
        msyhTypeface = null;
        impactRegularTypeface = null;
        avenirNextCondensedBlodTypeface = null;
        appSelfDefineChnTypeface = null;
        appSelfDefineEngTypeface = null;
        textInLineEntitys = new ArrayList<>();
        initFontLibrary();
        initTypefaces();
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect; the whole image comes back as
     * encoded bytes.
     */
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * 将Bitmap以JPEG格式保存到外部存储
     */
    public static void saveBitmap(Bitmap bm, String fileName) {
        // An existing file of the same name is deleted first. The stream is closed in finally even
        // when compress fails, and I/O errors are only printed, so callers get no failure signal.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName);
        Log.i("123", file.getAbsolutePath());
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                if (bm.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    out.flush();
                }
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 给Bitmap添加HRI参数
     * **/
    private Bitmap addHri(int hriPosition, String codeNum, Bitmap ba) {
        // Text height comes from the width each character of codeNum gets. For example, width 300
        // and 12 digits give (300 - 30) / 12 * 2 = 44, which is clamped to 24; width 120 gives 90
        // / 12 * 2 = 14.
        int width = ba.getWidth();
        int height = ba.getHeight();
        int offset = 30;
        int hriHeight = (width - offset) / codeNum.length() * 2;
        if (hriHeight >= 24) {
            hriHeight = 24;
        }
        // Only positions 1 (top), 2 (bottom) and 3 (both) are handled; any other value returns the
        // input bitmap unchanged.
        if (hriPosition >= 1 && hriPosition <= 3) {
            // Each text band takes hriHeight plus a 7-dot gap. An 80-dot barcode with 24-dot text
            // becomes 111 dots tall for positions 1 and 2, and 142 for position 3.
            int tempHeight = height + hriHeight + 7;
            if (hriPosition == 3) {
                tempHeight = tempHeight + hriHeight + 7;
            }
            //添加HRI参数之后Bitmap的高度变化了。所以在这里新建一个Bitmap
            Bitmap newb = Bitmap.createBitmap(width, tempHeight, Bitmap.Config.RGB_565);
            newb.eraseColor(Color.WHITE);
            Canvas cv = new Canvas(newb);
            Paint textPaint = new Paint();
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(hriHeight);
            textPaint.setStyle(Paint.Style.FILL);
            // x centres the measured string across the barcode width. A string wider than the
            // barcode gets a negative x, and the canvas clips it at both edges.
            float textX = (width - textPaint.measureText(codeNum)) / 2.0f;
            //根据位置判断把文字加在底下或顶上，并确定条码图片的起始高度
            final float hightFinal;
            // drawText takes the baseline, so y = hriHeight keeps the top band's text within the
            // first hriHeight rows; the barcode then starts below the 7-dot gap.
            if (hriPosition == 1) {
                cv.drawText(codeNum, textX, hriHeight, textPaint);
                hightFinal = hriHeight + 7;
            } else if (hriPosition == 2) {
                // 如果底部显示，在打印字符串的时候 高度需要+上源图片的高度
                cv.drawText(codeNum, textX, height + hriHeight, textPaint);
                // For the bottom band the barcode stays at y 0, and the text baseline sits
                // hriHeight below its bottom edge.
                hightFinal = 0;
            } else {
                cv.drawText(codeNum, textX, hriHeight, textPaint);
                cv.drawText(codeNum, textX, height + hriHeight + hriHeight + 7, textPaint);
                hightFinal = hriHeight + 7;
            }

            //下面两行是将两张Bitmap绘制成一张，也就相当于将codeNum绘制到bmp之上了
            Paint pa = new Paint();
            pa.setColor(Color.BLACK);
            // The barcode is drawn after the text, at hightFinal, onto the white RGB_565 canvas,
            // so the result has no transparency when it is later thresholded.
            cv.drawBitmap(ba, 0, hightFinal, pa);

            return newb;
        }
        return ba;
    }

    /**
     * Each font is opened and closed only to confirm that it loads, and a zero from init counts as
     * success. Both must load; otherwise isExistFontLibrary stays false.
     */
    private void initFontLibrary() {
        int initBoldRet = mFreeTypeLib.init(boldTTFPath);
        mFreeTypeLib.deinit();
        int intNormalRet = mFreeTypeLib.init(SYSTEM_FONT_FZZDX_TTF);
        mFreeTypeLib.deinit();
        if (initBoldRet == 0 && intNormalRet == 0) {
            isExistFontLibrary = true;
        }
    }

    /**
     * Each font loads in its own try block, so one missing file does not stop the others; a
     * failure leaves that field null.
     */
    private void initTypefaces() {
        try {
            simsunTypeface = Typeface.createFromFile(SYSTEM_FONTS_SIMSUN_TTC);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            simkaiTypeface = Typeface.createFromFile(SYSTEM_FONTS_SIMKAI_TTF);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            fzzdxTypeface = Typeface.createFromFile(SYSTEM_FONT_FZZDX_TTF);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            msgothicTypeface = Typeface.createFromFile(SYSTEM_FONTS_MSGOTHIC_TTC);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            msyhTypeface = Typeface.createFromFile(SYSTEM_FONTS_MSYH_TTF);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            impactRegularTypeface = Typeface.createFromFile(SYSTEM_FONTS_IMPACT_REGULAR_TTF);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            avenirNextCondensedBlodTypeface = Typeface
                    .createFromFile(SYSTEM_FONTS_AVENIR_NEXT_CONDENSED_BLOD_TTF);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily creates the single shared instance. Every caller then shares the same queues, busy
     * flag and settings such as spacing, reverse and inversion.
     */
    public static Printer2 getInstance() {
        if (null == self) {
            self = new Printer2();
        }
        return self;
    }

    /**
     * 添加行间距
     */
    private void addLineSpace() {
        // Only values 1 to 98 add a blank block, with one zero byte per dot row, the same shape
        // appendTakePaper uses for type 0. Larger or negative values still change row heights in
        // getDrawBitmap.
        if (lineSpaceing > 0 && lineSpaceing < 99) {
            byte[] prn = new byte[1 * lineSpaceing];
            PrintBuff prb = getPrintBuff(1, lineSpaceing, prn);
            buffs.add(prb);
        }
    }

    /**
     * 添加下划线（一个点行）
     *
     * @param start 起始像素
     * @param end   结束像素（不含）
     */
    private void addUnderLined(int start, int end) {
        // start and end index a 384-entry row, so both must lie in 0..384 or the loop throws
        // ArrayIndexOutOfBoundsException. appendTextEntity passes the line's offset and that
        // offset plus the line width.
        boolean[][] points = new boolean[1][BITMAP_MAX_WIDTH];
        for (int i = 0; i < points[0].length; i++) {
            points[0][i] = false;
        }
        for (int i = start; i < end; i++) {
            points[0][i] = true;
        }
        byte[] prn = new byte[0];
        // points has a single row, so the bit string is 384 characters of 0 and 1.
        // BinaryUtils.byte2String turns it into bytes, which are queued as a block of height 1.
        for (int row = 0; row < points.length; row++) {
            StringBuffer bits = new StringBuffer();
            for (int col = 0; col < points[row].length; col++) {
                if (!points[row][col]) {
                    bits.append(0);
                } else {
                    bits.append(1);
                }
            }
            prn = ByteUtil.append(prn, BinaryUtils.byte2String(bits.toString()));
        }
        buffs.add(getPrintBuff(BITMAP_MAX_WIDTH, 1, prn));
    }

    /*
    传入高度和宽度 生成条形码
    * */
    public int appendBarCode(int width, int height, Align align, int align_offset,
                             String barcode) {
        // The CODE_128 symbol is built through Create2DCode with 3 as the last argument, and a
        // null result is reported as a width overflow.
        Bitmap b = GraphicsCodeUtils.Create2DCode(barcode, BarcodeFormat.CODE_128, width, height, 3);
        if (b == null) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }
        // A symbol no more than half the requested width is stretched by the whole factor: 300
        // requested and 140 produced give times 2 and a 280-wide bitmap. appendImage then scales
        // anything wider than 384 down, flushes queued text and places the symbol by align.
        int times = width / b.getWidth();
        if (times > 1) {
            b = BitmapUtils.ratio2(b, b.getWidth() * times, b.getHeight());
        }
        return appendImage(b, align);
    }

    /**
     * 直接指定条形码的左往右的偏移量
     *
     * @param width   图片宽度
     * @param height  图片高度
     * @param offset  左往右的偏移量 单位px
     * @param barcode 条码内容
     * @return 0添加成功 -1打印数据为null 入参数据宽度+偏移量 》打印宽度 返回负数
     */
    public int appendBarCode(int width, int height, int offset, int align_offset, String barcode) {
        // Queued appendTextEntity2 text is drawn and queued before the symbol is built, so it
        // prints above the barcode.
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> textline = parseTextEntities(textEntities);
            Bitmap tmp = getDrawBitmap(textline);
            textEntities.clear();
            appendImage(tmp);
        }
        // The symbol is first built with a factor of 1 to learn its natural width, then rebuilt
        // with the whole-number factor times instead of stretching the bitmap. For example, width
        // 384 and a 180-dot first pass give times 2 and a second pass with factor 2.
        Bitmap b = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, BarcodeFormat.CODE_128, 1);
        if (b == null) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }
        int times = width / b.getWidth();
        if (times > 1) {
            b = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, BarcodeFormat.CODE_128, times);
        }
        if (b == null) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }
        // Threshold 128 is passed explicitly; the four-argument appendImage would use 200.
        return appendImage(offset, b.getWidth(), b.getHeight(), b, 128);
    }


    /**
     * 直接指定条形码的左往右的偏移量，并添加HRI
     *
     * @param width       图片宽度
     * @param height      图片高度
     * @param offset      左往右的偏移量 单位px
     * @param hriPosition HRI位置 1顶部 2底部 3顶部和底部
     * @param barcode     条码内容
     * @return 0添加成功 -1打印数据为null 入参数据宽度+偏移量 》打印宽度 返回负数
     */
    public int appendBarCode(int width, int height, int offset, int align_offset, int hriPosition, String barcode) {
        // Same pipeline as the offset variant. addHri then puts the human-readable text above,
        // below or on both sides, and the taller bitmap is queued with the default threshold of
        // 200.
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> textline = parseTextEntities(textEntities);
            Bitmap tmp = getDrawBitmap(textline);
            textEntities.clear();
            appendImage(tmp);
        }
        Bitmap b = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, BarcodeFormat.CODE_128, 1);
        if (b == null) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }
        int times = width / b.getWidth();
        if (times > 1) {
            b = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, BarcodeFormat.CODE_128, times);
        }
        b = addHri(hriPosition, barcode, b);
        return appendImage(offset, b.getWidth(), b.getHeight(), b);
    }


    /**
     * 直接指定条形码的左往右的偏移量，并添加HRI
     *
     * @param width       图片宽度
     * @param height      图片高度
     * @param offset      左往右的偏移量 单位px
     * @param hriPosition HRI位置 1顶部 2底部 3顶部和底部
     * @param barcode     条码内容
     * @param th          阀值
     * @return 0添加成功 -1打印数据为null 入参数据宽度+偏移量 》打印宽度 返回负数
     */
    public int appendBarCode(int width, int height, int offset, int align_offset, int hriPosition, String barcode, int th) {
        // Unlike the other offset variants, th lets the caller choose the threshold that
        // BitmapUtils.drawPxPonit gets once the HRI text is added.
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> textline = parseTextEntities(textEntities);
            Bitmap tmp = getDrawBitmap(textline);
            textEntities.clear();
            appendImage(tmp);
        }
        Bitmap b = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, BarcodeFormat.CODE_128, 1);
        int times = width / b.getWidth();
        if (times > 1) {
            b = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, BarcodeFormat.CODE_128, times);
        }
        b = addHri(hriPosition, barcode, b);
        return appendImage(offset, b.getWidth(), b.getHeight(), b, th);
    }


    //传入宽度 生成像素打条形码
    public int appendBarCodeByPixel(int pixelPoint, int height, int offset, int align_offset, String barcode) {
        // pixelPoint goes straight into the generator's last argument, so no times-based rebuild
        // happens here. The symbol is queued with threshold 128.
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> textline = parseTextEntities(textEntities);
            Bitmap tmp = getDrawBitmap(textline);
            textEntities.clear();
            appendImage(tmp);
        }
        // The code may use only the 384 dots left of the offset. A null result means it did not
        // fit and returns APPEND_RESULT_WIDTH_OVERFLOW.
        Bitmap b = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, (BITMAP_MAX_WIDTH - offset), height, BarcodeFormat.CODE_128, pixelPoint);
        if (b == null) {
            Log.e("width out of bounds");
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }
        return appendImage(offset, b.getWidth(), b.getHeight(), b, 128);
    }

    /*
       传入宽度 生成像素打条形码
    * */
    public int appendBarCodeByPixel(int pixelPoint, int height, Align align, int align_offset, String barcode) {
        // No explicit text flush is needed. appendImage(Bitmap, Align) reaches the five-argument
        // appendImage, which draws queued text ahead of this barcode and reports a null symbol as
        // APPEND_RESULT_IMAGE_DATA_NULL.
        Log.d("tag", "pixelPoint:" + pixelPoint + "  barcode:" + barcode);
        Bitmap b = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, BITMAP_MAX_WIDTH, height, BarcodeFormat.CODE_128, pixelPoint);
        return appendImage(b, align);
    }

    /**
     * 添加二维码
     */
    public int appendQrCode(int width, int height, int offset, String barcode) {
        // Delegates with 2 as the positionCut argument.
        return appendQrCode(width, height, offset, barcode, 2);
    }

    /**
     * 添加二维码
     *
     * @param width  图片的像素个数
     * @param height 图片的像素个数
     * @param Qrcode 二维码内容
     * @return
     */
    public int appendQrCode(int width, int height, int offset, String Qrcode, int positionCut) {
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> textline = parseTextEntities(textEntities);
            Bitmap tmp = getDrawBitmap(textline);
            textEntities.clear();
            appendImage(tmp);
        }
        // positionCut fills Create2DCode's last argument, the same slot that appendQrCodeWithText
        // fills with errorCorrectionLevel. The result is queued at offset with threshold 200.
        Bitmap bp = GraphicsCodeUtils.Create2DCode(Qrcode, BarcodeFormat.QR_CODE, width, height, positionCut);
        return appendImage(offset, bp.getWidth(), bp.getHeight(), bp);
    }

    /**
     * 二维码旁边加对齐的小文本
     *
     * @param qc          二维码实体类
     * @param leftTo      二维码左边的文本内容
     * @param leftmargin  文本与二维码的距离
     * @param rightTo     二维码右边的文本内容
     * @param rightmargin 文本与二维码的距离
     * @param align       文本相对二维码的垂直对齐方式
     * @return
     */
    public int appendQrCodeWithText(QrCodeEntity qc, TextEntity leftTo, int leftmargin,
                                    TextEntity rightTo, int rightmargin, Align align) {
        //判断是否可以打印
        if (qc == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        }
        // The code must fit inside the 384-dot row, and widthRight is what remains to its right:
        // leftOffset 120 and width 160 leave 104 dots.
        if ((qc.leftOffset + qc.width) > BITMAP_MAX_WIDTH) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }
        int widthRight = BITMAP_MAX_WIDTH - qc.leftOffset - qc.width;

        Bitmap left = null;
        Bitmap right = null;
        List<TextEntity> textlines = new ArrayList<>();
        Bitmap bp = GraphicsCodeUtils.Create2DCode(qc.barcode, BarcodeFormat.QR_CODE, qc.width, qc.height, qc.errorCorrectionLevel);
        // Left text is laid out only when there is room before the code. Its box is leftOffset
        // minus leftmargin wide, and CENTER text loses the margin again to leave a gap on both
        // sides: leftOffset 120 and leftmargin 10 give 110 dots, or 100 for CENTER.
        if (leftTo != null && qc.leftOffset > 0) {
            if (leftmargin > qc.leftOffset) {
                return APPEND_RESULT_WIDTH_OVERFLOW;
            }
            textlines.add(leftTo);
            int maxWidth = qc.leftOffset - leftmargin;
            if (leftTo.align == Align.CENTER) {
                maxWidth = maxWidth - leftmargin;
                if (maxWidth < 0) {
                    return APPEND_RESULT_WIDTH_OVERFLOW;
                }
            }
            // parseTextEntities wraps the text to maxWidth, and getDrawBitmap draws it, also
            // applying the 180-degree inversion when it is set.
            left = getDrawBitmap(parseTextEntities(textlines, maxWidth), maxWidth);
            textlines.clear();
            // Text taller than the code is rejected with the width-overflow code, because the
            // composed row is exactly qc.height dots high.
            if (left.getHeight() > qc.height) {
                return APPEND_RESULT_WIDTH_OVERFLOW;
            }
        }

        // The right side mirrors the left, using the space after the code and rightmargin.
        if (rightTo != null && widthRight > 0) {
            if (rightmargin > widthRight) {
                return APPEND_RESULT_WIDTH_OVERFLOW;
            }
            textlines.add(rightTo);
            int maxWidth = widthRight - rightmargin;
            if (rightTo.align == Align.CENTER) {
                maxWidth = maxWidth - rightmargin;
                if (maxWidth < 0) {
                    return APPEND_RESULT_WIDTH_OVERFLOW;
                }
            }
            right = getDrawBitmap(parseTextEntities(textlines, maxWidth), maxWidth);
            textlines.clear();
            if (right.getHeight() > qc.height) {
                return APPEND_RESULT_WIDTH_OVERFLOW;
            }
        }
        // Every part is composed onto one white 384 by qc.height canvas, so it all prints as a
        // single image.
        Bitmap temp = Bitmap.createBitmap(BITMAP_MAX_WIDTH, qc.height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(temp);
        canvas.drawRGB(255, 255, 255);
        if (left != null) {
            // Vertically, TOP puts the text at y 0, BOTTOM lines its bottom up with the code's,
            // and any other value centres it. Horizontally, LEFT and CENTER text starts after
            // leftmargin; other alignments start at 0, so right-aligned text ends leftmargin dots
            // before the code.
            if (align == Align.TOP) {
                if (leftTo.align == Align.LEFT || leftTo.align == Align.CENTER) {
                    canvas.drawBitmap(left, leftmargin, 0, null);
                } else {
                    canvas.drawBitmap(left, 0, 0, null);
                }
            } else if (align == Align.BOTTOM) {
                int offset = qc.height - left.getHeight();
                if (leftTo.align == Align.LEFT || leftTo.align == Align.CENTER) {
                    canvas.drawBitmap(left, leftmargin, offset, null);
                } else {
                    canvas.drawBitmap(left, 0, offset, null);
                }
            } else {
                int offset = (qc.height - left.getHeight()) / 2;
                if (leftTo.align == Align.LEFT || leftTo.align == Align.CENTER) {
                    canvas.drawBitmap(left, leftmargin, offset, null);
                } else {
                    canvas.drawBitmap(left, 0, offset, null);
                }
            }
        }
        if (bp != null) {
            canvas.drawBitmap(bp, qc.leftOffset, 0.0f, null);
        }
        // On the right, LEFT and CENTER text keeps the margin on the code side. Other alignments
        // start flush against the code, so right-aligned text ends rightmargin dots short of 384.
        if (right != null) {
            if (align == Align.TOP) {
                if (rightTo.align == Align.LEFT || rightTo.align == Align.CENTER) {
                    canvas.drawBitmap(right, qc.leftOffset + qc.width + rightmargin, 0, null);
                } else {
                    canvas.drawBitmap(right, qc.leftOffset + qc.width, 0, null);
                }
            } else if (align == Align.BOTTOM) {
                int offset = qc.height - right.getHeight();
                if (rightTo.align == Align.LEFT || rightTo.align == Align.CENTER) {
                    canvas.drawBitmap(right, qc.leftOffset + qc.width + rightmargin, offset, null);
                } else {
                    canvas.drawBitmap(right, qc.leftOffset + qc.width, offset, null);
                }
            } else {
                int offset = (qc.height - right.getHeight()) / 2;
                if (rightTo.align == Align.LEFT || rightTo.align == Align.CENTER) {
                    canvas.drawBitmap(right, qc.leftOffset + qc.width + rightmargin, offset, null);
                } else {
                    canvas.drawBitmap(right, qc.leftOffset + qc.width, offset, null);
                }
            }
        }
        // The composed row is queued at offset 0 with threshold 200.
        return appendImage(temp);
    }

    /**
     * 添加多个二维码
     *
     * @param qcList 二维码列表 每个二维码的偏移量
     * @param align  二维码的垂直对齐方式
     * @return
     */
    public int appendQrCodes(List<QrCodeEntity> qcList, Align align) {
        if (qcList == null || qcList.size() == 0) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        }
        List<Bitmap> codeBitmap = new ArrayList<>();
        int maxHeight = 0;
        int totalWidth = 0;
        for (QrCodeEntity qc : qcList) {
            Bitmap bp = GraphicsCodeUtils.Create2DCode(qc.barcode, BarcodeFormat.QR_CODE, qc.width, qc.height, qc.errorCorrectionLevel);
            codeBitmap.add(bp);
            if (qc.height > maxHeight) {
                maxHeight = qc.height;
            }
            // leftOffset is the gap after the previous code, not an absolute x, so gaps plus
            // widths must fit in 384. Two 150-dot codes with gaps 20 and 30 sit at x 20 and 200
            // and use 350 dots.
            totalWidth += qc.leftOffset + qc.width;
        }
        if (totalWidth > BITMAP_MAX_WIDTH) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }
        int dwidth = 0;
        // The canvas is as tall as the tallest code, and shorter codes are placed within it by
        // align.
        Bitmap temp = Bitmap.createBitmap(BITMAP_MAX_WIDTH, maxHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(temp);
        canvas.drawRGB(255, 255, 255);
        if (align == Align.TOP) {
            for (int i = 0; i < qcList.size(); i++) {
                canvas.drawBitmap(codeBitmap.get(i), dwidth + qcList.get(i).leftOffset, 0, null);
                dwidth += qcList.get(i).leftOffset + qcList.get(i).width;
            }
        } else if (align == Align.BOTTOM) {
            for (int i = 0; i < qcList.size(); i++) {
                canvas.drawBitmap(codeBitmap.get(i), dwidth + qcList.get(i).leftOffset,
                        maxHeight - qcList.get(i).height, null);
                dwidth += qcList.get(i).leftOffset + qcList.get(i).width;
            }
        } else {
            for (int i = 0; i < qcList.size(); i++) {
                canvas.drawBitmap(codeBitmap.get(i), dwidth + qcList.get(i).leftOffset,
                        (maxHeight - qcList.get(i).height) / 2, null);
                dwidth += qcList.get(i).leftOffset + qcList.get(i).width;
            }
        }
        return appendImage(temp);
    }

    /**
     * 错误提示：  显示图片太宽
     *
     * @param bit
     * @param align 剧中， 靠最左边，或者靠最右边打印
     * @return
     */
    public int appendImage(Bitmap bit, Align align) {
        if (bit == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        }
        Bitmap bp = bit;
        // Images wider than 384 are scaled through BitmapUtils.ratio to 384 wide before placement.
        if (bit.getWidth() > BITMAP_MAX_WIDTH) {
            bp = BitmapUtils.ratio(bit, BITMAP_MAX_WIDTH, 0);
        }
        // offset starts as the free space, which right-aligns. CENTER halves it and LEFT zeroes
        // it, so RIGHT and any other value, null included, print flush right. A 200-dot image gets
        // 92 for CENTER, 0 for LEFT and 184 otherwise.
        int offset = BITMAP_MAX_WIDTH - bp.getWidth();
        if (align == Align.CENTER) {
            offset = offset / 2;
        } else if (align == Align.LEFT) {
            offset = 0;
        }

        return appendImage(offset, bp.getWidth(), bp.getHeight(), bp, 128);
    }

    /**
     * 错误提示：  显示图片太宽
     *
     * @param bit
     * @return
     */
    public int appendImage(Bitmap bit) {
        if (bit == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        }
        Bitmap bp = bit;
        if (bit.getWidth() > BITMAP_MAX_WIDTH) {
            bp = BitmapUtils.ratio(bit, BITMAP_MAX_WIDTH, 0);
        }
        // Oversized images are first scaled to 384 wide, then queued flush left with threshold
        // 200.
        return appendImage(0, bp.getWidth(), bp.getHeight(), bp);

    }


    /**
     * 错误提示：  显示图片太宽
     *
     * @param offset 偏移量 （单位像素）
     * @return
     */
    public int appendImage(int offset, int w, int h, Bitmap b) {
        Log.d(TAG, "width =" + w + " height = " + h);
        // Pending text is drawn and queued ahead of this image. The list is cleared before the
        // nested appendImage call, so that call finds nothing to flush and does not recurse
        // further.
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> textline = parseTextEntities(textEntities);
            Bitmap tmp = getDrawBitmap(textline);
            textEntities.clear();
            appendImage(tmp);
        }
        if (b == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        }

        // Only the caller's w is checked against the row: offset 100 with w 300 returns
        // APPEND_RESULT_WIDTH_OVERFLOW.
        if ((w + offset) > BITMAP_MAX_WIDTH) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }

        // drawPxPonit converts the image into bands, and each band becomes its own block. Band
        // headers say 32 rows, except that the last says h % 32 when that is non-zero. So h 100
        // gives headers of 32, 32, 32 and 4 rows, while h 96 gives three headers of 32.
        byte[][] tmp = BitmapUtils.drawPxPonit(b, w, h, offset, reverse, 200);
        for (int j = 0; j < tmp.length; j++) {
            PrintBuff prb;
            if (j == tmp.length - 1) {
                int tmph = h % 32;
                if (tmph > 0) {
                    prb = new PrintBuff(getPrintTitle(BITMAP_MAX_WIDTH, tmph), tmp[j]);
                } else {
                    prb = new PrintBuff(getPrintTitle(BITMAP_MAX_WIDTH, 32), tmp[j]);
                }
            } else {
                prb = new PrintBuff(getPrintTitle(BITMAP_MAX_WIDTH, 32), tmp[j]);
            }
            buffs.add(prb);
        }
        return APPEND_RESULT_SUCCESS;
    }

    /**
     * @param offset
     * @param w
     * @param h
     * @param b
     * @param th     阀值
     * @return
     */
    public int appendImage(int offset, int w, int h, Bitmap b, int th) {
        // Same banding as the four-argument version, except that th replaces the fixed threshold
        // of 200; the aligned-image and barcode paths pass 128.
        Log.d(TAG, "width =" + w + " height = " + h);
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> textline = parseTextEntities(textEntities);
            Bitmap tmp = getDrawBitmap(textline);
            textEntities.clear();
            appendImage(tmp);
        }
        if (b == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        }

        if ((w + offset) > BITMAP_MAX_WIDTH) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }

        byte[][] tmp = BitmapUtils.drawPxPonit(b, w, h, offset, this.reverse, th);
        for (int j = 0; j < tmp.length; j++) {
            PrintBuff prb;
            if (j == tmp.length - 1) {
                int tmph = h % 32;
                if (tmph > 0) {
                    prb = new PrintBuff(getPrintTitle(BITMAP_MAX_WIDTH, tmph), tmp[j]);
                } else {
                    prb = new PrintBuff(getPrintTitle(BITMAP_MAX_WIDTH, 32), tmp[j]);
                }
            } else {
                prb = new PrintBuff(getPrintTitle(BITMAP_MAX_WIDTH, 32), tmp[j]);
            }
            buffs.add(prb);
        }
        return APPEND_RESULT_SUCCESS;
    }


    /**
     * 调整图片的角度
     *
     * @param bmp
     * @param degree 角度
     * @return
     */
    private Bitmap adjustPhotoRotation(Bitmap bmp, int degree) {
        // Rotation is about the centre, and 0 degrees (inversion off) still goes through
        // createBitmap. Running out of memory yields null, which getDrawBitmap passes on and
        // appendImage then reports as APPEND_RESULT_IMAGE_DATA_NULL.
        Matrix matrix = new Matrix();
        matrix.setRotate(degree, bmp.getWidth() / (float) 2, bmp.getHeight() / (float) 2);
        try {
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            return bmp;
        } catch (OutOfMemoryError ex) {
            return null;
        }
    }

    /**
     * 获取将图片文本按行的像素点进行处理
     *
     * @param offset 偏移量 （单位像素）
     * @param lt     当前行数据的实体对象
     * @return
     */
    private PrintBuff getBuff(int offset, TextLine lt) {
        // The buffer holds fontSize rows of 48 bytes each, one bit per dot, all starting at zero.
        byte[] prn = new byte[lt.fontSize * BITMAP_MAX_WIDTH / 8];
        for (int j = 0; j < prn.length; j++) {
            prn[j] = 0x00;
        }
        for (int i = 0; i < lt.codePoints.size(); i++) {
            int codePoint = lt.codePoints.get(i);
            byte glyph[] = mFreeTypeLib.getCharMonoBitmap(codePoint, lt.fontSize);
            int len = lt.fontSize;
            // Code points below 255 get half the font size as width: at 24 dots an ASCII character
            // takes 12 columns and a CJK character 24.
            if (codePoint < 255) {
                len = lt.fontSize / 2;
            }
            // Rendering stops at the first character that would cross dot 384. At offset 372 a
            // 12-dot character still fits, but a 24-dot one does not.
            if ((offset + len) > BITMAP_MAX_WIDTH) {//allready full wrap
                break;
            }
            // A null glyph leaves its cell blank, but the offset still advances past it.
            if (glyph != null) {
                for (int bx = 0; bx < len; bx++) {
                    for (int by = 0; by < lt.fontSize; by++) {
                        int x = bx + offset;
                        int y = by;
                        // xy is the dot's bit index in the 384-wide line buffer, so row y starts
                        // at bit y * 384.
                        int xy = (y * BITMAP_MAX_WIDTH) + x;
                        // 字模每行按字号宽度存放
                        int drawxy = (y * lt.fontSize) + bx;
                        byte value = getPointData(glyph, drawxy);
                        if (value != 0x00) {
                            setPointData(prn, xy);
                        }
                    }
                }
            }
            offset += len;
        }
        return getPrintBuff(BITMAP_MAX_WIDTH, lt.fontSize, prn);
    }

    /**
     * 获取打印对象
     *
     * @param xy
     * @param pixel 打印行高
     * @param prn   打印buff
     * @return
     */
    private PrintBuff getPrintBuff(int xy, int pixel, byte[] prn) {
        // The 6-byte header has two fields, each formatted as four decimal digits (384 as 0384, 24
        // as 0024) and passed through BCDDecode.str2Bcd, keeping the first two bytes. Two zero
        // bytes follow.
        byte[] prnMsg = new byte[6];
        System.arraycopy(BCDDecode.str2Bcd(String.format(Locale.US, "%04d", xy)),
                0, prnMsg, 0, 2);
        System.arraycopy(BCDDecode.str2Bcd(String.format(Locale.US, "%04d", pixel)),
                0, prnMsg, 2, 2);
        System.arraycopy(new byte[]{0x00, 0x00},
                0, prnMsg, 4, 2);
        return new PrintBuff(prnMsg, prn);
    }

    /**
     * 获取打印数据头，宽度固定为最大打印宽度
     */
    private byte[] getPrintTitle(int xy, int pixel) {
        // Same header layout as getPrintBuff, used for image bands; the width field is always
        // BITMAP_MAX_WIDTH.
        byte[] prnMsg = new byte[6];
        System.arraycopy(BCDDecode.str2Bcd(String.format(Locale.US, "%04d", BITMAP_MAX_WIDTH)),
                0, prnMsg, 0, 2);
        System.arraycopy(BCDDecode.str2Bcd(String.format(Locale.US, "%04d", pixel)),
                0, prnMsg, 2, 2);
        System.arraycopy(new byte[]{0x00, 0x00},
                0, prnMsg, 4, 2);
        return prnMsg;
    }

    /**
     * Copies the entity, so later changes by the caller do not alter the queued item. A null
     * fontsize (set to 24) and a null engfontsize are filled in on the caller's object as well. An
     * English multiplier of -1 means the CJK multiplier is used.
     */
    public void addTextInLine(TextEntity tex) {
        TextEntity temp = new TextEntity();
        temp.chnFontType = tex.chnFontType;
        temp.engFontType = tex.engFontType;
        temp.align = tex.align;
        if (tex.fontsize == null) {
            tex.fontsize = FontLattice.TWENTY_FOUR;
        }
        temp.fontsize = tex.fontsize;
        if (tex.engfontsize == null) {
            tex.engfontsize = tex.fontsize;
        }
        temp.engfontsize = tex.engfontsize;
        temp.isBoldFont = tex.isBoldFont;
        temp.isUnderLined = tex.isUnderLined;
        temp.newline = tex.newline;
        temp.text = tex.text;
        temp.multipleWidth = tex.multipleWidth;
        temp.multipleHeight = tex.multipleHeight;
        temp.engMultipeWidth = tex.engMultipeWidth;
        temp.engMultipeHeight = tex.engMultipeHeight;
        if (tex.engMultipeWidth == -1) {
            temp.engMultipeWidth = tex.multipleWidth;
        }
        if (tex.engMultipeHeight == -1) {
            temp.engMultipeHeight = tex.multipleHeight;
        }
        temp.offset = tex.offset;
        temp.isItalic = tex.isItalic;
        temp.lineThrough = tex.lineThrough;
        temp.chnFontTypeface = tex.chnFontTypeface;
        temp.engFontTypeface = tex.engFontTypeface;
        temp.isLineBreak = tex.isLineBreak;

        textInLineEntitys.add(temp);

    }

    /**
     * Maps the enum to a size in dots, and null keeps 24: SIXTEEN gives 16.
     */
    private int parseTextSize(FontLattice f) {
        int fontSize = 24;
        if (f != null) {
            switch (f) {
                case EIGHT:
                    fontSize = 8;
                    break;
                case SIXTEEN:
                    fontSize = 16;
                    break;
                case TWENTY_FOUR:
                    fontSize = 24;
                    break;
                case THIRTY_TWO:
                    fontSize = 32;
                    break;
                case FORTY_EIGHT:
                    fontSize = 48;
                    break;
            }
        }
        return fontSize;
    }

    /**
     * 获取打印状态
     */
    public PrintRespCode getPrinterStatus() throws SDKException {
        // A local print in progress answers Printer_Busy without talking to the device.
        if (isBusy) {
            return PrintRespCode.Printer_Busy;
        }
        // The magnetic card reader is closed for the query and reopened afterwards only if
        // CardReader reports it open.
        CmdMagcard.getInstance().colsedMagCardReader();
        PrintRespCode resCode = PrinterCommand.getInstance().getPrintStatus();
        // A busy answer is polled up to ten more times with 100 ms sleeps, so the call can block
        // for about a second; the last answer is returned.
        if (resCode == PrintRespCode.Printer_Busy) {
            for (int i = 0; i < 10; i++) {
                resCode = PrinterCommand.getInstance().getPrintStatus();
                if (resCode != PrintRespCode.Printer_Busy) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (CardReader.getInstance().isMagOpen()) {
            CmdMagcard.getInstance().openMagCardReader();
        }
        return resCode;
    }

    private byte getPointData(byte[] data, int position) {
        // Bits are read most significant first: position 10 is byte 1 with mask 1 << 5 (0x20).
        // There is no bounds check here, so position must lie inside data.
        int indexData = position / 8;
        int offsetData = position % 8;
        byte bdata = data[indexData];
        if ((bdata & (1 << (7 - offsetData))) == 0) {
            return 0x00;
        }
        return 0x01;
    }

    private void setPointData(byte[] data, int position) {
        // Same bit order as getPointData. Positions past the end of data are ignored, which drops
        // glyph dots that fall outside the line buffer.
        int indexData = position / 8;
        int offsetData = position % 8;
        if (indexData >= data.length) {
            return;
        }
        byte bdata = data[indexData];
        data[indexData] = (byte) (bdata | (1 << (7 - offsetData)));
    }

    /**
     * 打印走纸类型
     *
     * @param type 走纸方式
     * @return
     */
    public PrintRespCode appendTakePaper(int type, int line) {
        // When in-line text exists, appendImage flushes the appendTextEntity2 queue ahead of it,
        // so that text still comes first and the second flush below finds nothing. The feed block
        // goes after both.
        if (textInLineEntitys != null && textInLineEntitys.size() > 0) {
            Bitmap tmp = getDrawBitmapInLine(textInLineEntitys);
            textInLineEntitys.clear();
            appendImage(tmp);
        }
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> textline = parseTextEntities(textEntities);
            Bitmap tmp = getDrawBitmap(textline);
            textEntities.clear();
            appendImage(tmp);
        }
        PrintBuff printBuff = null;
        // Type 0 feeds line * 24 blank dot rows and allows at most 50 lines; type 1 feeds line
        // rows of 8 zero bytes each. For example, type 0 with 3 lines queues a 72-row block.
        if (type == 0) {
            if (line > 50) {
                return PrintRespCode.Printer_Fail;
            }
            printBuff = getPrintBuff(1, line * 24, new byte[1 * line * 24]);
        } else if (type == 1) {
            printBuff = getPrintBuff(8, line, new byte[8 * line]);
        }
        buffs.add(printBuff);
        return PrintRespCode.Print_Success;
    }

    public PrintRespCode takePaper(int type, int line) {
        // Builds the same feed block as appendTakePaper but sends it immediately, bypassing the
        // queue, the busy flag and pending text. A device error comes back as print_Unknow.
        PrintBuff printBuff = null;
        if (type == 0) {
            if (line > 50) {
                return PrintRespCode.Printer_Fail;
            }
            printBuff = getPrintBuff(1, line * 24, new byte[1 * line * 24]);
        } else if (type == 1) {
            printBuff = getPrintBuff(8, line, new byte[8 * line]);
        }

        byte[] prnMsg = new byte[8];
        Arrays.fill(prnMsg, (byte) 0xff);

        try {
            return PrinterCommand.getInstance().printBlockData((byte) 0x4D,
                    (byte) 0xFF, (byte) 0x00,
                    printBuff.prnMsg,
                    prnMsg,
                    printBuff.prn);
        } catch (SDKException e) {
            e.printStackTrace();
            return PrintRespCode.print_Unknow;
        }
    }

    /**
     * 以点阵字库添加文本
     *
     * @return 0 成功 -9999 参数为null -9998 加粗字库初始化失败 -9997 普通字库初始化失败
     */
    public int appendTextEntity(TextEntity tex) {
        if (tex == null) {
            return -9999;
        }
        String text = tex.text;
        boolean isBoldFont = tex.isBoldFont;
        FontLattice fontsize = tex.fontsize;
        Align align = tex.align;
        // Any open font is closed and both flags are cleared here, so the branches below reopen
        // the font on every call.
        if (boldInited || normalInited) {
            Log.d(TAG, "mFreeTypeLib deinit");
            mFreeTypeLib.deinit();
            boldInited = false;
            normalInited = false;
        }
        if (isBoldFont) {
            if (!boldInited) {
                int ret = mFreeTypeLib.init(boldTTFPath);
                Log.d(TAG, "mFreeTypeLib init");
                if (ret != 0) {
                    return -9998;
                }
                normalInited = false;
                boldInited = true;
            }
        } else if (!normalInited) {
            if (mFreeTypeLib.init(SYSTEM_FONT_FZZDX_TTF) != 0) {
                return -9997;
            }
            normalInited = true;
            boldInited = false;
        }
        // FORTY_EIGHT, THIRTY_TWO and TWENTY_FOUR are honoured; every other size, EIGHT included,
        // prints at 16.
        int fontSize = 16;
        switch (fontsize) {
            case FORTY_EIGHT:
                fontSize = 48;
                break;
            case THIRTY_TWO:
                fontSize = 32;
                break;
            case TWENTY_FOUR:
                fontSize = 24;
                break;
            default:
                break;
        }
        // unit * 4 is half the font size and unit * 8 the full size, matching the widths getBuff
        // uses: at 24 dots these are 12 and 24.
        int unit = fontSize / 8;
        int len = text.length();
        List<TextLine> lines = new ArrayList<TextLine>();
        lines.add(new TextLine());
        int lineNum = 0;
        int lineWidth = 0;
        int codePoint;
        for (int i = 0; i < len; i += Character.charCount(codePoint)) {
            codePoint = text.codePointAt(i);
            int charWidth;
            if (codePoint < 255) {
                charWidth = unit * 4;
            } else {
                charWidth = unit * 8;
            }
            // A newline starts a new TextLine, and a carriage return is printed as a space.
            if (codePoint == '\n') {
                lines.add(new TextLine());
                lineNum++;
                lineWidth = 0;
            } else {
                if (codePoint == '\r') {
                    codePoint = 0x20;
                }
                lines.get(lineNum).codePoints.add(codePoint);
                lineWidth += wordSpacing + charWidth;
                lines.get(lineNum).width = lineWidth;
                lines.get(lineNum).fontSize = fontSize;
                // A character that pushes the line past 384 moves to a new line, whose width
                // restarts at that character. With 24-dot CJK text and no word spacing, 16
                // characters fill 384 exactly and the 17th wraps.
                if (lineWidth > BITMAP_MAX_WIDTH) {
                    lines.get(lineNum).codePoints.remove(lines.get(lineNum).codePoints.size() - 1);
                    lines.get(lineNum).width = lines.get(lineNum).width - charWidth - wordSpacing;
                    lines.add(new TextLine());
                    lineNum++;
                    lineWidth = charWidth + wordSpacing;
                    lines.get(lineNum).codePoints.add(codePoint);
                    lines.get(lineNum).width = lineWidth;
                    lines.get(lineNum).fontSize = fontSize;
                }
            }
        }
        for (int k = 0; k < lines.size(); k++) {
            TextLine lie = lines.get(k);
            int offset;
            // CENTER and RIGHT place each line by its measured width; other alignments, null
            // included, start at 0. A 240-dot line gets offset 72 when centred and 144 when
            // right-aligned.
            if (align == Align.CENTER) {
                offset = (BITMAP_MAX_WIDTH - lie.width) / 2;
            } else {
                offset = 0;
            }
            if (align == Align.RIGHT) {
                offset = BITMAP_MAX_WIDTH - lie.width;
            }
            // Each line adds, in this order, its glyph block, an optional one-row underline across
            // its width, and the line-spacing block.
            buffs.add(getBuff(offset, lie));
            if (tex.isUnderLined) {
                addUnderLined(offset, offset + lie.width);
            }
            addLineSpace();
        }
        return 0;
    }

    public int appendPrnStr(String text, FontLattice fontsize, boolean isBoldFont) {
        // Convenience wrapper. The alignment stays unset, so every line prints from dot 0.
        TextEntity tex = new TextEntity();
        tex.fontsize = fontsize;
        tex.isBoldFont = isBoldFont;
        tex.text = text;
        return appendTextEntity(tex);
    }

    /**
     * 添加文本到待绘制列表
     *
     * @return 0 成功 -1 列表为null
     */
    public int appendTextEntity2(TextEntity tex) {
        // Unlike appendTextEntity, nothing is rasterized here. The copy waits in textEntities
        // until an image or barcode append, appendTakePaper, getPrintBuffer or startPrint draws
        // the whole queue with Android Paint. Null sizes and -1 English multipliers are resolved
        // as in addTextInLine.
        TextEntity temp = new TextEntity();
        temp.chnFontType = tex.chnFontType;
        temp.engFontType = tex.engFontType;
        temp.align = tex.align;
        if (tex.fontsize == null) {
            tex.fontsize = FontLattice.TWENTY_FOUR;
        }
        temp.fontsize = tex.fontsize;
        if (tex.engfontsize == null) {
            tex.engfontsize = tex.fontsize;
        }
        temp.engfontsize = tex.engfontsize;
        temp.isBoldFont = tex.isBoldFont;
        temp.isUnderLined = tex.isUnderLined;
        temp.newline = tex.newline;
        temp.text = tex.text;
        temp.multipleWidth = tex.multipleWidth;
        temp.multipleHeight = tex.multipleHeight;
        temp.engMultipeWidth = tex.engMultipeWidth;
        temp.engMultipeHeight = tex.engMultipeHeight;
        if (tex.engMultipeWidth == -1) {
            temp.engMultipeWidth = tex.multipleWidth;
        }
        if (tex.engMultipeHeight == -1) {
            temp.engMultipeHeight = tex.multipleHeight;
        }
        temp.offset = tex.offset;
        temp.isItalic = tex.isItalic;
        temp.lineThrough = tex.lineThrough;
        temp.chnFontTypeface = tex.chnFontTypeface;
        temp.engFontTypeface = tex.engFontTypeface;
        temp.isLineBreak = tex.isLineBreak;
        if (textEntities == null) {
            return -1;
        }
        textEntities.add(temp);
        return 0;
    }

    /**
     * 准备打印
     *
     * @throws SDKException
     */
    public PrintRespCode initPrinter() throws SDKException {
        // Clears the block queue and the appendTextEntity2 queue before checking the device, so
        // anything appended earlier is lost. addTextInLine entries and the paper-lack remainder
        // are kept.
        if (isBusy) {
            return PrintRespCode.Printer_Busy;
        }
        if (!isExistFontLibrary) {
            return PrintRespCode.Printer_NO_TTF;
        }
        if (buffs != null) {
            buffs.clear();
        }
        if (textEntities != null) {
            textEntities.clear();
        }
        if (PrinterCommand.getInstance().checkReady()) {
            return PrintRespCode.Print_Success;
        } else {
            return PrintRespCode.Printer_Fail;
        }
    }

    /**
     * 设置字间距
     *
     * @param pixel 0——336
     * @return
     */
    public boolean setWordSpacing(int pixel) {
        // Accepts 0 to 336 dots; values outside that range are rejected and the old spacing is
        // kept.
        if (pixel < 0 || pixel > 336) {
            return false;
        }
        wordSpacing = pixel;
        return true;
    }

    /**
     * 设置行间距
     *
     * @param pixel 值
     */
    public void setLineSpace(int pixel) {
        // Stored without a range check; addLineSpace decides which values produce blank blocks.
        lineSpaceing = pixel;
    }

    /**
     * 设置黑白反白
     *
     * @param reverse false表示不反白，true 表示反白
     */
    public void setReverse(boolean reverse) {
        // Read when images are banded by BitmapUtils.drawPxPonit. It therefore affects images,
        // barcodes and bitmap-rendered text appended afterwards, but not the glyph path of
        // appendTextEntity.
        this.reverse = reverse;
    }

    /**
     * 设置是否翻转打印（旋转180度）
     */
    public void setInversion(boolean isInversion) {
        // Only text bitmaps are rotated; image and barcode appends are not.
        this.isInversion = isInversion;
    }

    /**
     * 设置打印浓度
     *
     * @param concentration 浓度参数 (0-15，大于7时按7设置)
     * @return false 表示异常操作  true　表示正常
     */
    public boolean setPrintConcentration(int concentration) throws SDKException {
        // Values 8 to 15 are accepted but written as 7 (12 becomes 7), and anything outside 0..15
        // throws. Parameter type 7 is the same slot that getPrintGrayLevel reads.
        if (concentration < 0 || concentration > 15) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        if (concentration > 7) {
            concentration = 7;
        }
        PrinterParameter pp = new PrinterParameter();
        pp.parameterType = 7;
        pp.parameterNumber = concentration;
        return PrinterCommand.getInstance().writeParameter(pp);
    }

    /**
     * 获取打印缓冲区
     *
     * @return
     */
    public List<PrintBuff> getPrintBuffer() {
        // Flushes pending appendTextEntity2 text, then hands over the queued blocks and empties
        // the queue, for example so they can be sent later through startPrintBuffer or
        // limitTimePrint.
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> textline = parseTextEntities(textEntities);
            Bitmap tmp = getDrawBitmap(textline);
            textEntities.clear();
            appendImage(tmp);
        }
        List<PrintBuff> mBuff = new ArrayList<>();
        if (buffs != null) {
            mBuff.addAll(buffs);
            buffs.clear();
        }
        return mBuff;
    }

    /**
     * 开始打印
     */
    public PrintRespCode startPrint() {
        // Pending appendTextEntity2 text is rasterized before any check, so it is queued even when
        // the call then returns Printer_NO_TTF or Printer_Busy.
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> textline = parseTextEntities(textEntities);
            Bitmap tmp = getDrawBitmap(textline);
            textEntities.clear();
            appendImage(tmp);
        }
        if (!isExistFontLibrary) {
            return PrintRespCode.Printer_NO_TTF;
        }
        if (isBusy) {
            return PrintRespCode.Printer_Busy;
        } else if (!isBusy) {
            isBusy = true;
        }
        // The queue is copied and emptied before sending. The finally block empties buffs again,
        // so blocks appended while printing are dropped.
        List<PrintBuff> pbuff = new ArrayList<>();
        pbuff.addAll(buffs);
        buffs.clear();
        byte[] prnMsg = new byte[8];
        Arrays.fill(prnMsg, (byte) 0xff);
        int j = 0;

        try {
            // With nothing new queued, a run that earlier stopped for lack of paper resumes from
            // its saved blocks. New content instead discards the saved remainder.
            if (pbuff.size() <= 0) {
                if (printerNoPaper && nopaperPrintBuffs != null && nopaperPrintBuffs.size() > 0) {
                    pbuff = nopaperPrintBuffs;
                } else {
                    return PrintRespCode.Print_NO_CONTENT;
                }
            } else {
                printerNoPaper = false;
                if (nopaperPrintBuffs != null) {
                    nopaperPrintBuffs.clear();
                    nopaperPrintBuffs = null;
                }
            }

            PrintRespCode resCode = null;
            for (; j < pbuff.size(); j++) {
                resCode = PrinterCommand.getInstance().printBlockData((byte) 0x4D,
                        (byte) 0xFF, (byte) 0x00,
                        pbuff.get(j).prnMsg,
                        prnMsg,
                        pbuff.get(j).prn);

                // The loop stops at the first failure. On paper lack, j keeps the failing index;
                // other failures reset j, which is used only for paper lack.
                if (resCode != PrintRespCode.Print_Success) {
                    if (resCode == PrintRespCode.Printer_PaperLack) {
                        break;
                    }
                    j = 0;
                    break;
                }
            }

            // The flag can only still be set here when saved blocks were resent, so a completed
            // resume clears the paper-lack state.
            if (resCode == PrintRespCode.Print_Success && printerNoPaper) {
                nopaperPrintBuffs.clear();
                nopaperPrintBuffs = null;
                printerNoPaper = false;
            }

            if (resCode == PrintRespCode.Printer_PaperLack) {
                printerNoPaper = true;
                nopaperPrintBuffs = new ArrayList<PrintBuff>();
                // The saved remainder starts up to two blocks before the failing one, so those
                // rows print again once paper is loaded. A failure at index 5 saves blocks 3
                // onward; a failure at index 1 or 0 saves everything from block 0.
                if (j > 1) {
                    j--;
                }
                if (j > 0) {
                    j--;
                }
                for (int i = j; i < pbuff.size(); i++) {
                    nopaperPrintBuffs.add(pbuff.get(i));
                }
            }

            return resCode;
        } catch (SDKException e) {
            e.printStackTrace();
            return PrintRespCode.print_Unknow;
        } finally {
            // When pbuff is the saved paper-lack list, this clear also empties it after a resumed
            // run fails for another reason, and a later startPrint then finds no remainder.
            pbuff.clear();
            buffs.clear();
            isBusy = false;
        }
    }

    /**
     * 打印同行文本（使用addTextInLine添加的内容）
     */
    public PrintRespCode startPrintWithTextInLine() {
        // Same sending and paper-lack handling as startPrint, but the addTextInLine queue is
        // flushed here. Pending appendTextEntity2 text is drawn only when in-line text exists,
        // because appendImage flushes it first.
        if (textInLineEntitys != null && textInLineEntitys.size() > 0) {
            Bitmap tmp = getDrawBitmapInLine(textInLineEntitys);
            textInLineEntitys.clear();
            appendImage(tmp);
        }
        if (!isExistFontLibrary) {
            return PrintRespCode.Printer_NO_TTF;
        }
        if (isBusy) {
            return PrintRespCode.Printer_Busy;
        } else if (!isBusy) {
            isBusy = true;
        }
        List<PrintBuff> pbuff = new ArrayList<>();
        pbuff.addAll(buffs);
        buffs.clear();
        byte[] prnMsg = new byte[8];
        Arrays.fill(prnMsg, (byte) 0xff);
        int j = 0;

        try {
            if (pbuff.size() <= 0) {
                if (printerNoPaper && nopaperPrintBuffs != null && nopaperPrintBuffs.size() > 0) {
                    pbuff = nopaperPrintBuffs;
                } else {
                    return PrintRespCode.Print_NO_CONTENT;
                }
            } else {
                printerNoPaper = false;
                if (nopaperPrintBuffs != null) {
                    nopaperPrintBuffs.clear();
                    nopaperPrintBuffs = null;
                }
            }

            PrintRespCode resCode = null;
            for (; j < pbuff.size(); j++) {
                resCode = PrinterCommand.getInstance().printBlockData((byte) 0x4D,
                        (byte) 0xFF, (byte) 0x00,
                        pbuff.get(j).prnMsg,
                        prnMsg,
                        pbuff.get(j).prn);

                if (resCode != PrintRespCode.Print_Success) {
                    if (resCode == PrintRespCode.Printer_PaperLack) {
                        break;
                    }
                    j = 0;
                    break;
                }
            }

            if (resCode == PrintRespCode.Print_Success && printerNoPaper) {
                nopaperPrintBuffs.clear();
                nopaperPrintBuffs = null;
                printerNoPaper = false;
            }

            if (resCode == PrintRespCode.Printer_PaperLack) {
                printerNoPaper = true;
                nopaperPrintBuffs = new ArrayList<PrintBuff>();
                if (j > 1) {
                    j--;
                }
                if (j > 0) {
                    j--;
                }
                for (int i = j; i < pbuff.size(); i++) {
                    nopaperPrintBuffs.add(pbuff.get(i));
                }
            }

            return resCode;
        } catch (SDKException e) {
            e.printStackTrace();
            return PrintRespCode.print_Unknow;
        } finally {
            pbuff.clear();
            buffs.clear();
            isBusy = false;
        }
    }

    public PrintRespCode startPrintBuffer(List<PrintBuff> pbuff) {
        // Sends a caller-supplied block list as it is, without touching buffs or the paper-lack
        // state. The first non-success code is returned at once, with the busy flag cleared by
        // finally; an empty list returns null.
        if (!isExistFontLibrary) {
            return PrintRespCode.Printer_NO_TTF;
        }
        if (isBusy) {
            return PrintRespCode.Printer_Busy;
        }
        if (pbuff == null) {
            throw new IllegalArgumentException("buffer is not null");
        }
        isBusy = true;
        PrintRespCode resCode = null;
        byte[] prnMsg = new byte[8];
        Arrays.fill(prnMsg, (byte) 0xff);

        try {
            for (int j = 0; j < pbuff.size(); j++) {
                resCode = PrinterCommand.getInstance().printBlockData((byte) 0x4D,
                        (byte) 0xFF, (byte) 0x00,
                        pbuff.get(j).prnMsg,
                        prnMsg,
                        pbuff.get(j).prn);
                if (resCode != PrintRespCode.Print_Success) {
                    return resCode;
                }
            }
        } catch (SDKException e) {
            e.printStackTrace();
            resCode = PrintRespCode.print_Unknow;
        } finally {
            isBusy = false;
        }

        return resCode;
    }

    /**
     * 在限定时间内循环打印，每次先打印序号再打印传入的数据
     *
     * @param time  时长（毫秒）
     * @param pbuff 打印数据
     */
    public PrintRespCode limitTimePrint(long time, List<PrintBuff> pbuff) {
        // Runs at least once, even with time 0. Each round queues the round number as centred
        // size-16 text, sends it with startPrint along with anything else queued, then sends
        // pbuff. Only startPrintBuffer's result can end the loop early.
        long startTime = System.currentTimeMillis();
        limitPrintNumber = 1;
        PrintRespCode resCode;
        do {
            TextEntity tex = new TextEntity("" + limitPrintNumber, FontLattice.SIXTEEN, false, Align.CENTER);
            tex.newline = false;
            appendTextEntity2(tex);
            startPrint();
            resCode = startPrintBuffer(pbuff);
            if (resCode != PrintRespCode.Print_Success) {
                return resCode;
            }
            limitPrintNumber++;
        } while (System.currentTimeMillis() - startTime <= time);
        return resCode;
    }

    /**
     * 清除缺纸状态下未打印的打印数据缓冲区
     */
    public void clearPaperLackPrintBuffer() {
        // Only empties the list. printerNoPaper stays set, so a later startPrint with an empty
        // queue returns Print_NO_CONTENT instead of resuming.
        if (nopaperPrintBuffs != null) {
            nopaperPrintBuffs.clear();
        }
    }

    /**
     * 初始化　设置自定义字库
     */
    public void setFontsDefineByApp(AssetManager am, String chineseFilePath,
            String englishFilePath) {
        // A null AssetManager loads the paths from the file system; otherwise they load from the
        // app's assets. A null path or a failed load keeps the previous face.
        android.util.Log.d(TAG, "setFontsDefineByApp: " + chineseFilePath + ", " + englishFilePath);
        if (chineseFilePath != null) {
            try {
                appSelfDefineChnTypeface = am == null ? Typeface
                        .createFromFile(chineseFilePath) : Typeface
                        .createFromAsset(am, chineseFilePath);
                android.util.Log.d(TAG, "setFontsDefineByApp: chn=" + chineseFilePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (englishFilePath != null) {
            try {
                appSelfDefineEngTypeface = am == null ? Typeface
                        .createFromFile(englishFilePath) : Typeface
                        .createFromAsset(am, englishFilePath);
                android.util.Log.d(TAG, "setFontsDefineByApp: eng=" + englishFilePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private List<TextLine> parseTextEntities(List<TextEntity> texs) {
        return parseTextEntities(texs, BITMAP_MAX_WIDTH);
    }

    private List<TextLine> parseTextEntities(List<TextEntity> texs, int bitmapWidth) {
        int lineNum = 0;
        float tmpwidth = 0;

        List<TextLine> lines = new ArrayList<TextLine>();
        lines.add(new TextLine());
        for (int p = 0; p < texs.size(); p++) {
            TextEntity tex = texs.get(p);
            // offset and lineBreak come from each entity that starts on the current line, so when
            // several entities share a line the last one wins.
            lines.get(lineNum).offset = tex.offset;
            lines.get(lineNum).lineBreak = tex.isLineBreak;
            boolean newLine = tex.newline;
            String text = tex.text;
            float multipleWidth = tex.multipleWidth;
            float multipleHeight = tex.multipleHeight;
            float engMultipeWidth = tex.engMultipeWidth;
            float engMultipeHeight = tex.engMultipeHeight;
            int chnFontSize = parseTextSize(tex.fontsize);
            int engFontSize = parseTextSize(tex.engfontsize);
            // CJK glyphs get the font size times multipleHeight and a horizontal scale of
            // multipleWidth / multipleHeight, so height and width scale separately. Size 24 with
            // height 2 and width 1 gives 48-point text at scale 0.5: double height, normal width.
            int chnTextSize = (int) (chnFontSize * multipleHeight);
            int fontSizeNow;
            float textScaleX = (float) ((1.0 / (double) multipleHeight) * multipleWidth);
            int len = text.length();
            for (int i = 0; i < len; ) {
                // Each character gets its own Paint, so mixed fonts, sizes and styles survive into
                // getDrawBitmap, which reads them back per character. Italic is drawn as a skew of
                // -0.25.
                Paint textpaint = new Paint();
                textpaint.setFakeBoldText(tex.isBoldFont);
                textpaint.setUnderlineText(tex.isUnderLined);
                textpaint.setTextSkewX(tex.isItalic ? -0.25f : textpaint.getTextSkewX());
                int codePoint = text.codePointAt(i);
                char c = text.charAt(i);
                if (codePoint < 255) {
                    // Code points below 255 use the English typeface and multipliers, and a
                    // Typeface set on the entity overrides the FontType lookup.
                    if (tex.engFontTypeface == null) {
                        textpaint.setTypeface(getFontTypeFace(tex.engFontType, true));
                    } else {
                        textpaint.setTypeface(tex.engFontTypeface);
                    }
                    if (codePoint == ('.')) { // 句点使用默认字体
                        textpaint.setTypeface(Typeface.DEFAULT);
                    }
                    float engScaleX = (float) ((1.0 / engMultipeHeight) * engMultipeWidth);
                    fontSizeNow = (int) (engFontSize * engMultipeHeight);
                    textpaint.setTextSize(fontSizeNow);
                    textpaint.setTextScaleX(engScaleX);
                } else {
                    if (tex.chnFontTypeface == null) {
                        textpaint.setTypeface(getFontTypeFace(tex.chnFontType, false));
                    } else {
                        textpaint.setTypeface(tex.chnFontTypeface);
                    }
                    textpaint.setTextSize(chnTextSize);
                    textpaint.setTextScaleX(textScaleX);
                    fontSizeNow = chnTextSize;
                }
                float tmpWidth = textpaint.measureText(String.valueOf(c));
                if (codePoint == '.') { // 句点宽度按两种字体的差值补偿
                    // getCode2Eoffset also resets this paint's typeface to the default, which the
                    // period already uses.
                    tmpWidth = tmpWidth + getCode2Eoffset(textpaint) + getCode2Eoffset(textpaint);
                }
                if (codePoint == '\n') {
                    lines.add(new TextLine());
                    lineNum++;
                    tmpwidth = 0;
                } else {
                    if (codePoint == '\r') {
                        tmpWidth = textpaint.measureText(String.valueOf(" "));
                        codePoint = 20;
                    }
                    // Alignment is set per character, so on a shared line the last character's
                    // entity decides. Total: with newline false, followed by a RIGHT entity 12.00,
                    // prints the whole line right-aligned.
                    lines.get(lineNum).align = tex.align;
                    lines.get(lineNum).text.append(c);
                    lines.get(lineNum).codePoints.add(codePoint);
                    // The running width adds wordSpacing after every character, while charWidths
                    // stores the glyph width alone.
                    tmpwidth += tmpWidth + wordSpacing;
                    lines.get(lineNum).measuredWidth = tmpwidth;
                    lines.get(lineNum).fontSize = fontSizeNow;
                    lines.get(lineNum).charWidths.add(tmpWidth);
                    lines.get(lineNum).paints.add(textpaint);
                    lines.get(lineNum).lineThroughs.add(tex.lineThrough);
                    // A character that passes bitmapWidth is taken back off the line and starts a
                    // new one, carrying its own paint and width. The new line keeps the default
                    // lineBreak of true and offset 0.
                    if (tmpwidth > bitmapWidth) {
                        lines.get(lineNum).text.deleteCharAt(lines.get(lineNum).text.length() - 1);
                        lines.get(lineNum).paints.remove(lines.get(lineNum).paints.size() - 1);
                        lines.get(lineNum).codePoints
                                .remove(lines.get(lineNum).codePoints.size() - 1);
                        lines.get(lineNum).charWidths
                                .remove(lines.get(lineNum).charWidths.size() - 1);
                        lines.get(lineNum).measuredWidth =
                                lines.get(lineNum).measuredWidth - tmpWidth;
                        lines.add(new TextLine());
                        lineNum++;
                        tmpwidth = tmpWidth + wordSpacing;
                        lines.get(lineNum).align = tex.align;
                        lines.get(lineNum).text.append(c);
                        lines.get(lineNum).codePoints.add(codePoint);
                        lines.get(lineNum).fontSize = fontSizeNow;
                        lines.get(lineNum).charWidths.add(tmpWidth);
                        lines.get(lineNum).paints.add(textpaint);
                        lines.get(lineNum).lineThroughs.add(tex.lineThrough);
                    }
                }
                i += Character.charCount(codePoint);
            }
            // newline on the last entity is ignored, so no trailing empty line is produced.
            // Entities with newline false continue on the same line, and the running width carries
            // over.
            if (newLine && p < texs.size() - 1) {
                Log.d(TAG, "11111111111");
                lines.add(new TextLine());
                lineNum++;
                tmpwidth = 0;
            }
        }
        return lines;
    }

    private Bitmap getDrawBitmap(List<TextLine> lines) {
        return getDrawBitmap(lines, BITMAP_MAX_WIDTH);
    }

    private Bitmap getDrawBitmap(List<TextLine> lines, int bitmapWidth) {
        List<Float> textSizes = new ArrayList<Float>();
        float temp = 0;
        // Row heights are worked out first, and each non-empty line contributes the largest text
        // size among its characters. A line with lineBreak false joins the previous row and can
        // only raise its height. An empty line reuses the last size, or 24 if there is none yet.
        for (int i = 0; i < lines.size(); i++) {
            TextLine lie = lines.get(i);
            if (lie.text.length() != 0) {
                if (lie.lineBreak || textSizes.size() <= 0) {
                    temp = 0;
                } else {
                    temp = textSizes.get(textSizes.size() - 1);
                }
                for (int j = 0; j < lie.text.length(); j++) {
                    if (temp < lie.paints.get(j).getTextSize()) {
                        temp = lie.paints.get(j).getTextSize();
                    }
                }
                if (lie.lineBreak || textSizes.size() <= 0) {
                    textSizes.add(temp);
                } else {
                    textSizes.set(textSizes.size() - 1, temp);
                }
            } else {
                //空行默认高度
                if (temp == 0) {
                    temp = 24;
                }
                textSizes.add(temp);
            }
        }

        int bitmapHeight = 0;
        for (float size : textSizes) {
            // Total height sums each row plus lineSpaceing, plus 5 spare dots: rows of 24 and 48
            // with spacing 4 give 28 + 52 + 5 = 85. parseTextEntities always returns at least one
            // line, so textSizes.get(0) below always has an entry.
            bitmapHeight = (int) (bitmapHeight + (size + lineSpaceing));
        }
        bitmapHeight = bitmapHeight + 5;
        Log.d(TAG, "bitmapHeight =" + bitmapHeight);
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.WHITE);

        Canvas mcanvas = new Canvas(bitmap);
        int off = 0;
        Paint mp = new Paint();
        mp.setTextSize(textSizes.get(0));
        float bwidth = mp.getTextSize();
        float bheight = mp.getTextSize();
        float top = mp.getFontMetrics().descent;
        float changetop = 0;
        for (int k = 0; k < lines.size(); k++) {
            TextLine lie = lines.get(k);
            float offsetTemp = lie.offset;
            // LEFT lines start at the entity offset, while CENTER and RIGHT derive x from
            // measuredWidth.
            if (lie.align == Align.CENTER) {
                offsetTemp = (bitmapWidth - lie.measuredWidth) / 2;
            }
            if (lie.align == Align.RIGHT) {
                offsetTemp = bitmapWidth - lie.measuredWidth;
            }
            // Only lines that start a row move the baseline, by that row's height plus spacing.
            // drawText treats the value as the baseline, so the spacing sits above each row's
            // text. Lines with lineBreak false keep the previous baseline.
            if (lie.lineBreak) {
                off = off + 1;
                changetop += textSizes.get(off - 1) + lineSpaceing;
            }

            Log.d(TAG, "print1 data =" + lie.text.toString());
            if (lie.text.length() != 0) {
                for (int l = 0; l < lie.text.length(); ) {
                    int lineThrough = lie.lineThroughs.get(l);
                    Paint textpaint = lie.paints.get(l);
                    // The shared Paint mp takes on the stored character's typeface, size, scale,
                    // bold, underline and skew before drawing.
                    mp.setTextAlign(Paint.Align.LEFT);
                    mp.setTypeface(textpaint.getTypeface());
                    mp.setTextSize(textpaint.getTextSize());
                    mp.setTextScaleX(textpaint.getTextScaleX());
                    mp.setFakeBoldText(textpaint.isFakeBoldText());
                    mp.setUnderlineText(textpaint.isUnderlineText());
                    mp.setTextSkewX(textpaint.getTextSkewX());
                    boolean isarabic = isArabic(lie.codePoints.get(l));
                    if (!isarabic) {
                        if (lie.codePoints.get(l) < 255) {
                            if (lie.codePoints.get(l) == '.') { // 句点起始位置补偿
                                offsetTemp = offsetTemp + getCode2Eoffset(textpaint);
                            }
                        }
                        mcanvas.drawText(String.valueOf(lie.text.charAt(l)), offsetTemp,
                                changetop, mp);
                        // The line-through sits a third of the text size above the baseline and is
                        // 2 dots thick. 1 draws it solid, 2 dashed (4 on, 2 off), 0 not at all; it
                        // spans the character's stored width.
                        float lineTop = changetop - textpaint.getTextSize() / 3;
                        float endOffset;
                        if (lie.codePoints.get(l) == '.') { // 句点中线结束位置修正
                            endOffset = lie.charWidths.get(l) - getCode2Eoffset(textpaint) + offsetTemp;
                        } else {
                            endOffset = lie.charWidths.get(l) + offsetTemp;
                        }
                        if (lineThrough > 0) {
                            Paint mpl = new Paint();
                            mpl.setStyle(Paint.Style.FILL);
                            mpl.setColor(Color.BLACK);
                            mpl.setStrokeWidth(2);
                            if (lineThrough == 2) {
                                float[] f = {4, 2, 4, 2};
                                mpl.setPathEffect(new DashPathEffect(f, 0));
                            }
                            mpl.setAntiAlias(true);

                            mcanvas.drawLine(offsetTemp, lineTop, endOffset, lineTop, mpl);
                        }
                        // x advances by the stored glyph width; for a period the end is corrected
                        // by its offset compensation.
                        offsetTemp = endOffset;
                        l += 1;
                    } else {
                        // From the first Arabic code point on, the rest of the line's text is drawn
                        // with one drawText call in that character's paint, and the per-character
                        // loop ends. When that is the line's first character, for CENTER and RIGHT
                        // the x position is derived from lie.offset against the 384-dot width;
                        // otherwise the rest starts where the previous character ended.
                        float ypos = offsetTemp;
                        mp.setTextAlign(Paint.Align.LEFT);
                        if (l == 0 && lie.align == Align.CENTER) {
                            ypos = (BITMAP_MAX_WIDTH - lie.offset) / 2;
                            mp.setTextAlign(Paint.Align.CENTER);
                        }
                        if (l == 0 && lie.align == Align.RIGHT) {
                            ypos = BITMAP_MAX_WIDTH - lie.offset;
                            mp.setTextAlign(Paint.Align.RIGHT);
                        }
                        mcanvas.drawText(lie.text.substring(l), ypos, changetop, mp);
                        break;
                    }
                }
            } else {
                Log.d(TAG, "000000000000000");
                // An empty line only draws a space; its height was already reserved above.
                mcanvas.drawText(" ", offsetTemp, changetop, mp);
            }
        }
        mcanvas.save(Canvas.MATRIX_SAVE_FLAG
                | Canvas.CLIP_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        mcanvas.restore();
        bitmap = adjustPhotoRotation(bitmap, isInversion ? 180 : 0); // 设置图片的旋转角度（是否翻转）
        return bitmap;
    }


    private Bitmap getDrawBitmapInLine(List<TextEntity> texs) {
        List<Float> textSizes = new ArrayList<Float>();

        // Each entity becomes its own row, whose height is the CJK size times multipleHeight
        // whatever the script: TWENTY_FOUR with multipleHeight 2 gives 48.
        for (int i = 0; i < texs.size(); i++) {
            TextEntity lie = texs.get(i);
            float multipleWidth = lie.multipleWidth;
            float multipleHeight = lie.multipleHeight;
            float engMultipeWidth = lie.engMultipeWidth;
            float engMultipeHeight = lie.engMultipeHeight;
            int chnFontSize = parseTextSize(lie.fontsize);
            int engFontSize = parseTextSize(lie.engfontsize);
            Paint textpaint = new Paint();
            textpaint.setTypeface(lie.chnFontTypeface);
            float temp = (int) (chnFontSize * multipleHeight);
            textpaint.setTextSize(temp);
            textpaint.setTextScaleX((float) ((1.0 / (double) multipleHeight) * multipleWidth));
            textSizes.add(temp);
        }

        int bitmapHeight = 0;
        for (float size : textSizes) {
            bitmapHeight = (int) (bitmapHeight + (size + lineSpaceing));
        }
        bitmapHeight = bitmapHeight + 5;
        Log.d(TAG, "bitmapHeight =" + bitmapHeight);
        // textSizes.get(0) below needs at least one entity; both callers check that the queue is
        // non-empty first.
        Bitmap bitmap = Bitmap.createBitmap(BITMAP_MAX_WIDTH, bitmapHeight, Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.WHITE);

        Canvas mcanvas = new Canvas(bitmap);
        int off = 0;
        Paint mp = new Paint();
        mp.setTextSize(textSizes.get(0));
        float bwidth = mp.getTextSize();
        float bheight = mp.getTextSize();
        float top = mp.getFontMetrics().descent;
        float changetop = 0;
        for (int k = 0; k < texs.size(); k++) {
            TextEntity lie = texs.get(k);
            float multipleWidth = lie.multipleWidth;
            float multipleHeight = lie.multipleHeight;
            float engMultipeWidth = lie.engMultipeWidth;
            float engMultipeHeight = lie.engMultipeHeight;
            int chnFontSize = parseTextSize(lie.fontsize);
            int engFontSize = parseTextSize(lie.engfontsize);
            // Each entity is drawn as one string using its CJK typeface, size and width scale; a
            // null chnFontTypeface falls back to Paint's default.
            Paint textpaint = new Paint();
            textpaint.setTypeface(lie.chnFontTypeface);
            textpaint.setTextSize((int) (chnFontSize * multipleHeight));
            textpaint.setTextScaleX((float) ((1.0 / (double) multipleHeight) * multipleWidth));

            float tmpWidth = textpaint.measureText(lie.text);
            float offsetTemp = 0;

            // CENTER and RIGHT use the string's measured width; other alignments draw from x 0.
            if (lie.align == Align.CENTER) {
                offsetTemp = (BITMAP_MAX_WIDTH - tmpWidth) / 2;
            }
            if (lie.align == Align.RIGHT) {
                offsetTemp = BITMAP_MAX_WIDTH - tmpWidth;
            }
            // The baseline moves down by the row height plus spacing before drawing, so the
            // spacing sits above each row.
            off = off + 1;
            changetop += textSizes.get(off - 1) + lineSpaceing;
            mcanvas.drawText(lie.text, offsetTemp, changetop, textpaint);

        }
        mcanvas.save(Canvas.MATRIX_SAVE_FLAG
                | Canvas.CLIP_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        mcanvas.restore();
        bitmap = adjustPhotoRotation(bitmap, isInversion ? 180 : 0); // 设置图片的旋转角度（是否翻转）
        return bitmap;
    }

    /**
     * 设置打印机字体
     */
    public boolean setFont(int font) throws SDKException {
        // The value is sent as a single mode byte, so values above 255 keep only their low 8 bits.
        return PrinterCommand.getInstance().setMode((byte) font);
    }


    /**
     * 打印二维码图像
     *
     * @param width  图片宽度
     * @param height 图片高度
     * @param offset 左偏移位置
     * @param data   打印的二维码字符串
     */
    public PrintRespCode printQrCode(int width, int height, int offset, String data) {

        // Generates the code with generateQRCode, queues it at offset and prints at once;
        // startPrint sends everything already queued too. Append failures map to
        // Printer_Bitmap_TooWide or Print_NO_CONTENT.
        Bitmap bp = GraphicsCodeUtils.generateQRCode(data, width, height);

        int ret = appendImage(offset, bp.getWidth(), bp.getHeight(), bp);
        if (ret == APPEND_RESULT_SUCCESS) {
            return startPrint();
        }

        if (ret == APPEND_RESULT_WIDTH_OVERFLOW) {
            return PrintRespCode.Printer_Bitmap_TooWide;
        }
        if (ret == APPEND_RESULT_IMAGE_DATA_NULL) {
            return PrintRespCode.Print_NO_CONTENT;
        }
        return PrintRespCode.print_Unknow;
    }

    /**
     * 打印一维码
     *
     * @param width         图片宽度
     * @param height        图片高度
     * @param margin_offset 单位像素
     * @param barcode       条码内容
     */
    public PrintRespCode printBarCode(int width, int height, int margin_offset,
                                      int type, String barcode) {
        // Uses the same build-then-rebuild scaling as appendBarCode, then queues at margin_offset
        // with threshold 200 and starts printing.
        Bitmap b = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, BarcodeFormat.CODE_128, 1);
        if(b==null){
            return PrintRespCode.Printer_Bitmap_TooWide;
        }
        int times = width / b.getWidth();
        if (times > 1) {
            b = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, BarcodeFormat.CODE_128, times);
        }

        int ret = appendImage(margin_offset, b.getWidth(), b.getHeight(), b);
        if (ret == APPEND_RESULT_SUCCESS) {
            return startPrint();
        }
        if (ret == APPEND_RESULT_WIDTH_OVERFLOW) {
            return PrintRespCode.Printer_Bitmap_TooWide;
        }
        if (ret == APPEND_RESULT_IMAGE_DATA_NULL) {
            return PrintRespCode.Print_NO_CONTENT;
        }
        return PrintRespCode.print_Unknow;
    }
    /**
     * 打印一维码
     *
     * @param width       图片宽度
     * @param height      图片高度
     * @param align       打印方式
     * @param hriPosition 是否带条码信息
     * @param barcode     条码内容
     */
    public PrintRespCode printBarCodeWithContent(int width, int height, Align align, int type, int hriPosition, String barcode) {
        // Flushes queued text, scales the symbol as appendBarCode does, adds HRI text per
        // hriPosition, places it by align and prints immediately.
        if(textEntities!=null&&textEntities.size()>0){
            List<TextLine> textline = parseTextEntities(textEntities);
            Bitmap tmp = getDrawBitmap(textline);
            textEntities.clear();
            appendImage(tmp);
        }
        Bitmap b = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, BarcodeFormat.CODE_128, 1);
        if(b==null){
            return PrintRespCode.Printer_Bitmap_TooWide;
        }
        int times = width / b.getWidth();
        if (times > 1) {
            b = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, BarcodeFormat.CODE_128, times);
        }
        b = addHri(hriPosition, barcode, b);
        int ret = appendImage(b, align);
        if (ret == APPEND_RESULT_SUCCESS) {
            return startPrint();
        }
        if (ret == APPEND_RESULT_WIDTH_OVERFLOW) {
            return PrintRespCode.Printer_Bitmap_TooWide;
        }
        if (ret == APPEND_RESULT_IMAGE_DATA_NULL) {
            return PrintRespCode.Print_NO_CONTENT;
        }
        return PrintRespCode.print_Unknow;
    }

    /**
     * 打印一维码（按像素打印）
     *
     * @param pixelPoint  像素宽度
     * @param height      图片高度
     * @param align       打印方式
     * @param hriPosition 是否带条码信息
     * @param barcode     条码内容
     */
    public PrintRespCode printBarCodeWithContentByPixel(int pixelPoint, int height, Align align, int type, int hriPosition, String barcode) {
        if(textEntities!=null&&textEntities.size()>0){
            List<TextLine> textline = parseTextEntities(textEntities);
            Bitmap tmp = getDrawBitmap(textline);
            textEntities.clear();
            appendImage(tmp);
        }
        // The symbol is generated against the full 384-dot width with pixelPoint as the
        // generator's last argument; null means it did not fit.
        Bitmap b = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, BITMAP_MAX_WIDTH, height, BarcodeFormat.CODE_128, pixelPoint);
        if(b==null){
            return PrintRespCode.Printer_Bitmap_TooWide;
        }
        b = addHri(hriPosition, barcode, b);
        int ret = appendImage(b, align);
        if (ret == APPEND_RESULT_SUCCESS) {
            return startPrint();
        }
        if (ret == APPEND_RESULT_WIDTH_OVERFLOW) {
            return PrintRespCode.Printer_Bitmap_TooWide;
        }
        if (ret == APPEND_RESULT_IMAGE_DATA_NULL) {
            return PrintRespCode.Print_NO_CONTENT;
        }
        return PrintRespCode.print_Unknow;
    }

    /**
     * 打印位图数据
     *
     * @param lineStart  位图宽度（按8点对齐）
     * @param pixelPoint 位图高度
     * @param lineOffset 打印偏移
     * @param data       打印位图数据
     * @throws SDKException
     */
    @Deprecated
    public PrintRespCode printBitmap(int lineStart, int pixelPoint, int lineOffset, byte[] data) throws SDKException {
        android.util.Log.d(TAG, "printBitmap: width=" + lineStart
                + ", height=" + pixelPoint + ", offset=" + lineOffset + ", data.length=" + data.length);
        // Rejects a zero width or height and data of 10000 bytes or more. The bitmap is sent
        // immediately, outside the queue and the busy flag.
        if (lineStart == 0 || pixelPoint == 0 || data.length >= 10000) {
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_PARAM);
        }
        int alignedWidth = lineStart;
        // Width is rounded up to a multiple of 8, so 100 becomes 104, and the rounded width must
        // fit 384. The offset check uses the unrounded width, so 100 + 284 passes.
        if (lineStart % 8 != 0) {
            alignedWidth += (8 - (lineStart % 8));
        }
        if (alignedWidth > BITMAP_MAX_WIDTH) {
            throw new SDKException(SDKException.COMMUNICATE_ERR_IMG_WIDTH);
        }
        if ((lineStart + lineOffset) > BITMAP_MAX_WIDTH) {
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_PARAM);
        }
        byte[] prnMsg = new byte[8];
        Arrays.fill(prnMsg, (byte) 0xff);
        // Each dimension goes through LengthUtil.len2LLVAR, and its first two bytes form the
        // 6-byte header in the order width, height, offset.
        byte[] xDimension = LengthUtil.len2LLVAR(alignedWidth);
        byte[] yDimension = LengthUtil.len2LLVAR(pixelPoint);
        byte[] xOffset = LengthUtil.len2LLVAR(lineOffset);
        byte[] imgAttribute = new byte[]{xDimension[0], xDimension[1], yDimension[0], yDimension[1], xOffset[0], xOffset[1]};
        return PrinterCommand.getInstance().printBlockData((byte) 0x4D,
                (byte) 0xFF, (byte) 0x00,
                imgAttribute,
                prnMsg,
                data);
    }

    /**
     * 打印整块黑色数据
     *
     * @throws SDKException
     */
    public PrintRespCode printBlack() throws SDKException {
        // Sends one fixed all-black block straight to the device with a header taken from a fixed
        // hex string, bypassing the queue and the busy flag.
        byte[] prnMsg = new byte[8];
        Arrays.fill(prnMsg, (byte) 0xff);
        byte[] data = new byte[1824];
        Arrays.fill(data, (byte) 0xff);
        byte[] imgAttribute = StringUtil.hexStr2Bytes("038400380000");
        return PrinterCommand.getInstance().printBlockData((byte) 0x4D,
                (byte) 0xFF, (byte) 0x00,
                imgAttribute,
                prnMsg,
                data);
    }

    /**
     * 打印二维码数据
     *
     * @throws SDKException
     */
    public PrintRespCode printDimensionalBarCode(int x, int y, int level, int size, String barcoder) throws SDKException {
        // Sends the content GBK-encoded, together with position, level and size, to
        // writeFlashData; nothing is queued.
        return PrinterCommand.getInstance().writeFlashData(x, y, LengthUtil.len2LLVAR(level), size, StringUtil.str2bytesGBK(barcoder));
    }

    public int getPrintGrayLevel() {
        // Reads parameter type 7 from the device; -1 signals a communication error, not a level.
        PrinterParameter pp = new PrinterParameter();
        pp.parameterType = 7;
        try {
            PrinterCommand.getInstance().readParameter(pp);
        } catch (SDKException e) {
            e.printStackTrace();
            return -1;
        }
        return pp.parameterNumber;
    }

    public void setPrintGrayLevel(int level) {
        // Writes the level as given, with no range check, and only prints errors;
        // setPrintConcentration clamps instead.
        PrinterParameter pp = new PrinterParameter();
        pp.parameterType = 7;
        pp.parameterNumber = level;
        try {
            PrinterCommand.getInstance().writeParameter(pp);
        } catch (SDKException e) {
            e.printStackTrace();
        }
    }

    public int getSystemPrintGrayLevel() {
        // Reads the decimal level from GRAY_LEVEL_PATH. It returns -1 when the file is missing or
        // unreadable, and -2 when the content is not a plain integer, for example a 5 followed by
        // a newline.
        if (FileUtils.isFileExists(GRAY_LEVEL_PATH)) {
            byte[] data = FileUtils.readFile2Bytes(GRAY_LEVEL_PATH);
            if (data != null) {
                int level = 0;
                try {
                    String strLevel = new String(data);
                    level = Integer.valueOf(strLevel);
                } catch (Exception e) {
                    e.printStackTrace();
                    return -2;
                }
                return level;
            }
        }
        return -1;
    }

    public boolean setSystemPrintGrayLevel(int grayLevel) {
        boolean result = false;
        // Writes only when the file already exists; otherwise it returns false and creates
        // nothing. The level is written as decimal text.
        if (FileUtils.isFileExists(GRAY_LEVEL_PATH)) {
            String strLevel = grayLevel + "";
            byte[] stringBuffer = strLevel.getBytes();
            InputStream inputStream = new ByteArrayInputStream(stringBuffer);
            result = FileUtils.writeFileFromIS(GRAY_LEVEL_PATH, inputStream, false);
        }
        return result;
    }

    /**
     * 走纸
     *
     * @param feedMarkNum 走纸行数
     */
    public boolean takePaperLine(int feedMarkNum) throws SDKException {
        // The count is cast to a byte, so 300 is sent as 44.
        return PrinterCommand.getInstance().setPrintParam((byte) 0x4C, (byte) feedMarkNum);
    }

    /**
     * 回退
     *
     * @param backMarkNum 回退行数
     */
    public boolean takeBackPaperLine(int backMarkNum) throws SDKException {
        // Same byte cast as takePaperLine, with a different parameter code.
        return PrinterCommand.getInstance().setPrintParam((byte) 0x42, (byte) backMarkNum);
    }

    /**
     * 检测黑标
     */
    public PrintRespCode checkBlackmark() throws SDKException {
        // Returns whatever PrinterCommand.waitPrintFinish reports.
        return PrinterCommand.getInstance().waitPrintFinish();
    }

    public boolean isArabic(int codePoint) {
        // The ranges are U+0600 to U+06FF, U+0750 to U+077F and U+08A0 to U+08FF, rebuilt on every
        // call: 0x0627 is inside, 0x0700 is not.
        String ltr = "\u0600";//1536　起始位
        int ArabicStartLTRBYTE = new String(ltr).codePointAt(0);
        ltr = "\u06ff";//1791　尾值
        int ArabicEndLTRBYTE = new String(ltr).codePointAt(0);
        ltr = "\u0750";//1872　起始位
        int ArabicStartLTRBYTE2 = new String(ltr).codePointAt(0);
        ltr = "\u077f";//1919　尾值
        int ArabicEndLTRBYTE2 = new String(ltr).codePointAt(0);
        ltr = "\u08a0";//2208　起始位
        int ArabicStartLTRBYTE1 = new String(ltr).codePointAt(0);
        ltr = "\u08ff";//2303　尾值
        int ArabicEndLTRBYTE3 = new String(ltr).codePointAt(0);
        if ((codePoint >= ArabicStartLTRBYTE && codePoint <= ArabicEndLTRBYTE)
                || (codePoint >= ArabicStartLTRBYTE2 && codePoint <= ArabicEndLTRBYTE2)
                || (codePoint >= ArabicStartLTRBYTE1 && codePoint <= ArabicEndLTRBYTE3)) {
            return true;
        }
        return false;
    }

    public TextEntity getSeparatorLinetEntity() {
        // 32 hyphens at size 24, centred. It is only an entity, so it prints once passed to
        // appendTextEntity2, addTextInLine or appendTextEntity.
        return new TextEntity("--------------------------------", FontLattice.TWENTY_FOUR, false, Align.CENTER);
    }

    /**
     * 大点相对原点的坐标偏移
     */
    private float getCode2Eoffset(Paint textpaint) {
        // Side effect: the passed paint's typeface becomes the default. The result is half the
        // difference between the period's width in the SIMSUM English face and in the default
        // face: 12 and 7 dots give 2.5.
        textpaint.setTypeface(Typeface.DEFAULT);
        float eWidth = textpaint.measureText(String.valueOf('.'));
        Paint p = new Paint();
        p.setTextSize(textpaint.getTextSize());
        p.setTextScaleX(textpaint.getTextScaleX());
        p.setTypeface(this.getFontTypeFace(FontType.SIMSUM, true));
        float eCodeWidth = p.measureText(String.valueOf('.'));
        return (eCodeWidth - eWidth) / (float) 2;
    }

    /**
     * 切换字体
     *
     * @param fontType
     * @param isEnglish 是否使用英文字体
     * @return
     */
    private Typeface getFontTypeFace(FontType fontType, boolean isEnglish) {
        // English text first defaults to simsunTypeface, or fzzdxTypeface if that face is null,
        // and the switch then overrides this for every listed type. MSGOTHIC, IMPACT_REGULAR and
        // AVENIR_NEXT_CONDENSED_BLOD apply only to English, so CJK text keeps the default face. A
        // null fontType throws inside the switch, is caught, and the pre-switch value is returned.
        Typeface tf = Typeface.DEFAULT;
        try {
            if (isEnglish) {
                // 英文默认使用宋体字体
                tf = simsunTypeface != null ? simsunTypeface : fzzdxTypeface;
            }
            switch (fontType) {
                case DEFAULT:
                    tf = Typeface.DEFAULT;
                    break;
                case SIMSUM:
                    tf = simsunTypeface;
                    break;
                case SIMKAI:
                    tf = simkaiTypeface;
                    break;
                case FZZDX:
                    tf = fzzdxTypeface;
                    break;
                case MSYH:
                    tf = msyhTypeface;
                    break;
                case MSGOTHIC:
                    if (isEnglish) {
                        tf = msgothicTypeface;
                    }
                    break;
                case IMPACT_REGULAR:
                    if (isEnglish) {
                        tf = impactRegularTypeface;
                    }
                    break;
                case AVENIR_NEXT_CONDENSED_BLOD:
                    if (isEnglish) {
                        tf = avenirNextCondensedBlodTypeface;
                    }
                    break;
                case APP_SELF_DEFINE:
                    // APP_SELF_DEFINE uses the app face for its script when setFontsDefineByApp
                    // has set one; otherwise it keeps the pre-switch choice.
                    if (isEnglish) {
                        if (appSelfDefineEngTypeface != null) {
                            tf = appSelfDefineEngTypeface;
                        }
                        break;
                    }
                    if (appSelfDefineChnTypeface != null) {
                        tf = appSelfDefineChnTypeface;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tf;
    }

    /**
     * One laid-out line. The bitmap path fills text, codePoints, paints, charWidths and
     * lineThroughs in parallel, one entry per character, while the glyph path uses codePoints,
     * width and fontSize.
     */
    private class TextLine {
        StringBuffer text;
        List<Integer> codePoints;
        float measuredWidth = 0;
        Align align;
        float spacing = 0;
        int offset = 0;
        List<String> labels;
        List<Paint> paints;
        List<Float> charWidths;
        List<Integer> lineThroughs;
        /**
         * Defaults to true, so every line created by wrapping or a newline starts a new printed
         * row.
         */
        boolean lineBreak = true;
        int width;
        int fontSize;

        TextLine() {
            text = new StringBuffer();
            labels = new ArrayList<String>();
            init();
        }

        private void init() {
            if (codePoints == null) {
                codePoints = new ArrayList<>();
            } else {
                codePoints.clear();
            }
            if (paints == null) {
                paints = new ArrayList<>();
            } else {
                paints.clear();
            }
            if (align == null) {
                align = Align.LEFT;
            }
            if (charWidths == null) {
                charWidths = new ArrayList<>();
            } else {
                charWidths.clear();
            }
            if (lineThroughs == null) {
                lineThroughs = new ArrayList<>();
            } else {
                lineThroughs.clear();
            }
        }
    }

    /**
     * One printer block: prnMsg is the 6-byte header from getPrintBuff or getPrintTitle, and prn
     * holds the raster or blank data. printBlockData sends both, and as an inner class each
     * instance belongs to a Printer2.
     */
    public class PrintBuff {
        byte[] prnMsg = new byte[6];
        byte[] prn = new byte[0];
        int resCode = 0;

        public PrintBuff(byte[] prnMsg, byte[] prn) {
            this.prn = prn;
            this.prnMsg = prnMsg;
        }
    }
}
