package com.evretec.smartposapi.printer;

/**
 * 二维码: its content, size in dots, gap before it, and the error correction level handed to zxing.
 */
public class QrCodeEntity {
    public String barcode;
    public int width;
    public int height;
    public int leftOffset;
    public int errorCorrectionLevel = 2;
}
