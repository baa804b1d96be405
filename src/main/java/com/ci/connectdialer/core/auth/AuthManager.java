/*
 * Drives the dialer's login with the native library: connect() checks the network and calls
 * authenticate(), and only when that returns true does it push credentials, addresses and report
 * settings and then start the auth server connection. authenticate() can instead start an
 * asynchronous DNS resolve or a domain-front request, and their callbacks store results in
 * preferences and call connect() again. Timeout callbacks from the native library clear the cached
 * addresses and schedule a retry thread that calls connect() after four seconds. The flags
 * resetPending, responseReceived and hasCachedAddresses, together with addressCount, decide which
 * path each connect() takes. These fields are read and written both by callers and by the retry
 * thread.
 */
package com.ci.connectdialer.core.auth;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.ci.connectdialer.AppVerifier;
import com.ci.connectdialer.core.ckslib.AuthResponseListener;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.utilities.AppSettings;
import com.ci.connectdialer.core.utilities.CallManager;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.DeviceReport;
import com.ci.connectdialer.core.utilities.NetUtils;
import com.ci.connectdialer.core.utilities.PhoneUtils;
import com.ci.connectdialer.core.utilities.PrefsHelper;
import com.signal.CallState;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthManager implements AuthResponseListener, NetUtils.DnsResolveTask.DomainsCallback, NetUtils.DomainFrontTask.DomainFrontCallback {
  
  private CksNativeLibrary nativeLibrary;
  
  /**
   * Shared by every instance; authenticate() calls onSuccess or onFailure on it when it is
   * non-null.
   */
  private static AuthCallback listener;
  public static boolean authenticated = false;
  public static boolean sessionReady = false;
  /**
   * Read from preferences on each cached-address pass of authenticate(), then sent in the request
   * body, in the credentials and stored as the cached op code after a successful front response or
   * new auth settings.
   */
  private int operatorCode;

  private String mobileCountryCode = "0";
  private String mobileNetworkCode = "0";
  private boolean resetPending = false;
  private Thread retryThread = null;
  /**
   * Number of auth server addresses. It is loaded from preferences here and in restart(), updated
   * by StoreServerAddress, onDomainsResolved, RegistrationCompleted and usingNewAuthSettings, and
   * reset to 0 on timeout or a void response.
   */
  private int addressCount = 0;
  /**
   * Selects the cached-address branch of authenticate() instead of a fresh DNS resolve.
   */
  private boolean hasCachedAddresses = false;
  /**
   * Stays 0 until the first reachability check. A value of 0 or less skips both the DNS resolve
   * and the domain-front request, and the value is also passed in the credentials.
   */
  private int httpsSuccessCount = 0;
  private boolean reachabilityChecked = false;
  /**
   * Set by onFrontResult and cleared only by scheduleRetry and restart, so at most one
   * domain-front request is sent per retry cycle.
   */
  private boolean responseReceived = false;
  
  public static AuthCallback getListener() {
    return listener;
  }

  public static void setListener(AuthCallback listenerNew) {
    listener = listenerNew;
  }

  public static boolean isValidIpv4(String value) {
    String ipv4 = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
    Pattern pattern = Pattern.compile(ipv4);
    return pattern.matcher(value).matches();
  }

  /**
   * Registers this object for native auth callbacks only when a library is given, but the cached
   * address count is read from preferences either way.
   */
  public AuthManager(CksNativeLibrary nativeLibrary) {
    this.nativeLibrary = nativeLibrary;
    if (this.nativeLibrary != null) {
      this.nativeLibrary.addAuthResponseListener(this);
    }
    addressCount = PrefsHelper.getInt(CksTabService.getInstance(), AppSettings.authIpCountKey, 0);
      
      if (addressCount > 0) {
          hasCachedAddresses = true;
      } else {
          hasCachedAddresses = false;
      }
  }

  /**
   * Returns true only when the caller may push credentials and connect now. When the no-profile
   * setting is off it does nothing and returns false. The DNS and domain-front paths also return
   * false, because their callbacks call connect() again later.
   */
  private boolean authenticate() {
    boolean ok = false;
    if (AppSettings.isNoProfile(CksTabService.getInstance())) {
      // reachabilityChecked is never cleared, so the reachability check runs once per instance.
      if (!reachabilityChecked) {
        nativeLibrary.UpdateDialerState(CallState.EAuthenticating.getValue(), "");
        httpsSuccessCount = NetUtils.checkDomainReachability();
        reachabilityChecked = true;
        nativeLibrary.UpdateDialerState(CallState.EAuthenticating.getValue(), "");
      }

      // Example: on a first run with no cached addresses and a reachability count of 2, the DNS
      // resolve runs instead. onDomainsResolved then sets hasCachedAddresses and calls connect(),
      // so the second pass lands here. With a count of 0 this branch runs even when no addresses
      // are cached.
      if (hasCachedAddresses || httpsSuccessCount <= 0) {
        operatorCode = PrefsHelper.getInt(CksTabService.getInstance(), AppSettings.opcodeKey, 0);
        
        // A custom MCC and MNC set in CallManager take priority over the values read from the
        // phone.
        if (CallManager.customMccMncSet) {
          mobileCountryCode = CallManager.customMcc;
          mobileNetworkCode = CallManager.customMnc;
        } else {
          mobileCountryCode = PhoneUtils.getMcc(CksTabService.getInstance());
          mobileNetworkCode = PhoneUtils.getMnc(CksTabService.getInstance());
        }

        // When both values are "0", the country code is fetched over the network and the network
        // code stays "0".
        if (mobileCountryCode.equals("0") && mobileNetworkCode.equals("0")) {
          mobileCountryCode = NetUtils.fetchCountryCode();
        }

        // The block applies only while AppSettings.isAuthEnabled is set. The state is reported as
        // a connection error, onFailure is called and the method returns false.
        if ((mobileCountryCode.equalsIgnoreCase("424") || mobileCountryCode.equalsIgnoreCase("AE")) && AppSettings.isAuthEnabled) {
          nativeLibrary.UpdateDialerState(CallState.EConnectionError.getValue(), "Not supported in this country");
          if (listener != null) {
            listener.onFailure();
          }
        } else {
          // The domain-front request goes out only after scheduleRetry or restart set
          // resetPending, and before any response has arrived. Example: the retry sends the
          // request and returns false. A status 200 response clears resetPending and calls
          // connect(), which then takes the success branch below. An empty or unparsable response
          // sets responseReceived, which also leads to the success branch.
          if (resetPending && !responseReceived && httpsSuccessCount > 0 && !CallManager.useCustomAuthIp && !CallManager.useCustomDnsIp) {
            sessionReady = false;
            nativeLibrary.UpdateDialerState(CallState.EAuthenticating.getValue(), "");
            String apv = nativeLibrary.GetAuthProtocolVersion();
            int vpv = nativeLibrary.GetVpnProtocolVersion();
            int os = 2;
            
            int popc = 0;
            JSONObject obj = new JSONObject();
            try {
              obj.put("opc", operatorCode);
              obj.put("popc", popc);
              obj.put("apv", apv);
              obj.put("vpv", vpv);
              obj.put("mcc", mobileCountryCode);
              obj.put("mnc", mobileNetworkCode);
              obj.put("os", os);
            } catch (JSONException e) {
              // A failed put is only logged, and the request is still sent with the fields added
              // so far.
              Log.e("", e.toString());
            }
            // The result arrives in onFrontResult, and ok stays false so connect() stops here for
            // now.
            new NetUtils.DomainFrontTask(this).execute(obj.toString());
          } else {
            if (listener != null) {
              listener.onSuccess();
            }
            ok = true;
          }
        }
      } else {
        nativeLibrary.UpdateDialerState(CallState.EAuthenticating.getValue(), "");
        new NetUtils.DnsResolveTask(this).execute();
      }
    }
    return ok;
  }

  /**
   * The cached op code and auth time are sent only when no reset is pending and VPN addresses are
   * cached; otherwise both go as 0. resetPending is cleared even when credentials are not sent.
   * Nothing is passed to the native library when the username or password is empty, but connect()
   * still goes on to push addresses and connect.
   */
  private void pushCredentials() {
    int cacheOperatorCode = 0;
    long authTime = 0;
    int vpnIpCount = PrefsHelper.getInt(CksTabService.getInstance(), AppSettings.vpnIpCountKey, 0);
    if (resetPending || vpnIpCount <= 0) {
      cacheOperatorCode = 0;
      authTime = 0;
    } else {
      cacheOperatorCode = PrefsHelper.getInt(CksTabService.getInstance(), AppSettings.cacheOpcodeKey, 0);
      authTime = PrefsHelper.getLong(CksTabService.getInstance(), AppSettings.authTimeKey, 0L);
    }
    resetPending = false;
    String username = PrefsHelper.getString(CksTabService.getInstance(), AppSettings.usernameKey, "");
    String password = PrefsHelper.getString(CksTabService.getInstance(), AppSettings.passwordKey, "");
    String phoneNo = PrefsHelper.getString(CksTabService.getInstance(), AppSettings.phoneNoKey,"");

    if(username != null && username.length() != 0 && password != null && password.length() != 0) {
      // Elements 0 and 1 of the returned array are passed as separate arguments.
      int[] aVersions = PhoneUtils.getAppVersionParts(CksTabService.getInstance());
      int successProtocol = PrefsHelper.getInt(CksTabService.getInstance(), AppSettings.successProtocolKey, 0);
      // With the custom DNS address the cached op code is always sent as 0.
      if (CallManager.useCustomDnsIp) {
        cacheOperatorCode = 0;
      }
      String deviceId = PhoneUtils.getDeviceId(CksTabService.getInstance()) + "-" + CksTabService.getInstance().getPackageName();
      Log.i("HTTPSCheck", "HTTPS_SUCCESS_COUNT:" + httpsSuccessCount);
      nativeLibrary.setCredentials(1001,
              "2",
              Build.VERSION.RELEASE,
              Build.MODEL,
              deviceId,
              mobileCountryCode,
              mobileNetworkCode,
              PhoneUtils.getCellId(CksTabService.getInstance()),
              operatorCode,
              username,
              password,
              phoneNo,
              cacheOperatorCode,
              authTime,
              aVersions[0],
              aVersions[1],
              PhoneUtils.getFullVersion(CksTabService.getInstance()),
              httpsSuccessCount,
              authenticated,
              successProtocol);
    } 
  }

  /**
   * Builds three address lists for SetAddresses: auth, DNS and report. Each list is a count plus a
   * byte array, and each array starts empty when nothing is stored.
   */
  private void pushAddresses() {
    // determine the auth ips
    int authIpCount = addressCount;
    byte[] authIpList = new byte[0];
    // With the custom auth address, only the stored "auth_ip_1" is sent, with a count of 1. If it
    // is empty, the count stays at addressCount and the list stays empty.
    if (CallManager.useCustomAuthIp) {
      String extraAuthIp = PrefsHelper.getString(CksTabService.getInstance(), "auth_ip_1", "");
      String[] extraAuthIpArray = new String[1];
      extraAuthIpArray[0] = extraAuthIp;
      if (extraAuthIp != null && extraAuthIp.length() > 0) {
        authIpList = DeviceReport.encodeIpList(extraAuthIpArray);
        authIpCount = 1;
      }
    } else if (authIpCount > 0) {
      String authIpListString = PrefsHelper.getString(CksTabService.getInstance(), AppSettings.authIpListKey, "");
      if (authIpListString != null && authIpListString.length() > 0) {
        // The stored list is the Base64 text written by StoreServerAddress or onDomainsResolved,
        // decoded back to bytes.
        authIpList = Base64.decode(authIpListString, Base64.DEFAULT);
      }
    }

    // determine the dns ips
    int dnsIpCount = 1;
    byte[] dnsIpList = new byte[0];
    // With the custom DNS address no auth addresses are sent, only the custom DNS IP, or a DNS
    // count of 0 when that IP is empty.
    if (CallManager.useCustomDnsIp) {
      String extraDnsIp = PrefsHelper.getString(CksTabService.getInstance(), "dns_ip_custom", "");
      String[] extraDnsIpArray = new String[1];
      extraDnsIpArray[0] = extraDnsIp;
      if (extraDnsIp != null && extraDnsIp.length() > 0) {
        dnsIpList = DeviceReport.encodeIpList(extraDnsIpArray);
        dnsIpCount = 1;
      } else {
        dnsIpCount = 0;
      }
      authIpCount = 0;
    } else {
      // A cached DNS list is used only if it was stored under the current version name. Example: a
      // list stored under "1.4.0" is used while the app reports "1.4.0". Otherwise the built-in
      // DNS bytes are sent with a count of allowedCodes.length, which is 1.
      dnsIpCount = PrefsHelper.getInt(CksTabService.getInstance(), AppSettings.dnsIpCountKey, AppVerifier.allowedCodes.length);
      String dnsIpListString = PrefsHelper.getString(CksTabService.getInstance(), AppSettings.dnsIpListKey, "");
      boolean sameVersion = PhoneUtils.getVersionName(CksTabService.getInstance()).equals(PrefsHelper.getString(CksTabService.getInstance(), AppSettings.dnsVersionKey, ""));
      if (dnsIpListString != null && dnsIpListString.length() > 0 && sameVersion) {
        dnsIpList = Base64.decode(dnsIpListString, Base64.DEFAULT);
      } else {
        dnsIpCount = AppVerifier.allowedCodes.length;
        dnsIpList = DeviceReport.getDnsBytes();
      }
    }

    // determine the report ips
    int reportIpCount = PrefsHelper.getInt(CksTabService.getInstance(), AppSettings.reportIpCountKey, 0);
    byte[] reportIpList = new byte[0];
    String reportIpListString = PrefsHelper.getString(CksTabService.getInstance(), AppSettings.reportIpListKey, "");
    if (reportIpListString != null && reportIpListString.length() > 0) {
      reportIpList = Base64.decode(reportIpListString, Base64.DEFAULT);
    }
    // skipAuthIpsOnce is used up here. It is cleared, and only this push sends an auth count of 0.
    if (CallManager.skipAuthIpsOnce) {
      CallManager.skipAuthIpsOnce = false;
      authIpCount = 0;
    }
    nativeLibrary.SetAddresses(authIpCount, authIpList, dnsIpCount, dnsIpList, reportIpCount, reportIpList);
  }

  /**
   * Any pending retry thread is interrupted first, so a retry that has not fired yet won't call
   * connect() a second time. Everything after authenticate() runs only when it returned true.
   */
  private void connect() {
     if(nativeLibrary != null) {
       if (retryThread != null) {
         retryThread.interrupt();
         retryThread = null;
       }
       if (!PhoneUtils.isNetworkConnected(CksTabService.getInstance())) {
         nativeLibrary.UpdateDialerState(CallState.EConnectionError.getValue(), "You are offline!");
       } else if (authenticate()) {
         pushCredentials();
         pushAddresses();
         boolean reportSend = PrefsHelper.getBoolean(CksTabService.getInstance(), AppSettings.reportSendKey, true);
         nativeLibrary.setReportSettings(reportSend);
         nativeLibrary.connectAuthServer();
         if (CksTabService.getInstance() != null && PhoneUtils.isNetworkConnected(CksTabService.getInstance())) {
           // The stored bug details are cleared before they are reported, so each stored report is
           // sent at most once.
           String bugDetails = PrefsHelper.getString(CksTabService.getInstance(), "bug_details", "");
           if (bugDetails != null && bugDetails.length() > 0) {
             PrefsHelper.putString(CksTabService.getInstance(), "bug_details", "");
             nativeLibrary.ReportException(bugDetails);
           }
         }
       }
     }
  }

  private void stopRetryThread() {
    try
    {
      if (retryThread != null) {
        retryThread.interrupt();
        retryThread = null;
      }
    }
    catch (Exception e)
    {
      Log.e("", e.toString());
    }
  }

  @Override
  public void ReRegister() {
    connect();
  }

  @Override
  public void RegistrationCompleted(byte[] authIpList, int authIpCount) {
    // Only the in-memory count changes; the address list argument is not used and nothing is
    // written to preferences.
    addressCount = authIpCount;
  }

  @Override
  public void StoreReportAddress(byte[] reportIpList, int reportIpCount) {
  }

  /**
   * Persists the count and a Base64 copy of the addresses, which pushAddresses decodes later. The
   * domain is marked resolved only for a positive count with non-empty bytes, and
   * hasCachedAddresses is left unchanged.
   */
  @Override
  public void StoreServerAddress(byte[] addresses, int addressCount) {
    PrefsHelper.putInt(CksTabService.getInstance(), AppSettings.authIpCountKey, addressCount);
    this.addressCount = addressCount;
    String addressList = Base64.encodeToString(addresses, Base64.DEFAULT);
    PrefsHelper.putString(CksTabService.getInstance(), AppSettings.authIpListKey, addressList);
    if (addressCount > 0 && addresses != null && addresses.length > 0) {
      PrefsHelper.putBoolean(CksTabService.getInstance(), AppSettings.authDomainResolvedKey, true);
      nativeLibrary.SetAuthDomainResolved(true);
    }
  }

  @Override
  public void UpdateDialerInformation() {
    nativeLibrary.UpdateDialerState(CallState.ERegistered.getValue(), "");
  }

  /**
   * Copies the cached VPN addresses, ports and flags from preferences to the native library. An
   * empty stored string decodes to an empty array, which is sent with its stored count.
   */
  @Override
  public void UseCachedAuthSettings() {
    if (nativeLibrary != null) {
      int vpnIpCount = PrefsHelper.getInt(CksTabService.getInstance(), AppSettings.vpnIpCountKey, 0);
      byte[] vpnIpList = Base64.decode(PrefsHelper.getString(CksTabService.getInstance(), AppSettings.vpnIpListKey, ""), Base64.DEFAULT);

      int vpnPortUdpCount =PrefsHelper.getInt(CksTabService.getInstance(), AppSettings.vpnPortUdpCountKey, 0);
      byte[] vpnPortUdpList = Base64.decode(PrefsHelper.getString(CksTabService.getInstance(), AppSettings.vpnPortUdpListKey, ""), Base64.DEFAULT);

      int vpnPortTcpCount = PrefsHelper.getInt(CksTabService.getInstance(), AppSettings.vpnPortTcpCountKey, 0);
      byte[] vpnPortTcpList = Base64.decode(PrefsHelper.getString(CksTabService.getInstance(), AppSettings.vpnPortTcpListKey, ""), Base64.DEFAULT);

      int vpnPortTlsCount = PrefsHelper.getInt(CksTabService.getInstance(), AppSettings.vpnPortTlsCountKey, 0);
      byte[] vpnPortTlsList = Base64.decode(PrefsHelper.getString(CksTabService.getInstance(), AppSettings.vpnPortTlsListKey, ""), Base64.DEFAULT);

      boolean quickRegistration = PrefsHelper.getBoolean(CksTabService.getInstance(), AppSettings.quickRegKey, false);
      boolean useVpnHeartbeat = PrefsHelper.getBoolean(CksTabService.getInstance(), AppSettings.useVpnKey,false);
      boolean usePhoneNo = PrefsHelper.getBoolean(CksTabService.getInstance(), AppSettings.usePhoneNoKey,false);
      boolean allowSipIncoming = PrefsHelper.getBoolean(CksTabService.getInstance(), AppSettings.allowSipIncomingKey, false);

      nativeLibrary.setCachedAttributes(vpnIpCount, vpnIpList, vpnPortUdpCount,
              vpnPortUdpList, vpnPortTcpCount, vpnPortTcpList, vpnPortTlsCount, vpnPortTlsList, 
              quickRegistration, useVpnHeartbeat, allowSipIncoming, usePhoneNo);
    }
  }

 
  /**
   * Each address becomes a big-endian 4-byte int, so two addresses give 8 bytes and a count of 2.
   * If a conversion throws, the bytes hold only the earlier addresses, but the stored count is
   * still the full list size.
   */
  @Override
  public void onDomainsResolved(List<String> addresses) {
    int[] addressInts = new int[addresses.size()];
    ByteArrayOutputStream convert = new ByteArrayOutputStream();
    DataOutputStream os = new DataOutputStream(convert);
    try {
      for (int index = 0; index < addresses.size(); index++) {
        addressInts[index] = PhoneUtils.ipToInt(addresses.get(index));
        os.writeInt(PhoneUtils.ipToInt(addresses.get(index)));
      }
    } catch (Exception e) {
      Log.e("", e.toString());
    }
    byte[] bytes = convert.toByteArray();
    int addressCount = addressInts.length;
    PrefsHelper.putInt(CksTabService.getInstance(), AppSettings.authIpCountKey, addressCount);
    this.addressCount = addressCount;
    String addressList = Base64.encodeToString(bytes, Base64.DEFAULT);
    PrefsHelper.putString(CksTabService.getInstance(), AppSettings.authIpListKey, addressList);
    // Set even for an empty list, so the next connect() takes the cached-address branch of
    // authenticate() instead of resolving again.
    hasCachedAddresses = true;
    connect();
  }

  @Override
  public void authenticationTimeOut() {
    // Clearing the cached addresses makes the next authenticate() resolve the domains again when
    // the reachability count is positive.
    addressCount = 0;
    hasCachedAddresses = false;
    scheduleRetry();
  }

  @Override
  public void authenticationVoid() {
    addressCount = 0;
    hasCachedAddresses = false;
    scheduleRetry();
  }

  public void detachListener() {
    if (nativeLibrary != null) {
      nativeLibrary.addAuthResponseListener(null);
    }
  }

  /**
   * responseReceived is set first, so any connect() that follows cannot send another front request
   * in this cycle. Every failure except a non-200 status ends in connect(). That includes an empty
   * result, a parse error or any missing field.
   */
  @Override
  public void onFrontResult(String result) {
    responseReceived = true;
    if (!result.equals("")) {
      try {
        JSONObject jsonObject = new JSONObject(result);
        if (jsonObject.getInt("status") == 200) {
          long updateEpoch = 0;
          JSONObject data = jsonObject.getJSONObject("data");
          String dialerName = data.getString("brand");
          String dialerIvr = "";
          // "brand" must look like "name#ivr"; for example, "n#5" gives "n" and "5". Without a
          // "#", brandInfo[1] throws, and the catch below drops the whole response and connects as
          // after an empty result.
          String[] brandInfo = dialerName.split("[#]");
          dialerName = brandInfo[0];
          dialerIvr = brandInfo[1];
          JSONArray footer = data.getJSONArray("footer");
          String footerMessage = "";
          // Entries are joined with "|": ["a","b","c"] becomes "a|b|c", and an empty array gives
          // "".
          for (int i = 0; i < footer.length(); i++) {
            String tempMessage = "";
            if (i != 0) {
              tempMessage = "|";
            }
            tempMessage += footer.getString(i);
            footerMessage += tempMessage;
          }
          List<String> ipList = new ArrayList<>();
          List<Integer> udpList = new ArrayList<>();
          List<Integer> tcpList = new ArrayList<>();
          List<Integer> tlsList = new ArrayList<>();

          JSONArray vpnList = data.getJSONArray("vpn");
          // Addresses and ports from every VPN entry are merged into one list per kind.
          for (int index = 0; index < vpnList.length(); index++) {
            JSONObject vpnObj = vpnList.getJSONObject(index);
            JSONArray ips = vpnObj.getJSONArray("ip");
            for (int j = 0; j < ips.length(); j++) {
              ipList.add(ips.getString(j));
            }
            JSONArray udps = vpnObj.getJSONArray("udp");
            for (int j = 0; j < udps.length(); j++) {
              udpList.add(udps.getInt(j));
            }

            JSONArray tcps = vpnObj.getJSONArray("tcp");
            for (int j = 0; j < tcps.length(); j++) {
              tcpList.add(tcps.getInt(j));
            }

            JSONArray tlss = vpnObj.getJSONArray("tls");
            for (int j = 0; j < tlss.length(); j++) {
              tlsList.add(tlss.getInt(j));
            }
          }
          updateEpoch = data.getLong("updateEpoch");
          AppSettings.saveAllSettings(
                  CksTabService.getInstance(),
                  ipList.size(),
                  DeviceReport.encodeIpList(ipList.toArray(new String[ipList.size()])),
                  udpList.size(),
                  PhoneUtils.shortListToBytes(udpList),
                  tcpList.size(),
                  PhoneUtils.shortListToBytes(tcpList),
                  tlsList.size(),
                  PhoneUtils.shortListToBytes(tlsList),
                  false,
                  true,
                  true,
                  true,
                  false,
                  true,
                  dialerName,
                  dialerIvr,
                  footerMessage,
                  updateEpoch,
                  0,
                  new byte[0],
                  0,
                  new byte[0],
                  0,
                  new byte[0],
                  false);
          PrefsHelper.putInt(CksTabService.getInstance(), AppSettings.cacheOpcodeKey, operatorCode);
          // These updates clear resetPending, so the connect() below passes authenticate() and
          // reaches the credential push.
          addressCount = 0;
          authenticated = true;
          sessionReady = true;
          resetPending = false;
          connect();
        } else {
          // A non-200 status reports the server message as unregistered and does not reconnect.
          String message = jsonObject.getString("message");
          nativeLibrary.UpdateDialerState(CallState.EUnregistered.getValue(), message);
        }
      } catch (Exception e) {
        Log.e("onDomainFronting", e.toString());
        connect();
      }
    } else {
      connect();
    }
  }

  /**
   * onSuccess is called when authenticate() lets the connection go ahead, and onFailure when the
   * country check blocks it.
   */
  public interface AuthCallback {
    void onSuccess();
    void onFailure();
  }

  @Override
  public void onReady() {
  }

  @Override
  public void reAuthenticate() {
    scheduleRetry();
  }

  @Override
  public void usingNewAuthSettings(int authIpCount, byte[] authIpList) {
    PrefsHelper.putInt(CksTabService.getInstance(), AppSettings.cacheOpcodeKey, operatorCode);
    this.addressCount = authIpCount;
    authenticated = true;
    sessionReady = false;
  }

  /**
   * Any pending retry is replaced. The new thread sets resetPending and clears responseReceived
   * before its four-second sleep, so those flags change even if the thread is interrupted. An
   * interrupt during the sleep is caught and logged, and connect() is skipped.
   */
  public void scheduleRetry() {
    if (retryThread != null) {
      retryThread.interrupt();
      retryThread = null;
    }
    retryThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          resetPending = true;
          responseReceived = false;
          Thread.sleep(4000);
         connect();
        } catch (Exception e) {
          Log.e("", e.toString());
        }
      }
    });
    retryThread.start();
  }

  /**
   * Stops a pending retry and connects with the current flags, so no new domain-front request is
   * forced.
   */
  public void reconnect() {
    stopRetryThread();
    connect();
  }

  /**
   * Unlike reconnect(), this reloads the address count from preferences and resets the flags. A
   * domain-front request may then be sent again when the other conditions in authenticate() hold.
   */
  public void restart() {
    stopRetryThread();
    addressCount = PrefsHelper.getInt(CksTabService.getInstance(), AppSettings.authIpCountKey, 0);
    resetPending = true;
    responseReceived = false;
    connect();
  }
}
