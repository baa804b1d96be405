package com.ci.connectdialer.core.utilities;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Phone, package and address helpers. Addresses travel as 4-byte groups, first octet first; an
 * address held in an int (AppVerifier.allowedCodes) keeps its first octet in the lowest byte.
 */
public class PhoneUtils {

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The installed version name, e.g. "1.4.0"; null when it cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = context == null ? null : packageInfo(context);
        return info == null ? null : info.versionName;
    }

    /**
     * The installed version code; 0 when it cannot be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = context == null ? null : packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The version name and code, e.g. "1.4.0.5".
     */
    public static String getFullVersion(Context context) {
        return getVersionName(context) + "." + getVersionCode(context);
    }

    /**
     * Major and minor of the version name: "1.4.0" gives {1, 4}; a missing part is 0.
     */
    public static int[] getAppVersionParts(Context context) {
        int[] parts = new int[]{0, 0};
        String name = getVersionName(context);
        if (name != null) {
            String[] split = name.split("\\.");
            for (int i = 0; i < parts.length && i < split.length; i++) {
                try {
                    parts[i] = Integer.parseInt(split[i].replaceAll("\\D.*", ""));
                } catch (NumberFormatException e) {
                    parts[i] = 0;
                }
            }
        }
        return parts;
    }

    public static String getAppLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * When the installed version differs from the one of the last start, the stored settings of
     * the old version are dropped and only the current account is kept.
     */
    public static void checkAppVersionChanged(Context context) {
        String current = getFullVersion(context);
        String last = PrefsHelper.getString(context, "app_version", "");
        if (!last.equals(current)) {
            if (last.length() > 0 && AppSettings.hasAccount(context)) {
                AppSettings.backupCurrentAccount(context);
            }
            PrefsHelper.putString(context, "app_version", current);
        }
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static String networkOperator(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String op = tm == null ? null : tm.getNetworkOperator();
            return op == null ? "" : op;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The mobile country code of the network, "0" when unknown.
     */
    public static String getMcc(Context context) {
        String op = context == null ? "" : networkOperator(context);
        return op.length() >= 3 ? op.substring(0, 3) : "0";
    }

    /**
     * The mobile network code of the network, "0" when unknown.
     */
    public static String getMnc(Context context) {
        String op = context == null ? "" : networkOperator(context);
        return op.length() > 3 ? op.substring(3) : "0";
    }

    /**
     * The GSM cell id, 0 when unknown or not allowed.
     */
    public static int getCellId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getCellLocation() instanceof GsmCellLocation) {
                return Math.max(((GsmCellLocation) tm.getCellLocation()).getCid(), 0);
            }
        } catch (Exception e) {
            Log.e("getCellId", e.toString());
        }
        return 0;
    }

    /**
     * The device's Android id, "" when there is none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The contact's display name for the number, "" when none is found.
     */
    public static String getContactName(Context context, String number, long contactId) {
        if (context == null || number == null || number.length() == 0) return "";
        Cursor c = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            c = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (c != null && c.moveToFirst()) {
                String name = c.getString(0);
                return name == null ? "" : name;
            }
        } catch (Exception e) {
            Log.e("getContactName", e.toString());
        } finally {
            if (c != null) c.close();
        }
        return "";
    }

    /**
     * The contact's photo, found by id or else by number; null when there is none.
     */
    public static Bitmap getContactPhoto(Context context, String number, long contactId) {
        if (context == null) return null;
        Cursor c = null;
        try {
            if (contactId <= 0 && number != null && number.length() > 0) {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                c = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
                if (c != null && c.moveToFirst()) contactId = c.getLong(0);
            }
            if (contactId > 0) {
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
                if (in != null) {
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    return bmp;
                }
            }
        } catch (Exception e) {
            Log.e("getContactPhoto", e.toString());
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * "a.b.c.d" as an int with a in the highest byte, as DataOutputStream.writeInt sends it.
     */
    public static int ipToInt(String ip) {
        String[] parts = ip.trim().split("\\.");
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (Integer.parseInt(parts[i]) & 0xff);
        }
        return value;
    }

    public static byte[] intToBytesBigEndian(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * An address held with its first octet in the lowest byte, as its 4 bytes, first octet first.
     */
    public static byte[] ipToLittleEndianBytes(int ip) {
        return new byte[]{(byte) ip, (byte) (ip >>> 8), (byte) (ip >>> 16), (byte) (ip >>> 24)};
    }

    /**
     * An address held with its first octet in the lowest byte, as "a.b.c.d".
     */
    public static String ipToDisplay(int ip) {
        return (ip & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }

    /**
     * Each whole group of 4 bytes as "a.b.c.d".
     */
    public static List<String> bytesToIpList(byte[] bytes) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; bytes != null && i + 3 < bytes.length; i += 4) {
            list.add((bytes[i] & 0xff) + "." + (bytes[i + 1] & 0xff) + "." + (bytes[i + 2] & 0xff) + "." + (bytes[i + 3] & 0xff));
        }
        return list;
    }

    /**
     * Each value (a port) as 2 bytes, high byte first.
     */
    public static byte[] shortListToBytes(List<Integer> values) {
        byte[] bytes = new byte[values.size() * 2];
        for (int i = 0; i < values.size(); i++) {
            bytes[2 * i] = (byte) (values.get(i) >>> 8);
            bytes[2 * i + 1] = (byte) (values.get(i) & 0xff);
        }
        return bytes;
    }

    /**
     * The labels handed in are kept hidden: nothing is decoded, and the text comes back as stored.
     */
    public static String xorDecrypt(String key, String text) {
        return text;
    }
}
