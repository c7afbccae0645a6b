package com.evretec.smartposapi.printer;

import android.graphics.Typeface;

/**
 * 文本: one run of text with its fonts, sizes, multiples and alignment, queued by Printer2.
 * Sizes default to 24 dots and the English multiples (-1) to the Chinese ones.
 */
public class TextEntity {
    public String text;
    public FontLattice fontsize;
    public FontLattice engfontsize;
    public FontType chnFontType = FontType.DEFAULT;
    public FontType engFontType = FontType.DEFAULT;
    public Typeface chnFontTypeface;
    public Typeface engFontTypeface;
    public Align align = Align.LEFT;
    public boolean isBoldFont;
    public boolean isUnderLined;
    public boolean isItalic;
    /** 0 none, 1 solid, 2 dashed */
    public int lineThrough;
    /** false lets the next entity continue on this line */
    public boolean newline = true;
    /** false draws this line on the previous row */
    public boolean isLineBreak = true;
    public float multipleWidth = 1;
    public float multipleHeight = 1;
    public float engMultipeWidth = -1;
    public float engMultipeHeight = -1;
    public int offset;

    public TextEntity() {
    }

    public TextEntity(String text, FontLattice fontsize, boolean isBoldFont, Align align) {
        this.text = text;
        this.fontsize = fontsize;
        this.isBoldFont = isBoldFont;
        this.align = align;
    }
}
