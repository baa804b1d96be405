/*
 * Robolectric tests that drive the real MainActivity against the stub provider set up by
 * AppHarness. Each test gets a freshly started MainActivity, and register() connects and waits for
 * ERegistered. The key helpers find dialpad buttons by their text and click them as a user would.
 * Because call state and the session are static, tearDown stops any media stream, restores the UI
 * listener and resets the harness so tests do not leak into each other.
 */
package com.ci.connectdialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ci.connectdialer.core.b.CallLogEntry;
import com.ci.connectdialer.core.b.CallLogStore;
import com.ci.connectdialer.core.c.RtpPacket;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.utilities.AppSettings;
import com.ci.connectdialer.core.utilities.CallManager;
import com.ci.connectdialer.core.utilities.CallRecorder;
import com.ci.connectdialer.core.utilities.ConnectionReceiver;
import com.ci.connectdialer.core.utilities.PhoneUtils;
import com.ci.connectdialer.core.utilities.PrefsHelper;
import com.ci.connectdialer.ui.BringToFrontActivity;
import com.ci.connectdialer.ui.EditAccountActivity;
import com.ci.connectdialer.ui.IncallActivity;
import com.ci.connectdialer.ui.MainActivity;
import com.rey.material.widget.Slider;
import com.signal.CallState;
import com.tajahmed.social.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dialpad, star codes, the in-call screen and call audio, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    /**
     * Passed to AppHarness.connect. USER is also checked later in the account info dialog.
     */
    private static final int OPERATOR = 1234;
    private static final String USER = "alice";

    /**
     * A new MainActivity from AppHarness.startMain for every test.
     */
    private MainActivity main;
    /**
     * The number field the dialpad keys type into.
     */
    private EditText field;

    @Before
    public void setUp() {
        main = AppHarness.startMain().get();
        field = (EditText) main.findViewById(R.id.EditTextPhoneNumber);
    }

    @After
    public void tearDown() throws InterruptedException {
        // One test swaps in a latch lambda as the static UI listener, and restoring MainActivity
        // keeps it from reaching later tests.
        CallManager.setUiListener(main);
        if (ConnectionReceiver.getSession().mediaStream != null) {
            // the audio threads of a call see their stop within a poll of up to 1 s
            ConnectionReceiver.getSession().stopMediaStream();
            Thread.sleep(1200);
        }
        // Static session and call state are reset, the sine source is removed, and recording is
        // turned off again after the Record switch test.
        AppHarness.reset();
        ShadowAudioRecord.clearSource();
        CallRecorder.getInstance().setEnabled(false);
    }

    private void register() {
        AppHarness.connect(main, OPERATOR, USER);
        // waitForState gives up after about ten seconds of real time, which then fails the test
        // here.
        assertTrue(AppHarness.waitForState(CallState.ERegistered));
    }

    /**
     * Depth-first search that returns the first Button whose text equals the label exactly, or
     * null when none in the subtree matches.
     */
    private Button key(View v, String label) {
        if (v instanceof Button && label.equals(((Button) v).getText().toString())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = key(((ViewGroup) v).getChildAt(i), label);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private Button key(String label) {
        // Searches only under the keypad view, so the labels found are the ones Dialpad builds.
        return key(main.findViewById(R.id.dialerFragmentKeypad), label);
    }

    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            // The zero key is labelled "0 +", so '0' is looked up by that text.
            key(c == '0' ? "0 +" : String.valueOf(c)).performClick();
        }
    }

    private void call(String digits) {
        type(digits);
        key("Call").performClick();
    }

    private Intent nextStarted() {
        // Each call removes one intent from the started-activity queue. The empty while loops use
        // it to drain older intents.
        return shadowOf(main).getNextStartedActivity();
    }

    private ActivityController<IncallActivity> incall() {
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(IncallActivity.class).setup();
    }

    private String text(ActivityController<IncallActivity> c, int id) {
        return ((TextView) c.get().findViewById(id)).getText().toString();
    }

    private static int icon(IncallActivity a, int id) {
        // Compares icons by the drawable resource they were created from.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private CallLogEntry lastLogged() {
        CallLogStore store = new CallLogStore(main).open();
        Vector<CallLogEntry> calls = store.getRecentCalls();
        store.close();
        // Index 0 is taken as the most recent call.
        return calls.isEmpty() ? null : calls.get(0);
    }

    @Test
    public void j7_dialpadPlacesCallAndRestoresLastNumber() {
        register();
        // Trace: typing "12" leaves the cursor at the end, where a long press on 0 adds nothing.
        type("12");
        key("0 +").performLongClick();
        assertEquals("'+' is taken only first", "12", field.getText().toString());
        // With the cursor at 0, the "+" is first and is inserted, then "3" follows it, giving
        // "+312".
        field.setSelection(0);
        key("0 +").performLongClick();
        call("3");
        assertTrue(AppHarness.waitFor(() -> CallManager.currentState == CallState.ECallEstablished));
        assertEquals("+312", field.getText().toString());
        // The call goes out with the digits only, without the "+".
        assertEquals("312", CallManager.currentCall.getNumber());

        CallManager.cancelCall();
        assertTrue(AppHarness.waitForState(CallState.ERegistered));
        // The long press on Del empties the field, and Call on an empty field refills the last
        // dialled number, "312".
        key("Del").performLongClick();
        key("Call").performClick();
        assertEquals("312", field.getText().toString());
    }

    @Test
    public void j8_starCodesShowInfoAndResetTheAccount() {
        register();
        call("*#1001#");
        // A star code is handled and the field cleared instead of a call being placed.
        assertEquals("", field.getText().toString());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Component version"));
        call("*#1002#");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Username : " + USER));
        // Drains intents started earlier, so the next one can only come from the reset.
        while (nextStarted() != null) {
        }
        call("*#1003#");
        // The reset removed the account, and the listener opened the new-account screen.
        assertFalse(AppSettings.hasAccount(main));
        Intent next = nextStarted();
        assertEquals(EditAccountActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("new_account", false));
    }

    @Test
    public void j11_inCallScreenFromCallingToTerminatedAndIncomingAccept() throws Exception {
        register();
        // the screen as the app opens it on ECalling, before the stand-in answers
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // Blocks the thread delivering the ECalling state, for up to 5 s, so the screen can be
        // built and checked while the call is still calling.
        CallManager.setUiListener(() -> {
            if (CallManager.currentState == CallState.ECalling) {
                opened.countDown();
                try {
                    answer.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignore) {
                }
            }
        });
        call("555");
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        ActivityController<IncallActivity> screen = incall();
        assertEquals(main.getString(R.string.calling), text(screen, R.id.incall_state));
        assertEquals("555", text(screen, R.id.incall_number));
        // Releases the state callback so the call can go on to ECallEstablished.
        answer.countDown();
        assertTrue(AppHarness.waitFor(() -> CallManager.currentState == CallState.ECallEstablished));
        // Pausing and resuming makes the screen read the new state again.
        screen.pause().resume();
        assertEquals(main.getString(R.string.call_established), text(screen, R.id.incall_state));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.callElapsed).getVisibility());

        screen.get().findViewById(R.id.button_end_call).performClick();
        assertTrue(AppHarness.waitFor(() -> !CallManager.callInProgress));
        screen.pause().resume();
        assertEquals(main.getString(R.string.call_terminated), text(screen, R.id.incall_state));
        // 2.1 s of looper time lets the screen start BringToFrontActivity after the call ends.
        AppHarness.idle(2100);
        assertEquals(BringToFrontActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("555", lastLogged().getNumber());
        // The test expects a placed call to be logged with type 2.
        assertEquals(2, lastLogged().getType());

        // The library reports a call coming in from "777".
        CksNativeLibrary.getInstance().ringIncoming("777");
        assertTrue(AppHarness.waitFor(() -> CallManager.currentState == CallState.ECallReceiving));
        ActivityController<IncallActivity> incoming = incall();
        assertEquals(View.VISIBLE, incoming.get().findViewById(R.id.incall_accept_row).getVisibility());
        incoming.get().findViewById(R.id.button_accept_call).performClick();
        assertTrue(AppHarness.waitFor(() -> CallManager.currentState == CallState.ECallEstablished));
        // The test expects an accepted incoming call to have type 1.
        assertEquals(1, CallManager.currentCall.getType());
    }

    @Test
    public void j11_inCallSpeakerMuteMicGainAndVolumeKey() {
        register();
        call("42");
        assertTrue(AppHarness.waitFor(() -> CallManager.currentState == CallState.ECallEstablished));
        // the screen MainActivity opened for the call
        Intent shown = LaunchTest.started(main, IncallActivity.class);
        assertNotNull(shown);
        ActivityController<IncallActivity> screen = Robolectric.buildActivity(IncallActivity.class, shown).setup();
        IncallActivity a = screen.get();
        // Read before the tap, since the expected value is the opposite of the starting state.
        boolean speaker = CallManager.speakerOn;
        int speakerIcon = icon(a, R.id.speaker), micIcon = icon(a, R.id.mic);
        a.findViewById(R.id.speaker).performClick();
        assertEquals(!speaker, CallManager.speakerOn);
        a.findViewById(R.id.mic).performClick();
        assertTrue(CallManager.micMuted);
        // the first tap changes each icon
        assertNotEquals(speakerIcon, icon(a, R.id.speaker));
        assertNotEquals(micIcon, icon(a, R.id.mic));
        // mic gain steps 6 -> 12 -> 18 dB and is saved
        a.findViewById(R.id.power_voice).performClick();
        a.findViewById(R.id.power_voice).performClick();
        // Two presses reach the top step, which is shown as "High" and stored under
        // "mic_gain_in_db".
        assertEquals("High", text(screen, R.id.text_power_lavel));
        assertEquals(18, PrefsHelper.getInt(main, "mic_gain_in_db", 0));
        // a volume key opens the slider dialog; the slider's step sets the call volume
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        int step = ((Slider) dialog.findViewById(R.id.incall_volumeSlider)).getValue();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(step, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        // The dialog's slider and the voice-call stream volume both stand at step 1.
        assertEquals(1, step);
    }

    @Test
    public void j12_j13_micAudioGoesOutComesBackToTheTrackAndIsRecorded() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int n;

            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Trace: a 400 Hz sine at 8000 samples per second, so 20 samples per period,
                    // with peak amplitude 8000.
                    buf[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 400 * n++ / 8000.0));
                }
                try {
                    // Sleeping about 10 ms per read keeps the source from producing data faster
                    // than a real microphone.
                    Thread.sleep(10);
                } catch (InterruptedException ignore) {
                }
                return size;
            }
        });
        register();
        // Turning the switch on before the call makes the recorder capture this call.
        key("Record").performClick();
        assertTrue(CallRecorder.getInstance().isEnabled());
        call("42");
        assertTrue(AppHarness.waitFor(() -> CallManager.currentState == CallState.ECallEstablished));
        // the played (far-end) side the recorder keeps is what the track was given
        File played = new File(main.getFilesDir(), "incoming.pcm");
        // 16000 bytes of 16-bit samples is 8000 samples, one second at 8000 samples per second.
        assertTrue(AppHarness.waitFor(() -> played.length() > 16000));
        byte[] bytes = Files.readAllBytes(played.toPath());
        short[] samples = new short[bytes.length / 2];
        // The file is read as little-endian 16-bit PCM.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        int peak = 0;
        for (short s : samples) {
            peak = Math.max(peak, Math.abs(s));
        }
        // More than half the source amplitude of 8000 must survive the trip out and back.
        assertTrue("looped-back voice is played, peak " + peak, peak > 4000);
        // at the call's end both sides are mixed into a WAV under today's folder
        CallManager.cancelCall();
        File day = new File(Environment.getExternalStorageDirectory(), PhoneUtils.getAppLabel(main) + "/"
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // Exactly one file is expected in today's folder, the recording of this call.
        assertTrue(AppHarness.waitFor(() -> day.listFiles() != null && day.listFiles().length == 1));
        File wav = day.listFiles()[0];
        // The name is the dialled number, then three two-digit groups joined by dashes.
        assertTrue(wav.getName(), wav.getName().matches("42_\\d\\d-\\d\\d-\\d\\d\\.wav"));
        // A WAV file starts with the ASCII "RIFF" chunk id.
        assertEquals("RIFF", new String(Files.readAllBytes(wav.toPath()), 0, 4, "US-ASCII"));
    }

    @Test
    public void nativeLibraryReordersPacketsWhileConnectionIsLost() throws Exception {
        CksNativeLibrary lib = CksNativeLibrary.getInstance();
        lib.initRtpQueue();
        // The static flag turns on the reordering this test checks, and it is cleared again at the
        // end.
        CallManager.connectionLost = true;
        for (int id : new int[]{1, 3, 4, 2, 2, 6, 7, 8, 9, 10}) {
            // Each payload is one byte equal to its sequence number, so the output order can be
            // read back from data[0].
            lib.receivedRtp(new byte[]{(byte) id}, 1, id);
        }
        List<Integer> order = new ArrayList<>();
        RtpPacket p;
        while ((p = CksNativeLibrary.rtpQueue.poll()) != null) {
            order.add((int) p.getData()[0]);
        }
        // held back until the gap fills, the late duplicate dropped, a full buffer flushed past a gap
        assertEquals("[1, 2, 3, 4, 6, 7, 8, 9, 10]", order.toString());
        CallManager.connectionLost = false;
    }

    @Test
    public void callManagerStateRules() {
        CallManager session = ConnectionReceiver.getSession();
        CallState before = CallManager.currentState;
        session.onState(CallState.JBalanceReceived, "12.50");
        // A 21-character balance leaves balanceText at "12.50".
        session.onState(CallState.JBalanceReceived, "123456789012345678901");
        assertEquals("balance leaves the state", before, CallManager.currentState);
        assertEquals("12.50", CallManager.balanceText);

        session.onState(CallState.ECallEstablished, "");
        // ECallEstablished is ignored when no call is in progress.
        assertFalse("established with no call is ignored", CallManager.callEstablished);

        session.onState(CallState.ECallReceiving, "999");
        assertTrue(CallManager.callInProgress);
        // A received call that returns to ERegistered without being answered is logged as type 3
        // with duration 0.
        session.onState(CallState.ERegistered, "");
        assertFalse(CallManager.callInProgress);
        CallLogEntry missed = lastLogged();
        assertEquals("999", missed.getNumber());
        assertEquals(3, missed.getType());
        assertEquals(0, missed.getDuration());
    }

    @Test
    public void dialerKeyRules() {
        TextView contact = (TextView) main.findViewById(R.id.dialerContact);
        call("57");
        // Without registration, Call places nothing and keeps the typed number.
        assertEquals("not registered: no call", "57", field.getText().toString());
        assertNull(CallManager.currentCall);

        contact.setText("Bob");
        // Del removes only the last digit and also clears the shown contact name.
        key("Del").performClick();
        assertEquals("5", field.getText().toString());
        assertEquals("", contact.getText().toString());

        while (nextStarted() != null) {
        }
        key("Save").performClick();
        Intent save = nextStarted();
        // Save opens the contacts app with the number as a tel: URI and forces a new contact.
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, save.getAction());
        assertEquals("tel:5", save.getDataString());
        assertTrue(save.getBooleanExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, false));

        // The keypad is made visible first, so Hide has something to hide and the pad button
        // appears.
        main.findViewById(R.id.dialerFragmentKeypad).setVisibility(View.VISIBLE);
        key("Hide").performClick();
        assertEquals(View.GONE, main.findViewById(R.id.dialerFragmentKeypad).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_main_pad).getVisibility());
    }
}
