/*
 * onCreate either starts a fresh AccountInfo or loads the current one, then builds the whole form
 * in code from that account's fields. All three buttons report to onClick. Save copies the fields
 * back, stores the account through AppSettings and again under its own name key, and Delete clears
 * all settings. Every exit, including the back key, goes through finishWith, so MainActivity
 * always receives a "result" extra.
 */
package com.ci.connectdialer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ci.connectdialer.core.utilities.AccountInfo;
import com.ci.connectdialer.core.utilities.AppSettings;

import java.util.HashSet;
import java.util.Set;

/**
 * Creates the account ("new_account" true, request 9936) or edits the current one (9937). The
 * result's "result" extra tells MainActivity what to do: "connect" after a new account is saved,
 * "reconnect" after an edit, "disconnect" after the account is deleted, and on cancel "no_account"
 * when there is still no account ("cancel" otherwise).
 */
public class EditAccountActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Also decides which result save() sends and whether Delete is shown.
     */
    private boolean newAccount;
    private AccountInfo account;
    private EditText opcodeField;
    private EditText usernameField;
    private EditText passwordField;
    private EditText phoneField;
    private Button saveButton;
    private Button cancelButton;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra counts as a new account.
        newAccount = getIntent().getBooleanExtra("new_account", true);
        if (newAccount) {
            account = new AccountInfo();
            // A new account's operator code may be entered; the provider may lock it later.
            account.setOpcodeEditable(true);
        } else {
            account = AppSettings.loadCurrentAccount(this);
        }
        // The name extra overrides the name of a new or a loaded account. That name becomes the
        // title and part of the storage key in save().
        String name = getIntent().getStringExtra("account_name");
        if (name != null) account.setName(name);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels. For example, density 2.0 gives 32 px of padding on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(account.getName());
        title.setTextSize(20);
        layout.addView(title);
        // Operator code 0 is shown as an empty field, so the hint appears instead of "0".
        opcodeField = addField(layout, "Operator code", InputType.TYPE_CLASS_NUMBER,
                account.getOpcode() == 0 ? "" : String.valueOf(account.getOpcode()));
        // A disabled field still keeps its text, which save() parses like any other.
        opcodeField.setEnabled(account.isOpcodeEditable());
        usernameField = addField(layout, "Username", InputType.TYPE_CLASS_TEXT, account.getUsername());
        passwordField = addField(layout, "Password",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, account.getPassword());
        phoneField = addField(layout, "Phone number (optional)", InputType.TYPE_CLASS_PHONE, account.getPhoneNumber());
        saveButton = addButton(layout, "Save");
        cancelButton = addButton(layout, "Cancel");
        deleteButton = addButton(layout, "Delete account");
        // A new account has nothing stored yet, so Delete is hidden.
        deleteButton.setVisibility(newAccount ? View.GONE : View.VISIBLE);
        setContentView(layout);
    }

    private EditText addField(LinearLayout layout, String hint, int inputType, String value) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setText(value);
        layout.addView(field);
        return field;
    }

    private Button addButton(LinearLayout layout, String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(this);
        layout.addView(button);
        return button;
    }

    @Override
    public void onClick(View v) {
        if (v == saveButton) {
            save();
        } else if (v == deleteButton) {
            // Clears every setting, not only this account's, before reporting "disconnect".
            AppSettings.clearAllSettings(this);
            finishWith(Activity.RESULT_OK, "disconnect");
        } else if (v == cancelButton) {
            cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the back key through cancel(), so backing out still sets a result.
        cancel();
    }

    private void cancel() {
        // hasAccount is checked at the moment of cancelling. When editing was opened for an
        // existing account, the result is normally "cancel".
        finishWith(Activity.RESULT_CANCELED, AppSettings.hasAccount(this) ? "cancel" : "no_account");
    }

    /**
     * The account becomes the current one and is also kept under its name.
     */
    private void save() {
        int opcode = 0;
        try {
            // Text too large for an int, such as "99999999999", also throws and leaves 0, just
            // like an empty field.
            opcode = Integer.parseInt(opcodeField.getText().toString().trim());
        } catch (NumberFormatException e) {
            // no operator code entered: 0, which the provider answers as unknown
        }
        String username = usernameField.getText().toString().trim();
        // The password is not trimmed, so leading and trailing spaces are kept, while the username
        // and phone are trimmed.
        String password = passwordField.getText().toString();
        account.setOpcode(opcode);
        account.setUsername(username);
        account.setPassword(password);
        account.setPhoneNumber(phoneField.getText().toString().trim());
        // Makes this the current account before the named copy below is written.
        AppSettings.saveAccount(this, account);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String key = AppSettings.accountPrefixKey + account.getName();
        // The set is copied because the one getStringSet returns must not be modified. Adding a
        // key that is already present leaves the set unchanged.
        Set<String> keys = new HashSet<String>(prefs.getStringSet(AppSettings.accountKeySetKey, new HashSet<String>()));
        keys.add(key);
        // One editor, so the account string and the updated key set are committed together.
        prefs.edit().putString(key, account.toString()).putStringSet(AppSettings.accountKeySetKey, keys).commit();

        finishWith(Activity.RESULT_OK, newAccount ? "connect" : "reconnect");
    }

    /**
     * Sets the result before finish(), so MainActivity's onActivityResult receives it.
     */
    private void finishWith(int resultCode, String result) {
        Intent data = new Intent();
        data.putExtra("result", result);
        setResult(resultCode, data);
        finish();
    }
}
