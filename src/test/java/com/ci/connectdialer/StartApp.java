/*
 * Runs the app as a device would start it, against AppHarness's stub server and service, and dumps
 * each screen to standard output rather than asserting anything. Permissions are granted before
 * SplashActivity is built, and the intent that the splash screen starts is the one MainActivity is
 * built from. print walks an activity's view tree depth first and writes every visible non-empty
 * text, then the newest alert dialog if it is still showing.
 */
package com.ci.connectdialer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ci.connectdialer.ui.MainActivity;
import com.ci.connectdialer.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn test -Dtest=StartApp): the launcher with its permissions
 * granted, then MainActivity as far as its licence check lets it go, printing what each screen
 * shows. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        System.out.println("Provider stub server: " + AppHarness.startServer());
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the application's shadow before any activity exists, so the splash screen's
        // permission checks already see them as held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print("SplashActivity", splash);
        // MainActivity is built from the splash screen's own started intent, so it gets whatever
        // action and extras the splash put on it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        AppHarness.startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppHarness.idle(1000);
        print("MainActivity", main);
    }

    private static void print(String name, Activity activity) {
        System.out.println("== " + name + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(activity.getWindow().getDecorView(), "  ");
        // The newest dialog of the whole run, not of this activity; it is printed only while
        // showing, so one dismissed on the splash screen is not shown again under MainActivity.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }

    private static void printTexts(View view, String indent) {
        // INVISIBLE and GONE views are skipped along with their whole subtree, since nothing
        // inside a hidden group is on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; the indent is passed down unchanged, so every line has the
        // same two-space indent whatever its depth.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
