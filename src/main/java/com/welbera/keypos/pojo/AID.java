/*
 * Holds one application's terminal parameters as hex strings and packs them into byte payloads for
 * adding or deleting that AID. Setters only store values. Each to...Data method checks field
 * lengths first, records a message and returns null on the first bad field, and otherwise converts
 * each hex field with Util.StringToBytes. The converted bytes are copied in a fixed order into an
 * array sized ahead of time. The two add methods use different field sets and widths, so the
 * setter values must match the method that will be called.
 */
package com.welbera.keypos.pojo;

import com.welbera.keypos.Util.Util;

public class AID {

	private String aid = "";             // AID tag '9f06' for app selection  
	/**
	 * Written only when a build method fails and never cleared, so it is meaningful only right
	 * after a method has returned null.
	 */
	private String errorMessage = "";
	/**
	 * Copied unchanged as the single byte that follows the AID bytes in both add layouts.
	 */
	private byte selFlag = (byte)0x0;
	private String defaultDDOL ="";      // default DDOL '9f38' used for App initialization    
	/**
	 * There is no setter, so toAddAnAIDData always writes these three bytes, and its constant 62
	 * counts on that size.
	 */
	private String defaultTDOL = "9f3704";      // default TDOL
	private byte terminalType = (byte)0x0;         //  Terminal Type  tag '9f35' 	
	private String terminalCapability = "";      // Terminal Capabilities for contact 
	private String additionalTerminalCapability = "";  //  Additional Terminal Capabilities tag '9f40'
	private String terminalAIDVersion = "";    // Version number for the Specific AID  
	/**
	 * Eight hex digits become four bytes; the current add layout rejects any other length.
	 */
	private String terminalFloorLimit = "00000001";    // 9F1B Terminal Floor Limit 
	private String contactlessFloorLimit = "000001000000";       // contactless floor limit
	private String transactionLimit = "000005000000";         // contactless transaction limit
	private String CVMLimit = "000001000000";    // limit which requires CVM
    /**
     * These three start empty, and the length checks reject empty strings, so they must be set
     * before either add method can succeed.
     */
    private String threshold = "";        //  Biased Random Selection Threshold Value 
 	private String targetPer = "";        //  target percentage
 	private String maxTargetPer = "";     //  maximum target percentage
 	/**
 	 * Each TAC must be exactly ten hex digits (five bytes) in both add layouts.
 	 */
 	private String TACDENIAL = "";
 	private String TACONLINE = "";
 	private String TACDEF = "";

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setAID(String aid) {
		this.aid = aid;
	}
	public void setAdditionalTerminalCapability(
			String additionalTerminalCapability) {
		this.additionalTerminalCapability = additionalTerminalCapability;
	}
	public void setCVMLimit(String cVMLimit) {
		CVMLimit = cVMLimit;
	}
	public void setContactlessFloorLimit(String contactlessFloorLimit) {
		this.contactlessFloorLimit = contactlessFloorLimit;
	}
	
	public void setDefaultDDOL(String defaultDDOL) {
		this.defaultDDOL = defaultDDOL;
	}
	public void setMaxTargetPer(String maxTargetPer) {
		this.maxTargetPer = maxTargetPer;
	}
	
	public void setSelFlag(byte selFlag) {
		this.selFlag = selFlag;
	}
	public void setTACDEF(String tACDEF) {
		TACDEF = tACDEF;
	}
	public void setTACDENIAL(String tACDENIAL) {
		TACDENIAL = tACDENIAL;
	}
	public void setTACONLINE(String tACONLINE) {
		TACONLINE = tACONLINE;
	}
	public void setTargetPer(String targetPer) {
		this.targetPer = targetPer;
	}
	public void setTerminalAIDVersion(String terminalAIDVersion) {
		this.terminalAIDVersion = terminalAIDVersion;
	}
	public void setTerminalCapability(String terminalCapability) {
		this.terminalCapability = terminalCapability;
	}
	public void setTerminalFloorLimit(String terminalFloorLimit) {
		this.terminalFloorLimit = terminalFloorLimit;
	}
	public void setTerminalType(byte terminalType) {
		this.terminalType = terminalType;
	}
	public void setThreshold(String threshold) {
		this.threshold = threshold;
	}
	public void setTransactionLimit(String transactionLimit) {
		this.transactionLimit = transactionLimit;
	}

