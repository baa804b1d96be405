/*
 * Reads and writes the app's settings in the default SharedPreferences, with the key names held as
 * public static fields. Account data moves between an AccountInfo object and individual keys
 * through saveAccount and loadCurrentAccount, while each backup is kept as one string under
 * "account@" plus the account name. Server lists arrive as a byte array with a count and are
 * stored as Base64 text beside that count. A few static fields hold process-wide state, and
 * echoCancellationEnabled caches the stored echo-cancellation flag. Every method except
 * isNewerVersion returns early, or returns a default, when the context is null.
 */
package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.util.Set;

public class AppSettings {
	// shared preferences
	public static String balanceIpKey = "balanceip";
	public static String balancePortKey = "balanceport";
	
	/**
	 * accountPrefixKey is joined with an account name to form each backup key. accountKeySetKey
	 * names a string set of stored account keys, which dropAccountExtras and nextAccountName read.
	 */
	public static String accountNameKey = "accountName";
	public static String accountKeySetKey = "accountkeySet";
	public static String accountPrefixKey = "account@";
	
	public static String opcodeKey = "opcode";
	public static String cacheOpcodeKey = "cacheopcode";
	public static String usernameKey = "username";
	public static String passwordKey = "password";
	public static String phoneNoKey = "phoneno";
	public static String echoCancellationKey = "echo_cancellation";
	public static String audioOptionKey = "audiooption";
	public static String vpnIpCountKey = "iNumberOfVpnIp";
	public static String vpnIpListKey = "vpn_ip_list";
	public static String dnsIpCountKey = "iNumberOfDnsIp";
	public static String dnsIpListKey = "dns_ip_list";
	public static String reportIpCountKey = "iNumberOfReportIp";
	public static String reportIpListKey = "report_ip_list";
	public static String vpnPortUdpCountKey = "iNumberOfVpnPortUdp";
	public static String vpnPortUdpListKey = "vpn_port_list_udp";
	public static String vpnPortTcpCountKey = "iNumberOfVpnPortTcp";
	public static String vpnPortTcpListKey = "vpn_port_list_tcp";
	public static String vpnPortTlsCountKey = "iNumberOfVpnPortTls";
	public static String vpnPortTlsListKey = "vpn_port_list_tls";
	public static String rtpDataKey = "rtp_data";
	public static String quickRegKey = "quick_reg";
	public static String useVpnKey = "use_vpn";
	public static String usePhoneNoKey = "use_phone_no";
	public static String allowSipIncomingKey = "allow_sip_incoming";
	/**
	 * saveAccount resets this counter to 0.
	 */
	public static String reauthCountKey = "PREF_COUNT_REAUTHENTICATING";
	public static String reportSendKey = "bReportSend";
	/**
	 * saveAllSettings and saveDnsAndAuthIps write the installed version name under this key.
	 */
	public static String dnsVersionKey = "dns_received_for_version";
	public static String successProtocolKey = "pref_success_protocol";
	public static String ignoreSilenceKey = "pref_ignore_silence";
	public static String authIpListKey = "auth_ip_list";
	public static String authIpCountKey = "number_of_auth_ip";
	public static String authDomainResolvedKey = "auth_domain_resolved";
	public static String savedAuthIndexKey = "saved_auth_index";
	public static String dialerNameKey = "dialername";
	public static String dialerFooterKey = "dialerfooter";
	public static String dialerIvrKey = "dialerivr";
	public static String dialerOpcodeEditKey = "dialeropcodeedit";
	public static String useBalanceServerKey = "bUseBalanceServer";
	public static String dialerBalanceUrlKey = "dialerbalanceurl";
	public static String dialerContactNameKey = "dialerContactName";
	public static String dialerContactNumberKey = "dialerContactNumber";
	public static String dialerContactIdKey = "dialerContactId";
	public static String authTimeKey = "authtime";
	
	public static String onKey = "on";
	public static String noProfileKey = "noprofile";

	/**
	 * These flags are held in memory only, and no method here persists them, so they start from
	 * these values in each new process.
	 */
	public static boolean isRegistered = false;
	public static boolean isSipReady = false;
	public static boolean isFirstRun = true;
	public static boolean isDebugMode = false;
	public static String cachedDialerVersion = null;
	/**
	 * Mirrors the echo_cancellation preference. isEchoCancellationEnabled refreshes it and
	 * setEchoCancellation sets it before writing.
	 */
	public static boolean echoCancellationEnabled = false;
	public static boolean isAuthEnabled = true;
	
