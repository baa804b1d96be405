/*
 * Callbacks that CksNativeLibrary invokes as native authentication, registration and
 * server-address events arrive; each one receives the values the library has already saved.
 */
package com.ci.connectdialer.core.ckslib;

public interface AuthResponseListener {
	
	public void onReady();
	public void usingNewAuthSettings(int authIpCount, byte[] authIpList);
	public void UseCachedAuthSettings();
	public void reAuthenticate();
	public void StoreServerAddress(byte[] addresses, int addressCount);
	public void RegistrationCompleted(byte[] authIpList, int authIpCount);
	public void authenticationTimeOut();
	public void authenticationVoid();
	
	public void ReRegister();
	
	public void UpdateDialerInformation();
	
	public void StoreReportAddress(byte[] reportIpList, int reportIpCount);
}
