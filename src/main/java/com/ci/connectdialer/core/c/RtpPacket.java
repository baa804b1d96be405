package com.ci.connectdialer.core.c;

/**
 * One received RTP payload, as queued by CksNativeLibrary and decoded by RtpPlayerThread.
 */
public class RtpPacket {

	private final byte[] data;

	public RtpPacket(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Payload length in bytes, 0 for a packet without data.
	 */
	public int getLength() {
		return data != null ? data.length : 0;
	}
}
