/*
 * Captures microphone audio on its own thread and sends it through CksNativeLibrary as encoded
 * packets. startRecording sets running and starts the thread. run opens the encoder and loops: it
 * builds an AudioRecord whenever none exists or restartRequested is set, reads a frame, scales it
 * by CallManager.micGain with clipping, encodes it, and sends it as an RTP or silent packet.
 * stopRecording only clears running; run then leaves the loop and itself releases the recorder,
 * encoder, asset stream and audio routing. restartRequested is static, so every instance shares
 * it.
 */
package com.ci.connectdialer.core.c;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.utilities.AppSettings;
import com.ci.connectdialer.core.utilities.CallManager;
import com.ci.connectdialer.core.utilities.CallRecorder;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.PrefsHelper;
import com.codecs.AudioCodec;
import com.signal.CallState;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Capture thread for one call: reads 80-sample mono 16-bit frames, optionally echo-cancels them,
 * applies CallManager.micGain, encodes each frame and hands it to nativeLibrary. It runs while
 * running is true.
 */
public class RecordThread extends Thread {

	public static boolean enabled = true;
	private AudioProcessor audioProcessor;
	AudioCodec encoder;
	/**
	 * Starts at 2; applyVendorGain, called from init, raises it to 3 for matching manufacturers.
	 */
	public float gainFactor = 2;
	/**
	 * Reset to 0 each time run starts.
	 */
	int packetCounter = 0;
	// boolean is false when there is no recording
	volatile boolean running = false;
	/**
	 * Set from the constructor, but run replaces it with 80 before allocating buffers, so reads
	 * and encoding use 80-sample frames.
	 */
	int frameSize;

	private CksNativeLibrary nativeLibrary;

	/**
	 * When set, the next loop pass in run releases the current recorder, switches audio to
	 * communication mode, solos the voice stream and builds a new recorder, then clears the flag.
	 */
	public static volatile boolean restartRequested = false;

	public RecordThread(boolean flag, AudioCodec codec, long sampleRate, int frameSize, CksNativeLibrary nativeLibrary) {
		this.audioProcessor = new AudioProcessor();
		init(flag, codec, sampleRate, frameSize, nativeLibrary);
	}

	/**
	 * Null is ignored. stop() is called only on an initialized recorder, because AudioRecord
	 * throws IllegalStateException when stopping one that is not; the audio processor is reset
	 * only in that branch.
	 */
	private void releaseRecord(AudioRecord record) {

		if (record != null && record.getState() == AudioRecord.STATE_INITIALIZED) {
			record.stop();
			record.release();
			audioProcessor.reset();
		} else if (record != null && record.getState() != AudioRecord.STATE_INITIALIZED) {
			record.release();
		}
	}

	private void init(boolean flag, AudioCodec codec, long sampleRate, int frameSize, CksNativeLibrary nativeLibrary) {
		this.encoder = codec;
		this.frameSize = frameSize;
		this.nativeLibrary = nativeLibrary;
		applyVendorGain();
	}

