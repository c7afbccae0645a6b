package com.evretec.smartposapi.ped;

/**
 * A MAC as hex, with the key serial number when the key is a DUKPT key.
 */
public class MACResult {
	private String MAC;
	private String KSN;

	public String getMAC() {
		return MAC;
	}

	public void setMAC(String MAC) {
		this.MAC = MAC;
	}

	public String getKSN() {
		return KSN;
	}

	public void setKSN(String KSN) {
		this.KSN = KSN;
	}
}
