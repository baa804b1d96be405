/*
 * Shows and cancels one notification. The notification id and content come from a statically set
 * NotificationProvider that every instance shares, while each instance holds its own
 * NotificationManager.
 */
package com.ci.connectdialer.core.utilities;

import android.app.Notification;
import android.app.NotificationManager;

public class NotificationHelper {
	public interface NotificationProvider {
		int getNotificationId();
		
		Notification buildNotification(String text, long when);
	}
	
	private static NotificationProvider provider;
	private NotificationManager notificationManager;
	
	public NotificationHelper(NotificationManager notificationManager){
		this.notificationManager = notificationManager;
	}
	
	public static void setProvider(NotificationProvider notificationProvider){
		provider = notificationProvider;
	}
	
	/**
	 * Requires setProvider to have been called first.
	 */
	public void cancelNotification(){
		if (notificationManager != null){
			notificationManager.cancel(provider.getNotificationId());
		}
	}
	
	public void showNotification(String text, long when){
		// Nothing is shown for empty text or an unset provider, and a null Notification is
		// skipped.
		if (text == null || text.length() == 0 || provider == null) return;
		
		Notification noti = provider.buildNotification(text, when);
		if (noti != null) {
			notificationManager.notify(provider.getNotificationId(), noti);
		}
	}
}
