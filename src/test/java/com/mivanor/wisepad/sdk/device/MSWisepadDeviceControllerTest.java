/*
 * Drives MSWisepadDeviceController as a bound service, the way a card screen does. The test binds
 * through LocalBinder, starts the service with a listener that records each callback's name, and
 * moves the main looper on so the connection and card flow can run. The bbdevice.card property
 * picks the card to present: kind, number, name, expiry and an optional PIN or "bypass". The
 * bonded Bluetooth set decides which reader is found. Host answers come either by the gateway
 * broadcast or by calling sendOnlineProcessResult directly. Teardown disconnects and clears the
 * property.
 */
package com.mivanor.wisepad.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.CardData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The reader service as a card screen binds and drives it; the card comes from the bbdevice.card setting. */
@RunWith(RobolectricTestRunner.class)
public class MSWisepadDeviceControllerTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Callbacks are appended in the order they arrive, and tests compare this with exact lists, so
	 * any extra or reordered callback fails them.
	 */
	final List<String> events = new ArrayList<>();
	MSWisepadDeviceController controller;
	/**
	 * Set only when the results callback reports ON_REQUEST_ONLINEPROCESS, taken from the
	 * "cardData" entry; otherwise it stays null.
	 */
	CardData card;
	Hashtable<String, String> deviceInfo;

	/** Plays the screen's part as MSBBDeviceView does: it sets the amount and picks the only application. */
	final MSWisepadDeviceControllerResponseListener screen = new MSWisepadDeviceControllerResponseListener() {
		public void onReturnWisepadConnection(WisePadConnection connection, BluetoothDevice device) {
			events.add(connection.name());
		}

		public void onRequestWisePadCheckCardProcess(CheckCardProcess process, ArrayList<String> appLabels) {
			events.add(process.name());
			// Answering SET_AMOUNT and a single-application SELECT_APPLICATION inside the callback
			// lets bind(true) carry a read through to the online request with no test code in
			// between. With two or more labels the request goes unanswered.
			if (process == CheckCardProcess.CheckCardProcess_SET_AMOUNT) {
				controller.setAmount("100.00", TransactionType.GOODS);
			} else if (process == CheckCardProcess.CheckCardProcess_SELECT_APPLICATION && appLabels.size() == 1) {
				controller.selectApplication(0);
			}
		}

		public void onError(Error error, String errorMessage) {
			events.add(error.name());
		}

		public void onRequestDisplayWispadStatusInfo(DisplayText displayText) {
			events.add(displayText.name());
		}

		public void onReturnWisePadOfflineCardTransactionResults(CheckCardProcessResults results, Hashtable<String, Object> data) {
			events.add(results.name());
			if (results == CheckCardProcessResults.ON_REQUEST_ONLINEPROCESS) {
				card = (CardData) data.get("cardData");
			}
		}

		public void onReturnNfcDetectCardResult(NfcDetectCardResult result, Hashtable<String, Object> data) {
		}

		public void onReturnNfcDataExchangeResult(boolean status, Hashtable<String, String> resultValue) {
		}

		public void onReturnWispadNetwrokSettingInfo(WispadNetwrokSetting setting, boolean status, Hashtable<String, Object> data) {
		}

		public void onReturnDeviceInfo(Hashtable<String, String> info) {
			deviceInfo = info;
		}
	};

	@Before
	public void pairReader() {
		// Two bonded devices with different names, so the connect test shows the reader is picked
		// out from other paired devices.
		BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(reader).setName("WisePad 2");
		BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
		shadowOf(headset).setName("Headset");
		// withNoReaderPairedItSaysSo replaces this bonded set with an empty one before it binds.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>(List.of(reader, headset)));
	}

	@After
	public void disconnectAndClearCard() {
		if (controller != null) {
			// Disconnect is followed by run() so its posted work finishes while this test's
			// application is still live.
			controller.disconnect();
			run();
		}
		// Clears the card so a card set by one test does not reach the next.
		System.clearProperty("bbdevice.card");
	}

	/** Binds the service as MSBBDeviceView does and hands it the screen with auto connect on. */
	void bind(boolean checkCardAfterConnection) {
		// setupService creates the service. Registering its binder for the component lets
		// app.bindService below hand that binder to the connection.
		MSWisepadDeviceController service = Robolectric.setupService(MSWisepadDeviceController.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MSWisepadDeviceController.class), service.onBind(null));
		app.bindService(new Intent(app, MSWisepadDeviceController.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				controller = ((MSWisepadDeviceController.LocalBinder) binder).getService();
				// The fourth argument decides whether a card check starts on connection:
				// bind(false) stops at CONNECTED, while bind(true) goes on to WAITING_FOR_CARD.
				controller.initMswipeWisepadDeviceController(screen, true, false, checkCardAfterConnection, false,
						MSWisepadDeviceController.WisepadCheckCardMode.SWIPE_OR_INSERT);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// onServiceConnected and the controller's connection work run only as the looper is idled,
		// so controller stays null until this returns.
		run();
	}

	void run() {
		// Moves the simulated clock on two seconds and runs every task that falls due in that
		// time, delayed ones included. Work posted further ahead needs another call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The gateway controllers answer the reader by this broadcast; null is a declined sale. */
	void gatewayAnswers(String issuerScript) {
		// Sent on the application, so any receiver the controller has registered hears it. A null
		// extra is sent as is and stands for a declined answer.
		app.sendBroadcast(new Intent("NOTIFICAION_sendOnlineProcessResultNotification").putExtra("issuerScript", issuerScript));
		run();
	}

	@Test
	public void connectsToTheOnePairedReader() {
		bind(false);
		// Only connection events appear, because bind(false) starts no card check.
		assertEquals(List.of("WisePadConnection_CONNECTING", "WisePadConnection_CONNECTED"), events);
		assertTrue(controller.isDevicePresent());
		assertEquals(MSWisepadDeviceController.DeviceType.WISEPAD, controller.getDeviceType());
	}

	@Test
	public void readsAChipCardWithPinUpToTheOnlineRequestAndFinishesWithTheHostsApproval() {
		// A four-digit PIN, which gives the four PIN_Asterisk events expected below.
		System.setProperty("bbdevice.card", "chip,4761739001010010,TEST/CARD VISA,3012,1234");
		List<String> responses = new ArrayList<>();
		// Records the response broadcast the controller sends once the host has answered; only its
		// action is kept.
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				responses.add(intent.getAction());
			}
		}, new IntentFilter("NOTIFICATION_sendMSResponseListener"), Context.RECEIVER_NOT_EXPORTED);
		bind(true);
		assertEquals(List.of("WisePadConnection_CONNECTING", "WisePadConnection_CONNECTED", "CheckCardProcess_WAITING_FOR_CARD",
				"CheckCardProcess_SET_AMOUNT", "CheckCardProcess_SELECT_APPLICATION", "CheckCardProcess_PIN_ENTRY_ICC_CARD",
				"PIN_Asterisk", "PIN_Asterisk", "PIN_Asterisk", "PIN_Asterisk", "PIN_ENTERED", "ON_REQUEST_ONLINEPROCESS"), events);
		assertEquals(WisePadTransactionState.WisePadTransactionState_ICC_Online_Process, controller.getWisePadTransactionState());
		assertEquals(MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD, card.getCardSchemeResults());
		// The masking keeps the first six and last four digits: 476173, then six asterisks, then
		// 0010, for 16 characters in all.
		assertEquals("476173******0010", card.getCreditCardNo());
		assertEquals("TEST/CARD VISA", card.getCardHolderName());
		assertEquals("3012", card.getExpiryDate());
		assertEquals("A0000000031010", card.getAppIdentifier());
		assertEquals("VISA CREDIT", card.getApplicationName());
		// ISO 9564 format 0: 041234FFFFFFFFFF xor 0000173900101001
		assertEquals("041223C6FFEFEFFE", card.getEPB());
		assertTrue(card.getTlvData().contains("5A084761739001010010"));
		// the sale controllers read the card from ApplicationData
		assertEquals(card.getTlvData(), ApplicationData.mTlvDataCoAndC3);
		assertEquals("0010", ApplicationData.getLast4Digits());
		assertEquals(card.getDeviceId(), ApplicationData.mKsn);
		assertFalse(ApplicationData.getIsSignatureRequired());

		// The certificate is captured before the host answers, so the later check can see that it
		// changed.
		String arqc = card.getCertif();
		// Cleared so the next assertion sees only the events caused by the host's answer.
		events.clear();
		gatewayAnswers("91081122334455667788");
		assertEquals(List.of("APPROVED", "REMOVE_CARD"), events);
		assertEquals(List.of("NOTIFICATION_sendMSResponseListener"), responses);
		assertEquals("E800", ApplicationData.getTSI());
		assertFalse(ApplicationData.getCertif().equals(arqc)); // the card's certificate after the host's answer
		// After completion the controller is back in Ready, so a new check can start.
		assertEquals(WisePadTransactionState.WisePadTransactionState_Ready, controller.getWisePadTransactionState());
	}

	@Test
	public void readsASwipedCardUpToTheOnlineRequestAndFinishesWithTheHostsApproval() {
		// A swiped card with no fifth field; the expected events show no PIN step.
		System.setProperty("bbdevice.card", "swipe,5413330089010434,MASTER/TEST,2612");
		bind(true);
		assertEquals(List.of("WisePadConnection_CONNECTING", "WisePadConnection_CONNECTED", "CheckCardProcess_WAITING_FOR_CARD",
				"ON_REQUEST_ONLINEPROCESS"), events);
		assertEquals(MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.MAG_CARD, card.getCardSchemeResults());
		assertEquals("541333******0434", card.getCreditCardNo());
		assertEquals("101", card.getServiceCode());
		assertEquals("353431333333303038393031303433343D323631323130313030303030", ApplicationData.mEncTrackData);

		events.clear();
		// Calls the controller directly rather than by broadcast. The empty result approves, and
		// no REMOVE_CARD follows because no chip was inserted.
		controller.sendOnlineProcessResult("");
		assertEquals(List.of("APPROVED"), events);
		assertEquals(WisePadTransactionState.WisePadTransactionState_Ready, controller.getWisePadTransactionState());
	}

	@Test
	public void aSwipedCardSaleEndsDeclinedWhenTheHostsDataCarriesADecliningCode() {
		System.setProperty("bbdevice.card", "swipe,5413330089010434,MASTER/TEST,2612");
		bind(true);
		events.clear();
		gatewayAnswers("8A023035");
		// A swiped decline reports only TRANSACTION_DECLINED, unlike the chip decline below, which
		// also reports DECLINED and REMOVE_CARD.
		assertEquals(List.of("TRANSACTION_DECLINED"), events);
		assertEquals(WisePadTransactionState.WisePadTransactionState_Ready, controller.getWisePadTransactionState());
	}

	@Test
	public void aSwipedCardAsksForThePinThatItsServiceCodeNames() {
		// The fifth field "bypass" leads to a PIN_ENTRY_MAG_CARD request answered by PIN_BYPASS.
		System.setProperty("bbdevice.card", "swipe,374245455400126,AMEX/TEST,2705,bypass");
		bind(true);
		assertEquals(List.of("WisePadConnection_CONNECTING", "WisePadConnection_CONNECTED", "CheckCardProcess_WAITING_FOR_CARD",
				"CheckCardProcess_PIN_ENTRY_MAG_CARD", "PIN_BYPASS", "ON_REQUEST_ONLINEPROCESS"), events);
		assertEquals(MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.MAG_AMEXCARD, card.getCardSchemeResults());
	}

	@Test
	public void returnsTheReadersDeviceInfo() {
		bind(false);
		controller.getDeviceInfo();
		run();
		// The expected KSN starts with FFFF followed by the paired reader's address with its
		// colons removed.
		assertTrue(deviceInfo.get("emvKsn").startsWith("FFFF001122334455"));
		assertEquals("100", deviceInfo.get("batteryPercentage"));
	}

	@Test
	public void withNoReaderPairedItSaysSoAndTheReaderCommandsFail() {
		// The empty bonded set replaces the one from pairReader before binding, so there is
		// nothing to connect to.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
		bind(true);
		controller.getDeviceInfo();
		run();
		// bind(true) gives no card events here because no connection was made. getDeviceInfo then
		// fails with COMM_LINK_UNINITIALIZED.
		assertEquals(List.of("WisePadConnection_NO_PAIRED_DEVICES_FOUND", "COMM_LINK_UNINITIALIZED"), events);
		assertTrue(!controller.isDevicePresent());
	}

	@Test
	public void cancelStopsTheCardWaitOrTheChipTransaction() {
		System.setProperty("bbdevice.card", "chip,4761739001010010,TEST/CARD VISA,3012,1234");
		bind(false);
		controller.checkCard(MSWisepadDeviceController.WisepadCheckCardMode.SWIPE_OR_INSERT);
		// idle() runs only tasks due now, without moving the clock on. The cancel therefore lands
		// while the controller is still waiting for the card.
		shadowOf(Looper.getMainLooper()).idle();
		controller.cancelOnlineProcess();
		run();
		assertEquals(List.of("WisePadConnection_CONNECTING", "WisePadConnection_CONNECTED", "CheckCardProcess_WAITING_FOR_CARD",
				"CANCEL_CHECK_CARD"), events);
		assertEquals(WisePadTransactionState.WisePadTransactionState_CancelCheckCard, controller.getWisePadTransactionState());

		// cancelling once the chip card is read ends its transaction
		controller.checkCard(MSWisepadDeviceController.WisepadCheckCardMode.SWIPE_OR_INSERT);
		run();
		events.clear();
		controller.cancelOnlineProcess();
		run();
		assertEquals(List.of("TRANSACTION_CANCELED_OR_TIMEOUT"), events);
	}

	@Test
	public void aDeclinedSaleEndsTheChipTransactionDeclined() {
		// A chip card with no PIN field; the assertions below check that it reaches the online
		// request without a PIN step.
		System.setProperty("bbdevice.card", "chip,5413330089010434,MASTER/TEST,2612");
		bind(true);
		assertTrue(events.contains("ON_REQUEST_ONLINEPROCESS"));
		assertTrue(!events.contains("CheckCardProcess_PIN_ENTRY_ICC_CARD"));
		events.clear();
		// A null issuerScript declines the sale, which gives DECLINED, TRANSACTION_DECLINED and
		// REMOVE_CARD.
		gatewayAnswers(null);
		assertEquals(List.of("DECLINED", "TRANSACTION_DECLINED", "REMOVE_CARD"), events);

		// a decline that carries the host's data names its own response code
		controller.checkCard(MSWisepadDeviceController.WisepadCheckCardMode.SWIPE_OR_INSERT);
		run();
		events.clear();
		gatewayAnswers("8A0230359108A1B2C3D4E5F60708");
		assertEquals(List.of("DECLINED", "TRANSACTION_DECLINED", "REMOVE_CARD"), events);
	}
}
