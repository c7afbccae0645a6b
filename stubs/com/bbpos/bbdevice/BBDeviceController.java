// Stand-in for the Bluetooth card reader's controller (com.bbpos.bbdevice, not served): for now only
// the currency characters the SDK's settings name; the card reading comes with the device layer.
package com.bbpos.bbdevice;

public class BBDeviceController {

	public enum CurrencyCharacter {
		RUPEE
	}
}
