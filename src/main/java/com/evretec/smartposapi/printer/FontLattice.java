/*
 * Declared in ascending order, so ordinal 0 is EIGHT and ordinal 4 is FORTY_EIGHT.
 */
package com.evretec.smartposapi.printer;

/**
 * 字体点阵大小 (dots).
 */
public enum FontLattice {
    EIGHT, SIXTEEN, TWENTY_FOUR, THIRTY_TWO, FORTY_EIGHT
}
