/*
 * Wraps an Android Context to hand out Wi-Fi and connectivity system services, a message logger
 * and simple Wi-Fi status queries. Each service getter fetches its service from the context on
 * every call. The query methods build on those getters and return false or null when a service or
 * network is unavailable. The log methods forward to the one logger created in the constructor.
 */
package com.telritec.autoconnect.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.library.log.MessageLogger;

public class ConnectivityResource implements IConnectionContext {
    private final static String _tag = ConnectivityResource.class.getSimpleName();
    private Context _context;
    private MessageLogger _logger;

    public ConnectivityResource(Context context) {
        _context = context;
        // One logger per instance, reused by getMessageLogger and all three log overloads.
        _logger = new MessageLogger(_context, true);
    }

    @Override
    public MessageLogger getMessageLogger(){
        return _logger;
    }

    @Override
    public WifiManager getWifiManager() {
        return (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public Context getContext() {
        return _context;
    }

    @Override
    public boolean isWiFiNetworkReady() {
        // Readiness here means only that Wi-Fi is enabled, not that a network is connected.
        WifiManager wm = getWifiManager();
        boolean wifiNetworkIsReady;
        if (wm == null) {
            _logger.log(Log.DEBUG, _tag, "Can't retrieve the WifiManager");
            wifiNetworkIsReady = false;
        } else {
            wifiNetworkIsReady = wm.isWifiEnabled();
        }
        return wifiNetworkIsReady;
    }

    @Override
    public NetworkInfo getWifiNetworkInfo() {
        // Stays null if no ConnectivityManager is available or no Wi-Fi network is found.
        NetworkInfo networkInfo = null;
        ConnectivityManager cm = getConnectivityManager();
        if (cm != null) {
            // On Lollipop and later, scan all networks for the Wi-Fi one
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = cm.getAllNetworks();
                if (networks != null){
                    // Keeps scanning after a match, so when several Wi-Fi networks are present the
                    // last one listed wins.
                    for (Network network : networks) {
                        NetworkInfo currentNetwork = cm.getNetworkInfo(network);
                        if (currentNetwork != null) {
                            int type = currentNetwork.getType();
                            if (type == ConnectivityManager.TYPE_WIFI) {
                                networkInfo = currentNetwork;
                            }
                        }
                    }
                }
            } else {
                // Older releases look the Wi-Fi network up directly by type.
                networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }
        }
        return networkInfo;
    }

    @Override
    public DhcpInfo getDhcpInfo() {
        WifiManager wifiManager = getWifiManager();
        // Null when the Wi-Fi service is unavailable; getWifiConnectionInfo below follows the same
        // rule.
        return wifiManager == null ? null : wifiManager.getDhcpInfo();
    }

    @Override
    public WifiInfo getWifiConnectionInfo() {
        WifiManager wifiManager = getWifiManager();
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    @Override
    public ConnectivityManager getConnectivityManager() {
        // Fetched on each call, so callers such as getWifiNetworkInfo must handle a null result.
        return (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void log(int displayPriority, String tag, String msg) {
        _logger.log(displayPriority, tag, msg);
    }

    @Override
    public void log(int displayPriority, String tag, Exception ex) {
        _logger.log(displayPriority, tag, ex);
    }

    @Override
    public void log(int displayPriority, String tag, String msg, Exception ex) {
        _logger.log(displayPriority, tag, msg, ex);
    }
}
