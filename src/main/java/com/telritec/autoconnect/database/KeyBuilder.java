/*
 * Builds a lookup key by joining BSSID and SSID with an underscore, so "aa:bb" and "Home" give
 * "aa:bb_Home".
 */
package com.telritec.autoconnect.database;

public class KeyBuilder implements IKeyBuilder
{
    public KeyBuilder(String bssid, String ssid)
    {
        _bssid = bssid;
        _ssid = ssid;
    }

    private String _bssid;
    private String _ssid;
    private String _key;
    
    public void build()
    {
        _key = _bssid + _KeyDelimiter + _ssid;
    }
    
    /**
     * Returns null until build has run, and a null BSSID or SSID appears as the text "null" in the
     * key.
     */
    public String getKey()
    {
        return _key;
    }
    
    private static final String _KeyDelimiter = "_";
}
