/*
 * Calls each operation of the shared MSWisepadController against a local PaymentGateway and checks
 * the response object that reaches its listener. answer is the hub: it clears the SDK's
 * request-timing flags, runs one job with a listener that stores the answer, then pumps the main
 * looper until the answer is in and the websocket thread has ended. login supplies the session
 * token most tests pass on, and cardRead fills ApplicationData with the card fields a reader would
 * give before a card sale. setUp points the controller, the LABS port and the websocket context at
 * each test's new application. The static connection is dropped on the first setUp of the class
 * and again once the class is done.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.telephony.TelephonyManager;

import com.mivanor.sdk.network.MSGatewayConnectionListener;
import com.mivanor.sdk.network.MSWebSocketsClientFin;
import com.mivanor.wisepad.sdk.component.CardSaleReceiptView;
import com.mivanor.wisepad.sdk.component.CashSaleReceiptView;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.CardHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.CardSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CardTypeResponseData;
import com.mivanor.wisepad.sdk.data.CashHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleTrxDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CashSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.EMITransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.InvoiceTransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.LastTransactionResponseData;
import com.mivanor.wisepad.sdk.data.PreauthTransactionDetailsResponsedata;
import com.mivanor.wisepad.sdk.data.TransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.ChangePasswordResponseData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS;
import com.mivanor.wisepad.sdk.exceptions.InvalidRequestException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.cardsale.LastTrxStatusController;

import gateway.PaymentGateway;

import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job of the SDK's facade, over the network to the stand-in gateway and back to the listener. */
@RunWith(RobolectricTestRunner.class)
public class MSWisepadControllerTest {
	/**
	 * A merchant the gateway accepts; the password-change test changes PASSWORD back at its end so
	 * later logins still work.
	 */
	static final String USER = "9876543210", PASSWORD = "test@1234";
	static PaymentGateway gateway;
	/**
	 * Static, so it keeps its value across the tests of this class: it is false only until the
	 * first setUp has dropped any connection an earlier class left open.
	 */
	static boolean connectionDropped;

	/**
	 * Set again in setUp for each test, because each test gets a new application.
	 */
	MSWisepadController controller;
	Context context;

	@BeforeClass
	public static void startGateway() throws Exception {
		// Port 0 lets the system choose a free port; setUp reads it back through getPort.
		gateway = PaymentGateway.start(0);
	}

	@AfterClass
	public static void stopGateway() throws Exception {
		gateway.stop();
		// The connection is dropped after the gateway stops, so the next test class starts without
		// it.
		dropConnection();
	}

	/** The websocket client's connection is static: each test class starts without one, as the program does. */
	static void dropConnection() throws InterruptedException {
		// tempclose starts closing the static connection; the loop then checks every 5 ms until no
		// thread named for the client's reader, writer or websocket is alive, so no new connection
		// is opened while the old one's threads still run.
		MSWebSocketsClientFin.tempclose();
		while (running("ReadingThread") || running("WritingThread") || running("websocket-thread"))
			Thread.sleep(5);
	}

	static boolean running(String thread) {
		// Matches exact names over all live threads, so a thread whose name differs even by a
		// suffix is not counted.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(thread));
	}

