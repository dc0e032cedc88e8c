/*
 * Plain holder for one access point's scan fields plus the id of the event it belongs to. Static
 * helpers turn platform scan results into items and compare an item's SSID or BSSID with a given
 * string. A null item never matches.
 */
package com.telritec.autoconnect.database;

import android.net.wifi.ScanResult;

import com.telritec.library.entity.IScanResultItem;
import com.telritec.library.log.Util;

import java.util.ArrayList;
import java.util.List;

public class ScanResultItem implements IScanResultItem {

	private int _rssi;
	private String _capabilities;
	private String _ssid;
	private String _bssid;
	private int _frequency;
	/**
	 * Defaults to 0 until set, and ScanDetailTable.delete refuses anything below 1.
	 */
	private long _eventDetailId;

	@Override
	public void setRSSI(int level) {
		_rssi = level;
	}

	@Override
	public void setCapabilities(String capabilities) {
		_capabilities = capabilities;
	}

	@Override
	public void setSSID(String ssid) {
		_ssid = ssid;
	}

	@Override
	public void setBSSID(String bssid) {
		_bssid = bssid;
	}

	@Override
	public void setFrequency(int frequency) {
		_frequency = frequency;
	}

	@Override
	public void setEventDetailId(long eventId) {
		_eventDetailId = eventId;
	}

	@Override
	public int getRSSI() {
		return _rssi;
	}

	@Override
	public String getCapabilities() {
		return _capabilities;
	}

	@Override
	public String getSSId() {
		return _ssid;
	}

	@Override
	public String getBSSId() {
		return _bssid;
	}

	@Override
	public int getFrequency() {
		return _frequency;
	}

	@Override
	public long getEventDetailId() {
		return _eventDetailId;
	}
	
	/**
	 * Returns null for null input and an empty list for empty input. Each element goes through
	 * ScanDetailTable.createScanResultItem, so one result with an empty BSSID throws and no list
	 * is returned.
	 */
	public static List<IScanResultItem> convertScanResultsToItems(List<ScanResult> scanResults)
	{
		List<IScanResultItem> results;
		
		if (scanResults == null)
		{
			results = null;
		}
		else
		{
			results = new ArrayList<IScanResultItem>();
			if (!scanResults.isEmpty())
			{
				for (ScanResult scanResult : scanResults)
				{	
					IScanResultItem item = ScanDetailTable.createScanResultItem(scanResult);
					results.add(item);
				}
			}
		}
		return results;
	}
	
	public static boolean isSameSSID(IScanResultItem foundAP, String ssid ) 
	{
		boolean result = false;
		if (foundAP == null)
		{
			result =  false; // no item, no match
		}
		else 
		{
			// The SSID comparison goes through the same Util.isSameBSSID helper used for BSSIDs
			// below.
			result =  Util.isSameBSSID(foundAP.getSSId(), ssid); 
		}
		return result;
	}
	
	public static boolean isSameBSSID(IScanResultItem foundAP, String BSSID ) 
	{
		 boolean result = false;
		if (foundAP == null)
		{
			result =  false; // no item, no match
		}
		else 
		{
			result = Util.isSameBSSID(foundAP.getBSSId(), BSSID); 
		}
		return result;
	}
}
