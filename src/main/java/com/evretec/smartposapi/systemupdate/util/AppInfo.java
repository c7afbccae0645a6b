package com.evretec.smartposapi.systemupdate.util;

/**
 * An installed program (driver, firmware, OEM package) and its version, kept in the appinfo table.
 */
public class AppInfo {
	private int id;
	private String pkgname;
	private String programid;
	private String type;
	private String version;
	private String mediaVersion;
	private String status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPkgname() {
		return pkgname;
	}

	public void setPkgname(String pkgname) {
		this.pkgname = pkgname;
	}

	public String getProgramid() {
		return programid;
	}

	public void setProgramid(String programid) {
		this.programid = programid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMediaVersion() {
		return mediaVersion;
	}

	public void setMediaVersion(String mediaVersion) {
		this.mediaVersion = mediaVersion;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