	/**
	 * Writes each sample low byte first (0x1234 -> 0x34, 0x12). It also zeroes the input array,
	 * which is readBuffer itself when lin aliases it.
	 */
	private byte[] shortsToBytes(short samples[]) {
		byte bytes[] = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			bytes[i * 2] = (byte) (samples[i] & 0xFF);// little
														// endian
            bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
			samples[i] = 0;
		}
		return bytes;
	}

	/**
	 * Case-insensitive substring match on Build.MANUFACTURER, so a value such as "Sony Mobile"
	 * also selects gain 3; other makers keep 2.
	 */
	public void applyVendorGain() {
        if (Build.MANUFACTURER.toLowerCase().contains("Lenovo".toLowerCase()) || Build.MANUFACTURER.toLowerCase().contains("Sony".toLowerCase())
                || Build.MANUFACTURER.toLowerCase().contains("Asus".toLowerCase())) {
			gainFactor = 3;
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * running must be true before start() so the first loop check in run passes; Thread.start()
	 * throws if the thread was already started.
	 */
	public void startRecording() {
		running = true;
		start();
	}

	/**
	 * Does not wait for the thread; the current frame finishes and cleanup runs at the end of run.
	 */
	public void stopRecording() {
		running = false;
	}

	@Override
	public void run() {

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		RtpPlayerThread.configureAudioMode(2);

		int minBufferSize = AudioRecord.getMinBufferSize(encoder.getSampleRate(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		// Sizes up to 4096 bytes, including negative error codes from getMinBufferSize, become
		// 6144; for example 3200 becomes 6144, while 8192 is kept.
		if (minBufferSize <= 4096)
			minBufferSize = 4096 + 2048;

		// VOICE_COMMUNICATION from API 11 on, plain MIC before.
		int audioSource = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;

		frameSize = 80;
		// 80 / 8 = 10 bytes of encoded output per 80-sample frame.
		byte[] audio = new byte[frameSize / 8];

		short[] lin = new short[frameSize];
		short[] readBuffer = new short[frameSize];

		// The asset stream stays null when there is no app context or open fails, which turns off
		// the incoming-call overwrite below.
		InputStream resourceInputStream = null;
		try {
			Context context = CksTabService.getAppContext();
			if (context != null) {
				resourceInputStream = context.getAssets().open("alerting");
			}

		} catch (IOException e1) {
			// without the asset no alerting data is mixed in
		}

		// Opened once per run and closed after the loop.
		encoder.open();
		packetCounter = 0;
		AudioRecord record = null;
		// Read once per run, so a changed preference takes effect only on the next call.
		boolean ignoreSilence = PrefsHelper.getBoolean(CksTabService.getAppContext(), AppSettings.ignoreSilenceKey, false);
		AppSettings.isEchoCancellationEnabled(CksTabService.getAppContext());
		// Records whether the voice stream was soloed, so the cleanup undoes the solo only in that
		// case.
		boolean solo = false;

		while (this.running) {
			// A failed attempt leaves record null, so the next loop pass tries again.
			if (record == null || restartRequested) {
				try {

					if (restartRequested) {
						releaseRecord(record);
						record = null;
						restartRequested = false;
						Context con = CksTabService.getAppContext();
						if (con != null) {
							AudioManager manager = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								manager.setMode(AudioManager.MODE_IN_COMMUNICATION);							
							} else {
								manager.setMode(AudioManager.MODE_IN_CALL);
							}
							manager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
							solo = true;
						}
						record = null;
					}
					record = new AudioRecord(audioSource, encoder.getSampleRate(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

					if (record != null && record.getState() != AudioRecord.STATE_INITIALIZED) {
						releaseRecord(record);
						record = null;
					}

					if (record != null) {
						audioProcessor.setRecord(record);
						// Waits one second after handing the recorder to the audio processor
						// before recording starts.
						sleep(1000);
						record.startRecording();
						// A recorder that did not enter the recording state is dropped and rebuilt
						// on a later pass.
						if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
							releaseRecord(record);
							record = null;
						}
					}
				} catch (Exception e) {
					// Any exception, including an interrupt during the sleep, drops the recorder
					// so the next pass rebuilds it.
					Log.e("", e.toString());
					releaseRecord(record);
					record = null;
				}
			}

			if (record != null) {
				// AEC writes its output into lin. When AEC is off or throws, lin becomes the same
				// array as readBuffer for the rest of the run.
				int length = record.read(readBuffer, 0, frameSize);
				boolean silent = false;
				if (AppSettings.echoCancellationEnabled) {
					// For example, an echoDelay of 40 passes 50 as the delay.
					long delay = AudioController.echoDelay + 10;
					try {
						AudioController.mobileAec.echoCancellation(readBuffer, null, lin, (short) frameSize, (short) delay);
					} catch (Exception e) {
						lin = readBuffer;

					}
				} else {
					lin = readBuffer;
				}

				// The recorder gets the samples before the gain is applied and before
				// shortsToBytes zeroes lin.
				CallRecorder.getInstance().onOutgoingAudio(CksTabService.getAppContext(), lin);

				// Only this error code skips the frame; it has already been handed to the call
				// recorder above.
				if (length == AudioRecord.ERROR_BAD_VALUE) {
					continue;
				}
				// Silence is checked only while ringing or established; in other states silent
				// stays false.
				if (CallManager.currentState == CallState.ECallEstablished || CallManager.currentState == CallState.ERinging) {
					if (ignoreSilence) {

						boolean isSilent = true;
						// A frame is silent only if every sample lies strictly between -1000 and
						// 1000: a peak of 999 counts as silence, a single 1000 as voice.
						for (int i = 0; i < frameSize; ++i) {
							if (lin[i] >= 1000 || lin[i] <= -1000) {
								isSilent = false;
							}
						}
						if (!isSilent)
							Log.e("record", "voice data");
						else {
							Log.e("record", "silence");
						}
						silent = isSilent;
					}
				}

				byte buffer[] = shortsToBytes(lin);
				int bufferCount = 0;

				int bufferSize = buffer.length;
				int tempHigh = 256;
				int tempLow = 128;
				float value = 0;

				// apply the volume gain with clipping to the 16-bit range
				for (int i = 0; i < bufferSize - bufferCount; i += 2) {
					int lowByte = buffer[bufferCount + i] & 0xFF;
					int highByte = buffer[bufferCount + i + 1] & 0xFF;
					// Rebuilds the signed sample: bytes 0x34, 0x12 give 4660; 0xFF, 0xFF give -1.
					int sample = (short) (highByte << 8 | lowByte);
					value = sample * CallManager.micGain;

					if (value >= Short.MAX_VALUE) {
						// 32767 % 256 = 255 and 32767 / 256 = 127, writing 0xFF, 0x7F, i.e. 32767.
						buffer[bufferCount + i] = (byte) (Short.MAX_VALUE % tempHigh);
						buffer[bufferCount + i + 1] = (byte) (Short.MAX_VALUE / tempHigh);
					} else if (value <= Short.MIN_VALUE) {

						// -32768 % 128 = 0 and -32768 / 256 = -128, writing 0x00, 0x80, i.e.
						// -32768.
						buffer[bufferCount + i] = (byte) (Short.MIN_VALUE % tempLow);
						buffer[bufferCount + i + 1] = (byte) (Short.MIN_VALUE / tempHigh);
					} else {
						// Adds 0.5 and then truncates toward zero: sample 1001 at gain 1.5 gives
						// 1501.5 + 0.5 = 1502.
						int newSample = (int) (value + 0.5f);

						int mask = 0xFF;
						int newLowByte = newSample & mask;
						// For -2 (0xFFFFFFFE) this yields low byte 0xFE and high byte 0xFF.
						int newHighByte = (newSample >> 8) & mask;

						buffer[bufferCount + i] = (byte) newLowByte;
						buffer[bufferCount + i + 1] = (byte) newHighByte;
					}
				}
				// 160 bytes turn back into 80 little-endian samples for the encoder.
				short[] readShorts = new short[buffer.length / 2];
				ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(readShorts);

				// The sample count passed is the number read by the recorder, not frameSize.
				encoder.encode(readShorts, 0, audio, length);
				// During an incoming call, the encoded frame is overwritten with the next 10 bytes
				// of the asset; the stream is reset when fewer than 10 bytes remain. Any read
				// error is ignored, so the frame keeps whatever bytes it already holds.
				if (CallManager.incomingCall && resourceInputStream != null) {
					try {
						if (resourceInputStream.available() < audio.length) {
							resourceInputStream.reset();
						}
						resourceInputStream.read(audio, 0, audio.length);
					} catch (Exception ee) {

					}
				}

				if (silent)
					nativeLibrary.SilentPacket(audio);
				else {
					nativeLibrary.SendRtp(audio);
				}

			}
		}
		// Runs once after stopRecording: releases the recorder, closes the encoder and the alerting
		// asset and puts audio routing back to normal.
		releaseRecord(record);
		encoder.close();
		if (resourceInputStream != null) {
			try {
				resourceInputStream.close();
			} catch (IOException e) {
			}
		}
		Context con = CksTabService.getAppContext();
		if (con != null) {
			AudioManager manager = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);
			manager.setSpeakerphoneOn(false);
			if (solo) {
				manager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
			}

			manager.setMode(AudioManager.MODE_NORMAL);
		}

	}

}
