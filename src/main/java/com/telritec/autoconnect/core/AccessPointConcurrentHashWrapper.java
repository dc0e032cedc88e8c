/*
 * Wraps a ConcurrentHashMap that stores each AccessPoint as both key and value, so lookups by
 * BSSID and SSID build a temporary AccessPoint and rely on AccessPoint equality to reach the
 * stored instance.
 */
package com.telritec.autoconnect.core;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AccessPointConcurrentHashWrapper  {

    private final ConcurrentHashMap<AccessPoint, AccessPoint> _hash;

    public AccessPointConcurrentHashWrapper() {
        _hash = new ConcurrentHashMap<AccessPoint, AccessPoint>();
    }

    public AccessPoint get(String BSSID, String SSID) {
        // Returns null for an unusable BSSID or a null SSID instead of building a key.
        if (BSSID == null || BSSID.equals("") || SSID == null) {
            return null;
        }

        AccessPoint ap = new AccessPoint(BSSID, SSID);

        return _hash.get(ap);
    }

    public void clear() {
        _hash.clear();
    }

    public boolean isEmpty() {
        return _hash.isEmpty();
    }

    public int size() {
        return _hash.size();
    }

    /**
     * Returns a live, weakly consistent view of the map, which AccessPointCollection copies before
     * removing entries during a walk.
     */
    public Collection<? extends AccessPoint> values() {
        return _hash.values();
    }

    public void put(AccessPoint apValue) {
        _hash.put(apValue, apValue);
    }

    public AccessPoint remove(AccessPoint ap) {
        return _hash.remove(ap);
    }

    public AccessPoint remove(String bSSID, String sSID) {
        AccessPoint apAsKey = new AccessPoint(bSSID, sSID);
        return _hash.remove(apAsKey);
    }

    public boolean containsKey(String bSSID, String sSID) {
        AccessPoint apAsKey = new AccessPoint(bSSID, sSID);
        return _hash.containsKey(apAsKey);
    }

    public Set<Map.Entry<AccessPoint, AccessPoint>> entrySet() {
        return _hash.entrySet();
    }

}
