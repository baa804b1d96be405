/*
 * Drives the full-screen in-call UI for a single call whose data and state live in static
 * `CallManager` fields. `onCreate` builds the views through `initViews`, which also resets the
 * per-call audio flags, restores saved mic and speaker gain, and builds a volume popup that closes
 * itself after a delay. `onResume` reads `CallManager.currentState` to set the state label, the
 * accept/end rows and the call timer. When `CallManager.callInProgress` is false it shows
 * termination and hands off to `BringToFrontActivity` after a delay. Button presses and volume or
 * back keys change the shared `CallManager` flags, the native mute, Bluetooth SCO, recording and
 * RTP playback volume, while `onStart` and `onStop` hold a screen wake lock and a keyguard disable
 * only while the screen is visible.
 */
package com.ci.connectdialer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.ci.connectdialer.core.c.RtpPlayerThread;
import com.ci.connectdialer.core.utilities.CallManager;
import com.ci.connectdialer.core.utilities.CallRecorder;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.PhoneUtils;
import com.ci.connectdialer.core.utilities.PrefsHelper;
import com.rey.material.widget.Slider;
import com.signal.CallState;
import com.tajahmed.social.R;

/**
 * Also serves as the click listener for every call-control button, so all button handling passes
 * through `onClick`.
 */
public class IncallActivity extends Activity implements View.OnClickListener {

