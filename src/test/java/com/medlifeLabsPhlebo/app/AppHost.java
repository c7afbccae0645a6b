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
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController;
import com.mivanor.wisepad.sdk.manager.services.MSPrinterService;

import gateway.PaymentGateway;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

	/** A stroke of the finger across the signature pad in {@code receipt}. */
	public static void sign(View receipt) {
		for (int i = 0; i < ((ViewGroup) receipt).getChildCount(); i++) {
			View child = ((ViewGroup) receipt).getChildAt(i);
			if (child instanceof ViewGroup) {
				sign(child);
			} else if (child.getClass().getSimpleName().equals("SignatureView")) {
				long t = SystemClock.uptimeMillis();
				child.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
				child.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 30, 0));
				child.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 40, 0));
			}
		}
	}

	/** Opens the screen that {@code parent} started last. */
	public static Activity open(Activity parent) throws Exception {
		Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/**
	 * Runs the app (its clock, network and reader) until {@code done}; its clock goes at half the real one's pace, which the
	 * SDK's 2 s gap between two requests reads: the reader's stand-in reads a card at once, a person takes longer.
	 */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the screen didn't get there");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** Runs {@code screen} until it finishes and hands its result back to {@code parent}. */
	public static void finish(Activity parent, Activity screen) throws InterruptedException {
		idleUntil(screen::isFinishing);
		shadowOf(parent).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}
}
