package com.telritec.bt.client;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.core.AccessPointCollection;
import com.telritec.autoconnect.util.ConnectivityResource;
import com.telritec.library.log.MessageLogger;
import com.telritec.library.log.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * An AsyncTask object that builds a sorted list of AccessPoints for display in a list
 */
public class AccessPointUpdater extends AsyncTask <Void, String, List<AccessPoint>>
{
	private static final String _tag = "AccessPointUpdater";
	private static final int MAX_AP_COUNT = 100;
	private final ConnectivityResource _connectionContext;
	private NetworkList _networkList;
	private MessageLogger _logger;

	/**
	 * Initializes a new instance of the AccessPointUpdater class
	 */
	public AccessPointUpdater(NetworkList networkList)
	{
		_networkList = networkList;
		_connectionContext = new ConnectivityResource(networkList.getApplicationContext());
		_logger = new MessageLogger(_connectionContext.getContext(), true);
	}

	/**
	 * Update the list of networks being displayed
	 */
	@Override
	protected List<AccessPoint> doInBackground(Void... params)
	{
		List<AccessPoint> accessPointList = new ArrayList<AccessPoint>();
		try
		{
			// get the wifi manager
			WifiManager wifiManager =  _connectionContext.getWifiManager();
			if (wifiManager == null)
			{
				_logger.log(Log.DEBUG, _tag, "WiFi Manager is null");
				// Null, unlike an empty list, marks that WiFi is missing or off.
				accessPointList = null;
			}
			else if (!wifiManager.isWifiEnabled())
			{
			    _logger.log(Log.DEBUG, _tag, "Wifi is not enabled");
			    accessPointList = null;
			}
			else
			{
				_logger.log(Log.DEBUG, _tag, "Get connection info");
				// get the connection information
				WifiInfo connectedInfo = wifiManager.getConnectionInfo();

				// If we are already connected we don't want to display this single item in the list
				String currentBSSID = null;
				// With no connection or no valid BSSID, currentBSSID stays null and no access
				// point is filtered out.
				if (connectedInfo != null)
				{
					if (!Util.isNoBSSID(connectedInfo.getBSSID()))
					{
						currentBSSID = connectedInfo.getBSSID();
					}
				}
				
				// Loop through all access points and add an item to the list
				Iterator<AccessPoint> iter = AccessPointCollection.getInstance().iterator();
				while (iter.hasNext())
				{
					AccessPoint ap = iter.next();
					if (currentBSSID == null || !ap.getBSSID().equals(currentBSSID))
					{
						accessPointList.add(ap);
					}
				}

				// Sort the list by strongest signal to weakest signal
				Collections.sort(accessPointList, sortBySignalStrengthComparator());

				// The cut happens after sorting, so only the 100 strongest are kept. subList is a
				// view backed by the full sorted list.
				if (accessPointList.size() > MAX_AP_COUNT)
				{
					accessPointList = accessPointList.subList(0, MAX_AP_COUNT);
				}
			}
		}
		catch (Exception ex)
		{
			// The list built so far is still returned, so it may be partial and unsorted.
			_logger.log(Log.ERROR, _tag, "Unable to complete background task to display access points");
			_logger.log(Log.ERROR, _tag, ex);
		}
		
		return accessPointList;
	}
	
	@Override
	protected void onPostExecute(List<AccessPoint> accessPoints)
	{
	    super.onPostExecute(accessPoints);
	    // Runs on the UI thread and passes the result on, including null when WiFi is unavailable.
	    _networkList.updateNetworksResponse(accessPoints);
	}

	/**
	 * Returns a comparator that compares AccessPoint objects using signal strength, then SSID
	 * @return A comparator
	 */
	public static Comparator<AccessPoint> sortBySignalStrengthComparator()
	{
		return new Comparator <AccessPoint>()
				{
			public int compare(AccessPoint one, AccessPoint two)
			{
				// Sort by signal strength, and then by SSID
				if (one.getRssi() == two.getRssi())
				{
                                        return one.getSSID().compareToIgnoreCase(two.getSSID());
				}
				else
				{
					// The arguments are swapped so that stronger signals sort first. For example,
					// -40 dBm comes before -70 dBm. Equal RSSI falls back to a case-insensitive
					// SSID comparison.
					return WifiManager.compareSignalLevel(two.getRssi(), one.getRssi());
				}
			}
				};
	}
}
