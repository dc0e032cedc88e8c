/*
 * Builds one tab-separated log line from a WifiInfo snapshot and its WifiManager, in the column
 * order of the static Header. It follows the ILogBuilder steps: buildHeader and buildLogEntry fill
 * fields that getHeader and getLogEntry then return, so the getters give null until the matching
 * build call has run. Any exception while building the entry is wrapped in LogBuilderException.
 */
package com.telritec.library.log;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiInfoLogBuilder implements ILogBuilder {

    /**
     * Nine tab-separated columns follow the label; buildLogEntry must write its values in this
     * same order.
     */
    public static String Header = "WifiInfo: WifiState\tSSID\tBSSID\tIp\tLinkSpeed\tMacAddress\tNetworkId\tRssi\tSupplicantState";
    private String _header = null;
    private String _entry = null;
    private WifiInfo _wifiInfo = null;
    private WifiManager _wifiManager = null;

    /**
     *  Constructor
     * @param wifiInfo wifi info for which to build log string
     * @param wifiManager wifi manager in question
     */
    public WifiInfoLogBuilder(WifiInfo wifiInfo, WifiManager wifiManager) {
        _wifiInfo = wifiInfo;
        _wifiManager = wifiManager;
    }

    @Override
    public void buildHeader() {
        _header = Header;
    }

    @Override
    public String getHeader() {
        return _header;
    }

    /**
     * Build wifi info entry string
     */
    @Override
    public void buildLogEntry() throws LogBuilderException {

        try {
            if (_wifiInfo == null) {
                // Eight tabs give nine empty columns, matching the nine header columns when no
                // WifiInfo is available.
                _entry = "\t\t\t\t\t\t\t\t";
            } else {

                String ssid = Util.stripQuoteOffSSID(_wifiInfo.getSSID());
                if (ssid == null) {
                    ssid = "";
                }

                String bssid = _wifiInfo.getBSSID();
                if (bssid == null) {
                    bssid = "";
                }

                // The IP is written as the raw int, not through IntegerToIPAddress. An
                // unrecognised wifi state prints as "null", and a null WifiManager throws here and
                // is caught and wrapped below.
                _entry = Util.getWifiStateDescription(_wifiManager.getWifiState())
                        + "\t" + ssid + "\t" + bssid + "\t" + _wifiInfo.getIpAddress()
                        + "\t" + _wifiInfo.getLinkSpeed() + "\t" + _wifiInfo.getMacAddress() + "\t"
                        + _wifiInfo.getNetworkId() + "\t" + _wifiInfo.getRssi() + "\t"
                        + Util.getSupplicantStateDescription(_wifiInfo.getSupplicantState());
            }
        } catch (Exception ex) {
            throw new LogBuilderException("WifiInfoLogBuilder unable to build log entry", ex);
        }
    }

    /**
     * Get wifi info entry string
     *
     * @return String wifi info entry string
     */
    @Override
    public String getLogEntry() {
        return _entry;
    }
}