	/**
	 * Reads the noprofile flag, which saveAccount sets to true. It is false when the key is
	 * absent.
	 */
	public static boolean isNoProfile(Context context){
		if (context == null) return false;
		return PrefsHelper.getBoolean(context, AppSettings.noProfileKey, false);
	}
	
	/**
	 * saveAccount marks a stored profile by setting noprofile true, so that flag tells whether an
	 * account exists.
	 */
	public static boolean hasAccount(Context context){
		return isNoProfile(context);
	}
	
	/**
	 * Returns true when no version is stored, the stored one is empty, or it differs from ver
	 * ignoring case. For example, a stored "3.1" with ver "3.1" gives false, and a null ver with
	 * any stored value gives true.
	 */
	public static boolean isDialerUpdateNeeded(Context context, String ver){
		if (context == null) return false;
		String savedVer = PrefsHelper.getString(context, "lastdialerversionupdate", null);
		return (savedVer == null || savedVer.isEmpty() || !savedVer.equalsIgnoreCase(ver));
	}
	
	public static String getLastDialerVersionUpdate(Context context){
		if (context == null) return null;
		return PrefsHelper.getString(context, "lastdialerversionupdate", null);
	}
	
	/**
	 * Compares the stored version with the installed one through isNewerVersion, so a missing
	 * stored value gives false.
	 */
	public static boolean isDialerUpdateAvailable(Context context){
		if (context == null) return false;
		String savedVer = PrefsHelper.getString(context, "lastdialerversionupdate", null);
		return AppSettings.isNewerVersion(context, savedVer);
	}
	
	// compares the "major.minor" of ver against the installed app version
	public static boolean isNewerVersion(Context context, String ver){
		int currentMajor, currentMinor;
		int otherMajor, otherMinor;
		// Only the first two dot-separated parts are used, so "3.2.7" compares as 3.2. A part that
		// is not a number makes Integer.parseInt throw NumberFormatException, and nothing here
		// catches it.
		if (ver != null){
			String[] parts = ver.split("\\.");
			if (parts.length >= 2 && parts[0].length() >= 1 && parts[1].length() >= 1){
				otherMajor = Integer.parseInt(parts[0]);
				otherMinor = Integer.parseInt(parts[1]);
				int[] versions = PhoneUtils.getAppVersionParts(context);
				currentMajor = versions[0];
				currentMinor = versions[1];
				// With 3.1 installed, "3.2" and "4.0" give true, while "3.1" and "2.9" give false,
				// because a smaller major fails both branches.
				if (otherMajor > currentMajor || (otherMajor >= currentMajor && otherMinor > currentMinor)) return true;
			}
		}
		return false;
	}
	
	/**
	 * Writes the account fields, sets noprofile to true and resets the reauthentication counter in
	 * one synchronous commit. The returned value reflects only the null-context check, not the
	 * boolean that commit returns.
	 */
	public static boolean saveAccount(Context context, AccountInfo account){
		if (context == null) return false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString(AppSettings.accountNameKey, account.getName());
		editor.putBoolean(AppSettings.dialerOpcodeEditKey, account.isOpcodeEditable());
		editor.putInt(AppSettings.opcodeKey, account.getOpcode());
		editor.putString(AppSettings.usernameKey, account.getUsername());
		editor.putString(AppSettings.passwordKey, account.getPassword());
		editor.putString(AppSettings.phoneNoKey, account.getPhoneNumber());
		// These literal keys must match the ones loadCurrentAccount reads back.
		editor.putString("auth_ip_1", account.getAuthIp());
		editor.putString("dns_ip_custom", account.getDnsIp());
		editor.putBoolean(AppSettings.noProfileKey, true);
		editor.putInt(AppSettings.reauthCountKey, 0);
		
		editor.commit();
		return true;
	}
	
