package com.evretec.smartposapi.systemupdate;

/**
 * One update waiting for the terminal: the program, its installed and new versions and the
 * bytes still to download.
 */
public class UpdateAppInfo {
    private String programid;
    private String oldVer;
    private String newVer;
    private double downloadSize;

    public String getProgramid() {
        return programid;
    }

    public void setProgramid(String programid) {
        this.programid = programid;
    }

    public String getOldVer() {
        return oldVer;
    }

    public void setOldVer(String oldVer) {
        this.oldVer = oldVer;
    }

    public String getNewVer() {
        return newVer;
    }

    public void setNewVer(String newVer) {
        this.newVer = newVer;
    }

    public double getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(double downloadSize) {
        this.downloadSize = downloadSize;
    }
}
