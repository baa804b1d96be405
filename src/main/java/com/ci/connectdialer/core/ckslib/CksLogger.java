package com.ci.connectdialer.core.ckslib;

import android.util.Log;

import com.signal.CallState;

/**
 * Logs callbacks that arrived with no listener to take them, with the state they arrived in.
 * Nothing is kept, so clearLog has nothing to clear.
 */
public class CksLogger {

	public static void printError(CallState state, String where, String message) {
		Log.e("CksLogger", where + " [" + state + "]: " + message);
	}

	public static void clearLog() {
	}
}
