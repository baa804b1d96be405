/*
 * Reflects connection and call state in the activity's toolbar, state label, name, balance and
 * scrolling footer. Callers report states through onCallState, which posts each one as a message
 * with a 100 ms delay. All view changes therefore run in statusHandler.handleMessage on the thread
 * that created the panel. Each state sets the label text and toolbar color. The registering states
 * load the dialer name and footer texts from preferences and start a rotator that changes the
 * footer every five seconds, while the error states stop it. A contact message fills the number
 * field and contact label from a pipe-separated string.
 */
package com.ci.connectdialer.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ci.connectdialer.core.utilities.AppSettings;
import com.ci.connectdialer.core.utilities.CallStateListener;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.DialogUtils;
import com.ci.connectdialer.core.utilities.PhoneUtils;
import com.ci.connectdialer.core.utilities.PrefsHelper;
import com.ci.connectdialer.core.utilities.ResourceUtils;
import com.signal.CallState;
import com.tajahmed.social.R;

public class StatusPanel implements CallStateListener {
    private Context context;
    private Toolbar toolbar;
    private TextView stateView;
    private TextView nameView;
    private TextView balanceView;
    private TextView footerView;
    private Dialpad dialpad;
    private TextView contactView;
    private EditText phoneField;
    /**
     * If the id part of a contact message fails to parse, this keeps its previous value, and that
     * older id is what gets saved.
     */
    private long lastContactId;

    private int keypadMode = 1;
    private String currentFooter = "";
    /**
     * Filled only by loadDialerInfo, which always runs before it posts the rotator.
     */
    String[] footerTexts;

    int footerIndex = 0;
    final Handler uiHandler = new Handler();
    /**
     * Shows one text, advances the index, wraps it at the end and reposts itself. With three texts
     * the footer shows 0, 1, 2, 0 and so on, five seconds apart, until removeCallbacks stops the
     * loop. setSelected keeps a marquee footer scrolling.
     */
    final Runnable footerRotator = new Runnable() {
        @Override
        public void run() {
            if (footerIndex >= footerTexts.length)
                footerIndex = 0;
            footerView.setSelected(true);
            footerView.setText(footerTexts[footerIndex]);

            footerIndex++;
            uiHandler.postDelayed(this, 5000);
        }
    };

    @SuppressLint("HandlerLeak")
    public final Handler statusHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int newStatePosition = msg.what;
            String messageText = (String) msg.obj;

            // Any non-empty text goes to the footer, except for balance and contact messages,
            // whose text carries data rather than a notice.
            if ((messageText != null) && !messageText.isEmpty()
                    && newStatePosition != CallState.JBalanceReceived.getCode()
                    && newStatePosition != CallState.JContact.getCode()) {
                showFooter(messageText);
            }

