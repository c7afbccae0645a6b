package com.evretec.smartposapi.device.beeper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Beeps through the terminal's own speaker: cycles tones of the given frequency, each time ms long
 * and followed by interval ms of silence, played on a thread of their own until stopBeep.
 */
public class Beeper {
	private static final int RATE = 8000;
	private static Beeper instance;
	private volatile Thread beeping;

	public static synchronized Beeper getInstance() {
		if (instance == null) instance = new Beeper();
		return instance;
	}

	public void startBeep(Context context, final int frequency, final int cycles, final int time, final int interval) {
		stopBeep();
		final short[] tone = new short[Math.max(1, RATE * time / 1000)];
		for (int i = 0; i < tone.length; i++) {
			tone[i] = (short) (Math.sin(2 * Math.PI * frequency * i / RATE) * Short.MAX_VALUE / 2);
		}
		beeping = new Thread() {
			@Override
			public void run() {
				AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, tone.length * 2, AudioTrack.MODE_STATIC);
				track.write(tone, 0, tone.length);
				try {
					for (int i = 0; i < cycles && beeping == this; i++) {
						track.stop();
						track.reloadStaticData();
						track.play();
						Thread.sleep(time + interval);
					}
				} catch (InterruptedException e) {
					// stopped
				} finally {
					track.release();
				}
			}
		};
		beeping.start();
	}

	public void stopBeep() {
		Thread t = beeping;
		beeping = null;
		if (t != null) t.interrupt();
	}
}
