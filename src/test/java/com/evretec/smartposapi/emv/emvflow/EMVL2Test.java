/*
 * Runs complete EMVL2 transactions in-process against the chip card EmvCard.INSERTED. setUp
 * re-inserts the card, clears its log, initialises the kernel with target/emv and reloads two
 * AIDs. App answers the kernel's callbacks as an application would and keeps any other callback's
 * bundle in result. run starts a transaction and waits for that bundle, then parses its
 * first-result TLV into a map; twiceAuthorization then completes it with the host's answer.
 */
package com.evretec.smartposapi.emv.emvflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.evretec.smartposapi.emv.emvl2.EMVL2Callback;
import com.evretec.smartposapi.emv.emvl2.ICCardLog;
import com.evretec.smartposapi.emv.emvl2.PBOCData;
import com.evretec.utils.TlvUtil;
import com.welbera.smartposapi.emv2.TwiceAuthorResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import coprocessor.EmvCard;

/** EMVL2 through EmvL2, the kernel stand-in (libemv) and the card in the co-processor stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EMVL2Test {
	static final String DEBIT = "A000000333010101", CREDIT = "A000000333010102";
	private final EMVL2 emv = EMVL2.getInstance();
	/**
	 * Thread-safe list because callbacks append to it while the test thread reads it later.
	 */
	private final List<Integer> steps = new CopyOnWriteArrayList<>();
	private volatile Bundle result;
	private List<String> aids;
	private String names;
	private EmvCard card;

	@Before
	public void setUp() throws Exception {
		card = EmvCard.INSERTED;
		card.present = true;
		card.log.clear();
		assertEquals(0, emv.init(RuntimeEnvironment.getApplication(), "target/emv"));
		// Op 1 empties the AID list, op 2 adds one AID from TLV hex, and op 3 deletes one by AID.
		assertTrue(emv.operateAID((byte) 1, null));
		assertTrue(emv.operateAID((byte) 2, aidParam(DEBIT)));
		assertTrue(emv.operateAID((byte) 2, aidParam(CREDIT)));
	}

	static String aidParam(String aid) {
		// TLV hex: 9F06 08 carries the 8-byte AID, 9F09 the application version 0030, and 9F1B 04
		// a zero floor limit.
		return "9F0608" + aid + "DF0101009F09020030DF1105D84004F800DF1205D84004F800DF13050010000000"
				+ "9F1B0400000000DF150400000000DF14039F37049F1D086C00000000000000";
	}

	/** Answers the kernel's requests as an app does; PIN state 1 enters one, 3 cancels. */
	private class App implements EMVL2Callback {
		byte pinState = 1;

		public void callback(int code, Bundle bundle) {
			steps.add(code);
			try {
				switch (code) {
				case EMVL2.CALLBACKRESULT_CODE_CHOOSE_AID:
					aids = bundle.getStringArrayList(EMVL2.KEY_CHOOSE_APP_AID);
					names = bundle.getString(EMVL2.KEY_CHOOSE_APP);
					emv.chooseAid((byte) 1, 1);
					break;
				case EMVL2.CALLBACKRESULT_CODE_CARDNO_CHECK:
					assertEquals(EmvCard.PAN, bundle.getString(EMVL2.KEY_CARDNO_CHECK));
					emv.cardNoCheck((byte) 1);
					break;
				case EMVL2.CALLBACKRESULT_CODE_RISK_MANAGE:
					emv.riskManage((byte) 0, 0);
					break;
				case EMVL2.CALLBACKRESULT_CODE_INPUT_PIN:
					assertEquals(EMVL2.PINTYPE_CODE_ONLINE, bundle.getString(EMVL2.KEY_PIN_TYPE));
					// The PIN block 0123456789ABCDEF is expected back in DF36 of the first result.
					emv.inputPin((byte) 1, (byte) 1, (byte) 9, null, "0123456789ABCDEF", pinState);
					break;
				default:
					// Any other code, whether the final result or a log result, is kept for
					// awaitResult.
					result = bundle;
				}
			} catch (Exception e) {
				// Checked exceptions from the emv calls are rethrown unchecked because callback
				// declares none.
				throw new RuntimeException(e);
			}
		}
	}

	private Map<String, String> run(App app) throws Exception {
		return run(app, 0);
	}

	private Map<String, String> run(App app, long otherAmount) throws Exception {
		PBOCData data = new PBOCData();
		// Amounts are in minor units: 1234 appears as 9F02 000000001234 and otherAmount 100 as
		// 9F03 000000000100. The date is YYMMDD and the time HHMMSS.
		data.setAmount(1234);
		data.setOtherAmount(otherAmount);
		data.setInputType(2);
		data.setTransType((byte) 0x00);
		data.setTradeDate("261217");
		data.setTradeTime("101500");
		emv.beginExecuteProcess(data, app);
		awaitResult();
		return TlvUtil.tlvToMap(result.getString(EMVL2.KEY_FIRST_RESULT));
	}

	private void awaitResult() throws InterruptedException {
		// Polls up to 500 times with 10 ms sleeps, idling the main looper so posted callbacks run.
		// It returns quietly on timeout, leaving result null, so the caller then fails.
		for (int i = 0; i < 500 && result == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void transactionGoesOnlineAndIsApprovedAtTheSecondAuthorisation() throws Exception {
		Map<String, String> first = run(new App(), 100);
		assertEquals("[1, 2, 5, 3, 0]", steps.toString());
		assertEquals("[" + DEBIT + ", " + CREDIT + "]", aids.toString());
		// Application labels are joined with a bar after each one, including the last.
		assertEquals("PBOC DEBIT|PBOC CREDIT|", names);
		assertEquals(EMVL2.RESULT_CODE_IC_ONLINE, first.get("DF75"));
		assertEquals("0123456789ABCDEF", first.get("DF36"));
		assertEquals("01", first.get("5F34"));
		// Issuer data: tag 91 length 0A with 10 bytes. The result's 8A must be 3030, the ASCII
		// form of the response code "00".
		TwiceAuthorResult second = emv.twiceAuthorization("00", "910A11223344556677883030");
		assertEquals(EMVL2.RESULT_CODE_ACCEPT, second.getStatus());
		Map<String, String> tlv = TlvUtil.tlvToMap(second.getTlv());
		assertEquals("3030", tlv.get("8A"));
		assertEquals("000000001234", tlv.get("9F02"));
		assertEquals("000000000100", tlv.get("9F03"));
		// An approved transaction adds one entry to the card's log, while declinedByTheHost checks
		// that a declined one adds none.
		assertEquals(1, card.log.size());
	}

	@Test
	public void declinedByTheHost() throws Exception {
		run(new App());
		assertEquals(EMVL2.RESULT_CODE_REFUSE, emv.twiceAuthorization("05", "").getStatus());
		assertEquals(0, card.log.size());
	}

	@Test
	public void refusals() throws Exception {
		App cancel = new App();
		cancel.pinState = 3;
		assertEquals(EMVL2.RESULT_CODE_CANCEL, run(cancel).get("DF75"));
		// result must be cleared between runs, or awaitResult would return at once with the
		// previous bundle.
		result = null;
		App removed = new App() {
			public void callback(int code, Bundle bundle) {
				// The card is removed during risk management, so the run ends with card-removed.
				if (code == EMVL2.CALLBACKRESULT_CODE_RISK_MANAGE) card.present = false;
				super.callback(code, bundle);
			}
		};
		assertEquals(EMVL2.RESULT_CODE_CARD_REMOVED, run(removed).get("DF75"));
		card.present = true;
		card.log.clear();
		result = null;
		// With the AID list emptied, the next run ends with a parameter error.
		assertTrue(emv.operateAID((byte) 1, null));
		assertEquals(EMVL2.RESULT_CODE_PARA_ERR, run(new App()).get("DF75"));
	}

	@Test
	public void aidsAndCapksAreAddedListedAndDeleted() throws Exception {
		assertEquals(2, emv.getAID().length);
		assertTrue(emv.getAID()[0].contains(DEBIT));
		assertTrue(emv.operateAID((byte) 3, DEBIT));
		assertEquals(1, emv.getAID().length);
		assertTrue(emv.operateRID((byte) 1, null));
		// CAPK TLV: 9F06 05 carries the RID A000000333, 9F22 01 the index 08, DF02 03 the key
		// bytes and DF04 01 the exponent 03.
		assertTrue(emv.operateRID((byte) 2, "9F0605A0000003339F220108DF0203C0FFEEDF040103"));
		assertEquals(1, emv.getRID().length);
		assertTrue(emv.getRID()[0].contains("C0FFEE"));
		// Deletion needs only the RID and index. Once the last key is gone, getRID returns null
		// rather than an empty array.
		assertTrue(emv.operateRID((byte) 3, "9F0605A0000003339F220108"));
		assertNull(emv.getRID());
	}

	@Test
	public void ecBalanceIsReadFromTheCard() {
		Map<String, String> balance = emv.getECBalance((byte) 0);
		assertEquals("000000010000", balance.get("9F79"));
		assertEquals("0156", balance.get("9F51"));
		assertNull(balance.get("DF79"));
	}

	@Test
	public void transactionLogIsReadFromTheCard() throws Exception {
		run(new App());
		// Approving with 00 writes the log entry that getTranLog reads back.
		emv.twiceAuthorization("00", "");
		result = null;
		// result and steps are reset so the log callback is awaited afresh.
		steps.clear();
		emv.getTranLog(0, (byte) 0, new App());
		awaitResult();
		assertEquals(EMVL2.RESULT_CODE_SUCCESS_CARDLOG, result.getString(EMVL2.KEY_RESP_TPYE));
		@SuppressWarnings("unchecked")
		List<ICCardLog> logs = (List<ICCardLog>) result.getSerializable(EMVL2.KEY_GET_CARDLOG);
		assertEquals(1, logs.size());
		// 1234 minor units reads back as 12.34, and the date as the 261217 given in run.
		assertEquals("12.34", logs.get(0).getTransAmount());
		assertEquals("261217", logs.get(0).getTransDate());
	}

	@Test
	public void loadLogIsReadFromTheCard() throws Exception {
		// No transaction runs first: the one load entry is already on the card when the test
		// starts.
		emv.getTransferenceLog((byte) 0, (byte) 0, new App());
		awaitResult();
		assertEquals(EMVL2.RESULT_CODE_SUCCESS_CARDLOG, result.getString(EMVL2.KEY_RESP_TPYE));
		@SuppressWarnings("unchecked")
		List<ICCardLog> logs = (List<ICCardLog>) result.getSerializable(EMVL2.KEY_GET_CARDLOG);
		assertEquals(1, logs.size());
		assertEquals("50.00", logs.get(0).getTransAmount());
		assertEquals(0x63, logs.get(0).getTransTypeInt());
		assertEquals("EC LOAD POINT", logs.get(0).getMerchantName());
	}
}
