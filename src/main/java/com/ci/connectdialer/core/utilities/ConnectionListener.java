/*
 * Callback interface for connection events, each carried as an int code.
 */
package com.ci.connectdialer.core.utilities;

public interface ConnectionListener {
	public void onStateChanged(int state);
	
	public void onError(int error);
	
	public void onClosed(int code);
}
