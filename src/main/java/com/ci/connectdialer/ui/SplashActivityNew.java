/*
 * Shows a splash screen that closes itself after a timeout, set up for Crashlytics crash
 * reporting. MainActivity starts it through startSplash; the SplashTimeout extra sets a 1000 ms
 * timeout instead of the default 10000 ms. getInstance exposes the latest instance through a
 * static field.
 */
package com.ci.connectdialer.ui;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tajahmed.social.R;

import io.fabric.sdk.android.Fabric;

/**
 * This activity works as Splash Screen for the app.
 *
 */
public class SplashActivityNew extends AppCompatActivity {
    static SplashActivityNew instance = null;
    /**
     * In milliseconds; read when scheduleFinish runs, so changes made after that call do not
     * affect the pending finish.
     */
    public int timeoutMillis = 10000;
    private  boolean finished = false;

    /**
     * Returns the instance last set in onCreate, or null if none has been created.
     */
    public static SplashActivityNew getInstance() {
        return instance;
    }

    public void scheduleFinish() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, timeoutMillis);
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

        // For example, startSplash(true) sets the extra to true, so the screen closes after 1000
        // ms; a missing extra defaults to false and leaves 10000 ms.
        boolean timeOut = getIntent().getBooleanExtra("SplashTimeout", false);
        if(timeOut) {
            timeoutMillis = 1000;
        }
        scheduleFinish();
    }
}
