/*
 * Row object for the strategy table, mapped by DBHelper: its sixteen String fields become text
 * columns and id is the autoincrement key. ComparatorStrategy orders tasks by id, and CommonConst
 * builds a download folder from programid and version. StrategyDaoImpl filters tasks on downloaded
 * and detects duplicates by programid, version and md5.
 */
package com.evretec.smartposapi.systemupdate.util;

/**
 * An update task the management server announced, kept in the strategy table until it is installed. downloaded: "2" to download, "0" downloaded.
 */
public class Strategy {
	/**
	 * Assigned by DBHelper.save and read by update and delete. ComparatorStrategy subtracts two of
	 * these ids, which cannot overflow for the positive keys SQLite assigns.
	 */
	private int id;
	/**
	 * Has a getter but no setter; it gets a value only when a row is read back from the table.
	 */
	private String jobid;
	private String type;
	private String programid;
	private String status;
	private String upParamFlag;
	private String upParamVsn;
	private String upVsnFlag;
	/**
	 * Together with programid, it names the download folder: programid "ROM" with version "1.2"
	 * gives /mnt/sdcard/mtms_download/ROM/ROM_1.2.
	 */
	private String version;
	/**
	 * Part of the duplicate check in isStrategyExists, together with programid and version.
	 */
	private String md5;
	private String upMediaFlag;
	private String upMediaVsn;
	private String mirrors;
	private String mirrorsBackup;
	/**
	 * Kept as text, and getAppTask matches it by exact string.
	 */
	private String downloaded;
	private String savepath;
	private String filename;

	public int getId() {
		return id;
	}

	public String getJobid() {
		return jobid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getProgramid() {
		return programid;
	}

	public void setProgramid(String programid) {
		this.programid = programid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setUpParamFlag(String upParamFlag) {
		this.upParamFlag = upParamFlag;
	}

	public void setUpParamVsn(String upParamVsn) {
		this.upParamVsn = upParamVsn;
	}

	public void setUpVsnFlag(String upVsnFlag) {
		this.upVsnFlag = upVsnFlag;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getUpMediaFlag() {
		return upMediaFlag;
	}

	public void setUpMediaFlag(String upMediaFlag) {
		this.upMediaFlag = upMediaFlag;
	}

	public String getUpMediaVsn() {
		return upMediaVsn;
	}

	public void setUpMediaVsn(String upMediaVsn) {
		this.upMediaVsn = upMediaVsn;
	}

	public String getMirrors() {
		return mirrors;
	}

	public void setMirrors(String mirrors) {
		this.mirrors = mirrors;
	}

	public void setMirrorsBackup(String mirrorsBackup) {
		this.mirrorsBackup = mirrorsBackup;
	}

	public String getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(String downloaded) {
		this.downloaded = downloaded;
	}

	public String getSavepath() {
		return savepath;
	}

	public void setSavepath(String savepath) {
		this.savepath = savepath;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
