package com.ci.connectdialer.core.utilities;

/**
 * Receives swipe directions; SwipeGestureListener sends View.GONE for downward flings.
 */
public interface SwipeListener {
	public void onSwipe(int direction);
}
