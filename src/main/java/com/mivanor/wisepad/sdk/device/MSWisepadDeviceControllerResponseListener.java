package com.mivanor.wisepad.sdk.device;

public interface MSWisepadDeviceControllerResponseListener {

	enum CARDSCHEMERRESULTS {
		ICC_CARD, MAG_CARD, MAG_AMEXCARD
	}
}
