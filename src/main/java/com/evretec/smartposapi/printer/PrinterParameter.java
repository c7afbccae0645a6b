package com.evretec.smartposapi.printer;

/**
 * 打印机参数: the parameter's id and its value, read and written by PrinterCommand.
 */
public class PrinterParameter {
    public int parameterType;
    public int parameterNumber;
}
