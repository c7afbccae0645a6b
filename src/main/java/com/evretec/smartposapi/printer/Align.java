package com.evretec.smartposapi.printer;

/**
 * 对齐方式: LEFT, CENTER, RIGHT across the paper; TOP, CENTER, BOTTOM for text beside a QR code.
 */
public enum Align {
    LEFT, CENTER, RIGHT, TOP, BOTTOM
}
