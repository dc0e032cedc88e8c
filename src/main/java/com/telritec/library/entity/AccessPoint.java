/*
 * Holds a snapshot of the connected Wi-Fi network's SSID, BSSID, frequency and signal level as
 * strings for tab-separated log lines. All values are fixed at construction and read through
 * getters.
 */
package com.telritec.library.entity;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.telritec.library.log.Util;

import java.util.List;

public class AccessPoint {

    private String _ssid;
    private String _bssid;
    private String _security;
    private String _frequency;
    private String _rssi;

    /**
     * wifiMngr is used only below Lollipop, to read scan results. A null wifiInfo yields empty
     * strings and an RSSI of -200, so every getter still returns text.
     */
    public AccessPoint(WifiInfo wifiInfo, WifiManager wifiMngr) {

        if (wifiInfo == null) {

            this._bssid = "";
            this._ssid = "";
            this._security = "";
            this._frequency = "";
            this._rssi = "-200";
        }
        else {

            this._bssid = wifiInfo.getBSSID();
            this._ssid = wifiInfo.getSSID();

            // Security is never filled in, so it is always empty.
            this._security = "";

            // Older releases have no WifiInfo.getFrequency(); look it up in the scan results instead.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                this._frequency = String.valueOf(wifiInfo.getFrequency());
            }
            else {
                // Each scan entry that matches both BSSID and SSID overwrites the frequency, so
                // the last match wins. With no match, the frequency stays null.
                List<ScanResult> list = wifiMngr.getScanResults();
                for (ScanResult scanResult : list) {
                    if (Util.isSameBSSID(wifiInfo.getBSSID(), scanResult.BSSID) && Util.isSameSSID(wifiInfo.getSSID(), scanResult.SSID)) {
                        this._frequency = Integer.toString(scanResult.frequency);
                    }
                }
            }
            this._rssi = String.valueOf( wifiInfo.getRssi() );
        }
    }

    public String getSSID() {
        return this._ssid;
    }

    public String getBSSID() {
        return this._bssid;
    }

    public String getSecurity() {
        return this._security;
    }

    public String getFrequency() {
        return this._frequency;
    }

    public String getRssi() {
        return this._rssi;
    }
}
