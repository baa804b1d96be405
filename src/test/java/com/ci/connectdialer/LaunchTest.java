/*
 * Robolectric tests drive the app's launch path. SplashActivity asks for permissions and opens
 * MainActivity, and MainActivity's licence check either blocks the screen or shows tabs, the
 * dialpad and the drawer menu. The helpers read private framework state by reflection, click the
 * newest alert dialog and then let queued work run through AppHarness.idle. They also pop started
 * intents until one names the wanted activity class. Tests that need a working main screen get it
 * from AppHarness.startMain, and all tests share the static PERMISSIONS array.
 */
package com.ci.connectdialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import com.ci.connectdialer.core.utilities.AppSettings;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.PermissionCallback;
import com.ci.connectdialer.core.utilities.PermissionHelper;
import com.ci.connectdialer.ui.MainActivity;
import com.ci.connectdialer.ui.SplashActivity;
import com.ci.connectdialer.ui.SplashActivityNew;
import com.tajahmed.social.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch and permissions, the licence check, the main screen and the drawer extras. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Read by reflection from PermissionHelper's private static field, so the tests grant and
     * refuse exactly the list the helper requests; the helper test expects 8 entries.
     */
    static final String[] PERMISSIONS = ReflectionHelpers.getStaticField(PermissionHelper.class, "requiredPermissions");

    /**
     * Reads Activity's private mFinished flag, which finish() sets, so a delayed finish can be
     * checked after the looper has run.
     */
    static boolean finished(Activity a) {
        return ReflectionHelpers.<Boolean>getField(a, "mFinished");
    }

    /**
     * Clicks the given button, such as AlertDialog.BUTTON_POSITIVE, on the most recently shown
     * dialog, then idles 100 ms so work posted by the click runs before the caller asserts; a
     * dialog must already have been shown.
     */
    static AlertDialog clickLatest(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        AppHarness.idle(100);
        return dialog;
    }

    /** Finds the next started activity of the given class, skipping others. */
    static Intent started(Activity a, Class<?> cls) {
        Intent i;
        // getNextStartedActivity removes each intent from the queue, so intents skipped here are
        // gone for later calls; null is returned once the queue is empty.
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            // Intents without an explicit component are skipped rather than compared.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                return i;
        }
        return null;
    }

    @Test
    public void splashOpensMainWhenAllPermissionsGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting every permission up front lets the splash skip its request and go straight to
        // MainActivity.
        shadowOf(app).grantPermissions(PERMISSIONS);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Proves SplashActivity is the launcher entry before building it from that same intent.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        assertNotNull(started(splash, MainActivity.class));
        // asked before the delayed finish, as the framework may ask
        assertFalse(splash.isFinishing());
        // 600 ms lets the splash's delayed finish run.
        AppHarness.idle(600);
        assertTrue(finished(splash));
    }

    @Test
    public void splashWarnsAndFinishesWhenOnePermissionIsRefused() {
        // Nothing is granted here, so the splash must request the whole list.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(PERMISSIONS.length, shadowOf(splash).getLastRequestedPermission().requestedPermissions.length);
        int[] results = new int[PERMISSIONS.length];
        // Only index 3 is refused: -1 is PERMISSION_DENIED and the zeros left in the array are
        // PERMISSION_GRANTED.
        results[3] = -1;
        // Request code 10 is the one answered; the helper test shows code 11 is ignored.
        splash.onRequestPermissionsResult(10, PERMISSIONS, results);
        assertEquals("Needed all permission to proceed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A single refusal is enough to keep MainActivity from starting.
        assertNull(started(splash, MainActivity.class));
        clickLatest(AlertDialog.BUTTON_POSITIVE);
        assertTrue(finished(splash));
    }

    @Test
    public void permissionHelperCountsGrantsAndResults() {
        // calls[0] counts onGranted and calls[1] counts onRetry; an array is used so the anonymous
        // callback can change it.
        final int[] calls = new int[2];
        PermissionCallback cb = new PermissionCallback() {
            public void onGranted() { calls[0]++; }
            public void onRetry() { calls[1]++; }
        };
        // A bare Activity hosts the helper, so only PermissionHelper's own logic is exercised.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper helper = new PermissionHelper(cb);
        // 7 of 8 granted: still asks for them all, nothing reported yet
        shadowOf(a.getApplication()).grantPermissions(java.util.Arrays.copyOf(PERMISSIONS, 7));
        helper.checkPermissions(a);
        // Although 7 are already granted, the request still lists all 8.
        assertEquals(8, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);
        assertEquals(0, calls[0]);
        // empty results (an interrupted request) count as refused; another request code is ignored
        helper.onRequestPermissionsResult(a, 10, new String[0], new int[0]);
        assertEquals("Needed all permission to proceed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Code 11 with a refusal reaches neither callback.
        helper.onRequestPermissionsResult(a, 11, PERMISSIONS, new int[]{-1});
        // Neither count moved, so the empty-result refusal on code 10 showed the dialog instead of
        // calling onRetry.
        assertEquals(0, calls[0]);
        assertEquals(0, calls[1]);
    }

    @Test
    public void licenceCheckRefusesThisBuildAndExits() {
        // Only create() runs: the licence check in onCreate refuses and the drawer layout is never
        // set up, as the next asserts show.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Internal Error", shadowOf(dialog).getTitle().toString());
        assertNull(main.findViewById(R.id.drawer_layout));
        // Confirming the dialog finishes MainActivity.
        clickLatest(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "tvdpi")
    public void licenceCheckRefusesWrongLabelOrVersion() {
        Application app = RuntimeEnvironment.getApplication();
        // on this density the icon hash is not compared, so only label and version decide
        assertFalse(AppVerifier.isAppAuthorized(app, R.string.service_running, R.drawable.ic_launcher));
        // The mutable package info lets the test change the installed version name, so with the
        // right label and icon only the version "1.3.0" decides the refusal.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.3.0";
        assertFalse(AppVerifier.isAppAuthorized(app, R.string.app_name, R.drawable.ic_launcher));
    }

    @Test
    public void startAppShowsMainScreenAndDialpad() {
        MainActivity main = AppHarness.startMain().get();
        // The first service MainActivity starts is CksTabService.
        assertEquals(CksTabService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertNotNull(main.findViewById(R.id.tool_bar));
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // -1 is a sentinel that no drawer state uses, so any callback overwrites it.
        final int[] drawerState = {-1};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            public void onDrawerStateChanged(int state) { drawerState[0] = state; }
        });
        // the toggle starts the drawer's opening slide (no frames are drawn here to finish it)
        main.findViewById(R.id.drawerToggleMenu).performClick();
        assertEquals(DrawerLayout.STATE_SETTLING, drawerState[0]);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout_top);
        assertEquals(2, tabs.getTabCount());
        assertEquals("RECENT", tabs.getTabAt(0).getText().toString());
        assertEquals("CONTACTS", tabs.getTabAt(1).getText().toString());
        // MainActivity also launches SplashActivityNew; started() skips past any intents queued
        // before it.
        assertNotNull(started(main, SplashActivityNew.class));

        // the recent tab shows the dialpad as it resumes; a downward swipe hides it, the FAB opens it
        View dialpad = main.findViewById(R.id.dialerFragmentKeypad);
        View fab = main.findViewById(R.id.fab_main_pad);
        assertEquals(View.VISIBLE, dialpad.getVisibility());
        // All three events share downTime t and are 20 ms apart, with y going 300, 500, 800 at x
        // 200: an 500 px drag down the screen.
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 500, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 800, 0));
        assertEquals(View.GONE, dialpad.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());
        // The FAB reopens the dialpad and hides itself, the reverse of the swipe.
        fab.performClick();
        assertEquals(View.VISIBLE, dialpad.getVisibility());
        assertEquals(View.GONE, fab.getVisibility());
    }

    @Test
    public void drawerExtrasAboutIvrUpdateAndExit() {
        MainActivity main = AppHarness.startMain().get();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // The update item, menu index 4, becomes visible only after work that runs later, so its
        // visibility is polled.
        assertTrue(AppHarness.waitFor(() -> menu.getItem(4).isVisible()));
        // The title offers version 1.5.0, newer than the installed 1.4.0 the about dialog shows
        // below.
        assertEquals("Update App (1.5.0)", menu.getItem(4).getTitle().toString());
        // Clearing earlier starts, such as SplashActivityNew, makes the next started activity the
        // market intent.
        shadowOf(main).clearNextStartedActivities();
        menu.performIdentifierAction(R.id.nav_update, 0);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store link is built from the app's own package name.
        assertEquals("market://details?id=" + main.getPackageName(), market.getDataString());

        menu.performIdentifierAction(R.id.nav_about, 0);
        View about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Version 1.4.0", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
        // The twitter entry in the about dialog opens a view intent on the twitter_url string.
        about.findViewById(R.id.about_twitter).performClick();
        assertEquals(main.getString(R.string.twitter_url), shadowOf(main).getNextStartedActivity().getDataString());

        menu.performIdentifierAction(R.id.nav_ivr, 0);
        assertEquals("No IVR assigned", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        menu.performIdentifierAction(R.id.nav_exit, 0);
        assertEquals("Want to exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickLatest(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        // Confirming exit also stops CksTabService.
        Intent stopped = shadowOf(main).getNextStoppedService();
        assertEquals(new ComponentName(main, CksTabService.class), stopped.getComponent());
    }

    @Test
    public void isNewerVersionComparesMajorMinorWithInstalled() {
        // The installed version here is 1.4.0, as the about dialog shows.
        Application app = RuntimeEnvironment.getApplication();
        for (String v : new String[]{"1.5", "2.0", "1.10"})
            assertTrue(v, AppSettings.isNewerVersion(app, v));
        // "1.4" is equal and so not newer, "1.3.9" and "0.9" are older, "2" without a minor part
        // is rejected despite its higher major, and null gives false.
        for (String v : new String[]{"1.4", "1.3.9", "0.9", "2", null})
            assertFalse(v, AppSettings.isNewerVersion(app, v));
    }
}
