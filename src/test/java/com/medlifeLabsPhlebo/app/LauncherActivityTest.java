package com.medlifeLabsPhlebo.app;

import static com.medlifeLabsPhlebo.app.AppHost.open;
import static com.medlifeLabsPhlebo.app.AppHost.run;
import static com.medlifeLabsPhlebo.app.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import gateway.PaymentGateway;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each app screen started from the launcher with what the user typed, run to its result with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	static PaymentGateway gateway;
	LauncherActivity launcher;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = PaymentGateway.start(0);
	}

	@AfterClass
	public static void stopGateway() throws Exception {
		gateway.stop();
	}

	@Before
	public void openLauncher() {
		AppHost.phone(gateway.getPort());
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		type(launcher, R.id.launcher_EDT_userid, "9876543210");
		type(launcher, R.id.launcher_EDT_password, "test@1234");
	}

	@After
	public void takeCardOut() {
		System.clearProperty("bbdevice.card");
	}

	String press(int button) throws Exception {
		launcher.findViewById(button).performClick();
		assertTrue(run(launcher, open(launcher)));
		return ((TextView) launcher.findViewById(R.id.launcher_TXT_result)).getText().toString();
	}

	@Test
	public void anApprovedCardSale() throws Exception {
		System.setProperty("bbdevice.card", "chip,4761739001010010,TEST/CARD VISA,2512,1234");
		type(launcher, R.id.launcher_EDT_amount, "250");
		String result = press(R.id.launcher_BTN_cardsale);
		assertTrue(result, result.startsWith("card sale: ok\nAuthCode: "));
		assertTrue(result, result.contains("statusMessage: transaction approved"));
	}
}
