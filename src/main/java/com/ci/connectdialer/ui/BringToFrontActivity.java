package com.ci.connectdialer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shown when a call ends: brings the running MainActivity back to the front and finishes.
 */
public class BringToFrontActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }
}
