/*
 * Row object for resultlog, stored by DBHelper: each String field is a text column, and id is the
 * generated key, written back on save and read on update.
 */
package com.evretec.smartposapi.systemupdate.util;

/**
 * The outcome of a download or an install, kept in the resultlog table. result: "0" success, "1" failure.
 */
public class ResultLog {
	/**
	 * Has no setter and is set only by DBHelper. update looks the row up by this value, so a log
	 * must be saved before it is updated.
	 */
	private int id;
	private String jobid;
	private String programid;
	private String type;
	private String version;
	/**
	 * Stored as text like every other column; nothing here checks that it holds "0" or "1".
	 */
	private String result;
	private String begintime;
	private String endtime;
	private String savePath;
	private String fileType;

	public void setJobid(String jobid) {
		this.jobid = jobid;
	}

	public void setProgramid(String programid) {
		this.programid = programid;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setBegintime(String begintime) {
		this.begintime = begintime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
}
