/*
 * Connects the dial pad widget to the phone number field and contact label of the hosting
 * activity. It turns pad opcodes into key edits, calls, contact creation and hiding the pad. The
 * context passed in must be an Activity, and initViews must run before any pad event, because it
 * looks up the views and registers this object as the pad's listener. Each pad event first plays a
 * short DTMF tone when a tone generator exists, then sendOpcode routes it. Dialling places a call
 * only while CallManager reports the registered state, and it saves the dialled contact so an
 * empty Call press can restore it.
 */
package com.ci.connectdialer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ci.connectdialer.core.utilities.AppSettings;
import com.ci.connectdialer.core.utilities.CallManager;
import com.ci.connectdialer.core.utilities.CallRecorder;
import com.ci.connectdialer.core.utilities.ConnectionReceiver;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.PhoneUtils;
import com.ci.connectdialer.core.utilities.PrefsHelper;
import com.ci.connectdialer.core.utilities.ResourceUtils;
import com.ci.connectdialer.core.utilities.StarCodeHandler;
import com.signal.CallState;
import com.tajahmed.social.R;

public class DialerHandler implements Dialpad.OnDialpadEventListener {
    private Dialpad dialpad;
    private TextView contactView;
    private EditText phoneNumberField;
    private ToneGenerator toneGenerator;
    /**
     * Every view lookup casts this context to Activity. The constructor touches no views, so
     * nothing here is usable until initViews has run.
     */
    private Context context;

    public DialerHandler(Context context) {
        this.context = context;
    }

    public void initViews() {
        dialpad = (Dialpad) ((Activity) context).findViewById(R.id.dialerFragmentKeypad);
        dialpad.setOnDialpadEventListener(this);

        contactView = (TextView) ((Activity) context).findViewById(R.id.dialerContact);


        phoneNumberField = (EditText) ((Activity) context).findViewById(R.id.EditTextPhoneNumber);
        phoneNumberField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        // Load DTMF tones
        if (toneGenerator == null) {
            // The generator is created once and reused by later initViews calls. If construction
            // throws it stays null, and sendOpcode then skips tones without failing.
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 50);
            } catch (Exception ex) {
                toneGenerator = null;
            }
        }
    }

    /**
     * Builds a synthetic ACTION_DOWN event and hands it to the field's onKeyDown, so the EditText
     * applies the key at its cursor as if typed. This also covers KEYCODE_DEL for deletion. Keys
     * that change the number blank the contact label so a stale name is not dialled with an edited
     * number.
     */
    private void handleKeyPress(int keyCode) {
        KeyEvent event;
        if (keyCode == KeyEvent.KEYCODE_PLUS) {
            // A "+" is only accepted once and only at the start of the number
            if (!phoneNumberField.getText().toString().contains("+")) {
                // A first "+" is inserted only into an empty field or with the cursor at position
                // 0. Anywhere else it is silently dropped and the contact label is left as it was.
                if (phoneNumberField.getText().toString().equals("") || phoneNumberField.getSelectionStart() == 0) {
                    event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                    phoneNumberField.onKeyDown(keyCode, event);
                }
            } else {
                contactView.setText("");
                event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                phoneNumberField.onKeyDown(keyCode, event);
            }
        } else {
            contactView.setText("");
            event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            phoneNumberField.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void sendOpcode(int opcode, int tone) {
        // A tone of -1 means the key has no tone; other tones play for 100 ms.
        if (toneGenerator != null && tone != -1)
            toneGenerator.startTone(tone, 100);

        switch (opcode) {
            case Dialpad.OPCODE_SAVE_CONTACT:
                saveContact();
                break;
            case Dialpad.OPCODE_BACKSPACE:
                deleteLastDigit();
                break;
            case Dialpad.OPCODE_CLEAR:
                clearNumber();
                break;
            case Dialpad.OPCODE_HIDE:
                dialpad.setVisibility(View.GONE);
                break;
            case Dialpad.OPCODE_CALL:
                dial();
                break;
            // Any opcode not matched above is treated as an Android key code and typed into the
            // field.
            default:
                handleKeyPress(opcode);
        }
    }

    private void dial() {
        String number = phoneNumberField.getText().toString();
        String name = contactView.getText().toString();

        // Star codes are checked before the registration test. A handled code clears the field and
        // dials nothing, even while not registered.
        if (StarCodeHandler.getInstance().handle((Activity) context, number)) {
            phoneNumberField.setText("");
            return;
        }

        if (!number.equals("") && CallManager.currentState != null
                && CallManager.currentState == CallState.ERegistered) {
            long contactId;
            // With no name shown, the name is looked up from the phone's contacts by number and
            // the contact id is -1. Otherwise the id is read from the preference stored under
            // dialerContactIdKey.
            if (name.equals("")) {
                name = PhoneUtils.getContactName(CksTabService.getAppContext(), number, -1L);
                contactView.setText(name);
                contactId = -1L;
            } else {
                contactId = PrefsHelper.getLong(CksTabService.getAppContext(), AppSettings.dialerContactIdKey, -1L);
            }
            // Strips every non-digit, including a leading plus. For example, "+1 (555) 010-0000"
            // becomes "15550100000", and only that form is called, saved and passed to the
            // recorder.
            String digits = number.replaceAll("[^\\d]", "");
            CallManager.getInstance().placeCall(name, digits, contactId);
            AppSettings.saveDialerContact(context, name, digits, contactId);
            CallRecorder.getInstance().setCallPrefix(name, digits);
            return;
        }

        // Empty number: bring back the last dialed contact
        if (number.equals("") && CallManager.currentState != null
                && CallManager.currentState == CallState.ERegistered) {
            // Pressing Call with an empty field while registered refills the field instead of
            // dialling. A second press then dials the restored number.
            loadSavedNumber();
        }
    }

    private void deleteLastDigit() {
        contactView.setText("");
        handleKeyPress(KeyEvent.KEYCODE_DEL);
    }

    private void clearNumber() {
        phoneNumberField.getText().clear();
        contactView.setText("");
    }

    /**
     * Reads the stored name and number keys, defaulting each to an empty string. An empty default
     * leaves the label or field blank.
     */
    public void loadSavedNumber() {
        contactView.setText(PrefsHelper.getString(CksTabService.getAppContext(), AppSettings.dialerContactNameKey, ""));
        phoneNumberField.setText(PrefsHelper.getString(CksTabService.getAppContext(), AppSettings.dialerContactNumberKey, ""));
    }

    /**
     * Trims the number and does nothing when it is empty. Otherwise it opens the contacts app with
     * a tel: URI, and EXTRA_FORCE_CREATE asks it to go straight to creating a new contact.
     */
    private void saveContact() {
        String number = phoneNumberField.getText().toString().trim();

        if (!number.equals("")) {
            final Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + number));
            intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
            context.startActivity(intent);
        }
    }


    /**
     * Listener implementation for record switch
     *
     * @param switchLabel The switch which has been toggled
     * @param checked     whether it has been turned ON or OFF
     */
    @Override
    public void onRecordToggled(View switchLabel, boolean checked) {
        // Only the call-record switch changes recording; toggles from other views are ignored.
        if (switchLabel.getId() == R.id.callRecordSwitch)
            CallRecorder.getInstance().setEnabled(checked);
    }

    /**
     * Frees the generator's audio resources and nulls the field. Later key presses stay silent
     * until initViews creates a new one.
     */
    public void releaseTone() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    Dialpad getDialpad() {
        return dialpad;
    }

    public void hideKeyboard() {
        ResourceUtils.hideKeyboard(phoneNumberField);
    }
}
