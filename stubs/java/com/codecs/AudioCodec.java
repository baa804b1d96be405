package com.codecs;

/**
 * A stand-in for the native audio codec interface (no served Java package): the members that
 * AudioController, RecordThread and RtpPlayerThread call.
 */
public interface AudioCodec {

    /** Sample rate of the PCM side, in Hz. */
    int getSampleRate();

    void init();

    void open();

    void close();

    /**
     * Encodes length PCM samples of lin, from offset, into encoded.
     *
     * @return the number of encoded bytes written
     */
    int encode(short[] lin, int offset, byte[] encoded, int length);

    /**
     * Decodes size bytes of encoded into lin.
     *
     * @return the number of PCM samples written
     */
    int decode(byte[] encoded, short[] lin, int size);
}
