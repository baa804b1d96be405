package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.ci.connectdialer.core.auth.AuthManager;
import com.ci.connectdialer.core.auth.BalanceChecker;
import com.ci.connectdialer.core.b.CallLogEntry;
import com.ci.connectdialer.core.b.CallLogStore;
import com.ci.connectdialer.core.c.AudioChannel;
import com.ci.connectdialer.core.c.AudioController;
import com.ci.connectdialer.core.c.RtpPlayerThread;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.ckslib.StatusListener;
import com.signal.CallState;

import java.util.Calendar;

/**
 * Receives native status callbacks and keeps call state in static fields, so other classes can
 * read it without holding this instance.
 */
public class CallManager implements StatusListener {

    public static CksNativeLibrary nativeLibrary = null;

    public AudioChannel mediaStream;

    private AuthManager authListener = null;
    private BalanceChecker balanceListener = null;

    public static CallState currentState = CallState.EAccessPoint;

    public static String stateMessage = "";

    public static boolean callInProgress = false;

    public static boolean speakerOn;

    public static boolean bluetoothOn;

    public static boolean incomingCall = false;

    public static String balanceText = "";

    public static boolean callEstablished = false;

    public static CallLogEntry currentCall;

    public static int micGainDb = 6;

    public static float micGain = 2;

    public static float playbackRate = 1;

    public static boolean useCustomAuthIp = false;

    public static boolean useCustomDnsIp = false;
    public static boolean micMuted;
    public static Ringtone ringtone;
    public static boolean skipAuthIpsOnce = false;

    public static boolean customMccMncSet = false;
    public static String customMcc = "0";
    public static String customMnc = "0";
    public static float speakerGain = 1;
    public static int speakerGainDb = 0;
    public static int gainStepDb = 6;

    /**
     * The status, auth and balance listeners are registered only when a native library instance
     * exists. Otherwise authListener and balanceListener stay null and the methods that check them
     * do nothing.
     */
    public CallManager() {
        nativeLibrary = CksNativeLibrary.getInstance();
        if (CallManager.nativeLibrary != null) {
            CallManager.nativeLibrary.addStatusListener(this);
            authListener = new AuthManager(nativeLibrary);
            CallManager.nativeLibrary.addAuthResponseListener(authListener);
            balanceListener = new BalanceChecker();
            CallManager.nativeLibrary.addBalanceListener(balanceListener);
        }
    }

    public void sendMediaEvent(int event) {
        if (mediaStream != null) {
            mediaStream.sendEvent(event);
        }
    }

    /**
     * Clears the per-call flags and the custom MCC and MNC, and also the registration and
     * connection-lost flags.
     */
    public static void resetCallState() {
        useCustomAuthIp = false;
        useCustomDnsIp = false;
        skipAuthIpsOnce = false;
        clearCustomMccMnc();
        registered = false;
        connectionLost = false;
    }

    /**
     * Starts a fresh log entry. An answer time of -1 means "not answered", and ERegistered only
     * computes a duration when the answer time is positive. An i above 1 gives type 2 and anything
     * else gives type 3: placeCall passes 2 and an incoming call passes -2. The contact name is
     * looked up only for a non-empty number.
     */
    public void startCallRecord(int i, String caller, long j) {
        currentCall = null;
        currentCall = new CallLogEntry();
        currentCall.baseTime = 0L;
        currentCall.setName("");
        currentCall.setNumber(caller == null ? "" : caller);
        currentCall.setDuration(0L);
        currentCall.setDate(Calendar.getInstance().getTimeInMillis());
        currentCall.setAnswerTime(-1L);
        currentCall.setContactId(j);
        if (i > 1)
            currentCall.setType(2);
        else
            currentCall.setType(3);
        if (caller != null && !caller.equals("")) {
            Context appContext = CksTabService.getAppContext();
            currentCall.setName(PhoneUtils.getContactName(appContext, caller, j));
        }
    }

    /**
     * The session: the one instance that ConnectionReceiver holds.
     */
    public static CallManager getInstance() {
        return ConnectionReceiver.getSession();
    }

    public interface UiListener {
        void onUiUpdate();
    }

    private static UiListener uiListener;

    public static void setUiListener(UiListener listener) {
        uiListener = listener;
    }

    public static boolean registered = false;
    public static boolean connectionLost = false;

    public static void setCustomMccMnc(String mcc, String mnc) {
        customMccMncSet = true;
        customMcc = mcc;
        customMnc = mnc;
    }

    /**
     * The native call runs on a new thread so the caller is not blocked.
     */
    public static void cancelCall() {
        new Thread(new Runnable() {
            public void run() {
                if (CallManager.nativeLibrary != null) {
                    CallManager.nativeLibrary.CancelCall();
                }
            }
        }).start();
    }

