package com.medlifeLabsPhlebo.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController;
import com.mivanor.wisepad.sdk.manager.services.MSPrinterService;

import gateway.PaymentGateway;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The host's part under Robolectric, as Android does it on a phone: a paired reader, the bound services, the phone's id; and a user's hand on the screens. */
public class AppHost {
	/** A phone with a paired WisePad, the app's services bound on request, the gateway stand-in on {@code port}. */
	public static void phone(int port) {
		Application app = RuntimeEnvironment.getApplication();
		ApplicationData.mLabsGatewayPort = port;
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(reader).setName("WisePad 2");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(reader));
		for (Class<? extends Service> service : List.of(MSWisepadDeviceController.class, MSPrinterService.class))
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service),
					Robolectric.setupService(service).onBind(null));
	}

	public static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/** Opens the screen that {@code parent} started last. */
	public static Activity open(Activity parent) throws Exception {
		Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** Runs the app (its clock, network and reader) until {@code screen} finishes or starts another screen, then hands its result back. */
	public static boolean run(Activity parent, Activity screen) throws Exception {
		ShadowActivity shadow = shadowOf(screen);
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // at the pace of the real clock, which the SDK reads too
			if (screen.isFinishing()) {
				shadowOf(parent).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
				return true;
			}
			if (shadow.peekNextStartedActivityForResult() != null)
				return false;
		}
		throw new AssertionError("the screen didn't finish");
	}
}
