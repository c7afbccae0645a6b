/*
 * Row object for the appinfo table. DBHelper maps each non-static String field to a text column of
 * the same name and handles the int id separately, so renaming or retyping a field changes the
 * table it describes.
 */
package com.evretec.smartposapi.systemupdate.util;

/**
 * An installed program (driver, firmware, OEM package) and its version, kept in the appinfo table.
 */
public class AppInfo {
	/**
	 * No setter here: DBHelper writes the generated key into it on save, and update finds the row
	 * by it.
	 */
	private int id;
	private String pkgname;
	private String programid;
	private String type;
	private String version;
	private String mediaVersion;
	private String status;

	public void setPkgname(String pkgname) {
		this.pkgname = pkgname;
	}

	public void setProgramid(String programid) {
		this.programid = programid;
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

	public void setMediaVersion(String mediaVersion) {
		this.mediaVersion = mediaVersion;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
