/*
 * Six independent String fields hold the three plain tracks and their three encrypted forms, each
 * with a getter and setter that pass the value through. Nothing links a plain track to its
 * encrypted one, and any track that is never set stays null.
 */
package com.evretec.smartposapi.magcard;

/**
 * A swiped card's tracks, plain and as encrypted by the PIN pad (hex).
 */
public class CardInfo {
	private String tk1, tk2, tk3, encryptedTk1, encryptedTk2, encryptedTk3;

	public String getTk1() { return tk1; }
	public void setTk1(String tk1) { this.tk1 = tk1; }
	public String getTk2() { return tk2; }
	public void setTk2(String tk2) { this.tk2 = tk2; }
	public String getTk3() { return tk3; }
	public void setTk3(String tk3) { this.tk3 = tk3; }
	public String getEncryptedTk1() { return encryptedTk1; }
	public void setEncryptedTk1(String encryptedTk1) { this.encryptedTk1 = encryptedTk1; }
	public String getEncryptedTk2() { return encryptedTk2; }
	public void setEncryptedTk2(String encryptedTk2) { this.encryptedTk2 = encryptedTk2; }
	public String getEncryptedTk3() { return encryptedTk3; }
	public void setEncryptedTk3(String encryptedTk3) { this.encryptedTk3 = encryptedTk3; }
}
