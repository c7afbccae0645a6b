package com.evretec.smartposapi.printer;

/**
 * 字体: the platform fonts of Printer2, or the ones an app set with setFontsDefineByApp.
 */
public enum FontType {
    DEFAULT, SIMSUM, SIMKAI, FZZDX, MSYH, MSGOTHIC, IMPACT_REGULAR, AVENIR_NEXT_CONDENSED_BLOD, APP_SELF_DEFINE
}
