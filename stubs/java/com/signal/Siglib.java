package com.signal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the provider's native signalling library (auth servers, VPN tunnel, SIP), which is
 * not served anywhere. It keeps what the app hands it and answers each call with the callbacks the
 * library gives, from its own thread as a native library does: connectAuthServer registers (or
 * refuses an account without credentials), calls go calling, ringing, established, and sent audio
 * comes back as received audio. The balance URL points at the provider's web endpoints, taken from
 * the "provider.server" setting. ringIncoming lets a test or try ring an incoming call.
 */
public abstract class Siglib {

    public boolean loaded = true;

    private ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean ready = false;
    private volatile boolean muted = false;
    private boolean reportSend;
    private String username;
    private String password;
    private int authCount;
    private byte[] authList = new byte[0];
    private int dnsCount;
    private byte[] dnsList = new byte[0];
    private int reportCount;
    private byte[] reportList = new byte[0];
    private int rtpSequence = 0;

    // callbacks the library makes
    public abstract void AuthenticationTimeout();
    public abstract void AuthenticationVoid();
    public abstract void BufferAndSerializeRtp(boolean connectionLost);
    public abstract void IncommingCallFrom(String toNumber);
    public abstract void ReAuthenticate();
    public abstract void ReRegister(int vpnIpCount, byte[] vpnIpList, int udpPortCount, byte[] udpPortList, int tcpPortCount, byte[] tcpPortList, int tlsPortCount, byte[] tlsPortList);
    public abstract void ReadyToAuthenticate();
    public abstract void RegistrationCompleted(byte[] dnsIpList, int dnsIpCount, byte[] authIpList, int authIpCount, byte[] reportIpList, int reportIpCount, boolean reportSend, int successProtocol, boolean ignoreSilence);
    public abstract void StoreReportAddress(byte[] reportIpList, int reportIpCount);
    public abstract void StoreServerAddress(byte[] authIpList, int authIpCount);
    public abstract void UpdateDialerInformation(String dialerName, String dialerIvr, String dialerFooter, long authTime);
    public abstract void UpdateDialerState(int val, String msg);
    public abstract void UpdateInfo(String str, int val);
    public abstract void UseCashedAuthSettings();
    public abstract void usingNewAuthSettings(int vpnIpCount, byte[] vpnIpList, int udpPortCount, byte[] udpPortList, int tcpPortCount, byte[] tcpPortList, int tlsPortCount, byte[] tlsPortList, boolean quickReg, boolean useVpn, boolean allowSipIncoming, boolean usePhoneNo, boolean opcodeEditEnabled, boolean useBalanceServer, String dialerName, String dialerIvr, String dialerFooter, long authTime, int dnsIpCount, byte[] dnsIpList, int authIpCount, byte[] authIpList, int reportIpCount, byte[] reportIpList, boolean reportSend);
    public abstract void receivedBalance(String balance);
    public abstract void receivedBalanceURL(String balanceURL);
    public abstract void balanceURLRequestTimeout();
    public abstract void receivedRtp(byte[] buffer, int len, int packetId);

    /** Ends the library's work: no more callbacks. */
    public void onExit() {
        ready = false;
        worker.shutdownNow();
    }

    private void post(Runnable task) {
        if (!worker.isShutdown()) {
            worker.execute(task);
        }
    }

    private String balanceUrl() {
        return System.getProperty("provider.server", "") + "/balance?pin=<pin>";
    }

    public void SetAuthDomainResolved(boolean resolved) {
    }

    public String GetAuthProtocolVersion() {
        return "1.0";
    }

    public int GetVpnProtocolVersion() {
        return 1;
    }

    public String GetComponentVersion() {
        return "1.0.0";
    }

    public void setCredentials(int dialerId, String os, String osVersion, String model, String deviceId,
                               String mcc, String mnc, int cellId, int operatorCode, String username,
                               String password, String phoneNo, int cacheOperatorCode, long authTime,
                               int majorVersion, int minorVersion, String fullVersion, int httpsSuccessCount,
                               boolean authenticated, int successProtocol) {
        this.username = username;
        this.password = password;
    }

    public void SetAddresses(int authIpCount, byte[] authIpList, int dnsIpCount, byte[] dnsIpList, int reportIpCount, byte[] reportIpList) {
        authCount = authIpCount;
        authList = authIpList;
        dnsCount = dnsIpCount;
        dnsList = dnsIpList;
        reportCount = reportIpCount;
        reportList = reportIpList;
    }

    public void setReportSettings(boolean send) {
        reportSend = send;
    }

    public void setCachedAttributes(int vpnIpCount, byte[] vpnIpList, int udpCount, byte[] udpList, int tcpCount, byte[] tcpList,
                                    int tlsCount, byte[] tlsList, boolean quickRegistration, boolean useVpnHeartbeat,
                                    boolean allowSipIncoming, boolean usePhoneNo) {
    }

    public void ReportException(String details) {
    }

    /**
     * Registers with the credentials and addresses handed in before; an account without a username
     * or password is refused.
     */
    public void connectAuthServer() {
        post(new Runnable() {
            public void run() {
                if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
                    UpdateDialerState(CallState.EAuthenticationError.getValue(), "Invalid username or password");
                    return;
                }
                UpdateDialerState(CallState.ERegistering.getValue(), "");
                ready = true;
                RegistrationCompleted(dnsList, dnsCount, authList, authCount, reportList, reportCount, reportSend, 0, false);
                receivedBalanceURL(balanceUrl());
            }
        });
    }

    public boolean IsReady() {
        return ready;
    }

    public void RequestBalanceUrl() {
        post(new Runnable() {
            public void run() {
                receivedBalanceURL(balanceUrl());
            }
        });
    }

    /** The other side answers at once. Nothing happens before registration. */
    public void CallToNumber(String number) {
        if (!ready) return;
        post(new Runnable() {
            public void run() {
                UpdateDialerState(CallState.ECalling.getValue(), "");
                UpdateDialerState(CallState.ERinging.getValue(), "");
                UpdateDialerState(CallState.ECallEstablished.getValue(), "");
            }
        });
    }

    public void CancelCall() {
        post(new Runnable() {
            public void run() {
                UpdateDialerState(CallState.ERegistered.getValue(), "");
            }
        });
    }

    public void AcceptCall() {
        post(new Runnable() {
            public void run() {
                UpdateDialerState(CallState.ECallEstablished.getValue(), "");
            }
        });
    }

    /** Rings an incoming call from number, as the provider would. */
    public void ringIncoming(final String number) {
        post(new Runnable() {
            public void run() {
                UpdateDialerState(CallState.ECallReceiving.getValue(), number);
            }
        });
    }

    public void SetMute(boolean mute) {
        muted = mute;
    }

    /** The far end echoes each frame: it comes back through receivedRtp with the next packet id. */
    public void SendRtp(byte[] data) {
        if (!ready || muted || data == null) return;
        int id;
        synchronized (this) {
            id = rtpSequence;
            rtpSequence = (rtpSequence + 1) % 65335;
        }
        receivedRtp(data.clone(), data.length, id);
    }

    public void SilentPacket(byte[] data) {
        SendRtp(data);
    }
}
