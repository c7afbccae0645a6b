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
        List<boolean[]> rows = printer.rows();
        for (int y = 0; y < rows.size(); y++) {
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
    public void deviceMasterPrinterState() {
        DeviceMaster dm = DeviceMaster.getInstance();
        assertEquals("00", dm.getDeviceState(DeviceMaster.PRINTER).getStateCode());
        printer.status = PrinterHandler.PAPER_OUT;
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
        assertTrue(Math.abs((bands.get(0)[2] + bands.get(0)[3]) / 2 - 192) < 8);
        assertTrue(bands.get(0)[1] - bands.get(0)[0] < 24);
        assertEquals("A1B2C3", decodePage());
        printer.status = PrinterHandler.PAPER_OUT;
        assertEquals(0x08, pc.getPrinterStatus());
    }
}
