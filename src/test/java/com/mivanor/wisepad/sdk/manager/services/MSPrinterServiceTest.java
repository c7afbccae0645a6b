package com.mivanor.wisepad.sdk.manager.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Looper;

import com.bbpos.simplyprint.SimplyPrintController;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.util.ReceiptUtility;
import com.mivanor.wisepad.sdk.util.ReceiptUtilityWPP;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;

import coprocessor.CoProcessor;
import coprocessor.PrinterHandler;

/** The printer service as the signature screens bind it; the SimplyPrint stand-in keeps what it prints. */
@RunWith(RobolectricTestRunner.class)
public class MSPrinterServiceTest {
	final Application app = RuntimeEnvironment.getApplication();
	final List<String> events = new ArrayList<>();
	MSPrinterService service;
	byte[] receipt;

	/** Sends the receipt again once the printer is connected, as the screens do. */
	final MSPrinterListner screen = new MSPrinterListner() {
		public void onPrinterStateChanged(PRINTER_STATE state) {
			events.add(state.name());
			if (state == PRINTER_STATE.CONNECTED) {
				service.printReceipt(receipt);
			}
		}

		public void onPrinterConnectionError(PRINTER_CONNECTION_ERROR error, ArrayList<BluetoothDevice> pairedDevices) {
			events.add(error.name());
		}

		public void onReturnPrinterResult(SimplyPrintController.PrinterResult result) {
			events.add(result.name());
		}

		public void onPrinterOperationEnd() {
			events.add("end");
		}
	};

	void bindAndPair(BluetoothDevice... paired) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(List.of(paired)));
		MSPrinterService bound = Robolectric.setupService(MSPrinterService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MSPrinterService.class), bound.onBind(null));
		app.bindService(new Intent(app, MSPrinterService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = ((MSPrinterService.LocalBinder) binder).getService();
				service.setPrinterListner(screen);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void printsACardReceiptWithItsSignatureOnThePairedWisePad() throws Exception {
		BluetoothDevice wisePad = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(wisePad).setName("WisePad 2 Plus");
		bindAndPair(wisePad);
		ReceiptData data = new ReceiptData();
		data.merchantName = "MEDLIFE LABS";
		data.cardNo = "**** **** **** 0010";
		data.authCode = "A1B2C3";
		data.totalAmount = "100.00";
		data.currency = "INR";
		Bitmap signature = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
		signature.eraseColor(Color.WHITE);
		signature.setPixel(0, 0, Color.BLACK);
		receipt = new ReceiptUtility(app).printReceipt(data, signature, true, ReceiptUtility.TYPE.CARD);

		service.printReceipt(receipt);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("WAITINGFORCONNECTION", "CONNECTED", "PRINTING", "SUCCESS", "end"), events);
		byte[] paper = Files.readAllBytes(new File(app.getFilesDir(), "simplyprint-paper.bin").toPath());
		assertArrayEquals(receipt, paper);
		String text = new String(paper, StandardCharsets.US_ASCII);
		assertTrue(text.contains("AUTH CODE" + " ".repeat(17) + "A1B2C3\n"));
		assertTrue(text.contains("TOTAL INR" + " ".repeat(17) + "100.00\n"));
		assertTrue(text.contains("\u001Dv0\u0000\u0030\u0000")); // the signature, 48 bytes a row
	}

	void waitForTheEnd() throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !events.contains("end") && System.currentTimeMillis() < end; Thread.sleep(5))
			shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void printsACardReceiptOnTheTerminalsOwnPrinter() throws Exception {
		PrinterHandler paper = CoProcessor.handler(0x1B);
		paper.clear();
		paper.status = 0;
		bindAndPair();
		ReceiptData data = new ReceiptData();
		data.merchantName = "MEDLIFE LABS";
		data.totalAmount = "100.00";
		service.printReceipt(new ReceiptUtilityWPP(app).printReceipt(data, null, false, ReceiptUtilityWPP.TYPE.CARD, true));
		waitForTheEnd();
		assertEquals(List.of("PRINTING", "SUCCESS", "end"), events);
		// three lines: the merchant, the total and whose copy it is
		int bands = 0;
		boolean inked = false;
		for (boolean[] row : paper.rows()) {
			boolean ink = false;
			for (boolean dot : row) ink |= dot;
			bands += ink && !inked ? 1 : 0;
			inked = ink;
		}
		assertEquals(3, bands);

		events.clear();
		paper.status = PrinterHandler.PAPER_OUT;
		service.printReceipt(new ReceiptUtilityWPP(app).printReceipt(data, null, false, ReceiptUtilityWPP.TYPE.CARD, false));
		waitForTheEnd();
		assertEquals(List.of("PRINTING", "NO_PAPER", "end"), events);
		paper.status = 0;
	}

	@Test
	public void withNoWisePadPairedItAsksForOne() {
		bindAndPair();
		service.printReceipt(new byte[]{1});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("NO_PAIRED_DEVICE_FOUND"), events);
	}
}
