package com.evretec.command.card;

/**
 * The name and ID number of an ID card as its reader gives them.
 */
public class IDCardInfo {
	private final String name, idNumber;

	public IDCardInfo(String name, String idNumber) {
		this.name = name;
		this.idNumber = idNumber;
	}

	public String getName() { return name; }
	public String getIdNumber() { return idNumber; }
}
