/*
 * Acts as a process-wide enum singleton, INSTANCE, that relays connection events to registered
 * IObserveConnection callbacks. The callbacks sit in three lists: Wi-Fi readiness, disconnect and
 * connect. Each notify method calls every registered observer on a new thread of its own without
 * waiting. It also compares the current WifiInfo from an IConnectionContext with an AccessPoint,
 * either by SSID only or by BSSID and SSID. It defines the broadcast actions and the extra key
 * that ConnectIntentService dispatches on.
 */
package com.telritec.autoconnect.connect;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.util.Log;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.library.log.Util;

import java.util.ArrayList;
import java.util.List;

public enum ConnectionManager {
    INSTANCE;

    private static final String _tag = "ConnectionManager";
    /**
     * The lists keep duplicates: registering one observer twice makes it called twice per
     * notification, and each unregister call removes only one occurrence.
     */
    private List<IObserveConnection> wifiNetworkReadyObservers = new ArrayList<IObserveConnection>();
    private List<IObserveConnection> disconnectObservers = new ArrayList<IObserveConnection>();
    private List<IObserveConnection> connectObservers = new ArrayList<IObserveConnection>();

    /**
     * Action that makes ConnectIntentService only re-evaluate the Wi-Fi network state.
     */
    public static final String NETWORK_CHANGED_ACTION
            = "com.telritec.autoconnect.connect.NETWORK_CHANGED_ACTION";

    /**
     * Connect request; ConnectIntentService reads the candidate from COMMON_CANDIDATE_EXTRA and
     * connects unless it already matches the current link.
     */
    public static final String COMMON_CONNECTION_CANDIDATE_ACTION
            = "com.telritec.autoconnect.connect.ConnectionManager.CONNECTION_CANDIDATE_ACTION";
    /**
     * Disconnect Action if the disconnect candidate is the current BSSID.
     */
    public static final String COMMON_DISCONNECT_CANDIDATE_ACTION
            = "com.telritec.autoconnect.connect.ConnectionManager.COMMON_DISCONNECT_CANDIDATE_ACTION";

    /**
     * Extra key holding a StrongestCandidateParcelable for both common candidate actions.
     */
    public static final String COMMON_CANDIDATE_EXTRA
            = "com.telritec.autoconnect.connect.ConnectionManager.CANDIDATE_EXTRA";

    public void registerObserverOnWifiNetworkReady(IObserveConnection observer) {
        wifiNetworkReadyObservers.add(observer);
    }

    public void registerObserverOnDisconnect(IObserveConnection observer) {
        disconnectObservers.add(observer);
    }

    public void registerObserverOnConnect(IObserveConnection observer) {
        connectObservers.add(observer);
    }

    /**
     * Starts one thread per observer and returns at once, so callbacks from different observers
     * may run in any order and after the caller has moved on; isReady is final so each thread can
     * capture it.
     */
    public void notifyWifiNetworkReady(final boolean isReady) {
        for (final IObserveConnection wifiNetworkReadyObserver : wifiNetworkReadyObservers) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    wifiNetworkReadyObserver.onWifiReadyForConnection(isReady);
                }
            }).start();
        }
    }

    /**
     * Returns true if we are connected, regardless of the state of the connect.  Basically checks the SSID only.
     */
    public boolean isConnectedAny(IConnectionContext connectionContext, AccessPoint ap) {
        // Requires a real BSSID, then compares the SSID only. Any access point with the same
        // network name counts as connected, unlike isSameAsConnected, which also needs the BSSID
        // to match.
        boolean result = false;
        WifiInfo wifiInfo = connectionContext.getWifiConnectionInfo();
        if (wifiInfo == null) {
            connectionContext.log(Log.DEBUG, _tag, String.format("WifiInfo null, AccessPoint not the same as connection. %s", ap));
        }
        else {
            if (Util.isNoBSSID(wifiInfo.getBSSID())) {
                connectionContext.log(Log.DEBUG, _tag, String.format("No BSSID, we aren't connected.  AccessPoint not the same as connection. %s", ap));
            }
            else if (!Util.isSameSSID(wifiInfo.getSSID(), ap.getSSID())) {
                connectionContext.log(Log.DEBUG, _tag, String.format("SSID not the same %s (%s), AccessPoint not the same as connection. %s", wifiInfo.getBSSID(), wifiInfo.getSSID(), ap));
            }
            else {
                result = true;
            }
        }
        return result;
    }

    public boolean isConnectedOrConnecting(IConnectionContext connectionContext) {
        // A missing NetworkInfo counts as not connected; otherwise
        // NetworkInfo.isConnectedOrConnecting decides.
        NetworkInfo info = connectionContext.getWifiNetworkInfo();
        if (info == null)
            return false;
        if (info.isConnectedOrConnecting())
            return true;
        return false;
    }

    public boolean isSameAsConnected(IConnectionContext connectionContext, AccessPoint candidate) {
        // Checks in order that WifiInfo is present, the BSSID is real, the BSSID matches and the
        // SSID matches. The first failing check is logged with the candidate and gives false; only
        // passing all four gives true.
        boolean result = false;
        WifiInfo wifiInfo = connectionContext.getWifiConnectionInfo();
        if (wifiInfo == null) {
            connectionContext.log(Log.DEBUG, _tag, String.format("WifiInfo null, AccessPoint not the same as connection. %s", candidate));
        }
        else {
            if (Util.isNoBSSID(wifiInfo.getBSSID())) {
                connectionContext.log(Log.DEBUG, _tag, String.format("No BSSID, we aren't connected.  AccessPoint not the same as connection. %s", candidate));
            }
            else if (!Util.isSameBSSID(wifiInfo.getBSSID(), candidate.getBSSID())) {
                connectionContext.log(Log.DEBUG, _tag, String.format("BSSID %s not the same, AccessPoint not the same as connection. %s", wifiInfo.getBSSID(), candidate));
            }
            else if (!Util.isSameSSID(wifiInfo.getSSID(), candidate.getSSID())) {
                connectionContext.log(Log.DEBUG, _tag, String.format("SSID not the same %s (%s), AccessPoint not the same as connection. %s", wifiInfo.getBSSID(), wifiInfo.getSSID(), candidate));
            }
            else {
                connectionContext.log(Log.DEBUG, _tag, String.format("Candidate %s (%s) is the same as connection. %s", wifiInfo.getBSSID(), wifiInfo.getSSID(), candidate));
                result = true;
            }
        }
        return result;
    }

    public void disconnect() {
        // Only notifies disconnect observers, each on its own thread; it does not touch the Wi-Fi
        // connection itself.
        for (final IObserveConnection disconnectObserver : disconnectObservers) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    disconnectObserver.onDisconnect();
                }
            }).start();
        }
    }

    public void connected() {
        // ConnectIntentService.runConnected calls this after saving the connection details and
        // before any captive portal test.
        for (final IObserveConnection connectObserver : connectObservers) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connectObserver.onConnected();
                }
            }).start();
       }
    }

    public void unregisterWifiObserver(IObserveConnection observer) {
        wifiNetworkReadyObservers.remove(observer);
    }

    public void unregisterDisconnectObserver(IObserveConnection observer) {
        disconnectObservers.remove(observer);

    }

    public void unregisterConnectObserver(IObserveConnection observer) {
        connectObservers.remove(observer);
    }
}
