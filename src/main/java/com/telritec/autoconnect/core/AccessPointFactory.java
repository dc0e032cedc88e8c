/*
 * Resolves the currently connected Wi-Fi network to an AccessPoint. It first looks up the
 * network's BSSID and unquoted SSID in the shared AccessPointCollection. On a miss it matches the
 * network in the WifiManager's raw scan results and adds that match to the collection. Each step
 * that finds nothing logs at debug level and returns null, so callers must handle a null
 * AccessPoint.
 */
package com.telritec.autoconnect.core;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.telritec.autoconnect.database.ScanResultItem;
import com.telritec.library.entity.IScanResultItem;
import com.telritec.library.log.MessageLogger;
import com.telritec.library.log.Util;

import java.util.List;

public class AccessPointFactory
{
	private static String _tag = "AccessPointFactory";
	private MessageLogger _logger;
	private WifiManager _wifiManager;

	public AccessPointFactory(Context context)
	{
		_logger = new MessageLogger(context, true);
		_wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * @param connectionInfo
	 *            - This is the connected network.
	 */
	public AccessPoint getAccessPoint(WifiInfo connectionInfo)
	{
		AccessPoint connectedNetwork = null;
		String connectedBSSID = connectionInfo.getBSSID();

		// Returns null before any lookup when the WifiInfo carries no usable BSSID; as the log
		// notes, this can mean no network is connected.
		if (Util.isNoBSSID(connectedBSSID))
		{
			_logger.log(Log.DEBUG, _tag, "Did not identify BSSID in WifiInfo.  No network may currently be connected.");
			return connectedNetwork;
		}

		String connectedSSID = Util.stripQuoteOffSSID(connectionInfo.getSSID());

		// If the SSID * is Null*, we'll leave it to empty so we don't have a null
		// pointer exception
		if (connectedSSID == null)
		{
			_logger.log(Log.DEBUG, _tag, String.format("Connected network %s (%s), SSID is null, we work with empty string", connectedBSSID, connectedSSID));
			connectedSSID = "";
		}

		connectedNetwork = AccessPointCollection.getInstance().findAP(connectedBSSID, connectedSSID);

		if (connectedNetwork != null)
		{
			// We found it in the access point collection.
			return connectedNetwork;
		}

		_logger.log(Log.DEBUG, _tag, "We didn't find the connected WifiInfo in the AccessPointCollection");

		// On a miss in the collection, falls back to the raw scan results, and whatever that
		// search yields, null included, is returned as is.
		connectedNetwork = getAccessPointFromScanResults(connectedBSSID, connectedSSID);

		return connectedNetwork;
	}

	public AccessPoint getAccessPointFromScanResults(String bssid, String ssid)
	{
		AccessPoint connectedNetwork = null;
		// Reads the scan results the WifiManager currently holds; no new scan is started here.
		List<ScanResult> scanResults = _wifiManager.getScanResults();
		List<IScanResultItem> scanResultItems = ScanResultItem.convertScanResultsToItems(scanResults);
		IScanResultItem scanItem = AccessPointCollection.getInstance().FindScanResult(scanResultItems, bssid, ssid);

		if (scanItem == null)
		{
			String message = String.format("Could not identify item in raw Scan Results %s (%s)", bssid, ssid);
			_logger.log(Log.DEBUG, _tag, message);
			return null;
		}

		// Adding the matched scan item to the shared collection produces the AccessPoint that is
		// returned; a null from add is logged and passed on as null.
		connectedNetwork = AccessPointCollection.getInstance().add(scanItem);

		if (connectedNetwork == null)
		{
			String message = String.format("No meta data found associated with Network, again %s (%s)", bssid, ssid);
			_logger.log(Log.DEBUG, _tag, message);

			// This should be an error condition
			return null;
		}

		return connectedNetwork;
	}

}
