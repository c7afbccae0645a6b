/*
 * Drives the launcher screen under Robolectric against a local PaymentGateway that is started once
 * for the class. Each test fills in the launcher's fields, presses one of its buttons, walks
 * through the screens that open, and checks the text the launcher shows as its result. Before each
 * test the phone and the SDK's shared controller are pointed at the gateway's port, the launcher
 * is built, and a default user id and password are typed in. The card the reader presents is set
 * in the bbdevice.card system property and removed after each test. press waits out the SDK's gap
 * since its last request before each click.
 */
package com.medlifeLabsPhlebo.app;

import static com.medlifeLabsPhlebo.app.AppHost.finish;
import static com.medlifeLabsPhlebo.app.AppHost.idleUntil;
import static com.medlifeLabsPhlebo.app.AppHost.open;
import static com.medlifeLabsPhlebo.app.AppHost.sign;
import static com.medlifeLabsPhlebo.app.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mivanor.sdk.network.MSWebSocketsClientFin;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPrefrences;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.privimex.mswipe.AppSharedPrefrences;

import gateway.PaymentGateway;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each app screen started from the launcher with what the user typed, run to its result with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	/**
	 * A chip card given to the reader as comma-separated fields; the PIN-bypass test swaps its
	 * last field for "bypass", and the void test finds the sale by its last four digits, 0010.
	 */
	static final String CHIP_CARD = "chip,4761739001010010,TEST/CARD VISA,3012,1234";
	static PaymentGateway gateway;
	/**
	 * Built fresh before each test; the screens it opens write their outcome back into its
	 * launcher_TXT_result view.
	 */
	LauncherActivity launcher;

	@BeforeClass
	public static void startGateway() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getPort wherever the
		// port is needed.
		gateway = PaymentGateway.start(0);
	}

	@AfterClass
	public static void stopGateway() throws Exception {
		// Stops the gateway only after the last test of the class has run.
		gateway.stop();
	}

	@Before
	public void openLauncher() {
		// The gateway's port goes to AppHost.phone before the controller is set up or the launcher
		// is built.
		AppHost.phone(gateway.getPort());
		// the SDK's controller and websocket outlive each test's application: the gateway goes into the new one's preferences
		MSWisepadController.getSharedMSWisepadController(RuntimeEnvironment.getApplication(), MSWisepadController.GATEWAY_ENVIRONMENT.LABS, MSWisepadController.NETWORK_SOURCE.SIM, null);
		// Clearing the preferences first means each test starts without data stored by an earlier
		// one; the LABS source is set again after that, so the setting is not lost with the
		// cleared data.
		AppPrefrences.clearData();
		MSWisepadController.setGatewaySource(MSWisepadController.GATEWAY_ENVIRONMENT.LABS);
		// The websocket client's context is a static field, so it is pointed at this test's
		// application.
		MSWebSocketsClientFin.mContext = RuntimeEnvironment.getApplication();
		// setup() takes the activity through create, start and resume, so its views exist before
		// the fields are typed into.
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Default credentials; tests that need another merchant or a bad entry type over them.
		type(launcher, R.id.launcher_EDT_userid, "9876543210");
		type(launcher, R.id.launcher_EDT_password, "test@1234");
	}

	@After
	public void takeCardOut() {
		// Removes the card so that a test which sets none, such as deviceInfo, does not see a card
		// left by an earlier test.
		System.clearProperty("bbdevice.card");
	}

	/**
	 * Clicks a launcher button and returns the screen it started, opened through AppHost.open.
	 * Before the click it waits until more than 2000 ms have passed since
	 * ApplicationData.mProcessedEndTime, so the new request does not land inside the SDK's gap
	 * after the previous one.
	 */
	Activity press(int button) throws Exception {
		// a person takes longer between two screens than the SDK's gap between two requests
		idleUntil(() -> System.currentTimeMillis() - ApplicationData.mProcessedEndTime > 2000);
		launcher.findViewById(button).performClick();
		return open(launcher);
	}

	/**
	 * The launcher's result text: a heading such as "card sale: ok" or "card sale: cancelled",
	 * followed by one field per line.
	 */
	String result() {
		return ((TextView) launcher.findViewById(R.id.launcher_TXT_result)).getText().toString();
	}

	/**
	 * Text of any TextView on a screen obtained from press or open.
	 */
	String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * A 250 chip sale ends approved; finish hands the sale screen's result back to the launcher,
	 * whose result then starts with the status and the auth code.
	 */
	@Test
	public void anApprovedCardSale() throws Exception {
		System.setProperty("bbdevice.card", CHIP_CARD);
		type(launcher, R.id.launcher_EDT_amount, "250");
		finish(launcher, press(R.id.launcher_BTN_cardsale));
		assertTrue(result(), result().startsWith("card sale: ok\nAuthCode: "));
		assertTrue(result(), result().contains("statusMessage: transaction approved"));
	}

	@Test
	public void aCardSaleOnAPhoneThatWritesDecimalsWithAComma() throws Exception {
		// The default locale is saved and restored in finally, so a failed assertion does not
		// leave GERMANY set for later tests; under GERMANY a two-decimal 250 formats as 250,00,
		// and the sale must still be approved.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			System.setProperty("bbdevice.card", CHIP_CARD);
			type(launcher, R.id.launcher_EDT_amount, "250");
			finish(launcher, press(R.id.launcher_BTN_cardsale));
			assertTrue(result(), result().contains("statusMessage: transaction approved"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aDeclinedCardSale() throws Exception {
		System.setProperty("bbdevice.card", CHIP_CARD);
		// An amount of 0 ends the sale cancelled, with status false, instead of approved.
		type(launcher, R.id.launcher_EDT_amount, "0");
		finish(launcher, press(R.id.launcher_BTN_cardsale));
		assertTrue(result(), result().startsWith("card sale: cancelled\nstatus: false\nstatusMessage: "));
	}

	@Test
	public void aChipCardWhosePinIsBypassedIsTakenOnlyForAMerchantThatAllowsIt() throws Exception {
		System.setProperty("bbdevice.card", "chip,4761739001010010,TEST/CARD VISA,3012,bypass");
		// The first sale runs as a second merchant, for whom the PIN-bypassed chip card is
		// approved; the same card is then tried as the default merchant.
		type(launcher, R.id.launcher_EDT_userid, "9988776655");
		type(launcher, R.id.launcher_EDT_password, "ph@123");
		type(launcher, R.id.launcher_EDT_amount, "200");
		finish(launcher, press(R.id.launcher_BTN_cardsale));
		assertTrue(result(), result().contains("statusMessage: transaction approved"));
		type(launcher, R.id.launcher_EDT_userid, "9876543210");
		type(launcher, R.id.launcher_EDT_password, "test@1234");
		// Switching the user id makes the sale screen ask for confirmation, so the dialog's
		// positive button is clicked before the sale goes on.
		Activity sale = press(R.id.launcher_BTN_cardsale);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the change of user
		finish(launcher, sale);
		assertTrue(result(), result().startsWith("card sale: cancelled\n"));
		// The cancel reason must be exactly the app's own string for a merchant that does not
		// allow PIN bypass.
		assertTrue(result(), result().contains("statusMessage: " + launcher.getString(R.string.creditsale_swiperview_pin_bypass_disabled)));
	}

	@Test
	public void cashAtPos() throws Exception {
		// Cash at POS uses a swiped card and reads its own amount field, not the card-sale one.
		System.setProperty("bbdevice.card", "swipe,5413330089010434,MASTER/TEST,3012");
		type(launcher, R.id.launcher_EDT_cashamount, "500");
		Activity sale = press(R.id.launcher_BTN_cashatpos);
		// The sale screen is checked before it is finished: its heading, and the amount shown with
		// two decimals, so that "500" appears as "500.00".
		assertEquals("cash at pos", text(sale, R.id.topbar_LBL_heading));
		assertEquals("500.00", text(sale, R.id.creditsale_totalamountview_LBL_totalamount));
		finish(launcher, sale);
		assertTrue(result(), result().startsWith("cash at pos: ok\nAuthCode: "));
	}

	@Test
	public void aCardSaleWithItsSignatureUploaded() throws Exception {
		System.setProperty("bbdevice.card", CHIP_CARD);
		// With the signature box ticked, the sale screen starts a signature screen for a result
		// after the card is read; the test waits for that start and then opens it.
		type(launcher, R.id.launcher_EDT_amount, "120.50");
		((CheckBox) launcher.findViewById(R.id.launcher_CHK_signature)).setChecked(true);
		Activity sale = press(R.id.launcher_BTN_cardsale);
		idleUntil(() -> shadowOf(sale).peekNextStartedActivityForResult() != null);
		Activity signature = open(sale);
		signature.findViewById(R.id.creditsale_BTN_submitsignature).performClick();
		// Waits until the newest dialog is no longer the upload's progress dialog, then clicks the
		// positive button of the dialog that replaced it.
		idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Results are handed back innermost first: the signature to the sale, then the sale to the
		// launcher.
		finish(sale, signature);
		finish(launcher, sale);
		assertTrue(result(), result().contains("signatureUploadStatus: true"));
		assertTrue(result(), result().contains("statusMessage: transaction approved"));
	}

	@Test
	public void aPrintedReceipt() throws Exception {
		// no PIN: the customer signs the receipt, and it prints with the signature
		System.setProperty("bbdevice.card", "swipe,5413330089010434,MASTER/TEST,3012");
		// Both signature and print are ticked; the receipt view is signed before the print action
		// is clicked.
		type(launcher, R.id.launcher_EDT_amount, "86.40");
		((CheckBox) launcher.findViewById(R.id.launcher_CHK_signature)).setChecked(true);
		((CheckBox) launcher.findViewById(R.id.launcher_CHK_print)).setChecked(true);
		Activity sale = press(R.id.launcher_BTN_cardsale);
		idleUntil(() -> shadowOf(sale).peekNextStartedActivityForResult() != null);
		Activity signature = open(sale);
		sign(signature.findViewById(R.id.cardsalereceiptview_CSRV_receipt));
		signature.findViewById(R.id.creditsale_REL_print_action).performClick();
		// The printer output is read from this file in the app's files directory once it exists;
		// ISO-8859-1 maps each byte to one character, so amount and digits can be searched as
		// text.
		File paper = new File(RuntimeEnvironment.getApplication().getFilesDir(), "simplyprint-paper.bin");
		idleUntil(paper::exists);
		String printed = new String(Files.readAllBytes(paper.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(printed, printed.contains("86.40"));
		// 0434 is the last four digits of the swiped card.
		assertTrue(printed, printed.contains("0434"));
	}

	@Test
	public void aCardSaleVoided() throws Exception {
		System.setProperty("bbdevice.card", "chip,4761739001010010,TEST/CARD VISA,3012,1234");
		// A 640 sale is made first, so there is a sale to void, which is then looked up by the
		// last four digits 0010.
		type(launcher, R.id.launcher_EDT_amount, "640");
		finish(launcher, press(R.id.launcher_BTN_cardsale));
		type(launcher, R.id.launcher_EDT_last4digits, "0010");
		Activity voidSale = press(R.id.launcher_BTN_void);
		// The void screen opens a handler screen, which starts the lookup screen for a result;
		// finishing the lookup hands the found sale back to the handler.
		Activity handler = open(voidSale);
		idleUntil(() -> shadowOf(handler).peekNextStartedActivityForResult() != null);
		finish(handler, open(handler)); // the sale looked up
		Activity details = open(handler);
		// The details screen shows the sale that was found, with the amount at two decimals.
		assertEquals("640.00", text(details, R.id.voidsaletxtdetails_LBL_AmtRs));
		// The same 2 s wait as in press, because this click sends a request without going through
		// press.
		idleUntil(() -> System.currentTimeMillis() - ApplicationData.mProcessedEndTime > 2000);
		details.findViewById(R.id.voidsaletxtdetails_BTN_next).performClick();
		finish(handler, details);
		finish(voidSale, handler);
		finish(launcher, voidSale);
		assertTrue(result(), result().startsWith("void: ok"));
		// After the void, the last transaction's status reads "voided" instead of "approved".
		Activity last = press(R.id.launcher_BTN_lasttransaction);
		idleUntil(() -> text(last, R.id.lasttxstatus_TXT_status).length() > 0);
		assertEquals("voided", text(last, R.id.lasttxstatus_TXT_status));
	}

	@Test
	public void deviceInfo() throws Exception {
		Activity info = press(R.id.launcher_BTN_deviceinfo);
		// The enabled next button is taken as the sign that the battery level and firmware fields
		// have been filled in.
		idleUntil(() -> info.findViewById(R.id.device_info_BTN_next).isEnabled());
		assertTrue(text(info, R.id.deviceinfo_TXT_battery_level).endsWith("%"));
		assertTrue(text(info, R.id.deviceinfo_TXT_firmware).length() > 0);
		info.findViewById(R.id.device_info_BTN_next).performClick();
		finish(launcher, info);
		assertEquals("device info: ok", result());
	}

	@Test
	public void theLastTransaction() throws Exception {
		System.setProperty("bbdevice.card", CHIP_CARD);
		type(launcher, R.id.launcher_EDT_amount, "75");
		finish(launcher, press(R.id.launcher_BTN_cardsale));
		Activity last = press(R.id.launcher_BTN_lasttransaction);
		idleUntil(() -> text(last, R.id.lasttxstatus_TXT_status).length() > 0);
		assertEquals("approved", text(last, R.id.lasttxstatus_TXT_status));
		// The amount is shown in lower case with the currency and two decimals, so 75 becomes "inr
		// 75.00".
		assertEquals("inr 75.00", text(last, R.id.lasttxstatus_TXT_totalamount));
		last.findViewById(R.id.lasttxstatus_BTN_done).performClick();
		finish(launcher, last);
		assertTrue(result(), result().startsWith("last transaction: ok"));
	}

	@Test
	public void refusesAnEmptyUserIdAndAShortPassword() throws Exception {
		// An empty user id cancels the card sale with the same message as a wrong password.
		type(launcher, R.id.launcher_EDT_userid, "");
		finish(launcher, press(R.id.launcher_BTN_cardsale));
		assertEquals("card sale: cancelled\nstatus: false\nstatusMessage: invalid username or password", result());
		// with a session stored, the screens check the user's entries before reusing it
		AppSharedPrefrences.getAppSharedPrefrencesInstace().setReferenceId("9876543210");
		// With a reference id and a session token stored, a five-character password is still
		// refused, one short of the six-character minimum.
		AppSharedPrefrences.getAppSharedPrefrencesInstace().setSessionToken("a session");
		type(launcher, R.id.launcher_EDT_userid, "9876543210");
		type(launcher, R.id.launcher_EDT_password, "12345");
		finish(launcher, press(R.id.launcher_BTN_lasttransaction));
		assertEquals("last transaction: cancelled\nstatus: false\nstatusMessage: minimum length password should be 6 characters", result());
	}
}
