package com.evretec.smartposapi.card;

import com.evretec.command.card.CmdCard;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Powers a card down when no command has reached it for TIME ms; each start restarts the wait.
 */
public class CardTimerTask {
	public static int TIME = 60000;
	private static Timer timer;

	public static synchronized void start(int time, final int cardMode) {
		stop();
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					CmdCard.getInstance().closeCard((byte) cardMode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, time);
	}

	public static synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
