/*
 * Connects the native call library to the app. The constructor registers this object as a status
 * listener and attaches an AuthManager and a BalanceChecker to the library. The library then
 * drives onState, which updates the static call flags, stores each finished call in the call log
 * store, starts and stops the ringtone and media stream, and passes each state to the
 * CallStateListener, the UI listener and CksTabService. placeCall, acceptCall and cancelCall hand
 * their work to the library on new threads. Most state is static and shared by the whole app, so
 * releaseResources comes last: it nulls nativeLibrary and resets those fields.
 */
package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CallLog;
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

public class CallManager implements StatusListener {

    /**
     * Set by the constructor and nulled by releaseResources. Calls into it here check for null,
     * except ECallEstablished, which fetches the instance again through getInstance.
     */
    public static CksNativeLibrary nativeLibrary = null;

    /**
     * The audio for one call. startMediaStream creates it on ECalling or ECallReceiving, and
     * stopMediaStream releases it when the call falls back to ERegistered or the session is
     * released.
     */
    public AudioChannel mediaStream;

    private AuthManager authListener = null;
    private BalanceChecker balanceListener = null;

    /**
     * The last state that onState saw. JBalanceReceived never replaces it, so reportOffline can
     * still find ERegistered after a balance update.
     */
    public static CallState currentState = CallState.EAccessPoint;

    public static String stateMessage = "";

    /**
     * Set by ECalling, ECallReceiving or ERinging and cleared by the next ERegistered.
     * ECallEstablished is ignored while this is false.
     */
    public static boolean callInProgress = false;

    public static boolean speakerOn;

    public static boolean bluetoothOn;

    /**
     * Set only by ECallReceiving. At ECallEstablished it retypes the log entry as incoming.
     */
    public static boolean incomingCall = false;

    /**
     * Holds the last accepted balance message, which is at most 20 characters.
     */
    public static String balanceText = "";

    public static boolean callEstablished = false;

    /**
     * The entry being filled during a call. startCallRecord replaces it, ECallEstablished stamps
     * the answer time, and ERegistered inserts it into the store.
     */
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
     * If getInstance returns null, no listeners are created, so connect, reconnect and the
     * balance-timer handling later do nothing.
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

