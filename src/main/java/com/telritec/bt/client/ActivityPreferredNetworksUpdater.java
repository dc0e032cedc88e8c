/*
 * Builds, off the UI thread, the list of preferred access points shown by
 * PreferredNetworksActivity. doInBackground reads the preferred network rows from the database,
 * looks each one up in the shared AccessPointCollection singleton by BSSID and SSID, and keeps
 * only those the collection also marks preferred. The list is sorted strongest signal first, and
 * onPostExecute passes it to the activity's updateNetworksCallback on the UI thread.
 */
package com.telritec.bt.client;

import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.core.AccessPointCollection;
import com.telritec.autoconnect.database.DatabaseRunner;
import com.telritec.autoconnect.database.NetworkItem;
import com.telritec.autoconnect.database.PreferredNetworkListItems;
import com.telritec.autoconnect.util.ConnectivityResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityPreferredNetworksUpdater extends AsyncTask <Void, String, List<AccessPoint>>
{
    private static final String _tag = "ActivityPrefferedNetworksUpdater";
    private IConnectionContext _connectionContext;
    private PreferredNetworksActivity _networks;

    public ActivityPreferredNetworksUpdater(PreferredNetworksActivity networks)
    {
        _networks = networks;
        _connectionContext = new ConnectivityResource(_networks.getApplicationContext());
    }
    
    @Override
    protected List<AccessPoint> doInBackground(Void... params)
    {
        // Starts non-null, so the activity gets an empty list rather than null when the database
        // has no rows or a step throws; after an exception it may hold the entries added so far,
        // unsorted.
        List<AccessPoint> apList = new ArrayList<AccessPoint>();
        try
        {
            List<NetworkItem> networkList = new DatabaseRunner<NetworkItem>(_connectionContext.getContext()).
            		RetrieveList(new PreferredNetworkListItems(_connectionContext));
            if (networkList.size() == 0)
            {
                return apList;
            }
            
            for (NetworkItem network : networkList)
            {
            	// Rows with no matching access point in the collection are skipped without
            	// logging.
            	AccessPoint ap = AccessPointCollection.getInstance().findAP(network.BSSID, network.SSID);
            	if (ap != null)
            	{
	                if (!ap.getIsPreferred())
	                {
	                    // A row that the collection does not mark preferred is logged and left out
	                    // of the list.
	                    _connectionContext.log(Log.ERROR, _tag, "Network preferred in db not preferred in access point collection" + ap.toString());
	                }
	                else
	                {
	                	apList.add(ap);
	                }
            	}
            }
            
            Collections.sort(apList, sortBySignalStrengthComparator());
        }
        catch (Exception ex)
        {
        	_connectionContext.log(Log.ERROR, _tag, ex);
        }
        
        return apList;
    }

    @Override
    protected void onPostExecute(List<AccessPoint> accessPoints)
    {
        super.onPostExecute(accessPoints);
        _networks.updateNetworksCallback(accessPoints);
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
                    // Equal RSSI falls back to case-insensitive SSID order.
                    return one.getSSID().compareToIgnoreCase(two.getSSID());
                }
                else
                {
                    // Arguments are swapped so stronger signals sort first: for -50 and -70 dBm,
                    // compareSignalLevel(-70, -50) is negative, placing the -50 access point
                    // ahead.
                    return WifiManager.compareSignalLevel(two.getRssi(), one.getRssi());
                }
            }
                };
    }
}