    /**
     * The ringtone is stopped before the native accept.
     */
    public static void acceptCall() {
        new Thread(new Runnable() {
            public void run() {
                CallManager.stopRingtone();
                if (CallManager.nativeLibrary != null) {
                    CallManager.nativeLibrary.AcceptCall();
                }
            }
        }).start();
    }

    public static void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    public static void clearCustomMccMnc() {
        customMcc = "0";
        customMnc = "0";
        customMccMncSet = false;
    }

    private CallStateListener statusListener;

    public void setStatusListener(CallStateListener listener) {
        statusListener = listener;
    }

    /**
     * A no-op when no listener is set. Only one listener is held, and setting a new one replaces
     * the old one.
     */
    public synchronized void forwardStatus(CallState state, String message) {
        if (statusListener != null) {
            statusListener.onCallState(state, message);
        }
    }

    public void placeCall(String caller, final String number, final long caller_id) {
        new Thread(new Runnable() {
            public void run() {
                if (CallManager.nativeLibrary != null) {
                    // The record is created before dialing on the same thread, so it already
                    // exists when CallToNumber is made.
                    startCallRecord(2, number, caller_id);
                    CallManager.nativeLibrary.CallToNumber(number);
                }
            }
        }).start();
    }

    /**
     * Unlike connect, this also clears the cached balanceText, and it has AuthManager reconnect
     * instead of restart.
     */
    public void reconnect() {
        if (balanceListener != null) {
            balanceListener.cancelTimers();
            balanceText = "";
        }
        if (CallManager.nativeLibrary != null) {
            CallManager.nativeLibrary.receivedBalance("");
        }
        if (authListener != null) {
            authListener.reconnect();
        }
    }

    public void connect() {
        if (balanceListener != null) {
            balanceListener.cancelTimers();
        }
        if (CallManager.nativeLibrary != null) {
            CallManager.nativeLibrary.receivedBalance("");
        }
        if (authListener != null) {
            authListener.restart();
        }
    }

    /**
     * Only a registered state is downgraded to a connection error. Every other state is left as it
     * is.
     */
    public void reportOffline() {
        if (nativeLibrary != null && currentState == CallState.ERegistered)
            nativeLibrary.UpdateDialerState(CallState.EConnectionError.getValue(), "You are offline!");
    }

    /**
     * A running call's ringtone and media stream are stopped, listeners are detached before onExit,
     * and all shared state is reset afterwards. From then on nativeLibrary is null, so the calls
     * that check it do nothing.
     */
    public void releaseResources() {
        stopRingtone();
        stopMediaStream();
        if (authListener != null) {
            authListener.detachListener();
            authListener = null;
        }
        if (balanceListener != null) {
            balanceListener.cancelTimers();
            balanceListener = null;
        }
        if (nativeLibrary != null) {
            nativeLibrary.onExit();
            nativeLibrary = null;
        }
        currentState = CallState.EAccessPoint;
        stateMessage = "";
        callInProgress = false;
        incomingCall = false;
        balanceText = "";
        currentCall = null;
        statusListener = null;
    }

    public void startMediaStream() {
        if (nativeLibrary != null) {
            mediaStream = new AudioController(nativeLibrary, 8000, 160);
        }
    }

    public void stopMediaStream() {
        if (mediaStream != null) {
            mediaStream.stop();
            mediaStream = null;
        }
    }

    public void notifyUiListener() {
        if (uiListener != null) {
            uiListener.onUiUpdate();
        }
    }

