package com.evretec.smartposapi.systemupdate.util.oem.bean;

/**
 * One file of an OEM package's command.xml: what to do (type), where it is in the package
 * (path) and where it goes (destPath).
 */
public class XmlFiles {
	private String type;
	private String path;
	private String destPath;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}
}
