package com.ci.connectdialer.core.utilities;

import android.app.Activity;

/**
 * Service codes typed on the dialpad and sent with the call key:
 * *#1001# shows the system info, *#1002# the account info, and *#1003# clears every setting
 * and the account, then tells the listener so a new account can be made.
 */
public class StarCodeHandler {

    public static final String CODE_SYSTEM_INFO = "*#1001#";
    public static final String CODE_ACCOUNT_INFO = "*#1002#";
    public static final String CODE_RESET_ACCOUNT = "*#1003#";

    public interface AccountResetListener {
        void onAccountCleared();
    }

    private static final StarCodeHandler instance = new StarCodeHandler();

    private AccountResetListener listener;

    public static StarCodeHandler getInstance() {
        return instance;
    }

    public void setListener(AccountResetListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when the number is one of the codes and its job was done; any other number
     * returns false and is left to the dialer.
     */
    public boolean handle(Activity activity, String number) {
        if (CODE_SYSTEM_INFO.equals(number)) {
            DialogUtils.showMessageWithIcon(activity, "System Info", DeviceReport.buildSystemInfo(activity));
            return true;
        }
        if (CODE_ACCOUNT_INFO.equals(number)) {
            DialogUtils.showMessageWithIcon(activity, "Account Info", DeviceReport.buildAccountInfo(activity));
            return true;
        }
        if (CODE_RESET_ACCOUNT.equals(number)) {
            AppSettings.clearAllSettings(activity);
            if (listener != null) {
                listener.onAccountCleared();
            }
            return true;
        }
        return false;
    }
}