	/**
	 * All length checks compare hex-digit counts, where two digits make one byte. Values must also
	 * be valid hex, which only StringToBytes enforces.
	 */
	public byte[] toAddAnAIDData() {
		byte[] data;
		// Zero or odd lengths are refused because StringToBytes can only convert whole digit
		// pairs.
		if(this.aid.length() ==0 || (this.aid.length()%2 == 1)){
			this.errorMessage = "aid length error";
			return null;
		}
		if(this.defaultDDOL.length() ==0 || (this.defaultDDOL.length()%2 == 1)){
			this.errorMessage = "default DDOL length error";
			return null;
		}
		// The 62 fixed bytes are the AID, DDOL and TDOL length bytes and selFlag (4), TDOL 3,
		// version 2, floor limit 4, threshold 4, two percentages 2, three TACs 15, capability 4
		// and four 6-byte amounts 24. With AID "0102030405" and DDOL "9F3704", len is 62 + 5 + 3 =
		// 70.
		int len = 62+ this.aid.length()/2 + this.defaultDDOL.length()/2 ;	
		data = new byte[len]; 
		int index=0;
	
		// The remaining checks run after allocation but before any byte is written, so a failure
		// leaves nothing partly built visible to the caller.
		if(this.terminalCapability.length() !=8){
			this.errorMessage = "terminal capability length should be 8";
			return null;
		}
		if(this.terminalAIDVersion.length() !=4){
			this.errorMessage = "terminal AID version length should be 4";
			return null;
		}
		if(this.threshold.length() !=8){
			this.errorMessage = "biased random selection threshold value length should be 8";
			return null;
		}
		if(this.targetPer.length() !=2){
			this.errorMessage = "target percentage length should be 2";
			return null;
		}
		if(this.maxTargetPer.length() !=2){
			this.errorMessage = "maximum target percentage length should be 2";
			return null;
		}
		if(this.TACDENIAL.length() !=10){
			this.errorMessage = "terminal TAC-DENIAL length should be 10";
			return null;
		}
		if(this.TACONLINE.length() !=10){
			this.errorMessage = "terminal TAC-ONLINE legnth should be 10";
			return null;
		}
		if(this.TACDEF.length() !=10){
			this.errorMessage = "terminal TAC-DEFAULT length should be 10";
			return null;
		}
		if(this.terminalFloorLimit.length() !=8){
			this.errorMessage = "terminal Floor Limit length should be 8";
			return null;
		}
		if(this.transactionLimit.length() !=12){
			this.errorMessage = "Contactless Transaction Limit length should be 12";
			return null;
		}
		if(this.contactlessFloorLimit.length() !=12){
			this.errorMessage = "Contactless Floor Limit length should be 12";
			return null;
		}
		
		if(this.CVMLimit.length() !=12){
			this.errorMessage = "CVM Limit length should be 12";
			return null;
		}		

		// layout: aid length + aid, selFlag, DDOL length + DDOL, TDOL length + TDOL, then fixed-size fields
		data[0] = Util.getNumLow(this.aid.length()/2);
		// A non-hex character makes StringToBytes return null, and System.arraycopy then throws
		// NullPointerException instead of setting errorMessage.
		System.arraycopy(Util.StringToBytes(this.aid),0,data,1,this.aid.length()/2);

		index = 1	+ 	this.aid.length()/2;
		data[index++] = this.selFlag;
		// The DDOL length byte comes right after selFlag; a 3-byte DDOL writes 0x03 here.
		data[index++] = Util.getNumLow(this.defaultDDOL.length()/2);
		System.arraycopy(Util.StringToBytes(this.defaultDDOL),0,data,index,this.defaultDDOL.length()/2);
		
		index = index + this.defaultDDOL.length()/2;		
		// The TDOL length byte is always 0x03 because defaultTDOL is fixed.
		data[index++] = Util.getNumLow(this.defaultTDOL.length()/2);
		System.arraycopy(Util.StringToBytes(this.defaultTDOL),0,data,index,this.defaultTDOL.length()/2);

		index = index + this.defaultTDOL.length()/2;
		// Fixed fields follow in this order: version, floor limit, threshold, percentages, TACs,
		// capability, CVM limit, contactless floor limit, transaction limit.
		System.arraycopy(Util.StringToBytes(this.terminalAIDVersion),0,data,index,this.terminalAIDVersion.length()/2);

		index = index + this.terminalAIDVersion.length()/2;
		System.arraycopy(Util.StringToBytes(this.terminalFloorLimit),0,data,index,this.terminalFloorLimit.length()/2);
		
		index = index + this.terminalFloorLimit.length()/2;
		System.arraycopy(Util.StringToBytes(this.threshold),0,data,index,this.threshold.length()/2);

		index = index + this.threshold.length()/2;
		System.arraycopy(Util.StringToBytes(this.targetPer),0,data,index,this.targetPer.length()/2);
		
		index = index + this.targetPer.length()/2;
		System.arraycopy(Util.StringToBytes(this.maxTargetPer),0,data,index,this.maxTargetPer.length()/2);
		
		index = index + this.maxTargetPer.length()/2;
		System.arraycopy(Util.StringToBytes(this.TACDENIAL),0,data,index,this.TACDENIAL.length()/2);
		
		index = index + this.TACDENIAL.length()/2;
		System.arraycopy(Util.StringToBytes(this.TACONLINE),0,data,index,this.TACONLINE.length()/2);
		
		index = index + this.TACONLINE.length()/2;
		System.arraycopy(Util.StringToBytes(this.TACDEF),0,data,index,this.TACDEF.length()/2);
		
		index = index + this.TACDEF.length()/2;
		System.arraycopy(Util.StringToBytes(this.terminalCapability),0,data,index,this.terminalCapability.length()/2);
		
		index = index + this.terminalCapability.length()/2;
		System.arraycopy(Util.StringToBytes(this.CVMLimit),0,data,index,this.CVMLimit.length()/2);
		
		index = index + this.CVMLimit.length()/2;
		System.arraycopy(Util.StringToBytes(this.contactlessFloorLimit),0,data,index,this.contactlessFloorLimit.length()/2);
		
		index = index + this.contactlessFloorLimit.length()/2;
		// transactionLimit is written here and again in the next copy. The second copy fills the
		// last six bytes, which the constant 62 includes, so index reaches exactly len.
		System.arraycopy(Util.StringToBytes(this.transactionLimit),0,data,index,this.transactionLimit.length()/2);
		
		index = index + this.transactionLimit.length()/2;
		System.arraycopy(Util.StringToBytes(this.transactionLimit),0,data,index,this.transactionLimit.length()/2);
		return data;
	}

