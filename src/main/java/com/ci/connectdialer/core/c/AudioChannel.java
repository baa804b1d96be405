package com.ci.connectdialer.core.c;

/**
 * The media stream of one call, as CallManager drives it: an event above 1 starts the sender,
 * and isPlaybackStarted tells whether the sender runs; an event below 1 starts the player, and
 * isCaptureStarted tells whether the player runs. Each event is sent only while what it starts
 * is not yet running.
 */
public interface AudioChannel {

	boolean sendEvent(int event);

	boolean isPlaybackStarted();

	boolean isCaptureStarted();

	boolean stop();
}
