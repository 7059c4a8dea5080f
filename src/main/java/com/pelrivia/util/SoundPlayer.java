/*
 * Beeps once per call. Each call builds a fresh ToneGenerator on the notification stream, plays an
 * acknowledgement tone for TONE_MS and releases the generator from the main looper once the tone
 * is over. A RuntimeException while building or starting the tone is only logged.
 */
package com.pelrivia.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Plays a short beep on the notification stream when a code has been scanned.
 */
public class SoundPlayer {
	/**
	 * Beep length in milliseconds; the release waits 100 ms past it.
	 */
	private static final int TONE_MS = 150;

	public SoundPlayer(Context context) {
	}

	public void playCodeScanned() {
		try {
			// A generator per call, so scans in quick succession each get their own tone and their
			// own release.
			final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			tone.startTone(ToneGenerator.TONE_PROP_ACK, TONE_MS);
			// Released only after the beep, since release stops it.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					tone.release();
				}
			}, TONE_MS + 100);
		} catch (RuntimeException e) {
			// no audio output available: scanning goes on silently
			Log.w("SoundPlayer", "Cannot play the scan sound", e);
		}
	}
}
