package com.ci.connectdialer.core.c;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the platform's voice effects (echo canceller, noise suppressor, where the device has
 * them) on the audio session of a call's recorder or player, and releases them.
 */
public class AudioProcessor {

	private final List<AudioEffect> effects = new ArrayList<AudioEffect>();

	public void setRecord(AudioRecord record) {
		reset();
		if (record != null)
			enable(record.getAudioSessionId());
	}

	public void attach(AudioTrack track) {
		reset();
		if (track != null)
			enable(track.getAudioSessionId());
	}

	public void detach() {
		reset();
	}

	/**
	 * Releases every effect held; a failing release is skipped.
	 */
	public void reset() {
		for (AudioEffect effect : effects) {
			try {
				effect.release();
			} catch (Exception ignore) {
			}
		}
		effects.clear();
	}

	private void enable(int sessionId) {
		try {
			if (AcousticEchoCanceler.isAvailable())
				add(AcousticEchoCanceler.create(sessionId));
			if (NoiseSuppressor.isAvailable())
				add(NoiseSuppressor.create(sessionId));
		} catch (Exception ignore) {
			// a device without these effects plays and records without them
		}
	}

	private void add(AudioEffect effect) {
		if (effect != null) {
			effect.setEnabled(true);
			effects.add(effect);
		}
	}
}
