package com.ci.connectdialer.core.ckslib;

import com.signal.CallState;

/**
 * Receives each state that CksNativeLibrary reports, with its message ("" when there is none).
 */
public interface StatusListener {
	void onState(CallState state, String msg);
}
