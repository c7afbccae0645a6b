// Stand-in for the terminal's system service "SoSDKService" (its manager class): it hands out the
// PIN-pad service's PinPad and keeps the status bar, home key and touch-panel owner states it is
// set to. On a device the system registers it; under Robolectric the host does
// (ShadowApplication.setSystemService("SoSDKService", manager)).
package com.evretec;

import android.os.RemoteException;

import com.evretec.aidl.pinpadservice.PinPad;

public class SoSDKManager {
	private final PinPad k21Pinpad;
	private boolean statusbarState;
	private boolean keyHomeState;
	private boolean k21UsingTP;

	public SoSDKManager(PinPad k21Pinpad) {
		this.k21Pinpad = k21Pinpad;
	}

	public PinPad getK21PinpadService() throws RemoteException {
		return k21Pinpad;
	}

	public boolean getStatusbarState() throws RemoteException {
		return statusbarState;
	}

	public void setStatusbarState(boolean state) throws RemoteException {
		statusbarState = state;
	}

	public void setKeyHomeState(boolean state) throws RemoteException {
		keyHomeState = state;
	}

	public boolean getK21UsingTPState() throws RemoteException {
		return k21UsingTP;
	}

	public void setK21UsingTP(boolean isTP) throws RemoteException {
		k21UsingTP = isTP;
	}
}