	/**
	 * Older layout with no TDOL. It adds a five-byte additional capability and uses a 3-byte
	 * capability, an 11-byte threshold and 3-byte percentages, with no floor or CVM limits. Its 45
	 * fixed bytes are 3 length/flag bytes plus 3 + 5 + 2 + 11 + 3 + 3 + 15.
	 */
	public byte[] toAddAnAIDDataOld() {
		byte[] data;
		if(this.aid.length() ==0 || (this.aid.length()%2 == 1)){
			this.errorMessage = "aid length error";
			return null;
		}
		if(this.defaultDDOL.length() ==0 || (this.defaultDDOL.length()%2 == 1)){
			this.errorMessage = "default DDOL length error";
			return null;
		}
		int len = 45+ this.aid.length()/2 + this.defaultDDOL.length()/2 ;	
		data = new byte[len]; 
		int index=0;
	
		// These widths differ from toAddAnAIDData, so the same object rarely passes both methods'
		// checks.
		if(this.terminalCapability.length() !=6){
			this.errorMessage = "terminal capability length should be 6";
			return null;
		}
		if(this.additionalTerminalCapability.length() !=10){
			this.errorMessage = "additional terminal capability length should be 10";
			return null;
		}
		if(this.terminalAIDVersion.length() !=4){
			this.errorMessage = "terminal AID version length should be 4";
			return null;
		}
		if(this.threshold.length() !=22){
			this.errorMessage = "biased random selection threshold value length should be 22";
			return null;
		}
		if(this.targetPer.length() !=6){
			this.errorMessage = "target percentage length should be 6";
			return null;
		}
		if(this.maxTargetPer.length() !=6){
			this.errorMessage = "maximum target percentage length should be 6";
			return null;
		}
		if(this.TACDENIAL.length() !=10){
			this.errorMessage = "terminal TAC-DENIAL length should be 10";
			return null;
		}
		if(this.TACONLINE.length() !=10){
			this.errorMessage = "terminal TAC-ONLINE legnth should be 10";
			return null;
		}
		if(this.TACDEF.length() !=10){
			this.errorMessage = "terminal TAC-DEFAULT length should be 10";
			return null;
		}
		data[0] = Util.getNumLow(this.aid.length()/2);
		System.arraycopy(Util.StringToBytes(this.aid),0,data,1,this.aid.length()/2);

		index = 1	+ 	this.aid.length()/2;
		data[index++] = this.selFlag;
		data[index++] = Util.getNumLow(this.defaultDDOL.length()/2);
		System.arraycopy(Util.StringToBytes(this.defaultDDOL),0,data,index,this.defaultDDOL.length()/2);
		
		index = index + this.defaultDDOL.length()/2;		
		// Capability comes directly after the DDOL here, before the version, unlike in the current
		// layout.
		System.arraycopy(Util.StringToBytes(this.terminalCapability),0,data,index,this.terminalCapability.length()/2);

		index = index + this.terminalCapability.length()/2;
		System.arraycopy(Util.StringToBytes(this.additionalTerminalCapability),0,data,index,this.additionalTerminalCapability.length()/2);

		index = index + this.additionalTerminalCapability.length()/2;
		System.arraycopy(Util.StringToBytes(this.terminalAIDVersion),0,data,index,this.terminalAIDVersion.length()/2);

		index = index + this.terminalAIDVersion.length()/2;
		System.arraycopy(Util.StringToBytes(this.threshold),0,data,index,this.threshold.length()/2);

		index = index + this.threshold.length()/2;
		System.arraycopy(Util.StringToBytes(this.targetPer),0,data,index,this.targetPer.length()/2);
		
		index = index + this.targetPer.length()/2;
		System.arraycopy(Util.StringToBytes(this.maxTargetPer),0,data,index,this.maxTargetPer.length()/2);
		
		index = index + this.maxTargetPer.length()/2;
		System.arraycopy(Util.StringToBytes(this.TACDENIAL),0,data,index,this.TACDENIAL.length()/2);
		
		index = index + this.TACDENIAL.length()/2;
		System.arraycopy(Util.StringToBytes(this.TACONLINE),0,data,index,this.TACONLINE.length()/2);
		
		index = index + this.TACONLINE.length()/2;
		System.arraycopy(Util.StringToBytes(this.TACDEF),0,data,index,this.TACDEF.length()/2);
		
		index = index + this.TACDEF.length()/2;
		// A final consistency check: with every length validated above, the running index lands
		// exactly on len.
		if(index == len){
			return data;
		}
		this.errorMessage = "data length error";
		return null;
	}
	
	/**
	 * Builds a payload of one AID length byte followed by the AID bytes. For example, "0102030405"
	 * gives six bytes: 05, 01, 02, 03, 04, 05.
	 */
	public byte[] toDeleteAnAIDData() {
		if(this.aid.length() ==0 || (this.aid.length()%2 == 1)){
			this.errorMessage = "aid length error";
			return null;
		}
		int len = 1	+ 	this.aid.length()/2;
		byte[] data = new byte[len];
		data[0] = Util.getNumLow(this.aid.length()/2);
		System.arraycopy(Util.StringToBytes(this.aid),0,data,1,this.aid.length()/2);
		int index = 1	+ 	this.aid.length()/2;
		// len and index are computed the same way, so this check only passes the array through.
		if(index == len){
			return data;
		}
		this.errorMessage = "data length error";
		return null;
	}
}
