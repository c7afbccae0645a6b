/*
 * Reads tag-length-value strings written as hex text and converts between hex and characters or
 * numbers. splitTlvData fills a caller-supplied table of tag rows in place.
 */
package com.mivanor.wisepad.sdk.manager.cardsale;

import java.util.HashMap;

public class ParserTlvData {
    public static final String log_tab ="TlvData=>";
    private static final char[]	HEX_CHARS	= "0123456789abcdef"
			.toCharArray();
    public String ExtractTlvBatchData(String tlvData,HashMap<String, String>hashMember){
    	return "";
    }
    
	public String ExtractlvData(String tagPrefix,HashMap<String, String>hashMember){
		return "";
    }
    /**
     * Each row is {tag, length-field width, label, "hex" or not, value}. All rows but the last are
     * matched in order at the current position, and a missing tag clears its row without moving.
     * For example, row {"AB","2",label,"hex"} on "AB03414243" gets value "ABC" and has its width
     * replaced by "03", so the rows cannot be reused. A parse error stops with a message naming
     * the label; otherwise the last row gets the rest.
     */
    protected String splitTlvData(String tlvDat,String[][]tagRows){
    	String errorMessage = "";
    	int position =0;
    	boolean isInvalidTlv = false;
    	for(int k = 0; k < tagRows.length-1 ; k++){
    		try {
    			String tag = tlvDat.substring(position,position+tagRows[k][0].length());
    			if(tag.equalsIgnoreCase(tagRows[k][0])){
    				position = position+tagRows[k][0].length();
    				int intPosition = Integer.parseInt(tagRows[k][1]) + position;
    				String lenStr = tlvDat.substring(position,intPosition);
    				position = (intPosition + (Integer.parseInt(convertHexToDecimal(lenStr))*2));
    				if(tagRows[k][3].equalsIgnoreCase("hex")){
    					String value = tlvDat.substring(intPosition,position);
    					tagRows[k][4] = convertHexToString(value);
    					tagRows[k][1] = lenStr;
    				}else{
    					tagRows[k][1] = lenStr;
    					tagRows[k][4] = tlvDat.substring(intPosition,position);
    				}
    			}else{
    				tagRows[k][0] = "";
    				tagRows[k][1] = "";
    			}
    		} catch (Exception e) {
    			errorMessage = "Error searching tlv data, Invalid  "+tagRows[k][2]+" tag";
    			isInvalidTlv = true;
    			break;
    		}
    	}
    	// the remainder after the parsed tags goes into the last entry
    	if(isInvalidTlv == false){
    		int last = tagRows.length - 1;
    		try {
    			tagRows[last][4] = tlvDat.substring(position,tlvDat.length());
			} catch (Exception e) {
				errorMessage = "Invalid "+tagRows[last][2];
			}
    	}
    	return errorMessage;
    }
    
    protected String convertHexToString(String hex) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Each pair of digits becomes one char; an odd trailing digit is ignored.
		for (int i = 0; i < hex.length() - 1; i += 2) {
			String output = hex.substring(i, (i + 2));
			int decimal = Integer.parseInt(output, 16);
			sb.append((char) decimal);
		}
		return sb.toString();
	}
    
    /**
     * Byte values are read as one big-endian number: "0A" gives "10", "0102" gives "258".
     */
    protected String convertHexToDecimal(String hex) throws Exception {
		long value = 0;
		// An odd trailing digit is ignored, and more than eight bytes overflow the long.
		for (int i = 0; i < hex.length() - 1; i += 2) {
			String output = hex.substring(i, (i + 2));
			int decimal = Integer.parseInt(output, 16);
			value = value * 256 + decimal;
		}
		return String.valueOf(value);
	}

	public String asHex(byte buf[]) {
		char[] chars = new char[2 * buf.length];
		for (int i = 0; i < buf.length; ++i) {
			// Masking before the unsigned shift keeps negative bytes in range, so -1 gives "ff".
			chars[2 * i] = HEX_CHARS[(buf[i] & 0xF0) >>> 4];
			chars[2 * i + 1] = HEX_CHARS[buf[i] & 0x0F];
		}
		return new String(chars);
	}
}
