/*
 * End-to-end tests that send each SDK action to MSAPKHandlerActivity (or MSAARHandlerActivity)
 * with string extras. Each activity the handler starts for a result is run in turn, and its result
 * is fed back, until the first screen finishes. A local PaymentGateway, started once per class on
 * a free port, answers every network request. setUp points ApplicationData at that port, resets
 * the SDK's request timing, registers the reader and printer service binders, pairs one reader and
 * sets the default chip card. A User callback acts for the person on screens that wait for input.
 */
package com.mivanor.wisepad.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivanor.sdk.network.MSWebSocketsClientFin;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController;
import com.mivanor.wisepad.sdk.manager.services.MSPrinterService;
import com.mivanor.wisepad.sdk.view.cardsale.MSCardSaleActivity;
import com.mivanor.wisepad.sdk.view.cardsale.MSCardSaleSignatureActivity;
import com.mivanor.wisepad.sdk.view.cardsale.MSEmiListView;
import com.mivanor.wisepad.sdk.view.cashorbanksale.MSCashSaleSignatureView;
import com.mivanor.wisepad.sdk.view.lasttransaction.MSLastTransactionActivity;
import com.mivanor.wisepad.sdk.view.login.MSLoginActivity;
import com.mivanor.wisepad.sdk.view.voidsale.MSVoidSaleTxtDetailsActivity;

