package com.ci.connectdialer.core.c;

/**
 * The media stream of one call, as CallManager drives it: a direction above 1 starts the sender,
 * and isSending tells whether it runs; a direction below 1 starts the player, and isReceiving
 * tells whether it runs. Each direction is set only while what it starts is not yet running.
 */
public interface AudioChannel {

	boolean setDirection(int direction);

	boolean isSending();

	boolean isReceiving();

	boolean stop();
}
