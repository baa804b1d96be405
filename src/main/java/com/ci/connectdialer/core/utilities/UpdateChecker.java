package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Records the latest published version and opens the store pages.
 */
public class UpdateChecker {

    /**
     * Stores a fetched version under the key AppSettings reads, when it differs from the stored
     * one, and tells whether it is newer than the installed "major.minor".
     */
    public static boolean checkForUpdate(Context context, String version) {
        if (context == null || version == null || version.isEmpty())
            return false;
        if (AppSettings.isDialerUpdateNeeded(context, version))
            PrefsHelper.putString(context, "lastdialerversionupdate", version);
        return AppSettings.isNewerVersion(context, version);
    }

    public static void openMarketPage(Context context) {
        openPage(context, "market://details?id=" + context.getPackageName());
    }

    /**
     * The store's page of the publisher, found by the app label.
     */
    public static void openDeveloperPage(Context context) {
        openPage(context, "market://search?q=pub:" + Uri.encode(PhoneUtils.getAppLabel(context)));
    }

    private static void openPage(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
