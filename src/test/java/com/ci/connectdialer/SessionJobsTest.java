/*
 * Robolectric tests cover the account and the session around it. The EditAccountActivity form
 * hands connect, reconnect, disconnect and no_account results back to MainActivity, and
 * registration state, balance and server messages then show on the main screen. They also cover
 * the status notification posted by the service, the reaction to losing the network, and
 * AccountInfo's string round trip through the settings. Each test starts from a fresh main screen
 * from AppHarness.startMain, and AppHarness.reset runs after each one, since session state such as
 * CallManager.currentState is read from static fields. Native callbacks like UpdateDialerState and
 * ReRegister are called straight on the CksNativeLibrary singleton, and UI text is polled with
 * AppHarness.waitFor because updates arrive later.
 */
package com.ci.connectdialer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.utilities.AccountInfo;
import com.ci.connectdialer.core.utilities.AppSettings;
import com.ci.connectdialer.core.utilities.CallManager;
import com.ci.connectdialer.core.utilities.ConnectionReceiver;
import com.ci.connectdialer.core.utilities.PrefsHelper;
import com.ci.connectdialer.ui.EditAccountActivity;
import com.ci.connectdialer.ui.MainActivity;
import com.signal.CallState;
import com.tajahmed.social.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account, registration, balance, status notification and connectivity. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    private MainActivity main;

    @Before
    public void setUp() {
        main = AppHarness.startMain().get();
    }

    @After
    public void tearDown() {
        AppHarness.reset();
    }

    /**
     * Returns the text of the view with this id on the main screen; the view must be a TextView.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Child indices in the account form's root layout: children 1 to 3 are the opcode, username
     * and password fields, and 5, 6 and 7 are the buttons.
     */
    private static final int SAVE = 5, CANCEL = 6, DELETE = 7;

    /** The account screen MainActivity asked for with the request code, filled and left by button. */
    private ShadowActivity accountScreen(int request, String opcode, String user, int button) {
        // Pops started-for-result intents until one carries the wanted request code; the ones
        // skipped are consumed.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(main).getNextStartedActivityForResult();
        } while (started != null && started.requestCode != request);
        // Fails the test when MainActivity never asked for the account screen with this code.
        assertNotNull(started);
        // The edit screen is built from the exact intent MainActivity sent, so any extras it
        // carried reach the form.
        EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class, started.intent).setup().get();
        // The first child of the content frame is the form's root layout.
        ViewGroup form = (ViewGroup) ((ViewGroup) edit.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(opcode);
        ((EditText) form.getChildAt(2)).setText(user);
        ((EditText) form.getChildAt(3)).setText("secret");
        form.getChildAt(button).performClick();
        ShadowActivity shadow = shadowOf(edit);
        // The result is handed back by hand, as the two activities are not linked here.
        main.onActivityResult(request, shadow.getResultCode(), shadow.getResultIntent());
        return shadow;
    }

    @Test
    public void newAccountConnectsRegistersAndShowsBalance() {
        // 9936 is the request code for a new account; after the drawer's account settings item,
        // 9937 is used.
        ShadowActivity edit = accountScreen(9936, "1234", "alice", SAVE);
        assertEquals("connect", edit.getResultIntent().getStringExtra("result"));
        assertTrue(AppSettings.hasAccount(main));
        assertTrue(AppHarness.waitFor(() -> text(R.id.dialerState).equals("Connected")));
        assertEquals("Stub Dialer", text(R.id.dialerName));
        assertTrue(AppHarness.waitFor(() -> text(R.id.dialerBalance).equals("Balance: 12.50")));
        assertTrue(AppHarness.waitFor(() -> text(R.id.dialerFooter).equals("Welcome to Stub Dialer")));
        // a re-register's server lists are saved with their port counts
        CksNativeLibrary.getInstance().ReRegister(1, new byte[4], 3, new byte[6], 2, new byte[4], 2, new byte[4]);
        assertEquals(3, PrefsHelper.getInt(main, AppSettings.vpnPortUdpCountKey, 0));
        assertEquals(2, PrefsHelper.getInt(main, AppSettings.vpnPortTlsCountKey, 0));
    }

    @Test
    public void savedAccountSignsInWhenTheAppStartsItsService() {
        // The account is written straight to settings, with no form.
        AppHarness.saveAccount(main, 1234, "alice");
        // The service start MainActivity queued is delivered to the harness service, with flags 0
        // and start id 1.
        AppHarness.service.withIntent(shadowOf(main).getNextStartedService()).startCommand(0, 1);
        assertTrue(AppHarness.waitFor(() -> text(R.id.dialerState).equals("Connected")));
    }

    @Test
    public void editingReconnectsAndDeletingDisconnects() {
        accountScreen(9936, "1234", "alice", SAVE);
        assertTrue(AppHarness.waitFor(() -> text(R.id.dialerState).equals("Connected")));
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_account_settings, 0);
        // Saving with a different username returns "reconnect", and bob's balance of 3.00 replaces
        // alice's 12.50.
        assertEquals("reconnect", accountScreen(9937, "1234", "bob", SAVE).getResultIntent().getStringExtra("result"));
        assertTrue(AppHarness.waitFor(() -> text(R.id.dialerBalance).equals("Balance: 3.00")));
        drawer.performIdentifierAction(R.id.nav_account_settings, 0);
        // Deleting returns "disconnect", removes the account and puts the state back to
        // EAccessPoint.
        assertEquals("disconnect", accountScreen(9937, "1234", "bob", DELETE).getResultIntent().getStringExtra("result"));
        assertFalse(AppSettings.hasAccount(main));
        assertEquals(CallState.EAccessPoint, CallManager.currentState);
    }

    @Test
    public void cancellingWithoutAccountExits() {
        // An empty opcode is cancelled while no account exists yet.
        ShadowActivity edit = accountScreen(9936, "", "alice", CANCEL);
        assertEquals(Activity.RESULT_CANCELED, edit.getResultCode());
        assertEquals("no_account", edit.getResultIntent().getStringExtra("result"));
        // With no account to use, MainActivity finishes.
        assertTrue(main.isFinishing());
    }

    @Test
    public void unknownOperatorShowsServerMessageInRed() {
        // Opcode 99 is one the server does not know, so its message becomes the footer text.
        accountScreen(9936, "99", "alice", SAVE);
        assertTrue(AppHarness.waitFor(() -> text(R.id.dialerFooter).equals("Operator code not found")));
        assertEquals("INVALID", text(R.id.dialerState));
        // The invalid state turns the toolbar red.
        assertEquals(Color.RED, ((ColorDrawable) main.findViewById(R.id.tool_bar).getBackground()).getColor());
    }

    @Test
    public void offlineConnectSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline before connecting.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHarness.connect(main, 1234, "alice");
        assertTrue(AppHarness.waitFor(() -> text(R.id.dialerFooter).equals("You are offline!")));
        assertEquals("INVALID", text(R.id.dialerState));
    }

    @Test
    public void unsupportedCountryIsRefused() {
        // The network operator code is set to one the app refuses to connect from.
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("42402");
        AppHarness.connect(main, 1234, "alice");
        assertTrue(AppHarness.waitFor(() -> "Not supported in this country".equals(CallManager.stateMessage)));
        assertEquals(CallState.EConnectionError, CallManager.currentState);
        // The dialog appears only after a delay, so 1100 ms are idled first.
        AppHarness.idle(1100);
        assertEquals("Use Connect Dialer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void stateChangeShowsInNotificationUntilServiceStops() {
        // Creating the session first makes sure it exists when the native state callback arrives.
        ConnectionReceiver.getSession();
        CksNativeLibrary.getInstance().UpdateDialerState(CallState.ERegistering.getValue(), "");
        Intent update;
        // Service starts without a "state" extra are skipped; the loop needs one with it to be
        // queued.
        do {
            update = shadowOf(main.getApplication()).getNextStartedService();
        } while (!update.hasExtra("state"));
        // The intent carries the enum's ordinal, while the native call was given getValue().
        assertEquals(CallState.ERegistering.ordinal(), update.getIntExtra("state", -1));
        AppHarness.service.withIntent(update).startCommand(0, 1);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The status notification uses the service_running string id as its notification id.
        Notification shown = shadowOf(nm).getNotification(R.string.service_running);
        assertEquals("Connecting", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Destroying the service removes the notification.
        AppHarness.service.destroy();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void goingOfflineDropsRegistration() {
        ConnectionReceiver.getSession();
        // The session is marked registered first, so going offline has a registration to drop.
        CksNativeLibrary.getInstance().UpdateDialerState(CallState.ERegistered.getValue(), "");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The connectivity broadcast makes the session notice the null network.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.idle(100);
        assertEquals(CallState.EConnectionError, CallManager.currentState);
        assertEquals("You are offline!", CallManager.stateMessage);
        // the reconnect that the connection error schedules may come after the release
        CallManager session = ConnectionReceiver.getSession();
        // The test passes only if reconnect and connect after a release do not throw.
        session.releaseResources();
        session.reconnect();
        session.connect();
    }

    @Test
    public void accountsRoundTripThroughSettings() {
        AccountInfo a = new AccountInfo();
        a.setName("Account-3");
        a.setOpcodeEditable(true);
        a.setOpcode(1234);
        a.setUsername("alice");
        // The password holds | and " so the string form must escape them to survive parsing.
        a.setPassword("pa|ss\"word");
        a.setPhoneNumber("5550100");
        a.setAuthIp("127.0.0.1");
        a.setDnsIp("127.0.0.2");
        AccountInfo back = AccountInfo.parse(a.toString());
        assertEquals(a.toString(), back.toString());
        // parseWithoutExtras drops the auth and DNS addresses but keeps the password intact.
        AccountInfo plain = AccountInfo.parseWithoutExtras(a.toString());
        assertEquals("", plain.getAuthIp() + plain.getDnsIp());
        assertEquals("pa|ss\"word", plain.getPassword());
        // An empty string parses to an account with an empty name rather than failing.
        assertEquals("", AccountInfo.parse("").getName());

        // Settings are cleared first, so hasAccount starts false.
        AppSettings.clearAllSettings(main);
        assertFalse(AppSettings.hasAccount(main));
        AppSettings.saveAccount(main, a);
        assertEquals(a.toString(), AppSettings.loadCurrentAccount(main).toString());
        assertTrue(AppSettings.hasAccount(main));
        // A backup is stored under the account's name, "Account-3", and the current account stays
        // as it was.
        AppSettings.backupCurrentAccount(main);
        assertEquals(a.toString(), AppSettings.loadAccount(main, "Account-3").toString());
        assertEquals(a.toString(), AppSettings.loadCurrentAccount(main).toString());
    }
}
