/*
 * Holds the six ID card fields as CmdCard reads them: name, gender, birthday, address, ID number
 * and validity, in that order. The values are fixed at construction.
 */
package com.evretec.command.card;

/**
 * The fields of an ID card as its reader gives them.
 */
public class IDCardInfo {
	private final String name, gender, birthday, address, idNumber, validity;

	/**
	 * The argument order must match the reader's field order, since CmdCard passes fields[0] to
	 * fields[5] straight through.
	 */
	public IDCardInfo(String name, String gender, String birthday, String address, String idNumber, String validity) {
		this.name = name;
		this.gender = gender;
		this.birthday = birthday;
		this.address = address;
		this.idNumber = idNumber;
		this.validity = validity;
	}

	public String getName() { return name; }
	public String getGender() { return gender; }
	public String getBirthday() { return birthday; }
	public String getAddress() { return address; }
	public String getIdNumber() { return idNumber; }
	public String getValidity() { return validity; }
}
