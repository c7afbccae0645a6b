/*
 * Checks the barcode controller's life cycle in the order the calls are made. A getBarcode call
 * before startBarcodeReader fails with COMM_LINK_UNINITIALIZED. After the reader is started,
 * getBarcode returns the value of the bbdevice.barcode property, and stopping the reader reports
 * that it has disconnected. The listener records each callback as one string.
 */
package com.mivanor.wisepad.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The barcode reader on the card reader stand-in reads what bbdevice.barcode holds. */
@RunWith(RobolectricTestRunner.class)
public class MswipeWiseposBarcodeControllerTest {
	final List<String> events = new ArrayList<>();

	final MswipeWiseposBarcodeListener listener = new MswipeWiseposBarcodeListener() {
		public void onBarcodeReaderConnected() {
			events.add("connected");
		}

		public void onBarcodeReaderDisconnected() {
			events.add("disconnected");
		}

		public void onReturnBarcode(String barcode) {
			events.add(barcode);
		}

		public void onError(Error error, String message) {
			events.add(error.name());
		}
	};

	@After
	public void clearBarcode() {
		System.clearProperty("bbdevice.barcode");
	}

	@Test
	public void readsTheBarcodeOnceTheReaderIsStarted() {
		System.setProperty("bbdevice.barcode", "8901234567890");
		// The controller is a shared instance and may outlive this test; teardown only clears the
		// property.
		MswipeWiseposBarcodeController controller = MswipeWiseposBarcodeController.getSharedWiseposBarcodeController(RuntimeEnvironment.getApplication(), listener);
		controller.getBarcode();
		controller.startBarcodeReader();
		controller.getBarcode();
		controller.stopBarcodeReader();
		// Runs the posted callbacks. The expected order shows the early error comes first, before
		// the reader connects.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("COMM_LINK_UNINITIALIZED", "connected", "8901234567890", "disconnected"), events);
	}
}
