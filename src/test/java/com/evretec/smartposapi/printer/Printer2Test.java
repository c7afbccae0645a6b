/*
 * Each test empties the page the PrinterHandler keeps for 0x1B and sets its status to 0
 * beforehand. It then checks the page's geometry, assuming a 384-dot line with its centre at 192.
 * inkBands turns the page into bands of consecutive inked rows with their left and right extent,
 * used for line count, height and alignment. decodePage rebuilds the page as a bordered image that
 * ZXing reads back. Setting status to PAPER_OUT or TOO_HOT drives the error codes of Printer2,
 * DeviceMaster and PrinterController.
 */
package com.evretec.smartposapi.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.evretec.controller.PrinterController;
import com.evretec.smartposapi.DeviceMaster;
import com.evretec.smartposapi.DeviceState;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import coprocessor.CoProcessor;
import coprocessor.PrinterHandler;

/** Prints through Printer2 and PrinterController down to the co-processor stand-in and reads its kept page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Printer2Test {
    private PrinterHandler printer;

    @Before
    public void setUp() {
        printer = CoProcessor.handler(0x1B);
        printer.clear();
        printer.status = 0;
    }

    /** Each run of inked rows on the page: {top, bottom, left, right}. */
    private List<int[]> inkBands() {
        List<int[]> bands = new ArrayList<>();
        int[] band = null;
        // A blank row closes the open band, and an inked row either starts a new band or widens
        // the open one. For example, inked rows 0 to 5, a blank row 6, then inked rows 7 to 9 give
        // two bands: {0,5,..} and {7,9,..}.
        List<boolean[]> rows = printer.rows();
        for (int y = 0; y < rows.size(); y++) {
            // left stays -1 when the row has no inked dot, which marks the row as blank.
            int left = -1, right = -1;
            for (int x = 0; x < PrinterHandler.WIDTH; x++) {
                if (rows.get(y)[x]) {
                    if (left < 0) left = x;
                    right = x;
                }
            }
            if (left < 0) {
                band = null;
            } else if (band == null) {
                bands.add(band = new int[] {y, y, left, right});
            } else {
                band[1] = y;
                band[2] = Math.min(band[2], left);
                band[3] = Math.max(band[3], right);
            }
        }
        return bands;
    }

    private String decodePage() throws Exception {
        List<boolean[]> rows = printer.rows();
        // 40 extra rows with the page drawn 20 rows down leave a white margin above and below, the
        // quiet zone a barcode reader needs.
        int[] pixels = new int[PrinterHandler.WIDTH * (rows.size() + 40)];
        java.util.Arrays.fill(pixels, Color.WHITE);
        for (int y = 0; y < rows.size(); y++) {
            for (int x = 0; x < PrinterHandler.WIDTH; x++) {
                if (rows.get(y)[x]) pixels[(y + 20) * PrinterHandler.WIDTH + x] = Color.BLACK;
            }
        }
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(PrinterHandler.WIDTH, rows.size() + 40, pixels)))).getText();
    }

    @Test
    public void textInTwoSizesAndAlignments() throws Exception {
        Printer2 p = new Printer2();
        assertEquals(PrintRespCode.Print_Success, p.initPrinter());
        assertEquals(0, p.appendTextEntity(new TextEntity("TOTAL", FontLattice.TWENTY_FOUR, false, Align.LEFT)));
        assertEquals(0, p.appendTextEntity(new TextEntity("PAID", FontLattice.FORTY_EIGHT, true, Align.RIGHT)));
        assertEquals(0, p.appendTextEntity2(new TextEntity("Thank you", FontLattice.THIRTY_TWO, false, Align.CENTER)));
        assertEquals(PrintRespCode.Print_Success, p.startPrint());
        printer.writePng(new File("target/printer2-page.png"));

        List<int[]> bands = inkBands();
        assertEquals(3, bands.size());
        int[] total = bands.get(0), paid = bands.get(1), thanks = bands.get(2);
        // TOTAL at size 24 starts at the left edge and ends before 5 characters of 12 dots each.
        assertTrue(total[2] < 4 && total[3] < 5 * 12);
        assertTrue(total[1] - total[0] < 24);
        // The size-48 line must be at least twice as tall as the size-24 line.
        assertTrue(paid[1] - paid[0] >= 2 * (total[1] - total[0]));
        // Right-aligned PAID ends past dot 380 and starts right of 384 - 96 - 4 = 284, room for
        // four 24-dot characters plus slack.
        assertTrue(paid[3] > 380 && paid[2] > 384 - 4 * 24 - 4);
        int middle = (thanks[2] + thanks[3]) / 2;
        // The centred line's midpoint must be within 8 dots of 192, and its left edge past 60.
        assertTrue(Math.abs(middle - 192) < 8 && thanks[2] > 60);
    }

    @Test
    public void rightAlignedTextWrapsItsLastCharacterToTheRightEdge() throws Exception {
        Printer2 p = new Printer2();
        // 33 half-width characters of size 24: 32 fill the line, the last wraps
        assertEquals(0, p.appendTextEntity(new TextEntity("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456", FontLattice.TWENTY_FOUR, false, Align.RIGHT)));
        assertEquals(PrintRespCode.Print_Success, p.startPrint());

        List<int[]> bands = inkBands();
        assertEquals(2, bands.size());
        // The 33rd character wraps onto a line of its own and, being right-aligned, sits within
        // the last 12 dots: left edge at 372 or more, right edge past 380.
        assertTrue(bands.get(1)[2] >= 384 - 12 && bands.get(1)[3] > 380);
    }

    @Test
    public void bitmap() {
        Bitmap b = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int y = 10; y < 40; y++) {
            for (int x = 20; x < 80; x++) b.setPixel(x, y, Color.BLACK);
        }
        Printer2 p = new Printer2();
        assertEquals(Printer2.APPEND_RESULT_SUCCESS, p.appendImage(b, Align.CENTER));
        assertEquals(PrintRespCode.Print_Success, p.startPrint());

        List<int[]> bands = inkBands();
        assertEquals(1, bands.size());
        // Bitmap rows print one to one, so the black rows 10 to 39 of the image become a single
        // band from row 10 to row 39.
        assertEquals(10, bands.get(0)[0]);
        assertEquals(39, bands.get(0)[1]);
        // A 100-dot-wide bitmap centred on 384 dots starts at (384 - 100) / 2 = 142, so the black
        // run from x 20 to 79 lands on dots 162 to 221.
        assertEquals(142 + 20, bands.get(0)[2]);
        assertEquals(142 + 79, bands.get(0)[3]);
    }

    @Test
    public void qrCode() throws Exception {
        assertEquals(PrintRespCode.Print_Success, new Printer2().printQrCode(200, 200, 92, "INV-0042 INR 250.00"));
        assertEquals("INV-0042 INR 250.00", decodePage());
    }

    @Test
    public void barCode() throws Exception {
        assertEquals(PrintRespCode.Print_Success, new Printer2().printBarCode(300, 80, 40, 0, "20261217"));
        assertEquals("20261217", decodePage());
        // The bar code's ink starts no further left than dot 40, the value passed third to
        // printBarCode.
        assertTrue(inkBands().get(0)[2] >= 40);
    }

    @Test
    public void paperOutKeepsTheRestAndTooHotIsReported() throws Exception {
        Printer2 p = new Printer2();
        p.appendTextEntity(new TextEntity("LINE", FontLattice.TWENTY_FOUR, false, Align.LEFT));
        printer.status = PrinterHandler.PAPER_OUT;
        assertEquals(PrintRespCode.Printer_PaperLack, p.getPrinterStatus());
        assertEquals(PrintRespCode.Printer_PaperLack, p.startPrint());
        // With paper out, startPrint prints nothing but keeps the queued LINE, so once the status
        // clears, the next startPrint prints it as one band.
        assertTrue(printer.rows().isEmpty());
        printer.status = 0;
        assertEquals(PrintRespCode.Print_Success, p.startPrint());
        assertEquals(1, inkBands().size());

        printer.status = PrinterHandler.TOO_HOT;
        assertEquals(PrintRespCode.Printre_TooHot, p.getPrinterStatus());
        p.appendTextEntity(new TextEntity("HOT", FontLattice.TWENTY_FOUR, false, Align.LEFT));
        assertEquals(PrintRespCode.Printre_TooHot, p.startPrint());
        // The too-hot start uses up the queued content, so the next startPrint has nothing to
        // print and answers Print_NO_CONTENT.
        assertEquals(PrintRespCode.Print_NO_CONTENT, p.startPrint());
    }

    @Test
    public void deviceMasterPrinterState() {
        DeviceMaster dm = DeviceMaster.getInstance();
        assertEquals("00", dm.getDeviceState(DeviceMaster.PRINTER).getStateCode());
        printer.status = PrinterHandler.PAPER_OUT;
        // DeviceMaster reports the printer state as codes: "00" at status 0, "41" for paper out
        // and "43" for too hot.
        assertEquals("41", dm.getDeviceState(DeviceMaster.PRINTER).getStateCode());
        printer.status = PrinterHandler.TOO_HOT;
        DeviceState hot = dm.getDeviceState(DeviceMaster.PRINTER);
        assertEquals("43", hot.getStateCode());
        assertEquals(DeviceMaster.PRINTER, hot.getStateType());
    }

    @Test
    public void printerControllerPrintsTextAndBarcode() throws Exception {
        PrinterController pc = PrinterController.getInstance();
        assertTrue(pc.initPrinter());
        assertTrue(pc.setFont(PrinterController.FONT_HZ24ST_ASC12x24E));
        assertTrue(pc.setAligning(PrinterController.ALIGN_TYPE_CENTER));
        assertEquals(0, pc.printString("SALE APPROVED"));
        assertEquals(0, pc.printDimensionalBarCode(2, 60, PrinterController.BARCODE_TYPE_ONE,
                PrinterController.ALGORITHM_CODE128B, "A1B2C3"));
        printer.writePng(new File("target/printer-controller-page.png"));

        List<int[]> bands = inkBands();
        assertEquals(2, bands.size());
        // The centred string's midpoint is checked within 8 dots of 192, and its height under 24
        // rows for the 24-dot font.
        assertTrue(Math.abs((bands.get(0)[2] + bands.get(0)[3]) / 2 - 192) < 8);
        assertTrue(bands.get(0)[1] - bands.get(0)[0] < 24);
        assertEquals("A1B2C3", decodePage());
        printer.status = PrinterHandler.PAPER_OUT;
        // PrinterController reports paper out as status 0x08.
        assertEquals(0x08, pc.getPrinterStatus());
    }
}
