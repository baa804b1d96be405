package com.ci.connectdialer.core.ckslib;

/**
 * Receives the balance URL from CksNativeLibrary, or the news that asking for it timed out.
 */
public interface BalanceListener {
	void onBalanceUrlResponse(String result);

	void onBalanceURLRequestTimeout();
}
