/*
 * Holds one network's identity and its ignored, preferred and portal-allowed flags. It also has a
 * key, built on first use, in the same BSSID_SSID form that KeyBuilder makes for lookups.
 */
package com.telritec.autoconnect.database;

import com.telritec.library.entity.BEnum;

public class NetworkItem
{
	public BEnum IsIgnored;
	public BEnum IsPreferred;
	public BEnum IsPortalAllowed;
	public String BSSID;
	public String SSID;
	public String DateTime;
	
	private String _key;
	
	@Override
	public String toString()
	{
		// Shows "null" in place of the key until getKey has been called.
		return String.format("%s-%s-%s", BSSID, SSID, _key);
	}
	
	public static IKeyBuilder getKeyBuilder(String bssid, String ssid)
	{
	    return (new KeyBuilder(bssid, ssid));
	}
	
	/**
	 * The key is built once and then cached, so changing BSSID or SSID afterwards doesn't update
	 * it. For "aa:bb" and "Home" the key is "aa:bb_Home".
	 */
	public String getKey()
	{
	    if (_key == null)
	    {
	        IKeyBuilder keyBuilder = NetworkItem.getKeyBuilder(BSSID, SSID);
	        keyBuilder.build();
	        _key = keyBuilder.getKey();
	    }
	    return _key;
	}
}
