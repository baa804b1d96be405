package com.ci.connectdialer.core.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.tajahmed.social.R;

/**
 * Plain alert dialogs used by the main screen and the status panel. Each method shows its dialog
 * at once and returns it.
 */
public class DialogUtils {

    /**
     * A message under the app name with an OK button that only closes the dialog.
     */
    public static AlertDialog showMessage(Context context, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static AlertDialog showMessageWithIcon(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * A message with one OK button. It cannot be cancelled, so the listener always runs.
     */
    public static AlertDialog showTitledMessageWithButton(Context context, String title, String message,
                                                          DialogInterface.OnClickListener okListener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", okListener)
                .show();
    }

    public static AlertDialog showCustomConfirm(Context context, String title, String message,
                                                String positiveText, String negativeText,
                                                DialogInterface.OnClickListener positiveListener,
                                                DialogInterface.OnClickListener negativeListener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }

    /**
     * Shows a ready view; a null title leaves the dialog without a title bar.
     */
    public static AlertDialog showViewDialog(Context context, String title, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(view);
        if (title != null)
            builder.setTitle(title);
        return builder.show();
    }
}
