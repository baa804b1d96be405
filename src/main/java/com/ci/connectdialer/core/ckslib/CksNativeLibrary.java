/*
 * Singleton subclass of Siglib that receives native signalling callbacks. Authentication and
 * registration events are saved through AppSettings and then forwarded to one
 * AuthResponseListener; state and balance go to one StatusListener, and balance URLs to one
 * BalanceListener. Each listener slot is replaced by its add method. Incoming RTP packets go onto
 * the shared rtpQueue. While CallManager.connectionLost is set they first pass through a small
 * reorder buffer, which BufferAndSerializeRtp flushes when the connection returns. onExit clears
 * the singleton so the next getInstance builds a fresh one.
 */
package com.ci.connectdialer.core.ckslib;

import android.util.Log;

import com.ci.connectdialer.core.c.RtpPacket;
import com.ci.connectdialer.core.utilities.AppSettings;
import com.ci.connectdialer.core.utilities.CallManager;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.PrefsHelper;
import com.signal.CallState;
import com.signal.Siglib;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class CksNativeLibrary extends Siglib{

    private AuthResponseListener authlistener;
    private BalanceListener balanceListener;
    /**
     * Last state accepted by UpdateDialerState; used there to drop repeats and returned by
     * getState.
     */
    private CallState oldState = CallState.EAccessPoint;
    private StatusListener statusListener;
    
    private static volatile CksNativeLibrary instance = null;

    /**
     * Holds at most 100 packets: put in receivedRtp blocks when it is full, offer in
     * BufferAndSerializeRtp drops.
     */
    public static final BlockingQueue<RtpPacket> rtpQueue = new ArrayBlockingQueue<RtpPacket>(100);

    /**
     * Packet ids and packets held back while the connection is lost, so that
     * packets are put on the queue in packet id order.
     */
    private List<Integer> indexList;
    /**
     * Kept parallel to indexList: the packet at each position has the id at the same position.
     */
    private List<RtpPacket> packetList = null;
    /**
     * When the reorder buffer reaches 5 packets, its head is released even if ids are missing in
     * between.
     */
    private static final int BUFFER_SIZE = 5;
    /**
     * Used by isSequential to treat a small id that follows a large one as a wrapped id.
     */
    private static final int RTP_THRESHOLD = 200;
    private static final int MAX_RTP_PACKET_ID = 65335;
    /**
     * Id of the last packet released by orderedPacket. -1 means nothing has been released since
     * the last reset; before any reset it holds the int default 0.
     */
    private int mLastQueuedIndex;

	private CksNativeLibrary() {
        indexList = new ArrayList<Integer>(BUFFER_SIZE);
        packetList = new ArrayList<RtpPacket>(BUFFER_SIZE);
    }

    /**
     * On first creation returns null if the native side reports loaded false, skipping the
     * auth-domain setting; otherwise it applies the stored authDomainResolved flag once.
     */
    public static CksNativeLibrary getInstance() {
        if (instance == null) {
            synchronized (CksNativeLibrary.class) {
				//Double check locking
                if (instance == null) {
                    instance = new CksNativeLibrary();
                    if (!instance.loaded) 
                    	return null;
                    boolean authDomainResolved = PrefsHelper.getBoolean(CksTabService.getAppContext(), AppSettings.authDomainResolvedKey, false);
                    instance.SetAuthDomainResolved(authDomainResolved);
                }
            }
        }
        return instance;
    }    

	/**
	 * True when currentPacketId counts as newer. Examples: (65400, 5) is true as a wrap; (10, 11)
	 * is true; (11, 10) is false; (-1, x) is true for any x above -1; (100, 65500) is false, so a
	 * pre-wrap id arriving after a post-wrap one is not newer.
	 */
	private static boolean isSequential(int lastRtpPacket, int currentPacketId) {
        if((lastRtpPacket > MAX_RTP_PACKET_ID && (currentPacketId < RTP_THRESHOLD))
                || (((lastRtpPacket < currentPacketId) && (lastRtpPacket == -1 || lastRtpPacket >= RTP_THRESHOLD || currentPacketId <= MAX_RTP_PACKET_ID)))) {
        	return true;
        }
		return false;
    }
    
    /**
     * Packets not newer than the last released id are dropped. A newer one is placed in id order
     * by scanning back from the tail for the first held id older than it. Example: last 10 and
     * held [12]; packet 11 gives [11, 12], both are released, and last becomes 12.
     */
    private List<RtpPacket> orderedPacket(RtpPacket rtpPacket, int index) {
        List<RtpPacket> rtpPackets = new ArrayList<RtpPacket>();
        int listIndex;
        
        if (isSequential(mLastQueuedIndex, index)) {
            for (listIndex = indexList.size()-1; listIndex >= 0; --listIndex) {
                int heldIndex = indexList.get(listIndex);
                if( isSequential(heldIndex, index) ) {
                	break;
                }
            }
            indexList.add(listIndex+1, index);
            packetList.add(listIndex +1, rtpPacket);
        }
        
        // Releases from the head while nothing has been queued yet, the head is the next expected
        // id (16-bit ids wrap from 65535 to 0), or the buffer is full.
        while (mLastQueuedIndex == -1 || (indexList.size() > 0 && ((mLastQueuedIndex+1) % 65536 == indexList.get(0)))
                || packetList.size() == BUFFER_SIZE) {
            int oldIndex = indexList.remove(0);
            rtpPackets.add(packetList.remove(0));
            mLastQueuedIndex = oldIndex;
        }
        
        return rtpPackets;
    }

	@Override
    public void AuthenticationTimeout() {
        if(authlistener!=null)
        {
        	UpdateDialerState(CallState.EReconnecting.getValue(), "Search Timeout");
        	authlistener.authenticationTimeOut();
        } else {
        	CksLogger.printError(oldState, "CksNativeLibrary:AuthenticationTimeOut", "Failed");
        }
    }

	@Override
    public void AuthenticationVoid() {
    	// Unlike AuthenticationTimeout, nothing is logged when there is no listener.
    	if(authlistener!=null)
        {
    		UpdateDialerState(CallState.EReconnecting.getValue(), "Not Found");
    		authlistener.authenticationVoid();
        }
    }

	@Override
    public void BufferAndSerializeRtp(boolean connectionLost) {
        // Switches receivedRtp between queuing packets directly and reordering them. When the
        // connection is back, the packets still held are queued in order and reordering starts
        // afresh on the next loss.
        CallManager.connectionLost = connectionLost;
        if (!connectionLost) {
            for (RtpPacket packet : packetList) {
                // offer drops packets when the queue is full rather than blocking.
                rtpQueue.offer(packet);
            }
            indexList.clear();
            packetList.clear();
            mLastQueuedIndex = -1;
        }
    }

	@Override
    public void IncommingCallFrom(String toNumber) {
    }
    
	@Override
    public void ReAuthenticate() {
        if (authlistener != null) {
            authlistener.reAuthenticate();
        } else {
        	CksLogger.printError(oldState, "CksNativeLibrary:ReAuthenticate", "Failed");
        }
    }

	@Override
    public void ReRegister(int vpnIpCount, byte[] vpnIpList, int udpPortCount, byte[] udpPortList, int tcpPortCount, byte[] tcpPortList, int tlsPortCount, byte[] tlsPortList) {
        // Servers are saved even when no listener is set.
        AppSettings.saveVpnServers(CksTabService.getAppContext(), vpnIpCount, vpnIpList, udpPortCount, udpPortList, tcpPortCount, tcpPortList, tlsPortCount, tlsPortList);
        
        if (authlistener != null) {
            authlistener.ReRegister();
        }
    }

	@Override
    public void ReadyToAuthenticate() {
        if (authlistener != null) {
            authlistener.onReady();
        } else {
        	CksLogger.printError(oldState, "CksNativeLibrary:ReadyToAuthenticate", "Failed");
        }
    }

	@Override
    public void RegistrationCompleted(byte[] dnsIpList, int dnsIpCount, byte[] authIpList, int authIpCount, byte[] reportIpList, int reportIpCount,
    		boolean reportSend, int successProtocol, boolean ignoreSilence) {
		try{
       
        // Any exception from saving or from either listener is printed and swallowed.
        AppSettings.saveDnsAndAuthIps(CksTabService.getAppContext(), dnsIpList, dnsIpCount, authIpList, authIpCount, reportIpList, reportIpCount, reportSend, successProtocol, ignoreSilence);        
        
        if (authlistener != null) {
            authlistener.RegistrationCompleted(authIpList, authIpCount);
        }
        if (statusListener != null) {
        	// Goes straight to the status listener, bypassing UpdateDialerState, so oldState is
        	// not updated to ERegistered.
        	statusListener.onState(CallState.ERegistered, "");
        }
		} catch(Exception ex) {
			ex.printStackTrace();
		}
    }

	@Override
    public void StoreReportAddress(byte[] reportIpList, int reportIpCount) {
        AppSettings.saveReportIps(CksTabService.getAppContext(), reportIpList, reportIpCount);
        
        if (authlistener != null) {
            authlistener.StoreReportAddress(reportIpList, reportIpCount);            
        }
    }

	@Override
    public void StoreServerAddress(byte[] authIpList, int authIpCount) {
        // Only forwarded; unlike the report addresses, nothing is saved here.
        if (authlistener != null) {
            authlistener.StoreServerAddress(authIpList, authIpCount);            
        }
    }
    
    @Override
    public void UpdateDialerInformation(String dialerName, String dialerIvr, String dialerFooter, long authTime) {
        AppSettings.saveDialerInfo(CksTabService.getAppContext(), dialerName, dialerIvr, dialerFooter, authTime);
        
        if (authlistener != null) {
            authlistener.UpdateDialerInformation();
        }
    }
    
	@Override
    public void UpdateDialerState(int val, String msg) {
        final CallState newState = CallState.fromValue(val);

        // A repeated state is dropped even when its message differs; EAuthTrying is passed on
        // every time.
        if (newState == oldState && newState != CallState.EAuthTrying) {
            return;
        }

        oldState = newState;

        if (statusListener != null) {
            // A null or empty message reaches the listener as "".
            if (msg!=null && !msg.equals("")) {
                statusListener.onState(newState, msg);
            } else {
                statusListener.onState(newState, "");
            }
        }
    }

	@Override
    public void UpdateInfo(String str, int val) {
		Log.d("UpdateInfo", "UpdateInfo: "+str+"\n"+"Length: "+val);
    }

	@Override
    public void UseCashedAuthSettings() {
        if (authlistener != null) {
            authlistener.UseCachedAuthSettings();
        } else {
        	CksLogger.printError(oldState, "CksNativeLibrary:UseCashedAuthSettings", "Failed");
        }
    }

	@Override
	public void usingNewAuthSettings(int vpnIpCount, byte[] vpnIpList, int udpPortCount, byte[] udpPortList, int tcpPortCount, byte[] tcpPortList, int tlsPortCount, byte[] tlsPortList, boolean quickReg, boolean useVpn, boolean allowSipIncoming, boolean usePhoneNo, boolean opcodeEditEnabled, boolean useBalanceServer, String dialerName, String dialerIvr, String dialerFooter, long authTime, int dnsIpCount, byte[] dnsIpList, int authIpCount, byte[] authIpList, int reportIpCount, byte[] reportIpList, boolean reportSend) {
        AppSettings.saveAllSettings(CksTabService.getAppContext(), vpnIpCount, vpnIpList, udpPortCount, udpPortList, tcpPortCount, tcpPortList, tlsPortCount, tlsPortList, quickReg, useVpn, allowSipIncoming, usePhoneNo, opcodeEditEnabled, useBalanceServer, dialerName, dialerIvr, dialerFooter, authTime, dnsIpCount, dnsIpList, authIpCount, authIpList, reportIpCount, reportIpList, reportSend);
        
        if (authlistener != null) {
            // The listener receives only the auth IP list; the other values are reachable through
            // AppSettings.
            authlistener.usingNewAuthSettings(authIpCount, authIpList);
        }
    }
	
	@Override
	public void receivedBalance(String balance) {
		// A null balance is logged as a failure and not passed on.
		if (statusListener != null && balance != null) {
			statusListener.onState(CallState.JBalanceReceived, balance);
		} else {
			CksLogger.printError(oldState, "CksNativeLibrary:receivedBalance", "Failed");
		}
	}
	
	@Override
	public void receivedBalanceURL(String balanceURL) {
		if (balanceListener != null) {
			balanceListener.onBalanceUrlResponse(balanceURL);
		}
	}

	@Override
	public void balanceURLRequestTimeout() {
		if (balanceListener != null) {
			balanceListener.onBalanceURLRequestTimeout();
		}
	}
	
    /**
     * Replaces any earlier listener; null turns the forwarding off.
     */
    public void addAuthResponseListener(AuthResponseListener listener) {
        authlistener = listener;
    }
    
    public void addBalanceListener(BalanceListener balListener) {
    	balanceListener = balListener;
    }
    
    public void addStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public CallState getState() {
        return oldState;
    }

	/**
	 * Empties the queue and the reorder buffer; -1 makes orderedPacket release the next packet at
	 * once.
	 */
	public void initRtpQueue() {
		rtpQueue.clear();
		indexList.clear();
		packetList.clear();
		mLastQueuedIndex = -1;

	}
    
    @Override
    public void onExit() {
    	super.onExit();
    	instance = null;
    }   
    
	@Override
	public void receivedRtp(byte[] buffer, int len, int packetId) {
		try {
			RtpPacket packet = new RtpPacket(buffer);
			
			if(!CallManager.connectionLost) {
				rtpQueue.put(packet);
			} else {
				List<RtpPacket> pkts = orderedPacket(packet, packetId);
				for (final RtpPacket pkt : pkts) {
					rtpQueue.put(pkt);
				}
			}
		} catch (Exception e) {
			Log.e("receivedRtp exception",Log.getStackTraceString(e));
			// Any failure, including an interrupt while blocked in put, discards every queued and
			// held packet.
			initRtpQueue();
		}
	}
}
