package com.evretec.smartposapi.printer;

/**
 * 打印结果码: PrinterCommand maps the co-processor's status byte to these, Printer2 adds its own.
 */
public enum PrintRespCode {
    Print_Success,
    Printer_PaperLack,
    Printer_PaperTypeError,
    Printre_TooHot,
    Printer_Busy,
    Printer_Vol_TooLow,
    Printer_Fail,
    Printer_NO_TTF,
    Print_NO_CONTENT,
    Printer_Bitmap_TooWide,
    print_Unknow
}
