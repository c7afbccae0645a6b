package com.evretec.smartposapi.barcode;

/**
 * A code decoded from a camera frame: its text and, when asked for, how long the decode took.
 */
public class DecodeResult {

    private final String text;
    private String timeInfo;

    public DecodeResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getTimeInfo() {
        return timeInfo;
    }

    public void setTimeInfo(String timeInfo) {
        this.timeInfo = timeInfo;
    }
}
