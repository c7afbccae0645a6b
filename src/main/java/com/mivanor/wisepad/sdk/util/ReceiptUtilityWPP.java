/*
 * Builds a Printer2 job for the terminal's printer instead of raw bytes. It reuses
 * ReceiptUtility.lines for the text and adds each line as left-aligned 24-dot text. The signature
 * is scaled exactly as in the ESC/POS receipt, centred, and captioned. A bold label naming the
 * copy comes last, and the returned job has not been started.
 */
package com.mivanor.wisepad.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.evretec.smartposapi.printer.Align;
import com.evretec.smartposapi.printer.FontLattice;
import com.evretec.smartposapi.printer.Printer2;
import com.evretec.smartposapi.printer.TextEntity;
import com.mivanor.wisepad.sdk.data.ReceiptData;

/**
 * Lays a receipt out on the WisePOS Plus terminal's own printer: the lines ReceiptUtility prints,
 * the signature, and whose copy it is. MSPrinterService starts the print.
 */
public class ReceiptUtilityWPP {

    public enum TYPE {
        CARD, EMI, CASH
    }

    Context mContext;

    public ReceiptUtilityWPP(Context context) {
        mContext = context;
    }

    public Printer2 printReceipt(ReceiptData data, Bitmap signature, boolean printSignature, TYPE type, boolean customerCopy) {
        Printer2 printer = new Printer2();
        // Converts the type by name, so both TYPE enums must keep the same constants; a name
        // present only here makes valueOf throw IllegalArgumentException.
        for (String line : new ReceiptUtility(mContext).lines(data, ReceiptUtility.TYPE.valueOf(type.name()))) {
            printer.appendTextEntity(new TextEntity(line, FontLattice.TWENTY_FOUR, false, Align.LEFT));
        }
        if (printSignature && signature != null) {
            printer.appendImage(ScalingUtilities.createScaledBitmap(signature, ReceiptUtility.DOTS, 120, ScalingUtilities.ScalingLogic.FIT), Align.CENTER);
            printer.appendTextEntity(new TextEntity("SIGNATURE", FontLattice.TWENTY_FOUR, false, Align.CENTER));
        }
        // This is the only bold entry on the receipt.
        printer.appendTextEntity(new TextEntity(customerCopy ? "CUSTOMER COPY" : "MERCHANT COPY", FontLattice.TWENTY_FOUR, true, Align.CENTER));
        return printer;
    }
}
