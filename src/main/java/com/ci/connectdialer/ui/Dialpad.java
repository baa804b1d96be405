/*
 * Both constructors call buildKeys, which builds every key in code. It adds a top row with the
 * Record switch and Hide, four rows of three keys from the shared parallel arrays, and a bottom
 * row with Save, Call and Del. Every press goes through send() to the single event listener, and
 * nothing is sent while no listener is set. setVisibility is overridden so a second listener hears
 * each visibility change. Dtmfpad reads the same label and tone arrays.
 */
package com.ci.connectdialer.ui;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.tajahmed.social.R;

/**
 * The dialer keypad. Each key sends its opcode and tone to the event listener: digits, "*" and
 * "#" as their KeyEvent codes with their DTMF tone, a long press on 0 as KEYCODE_PLUS, and the
 * control keys as the opcodes DialerHandler handles, with no tone (-1). The keys are built here,
 * so the layout only names this view.
 */
public class Dialpad extends LinearLayout {

    /**
     * A key with no tone passes -1, so an implementation must check the tone before playing it.
     */
    public interface OnDialpadEventListener {
        void sendOpcode(int opcode, int tone);

        /**
         * The switch itself is passed as the view, so the listener can change its label or state.
         */
        void onRecordToggled(View switchLabel, boolean checked);
    }

    /**
     * Called from the overridden setVisibility after the new value has been applied.
     */
    public interface OnDialpadVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    /**
     * KEY_LABELS, KEY_CODES and KEY_TONES are read together by index, so all three must keep the
     * same length and order. The order fills the grid row by row: 1 2 3, 4 5 6, 7 8 9, * 0 #.
     */
    static final String[] KEY_LABELS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
    static final int[] KEY_CODES = {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7,
            KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_0,
            KeyEvent.KEYCODE_POUND};
    static final int[] KEY_TONES = {ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
            ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
            ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
            ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_0,
            ToneGenerator.TONE_DTMF_P};

    /**
     * These control opcodes are negative, so none can equal the positive KeyEvent codes the digit
     * keys send.
     */
    static final int OPCODE_SAVE_CONTACT = -1324;
    static final int OPCODE_BACKSPACE = -110324;
    static final int OPCODE_CLEAR = -110323;
    static final int OPCODE_HIDE = -110325;
    static final int OPCODE_CALL = -15624;

    /**
     * Stays null until setOnDialpadEventListener is called. send() and the record switch both
     * check it, so early presses are dropped.
     */
    private OnDialpadEventListener eventListener;
    private OnDialpadVisibilityListener visibilityListener;
    private Switch callRecordSwitch;

    public Dialpad(Context context) {
        super(context);
        buildKeys();
    }

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildKeys();
    }

    public void setOnDialpadEventListener(OnDialpadEventListener listener) {
        eventListener = listener;
    }

    public void setOnDialpadVisibilityListener(OnDialpadVisibilityListener listener) {
        visibilityListener = listener;
    }

    /**
     * Notifies after super.setVisibility, so the listener sees the view already in its new state.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(visibility);
        }
    }

    /**
     * Single route for every key press, including the long presses on 0 and Del.
     */
    private void send(int opcode, int tone) {
        if (eventListener != null) {
            eventListener.sendOpcode(opcode, tone);
        }
    }

    /**
     * Each call appends rows to this layout, so it must run only once per instance, as both
     * constructors do.
     */
    private void buildKeys() {
        setOrientation(VERTICAL);

        LinearLayout top = addRow();
        callRecordSwitch = new Switch(getContext());
        // The resource id lets other code find the switch with
        // findViewById(R.id.callRecordSwitch).
        callRecordSwitch.setId(R.id.callRecordSwitch);
        callRecordSwitch.setText("Record");
        callRecordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (eventListener != null) {
                    eventListener.onRecordToggled(buttonView, isChecked);
                }
            }
        });
        // Weight 2 beside Hide's weight 1 gives the switch two thirds of the top row.
        top.addView(callRecordSwitch, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f));
        addKey(top, "Hide", OPCODE_HIDE, -1);

        LinearLayout row = null;
        // A new row starts at i = 0, 3, 6 and 9, giving four rows. For example, "0" at i = 10
        // lands in the row started at i = 9, between "*" and "#".
        for (int i = 0; i < KEY_LABELS.length; i++) {
            if (i % 3 == 0) {
                row = addRow();
            }
            Button key = addKey(row, KEY_LABELS[i], KEY_CODES[i], KEY_TONES[i]);
            // The zero key is found by its code, not its label, because the label is changed to "0
            // +" right after.
            if (KEY_CODES[i] == KeyEvent.KEYCODE_0) {
                key.setText("0 +");
                // A long press on 0 types "+"
                key.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returning true consumes the long press, so the key's click listener does
                        // not also send KEYCODE_0.
                        send(KeyEvent.KEYCODE_PLUS, -1);
                        return true;
                    }
                });
            }
        }

        LinearLayout bottom = addRow();
        addKey(bottom, "Save", OPCODE_SAVE_CONTACT, -1);
        addKey(bottom, "Call", OPCODE_CALL, -1);
        Button backspace = addKey(bottom, "Del", OPCODE_BACKSPACE, -1);
        // A long press on the backspace key clears the whole number
        backspace.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true stops the plain click from also sending OPCODE_BACKSPACE after
                // the clear.
                send(OPCODE_CLEAR, -1);
                return true;
            }
        });
    }

    /**
     * Rows stack top to bottom in the order they are added, which fixes the keypad layout.
     */
    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Width 0 with weight 1 shares the row equally among its keys. opcode and tone are final so
     * the click listener can capture them.
     */
    private Button addKey(LinearLayout row, String label, final int opcode, final int tone) {
        Button key = new Button(getContext());
        key.setText(label);
        key.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                send(opcode, tone);
            }
        });
        row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return key;
    }
}
