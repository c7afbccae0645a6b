/*
 * Holds a status string, a TLV string and an int result; the two-argument constructor sets result
 * to -1, while the no-argument one leaves it at 0.
 */
package com.welbera.smartposapi.emv2;

public class TwiceAuthorResult {
	
	private String status;

	private String tlv;
	
	private int result;
	public TwiceAuthorResult() {
		super();
	}

	
	public TwiceAuthorResult(String status, String tlv) {
		super();
		this.status = status;
		this.tlv = tlv;
		this.result = -1;
	}

	public int getResult() {
		return result;
	}


	public String getStatus() {
		return status;
	}

	public String getTlv() {
		return tlv;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTlv(String tlv) {
		this.tlv = tlv;
	}

	@Override
	public String toString() {
		// The printed form omits result and uses the label TwiceAuthorResponse.
		return "TwiceAuthorResponse [status=" + status + ", tlv=" + tlv
				+ "]";
	}


}
