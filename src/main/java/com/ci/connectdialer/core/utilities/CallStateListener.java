/*
 * Receives each call state and message that CallManager forwards.
 */
package com.ci.connectdialer.core.utilities;

import com.signal.CallState;

public interface CallStateListener {
	void onCallState(CallState state, String msg);
}
