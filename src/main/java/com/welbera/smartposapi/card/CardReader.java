/*
 * Singleton that arms the contactless, magnetic and contact IC readers selected by a bit mask,
 * then polls each enabled reader through CmdMagcard every 100 ms on a background thread.
 * Per-reader open flags, timeouts and start times are shared between searchCard, stopSearch and
 * that thread. A card on any reader closes the magnetic reader, clears every flag through
 * endSearch and reports to that reader's callback. A timeout or failure disables only its own
 * reader, so the others keep polling. Callbacks should be set before searchCard, since results
 * arrive only through them.
 */
package com.welbera.smartposapi.card;

import com.evretec.command.magcard.CmdMagcard;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.RFSearchResult;

/**
 * Single instance that polls the magnetic, contact IC and contactless readers on one background
 * thread; search callbacks run on that thread, except a failure to open the magnetic reader,
 * which is reported on the calling thread.
 */
public class CardReader {

	/**
	 * 成功
	 */
	public static final int SUCCESS = 0;
	/**
	 * 超时
	 */
	public static final int OVERTIME = 1;
	/**
	 * 失败
	 */
	public static final int FAIL = -1;
	/**
	 * 接触式IC卡
	 */
	public static final int IC_CARD = 2;
	/**
	 * 磁条卡和接触式IC卡
	 */
	public static final int MAGNETIC_AND_IC_CARD = 3;
	/**
	 * 非接触式
	 */
	public static final int NON_CONTACT_CARD = 4;
	/**
	 * 非接与磁条卡
	 */
	public static final int NON_CONTACT_AND_MAGNETIC_CARD = 5;
	/**
	 * 非接与接触式IC卡
	 */
	public static final int NON_CONTACT_AND_IC_CARD = 6;
	/**
	 * 磁与非接和接触
	 */
	public static final int NON_CONTACT_AND_MAGNETIC_AND_IC_CARD = 7;

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static CardReader self;

	/**
	 * Polled by the search thread; cleared on timeout, failure, stopSearch or endSearch.
	 */
	private boolean magcOpen = false;

	private boolean icOpen = false;

	private boolean rfOpen = false;

	/**
	 * Keeps the poll loop running; set just before a new thread starts.
	 */
	private boolean isStartSearch = false;

	/**
	 * Timeouts are held in milliseconds and compared with the time elapsed since the matching
	 * start time.
	 */
	private long magTimeout = 0;

	private long icTimeout = 0;

	private long rfTimeout = 0;

	private long magStartTime = 0;

	private long icStartTime = 0;

	private long rfStartTime = 0;

	/**
	 * Non-null while a poll thread runs, so a repeat searchCard call re-arms readers on that
	 * thread instead of starting another one.
	 */
	private SearchCardThread searchCardThread = null;
	
	/**
	 * Counted in seconds by the int overload, which multiplies it by 1000, and in milliseconds by
	 * the long overload.
	 */
	private final long MAX_TIMEOUT = 9999999;

	private MagCardSearchCallback magCardSearchCallback = null;

	private IcCardSearchCallback icCardSearchCallback = null;

	private RfSearchCallback rfSearchCallback = null;
	/**
	 * Holds 1, the same value as the magnetic bit in cardTypeBit.
	 */
	public final int MAGNETIC_CARD = 1;

	/**
	 * True only during the thread's first pass, letting the magnetic and IC branches retry
	 * contactless before their own reader.
	 */
	private boolean firstSearch = false;

	private CardReader() {
	}

	/**
	 * Clearing every flag ends the poll loop, and nulling the thread lets the next searchCard
	 * start a fresh one.
	 */
	private void endSearch() {
		icOpen = false;
		rfOpen = false;
		magcOpen = false;
		isStartSearch = false;
		searchCardThread = null;
	}

	public static CardReader getInstance() {
		if (self == null)
			self = new CardReader();
		return self;
	}

