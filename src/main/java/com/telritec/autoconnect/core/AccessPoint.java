/*
 * Models one Wi-Fi access point: a BSSID/SSID pair with security, configuration flags and a
 * smoothed signal strength. Each scan calls addRssi(int) when the point was seen or addRssi() when
 * it was missed. Both push a timestamped sample into a bounded queue and recompute the average
 * that getRssi() returns. The absent counter and the scan counter are maintained alongside.
 * Identity for equals and hashCode rests on BSSID and SSID only, while key() also folds in the
 * security mode.
 */
package com.telritec.autoconnect.core;

import com.telritec.library.entity.BEnum;
import com.telritec.library.wifi.SecurityMode;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class AccessPoint {
    /**
     * Floor value in dBm, used as the initial average and as the sample recorded when a scan
     * misses this access point.
     */
    public static final int _worstSignalStrength = -100;

    /**
     * Maximum samples kept in the queue; at 1 the average always equals the latest sample.
     */
    private static final int _trackCount = 1;
    /**
     * Static, so it is shared by every AccessPoint and counts successful sightings across all
     * instances, not per access point.
     */
    private static int _scanCount = 0;
    private String _bssid;
    private String _ssid;
    private int _networkId;
    private SecurityMode _security;
    private int _frequency;
    private BEnum _isCaptivePortal;
    private BEnum _has5G_Option;
    private boolean _isCaptivePortalEnabled;
    private boolean _isConfigured;
    private boolean _isIgnored;
    private boolean _isPreferred;
    private String _macAddress;
    private int _ipAddress;
    /**
     * Consecutive scans missed since the last sighting; reset to 0 by addRssi(int).
     */
    private int _absent;
    private int _linkspeed;
    private Queue<DateStrength> _queue;
    private int _averageSignalStrength;


    /**
     * Leaves _security null, so key() and toString() render the security part as "null" until
     * setSecurity is called.
     */
    public AccessPoint(String bssid, String ssid) {
        _networkId = -1;
        validateArgs(bssid, ssid);
        _bssid = bssid;
        _ssid = ssid;
        _frequency = -1;
        _isCaptivePortal = BEnum.Unknown;
        _has5G_Option = BEnum.Unknown;
        _isCaptivePortalEnabled = false;
        _isConfigured = false;
        _isIgnored = false;
        _isPreferred = false;
        _macAddress = "";
        _ipAddress = 0;
        _linkspeed = 0;
        _queue = new LinkedList<>();
        _averageSignalStrength = _worstSignalStrength;
        _absent = 0;
    }

    public AccessPoint(String bssid, String ssid, SecurityMode security) {
        _networkId = -1;
        validateArgs(bssid, ssid);
        _bssid = bssid;
        _ssid = ssid;
        _security = security;
        _frequency = -1;
        _isCaptivePortal = BEnum.Unknown;
        _isCaptivePortalEnabled = false;
        _has5G_Option = BEnum.Unknown;
        _isConfigured = false;
        _isIgnored = false;
        _isPreferred = false;
        _macAddress = "";
        _ipAddress = 0;
        _linkspeed = 0;
        _queue = new LinkedList<>();
        _averageSignalStrength = _worstSignalStrength;
        _absent = 0;
    }

    /**
     * Both constructors call this before storing the names. A null SSID or BSSID ends construction
     * with IllegalStateException, while an empty SSID is accepted.
     */
    private void validateArgs(String bssid, String ssid) {

        if (ssid == null) {
            throw new IllegalStateException("SSID can't be null, only empty string.  SSID is null");
        }

        if (bssid == null) {
            throw new IllegalStateException("BSSID can't be null or empty string.  BSSID is null");
        }

        if (bssid.length() == 1) {
            throw new IllegalStateException("BSSID can't be null or empty string.  BSSID is empty string");
        }
    }

    public int getScanCount() { return _scanCount; }
    public String getBSSID() {
        return _bssid;
    }

    public String getSSID() {
        return _ssid;
    }

    public int getNetworkId() {
        return _networkId;
    }

    public void setNetworkId(int value) {
        _networkId = value;
    }

    /**
     * -1 is the "not assigned" sentinel set by both constructors.
     */
    public boolean hasNetworkId() { return _networkId != -1; }

    public SecurityMode getSecurity() {
        return _security;
    }

    public int getRssi() {
        return _averageSignalStrength;
    }

    public String getMACAddress() { return _macAddress; }

    public void setMACAddress(String value) { _macAddress = value; }

    /**
     * 0 marks an unknown address, matching the constructor default.
     */
    public boolean hasIPAddress() { return _ipAddress != 0; }

    public int getIPAddress() {
        return _ipAddress;
    }

    public void setIPAddress(int value) {
        _ipAddress = value;
    }

    public int getFrequency() { return _frequency; }

    public void setFrequency(int value) {
        _frequency = value;
    }

    public boolean hasLinkspeed() { return _linkspeed != 0; }

    public int getLinkspeed() {
        return _linkspeed;
    }

    public void setLinkspeed(int value) {
        _linkspeed = value;
    }

    public BEnum getIsCaptivePortal() {
        return _isCaptivePortal;
    }

    public void setIsCaptivePortal(BEnum value) {
        _isCaptivePortal = value;
    }

    public BEnum getHas5G_Option() {
        return _has5G_Option;
    }
    public void setHas5G_Option(BEnum value) {
        _has5G_Option = value;
    }

    public boolean getIsCaptivePortalEnabled() {
        return _isCaptivePortalEnabled;
    }

    public void setIsCaptivePortalEnabled(boolean value) {
        _isCaptivePortalEnabled = value;
    }

    public boolean getIsConfigured() {
        return _isConfigured;
    }

    public void setIsConfigured(boolean value) {
        _isConfigured = value;
    }

    public boolean getIsIgnored() {
        return _isIgnored;
    }

    public void setIsIgnored(boolean value) {
        _isIgnored = value;
    }

    public boolean getIsPreferred() {
        return _isPreferred;
    }

    public void setIsPreferred(boolean value) {
        _isPreferred = value;
    }

    public int getAbsent() { return _absent; }

    public void addRssi(int rssi) {

        // Evicts the oldest sample first so the queue never exceeds _trackCount. With a limit of
        // 1, the new reading replaces the old one outright.
        if (_queue.size() >= _trackCount) {
            _queue.poll();
        }

        _queue.add(new DateStrength(new Date(), rssi));

        // Must follow the add so the new sample is included in the average.
        CalculateAverage();

        _absent = 0;
        // Only real sightings advance the shared scan count; a missed scan through addRssi()
        // leaves it unchanged.
        ++_scanCount;
    }

    // Records a scan in which this access point was not seen.
    public void addRssi() {

        if (_queue.size() >= _trackCount) {
            _queue.poll();
        }

        // A miss is recorded as the worst strength. For example, after addRssi(-60), a call here
        // makes getRssi() return -100 and getAbsent() return 1.
        _queue.add(new DateStrength(new Date(), _worstSignalStrength));

        CalculateAverage();

        ++_absent;
    }

    private void CalculateAverage() {

        // Guards the division below against an empty queue. The add methods always insert before
        // calling, so this case is reached only if no sample exists.
        if (_queue.size() == 0) {
            _averageSignalStrength = _worstSignalStrength;
            return;
        }

        int totalValues = 0;

        Iterator<DateStrength> iterator = _queue.iterator();
        while (iterator.hasNext()) {
            totalValues += iterator.next().getRssi();
        }

        // Integer division truncates toward zero. For example, samples -61 and -60 would give -121
        // / 2 = -60.
        _averageSignalStrength =  totalValues / _queue.size();
    }

    /**
     * Unlike equals, this includes security, so two equal access points can still produce
     * different keys when their security modes differ.
     */
    public String key() {
        return String.format("%s-%s-%s", _bssid, _ssid, _security);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AccessPoint) {
            AccessPoint item = (AccessPoint) obj;

            // Security, network id and all signal data are ignored, so the same BSSID/SSID pair
            // compares equal whatever its current state.
            return _bssid.equals(item._bssid) && _ssid.equals(item._ssid);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping the equals/hashCode contract for hash-based
        // collections.
        return _bssid.hashCode() ^ _ssid.hashCode();
    }

    public String getShortDescription() {
        return String.format("%s (%s)", _ssid, _bssid);
    }

    public String getDescription() {
        StringBuilder builder = new StringBuilder();

        builder.append(String.format("BSSID: %s, ", _bssid));
        builder.append(String.format("SSID: %s", _ssid));

        return builder.toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(String.format("BSSID: %s, ", _bssid));
        builder.append(String.format("SSID: %s, ", _ssid));

        // The network id is printed only when one has been assigned, so -1 never appears in the
        // output.
        if (hasNetworkId())
        {
            builder.append(String.format("NetworkId: %s, ", _networkId));
        }
        builder.append(String.format("Security: %s, ", _security));
        builder.append(String.format("RSSI: %s, ", _averageSignalStrength));
        builder.append(String.format("Portal: %s, ", _isCaptivePortal));
        builder.append(String.format("Configured: %s, ", _isConfigured));
        builder.append(String.format("Ignored: %s, ", _isIgnored));
        builder.append(String.format("Preferred: %s, ", _isPreferred));
        builder.append(String.format("MAC: %s, ", _macAddress));
        builder.append(String.format("IP: %s, ", _ipAddress));
        builder.append(String.format("Absent: %s, ", _absent));
        builder.append(String.format("Frequency: %s, ", _frequency));
        builder.append(String.format("Has5G_Option %s", _has5G_Option));
        return builder.toString();
    }

    public void setSecurity(SecurityMode security) {
        _security = security;
    }

    /**
     * Non-static inner class, so each sample holds a reference to its enclosing AccessPoint. The
     * date records when the reading was queued.
     */
    private class DateStrength {
        private int _rssi;
        private Date _date;

        public DateStrength(Date date, int rssi) {
            _date = date;
            _rssi = rssi;
        }

        public int getRssi() {
            return _rssi;
        }

        public Date getDate() {
            return _date;
        }
    }
}
