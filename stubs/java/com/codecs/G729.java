package com.codecs;

/**
 * A stand-in for the native G.729 codec (no served Java package). It keeps G.729's frame sizes at
 * 8 kHz: 80 PCM samples (10 ms) are coded into 10 bytes and back. The coding itself is a plain
 * adaptive delta modulation (one bit a sample, the step growing on runs of equal bits and shrinking
 * otherwise), not G.729. Encoder and decoder keep separate state, as one instance serves both the
 * sender and the player.
 */
public class G729 implements AudioCodec {

    public static final int FRAME_SAMPLES = 80;
    public static final int FRAME_BYTES = 10;

    private static final int MIN_STEP = 16;
    private static final int MAX_STEP = 4096;

    private final int[] encState = new int[3];
    private final int[] decState = new int[3];

    @Override
    public int getSampleRate() {
        return 8000;
    }

    @Override
    public void init() {
        reset(encState);
        reset(decState);
    }

    @Override
    public void open() {
        init();
    }

    @Override
    public void close() {
        init();
    }

    @Override
    public synchronized int encode(short[] lin, int offset, byte[] encoded, int length) {
        int frames = Math.min(Math.max(length, 0) / FRAME_SAMPLES, encoded.length / FRAME_BYTES);
        for (int f = 0; f < frames; f++) {
            for (int b = 0; b < FRAME_BYTES; b++) {
                int bits = 0;
                for (int k = 0; k < 8; k++) {
                    int sample = lin[offset + f * FRAME_SAMPLES + b * 8 + k];
                    int bit = sample >= encState[0] ? 1 : 0;
                    step(encState, bit);
                    bits |= bit << (7 - k);
                }
                encoded[f * FRAME_BYTES + b] = (byte) bits;
            }
        }
        return frames * FRAME_BYTES;
    }

    @Override
    public synchronized int decode(byte[] encoded, short[] lin, int size) {
        int frames = Math.min(Math.min(size, encoded.length) / FRAME_BYTES, lin.length / FRAME_SAMPLES);
        for (int i = 0; i < frames * FRAME_BYTES; i++) {
            for (int k = 0; k < 8; k++) {
                step(decState, (encoded[i] >> (7 - k)) & 1);
                lin[i * 8 + k] = (short) decState[0];
            }
        }
        return frames * FRAME_SAMPLES;
    }

    private static void reset(int[] state) {
        state[0] = 0;
        state[1] = MIN_STEP;
        state[2] = -1;
    }

    /** state: estimate, step size, last bit. */
    private static void step(int[] state, int bit) {
        if (bit == state[2]) {
            state[1] = Math.min(state[1] * 3 / 2, MAX_STEP);
        } else {
            state[1] = Math.max(state[1] * 2 / 3, MIN_STEP);
        }
        state[2] = bit;
        // a slight leak pulls the estimate back to zero, so a lost frame does not leave an offset
        int estimate = state[0] - (state[0] >> 5) + (bit == 1 ? state[1] : -state[1]);
        state[0] = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, estimate));
    }
}
