package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.mivanor.sdk.network.MSWebSocketsClientFin;
import com.mivanor.wisepad.sdk.data.ApplicationData;
import com.mivanor.wisepad.sdk.data.ChangePasswordResponseData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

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
	static final String USER = "9876543210", PASSWORD = "test@1234";
	static PaymentGateway gateway;

	MSWisepadController controller;
	Context context;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = PaymentGateway.start(0);
	}

	@AfterClass
	public static void stopGateway() throws Exception {
		gateway.stop();
	}

	@Before
	public void setUp() {
		Application application = RuntimeEnvironment.getApplication();
		context = application;
		shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		ApplicationData.mLabsGatewayPort = gateway.getPort();
		controller = MSWisepadController.getSharedMSWisepadController(context, MSWisepadController.GATEWAY_ENVIRONMENT.LABS, MSWisepadController.NETWORK_SOURCE.SIM, null);
		MSWisepadController.setGatewaySource(MSWisepadController.GATEWAY_ENVIRONMENT.LABS);
		MSWebSocketsClientFin.mContext = context;
	}

	/** Runs one job and waits for its one answer on the main thread. */
	static <T extends MSDataStore> T answer(Consumer<MSWisepadControllerResponseListener> job) throws Exception {
		final MSDataStore[] result = new MSDataStore[1];
		ApplicationData.mIsProcessStarted = false;
		ApplicationData.mProcessedEndTime = 0;
		job.accept(data -> result[0] = data);
		for (long end = System.currentTimeMillis() + 20000; result[0] == null && System.currentTimeMillis() < end; Thread.sleep(5))
			shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("no answer", result[0]);
		return (T) result[0];
	}

	String login() throws Exception {
		LoginResponseData login = answer(l -> controller.authenticateMerchant(USER, PASSWORD, l));
		assertTrue(login.getResponseFailureReason(), login.getResponseStatus());
		return login.getSessionTokeniser();
	}

	@Test
	public void logsInWithTheMerchantsDetails() throws Exception {
		LoginResponseData login = answer(l -> controller.authenticateMerchant(USER, PASSWORD, l));
		assertTrue(login.getResponseFailureReason(), login.getResponseStatus());
		assertEquals("MID000123456789", login.getMID());
		assertEquals("TID00001", login.getTID());
		assertEquals(16, login.getSessionTokeniser().length());
	}

	@Test
	public void refusesAWrongPasswordAnUnknownUserAndAShortPassword() throws Exception {
		LoginResponseData wrong = answer(l -> controller.authenticateMerchant(USER, "wrong#pass", l));
		assertFalse(wrong.getResponseStatus());
		assertEquals("invalid user id or password.", wrong.getResponseFailureReason());
		LoginResponseData unknown = answer(l -> controller.authenticateMerchant("9000000001", PASSWORD, l));
		assertFalse(unknown.getResponseStatus());
		LoginResponseData shortPassword = answer(l -> controller.authenticateMerchant(USER, "abc", l));
		assertFalse(shortPassword.getResponseStatus());
		assertEquals(104, shortPassword.getErrorNo());
	}

	@Test
	public void changesThePasswordAndHandsBackANewSession() throws Exception {
		login();
		ChangePasswordResponseData changed = answer(l -> controller.changePassword(USER, PASSWORD, "new@5678", "new@5678", l));
		assertTrue(changed.getResponseFailureReason(), changed.getResponseStatus());
		assertEquals(16, changed.getSessionTokeniser().length());
		LoginResponseData login = answer(l -> controller.authenticateMerchant(USER, "new@5678", l));
		assertTrue(login.getResponseStatus());
		answer(l -> controller.changePassword(USER, "new@5678", PASSWORD, PASSWORD, l));
	}
}
