package com.ci.connectdialer.core.utilities;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.signal.CallState;

/**
 * The app's running service: the context the session's classes use, and the status notification.
 * CallManager.onState starts it with the "state" (a CallState ordinal) and "base" (the call's
 * chronometer base, -1 when no call runs) extras.
 */
public class CksTabService extends Service {

    private static CksTabService instance = null;
    private NotificationHelper notificationHelper;
    private boolean notificationShown = false;

    /**
     * The running service, null before it is created and after it is destroyed.
     */
    public static CksTabService getInstance() {
        return instance;
    }

    /**
     * The application context of the running service, null when none runs.
     */
    public static Context getAppContext() {
        CksTabService service = instance;
        return service == null ? null : service.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        notificationHelper = new NotificationHelper((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("state")) {
            String text = stateText(CallState.values()[intent.getIntExtra("state", 0)]);
            long base = intent.getLongExtra("base", -1);
            // A running call shows the wall-clock time it was answered.
            long when = System.currentTimeMillis();
            if (base > 0) {
                when -= SystemClock.elapsedRealtime() - base;
            }
            if (text != null) {
                notificationHelper.showNotification(text, when);
                notificationShown = true;
            }
        } else if (intent != null && AppSettings.hasAccount(this) && CallManager.currentState == CallState.EAccessPoint) {
            // The app's start (MainActivity.startApp): an account saved before signs in now.
            ConnectionReceiver.getSession().connect();
        }
        return START_STICKY;
    }

    /**
     * The words shown for a state, as the status panel names them; null for data-only states.
     */
    private static String stateText(CallState state) {
        switch (state) {
            case EAuthTrying:
            case EAuthenticating:
            case EReconnecting:
                return "Searching";
            case ERegistering:
                return "Connecting";
            case ERegistered:
                return "Connected";
            case EAuthenticationError:
            case EUnregistered:
            case EConnectionError:
                return "INVALID";
            case ECalling:
                return "Calling";
            case ERinging:
                return "Ringing";
            case ECallReceiving:
                return "Incoming call";
            case ECallEstablished:
                return "In call";
            default:
                return null;
        }
    }

    @Override
    public void onDestroy() {
        if (notificationShown) {
            notificationHelper.cancelNotification();
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
