package com.ci.connectdialer.core.ckslib;

import android.util.Log;

import com.signal.CallState;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs callbacks that arrived with no listener to take them, with the state they arrived in, and
 * keeps them until clearLog.
 */
public class CksLogger {
	private static final List<String> entries = new ArrayList<String>();

	public static synchronized void printError(CallState state, String where, String message) {
		String entry = where + " [" + state + "]: " + message;
		entries.add(entry);
		Log.e("CksLogger", entry);
	}

	public static synchronized void clearLog() {
		entries.clear();
	}
}
