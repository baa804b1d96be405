/*
 * Builds the same twelve-key grid as Dialpad from Dialpad's shared arrays, but each key only plays
 * its tone locally, with no listener and no opcode. All keys share one ToneGenerator, which is
 * created on demand and released when the view leaves the window.
 */
package com.ci.connectdialer.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The in-call keypad: twelve keys, each plays its DTMF tone for 100 ms.
 */
public class Dtmfpad extends LinearLayout {

    /**
     * Null before the first press, after a failed tone and after detaching, and playTone recreates
     * it in each case.
     */
    private ToneGenerator toneGenerator;

    public Dtmfpad(Context context) {
        super(context);
        buildKeys();
    }

    public Dtmfpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildKeys();
    }

    private void buildKeys() {
        setOrientation(VERTICAL);
        LinearLayout row = null;
        // Reuses Dialpad's arrays, so labels and tones match the dial keypad in the same order.
        for (int i = 0; i < Dialpad.KEY_LABELS.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // Copied into a final local so each key's listener captures its own tone, not the loop
            // index.
            final int tone = Dialpad.KEY_TONES[i];
            Button key = new Button(getContext());
            key.setText(Dialpad.KEY_LABELS[i]);
            key.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    playTone(tone);
                }
            });
            row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /**
     * The generator is made on the first key press; when audio is unavailable the key is silent.
     */
    private void playTone(int tone) {
        try {
            if (toneGenerator == null) {
                // 80 is the volume on ToneGenerator's 0 to 100 scale, on the DTMF stream.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
            }
            toneGenerator.startTone(tone, 100);
        } catch (Exception ex) {
            // Dropping the generator after any failure means the next press tries to build a fresh
            // one.
            toneGenerator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (toneGenerator != null) {
            // Frees the generator's native resources. Clearing the field makes a reattached view
            // create a new one on its next press.
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