    /**
     * Does nothing when no stream exists, for example before ECalling or after stopMediaStream.
     * The shown callers pass only 2 and -2.
     */
    public void setMediaDirection(int direction) {
        if (mediaStream != null) {
            mediaStream.setDirection(direction);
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
     * computes a duration when the answer time is positive. A direction above 1 gives an outgoing
     * entry and anything else a missed one: placeCall passes 2 and an incoming call passes -2. The
     * contact name is looked up only for a non-empty number.
     */
    public void startCallRecord(int direction, String number, long contactId) {
        currentCall = new CallLogEntry();
        currentCall.baseTime = 0L;
        currentCall.setName("");
        currentCall.setNumber(number == null ? "" : number);
        currentCall.setDuration(0L);
        currentCall.setDate(Calendar.getInstance().getTimeInMillis());
        currentCall.setAnswerTime(-1L);
        currentCall.setContactId(contactId);
        if (direction > 1)
            currentCall.setType(CallLog.Calls.OUTGOING_TYPE);
        else
            currentCall.setType(CallLog.Calls.MISSED_TYPE);
        if (number != null && !number.equals("")) {
            Context appContext = CksTabService.getAppContext();
            currentCall.setName(PhoneUtils.getContactName(appContext, number, contactId));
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

    /**
     * Static, so one UI listener serves every instance, and each setUiListener call replaces the
     * previous listener.
     */
    private static UiListener uiListener;

    public static void setUiListener(UiListener listener) {
        uiListener = listener;
    }

    public static boolean registered = false;
    public static boolean connectionLost = false;

    /**
     * Stays in effect until clearCustomMccMnc or resetCallState restores the "0" values.
     */
    public static void setCustomMccMnc(String mcc, String mnc) {
        customMccMncSet = true;
        customMcc = mcc;
        customMnc = mnc;
    }

    /**
     * The native cancel runs on a new thread, so the caller returns at once. The resulting state
     * change comes back later through onState.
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
     * On the worker thread, the ringtone is silenced before the native accept.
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

    /**
     * Setting the field to null makes repeated calls do nothing, and a later ECallReceiving
     * creates a fresh ringtone.
     */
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

    /**
     * Receives states from forwardStatus. releaseResources clears it.
     */
    private CallStateListener statusListener;

    public void setStatusListener(CallStateListener listener) {
        statusListener = listener;
    }

    /**
     * Synchronized on this instance, like onState, so a forward from another thread waits until
     * the current onState finishes.
     */
    public synchronized void forwardStatus(CallState state, String message) {
        if (statusListener != null) {
            statusListener.onCallState(state, message);
        }
    }

    /**
     * On a new thread, a log entry with direction 2 (outgoing) is started before CallToNumber. It
     * then already exists when ECallEstablished sets its answer time. Without a library, neither
     * step happens.
     */
    public void placeCall(String name, final String number, final long contactId) {
        new Thread(new Runnable() {
            public void run() {
                if (CallManager.nativeLibrary != null) {
                    startCallRecord(2, number, contactId);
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

    /**
     * Cancels the balance timers and pushes an empty balance to the library before AuthManager
     * restarts. Unlike reconnect it keeps balanceText, so the old balance stays cached until a new
     * JBalanceReceived arrives.
     */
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
     * Acts only while registered. It asks the library to report EConnectionError with an offline
     * message; if that state reaches onState, a delayed reconnect is scheduled.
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

    /**
     * Creates the stream only while the library exists, so nothing is created after
     * releaseResources.
     */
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
     * Waits 5000 ms on a new thread and then reconnects. An interrupt during the sleep is
     * swallowed, and the reconnect is skipped.
     */
    public void scheduleReconnect() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(5000);
                    reconnect();
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Called by the native library. Being synchronized, it handles states one at a time. Each
     * state except JBalanceReceived is first stored in currentState and stateMessage. After the
     * switch, each non-null state is also sent to CksTabService with its ordinal and the
     * chronometer base.
     */
    @Override
    public synchronized void onState(CallState state, String message) {

        // chronometer base passed to the service, -1 when no call is running
        long base = -1;

        Context context = CksTabService.getAppContext();
        // A balance update must not overwrite the call state that other code tests.
        if (state != CallState.JBalanceReceived) {
            currentState = state;
            stateMessage = message;
        }
        switch (state) {

            case EAuthenticating:
            case ERegistering:
                forwardStatus(state, message);
                break;
            // A return to ERegistered ends any running call. The flags are cleared, audio stops,
            // and the duration is the time from answer to now in ms. The entry is then stored and
            // recording is finished. Example: answered at 10,000 ms and ended at 75,000 ms gives
            // 65,000 ms, while an unanswered call keeps answer time -1 and duration 0.
            case ERegistered:
                forwardStatus(state, message);
                if (callInProgress) {
                    callInProgress = false;
                    incomingCall = false;
                    callEstablished = false;
                    stopRingtone();
                    stopMediaStream();
                    if (currentCall != null && currentCall.getAnswerTime() > 0) {
                        currentCall.setDuration(Calendar.getInstance().getTimeInMillis()
                                - currentCall.getAnswerTime());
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
                forwardStatus(state, message);
                break;
            // Every balance response cancels the balance timers. Only a non-null message of 20
            // characters or fewer is forwarded and cached; a 25-character message, for example, is
            // dropped.
            case JBalanceReceived:
                if (balanceListener != null) {
                    balanceListener.cancelTimers();
                }
                if (message != null && message.length() <= 20) {
                    forwardStatus(state, message);
                    balanceText = message;
                }
                break;
            // Each connection error schedules another delayed reconnect, so repeated errors keep
            // retrying every 5 seconds.
            case EConnectionError:
                forwardStatus(state, message);
                scheduleReconnect();
                break;
            case EAuthenticationError:
                forwardStatus(state, message);
                break;
            // Forwarded only while an AuthManager exists, so nothing is forwarded after
            // releaseResources.
            case EAuthTrying:
                if (authListener != null) {
                    forwardStatus(state, message);
                }
                break;
            // Ignored unless a call is in progress. The RTP queue is initialised, and the answer
            // time and chronometer base are recorded. The base is then sent to the service in
            // place of -1.
            case ECallEstablished:
                if (!callInProgress)
                    break;
                stopRingtone();
                callEstablished = true;
                CksNativeLibrary.getInstance().initRtpQueue();

                if (currentCall != null) {
                    currentCall.setAnswerTime(Calendar.getInstance().getTimeInMillis());
                    currentCall.baseTime = SystemClock.elapsedRealtime();
                    // An answered incoming call becomes incoming, replacing the missed type set in
                    // startCallRecord.
                    if (incomingCall)
                        currentCall.setType(CallLog.Calls.INCOMING_TYPE);
                    base = currentCall.baseTime;
                }
                RtpPlayerThread.trackReady = 1;
                // Direction 2 is set only while the sender is not running, and -2 only while the
                // player is not.
                if (mediaStream != null) {
                    if (!mediaStream.isSending())
                        setMediaDirection(2);
                }
                if (mediaStream != null) {
                    if (!mediaStream.isReceiving())
                        setMediaDirection(-2);
                }
                notifyUiListener();
                break;
            // An outgoing call starts its media stream here, before any answer. placeCall has
            // already created its log entry.
            case ECalling:
                callInProgress = true;
                startMediaStream();
                notifyUiListener();
                break;
            // Marks an incoming call and rings it if the ring volume allows. It then starts a
            // missed-type log entry and the media stream.
            case ECallReceiving:
                callInProgress = true;
                incomingCall = true;

                if (context != null) {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        // The ringtone plays only when the ring volume is above zero.
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        int audioVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                        if (audioVolume > 0) {
                            String defaultRingtoneUri = Settings.System.DEFAULT_RINGTONE_URI.toString();
                            if (!TextUtils.isEmpty(defaultRingtoneUri)) {
                                ringtone = RingtoneManager.getRingtone(context, Uri.parse(defaultRingtoneUri));
                                if (ringtone != null)
                                    ringtone.play();
                            }
                        }
                    }
                }

                // For an incoming call the number arrives in message, and there is no contact
                // id (-1).
                startCallRecord(-2, message, -1);
                startMediaStream();
                notifyUiListener();
                break;
            case EInvited:
                // Unlike ECallEstablished, both directions are set unconditionally.
                setMediaDirection(2);
                setMediaDirection(-2);
                break;
            // Only marks the call as running. No ringtone or stream is started for this state.
            case ERinging:
                callInProgress = true;
                notifyUiListener();
                break;
        }
        // base stays -1 unless ECallEstablished took it from the current entry.
        if (context != null && state != null) {
            Intent dialService = new Intent(context, CksTabService.class);
            dialService.putExtra("state", state.ordinal());
            dialService.putExtra("base", base);
            context.startService(dialService);
        }

    }

}
