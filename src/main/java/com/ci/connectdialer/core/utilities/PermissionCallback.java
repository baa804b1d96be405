/*
 * Outcome callback for PermissionHelper: either all permissions are granted or a retry is
 * requested.
 */
package com.ci.connectdialer.core.utilities;

public interface PermissionCallback {
	public void onGranted();
	public void onRetry();
}