	/**
	 * Works as the inverse of saveAccount. Missing strings come back as "", a missing opcode as 0
	 * and the editable flag as false, and a null context yields a fresh AccountInfo with its own
	 * defaults.
	 */
	public static AccountInfo loadCurrentAccount(Context context){
		AccountInfo account = new AccountInfo();
		if (context == null) return account;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		account.setOpcodeEditable(prefs.getBoolean(AppSettings.dialerOpcodeEditKey, false));
		account.setName(prefs.getString(AppSettings.accountNameKey, ""));
		account.setOpcode(prefs.getInt(AppSettings.opcodeKey, 0));
		account.setUsername(prefs.getString(AppSettings.usernameKey, ""));
		account.setPassword(prefs.getString(AppSettings.passwordKey, ""));
		account.setPhoneNumber(prefs.getString(AppSettings.phoneNoKey, ""));
		account.setAuthIp(prefs.getString("auth_ip_1", ""));
		account.setDnsIp(prefs.getString("dns_ip_custom", ""));
		return account;
	}
	
	/**
	 * Reads the "account@" + name entry that backupCurrentAccount writes. A missing entry hands an
	 * empty string to AccountInfo.parse.
	 */
	public static AccountInfo loadAccount(Context context, String name){
		if (context == null) return new AccountInfo();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String data = prefs.getString(AppSettings.accountPrefixKey + name, "");
		return AccountInfo.parse(data);
	}
	
