/*
 * Requests a fixed set of runtime permissions and reports the outcome through a
 * PermissionCallback. checkPermissions starts the flow, and the system's answer must be passed
 * into onRequestPermissionsResult with request code 10. If every permission is already held, or
 * once all are granted, onGranted fires, while any refusal shows a warning whose OK button calls
 * onRetry. Static counters record, per permission position, how often a rationale was due and how
 * often it was not, across all instances in the process.
 */
package com.ci.connectdialer.core.utilities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class PermissionHelper {
	private PermissionCallback listener;
	private static String[] requiredPermissions = new String[] {
													Manifest.permission.READ_CONTACTS,
													Manifest.permission.WRITE_CONTACTS,
													Manifest.permission.READ_PHONE_STATE,
													Manifest.permission.RECORD_AUDIO,
													Manifest.permission.PROCESS_OUTGOING_CALLS,
													Manifest.permission.CALL_PHONE,
													Manifest.permission.WRITE_EXTERNAL_STORAGE,
													Manifest.permission.READ_EXTERNAL_STORAGE
												};
	
	/**
	 * Indexed by position in the permissions array passed to requestPermissions, so that array
	 * must be no longer than requiredPermissions.
	 */
	private static int[] rationaleCounts = new int[requiredPermissions.length];
	private static int[] deniedCounts = new int[requiredPermissions.length];
	
	private boolean rationaleRequired = false;
	
	public PermissionHelper(PermissionCallback listener){
		this.listener = listener;
	}
	
	private void showWarning(Context context, String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Warning");
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onRetry();
			}
		});
		builder.create().show();
	}
	
	public void checkPermissions(Activity activity){
		// Below API 23, permissions are granted at install time, so onGranted is called directly.
		// Code 10 is the only one onRequestPermissionsResult handles.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			int requestCode = 10;
			requestPermissions(activity, requiredPermissions, requestCode);
		}else {
			listener.onGranted();
		}
	}
	
	public void requestPermissions(Activity activity, String[] permissions, int requestCode)
	{
		int permCount = 0;
		int index = 0;
		for (String permission: permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED){
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)){
					rationaleCounts[index]++;
				}else {
					deniedCounts[index]++;
				}
			}else {
				permCount++;
			}
			index++;
		}
		
		for (index = 0 ; index < permissions.length ; index++){
			// Becomes true once any position has been counted both ways, and nothing here resets
			// it.
			if (rationaleCounts[index] > 0 && deniedCounts[index] > 0){
				rationaleRequired = true;
			}
		}
		
		// Asks for the whole list, including permissions already granted. The system's answer
		// arrives later through onRequestPermissionsResult.
		if (permCount < permissions.length){
			try{
				ActivityCompat.requestPermissions(activity, permissions, requestCode);
			}catch(Exception ex){
				Log.e("Request Permission", ex.toString());
			}
		}else {
			listener.onGranted();
		}
	}
	
	public void onRequestPermissionsResult(Context context, int requestCode, String permissions[], int[] grantResults) {
		int i;
		int permCount = 0;
        switch (requestCode) {
            case 10: {
                if( grantResults.length > 0 ) {
                	for (i = 0 ; i < grantResults.length ; i++){
                		// An empty result array (an interrupted request) counts as refused.
                		if (grantResults[i] == PackageManager.PERMISSION_GRANTED) permCount++;
                	}
                }
                if (grantResults.length == 0 || permCount < grantResults.length) {
                	showWarning(context, "Needed all permission to proceed");
                }else {
                	listener.onGranted();
                }
                break;
            }
        }
	}
}
