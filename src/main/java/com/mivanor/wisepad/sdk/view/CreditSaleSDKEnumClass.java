/*
 * Holds CARDTYPE, the card brands, with UNKNOWN for any other brand.
 */
package com.mivanor.wisepad.sdk.view;

public class CreditSaleSDKEnumClass {

	public enum CARDTYPE {
		VISA, MASTER, RUPAY, MAESTRO, EXPRESS, DINERS, DISCOVER, JCB, UNKNOWN
	}
}
