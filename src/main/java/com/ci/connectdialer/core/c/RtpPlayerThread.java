/*
 * Plays the far-end audio of a call. A thread polls RTP packets from the native library's shared
 * queue and decodes each payload with the codec in 20-byte frames. It scales the samples by the
 * speaker gain, hands them to the echo canceller, writes them to an AudioTrack and passes them to
 * the call recorder. During ringing with no packets it replays a ringtone, and while running it
 * holds proximity, partial and Wi-Fi locks. Callers start it once with startPlayback and end it
 * with stopPlayback; the loop notices within one poll timeout and then releases the locks and the
 * track.
 */
package com.ci.connectdialer.core.c;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.utilities.AppSettings;
import com.ci.connectdialer.core.utilities.CallManager;
import com.ci.connectdialer.core.utilities.CallRecorder;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.PrefsHelper;
import com.codecs.AudioCodec;
import com.signal.CallState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class RtpPlayerThread extends Thread {

    /**
     * Set by detectDevice from substrings of the model string.
     */
    static boolean isSamsung;
    static boolean isLenovo;
    /**
     * Volatile because stopPlayback writes it from another thread while run reads it on each pass.
     */
    volatile boolean running;
    private AudioTrack audioTrack;
    /**
     * Together with wakeReleased, decides whether setWakeLocks(true) redoes the full lock setup.
     */
    boolean wakeRequested;
    boolean wakeReleased;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock proximityLock;
    private PowerManager.WakeLock partialLock;
    private AudioManager audioManager;
    /**
     * Becomes 1 when createTrack builds a track, so the next packet stops the ringtone and checks
     * the track state. The loop then sets it back to 0.
     */
    public static int trackReady = 0;
    private ToneGenerator toneGenerator;
    AudioProcessor audioProcessor = new AudioProcessor();

    private AudioCodec codec;
    private RtpPacket packet;
    CksNativeLibrary nativeLibrary;

    /**
     * Counts samples written to the current track; comparing it with the playback head gives the
     * echo delay. Reset for each new track.
     */
    private int writtenFrames;


    /**
     * The thread is not started here; startPlayback starts it.
     */
    public RtpPlayerThread(AudioCodec codec, CksNativeLibrary nativeLibrary) {
        this.codec = codec;
        this.nativeLibrary = nativeLibrary;
    }

    /**
     * Sets the call stream volume and turns any excess over the stream maximum into extra software
     * gain. With maxVol 5 and currentVolume 7, diff is 2, so speakerGainDb is two gain steps. If
     * that came to 6 dB, speakerGain would be 10^(6/20), about 2.0, which playFrames applies to
     * every sample. At or below the maximum, diff stays 0 and the gain is 1.0.
     */
    public static void setSpeakerVolume(int currentVolume) {

        Context context = CksTabService.getAppContext();
        if (context != null) {
            AudioManager audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int maxVol = audioMgr.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            int diff = 0;
            if (currentVolume > maxVol)
                diff = currentVolume % maxVol;
            Log.e("VolumeSlider-max", "maxVol: " + maxVol + " currentVol: " + currentVolume);
            audioMgr.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);//set the call stream volume
            CallManager.speakerGainDb = CallManager.gainStepDb * diff;
            CallManager.speakerGain = (float) Math.pow(10.0, CallManager.speakerGainDb / 20.0);//convert the dB gain to a linear factor
            PrefsHelper.putInt(CksTabService.getAppContext(), "speaker_gain_in_db", CallManager.speakerGainDb);
        }
    }

    /**
     * Converts samples to little-endian bytes, low byte first, so -2 (0xFFFE) becomes FE then FF.
     * The source array is zeroed as it is read, which only affects the copy playFrames passes in.
     */
    private byte[] toBytes(short[] data) {
        byte[] bytes = new byte[data.length * 2];

        int nSampleSize = data.length;
        for (int i = 0; i < nSampleSize; i++) {
            bytes[(i << 1)] = (byte)(data[i] & 0x00FF);
            bytes[(i << 1) + 1] = (byte)(data[i] >> 8);
            data[i] = 0;
        }
        return bytes;

    }

    /**
     * Turns the speakerphone off, then sets communication mode on API levels above 10 and in-call
     * mode on older ones. The argument is not read.
     */
    public static void configureAudioMode(int nTotalConnected) {

        detectDevice();

        Context context = CksTabService.getAppContext();
        if (context != null) {
            AudioManager audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if(audioMgr.isSpeakerphoneOn()) audioMgr.setSpeakerphoneOn(false);

            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                audioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
            else
                audioMgr.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    public static void detectDevice() {

        isSamsung = Build.MODEL.contains("SAMSUNG") || Build.MODEL.contains("SPH-") || Build.MODEL.contains("SGH-") || Build.MODEL.contains("GT-");
        isLenovo = Build.MODEL.contains("Lenovo") || Build.MODEL.contains("lenovo");
    }

    /**
     * Holds the same monitor as playFrames, so the track is never swapped out during a write. The
     * buffer is twice the platform minimum for mono 16-bit PCM at the codec's rate, and any
     * previous track is stopped and released first.
     */
    private void createTrack() {

        synchronized (this) {

            int nBufferSize = 2 * AudioTrack.getMinBufferSize(codec.getSampleRate(),AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }

            float gain = AudioTrack.getMaxVolume();//return channel volume
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                    codec.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, nBufferSize, AudioTrack.MODE_STREAM);
            audioTrack.setStereoVolume(gain, gain);

            audioProcessor.attach(audioTrack);

            // Setting trackReady makes the loop re-check the new track, and clearing writtenFrames
            // restarts the echo-delay count.
            trackReady = 1;
            writtenFrames = 0;
        }
    }



    /**
     * With acquire true, the first call after a release first recurses with false to drop every
     * lock; run sets wakeReleased true before its loop so this happens at the start. It then takes
     * the proximity lock and, since partialLock is now null, the partial and Wi-Fi locks. Later
     * calls find both flags false and partialLock set, so the per-packet call in run does nothing.
     * Errors around the proximity lock are ignored.
     */
    void setWakeLocks(boolean acquire) {

        try {

            if(acquire) {
                if(wakeReleased || wakeRequested) {

                    // swallow 2nd request
                    wakeRequested = false;

                    // unset any locks first
                    setWakeLocks(false);

                    wakeReleased = false;

                    if(proximityLock == null) {
                        // get proximity lock to turn screen off
                        Context context = CksTabService.getAppContext();
                        if (context != null) {
                            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                            proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "connect.Receiver");
                            proximityLock.acquire();
                        }
                    }
                }
            }
            else {
                // Marks the locks as released so the next acquire sets them up again.
                wakeReleased = true;
                if(proximityLock != null){
                    proximityLock.release();
                    proximityLock = null;
                }
            }
        } catch (Exception ignore) {
        }

        if(acquire) {
            // acquire wakelocks to prevent device sleeping even in locked phone state
            if(partialLock == null) {

                Context context = CksTabService.getAppContext();
                if (context != null) {

                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                    partialLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "connect.Receiver");
                    partialLock.acquire();

                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,"connect.Receiver");
                    wifiLock.acquire(); // this returns immediately
                }
            }
        }
        else {
            // The Wi-Fi lock is taken together with the partial lock, so it is released under the
            // same check.
            if(partialLock != null){
                partialLock.release();
                partialLock = null;

                wifiLock.release();
            }
        }
    }

    /**
     * Plays samples in chunks of 80, and a tail shorter than 80 is not played. For example, count
     * 250 from offset 0 plays the chunks at 0, 80 and 160 and drops 10 samples. An exception ends
     * the loop for the rest of the call, and nothing happens when sample is null or shorter than
     * offset plus count.
     */
    synchronized void playFrames(short[] sample, int offset, int count) {

        if(sample != null && sample.length >= offset + count) {
            // apply the speaker gain
            float gain = CallManager.speakerGain;

            for (int i = offset; (i + 80) <= count; i = i + 80) {

                try {
                    // put received audio bytes in speaker
                    byte[] data = toBytes(
                            Arrays.copyOfRange(sample, i, (i + 80) > (offset + count) ? (offset + count) : i + 80)
                    );

                    int samples = data.length;
                    for(int j = 0; j < samples; j = j+2) {

                        // The high byte is shifted without masking, so its sign carries into the
                        // int and the result is the signed 16-bit sample.
                        int sampledata=(data[j+0] & 0x00FF) |((data[j+1] << 8));
                        float sm = (sampledata * gain);//sm value to multiple with gain
                        // Scaled values are clamped to the 16-bit range: 20000 at gain 2.0 gives
                        // 40000, which is stored as 0x7FFF. Values in range are rounded by adding
                        // 0.5 before truncation.
                        if (sm >= 32767.0f/* SHRT_MAX */){
                            data[j+0]=(byte)(0xff);
                            data[j+1]=(byte)(0x7f);
                        }
                        else if (sm <= -32768.0f/* SHRT_MIN */) {
                            data[j+0]=(byte)(0x00);
                            data[j+1]=(byte)(0x80);
                        }
                        else {
                            int res = (int)(sm + .5f);
                            data[j+0] = (byte)(res&0xFF);
                            data[j+1] = (byte)((res>>8)&0xFF);
                        }
                    }

                    short[] farendBuffer = new short[data.length / 2];

                    // Turns the scaled bytes back into little-endian shorts for the echo
                    // canceller, the track and the recorder.
                    ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(farendBuffer);

                    if (AudioController.mobileAec != null && AppSettings.echoCancellationEnabled) {
                        AudioController.farendStartTime = System.currentTimeMillis();

                        try {
                            AudioController.mobileAec.farendBuffer(farendBuffer, 80);
                        } catch (Exception ex) {

                        }
                        // A head position of zero means the track restarted or was flushed, so the
                        // written count starts over to stay comparable with the head.
                        if(audioTrack.getPlaybackHeadPosition() <= 0) writtenFrames = 0;
                        writtenFrames += audioTrack.write(farendBuffer, 0, 80);
                        AudioController.writeTime = System.currentTimeMillis();
                        // Adds samples written but not yet played, divided by 16, to the write
                        // time. With 1600 written and the head at 1280 that adds 20; if the write
                        // ended 2 ms after farendStartTime, echoDelay is 22.
                        AudioController.echoDelay = AudioController.writeTime + ((writtenFrames - audioTrack.getPlaybackHeadPosition()) / (16)) - AudioController.farendStartTime;
                    } else writtenFrames += audioTrack.write(farendBuffer, 0, 80);

                    // Far-end audio goes to the call recorder whether or not echo cancellation is
                    // on.
                    CallRecorder.getInstance().queueIncomingAudio(CksTabService.getAppContext(), farendBuffer);

                } catch(Exception ex) {
                    Log.e("track write", ex.toString());
                    break;
                }
            }

        }

    }

    public boolean isRunning() { return running; }

    public void startPlayback() { running = true; start(); }

    public void stopPlayback() { running = false; }

    @Override
    public void run() {


        // set thread priority higher
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        // create AudioTrack object
        createTrack();

        Context context = CksTabService.getAppContext();
        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        // playing buffer which is used to play received data to audiotrack
        short[] buff = new short[400 * 240];
        // If the tone generator cannot be created, only the ringing tone is lost.
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        } catch (Exception ignore) {
            toneGenerator = null;
        }

        // request a garbage collection before playback starts
        System.gc();

        boolean trackStarted = false;
        int ringCount = 0;
        // The queue is set up before the loop first polls it.
        CksNativeLibrary.getInstance().initRtpQueue();
        // Makes the first setWakeLocks(true) in the loop perform the full lock setup.
        wakeReleased = true;
        while(running) {

            setWakeLocks(true);
            try {

                // remove RTP packet from RTP packet queue
                packet = CksNativeLibrary.rtpQueue.poll(1000, TimeUnit.MILLISECONDS);


                // if packet is null, timeout has occured
                if(packet == null) {

                    // while the call is ringing, replay the ringing tone
                    // each time 5 secs have elapsed
                    if(CallManager.currentState != null && CallManager.currentState == CallState.ERinging) {
                        // Each empty poll counts as 1000 ms, so during ringing the ringtone
                        // restarts after five straight timeouts. A tone generator that throws is
                        // released and not used again.
                        ringCount += 1000;
                        if(ringCount >= 5000 && toneGenerator != null) {
                            try {
                                toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
                            } catch (Exception ex) {
                                toneGenerator.stopTone();
                                toneGenerator.release();
                                toneGenerator = null;
                            }
                            ringCount = 0;
                        }
                    }
                    // Skips decoding, since no new packet arrived.
                    continue;
                }

                // Runs only for the first packet after createTrack, because trackReady is cleared
                // below.
                if(trackReady != 0) {

                    // audio is arriving, stop the ringing tone
                    if(toneGenerator != null) {
                        toneGenerator.stopTone();
                        toneGenerator.release();
                        toneGenerator = null;
                    }

                    // restart the track once when the call is established
                    if(CallManager.currentState != null && CallManager.currentState == CallState.ECallEstablished && !trackStarted) {
                        // Pausing and flushing before play drops audio queued before the call was
                        // answered; trackStarted limits this to once per thread.
                        audioTrack.pause();
                        audioTrack.flush();
                        audioTrack.play();

                        trackStarted = true;
                    }
                    // A track that failed to initialise cancels the call. The continue skips the
                    // reset below, so each later packet repeats this check.
                    if(audioTrack != null && (audioTrack.getState() != AudioTrack.STATE_INITIALIZED)) {
                        CksNativeLibrary.getInstance().CancelCall();
                        continue;
                    } else {
                        if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                            audioTrack.play();
                    }

                }


                // reset track ready value
                trackReady = 0;

                // bring the speakerphone in line with CallManager.speakerOn
                if(CallManager.speakerOn != audioManager.isSpeakerphoneOn())
                    audioManager.setSpeakerphoneOn(CallManager.speakerOn);
            } catch(Exception ex) {
                Log.e("", ex.toString());
            }

            // do RTP decoding and playback here
            if(running && trackReady == 0)
            try {

                // Decoding runs only if the block above reached the trackReady reset. An exception
                // before that reset leaves trackReady nonzero and skips this packet.
                if(packet.getData() != null) {

                    // read audio data from packet
                    byte[]data = packet.getData();//byte array
                    int nDataLength = packet.getLength();//data length
                    // Holds one frame's decoded samples; buff gathers the whole packet, up to
                    // 96000 samples, before playback.
                    short[] decodedAudio = new short[400];//array to short data

                    int nOffset = 0;
                    int nSamples = 0;
                    int j = 0;

                    // decode the payload in 20-byte codec frames
                    for(int nRead = 0; (nRead + 20) <= nDataLength; nRead += 20) {

                        // A 50-byte payload decodes as two 20-byte frames here, then the 10-byte
                        // remainder below as a shorter frame. j ends at the total sample count
                        // passed to playFrames.
                        byte[] frame = Arrays.copyOfRange(data, nOffset, nOffset + 20);

                        // get the number of samples in this frame
                        nSamples = codec.decode(frame, decodedAudio, frame.length);

                        System.arraycopy(decodedAudio, 0, buff, j, nSamples);

                        nOffset += 20;
                        j += nSamples;
                    }
                    int remData = nDataLength % 20;//remaining bytes

                    if (remData > 0) {

                        byte[] frame = Arrays.copyOfRange(data, nOffset, nOffset + remData);

                        nSamples = codec.decode(frame, decodedAudio, frame.length);

                        System.arraycopy(decodedAudio, 0, buff, j, nSamples);

                        j += nSamples;
                    }

                    playFrames(buff, 0, j);

                    Context appContext = CksTabService.getAppContext();
                    // When the loop-back preference is on, the received payload is sent straight
                    // back out through the native library.
                    if(appContext != null && PrefsHelper.getBoolean(appContext, "enable_loop_back", false)) {
                        nativeLibrary.SendRtp(packet.getData());
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        // After stopPlayback the loop ends within one poll timeout, and all locks are dropped
        // here.
        setWakeLocks(false);

        // An initialised track is stopped before release; one that never initialised is only
        // released.
        if(audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            audioTrack.stop();
            audioTrack.release();
        }
        else if(audioTrack != null && (audioTrack.getState() != AudioTrack.STATE_INITIALIZED)) {
            audioTrack.release();
        }

        audioProcessor.detach();
        audioTrack = null;

        if(toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
        }
    }
}
