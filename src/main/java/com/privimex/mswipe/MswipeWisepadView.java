package com.privimex.mswipe;

import com.mivanor.wisepad.sdk.view.cardsale.MSBBDeviceView;

/**
 * The app's screens over the SDK's card reader view: a card read goes straight online, and the
 * card sale marks when it hands over to the signature screen.
 */
public class MswipeWisepadView extends MSBBDeviceView {
	public boolean mIsCallFromSignature = false;

	@Override
	public void showMultiplePairedDeviceDialog() {
		new TaskShowMultiplePairedDevices().execute();
	}

	@Override
	public void showCardDetails() {
		processCardSaleOnline();
	}
}
