package com.ci.connectdialer.core.ckslib;

/**
 * Callbacks from CksNativeLibrary for authentication and registration; each is called only when a
 * listener is set.
 */
public interface AuthResponseListener {
	
	public void onReady();
	public void usingNewAuthSettings(int listLen, byte[] serverList);
	public void UseCachedAuthSettings();
	public void reAuthenticate();
	public void StoreServerAddress(byte[] serverAddr, int port);
	public void RegistrationCompleted(byte[] serviceAddr, int portNumber);
	public void authenticationTimeOut();
	public void authenticationVoid();
	
	public void ReRegister();
	
	public void UpdateDialerInformation();
	
	public void StoreReportAddress(byte[] reportAddr, int port);
}
