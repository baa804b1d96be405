/*
 * Shows a splash screen, sets up Crashlytics crash reporting and starts a permission check through
 * PermissionHelper. When permissions are granted it opens MainActivity and finishes itself 500 ms
 * later; a retry finishes it at once. The destroyed flag turns later finish calls into no-ops and
 * makes isFinishing report true after destruction.
 */
package com.ci.connectdialer.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ci.connectdialer.core.utilities.PermissionCallback;
import com.ci.connectdialer.core.utilities.PermissionHelper;
import com.crashlytics.android.Crashlytics;
import com.tajahmed.social.R;

import io.fabric.sdk.android.Fabric;

/**
 * This activity works as Splash Screen for the app.
 * It requests initial permissions from the user.
 *
 */
public class SplashActivity extends AppCompatActivity implements PermissionCallback {
    /**
     * Set to the most recently created splash in onCreate.
     */
    static SplashActivity instance = null;
    private PermissionHelper permissionHelper;
    /**
     * Set in onDestroy and read by finish and isFinishing.
     */
    private  boolean destroyed = false;

    private void startPermissionCheck() {
        permissionHelper = new PermissionHelper(this);
        permissionHelper.checkPermissions(this);
    }

    private void openMain() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    @Override
    public void onGranted() {
        // MainActivity is started right away while this screen closes 500 ms later; the delayed
        // finish is skipped if the activity was already destroyed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
        openMain();
    }

    @Override
    public void onRetry() {
        finish();
    }

    @Override
    public void finish() {
        // After onDestroy the framework finish is not called again.
        if(!destroyed) {
            super.finish();
        }
    }

    @Override
    public boolean isFinishing() {
        // Also reports true once destroyed, so code checking isFinishing treats a destroyed splash
        // as closing.
        return super.isFinishing() || destroyed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash);
        instance = this;
        TextView t = (TextView) findViewById(R.id.splashTv);
        Typeface tf = Typeface.createFromAsset(getAssets(), "MTCORSVA.ttf");
        t.setTypeface(tf);
        ProgressBar p = (ProgressBar) findViewById(R.id.splashProgress);
        p.getIndeterminateDrawable().setColorFilter(getResources()
                .getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        startPermissionCheck();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Passes the system's permission result to the helper created in startPermissionCheck.
        permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
