/*
 * Builds one receipt as a single ESC/POS byte array. printReceipt first sends ESC @, then writes
 * each line from lines() as ASCII followed by a newline. When a signature is printed, it follows
 * as a GS v 0 raster with a caption under it, and three blank lines end the receipt. The byte
 * buffer and the line list are instance fields that each call reuses, so one instance builds one
 * receipt at a time, and a list returned by lines() is overwritten by the next call.
 */
package com.mivanor.wisepad.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.mivanor.wisepad.sdk.data.ReceiptData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Lays a receipt out as ESC/POS bytes for the WisePad's 58 mm printer (32 characters, 384 dots a
 * line): the sale's lines, then the customer's signature as a raster image when it is printed.
 */
public class ReceiptUtility {

    public enum TYPE {
        CARD, EMI, CASH
    }

    static final int LINE_WIDTH = 32, DOTS = 384;
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private final ArrayList<String> mLines = new ArrayList<String>();
    Context mContext;

    public ReceiptUtility(Context context) {
        mContext = context;
    }

    public byte[] printReceipt(ReceiptData data, Bitmap signature, boolean printSignature, TYPE type) {
        // Empties the buffer so that bytes left from the previous receipt do not come before this
        // one.
        mOut.reset();
        // ESC @ (0x1B 0x40) resets the printer's modes before any text is sent.
        mOut.write(0x1B);
        mOut.write('@');
        for (String line : lines(data, type)) {
            text(line + "\n");
        }
        if (printSignature && signature != null) {
            // FIT keeps the aspect ratio inside 384 by 120 dots. For example, a 600x200 signature
            // has an aspect of 3, which is below 3.2, so it becomes 360x120.
            raster(ScalingUtilities.createScaledBitmap(signature, DOTS, 120, ScalingUtilities.ScalingLogic.FIT));
            // Right-aligns the 9-character caption in 20 columns, which puts 11 spaces before it,
            // about the centre of a 32-column line.
            text(String.format("%20s\n", "SIGNATURE"));
        }
        text("\n\n\n");
        return mOut.toByteArray();
    }

    /** The receipt's text, one printed line each; ReceiptUtilityWPP prints the same lines. */
    ArrayList<String> lines(ReceiptData data, TYPE type) {
        // Clearing is needed because mLines is a field that every call refills.
        mLines.clear();
        center(data.merchantName);
        center(data.merchantAdd);
        center(data.bankName);
        line("DATE", data.dateTime);
        line("MID", data.mId);
        line("TID", data.tId);
        line("BATCH NO", data.batchNo);
        line("INVOICE NO", data.invoiceNo);
        // Only CASH lists voucher and cheque details; CARD and EMI both take the card branch.
        if (type == TYPE.CASH) {
            center(data.trxType);
            line("VOUCHER NO", data.voucherNo);
            line("CHEQUE NO", data.chequeNo);
            line("CHEQUE DATE", data.chequeDate);
        } else {
            // Falls back to trxType when saleType is empty.
            center(data.saleType.length() > 0 ? data.saleType : data.trxType);
            line("CARD NO", data.cardNo);
            line("CARD TYPE", data.cardType);
            line("EXP DATE", data.expDate);
            line("NAME", data.cardHolderName);
            line("AUTH CODE", data.authCode);
            line("RRN", data.rrNo);
            line("STAN", data.stan);
            line("APP NAME", data.appName);
            line("AID", data.appId);
            line("TVR", data.tvr);
            line("TSI", data.tsi);
            line("TC", data.certif);
        }
        line("BASE AMOUNT", data.baseAmount);
        line("TIP AMOUNT", data.tipAmount);
        line("CASH AMOUNT", data.cashAmount);
        line("TOTAL " + data.currency, data.totalAmount);
        if (type == TYPE.EMI) {
            line("EMI TENURE", data.noOfEmi);
            line("INTEREST RATE", data.interestRate);
            line("EMI PER MONTH", data.emiPerMonthAmount);
            line("TOTAL PAYABLE", data.total_Pay_Amount);
        }
        // Matches "true" in any letter case; every other value leaves the line out.
        if (data.isPinVarifed.equalsIgnoreCase("true")) {
            center("PIN VERIFIED OK");
        }
        // Returns the field itself, not a copy.
        return mLines;
    }

    private void text(String text) {
        // US_ASCII turns any character it cannot encode into '?'.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        mOut.write(bytes, 0, bytes.length);
    }

    private void center(String text) {
        if (text != null && text.length() > 0) {
            // Example: "WISE" (4 characters) gives pad (32-4)/2 = 14, and the width 18
            // right-aligns it after 14 spaces. Text of 32 or more characters gets no padding.
            int pad = Math.max(0, (LINE_WIDTH - text.length()) / 2);
            mLines.add(String.format("%" + (pad + text.length()) + "s", text));
        }
    }

    /** A label on the left and its value on the right; empty values leave the line out. */
    private void line(String label, String value) {
        if (value != null && value.length() > 0) {
            // Example: "MID" with a 15-character value gives 32-3-15 = 14 spaces. When label and
            // value together reach 31 characters or more, the gap stays 1 and the line runs past
            // 32 characters.
            int gap = Math.max(1, LINE_WIDTH - label.length() - value.length());
            mLines.add(label + String.format("%" + gap + "s", "") + value);
        }
    }

    /** GS v 0: one bit a dot, a dot printed where the signature is dark. */
    private void raster(Bitmap bitmap) {
        // Rounds the width up to whole bytes; 360 dots gives 45 bytes.
        int widthBytes = (bitmap.getWidth() + 7) / 8, height = bitmap.getHeight();
        // GS v 0 in mode 0, then the width in bytes and the height in dots, each low byte first.
        mOut.write(new byte[]{0x1D, 'v', '0', 0, (byte) widthBytes, (byte) (widthBytes >> 8), (byte) height, (byte) (height >> 8)}, 0, 8);
        for (int y = 0; y < height; y++) {
            // Each step packs 8 dots; columns past the bitmap's width count as white and print
            // nothing.
            for (int x = 0; x < widthBytes * 8; x += 8) {
                int dots = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int pixel = x + bit < bitmap.getWidth() ? bitmap.getPixel(x + bit, y) : Color.WHITE;
                    // A pixel is dark when it is mostly opaque and its red, green and blue average
                    // below 128; transparent pixels stay blank.
                    boolean dark = Color.alpha(pixel) > 127 && (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) < 384;
                    // Shifts left, so the leftmost dot ends up in the byte's high bit.
                    dots = dots << 1 | (dark ? 1 : 0);
                }
                mOut.write(dots);
            }
        }
    }
}
