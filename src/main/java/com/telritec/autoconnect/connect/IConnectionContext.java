/*
 * Gives commands the Android services, current Wi-Fi state and logging they need. The commands in
 * this package handle a null return from getWifiConnectionInfo, and Disconnect also handles a null
 * return from getWifiNetworkInfo.
 */
package com.telritec.autoconnect.connect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.telritec.library.log.MessageLogger;

/**
 * Contains the environment for running connection command
 */
public interface IConnectionContext {
    boolean isWiFiNetworkReady();

    /**
     * Three logging overloads let commands log a message, an exception, or both, with an Android
     * log priority.
     */
    void log(int displayPriority, String tag, String message);

    void log(int displayPriority, String tag, Exception ex);

    void log(int displayPriority, String tag, String message, Exception ex);

    MessageLogger getMessageLogger();

    ConnectivityManager getConnectivityManager();

    WifiManager getWifiManager();

    NetworkInfo getWifiNetworkInfo();

    Context getContext();

    WifiInfo getWifiConnectionInfo();

    DhcpInfo getDhcpInfo();
}