import gateway.PaymentGateway;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each action sent to the handler as an outside app sends it, through the screens it starts (run
 * for a result as Android runs them, the user tapping and signing where a screen waits for it) to
 * its result extras, with the gateway and card reader stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkActionsTest {
	/**
	 * The user id has ten characters and the password at least six, which meets the minimums the
	 * last test checks.
	 */
	static final String USER = "9876543210", PASSWORD = "test@1234";
	/**
	 * A chip card with PIN 1234; setUp installs it, and single tests replace it.
	 */
	static final String CHIP_CARD = "chip,4761739001010010,TEST/CARD VISA,3012,1234";
	static PaymentGateway gateway;
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * served holds each screen the user has finished with, so act is not called on it again.
	 * signed lets the signer tell its first visit to a screen from later ones.
	 */
	final Set<Activity> served = new HashSet<>(), signed = new HashSet<>();

	@BeforeClass
	public static void startGateway() throws Exception {
		// Port 0 lets the system pick a free port; setUp reads it back through getPort.
		gateway = PaymentGateway.start(0);
	}

	@AfterClass
	public static void stopGateway() throws Exception {
		gateway.stop();
	}

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		ApplicationData.mLabsGatewayPort = gateway.getPort();
		ApplicationData.mIsProcessStarted = false;
		// Zeroing the last request's end time means no earlier test's request makes this test wait
		// before its first request.
		ApplicationData.mProcessedEndTime = 0;
		// the shared controller and websocket client outlive a test's application, its settings don't
		MSWisepadController.getSharedMSWisepadController(app, MSWisepadController.GATEWAY_ENVIRONMENT.LABS, MSWisepadController.NETWORK_SOURCE.SIM, null);
		MSWisepadController.setGatewaySource(MSWisepadController.GATEWAY_ENVIRONMENT.LABS);
		MSWebSocketsClientFin.mContext = app;
		// the device's media player plays the approval sound; here the host knows its length
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.approved)),
				new ShadowMediaPlayer.MediaInfo(200, 0));
		BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(reader).setName("WisePad 2");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(List.of(reader)));
		// Android binds the SDK's services on a device; here the host registers them.
		for (Class<? extends android.app.Service> service : List.of(MSWisepadDeviceController.class, MSPrinterService.class))
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service),
					Robolectric.setupService(service).onBind(null));
		// Every test starts from the default chip card unless it sets its own.
		System.setProperty("bbdevice.card", CHIP_CARD);
	}

	@After
	public void clearCard() {
		System.clearProperty("bbdevice.card");
	}

	/** What the user does on a screen that waits for it; true once done. */
	interface User {
		/**
		 * Returning false means nothing was done yet; run calls it again on a later pass.
		 */
		boolean act(Activity screen);
	}

	static class Result {
		int code;
		Intent data;

		String get(String key) {
			// Throws NullPointerException when the screen finished without a result intent.
			return data.getStringExtra(key);
		}
	}

	/**
	 * Runs a screen as started for a result, and the screens it starts in turn, to its result.
	 * The clock runs as on a device, as the gateway's request throttle counts real time.
	 */
	Result run(Intent intent, User user) throws Exception {
		// Resolves the class named in the intent's component, so both the action intents and the
		// intents the screens start can be run.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		long shown = System.currentTimeMillis();
		// Polls every 50 ms of real time and fails after 60 s. The sleep lets real time pass for
		// the gateway's throttle while the looper clock moves on too.
		for (long end = shown + 60000; !activity.isFinishing(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) fail(screen.getSimpleName() + " did not finish");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Only activities started for a result are followed; a plain startActivity is not run.
			ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
			if (next != null) {
				// The child shares this run's user and served set, and its code and data reach the
				// parent through receiveResult, as onActivityResult.
				Result child = run(next.intent, user);
				shadowOf(activity).receiveResult(next.intent, child.code, child.data);
			} else if (user != null && !served.contains(activity) && System.currentTimeMillis() - shown > 2500 && user.act(activity)) {
				served.add(activity); // a person reads a screen a moment before acting on it
			}
		}
		Result result = new Result();
		result.code = shadowOf(activity).getResultCode();
		result.data = shadowOf(activity).getResultIntent();
		return result;
	}

	Result action(String action, User user, String... extras) throws Exception {
		// The action name is added after the SDK prefix; the explicit class makes the handler
		// receive it without intent resolution.
		Intent intent = new Intent("mswipe.wisepad.sdk." + action).setClassName(app, MSAPKHandlerActivity.class.getName());
		// Extras are read as key and value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		return run(intent, user);
	}

	Result action(String action, String... extras) throws Exception {
		return action(action, null, extras);
	}

	Result withSignature(String action, User user, String... extras) throws Exception {
		Intent intent = new Intent("mswipe.wisepad.sdk." + action).setClassName(app, MSAPKHandlerActivity.class.getName());
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		// The isSignatureRequired flag is the only difference from action().
		intent.putExtra("isSignatureRequired", true);
		return run(intent, user);
	}

	/** On the EMI plan list, picks the first plan once the plans are shown and goes on. */
	static boolean pickTheFirstEmiPlan(Activity screen) {
		if (!(screen instanceof MSEmiListView)) return false;
		ListView plans = screen.findViewById(R.id.emisale_list_emi_selection);
		// Returns false until the plans have loaded, so run tries again on a later pass.
		if (plans.getAdapter() == null || plans.getAdapter().getCount() == 0) return false;
		plans.performItemClick(null, 0, 0);
		return tap(screen, R.id.emisale_BTN_emi_selection_next);
	}

	static boolean tap(Activity screen, int id) {
		View view = screen.findViewById(id);
		// Clicks only a view that is shown and enabled. performClick is true only when a listener
		// ran, so a false result lets run retry.
		return view != null && view.isShown() && view.isEnabled() && view.performClick();
	}

	/** Draws a stroke on the receipt view's signature pad, then submits. */
	static void signAndSubmit(Activity screen, int receiptId) {
		// The pad is found by its class's simple name inside the receipt view.
		View pad = find((ViewGroup) screen.findViewById(receiptId), "SignatureView");
		long t = SystemClock.uptimeMillis();
		// One stroke: down, move, up, 10 ms apart, inside the pad's area.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 30, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 40, 0));
		assertTrue(tap(screen, R.id.creditsale_BTN_submitsignature));
	}

	static View find(ViewGroup group, String className) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child.getClass().getSimpleName().equals(className)) return child;
			// Depth-first: the first match in child order wins, and a subtree with a hit is
			// searched a second time to return it.
			if (child instanceof ViewGroup && find((ViewGroup) child, className) != null) return find((ViewGroup) child, className);
		}
		return null;
	}

	/** Signs the receipt of a card or cash sale, then confirms the gateway's answer. */
	final User signer = screen -> {
		// Picks the receipt id by screen type; 0 means the screen is not a signature screen, and
		// the signer does nothing there.
		int receipt = screen instanceof MSCardSaleSignatureActivity ? R.id.cardsalereceiptview_CSRV_receipt
				: screen instanceof MSCashSaleSignatureView ? R.id.cashsalereceiptview_CSRV_receipt : 0;
		if (receipt == 0) return false;
		// On the first visit the signer signs and returns false, so run keeps polling until the
		// gateway's answer dialog shows.
		if (signed.add(screen)) {
			signAndSubmit(screen, receipt);
			return false;
		}
		Dialog answer = ShadowDialog.getLatestDialog();
		if (answer == null || !answer.isShowing()) return false;
		// Clicks whichever of the two yes controls has a listener.
		for (int id : new int[] {R.id.customdlg_sdk_BTN_yes, R.id.customdlg_sdk_RLT_yes})
			if (answer.findViewById(id).hasOnClickListeners()) answer.findViewById(id).performClick();
		return true;
	};

	static void assertOk(Result result) {
		// On failure the message prints the result extras, which carry the SDK's error text.
		assertEquals(String.valueOf(result.data == null ? null : result.data.getExtras()), Activity.RESULT_OK, result.code);
	}

	static void assertApprovedCardSale(Result result, String title, String amount) {
		assertOk(result);
		assertTrue(result.data.getBooleanExtra("status", false));
		assertEquals(title, result.get("Title"));
		// The RRN is four zeros and then eight digits; the auth code is six digits.
		assertTrue(result.get("RRNo").matches("0000\\d{8}"));
		assertTrue(result.get("AuthCode").matches("\\d{6}"));
		assertTrue(result.get("receiptDetail"), result.get("receiptDetail").contains("<TOTALAMOUNT>" + amount + "</TOTALAMOUNT>"));
		// The card's last four digits from CHIP_CARD, shown after the masked groups.
		assertTrue(result.get("receiptDetail").contains("XXXX-XXXX-XXXX-0010"));
	}

	@Test
	public void cardSaleReadsTheCardAndReturnsTheGatewaysApproval() throws Exception {
		// "1,250.50" has a thousands separator; the receipt is expected to show 1250.50.
		Result result = action("CardSaleAction", "username", USER, "password", PASSWORD, "Amount", "1,250.50", "Notes", "fasting test");
		assertApprovedCardSale(result, "card sale", "1250.50");
		assertEquals(USER, AppPrefrences.getUserId());
	}

	@Test
	public void aSwipedAmexCardSendsTheSecurityCodeAsked() throws Exception {
		// An Amex swipe: the user enters a security code in the dialog that MSCardSaleActivity
		// shows.
		System.setProperty("bbdevice.card", "swipe,374245455400126,AMEX/TEST,2705");
		User user = screen -> {
			Dialog asked = ShadowDialog.getLatestDialog();
			if (!(screen instanceof MSCardSaleActivity) || asked == null || !asked.isShowing()
					|| !(asked.findViewById(R.id.customdlg_sdk_TXT_Info) instanceof EditText)) return false;
			((EditText) asked.findViewById(R.id.customdlg_sdk_TXT_Info)).setText("4321");
			// The entered value is sent only if this yes button has a listener; otherwise act
			// returns false and run tries again.
			return asked.findViewById(R.id.customdlg_BTN_yes).performClick();
		};
		Result result = action("CardSaleAction", user, "username", USER, "password", PASSWORD, "Amount", "150");
		assertOk(result);
		assertTrue(result.get("receiptDetail").contains("XXXX-XXXX-XXXX-0126"));
	}

	@Test
	public void aChipCardWhosePinIsBypassedIsTakenOnlyWhereTheMerchantAllowsIt() throws Exception {
		System.setProperty("bbdevice.card", "chip,4761739001010010,TEST/CARD VISA,3012,bypass");
		// The first merchant refuses a bypassed PIN with the error checked below.
		Result result = action("CardSaleAction", "username", USER, "password", PASSWORD, "Amount", "200");
		assertEquals(Activity.RESULT_CANCELED, result.code);
		assertEquals(app.getString(R.string.creditsale_swiperview_pin_bypass_disabled), result.get("errMsg"));
		// Logging out drops the stored session, so the next sale signs in with the second
		// merchant's credentials.
		action("LogOut");
		result = action("CardSaleAction", "username", "9988776655", "password", "ph@123", "Amount", "200");
		assertApprovedCardSale(result, "card sale", "200.00");
	}

	@Test
	public void cardSaleWithSignatureEndsOnTheSignedReceipt() throws Exception {
		Result result = withSignature("CardSaleAction", signer, "username", USER, "password", PASSWORD, "Amount", "300");
		assertOk(result);
		assertTrue(result.data.getBooleanExtra("signatureUpdateStatus", false));
		assertTrue(result.get("RRNo").matches("0000\\d{8}"));
		assertTrue(result.get("receiptDetail").contains("<TOTALAMOUNT>300.00</TOTALAMOUNT>"));
	}

	@Test
	public void cashAtPosSendsTheCashAmount() throws Exception {
		Result result = action("CashAtPosAction", "username", USER, "password", PASSWORD, "cashAmount", "500");
		assertApprovedCardSale(result, "cash at pos", "500.00");
	}

	@Test
	public void preauthIsApprovedAsAPreauth() throws Exception {
		Result result = action("PreauthAction", "username", USER, "password", PASSWORD, "Amount", "750");
		assertApprovedCardSale(result, "preuath sale", "750.00");
		assertTrue(result.get("receiptDetail").contains("PREAUTH"));
	}

	@Test
	public void emiSaleTakesThePlanPickedAndTheTermsAgreed() throws Exception {
		User user = screen -> {
			if (pickTheFirstEmiPlan(screen)) return true;
			if (screen instanceof MSCardSaleActivity && screen.findViewById(R.id.creditsale_RLT_emitermsconditions).isShown()) {
				((CheckBox) screen.findViewById(R.id.emi_CHK_i_agree)).setChecked(true);
				return tap(screen, R.id.emi_BTN_next);
			}
			return false;
		};
		Result result = action("EmiAction", user, "username", USER, "password", PASSWORD, "EmiAmount", "12000", "CardFirstSixDigit", "476173");
		assertApprovedCardSale(result, "emi sale", "12000.00");
	}

	@Test
	public void anEmiSaleTheHostApprovedStaysApprovedWhenTheUserLeavesItsTerms() throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// back twice in succession on the terms, as the screen asks while a card is processed
		User user = screen -> pickTheFirstEmiPlan(screen)
				|| screen instanceof MSCardSaleActivity && screen.findViewById(R.id.creditsale_RLT_emitermsconditions).isShown()
				&& screen.onKeyDown(KeyEvent.KEYCODE_BACK, back) && screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Result result = action("EmiAction", user, "username", USER, "password", PASSWORD, "EmiAmount", "12000", "CardFirstSixDigit", "476173");
		assertApprovedCardSale(result, "emi sale", "12000.00");
	}

	@Test
	public void lastTransactionShowsTheSaleJustMade() throws Exception {
		action("CardSaleAction", "username", USER, "password", PASSWORD, "Amount", "42");
		// A one-element array lets the lambda keep the amount view for the assertion after run
		// returns.
		TextView[] amount = new TextView[1];
		User user = screen -> {
			// Waits until the status text is filled, meaning the gateway's answer has arrived.
			if (!(screen instanceof MSLastTransactionActivity) || ((TextView) screen.findViewById(R.id.lasttxstatus_TXT_status)).length() == 0) return false;
			amount[0] = screen.findViewById(R.id.lasttxstatus_TXT_totalamount);
			return tap(screen, R.id.lasttxstatus_BTN_done);
		};
		Result result = action("LastTrx", user, "username", USER, "password", PASSWORD);
		assertOk(result);
		assertTrue(result.data.getBooleanExtra("status", false));
		assertTrue(amount[0].getText().toString().endsWith("42.00"));
	}

	@Test
	public void cashSaleIsSignedAndReturnsItsVoucher() throws Exception {
		// No isSignatureRequired flag here; the cash screen asks for a signature anyway and the
		// signer signs it.
		Result result = action("CashSaleAction", signer, "username", USER, "password", PASSWORD, "Amount", "650", "Reciept", "R-17");
		assertOk(result);
		assertTrue(result.data.getBooleanExtra("signatureUpdateStatus", false));
		// The amount is given unformatted, so the expected value ends in " 650", with no decimals.
		assertTrue(result.get("mAmt").endsWith(" 650"));
		assertEquals("MID000123456789", result.get("mMID"));
	}

	@Test
	public void chequeSaleCarriesTheChequeAndIsSigned() throws Exception {
		Result result = action("BankSaleAction", signer, "username", USER, "password", PASSWORD, "Amount", "900", "Cheque", "004512",
				"FormatedDate", "2026-12-17");
		assertOk(result);
		assertTrue(result.data.getBooleanExtra("signatureUpdateStatus", false));
		assertTrue(result.get("mAmt").endsWith(" 900"));
		assertEquals("TID00001", result.get("mTID"));
	}

	@Test
	public void voidSaleFindsTodaysSaleAndVoidsIt() throws Exception {
		action("CardSaleAction", "username", USER, "password", PASSWORD, "Amount", "321");
		User user = screen -> screen instanceof MSVoidSaleTxtDetailsActivity && tap(screen, R.id.voidsaletxtdetails_BTN_next);
		// The amount and last four digits match the card sale made above, so the void can find it.
		Result result = action("VoidSaleAction", user, "username", USER, "password", PASSWORD, "Amount", "321.00", "Last4digits", "0010");
		assertOk(result);
		assertTrue(result.data.getBooleanExtra("status", false));
		assertEquals("321.00", result.get("trxAmnt"));
		assertTrue(result.get("rrNo").matches("0000\\d{8}"));
	}

	@Test
	public void changePasswordReturnsANewSessionAndTheNewPasswordLogsIn() throws Exception {
		Result result = action("ChangePassword", "username", "9123456780", "password", "phlebo#987", "orignalPassword", "phlebo#987",
				"newPassword", "phlebo#123");
		assertOk(result);
		assertTrue(result.data.getBooleanExtra("status", false));
		// The new session token is expected to be 16 characters long.
		assertEquals(16, result.get("sessionTokeniser").length());
		while (System.currentTimeMillis() - ApplicationData.mProcessedEndTime <= 2000) Thread.sleep(50); // the SDK's gap between two requests
		Result login = action("LoginAction", "username", "9123456780", "password", "phlebo#123");
		assertOk(login);
		assertEquals(16, login.get("Session_Tokeniser").length());
	}

	@Test
	public void loginReturnsTheSession() throws Exception {
		Result result = action("LoginAction", "username", USER, "password", PASSWORD);
		assertOk(result);
		assertEquals(16, result.get("Session_Tokeniser").length());
		// The returned session and reference id must match what AppPrefrences stored.
		assertEquals(AppPrefrences.getSessionToken(), result.get("Session_Tokeniser"));
		assertEquals(AppPrefrences.getReferenceId(), result.get("Reference_Id"));
	}

	@Test
	public void anAppThatLinksTheSdkSendsTheActionAsTheType() throws Exception {
		// The linking-app handler takes the action as the intent's MIME type rather than as its
		// action.
		Intent intent = new Intent(app, MSAARHandlerActivity.class).setType("mswipe.wisepad.sdk.CardSaleAction")
				.putExtra("username", USER).putExtra("password", PASSWORD).putExtra("Amount", "80");
		Result result = run(intent, null);
		assertApprovedCardSale(result, "card sale", "80.00");
	}

	@Test
	public void loginOnItsScreenSignsInWithTheCredentialsGiven() throws Exception {
		User user = screen -> {
			if (!(screen instanceof MSLoginActivity)) return false;
			shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.login_TXT_merchantpassword)); // the window's focus, kept by the host
			return tap(screen, R.id.login_BTN_signin);
		};
		Result result = action("LoginActionUI", user, "username", "9988776655", "password", "ph@123");
		assertOk(result);
		assertEquals(16, result.get("Session_Tokeniser").length());
		assertEquals("9988776655", AppPrefrences.getUserId());
	}

	@Test
	public void logOutForgetsTheSession() throws Exception {
		action("LoginAction", "username", USER, "password", PASSWORD);
		Result result = action("LogOut");
		assertOk(result);
		// Logging out leaves empty strings, not null, in the stored preferences.
		assertEquals("", AppPrefrences.getSessionToken());
		assertEquals("", AppPrefrences.getUserId());
	}

	@Test
	public void refusesAnAmountThatIsNoNumber() throws Exception {
		String minimum = String.format(app.getString(R.string.creitsaleamountfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed),
				ApplicationData.mCurrency);
		// Sends a reference id and session token instead of credentials. "Rs 500" is not a number,
		// and the answer is the minimum-amount message.
		Result result = action("CashAtPosAction", "refrenceId", "REF1", "sessionTokeniser", "TOKEN1", "cashAmount", "Rs 500");
		assertEquals(Activity.RESULT_CANCELED, result.code);
		assertEquals(minimum, result.get("errMsg"));
		Intent linked = new Intent(app, MSAARHandlerActivity.class).setType("mswipe.wisepad.sdk.CardSaleAction")
				.putExtra("refrenceId", "REF1").putExtra("sessionTokeniser", "TOKEN1").putExtra("Amount", "Rs 500");
		// The same amount through the linking-app handler gives the same refusal.
		result = run(linked, null);
		assertEquals(Activity.RESULT_CANCELED, result.code);
		assertEquals(minimum, result.get("errMsg"));
	}

	@Test
	public void refusesAShortUserIdAShortPasswordAndAnAmountBelowOne() throws Exception {
		Result shortUser = action("CardSaleAction", "username", "98765", "password", PASSWORD, "Amount", "100");
		assertEquals(Activity.RESULT_CANCELED, shortUser.code);
		assertEquals(app.getString(R.string.apkhandler_activity_minimum_length_userid_should_be_10_characters), shortUser.get("errMsg"));
		Result shortPassword = action("CardSaleAction", "username", USER, "password", "ab12", "Amount", "100");
		assertEquals(app.getString(R.string.apkhandler_activity_minimum_length_password_should_be_6_characters), shortPassword.get("errMsg"));
		Result belowOne = action("CardSaleAction", "refrenceId", "REF1", "sessionTokeniser", "TOKEN1", "Amount", "0.50");
		assertEquals(Activity.RESULT_CANCELED, belowOne.code);
		// The default is true, so this passes only if the extra is present and false.
		assertFalse(belowOne.data.getBooleanExtra("status", true));
		assertEquals(String.format(app.getString(R.string.creitsaleamountfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed),
				ApplicationData.mCurrency), belowOne.get("errMsg"));
	}
}