    /**
     * Waits 5 s off the calling thread, then refreshes. An interrupt or any exception silently
     * drops the retry.
     */
    public void scheduleReconnect() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(5000);
                    reconnect();
                } catch (Exception localException) {
                }
            }
        }).start();
    }

    @Override
    public synchronized void onState(CallState paramCallState, String paramString) {

        // chronometer base passed to the service, -1 when no call is running
        long cc_base = -1;

        Context context = CksTabService.getAppContext();
        // Balance messages never overwrite currentState or stateMessage, so those keep the last
        // call or registration state.
        if (paramCallState != CallState.JBalanceReceived) {
            currentState = paramCallState;
            stateMessage = paramString;
        }
        switch (paramCallState) {

            case EAuthenticating:
            case ERegistering:
                forwardStatus(paramCallState, paramString);
                break;
            case ERegistered:
                forwardStatus(paramCallState, paramString);
                // ERegistered while a call is in progress means the call ended. Example: answered
                // at 10000 ms and ended at 70000 ms gives a duration of 60000 ms. An unanswered
                // call keeps duration 0.
                if (callInProgress) {
                    callInProgress = false;
                    incomingCall = false;
                    callEstablished = false;
                    stopRingtone();
                    stopMediaStream();
                    if (currentCall != null && currentCall.getAnswerTime() > 0) {
                        long n = Calendar.getInstance().getTimeInMillis();
                        currentCall.setDuration(n - currentCall.getAnswerTime());
                    }
                    if (context != null) {
                        // A store is opened for each insert and closed even when it fails. Only
                        // SQLException is caught.
                        CallLogStore store = new CallLogStore(context);
                        try {
                            store.open();
                            store.insert(currentCall);
                        } catch (SQLException sql_ex) {
                            sql_ex.printStackTrace();
                        } finally {
                            store.close();
                        }
                    }
                    CallRecorder.getInstance().finishRecording(context);
                    notifyUiListener();
                }
                break;
            case EUnregistered:
                forwardStatus(paramCallState, paramString);
                break;
            case JBalanceReceived:
                if (balanceListener != null) {
                    balanceListener.cancelTimers();
                }
                // A null balance, or one longer than 20 characters, is ignored, but the timers are
                // already cancelled by then.
                if (paramString != null && paramString.length() <= 20) {
                    forwardStatus(paramCallState, paramString);
                    balanceText = paramString;
                }
                break;
            case EConnectionError:
                forwardStatus(paramCallState, paramString);
                scheduleReconnect();
                break;
            case EAuthenticationError:
                forwardStatus(paramCallState, paramString);
                break;
            case EAuthTrying:
                if (authListener != null) {
                    forwardStatus(paramCallState, paramString);
                }
                break;
            case ECallEstablished:
                // Ignored unless ECalling, ECallReceiving or ERinging set callInProgress first.
                if (!callInProgress)
                    break;
                stopRingtone();
                callEstablished = true;
                CksNativeLibrary.getInstance().initRtpQueue();

                if (currentCall != null) {
                    long l2 = Calendar.getInstance().getTimeInMillis();
                    currentCall.setAnswerTime(l2);
                    // baseTime uses elapsedRealtime, the chronometer clock, while the answer time
                    // uses wall-clock time for the duration.
                    currentCall.baseTime = SystemClock.elapsedRealtime();
                    // An answered incoming call becomes type 1, replacing the type 3 set in
                    // startCallRecord.
                    if (incomingCall)
                        currentCall.setType(1);
                    cc_base = currentCall.baseTime;
                }
                RtpPlayerThread.trackReady = 1;
                // Event 2 is sent only while playback has not started, and -2 only while capture
                // has not.
                if (mediaStream != null) {
                    if ((!mediaStream.isPlaybackStarted()))
                        sendMediaEvent(2);
                }
                if (mediaStream != null) {
                    if (!mediaStream.isCaptureStarted())
                        sendMediaEvent(-2);
                }
                notifyUiListener();
                break;
            case ECalling:
                callInProgress = true;
                startMediaStream();
                notifyUiListener();
                break;
            case ECallReceiving:
                callInProgress = true;
                incomingCall = true;

                if (context != null) {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        int audioVolume = 0;
                        // Mode 0 is AudioManager.MODE_NORMAL. Stream 2 is STREAM_RING, so the
                        // ringtone plays only when the ring volume is above zero.
                        audioManager.setMode(audioVolume);
                        audioVolume = audioManager.getStreamVolume(2);
                        if (audioVolume > 0) {
                            String defaultRingtoneUri = Settings.System.DEFAULT_RINGTONE_URI.toString();
                            if (!TextUtils.isEmpty(defaultRingtoneUri)) {
                                ringtone = null;
                                ringtone = RingtoneManager.getRingtone(context, Uri.parse(defaultRingtoneUri));
                                if (ringtone != null)
                                    ringtone.play();
                            }
                        }
                    }
                }

                // For an incoming call the number arrives in paramString, and there is no contact
                // id (-1).
                startCallRecord(-2, paramString, -1);
                startMediaStream();
                notifyUiListener();
                break;
            case EInvited:
                // Unlike ECallEstablished, both events are sent unconditionally.
                sendMediaEvent(2);
                sendMediaEvent(-2);
                break;
            case ERinging:
                callInProgress = true;
                notifyUiListener();
                break;
        }
        // Every non-null state, including unhandled ones, reaches CksTabService. The base stays -1
        // except right after a call is established.
        if (context != null && paramCallState != null) {
            Intent dialService = new Intent(context, CksTabService.class);
            dialService.putExtra("state", paramCallState.ordinal());
            dialService.putExtra("base", cc_base);
            context.startService(dialService);
        }

    }

}
