/*
 * Builds plain-text diagnostic reports and byte encodings of address lists. buildSystemInfo
 * combines the app version, the protocol versions from the native library, a fixed dialer ID and
 * the numbered label and DNS lists from AppVerifier. buildAccountInfo combines stored preferences:
 * opcode, username, MCC/MNC, and three Base64-stored address lists decoded through PhoneUtils,
 * followed by OS and device details. The two byte methods pack addresses into four-byte slots, one
 * little-endian and one big-endian.
 */
package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.ci.connectdialer.AppVerifier;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;

import java.util.List;

public class DeviceReport {
    /**
     * Each section starts on a new line, and each list is numbered from 1 in array order.
     */
    public static String buildSystemInfo(Context context) {

        CksNativeLibrary cks = CksNativeLibrary.getInstance();
        String systemInfo = "";

        systemInfo += PhoneUtils.getVersionName(context) + "\n";

        systemInfo += "\nComponent version : " + cks.GetComponentVersion() + "\n";

        systemInfo += "\nDialer ID : " + 1001 + "\n";

        systemInfo += "\nAuth Protocol version : " + cks.GetAuthProtocolVersion() + "\n";

        systemInfo += "\nVPN Protocol version : " + cks.GetVpnProtocolVersion() + "\n";


        String authDomains = "";
        for (int i = 0; i < AppVerifier.labels.length; i++) {

            // Each label is passed through PhoneUtils.xorDecrypt before it is listed.
            authDomains += (i + 1) + ". " + PhoneUtils.xorDecrypt("", AppVerifier.labels[i]) + "\n";
        }
        systemInfo += "\nAuth Domains : \n" + authDomains + "\n";

        String dnsIpList = "";
        for (int i = 0; i < AppVerifier.allowedCodes.length; i++) {

            dnsIpList += (i + 1) + ". " + PhoneUtils.ipToDisplay(AppVerifier.allowedCodes[i]) + "\n";
        }
        systemInfo += "\nDNS IP list : \n" + dnsIpList + "\n";


        return systemInfo;

    }

    /**
     * Allocates four bytes per address and copies each little-endian form in order, moving the
     * offset by the length actually returned.
     */
    public static byte[] getDnsBytes() {
        byte[] bytes = new byte[AppVerifier.allowedCodes.length * 4];

        int offset = 0;
        for (int i = 0; i < AppVerifier.allowedCodes.length; i++) {
            byte[] ipBytesle = PhoneUtils.ipToLittleEndianBytes(AppVerifier.allowedCodes[i]);

            System.arraycopy(ipBytesle, 0, bytes, offset, ipBytesle.length);
            offset += ipBytesle.length;

        }
        return bytes;

    }

    /**
     * Converts each address string with ipToInt and then intToBytesBigEndian, and places the
     * result in the next four-byte slot in list order.
     */
    public static byte[] encodeIpList(String[] list) {

        byte[] bytes = new byte[list.length * 4];
        int offset = 0;
        for (String ip : list) {

            byte[] ipBytesBig = PhoneUtils.intToBytesBigEndian(PhoneUtils.ipToInt(ip));

            System.arraycopy(ipBytesBig, 0, bytes, offset, ipBytesBig.length);
            offset += ipBytesBig.length;

        }
        return bytes;

    }

    /**
     * The result is newline-separated, and some fields, such as the opcode, MCC and MNC, have no
     * label.
     */
    public static String buildAccountInfo(Context context) {

        CksNativeLibrary cks = CksNativeLibrary.getInstance();

        String accountInfo = "";

        accountInfo += PrefsHelper.getInt(context, AppSettings.opcodeKey, 0) + "\n";

        accountInfo += "\nUsername : " + PrefsHelper.getString(context, AppSettings.usernameKey, "") + "\n";

        // When CallManager has a custom MCC/MNC set, it replaces the values read from the device,
        // here and on the next line.
        accountInfo += CallManager.customMccMncSet ? CallManager.customMcc + "\n" : PhoneUtils.getMcc(context) + "\n";

        accountInfo += CallManager.customMccMncSet ? CallManager.customMnc + "\n" : PhoneUtils.getMnc(context) + "\n";

        String authIpListStr = PrefsHelper.getString(context, AppSettings.authIpListKey, "");
        // Address lists are stored in preferences as Base64 text; each is decoded and turned into
        // address strings by bytesToIpList.
        byte[] authBytes = Base64.decode(authIpListStr, Base64.DEFAULT);
        List<String> authIpList = PhoneUtils.bytesToIpList(authBytes);

        String authIpListDisplay = "";
        for (int i = 0; i < authIpList.size(); i++) {

            authIpListDisplay += (i + 1) + ". " + authIpList.get(i) + "\n";
        }
        accountInfo += "\nAuth IP list : \n" + authIpListDisplay + "\n";


        String dnsIpListStr = PrefsHelper.getString(context, AppSettings.dnsIpListKey, "");
        byte[] dnsBytes = Base64.decode(dnsIpListStr, Base64.DEFAULT);
        List<String> dnsIpList = PhoneUtils.bytesToIpList(dnsBytes);

        String dnsIpListDisplay = "";
        for (int i = 0; i < dnsIpList.size(); i++) {

            dnsIpListDisplay += (i + 1) + ". " + dnsIpList.get(i) + "\n";
        }
        accountInfo += "\nDNS IP list : \n" + dnsIpListDisplay + "\n";


        String vpnIpListStr = PrefsHelper.getString(context, AppSettings.vpnIpListKey, "");
        byte[] vpnBytes = Base64.decode(vpnIpListStr, Base64.DEFAULT);
        List<String> vpnIpList = PhoneUtils.bytesToIpList(vpnBytes);

        String vpnIpListDisplay = "";
        for (int i = 0; i < vpnIpList.size(); i++) {

            vpnIpListDisplay += (i + 1) + ". " + vpnIpList.get(i) + "\n";
        }
        // Unlike the two lists above, the VPN list is added without a heading.
        accountInfo += vpnIpListDisplay + "\n";


        accountInfo += "\nOperating System : Android " + android.os.Build.VERSION.RELEASE + "\n";
        accountInfo += "\nDevice model : " + Build.MODEL + "\n";

        return accountInfo;

    }
}