	/**
	 * Returns true only when a card ends the whole search; a timeout, failure or no card yet
	 * returns false, leaving other readers active.
	 */
	private boolean searchInsertCard(long currentTime) {
		// With icTimeout 30000 and a start at time t, a poll at t+30001 reports OVERTIME and
		// disables only IC.
		if (currentTime - icStartTime > icTimeout) {
			icOpen = false;
			if (icCardSearchCallback != null)
				icCardSearchCallback.onSearchResult(OVERTIME);
			return false;
		} else {
			try {
				int status = CmdMagcard.getInstance().getInsertCardStatus();

				if (status == 2) {
					CmdMagcard.getInstance().colsedMagCardReader();
					endSearch();
					if (icCardSearchCallback != null)
						icCardSearchCallback.onSearchResult(SUCCESS);
					return true;
				} else if (status == 4) {
					CmdMagcard.getInstance().colsedMagCardReader();
					endSearch();
					if (icCardSearchCallback != null)
						icCardSearchCallback.onSearchResult(2);
					return true;
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Only the IC reader is disabled; other enabled readers keep polling.
				icOpen = false;
				if (icCardSearchCallback != null)
					icCardSearchCallback.onSearchResult(FAIL);
			}
		}
		return false;
	}

	private boolean searchMagCard(long currentTime) {
		if (currentTime - magStartTime > magTimeout) {
			try {
				// The magnetic reader is closed even on timeout; a close error is only logged.
				CmdMagcard.getInstance().colsedMagCardReader();
			} catch (Exception e) {
				e.printStackTrace();
			}
			magcOpen = false;
			if (magCardSearchCallback != null)
				magCardSearchCallback.onSearchResult(OVERTIME);
			return false;
		} else {
			try {
				int status = CmdMagcard.getInstance().getSwipingCardStatus();
				// 0: 刷卡正常, 18: 磁道数据错误，均结束刷卡
				if (status == 0 || status == 18) {
					CmdMagcard.getInstance().colsedMagCardReader();
					endSearch();
					if (magCardSearchCallback != null)
						magCardSearchCallback.onSearchResult(status);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();

				magcOpen = false;
				if (magCardSearchCallback != null)
					magCardSearchCallback.onSearchResult(FAIL);
				return false;
			}
		}
		return false;
	}

	/**
	 * A non-null SDK result means a card is present; on timeout or failure the callback gets type
	 * 0 and null SNR and ATQA.
	 */
	private boolean searchRFCard(long currentTime) {
		if (currentTime - rfStartTime > rfTimeout) {
			rfOpen = false;
			if (rfSearchCallback != null)
				rfSearchCallback.onSearchResult(OVERTIME, (byte) 0, null, null);
			return false;
		} else {
			try {
				RFSearchResult r = CmdMagcard.getInstance().getRFCardStatus();
				if (r != null) {
					CmdMagcard.getInstance().colsedMagCardReader();
					byte cardType = r.getCaryType();
					endSearch();
					if (rfSearchCallback != null)
						rfSearchCallback.onSearchResult(SUCCESS, cardType, r.getSNR(), r.getATQA());
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				rfOpen = false;
				if (rfSearchCallback != null)
					rfSearchCallback.onSearchResult(FAIL, (byte) 0, null, null);
				return false;
			}
		}
		return false;
	}

	/**
	 * Only asks the SDK to stop; flags and the poll thread are untouched, so polling continues.
	 */
	public void closeCardReader() {
		try {
			CmdMagcard.getInstance().stopSearch();
		} catch (SDKException e) {
			e.printStackTrace();
		}
	}

	public boolean isMagOpen() {
		return magcOpen;
	}

	/**
	 * 查询磁条卡，IC卡和非接卡.
	 * 
	 * @param cardTypeBit
	 *            接收的消息类型标志 bit0-磁条卡， bit1-IC卡， bit2-射频卡
	 * @param timeout
	 *            每个读卡的超时时间，单位秒，为0时使用最大超时时间
	 */
	public synchronized void searchCard(int cardTypeBit, int timeout) {
		// Each selected reader gets its own start time; for example, cardTypeBit 0x05 with timeout
		// 30 arms contactless and magnetic for 30000 ms each and leaves IC as it was.
		if ((cardTypeBit & 0x04) == 0x04) {
			rfOpen = true;
			if (timeout == 0)
				rfTimeout = MAX_TIMEOUT;
			else
				rfTimeout = timeout;
			// Seconds to milliseconds; a timeout of 0 becomes MAX_TIMEOUT times 1000.
			rfTimeout *= 1000;
			rfStartTime = System.currentTimeMillis();
		}
		if ((cardTypeBit & 0x01) == 0x01) {
			try {
				// If opening fails, FAIL is reported on the calling thread and magcOpen is not
				// set, but the timeout is still recorded.
				CmdMagcard.getInstance().openMagCardReader();
				magcOpen = true;
			} catch (SDKException e) {	
				e.printStackTrace();
				if (magCardSearchCallback != null)
					magCardSearchCallback.onSearchResult(FAIL);
			}
			if (timeout == 0)
				magTimeout = MAX_TIMEOUT;
			else
				magTimeout = timeout;
			magTimeout *= 1000;
			magStartTime = System.currentTimeMillis();
		}
		if ((cardTypeBit & 0x02) == 0x02) {
			icOpen = true;
			if (timeout == 0)
				icTimeout = MAX_TIMEOUT;
			else
				icTimeout = timeout;
			icTimeout *= 1000;
			icStartTime = System.currentTimeMillis();
		}
		// A call made while polling only re-arms readers and restarts their timeouts.
		if (searchCardThread == null) {
			isStartSearch = true;
			searchCardThread = new SearchCardThread();
			searchCardThread.start();
		}
	}

	/**
	 * 查询磁条卡，IC卡和非接卡.
	 * 
	 * @param cardTypeBit
	 *            接收的消息类型标志 bit0-磁条卡， bit1-IC卡， bit2-射频卡
	 * @param secondTimeout
	 *            每个读卡的超时时间，单位毫秒，为0时使用最大超时时间
	 */
	public synchronized void searchCard(int cardTypeBit, long secondTimeout) {
		// The timeout is used directly as milliseconds with no multiplication; 5000 gives 5
		// seconds, and 0 gives MAX_TIMEOUT milliseconds.
		if ((cardTypeBit & 0x04) == 0x04) {
			rfOpen = true;
			if (secondTimeout == 0)
				rfTimeout = MAX_TIMEOUT;
			else
				rfTimeout = secondTimeout;
			rfStartTime = System.currentTimeMillis();
		}
		if ((cardTypeBit & 0x01) == 0x01) {
			try {
				CmdMagcard.getInstance().openMagCardReader();
				magcOpen = true;
			} catch (SDKException e) {
				e.printStackTrace();
				if (magCardSearchCallback != null)
					magCardSearchCallback.onSearchResult(FAIL);
			}
			if (secondTimeout == 0)
				magTimeout = MAX_TIMEOUT;
			else
				magTimeout = secondTimeout;
			magStartTime = System.currentTimeMillis();
		}
		if ((cardTypeBit & 0x02) == 0x02) {
			icOpen = true;
			if (secondTimeout == 0)
				icTimeout = MAX_TIMEOUT;
			else
				icTimeout = secondTimeout;
			icStartTime = System.currentTimeMillis();
		}
		if (searchCardThread == null) {
			isStartSearch = true;
			searchCardThread = new SearchCardThread();
			searchCardThread.start();
		}
	}

	/**
	 * Read by the poll thread when a result occurs; while null, that reader's results are dropped.
	 */
	public void setIcCardSearchCallback(IcCardSearchCallback icCardSearchCallback) {
		this.icCardSearchCallback = icCardSearchCallback;
	}

	public void setMagCardSearchCallback(MagCardSearchCallback magCardSearchCallback) {
		this.magCardSearchCallback = magCardSearchCallback;
	}

	public void setRfSearchCallback(RfSearchCallback rfSearchCallback) {
		this.rfSearchCallback = rfSearchCallback;
	}

	/**
	 * Only the magnetic reader needs a hardware close; once every flag is clear, the poll thread
	 * stops itself on its next pass.
	 */
	public void stopSearch(int cardTypeBit) {
		if ((cardTypeBit & 0x01) == 0x01) {
			magcOpen = false;
			try {
				CmdMagcard.getInstance().colsedMagCardReader();
			} catch (SDKException e) {
				e.printStackTrace();
			}
		}
		if ((cardTypeBit & 0x02) == 0x02) {
			icOpen = false;
		}
		if ((cardTypeBit & 0x04) == 0x04) {
			rfOpen = false;
		}
	}

	private class SearchCardThread extends Thread {

		public SearchCardThread() {
			firstSearch = true;
		}

		@Override
		public void run() {
			boolean finish;
			while (isStartSearch) {
				// With nothing enabled, the search is marked stopped and the loop ends at once.
				synchronized (CardReader.this) {
					if (!magcOpen && !icOpen && !rfOpen) {
						isStartSearch = false;
						searchCardThread = null;
						break;
					}
				}
				finish = false;
				long currentTime = System.currentTimeMillis();
				// Contactless is checked first on every pass.
				if (rfOpen) {
					if (searchRFCard(currentTime))
						finish = true;
				}
				if (!finish && magcOpen) {
					// On the first pass contactless is polled again, with the same timestamp,
					// before the magnetic reader.
					if (firstSearch && rfOpen && searchRFCard(currentTime))
						finish = true;
					else if (searchMagCard(currentTime))
						finish = true;
				}
				if (!finish && icOpen){
					if (firstSearch && rfOpen && searchRFCard(currentTime))
						finish = true;
					else if (searchInsertCard(currentTime))
						finish = true;
				}
				// finish is true only after endSearch has already reset the shared state.
				if (finish)
					break;
				
				firstSearch = false;
				try {
					// The 100 ms interval sets how often readers are polled and how precisely
					// timeouts are detected.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt is only logged; the loop continues while isStartSearch holds.
					e.printStackTrace();
				}
			}
		}

	}

}
