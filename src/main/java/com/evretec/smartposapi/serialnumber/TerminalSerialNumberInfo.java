/*
 * Immutable wrapper: the serial number is set once in the constructor.
 */
package com.evretec.smartposapi.serialnumber;

public class TerminalSerialNumberInfo {
	private final String sn;

	public TerminalSerialNumberInfo(String sn) {
		this.sn = sn;
	}

	public String getSN() {
		return sn;
	}
}