	@Before
	public void setUp() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		context = application;
		// The permission and device id let the SDK's calls into the telephony service get an
		// answer under Robolectric.
		shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		ApplicationData.mLabsGatewayPort = gateway.getPort();
		controller = MSWisepadController.getSharedMSWisepadController(context, MSWisepadController.GATEWAY_ENVIRONMENT.LABS, MSWisepadController.NETWORK_SOURCE.SIM, null);
		MSWisepadController.setGatewaySource(MSWisepadController.GATEWAY_ENVIRONMENT.LABS);
		// the websocket client keeps the first context it is given; each test has a new application
		MSWebSocketsClientFin.mContext = context;
		// Once set, later tests in the class reuse the connection that earlier ones opened.
		if (!connectionDropped) // one an earlier test class left open
			dropConnection();
		connectionDropped = true;
	}

	/** Runs one job and waits for its one answer on the main thread. */
	static <T extends MSDataStore> T answer(Consumer<MSWisepadControllerResponseListener> job) throws Exception {
		// A one-element array, so the lambda listener can store the answer; a second answer would
		// overwrite the first.
		final MSDataStore[] result = new MSDataStore[1];
		// the facade drops a job sent within 2 s of the one before; the tests send theirs back to back
		ApplicationData.mIsProcessStarted = false;
		// An end time of 0 puts the last request far enough in the past to pass the 2 s check.
		ApplicationData.mProcessedEndTime = 0;
		// The job makes its facade call on this thread; the answer arrives later through the
		// listener.
		job.accept(data -> result[0] = data);
		// the network thread hands on the answer before it ends, and a request sent before that is refused
		for (long end = System.currentTimeMillis() + 20000; (result[0] == null || running("websocket-thread")) && System.currentTimeMillis() < end; Thread.sleep(5))
			shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("no answer", result[0]);
		// Unchecked cast: the type the caller assigns to must be the response class the job's
		// listener receives, or a ClassCastException is thrown at the caller.
		return (T) result[0];
	}

	/**
	 * Logs in as USER, fails the test with the failure reason unless the status is true, and
	 * returns the session token the other calls take.
	 */
	String login() throws Exception {
		LoginResponseData login = answer(l -> controller.authenticateMerchant(USER, PASSWORD, l));
		assertTrue(login.getResponseFailureReason(), login.getResponseStatus());
		return login.getSessionTokeniser();
	}

	@Test
	public void pointsLabsAtThisMachineAndTellsTheConnectionState() throws Exception {
		// PRODUCTION gives a live https URL; switching back to LABS must build the URL again from
		// mLabsGatewayPort.
		MSWisepadController.setGatewaySource(MSWisepadController.GATEWAY_ENVIRONMENT.PRODUCTION);
		assertTrue(AppPrefrences.getSOAPurl().startsWith("https://live."));
		MSWisepadController.setGatewaySource(MSWisepadController.GATEWAY_ENVIRONMENT.LABS);
		assertEquals("http://127.0.0.1:" + gateway.getPort() + "/labstest/ws1.asmx", AppPrefrences.getSOAPurl());
		StringBuilder states = new StringBuilder();
		// Calling the factory again with a listener attaches it; Connecting records nothing, so
		// only connected and disconnected appear in states.
		MSWisepadController.getSharedMSWisepadController(context, MSWisepadController.GATEWAY_ENVIRONMENT.LABS, MSWisepadController.NETWORK_SOURCE.SIM,
				new MSGatewayConnectionListener() {
					public void Connecting(String msg) {
					}

					public void Connected(String msg) {
						states.append("connected ");
					}

					public void disConnect(String msg) {
						states.append("disconnected ");
					}
				});
		controller.startMSGatewayConnection(context);
		// Each wait pumps the main looper for up to 10 s. contains("connected") is also true of
		// "disconnected", so only the final assertEquals checks the order and that each state was
		// reported once.
		for (long end = System.currentTimeMillis() + 10000; !states.toString().contains("connected") && System.currentTimeMillis() < end; Thread.sleep(5))
			shadowOf(Looper.getMainLooper()).idle();
		controller.stopMSGatewayConnection();
		for (long end = System.currentTimeMillis() + 10000; !states.toString().contains("disconnected") && System.currentTimeMillis() < end; Thread.sleep(5))
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals("connected disconnected ", states.toString());
	}

	@Test
	public void logsInWithTheMerchantsDetails() throws Exception {
		LoginResponseData login = answer(l -> controller.authenticateMerchant(USER, PASSWORD, l));
		assertTrue(login.getResponseFailureReason(), login.getResponseStatus());
		assertEquals("MID000123456789", login.getMID());
		assertEquals("TID00001", login.getTID());
		// The session token is 16 characters long.
		assertEquals(16, login.getSessionTokeniser().length());
	}

	@Test
	public void refusesAWrongPasswordAnUnknownUserAndAShortPassword() throws Exception {
		LoginResponseData wrong = answer(l -> controller.authenticateMerchant(USER, "wrong#pass", l));
		assertFalse(wrong.getResponseStatus());
		assertEquals("invalid user id or password.", wrong.getResponseFailureReason());
		LoginResponseData unknown = answer(l -> controller.authenticateMerchant("9000000001", PASSWORD, l));
		assertFalse(unknown.getResponseStatus());
		// A three-character password is refused with error number 104 instead of a wrong-password
		// reason.
		LoginResponseData shortPassword = answer(l -> controller.authenticateMerchant(USER, "abc", l));
		assertFalse(shortPassword.getResponseStatus());
		assertEquals(104, shortPassword.getErrorNo());
	}

	@Test
	public void changesThePasswordAndHandsBackANewSession() throws Exception {
		login();
		// The test ends by changing the password back, so later tests that log in with PASSWORD
		// still succeed.
		ChangePasswordResponseData changed = answer(l -> controller.changePassword(USER, PASSWORD, PASSWORD, "new@5678", l));
		assertTrue(changed.getResponseFailureReason(), changed.getResponseStatus());
		assertEquals(16, changed.getSessionTokeniser().length());
		LoginResponseData login = answer(l -> controller.authenticateMerchant(USER, "new@5678", l));
		assertTrue(login.getResponseStatus());
		answer(l -> controller.changePassword(USER, "new@5678", "new@5678", PASSWORD, l));
	}

	@Test
	public void answersARequestItRefusesForComingRightAfterTheLast() throws Exception {
		login();
		LoginResponseData[] refused = new LoginResponseData[1];
		// With this flag on, a request that comes within the 2 s after login is answered through
		// the listener with error 105 instead of being dropped; the flag is turned off again right
		// after the call.
		controller.setMultipelRequestTrxRespose(true);
		controller.authenticateMerchantForApps(USER, PASSWORD, data -> refused[0] = (LoginResponseData) data, "");
		controller.setMultipelRequestTrxRespose(false);
		// A single idle is all the test allows for the refusal to reach the listener.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(refused[0].getResponseStatus());
		assertEquals(105, refused[0].getErrorNo());
	}

	/** The card as the reader gives it to ApplicationData. */
	static void cardRead(CARDSCHEMERRESULTS scheme, String first4, String last4) {
		// Fills every card field of ApplicationData that the sale tests depend on; the scheme
		// picks between a swiped sale (MAG_CARD) and a chip sale (ICC_CARD), which in these tests
		// waits on a reader broadcast.
		ApplicationData.setCardSchemeResults(scheme);
		ApplicationData.setCardHolderName("ASHA RAO");
		ApplicationData.setFirst4Digit(first4);
		ApplicationData.setLast4Digits(last4);
		ApplicationData.setExpiryDate("2912");
		ApplicationData.setmKsn("FFFF9876543210E00001");
		ApplicationData.setmEncTrackData("A1B2C3D4E5F60718");
		ApplicationData.setmPaddingInfo("04");
		ApplicationData.setAppIdentifier("A0000000031010");
		ApplicationData.setApplicationName("VISA CREDIT");
		ApplicationData.setTVR("0000008000");
		ApplicationData.setTSI("E800");
		ApplicationData.setCertif("9F2608A1B2C3D4E5F60718");
	}

	CardSaleResponseData cardSale(String token, String receiptNo, String amount) throws Exception {
		// Fixed customer details and flags; only the token, receipt number and amount vary, and
		// the empty strings and zeros fill the optional parameters.
		return answer(l -> controller.processCardSaleOnline(USER, token, amount, "0.00", "9845012345", receiptNo, "asha@example.com", "lipid profile",
				false, true, "", 0, 0, "", "", "", "", "", "", "", "", "", "", l));
	}

	@Test
	public void approvesASwipedCardSaleWithTheAmountAndCardSent() throws Exception {
		String token = login();
		cardRead(CARDSCHEMERRESULTS.MAG_CARD, "4111", "1111");
		CardSaleResponseData sale = cardSale(token, "RC1001", "250.00");
		assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
		assertEquals("250.00", sale.getTrxAmount());
		assertEquals("VISA", sale.getCardType());
		assertEquals("MID000123456789", sale.getMID());
		assertEquals(6, sale.getAuthCode().length());
		assertEquals("RC1001", sale.getReceiptData().refNo);
		// A swiped sale comes back with an empty app name in its receipt data.
		assertEquals("", sale.getReceiptData().appName);
		// An expiry of 2611 instead of 2912 makes the gateway refuse the next sale as an expired
		// card.
		ApplicationData.setExpiryDate("2611");
		CardSaleResponseData expired = cardSale(token, "RC1004", "260.00");
		assertFalse(expired.getResponseStatus());
		assertEquals("expired card.", expired.getResponseFailureReason());
	}

	@Test
	public void approvesAChipCardSaleOnceTheCardTakesTheOnlineResult() throws Exception {
		String token = login();
		cardRead(CARDSCHEMERRESULTS.ICC_CARD, "5500", "0004");
		// the card reader's part: it takes the gateway's result and tells the SDK it is done
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Plays the reader: when the SDK broadcasts the online result, this receiver
				// answers with the broadcast that lets the SDK pass the sale on to the listener.
				c.sendBroadcast(new Intent("NOTIFICATION_sendMSResponseListener"));
			}
		}, new IntentFilter("NOTIFICAION_sendOnlineProcessResultNotification"), Context.RECEIVER_NOT_EXPORTED);
		CardSaleResponseData sale = cardSale(token, "RC1002", "1200.50");
		assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
		assertEquals("1200.50", sale.getTrxAmount());
		assertEquals("MASTER", sale.getCardType());
		// 00 is the approval response code in field 39.
		assertEquals("00", sale.getFO39Tag());
	}

	CardSaleResponseData swipedSale(String token, String receiptNo, String amount) throws Exception {
		cardRead(CARDSCHEMERRESULTS.MAG_CARD, "4111", "1111");
		controller.clearTransactionRequestData();
		CardSaleResponseData sale = cardSale(token, receiptNo, amount);
		assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
		return sale;
	}

	public static <V extends View> V laidOut(V view) {
		// Measures and lays out the view at exactly 480 by 800, so a receipt view has a size
		// before the SDK draws it for upload.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		return view;
	}

	@Test
	public void reversesAChipSaleTheCardDeclinesAfterTheApproval() throws Exception {
		String token = login();
		cardRead(CARDSCHEMERRESULTS.ICC_CARD, "6521", "0042");
		controller.clearTransactionRequestData();
		// the card reader's part: the card declines what the gateway approved
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Here the reader answers the online result with the auto-reversal broadcast and a
				// decline tag, so the sale the gateway approved ends as auto reversed, and the
				// last transaction then shows Reversed.
				c.sendBroadcast(new Intent("NOTIFICAION_processAutoReversalCardSaleNotification").putExtra("aOfflineDeclineTag", "Z1"));
			}
		}, new IntentFilter("NOTIFICAION_sendOnlineProcessResultNotification"), Context.RECEIVER_NOT_EXPORTED);
		CardSaleResponseData sale = cardSale(token, "RC1003", "640.00");
		assertFalse(sale.getResponseStatus());
		assertEquals("transaction has been auto reversed.", sale.getResponseFailureReason());
		LastTransactionResponseData last = answer(l -> controller.getLastTransactionDetails(USER, token, l));
		assertEquals("Reversed", last.getTrxStatus());
	}

	@Test
	public void uploadsTheCardSaleSignatureOfAKnownSaleOnly() throws Exception {
		String token = login();
		CardSaleResponseData sale = swipedSale(token, "RC2001", "310.00");
		// The upload is tied to a sale the gateway knows; after the amount is changed to 999.00,
		// the same sale no longer matches and the upload is refused.
		MSDataStore uploaded = answer(l -> controller.processCardSaleReceipt(USER, token, sale, laidOut(new CardSaleReceiptView(context)), l));
		assertTrue(uploaded.getResponseFailureReason(), uploaded.getResponseStatus());
		sale.setTrxAmount("999.00");
		MSDataStore unknown = answer(l -> controller.processCardSaleReceipt(USER, token, sale, laidOut(new CardSaleReceiptView(context)), l));
		assertFalse(unknown.getResponseStatus());
	}

	CashSaleResponseData cashSale(String token, String amount, boolean cheque) throws Exception {
		return answer(l -> {
			// With cheque true, a bank sale is sent with a cheque date and the cheque number
			// 004512; otherwise a cash sale is sent. Both come back as CashSaleResponseData.
			if (cheque)
				controller.processBankSaleOnline(USER, token, amount, "MID000123456789", "TID00001", "VC77", "REF88", "15/12/2026", "004512",
						"", "", "", "", "", "", "", "", "", "", l);
			else
				controller.processCashSaleOnline(USER, token, amount, "MID000123456789", "TID00001", "VC55", "REF66", "", "", "", "", "", "", "", "", "", "", l);
		});
	}

	@Test
	public void takesACashSaleAndItsSignature() throws Exception {
		String token = login();
		CashSaleResponseData sale = cashSale(token, "450.00", false);
		assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
		assertEquals("MID000123456789", sale.getMID());
		assertEquals("VC55", sale.getVoucherNo());
		MSDataStore signed = answer(l -> controller.processCashSaleReceipt(USER, token, sale, laidOut(new CashSaleReceiptView(context)), l));
		assertTrue(signed.getResponseFailureReason(), signed.getResponseStatus());
	}

	@Test
	public void takesAChequeSaleAndListsItInTheBankHistory() throws Exception {
		String token = login();
		CashSaleResponseData sale = cashSale(token, "1800.00", true);
		assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
		MSDataStore history = answer(l -> controller.getBankHistory(USER, token, l));
		assertTrue(history.getResponseFailureReason(), history.getResponseStatus());
		// The bank history is XML text, searched for the cheque number element.
		assertTrue(((com.mivanor.wisepad.sdk.data.BankHistoryDetailsResponseData) history).getBankHistoryResultData().contains("<ChequeNo>004512</ChequeNo>"));
	}

	@Test
	public void givesTheLastTransactionAndTheSaleDetails() throws Exception {
		String token = login();
		CardSaleResponseData sale = swipedSale(token, "RC3001", "520.00");
		LastTransactionResponseData last = answer(l -> controller.getLastTransactionDetails(USER, token, l));
		assertTrue(last.getResponseFailureReason(), last.getResponseStatus());
		assertEquals("520.00", last.getTrxAmount());
		assertEquals(sale.getRRNO(), last.getRRNo());
		// Details are looked up by receipt RC3001, and the card's last four digits, 1111, come
		// back.
		TransactionDetailsResponseData details = answer(l -> controller.getCardSaleTrxDetails(USER, token, "", "RC3001", "000001", l));
		assertTrue(details.getResponseFailureReason(), details.getResponseStatus());
		assertEquals("1111", details.getCardLastFourDigits());
		assertEquals(sale.getAuthCode(), details.getAuthNo());
	}

	@Test
	public void voidsAKnownSaleOnceAndRefusesAnUnknownOne() throws Exception {
		String token = login();
		CardSaleResponseData sale = swipedSale(token, "RC4001", "75.00");
		// Arguments that do not match the sale's date, amount, last four, stand id and voucher
		// number find no sale to void; the matching call voids it, and repeating it is refused
		// because no approved sale is left.
		MSDataStore unknown = answer(l -> controller.processVoidTransaction(USER, token, "MID000123456789", "TID00001", "000001", "RC4001", "75.00", "", l));
		assertFalse(unknown.getResponseStatus());
		MSDataStore voided = answer(l -> controller.processVoidTransaction(USER, token, sale.getDate(), "75.00", "1111", sale.getStandId(), sale.getVoucherNo(), "", l));
		assertTrue(voided.getResponseFailureReason(), voided.getResponseStatus());
		MSDataStore again = answer(l -> controller.processVoidTransaction(USER, token, sale.getDate(), "75.00", "1111", sale.getStandId(), sale.getVoucherNo(), "", l));
		assertFalse(again.getResponseStatus());
		assertEquals("no approved sale found to void.", again.getResponseFailureReason());
	}

	@Test
	public void summarisesAndListsTheCardSales() throws Exception {
		String token = login();
		swipedSale(token, "RC5001", "100.00");
		swipedSale(token, "RC5002", "60.00");
		CardSummaryDetailsResponseData summary = answer(l -> controller.getCardSummary(USER, token, "", l));
		assertTrue(summary.getResponseFailureReason(), summary.getResponseStatus());
		// At least 160 rather than exactly 160, because earlier tests in the class may have added
		// card sales; 100 plus 60 is the least the total can be.
		assertTrue(Double.parseDouble(summary.getCardSaleAmount()) >= 160);
		// History filtered by RC5002 holds that sale and not RC5001.
		CardHistoryDetailsResponseData history = answer(l -> controller.getCardHistory(USER, token, "RC5002", l));
		assertTrue(history.getResponseFailureReason(), history.getResponseStatus());
		assertTrue(history.getCardHistoryResultData(), history.getCardHistoryResultData().contains("RC5002"));
		assertFalse(history.getCardHistoryResultData(), history.getCardHistoryResultData().contains("RC5001"));
	}

	@Test
	public void offersEmiPlansForTheAmount() throws Exception {
		String token = login();
		EMITransactionDetailsResponseData plans = answer(l -> controller.getEMISaleTrxDetails(USER, token, "411111", "12000.00", l));
		assertTrue(plans.getResponseFailureReason(), plans.getResponseStatus());
		// For 12000.00 the gateway offers four plans, the first with a tenure of 3.
		assertEquals(4, plans.getEmiTxtArrayListData().size());
		assertEquals("3", plans.getEmiTxtArrayListData().get(0).emiTenure);
		assertTrue(Double.parseDouble(plans.getEmiTxtArrayListData().get(0).emiAmt) > 12000); // the total payable
	}

	@Test
	public void namesTheCardSchemeOfABin() throws Exception {
		String token = login();
		CardTypeResponseData card = answer(l -> controller.getCardScheme(USER, token, "5085001234567890", l));
		assertTrue(card.getResponseFailureReason(), card.getResponseStatus());
		// The number 5085001234567890 is named MASTER.
		assertEquals("MASTER", card.getCardScheme());
	}

	@Test
	public void verifiesASaleByItsInvoice() throws Exception {
		String token = login();
		CardSaleResponseData sale = swipedSale(token, "RC6001", "99.00");
		InvoiceTransactionDetailsResponseData verified = answer(l -> controller.verifyTransactionStatus(USER, USER, token, "RC6001", l));
		assertTrue(verified.getResponseFailureReason(), verified.getResponseStatus());
		assertEquals(sale.getAuthCode(), verified.getAuthCode());
	}

	@Test
	public void refusesAJobWithoutAListener() throws Exception {
		String token = login();
		try {
			// The controller is built directly with a null listener; asking it for the last status
			// throws InvalidRequestException with error 101 instead of sending anything.
			new LastTrxStatusController(context, null).getLastTrxStatus(USER, token, MSWisepadController.NETWORK_SOURCE.SIM);
			fail("sent without a listener");
		} catch (InvalidRequestException e) {
			assertEquals(101, e.getErrorNo());
		}
	}

	@Test
	public void reportsAGatewayThatIsDown() throws Exception {
		String token = login();
		// Opening and then closing a socket on port 0 yields a port with no listener; the gateway
		// source is set again so the LABS URL uses that port. setUp puts the real port back for
		// the next test.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		ApplicationData.mLabsGatewayPort = closed.getLocalPort();
		MSWisepadController.setGatewaySource(MSWisepadController.GATEWAY_ENVIRONMENT.LABS);
		LastTransactionResponseData last = answer(l -> controller.getLastTransactionDetails(USER, token, l));
		assertFalse(last.getResponseStatus());
	}

	@Test
	public void keepsACashSaleForItsDetailsHistorySummaryAndVoid() throws Exception {
		String token = login();
		CashSaleResponseData cash = cashSale(token, "45.00", false);
		// The cash sale is looked up by its invoice number.
		CashSaleTrxDetailsResponseData details = answer(l -> controller.getCashSaleTrxDetails(USER, token, "", cash.getInvoiceNo(), "", l));
		assertTrue(details.getResponseFailureReason(), details.getResponseStatus());
		assertEquals("45.00", details.getCashSaleData().get(0).trxAmount);
		CashHistoryDetailsResponseData history = answer(l -> controller.getCashHistory(USER, token, l));
		assertTrue(history.getCashHistoryResultData(), history.getCashHistoryResultData().contains(cash.getInvoiceNo()));
		CashSummaryDetailsResponseData before = answer(l -> controller.getCashSummary(USER, token, "", l));
		MSDataStore voided = answer(l -> controller.processCashVoidTransaction(USER, token, "", "", cash.getInvoiceNo(), l));
		assertTrue(voided.getResponseFailureReason(), voided.getResponseStatus());
		CashSummaryDetailsResponseData after = answer(l -> controller.getCashSummary(USER, token, "", l));
		// Voiding takes exactly 45 off the cash summary total, compared within 0.001 to allow for
		// double rounding.
		assertEquals(Double.parseDouble(before.getCashSaleAmount()) - 45, Double.parseDouble(after.getCashSaleAmount()), 0.001);
	}

	@Test
	public void keepsTheHindiRemarksOfACashSale() throws Exception {
		String token = login();
		CashSaleResponseData cash = answer(l -> controller.processCashSaleOnline(USER, token, "65.00", "MID000123456789", "TID00001", "VC57", "REF67",
				"रक्त जाँच", "", "", "", "", "", "", "", "", "", "", l));
		// The Hindi remarks go in as the notes argument and must come back unchanged in trxNotes,
		// so non-Latin text survives the round trip.
		assertTrue(cash.getResponseFailureReason(), cash.getResponseStatus());
		CashSaleTrxDetailsResponseData details = answer(l -> controller.getCashSaleTrxDetails(USER, token, "", cash.getInvoiceNo(), "", l));
		assertTrue(details.getResponseFailureReason(), details.getResponseStatus());
		assertEquals("रक्त जाँच", details.getCashSaleData().get(0).trxNotes);
	}

	@Test
	public void voidsWithTheOneTimePasswordSentAndRefusesAnotherOne() throws Exception {
		String token = login();
		CardSaleResponseData sale = swipedSale(token, "RC7002", "81.00");
		MSDataStore sent = answer(l -> controller.initiateVoidTransactionWithOTP(USER, token, l));
		assertTrue(sent.getResponseFailureReason(), sent.getResponseStatus());
		// getOtp returns the code the gateway issued for USER; wrong is another six-digit code,
		// 111111 if the real one happens to be 000000.
		String otp = gateway.getOtp(USER);
		String wrong = otp.equals("000000") ? "111111" : "000000";
		MSDataStore refused = answer(l -> controller.processVoidTransactionWithOTP(USER, token, sale.getDate(), "81.00", "1111", sale.getStandId(), sale.getVoucherNo(), "", wrong, l));
		assertFalse(refused.getResponseStatus());
		MSDataStore voided = answer(l -> controller.processVoidTransactionWithOTP(USER, token, sale.getDate(), "81.00", "1111", sale.getStandId(), sale.getVoucherNo(), "", otp, l));
		assertTrue(voided.getResponseFailureReason(), voided.getResponseStatus());
	}

	@Test
	public void takesAPreauthAndGivesItsDetails() throws Exception {
		String token = login();
		cardRead(CARDSCHEMERRESULTS.MAG_CARD, "4111", "1111");
		controller.clearTransactionRequestData();
		// A preauth takes the same kind of arguments as a card sale; its details are then looked
		// up by receipt RC7003 and must carry the same amount and auth code.
		CardSaleResponseData preauth = answer(l -> controller.processPreauthSaleOnline(USER, token, "500.00", "0.00", "9845012345", "RC7003", "asha@example.com",
				"", false, true, "", "", "", "", "", "", "", "", "", "", "", l));
		assertTrue(preauth.getResponseFailureReason(), preauth.getResponseStatus());
		PreauthTransactionDetailsResponsedata details = answer(l -> controller.getPreauthSaleTrxDetails(USER, token, "", "RC7003", "000001", l));
		assertTrue(details.getResponseFailureReason(), details.getResponseStatus());
		assertEquals("500.00", details.getPreauthTxtResultData().get(0).trxAmount);
		assertEquals(preauth.getAuthCode(), details.getPreauthTxtResultData().get(0).authNo);
	}

	@Test
	public void resendsTheReceiptOfASale() throws Exception {
		String token = login();
		swipedSale(token, "RC7001", "80.00");
		// Resends the receipt of the 80.00 sale to the email given.
		MSDataStore resent = answer(l -> controller.processResendReceipt(USER, token, "000001", "80.00", "asha@example.com", l));
		assertTrue(resent.getResponseFailureReason(), resent.getResponseStatus());
	}
}
