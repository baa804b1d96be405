package com.android.webrtc.audio;

/**
 * A stand-in for the native WebRTC mobile echo canceller (no served Java package). It keeps the
 * calls the app makes; no echo is removed: the near-end audio passes through unchanged.
 */
public class MobileAEC {

    public enum SamplingFrequency {
        FS_8000Hz
    }

    public MobileAEC(SamplingFrequency sampleRate) {
    }

    public MobileAEC prepare() {
        return this;
    }

    /** Takes the far-end (played) samples; this stand-in has no use for them. */
    public MobileAEC farendBuffer(short[] farendBuf, int numSamples) {
        return this;
    }

    /** Copies numSamples of the near-end audio to out. */
    public void echoCancellation(short[] nearendNoisy, short[] nearendClean, short[] out,
                                 short numSamples, short delayMs) {
        System.arraycopy(nearendNoisy, 0, out, 0, numSamples);
    }
}
