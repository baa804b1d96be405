package com.ci.connectdialer.core.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds the session, the one CallManager, and, registered for network changes, reports going
 * offline to it.
 */
public class ConnectionReceiver extends BroadcastReceiver {

    private static CallManager session = null;

    /**
     * The session, made on first use.
     */
    public static synchronized CallManager getSession() {
        if (session == null) {
            session = new CallManager();
        }
        return session;
    }

    /**
     * Releases the session's resources and drops it; the next getSession makes a new one.
     */
    public static synchronized void closeSession() {
        if (session != null) {
            session.releaseResources();
            session = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CallManager current;
        synchronized (ConnectionReceiver.class) {
            current = session;
        }
        // Only a running session has anything to report to.
        if (current != null && !PhoneUtils.isNetworkConnected(context)) {
            current.reportOffline();
        }
    }
}