            // Each message first resets the toolbar to the normal color. The error cases below
            // then repaint it red.
            toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));

            switch (CallState.fromCode(newStatePosition)) {
                case EAuthTrying:
                    stateView.setTextColor(Color.WHITE);
                    stateView.setText("Searching");
                    clearDialerInfo();
                    break;
                case EAuthenticating:
                    stateView.setTextColor(Color.WHITE);
                    stateView.setText("Searching");
                    clearDialerInfo();
                    break;
                case EAuthenticationError:
                    stateView.setTextColor(Color.WHITE);
                    stateView.setText("INVALID");
                    nameView.setText(R.string.app_name);
                    balanceView.setText("");
                    toolbar.setBackgroundColor(Color.RED);
                    uiHandler.removeCallbacks(footerRotator);

                    break;
                case ERegistered:
                    stateView.setTextColor(Color.WHITE);
                    stateView.setText("Connected");
                    loadDialerInfo();

                    try {
                        // Closes the splash screen once registered. Any exception, such as no
                        // splash instance, is printed and ignored so the state update still
                        // completes.
                        SplashActivityNew.getInstance().finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A message that arrives with registration is also shown in a dialog, in
                    // addition to the footer.
                    if ((messageText != null) && (messageText.length() > 0))
                        DialogUtils.showMessageWithIcon(
                                context,
                                "Alert!",
                                messageText);
                    break;
                case ERegistering:
                    stateView.setTextColor(Color.WHITE);
                    stateView.setText("Connecting");
                    loadDialerInfo();
                    break;
                case EReconnecting:
                    stateView.setTextColor(Color.WHITE);
                    stateView.setText("Searching");
                    break;
                case EUnregistered:
                    stateView.setTextColor(Color.WHITE);
                    stateView.setText("INVALID");
                    uiHandler.removeCallbacks(footerRotator);
                    balanceView.setText("");
                    toolbar.setBackgroundColor(Color.RED);

                    break;
                case EConnectionError:
                    stateView.setTextColor(Color.WHITE);
                    stateView.setText("INVALID");
                    balanceView.setText("");
                    toolbar.setBackgroundColor(Color.RED);
                    uiHandler.removeCallbacks(footerRotator);

                    break;
                case EAccessPoint:
                    break;


                case JBalanceReceived:
                    if (stateView.getText() == "INVALID") {
                        toolbar.setBackgroundColor(Color.RED);
                    }
                    if (messageText == null || messageText.equals("")) {
                        balanceView.setText("");
                    } else {
                        // The balance text is inserted into the format string R.string.balance.
                        balanceView.setText(String.format(context.getString(R.string.balance), messageText));
                    }
                    break;


                case JContact:
                    if (stateView.getText() == "INVALID") {
                        toolbar.setBackgroundColor(Color.RED);
                    }
                    if (messageText != null) {
                        ResourceUtils.hideKeyboard(phoneField);
                        // Format: name|number|contactId
                        String[] contacts = messageText.split("[|]");
                        contactView.setText("");
                        phoneField.getText().clear();
                        if (contacts.length >= 2) {
                            if (!contacts[0].equals(""))
                                contactView.setText(contacts[0]);

                            if (!contacts[1].equals(""))
                                phoneField.setText(contacts[1]);

                            if (contacts.length > 2 && !contacts[2].equals("")) {
                                try {
                                    // Parses as int, so an id outside int range throws and is only
                                    // printed.
                                    lastContactId = Integer.parseInt(contacts[2]);
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                }
                                AppSettings.saveDialerContact(context, contacts[0], contacts[1], lastContactId);
                            }
                            phoneField.requestFocus();
                            // Puts the cursor at the end so further pad keys append to the number.
                            phoneField.setSelection(phoneField.getText().length());
                            dialpad = (Dialpad) ((Activity) context).findViewById(R.id.dialerFragmentKeypad);
                            dialpad.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                default:
                    // For any other code, when the device has no network, the panel re-enters
                    // onCallState. That posts an EConnectionError message, which shows "You are
                    // offline!" about 100 ms later.
                    if (!PhoneUtils.isNetworkConnected(context)) {
                        onCallState(CallState.EConnectionError, "You are offline!");
                        toolbar.setBackgroundColor(Color.RED);
                    }
            }
        }
    };


    public StatusPanel(Context context) {
        this.context = context;
        bindViews();

        // Code -1 makes handleMessage run once at startup. Its message has no text, so this only
        // resets the toolbar color and runs whichever branch fromCode gives for -1.
        statusHandler.sendEmptyMessage(-1);
    }

    private void bindViews() {
        toolbar = (Toolbar) ((Activity) context).findViewById(R.id.tool_bar);
        stateView = (TextView) ((Activity) context).findViewById(R.id.dialerState);
        nameView = (TextView) ((Activity) context).findViewById(R.id.dialerName);

        balanceView = (TextView) ((Activity) context).findViewById(R.id.dialerBalance);

        footerView = (TextView) ((Activity) context).findViewById(R.id.dialerFooter);
        footerView.setSelected(true);

        dialpad = (Dialpad) ((Activity) context).findViewById(R.id.dialerFragmentKeypad);

        contactView = (TextView) ((Activity) context).findViewById(R.id.dialerContact);
        phoneField = (EditText) ((Activity) context).findViewById(R.id.EditTextPhoneNumber);
        // Setting listeners for the number field
        phoneField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                ResourceUtils.hideKeyboard(phoneField);
                return true;
            }
        });


        phoneField.addTextChangedListener(new TextWatcher() {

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


        ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }


    /**
     * The footer preference is split on "|": "A|B" gives two texts, and an empty preference gives
     * one empty text. Removing any pending rotator before posting keeps repeated loads from
     * running two rotation loops. The first footer change comes after one second.
     */
    private void loadDialerInfo() {
        if (context != null) {
            String name = PrefsHelper.getString(CksTabService.getAppContext(), AppSettings.dialerNameKey, "");

            String footerText = PrefsHelper.getString(CksTabService.getAppContext(), AppSettings.dialerFooterKey, "");
            footerTexts = footerText.split("\\|");

            uiHandler.removeCallbacks(footerRotator);
            nameView.setText(name);
            uiHandler.postDelayed(footerRotator, 1000);

        }
    }

    /**
     * Stops the rotation along with clearing the views, so no pending run refills the footer.
     */
    private void clearDialerInfo() {
        nameView.setText("");
        uiHandler.removeCallbacks(footerRotator);
        footerView.setText("");
        balanceView.setText("");
    }

    /**
     * Drops state messages still waiting on statusHandler, not the footer rotator, then reloads
     * the name and footer. A later state message can still override this.
     */
    public void refresh() {
        statusHandler.removeCallbacksAndMessages(null);
        loadDialerInfo();
    }

    @Override
    public void onCallState(CallState status, String msg) {
        // A null state is ignored. Otherwise the code goes in what and the text in obj, as
        // handleMessage expects.
        if (status != null) {
            Message newMessage = Message.obtain();
            newMessage.what = status.getCode();
            newMessage.obj = msg;
            statusHandler.sendMessageDelayed(newMessage, 100);
        }
    }

    // Shows the given text in the footer
    public void showFooter(final String newFooter) {
        // The footer is not rotated by this call. The rotator, if running, replaces this text on
        // its next tick.
        footerView.setSelected(true);
        footerView.setText(newFooter);
    }
}