    /**
     * Main-thread handler for messages sent to this screen. What 0 is the delayed exit that
     * `onResume` posts once the call has ended. What 1 starts the call timer when the call becomes
     * established.
     */
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Opens `BringToFrontActivity` and closes this screen; `onResume` posts this two
                // seconds after it sees that no call is in progress.
                case 0:
                    final Intent i = new Intent();
                    i.setClass(IncallActivity.this, BringToFrontActivity.class);
                    startActivity(i);
                    finish();
                    break;
                // The `callEstablished` check stops the timer from being re-based if `onResume`
                // has already started it. Unlike the `onResume` path, this path leaves the
                // voice-call stream volume unchanged.
                case 1:
                    if (!callEstablished && CallManager.currentCall != null) {
                        elapsedTimer.setBase(CallManager.currentCall.baseTime);
                        elapsedTimer.start();
                        callEstablished = true;
                        stateText.setText(R.string.call_established);
                    }
                default:
                    break;
            }
        }
    };
    private Dtmfpad dtmfPad;
    private Chronometer elapsedTimer;
    /**
     * Guards one-time setup of the established state (timer start, and in `onResume` the max
     * stream volume). `onStart` also reads it to decide whether to restart the timer.
     */
    private boolean callEstablished;
    /**
     * Created and acquired in `onStart`, then released and nulled in `onStop`, so a fresh lock
     * exists only while the activity is visible.
     */
    private PowerManager.WakeLock wakeLock;
    private KeyguardManager.KeyguardLock keyguardLock;
    private TableRow acceptRow;
    private TableRow callEndRow;
    private TextView stateText;
    private AudioManager audioManager;
    private ImageView acceptButton;
    private ImageView recordButton;
    private ImageView rejectButton;
    private ImageView speakerButton;
    private ImageView micButton;
    private ImageView bluetoothButton;
    private ImageView contactIcon;
    private ImageView powerVoiceIcon;
    private TextView micGainLabel;
    /**
     * Volume popup built once in `initViews`; both volume-key paths update its slider, and it
     * dismisses itself three seconds after it is shown or last moved.
     */
    private AlertDialog volumeDialog;
    private Slider volumeSlider;
    /**
     * Posted by the popup's show listener and by each slider move, and removed on dismiss, so the
     * popup closes three seconds after the last activity.
     */
    final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (volumeDialog.isShowing()) {
                volumeDialog.dismiss();
            }
        }
    };

    /**
     * Runs once from `onCreate` after `setContentView`, so every view lookup resolves against
     * `incall_layout`. The fields it assigns are used by every later lifecycle and click method.
     */
    private void initViews() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        dtmfPad = (Dtmfpad) findViewById(R.id.dtmfpad);
        elapsedTimer = (Chronometer) findViewById(R.id.callElapsed);
        final TextView nameText = (TextView) findViewById(R.id.incall_name);
        final TextView numberText = (TextView) findViewById(R.id.incall_number);
        stateText = (TextView) findViewById(R.id.incall_state);
        contactIcon = (ImageView) findViewById(R.id.contact_icon);

        final ImageView hangupButton = (ImageView) findViewById(R.id.button_end_call);
        acceptButton = (ImageView) findViewById(R.id.button_accept_call);
        recordButton = (ImageView) findViewById(R.id.button_record_call);
        rejectButton = (ImageView) findViewById(R.id.button_reject_call);
        speakerButton = (ImageView) findViewById(R.id.speaker);
        final ImageView dtmfButton = (ImageView) findViewById(R.id.dtmf);
        micButton = (ImageView) findViewById(R.id.mic);
        bluetoothButton = (ImageView) findViewById(R.id.btooth);
        powerVoiceIcon = (ImageView) findViewById(R.id.power_voice);
        micGainLabel = (TextView) findViewById(R.id.text_power_lavel);

        acceptRow = (TableRow) findViewById(R.id.incall_accept_row);
        callEndRow = (TableRow) findViewById(R.id.incall_callend_row);

        // add listeners
        hangupButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        dtmfButton.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);
        micButton.setOnClickListener(this);
        powerVoiceIcon.setOnClickListener(this);

        // Each new screen starts with mic unmuted and speaker and Bluetooth off, because the
        // `onClick` toggles flip these shared flags rather than reading the hardware.
        callEstablished = false;
        CallManager.micMuted = false;
        CallManager.speakerOn = false;
        CallManager.bluetoothOn = false;

        if (CallManager.currentCall != null) {
            nameText.setText(CallManager.currentCall.getName());
            numberText.setText(CallManager.currentCall.getNumber());
            loadContactPhoto();
        }

        // Gain is stored in dB (default 6) and turned into a linear amplitude factor, 10^(dB/20).
        // For example, 6 dB gives about 1.995, 12 dB about 3.98 and 18 dB about 7.94.
        CallManager.micGainDb = PrefsHelper.getInt(CksTabService.getAppContext(), "mic_gain_in_db", 6);
        // convert the mic gain from dB to a linear factor
        CallManager.micGain = (float) Math.pow(10.0, CallManager.micGainDb / 20.0);

        updateRecordButton();
        updateMicGainIcon();

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The popup layout is inflated separately from the content view, and its slider is looked
        // up through `popup`, not through `findViewById` on the activity.
        final View popup = inflater.inflate(R.layout.volume_slider_dialog, (ViewGroup) findViewById(R.id.your_dialog_root_element));
        AlertDialog.Builder builder = new AlertDialog.Builder(IncallActivity.this);
        builder.setView(popup);
        // A custom title view replaces the default dialog title; its share and back icons are
        // hidden, leaving only the "Call Volume" text.
        volumeDialog = builder.create();
        View view = inflater.inflate(R.layout.tool_bar_with_share, (ViewGroup) findViewById(R.id.toolbaar_share));
        ImageView share_toolbar = (ImageView) view.findViewById(R.id.share_toolbar);
        ImageView back_toolbar_share = (ImageView) view.findViewById(R.id.back_toolbar_share);
        back_toolbar_share.setVisibility(View.GONE);
        share_toolbar.setVisibility(View.GONE);
        TextView title = (TextView) view.findViewById(R.id.toolbartitle);
        title.setText("Call Volume");
        volumeDialog.setCustomTitle(view);

        // While the popup is showing, key events go to the dialog rather than to the activity's
        // `onKeyDown`, so this listener repeats the volume and back handling. `volumeSlider` is
        // assigned further down, but it is read only when a key arrives, which is after
        // `initViews` returns.
        volumeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Returning false on key release means only key-down events step the volume, so
                // one press moves it by exactly one step.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    // a key has been released
                    return false;
                }

                boolean handled = false;
                // a key has been pressed but not released
                int progress = volumeSlider.getValue();

                // Steps are clamped to the slider's min and max. A press at a limit still calls
                // `setValue` with the value unchanged.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        if (progress < volumeSlider.getMaxValue()) {
                            progress++;
                        }
                        volumeSlider.setValue(progress, true);
                        handled = true;
                        break;

                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        if (progress > volumeSlider.getMinValue()) {
                            progress--;
                        }
                        volumeSlider.setValue(progress, true);
                        handled = true;
                        break;

                    // Back closes the DTMF pad first if it is open; otherwise it closes the popup.
                    // In both cases the key is consumed.
                    case KeyEvent.KEYCODE_BACK:
                        if (dtmfPad.getVisibility() == View.VISIBLE) {
                            dtmfPad.setVisibility(View.GONE);
                        } else {
                            if (volumeDialog.isShowing()) {
                                volumeDialog.dismiss();
                            }
                        }
                        handled = true;
                        break;

                    default:
                        break;
                }

                return handled;
            }
        });

        // The auto-dismiss timer starts only once the popup is actually on screen.
        volumeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                handler.postDelayed(dismissRunnable, 3000);
            }
        });

        // Removing the pending runnable on any dismiss stops a stale callback from firing against
        // a later showing of the popup.
        volumeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(dismissRunnable);
            }
        });

        /**
         * Get the volume value of mobile system
         */

        volumeSlider = (Slider) popup.findViewById(R.id.incall_volumeSlider);
        // Each slider change restarts the three-second dismiss countdown and passes the new
        // integer value straight to the RTP player as its speaker volume.
        volumeSlider.setOnPositionChangeListener(new Slider.OnPositionChangeListener() {
            @Override
            public void onPositionChanged
                    (Slider slider, boolean fromUser,
                     float oldPos, float newPos, int oldValue, int newValue) {
                // remove the post callbacks and
                // post again to dismiss popup
                handler.removeCallbacks(dismissRunnable);
                handler.postDelayed(dismissRunnable, 3000);

                RtpPlayerThread.setSpeakerVolume(newValue);
            }
        });

        // get the system's current volume level
        int level =
                audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        // initialize the slider's value/position
        // to the system's current volume level

        CallManager.speakerGainDb = PrefsHelper.getInt(CksTabService.getAppContext(), "speaker_gain_in_db", 0);

        // The saved speaker gain in dB is converted to slider steps by dividing by `gainStepDb`
        // and is added to the current voice-call volume. For example, a stream volume of 4 with 6
        // dB saved and a 3 dB step gives level 6.
        level = level + (CallManager.speakerGainDb / CallManager.gainStepDb);

        // The slider is set without animation, and the same level is written back to the system
        // voice-call stream, so both start from matching values.
        volumeSlider.setValue(level, false);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, level, 0);

    }

    /**
     * Shows the contact's photo when `PhoneUtils` returns one. Otherwise it shows a grey person
     * icon on a light-grey background.
     */
    private void loadContactPhoto() {
        if (CallManager.currentCall != null) {

            Bitmap bMap = PhoneUtils.getContactPhoto(getApplicationContext(), CallManager.currentCall.getNumber(), CallManager.currentCall.getContactId());
            if (bMap != null) {
                contactIcon.setImageBitmap(bMap);
            } else {
                contactIcon.setImageResource(R.drawable.ic_person_black_48dp);
                contactIcon.setColorFilter(Color.GRAY);
                contactIcon.setBackgroundColor(Color.LTGRAY);
            }
        }
    }

    /**
     * Sets the shared `bluetoothOn` flag and the connected icon; the speaker toggle in `onClick`
     * is refused while this flag is set.
     */
    public void onBluetoothConnected() {
        CallManager.bluetoothOn = true;
        bluetoothButton.setImageResource(R.drawable.ic_bluetooth_connected_black_24dp);
    }

    public void onBluetoothDisconnected() {
        CallManager.bluetoothOn = false;
        bluetoothButton.setImageResource(R.drawable.ic_bluetooth_black_24dp);
    }

    /**
     * Maps the three supported gain levels, 6, 12 and 18 dB, to an icon and label. Any other value
     * leaves the current icon and label unchanged.
     */
    public void updateMicGainIcon() {
        switch (CallManager.micGainDb) {
            case 6:
                powerVoiceIcon.setImageResource(R.drawable.ic_mic_gain_0);
                micGainLabel.setText("Normal");
                break;
            case 12:
                powerVoiceIcon.setImageResource(R.drawable.ic_mic_gain_1);
                micGainLabel.setText("Medium");
                break;
            case 18:
                powerVoiceIcon.setImageResource(R.drawable.ic_mic_gain_2);
                micGainLabel.setText("High");
                break;
            default:
                break;
        }
    }


    /**
     * Cycles 6 → 12 → 18 → 6 dB. A stored value outside these three is left as is but is still
     * converted and saved.
     */
    public void cycleMicGain() {

        if (6 == CallManager.micGainDb) {
            CallManager.micGainDb = 12;
            updateMicGainIcon();
        } else if (12 == CallManager.micGainDb) {
            CallManager.micGainDb = 18;
            updateMicGainIcon();
        } else if (18 == CallManager.micGainDb) {
            CallManager.micGainDb = 6;
            updateMicGainIcon();
        }

        // Recomputed after every step so the linear factor in `CallManager` matches `micGainDb`,
        // using the same 10^(dB/20) formula as `initViews`.
        CallManager.micGain = (float) Math.pow(10.0, CallManager.micGainDb / 20.0);

        // Saved under the same key that `initViews` reads, so the chosen level carries over to the
        // next call.
        PrefsHelper.putInt(CksTabService.getAppContext(), "mic_gain_in_db", CallManager.micGainDb);

    }

    /**
     * Shows a stop icon while the shared recorder reports that it is enabled, and a record icon
     * otherwise; it is called at start-up and after each toggle.
     */
    void updateRecordButton() {
        if (CallRecorder.getInstance().isEnabled()) {
            recordButton.setImageResource(R.drawable.ic_stop_red_48dp);
        } else {
            recordButton.setImageResource(R.drawable.ic_record_rec_red_48dp);
        }
    }


    @Override
    public void onClick(View v) {
        // All button clicks, including accept and hang-up, are ignored while the DTMF pad is
        // visible.
        if ((dtmfPad.getVisibility() != View.VISIBLE)) {
            switch (v.getId()) {

                case R.id.speaker:
                    // Speaker can be toggled only when Bluetooth is off and the call is
                    // established or ringing. The icon is set from the old value before
                    // `speakerOn` is flipped.
                    if (!CallManager.bluetoothOn && (CallManager.currentState != null && CallManager.currentState == CallState.ECallEstablished || CallManager.currentState == CallState.ERinging)) {
                        if (CallManager.speakerOn)
                            speakerButton.setImageResource(R.drawable.ic_volume_up_black_24dp);
                        else
                            speakerButton.setImageResource(R.drawable.ic_volume_off_black_24dp);

                        // Only the shared flag changes here; no `AudioManager` speaker routing is
                        // called in this method.
                        CallManager.speakerOn = !CallManager.speakerOn;
                    }

                    break;

                case R.id.dtmf:
                    // The keypad can be shown only once the call is established; pressing again
                    // hides it.
                    if (CallManager.currentState != null && CallManager.currentState == CallState.ECallEstablished) {
                        if (dtmfPad.getVisibility() == View.GONE) {
                            dtmfPad.setVisibility(View.VISIBLE);
                        } else {
                            dtmfPad.setVisibility(View.GONE);
                        }
                    }
                    break;

                case R.id.mic:
                    if (CallManager.currentState != null && CallManager.currentState == CallState.ECallEstablished) {


                        // The first press mutes the mic and the next press unmutes it.
                        if (CallManager.micMuted) {
                            // Native mute is applied only when the native library exists, but the
                            // flag below flips either way.
                            if (CallManager.nativeLibrary != null) {
                                CallManager.nativeLibrary.SetMute(false);
                                micButton.setImageResource(R.drawable.ic_mic_off_black_24dp);
                            }
                        } else if (CallManager.nativeLibrary != null) {
                            CallManager.nativeLibrary.SetMute(true);
                            micButton.setImageResource(R.drawable.ic_mic_black_24dp);
                        }

                        // Flipped after the native call, so `micMuted` records the state that was
                        // just requested.
                        CallManager.micMuted = !CallManager.micMuted;
                    }
                    break;

                case R.id.btooth:
                    if (!CallManager.speakerOn && (CallManager.currentState != null && CallManager.currentState == CallState.ECallEstablished || CallManager.currentState == CallState.ERinging)) {
                        // The bluetoothOn flag is set by onBluetoothConnected and cleared by
                        // onBluetoothDisconnected, so here it tracks the SCO link this screen
                        // started.
                        if (CallManager.bluetoothOn) {
                            audioManager.stopBluetoothSco();
                            onBluetoothDisconnected();
                        } else {
                            // Any current SCO link is stopped before a new one is started, and the
                            // flag and icon are set at once, without waiting for the link to
                            // connect.
                            audioManager.stopBluetoothSco();
                            audioManager.startBluetoothSco();
                            onBluetoothConnected();
                        }
                    }
                    break;

                case R.id.button_record_call:
                    // The recorder itself decides between start and stop; the button icon is then
                    // re-read from its enabled state.
                    CallRecorder.getInstance().toggleRecording(this);
                    updateRecordButton();
                    break;

                case R.id.power_voice:
                    cycleMicGain();
                    break;

                // Swaps the accept/reject row for the end-call row before asking `CallManager` to
                // answer.
                case R.id.button_accept_call:
                    acceptRow.setVisibility(View.GONE);
                    callEndRow.setVisibility(View.VISIBLE);
                    CallManager.acceptCall();
                    break;

                // Reject and end both go through `cancelCall`; the terminated screen appears when
                // `onResume` later finds no call in progress.
                case R.id.button_reject_call:
                    CallManager.cancelCall();
                    break;

                case R.id.button_end_call:
                    CallManager.cancelCall();
                    break;

                default:
                    break;

            }
        }
    }

    /**
     * Window flags are added and the title feature is requested before `setContentView`, because
     * `requestWindowFeature` must be called before content is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dismisses a non-secure keyguard and ignores cheek touches while the phone is held to the
        // ear during a call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.incall_layout);

        initViews();
    }

    /**
     * Handles volume and back keys while the popup is not showing. Volume keys open the popup,
     * move the slider one step within its bounds, and set the RTP speaker volume directly.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int progress = volumeSlider.getValue();

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (!volumeDialog.isShowing()) {
                    volumeDialog.show();
                }

                if (progress < volumeSlider.getMaxValue()) {
                    progress++;
                }

                volumeSlider.setValue(progress, true);
                RtpPlayerThread.setSpeakerVolume(progress);

                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!volumeDialog.isShowing()) {
                    volumeDialog.show();
                }

                if (progress > volumeSlider.getMinValue()) {
                    progress--;
                }
                volumeSlider.setValue(progress, true);
                RtpPlayerThread.setSpeakerVolume(progress);
                return true;

            // Back is always consumed, so it never reaches the default `Activity` handling that
            // would finish this screen during a call.
            case KeyEvent.KEYCODE_BACK:

                if (dtmfPad.getVisibility() == View.VISIBLE) {
                    dtmfPad.setVisibility(View.GONE);
                }
                return true;

            default:
                break;
        }

        return false;
    }

    /**
     * Runs on every return to the foreground, so the label, rows and timer are rebuilt from the
     * current shared call state rather than from remembered UI state.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (CallManager.currentState != null) {
            switch (CallManager.currentState) {
                case ECalling:
                    stateText.setText(R.string.calling);
                    break;

                case ERinging:
                    stateText.setText(R.string.ringing);
                    break;
                // An incoming call shows the accept/reject row in place of the end-call row.
                case ECallReceiving:
                    stateText.setText(R.string.ringing);
                    acceptRow.setVisibility(View.VISIBLE);
                    callEndRow.setVisibility(View.GONE);

                    break;
                case ECallEstablished:
                    if (CallManager.currentCall != null) {
                        // The first time this screen sees an established call, the timer starts
                        // from the call's `baseTime` and the voice-call stream is set to its
                        // maximum.
                        if (!callEstablished) {
                            elapsedTimer.setVisibility(View.VISIBLE);
                            elapsedTimer.setBase(CallManager.currentCall.baseTime);
                            elapsedTimer.start();

                            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);

                            callEstablished = true;
                        }
                        stateText.setText(R.string.call_established);
                    }
                    break;

                default:
                    break;
            }
        }

        // Checked after the state switch, so an ended call replaces any label set above with the
        // red "terminated" text.
        if (!CallManager.callInProgress) {
            stateText.setTextColor(Color.RED);
            stateText.setText(R.string.call_terminated);
            elapsedTimer.stop();
            if (CallManager.bluetoothOn) {
                audioManager.stopBluetoothSco();
            }
            // Message 0 closes this screen two seconds later, which leaves the terminated text
            // visible in the meantime.
            handler.sendEmptyMessageDelayed(0, 2000);
            // The flags are cleared after the SCO check, which reads bluetoothOn.
            CallManager.speakerOn = false;
            CallManager.bluetoothOn = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // WAKE_LOCK SHOULD NOT REMAIN IN BACKGROUND
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "PlDialer.PWLock");
        // The lock is bright and wakes the screen, so the call UI stays lit while it is visible;
        // `onStop` releases it.
        wakeLock.acquire();

        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Keyguard is disabled while the call screen is shown and re-enabled in `onStop`.
        keyguardLock = km.newKeyguardLock("PlDialer.KYLock");
        keyguardLock.disableKeyguard();

        // When the user comes back to an established call, the timer is re-based on the call's
        // `baseTime`, so it shows total call time rather than time since return.
        if (elapsedTimer != null && CallManager.currentCall != null && callEstablished) {
            elapsedTimer.setBase(CallManager.currentCall.baseTime);
            elapsedTimer.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each lock is released only if it is held and is then nulled, so a second `onStop`
        // without an `onStart` does nothing.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }

        if (elapsedTimer != null) {
            elapsedTimer.stop();
        }

        // Closes the popup when the screen is hidden; its dismiss listener also cancels the
        // pending auto-dismiss.
        if (volumeDialog.isShowing()) {
            volumeDialog.dismiss();
        }
    }
}
