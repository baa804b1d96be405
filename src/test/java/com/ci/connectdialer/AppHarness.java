package com.ci.connectdialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ci.connectdialer.core.utilities.AccountInfo;
import com.ci.connectdialer.core.utilities.AppSettings;
import com.ci.connectdialer.core.utilities.CallManager;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.ConnectionReceiver;
import com.ci.connectdialer.ui.MainActivity;
import com.provider.stub.ProviderStubServer;
import com.signal.CallState;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test set-up: the stub provider server (pointed at by the provider.server setting), the
 * app's service, and MainActivity behind its licence check, which refuses this build: the screens
 * behind it start through MainActivity's own startApp().
 */
public final class AppHarness {
    private static String server;
    public static ServiceController<CksTabService> service;

    private AppHarness() {
    }

    public static String startServer() {
        if (server == null) {
            server = ProviderStubServer.start();
        }
        System.setProperty("provider.server", server);
        return server;
    }

    /** Creates CksTabService, as Android does for the app's startService. */
    public static CksTabService startService() {
        service = Robolectric.buildService(CksTabService.class).create();
        return service.get();
    }

    /** A fresh session for each test: the session and call state are static. */
    public static void reset() {
        ConnectionReceiver.closeSession();
        CallManager.resetCallState();
    }

    /** Creates MainActivity (its licence check refuses), then its own startApp(), then resumes it. */
    public static ActivityController<MainActivity> startMain() {
        startServer();
        reset();
        startService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        controller.get().startApp();
        controller.start().resume().visible();
        idle(200);
        return controller;
    }

    /** Saves an account and hands MainActivity the account screen's "connect" result. */
    public static void connect(MainActivity main, int operatorCode, String username) {
        saveAccount(main, operatorCode, username);
        main.onActivityResult(9936, Activity.RESULT_OK, new Intent().putExtra("result", "connect"));
    }

    public static void saveAccount(MainActivity main, int operatorCode, String username) {
        AccountInfo account = new AccountInfo();
        account.setName(AppSettings.nextAccountName(main));
        account.setOpcode(operatorCode);
        account.setUsername(username);
        account.setPassword("secret");
        account.setPhoneNumber("");
        AppSettings.saveAccount(main, account);
    }

    /** Lets the main looper run for the given time of its clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds of real time. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle(100);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public static boolean waitForState(CallState state) {
        return waitFor(() -> CallManager.currentState == state);
    }
}