	/**
	 * Removes every key in the default preferences, including account@ backups and the account key
	 * set, and writes the change synchronously.
	 */
	public static void clearAllSettings(Context context){
		if (context == null) return;
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * The order matters: the account must be read before clearAllSettings wipes it. It is then
	 * stored under "account@" + name and written back as the current profile. An empty name gives
	 * the key "account@".
	 */
	public static void backupCurrentAccount(Context context){
		if (context == null) return;
		
		AccountInfo account = AppSettings.loadCurrentAccount(context);
		// Everything in the default preferences is removed at this point, including earlier
		// account@ entries and all other settings, before this one account is written back.
		clearAllSettings(context);
		PrefsHelper.putString(context, AppSettings.accountPrefixKey + account.getName(), account.toString());
		AppSettings.saveAccount(context, account);
	}
	
	/**
	 * Passes each stored account string listed in the account key set through
	 * AccountInfo.parseWithoutExtras and rewrites it under the same key. All rewrites go out in
	 * one commit. An absent set changes nothing, and a listed key with no value is parsed from "".
	 */
	public static void dropAccountExtras(Context context){
		if (context == null) return;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		Set<String> accountKeys = prefs.getStringSet(AppSettings.accountKeySetKey, null);
		if (accountKeys != null){
			for (String key: accountKeys){
				String account = prefs.getString(key, "");
				account = AccountInfo.parseWithoutExtras(account).toString();
				editor.putString(key, account);
			}
			editor.commit();
		}
	}
	
	/**
	 * Refreshes the static cache as a side effect, so after each call the field matches storage.
	 */
	public static boolean isEchoCancellationEnabled(Context context){
		if (context == null) return false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		echoCancellationEnabled = prefs.getBoolean(AppSettings.echoCancellationKey, false);
		return echoCancellationEnabled;
	}
	
	/**
	 * The cache is updated before the write, so it holds the new value even before commit runs.
	 */
	public static void setEchoCancellation(Context context, boolean on){
		if (context == null) return;
		
		echoCancellationEnabled = on;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(AppSettings.echoCancellationKey, on);
		editor.commit();
	}
	
	/**
	 * Each list is stored as Base64 text beside its count, and everything goes out in one commit.
	 * The counts are stored as given and are not checked against the array lengths.
	 */
	public static void saveVpnServers(Context context, int iNumberOfVpnIp, byte[] vpnList,
											int iNumberOfVpnPortUdp, byte[] vpnPortListUdp,
											int iNumberOfVpnPortTcp, byte[] vpnPortListTcp,
											int iNumberOfVpnPortTls, byte[] vpnPortListTls){
		if (context == null) return;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putInt(AppSettings.vpnIpCountKey, iNumberOfVpnIp);
		String encodedKey = Base64.encodeToString(vpnList, Base64.DEFAULT);
		editor.putString(AppSettings.vpnIpListKey, encodedKey);
		
		editor.putInt(AppSettings.vpnPortUdpCountKey, iNumberOfVpnPortUdp);
		encodedKey = Base64.encodeToString(vpnPortListUdp, Base64.DEFAULT);
		editor.putString(AppSettings.vpnPortUdpListKey, encodedKey);
		
		editor.putInt(AppSettings.vpnPortTcpCountKey, iNumberOfVpnPortTcp);
		encodedKey = Base64.encodeToString(vpnPortListTcp, Base64.DEFAULT);
		editor.putString(AppSettings.vpnPortTcpListKey, encodedKey);
		
		editor.putInt(AppSettings.vpnPortTlsCountKey, iNumberOfVpnPortTls);
		encodedKey = Base64.encodeToString(vpnPortListTls, Base64.DEFAULT);
		editor.putString(AppSettings.vpnPortTlsListKey, encodedKey);
		
		editor.commit();
	}
	
	/**
	 * Writes the server lists, feature flags, dialer texts and auth time in one commit, using the
	 * same count-plus-Base64 layout as saveVpnServers. It also stamps dnsVersionKey with the
	 * installed version name and leaves successProtocolKey and ignoreSilenceKey untouched.
	 */
	public static void saveAllSettings(Context context, int iNumberOfVpnIp, byte[] vpnList,
											int iNumberOfVpnPortUdp, byte[] vpnPortListUdp,
											int iNumberOfVpnPortTcp, byte[] vpnPortListTcp,
											int iNumberOfVpnPortTls, byte[] vpnPortListTls,
											boolean bQuickReg, boolean bUseVpn, 
											boolean bAllowSipIncoming, boolean bUsePhoneNo, 
											boolean dialerOpcodeEditEnabled,
											boolean bUseBalanceServer, String dialerName, 
											String dialerIvr, String dialerFooter, long authTime,
											int iNumberOfDnsIp, byte[] dnsIpList,
											int iNumberOfAuthIp, byte[] authIpList,
											int iNumberOfReportIp, byte[] reportIpList,
											boolean bReportSend){
		if (context == null) return;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(AppSettings.vpnIpCountKey, iNumberOfVpnIp);
		String encodedKey = Base64.encodeToString(vpnList, Base64.DEFAULT);
		editor.putString(AppSettings.vpnIpListKey, encodedKey);
		
		editor.putInt(AppSettings.vpnPortUdpCountKey, iNumberOfVpnPortUdp);
		encodedKey = Base64.encodeToString(vpnPortListUdp, Base64.DEFAULT);
		editor.putString(AppSettings.vpnPortUdpListKey, encodedKey);
		
		editor.putInt(AppSettings.vpnPortTcpCountKey, iNumberOfVpnPortTcp);
		encodedKey = Base64.encodeToString(vpnPortListTcp, Base64.DEFAULT);
		editor.putString(AppSettings.vpnPortTcpListKey, encodedKey);
		
		editor.putInt(AppSettings.vpnPortTlsCountKey, iNumberOfVpnPortTls);
		encodedKey = Base64.encodeToString(vpnPortListTls, Base64.DEFAULT);
		editor.putString(AppSettings.vpnPortTlsListKey, encodedKey);
		
		editor.putBoolean(AppSettings.quickRegKey, bQuickReg);
		
		editor.putBoolean(AppSettings.useVpnKey, bUseVpn);
		
		editor.putBoolean(AppSettings.allowSipIncomingKey, bAllowSipIncoming);
		
		editor.putBoolean(AppSettings.usePhoneNoKey, bUsePhoneNo);
		editor.putBoolean(AppSettings.dialerOpcodeEditKey, dialerOpcodeEditEnabled);
		editor.putBoolean(AppSettings.useBalanceServerKey, bUseBalanceServer);
		editor.putString(AppSettings.dialerNameKey, dialerName);
		editor.putString(AppSettings.dialerIvrKey, dialerIvr);
		editor.putString(AppSettings.dialerFooterKey, dialerFooter);
		editor.putLong(AppSettings.authTimeKey, authTime);
		
		editor.putInt(AppSettings.dnsIpCountKey, iNumberOfDnsIp);
		encodedKey = Base64.encodeToString(dnsIpList, Base64.DEFAULT);
		editor.putString(AppSettings.dnsIpListKey, encodedKey);
		
		editor.putInt(AppSettings.reportIpCountKey, iNumberOfReportIp);
		encodedKey = Base64.encodeToString(reportIpList, Base64.DEFAULT);
		editor.putString(AppSettings.reportIpListKey, encodedKey);
		
		editor.putInt(AppSettings.authIpCountKey, iNumberOfAuthIp);
		encodedKey = Base64.encodeToString(authIpList, Base64.DEFAULT);
		editor.putString(AppSettings.authIpListKey, encodedKey);
		editor.putBoolean(AppSettings.reportSendKey, bReportSend);
		editor.putString(AppSettings.dnsVersionKey, PhoneUtils.getVersionName(context));
		editor.commit();
	}

	/**
	 * Replaces only the report list and its count.
	 */
	public static void saveReportIps(Context context, byte[] reportIps, int iNumberOfReportIp){
		if (context == null) return;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(AppSettings.reportIpCountKey, iNumberOfReportIp);
		String encodedKey = Base64.encodeToString(reportIps, Base64.DEFAULT);
		editor.putString(AppSettings.reportIpListKey, encodedKey);
		editor.commit();
	}
	
	/**
	 * Updates the DNS, auth and report lists together with the report, protocol and silence
	 * options in one commit. It also stamps dnsVersionKey with the installed version name.
	 */
	public static void saveDnsAndAuthIps(Context context, byte[] dnsIps, int iNumberOfDnsIp,
											byte[] authIps, int iNumberOfAuthIp,
											byte[] reportIps, int iNumberOfReportIp, boolean bReportSend,
											int successProtocol, boolean isEnabledIgnoreSilence){
		if (context == null) return;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(AppSettings.dnsIpCountKey, iNumberOfDnsIp);
		String encodedKey = Base64.encodeToString(dnsIps, Base64.DEFAULT);
		editor.putString(AppSettings.dnsIpListKey, encodedKey);
		
		editor.putInt(AppSettings.authIpCountKey, iNumberOfAuthIp);
		encodedKey = Base64.encodeToString(authIps, Base64.DEFAULT);
		editor.putString(AppSettings.authIpListKey, encodedKey);
		
		editor.putInt(AppSettings.reportIpCountKey, iNumberOfReportIp);
		encodedKey = Base64.encodeToString(reportIps, Base64.DEFAULT);
		editor.putString(AppSettings.reportIpListKey, encodedKey);
		
		editor.putBoolean(AppSettings.reportSendKey, bReportSend);
		editor.putString(AppSettings.dnsVersionKey, PhoneUtils.getVersionName(context));
		editor.putInt(AppSettings.successProtocolKey, successProtocol);
		editor.putBoolean(AppSettings.ignoreSilenceKey, isEnabledIgnoreSilence);
		editor.commit();
	}

	/**
	 * Writes the same four keys that saveAllSettings uses for the dialer texts and auth time.
	 */
	public static void saveDialerInfo(Context context, String dialerName, 
										String dialerIvr, String dialerFooter, long authTime){
		if (context == null) return;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(AppSettings.dialerNameKey, dialerName);
		editor.putString(AppSettings.dialerIvrKey, dialerIvr);
		editor.putString(AppSettings.dialerFooterKey, dialerFooter);
		editor.putLong(AppSettings.authTimeKey, authTime);
		editor.commit();
	}
	
	public static void saveDialerContact(Context context, String name, String number, long id){
		if (context == null) return;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(AppSettings.dialerContactNameKey, name);
		editor.putString(AppSettings.dialerContactNumberKey, number);
		editor.putLong(AppSettings.dialerContactIdKey, id);
		// Unlike the commit calls elsewhere in this class, apply writes to disk asynchronously,
		// although reads through the same SharedPreferences see the new values at once.
		editor.apply();
	}
	
	/**
	 * Takes the largest number after the first hyphen across the keys in the account key set and
	 * returns one more. For example, keys ending in "Account-3" and "Account-7" give "Account-8",
	 * and a missing or empty set gives "Account-1".
	 */
	public static String nextAccountName(Context context){
		if (context == null) return "Account-1";
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int index = 0;
		
		Set<String> accountKeys = prefs.getStringSet(AppSettings.accountKeySetKey, null);
		// A key without a hyphen, or with a non-numeric part there, ends the loop through the
		// catch. The index then keeps the largest number seen so far, which depends on the set's
		// iteration order.
		try{
			if (accountKeys != null && accountKeys.size() > 0){
				for (String key: accountKeys){
					int num = Integer.parseInt(key.split("-")[1]);
					if (num > index) index = num;
				}
			}
		}catch(Exception ex){
			Log.e("getNewAccountName", ex.toString());
		}
		index++;
		return "Account-" + index;
	}
}
