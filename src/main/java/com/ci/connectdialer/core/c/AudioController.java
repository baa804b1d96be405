package com.ci.connectdialer.core.c;

import android.util.Log;

import com.android.webrtc.audio.MobileAEC;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.codecs.AudioCodec;
import com.codecs.G729;

/**
 * Sets up the audio chain, i.e. the RTP sender and the RTP player threads
 * 
 */
public class AudioController implements AudioChannel {

	// time just before a frame is handed to the echo canceller
	public static long farendStartTime=0l;
	// time just after the frame has been written to the track
	public static long writeTime=0l;
	public static long startTime=0l;
	public static long stopTime=0l;
	// estimated playback delay used for echo cancellation
	public static long echoDelay=0l;

	RecordThread rtpSender = null;
	RtpPlayerThread player = null;
	int mode;

	/**
	 * Static and created only while null, so one echo canceller at 8 kHz is shared by every
	 * controller and call.
	 */
	public static MobileAEC mobileAec = null;
	/**
	 * Constructor
	 * 
	 * @param nativeLibrary
	 */
	public  AudioController(CksNativeLibrary nativeLibrary, int sampleRate, int frameSize) {
		// create the G.729 codec shared by sender and player
		AudioCodec codec = new G729();
		
		try {
			// mode is fixed at 0, so both the sender and the player are always created.
			mode = 0;
			
			if(mode >= 0) rtpSender = new RecordThread(true, codec, sampleRate, frameSize, nativeLibrary);
			
			if(mode <= 0) player = new RtpPlayerThread(codec, nativeLibrary);
			
			codec.init();
			if (mobileAec == null) {
				mobileAec = new MobileAEC(MobileAEC.SamplingFrequency.FS_8000Hz);
				mobileAec.prepare();
			}

		} catch (Exception e) {
			Log.e("", e.toString());
		}
	}

	@Override
	public boolean stop() {
		// This only signals the threads and drops them, so this controller cannot send or play
		// again.
		if(rtpSender != null) {
			rtpSender.stopRecording();
			rtpSender = null;
		}

		if(player != null) {
			player.stopPlayback();
			player = null;
		}

		return true;
	}

	@Override
	public boolean setDirection(int nDirection) {

		try {
			// A direction above 1 starts sending, below 1 starts playback; exactly 1 starts
			// neither.
			if(nDirection > 1 && rtpSender != null) {
				
				if(!rtpSender.isRunning()) rtpSender.startRecording();
			}

			if(nDirection < 1 && player != null) {
				// A Thread can be started only once. A repeated start throws
				// IllegalThreadStateException, which is swallowed below.
				if(!player.isRunning()) player.startPlayback();
			}
		} catch(java.lang.IllegalThreadStateException ex) {

		}

		return true;
	}

	@Override
	public boolean isSending() {
		return rtpSender != null ? rtpSender.isRunning() : false;
	}

	@Override
	public boolean isReceiving() {
		return player != null ? player.isRunning() : false;
	}
}
