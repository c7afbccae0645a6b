package com.evretec.smartposapi.ped;

/**
 * A MAC computed by the PIN pad, as hex, with the KSN of the key that made it when it has one.
 */
public class MACResult {
	private String MAC;
	private String KSN;

	public String getMAC() { return MAC; }
	public void setMAC(String MAC) { this.MAC = MAC; }
	public String getKSN() { return KSN; }
	public void setKSN(String KSN) { this.KSN = KSN; }
}
