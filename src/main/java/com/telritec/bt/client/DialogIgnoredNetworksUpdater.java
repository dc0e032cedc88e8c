/*
 * Loads the ignored networks for DialogIgnoredNetworks on a background thread. It reads the
 * ignored entries from the database, then looks each one up by BSSID and SSID in the shared
 * AccessPointCollection singleton. Only the matches that are also flagged ignored there are kept,
 * sorted strongest signal first, and then delivered on the UI thread through
 * updateNetworksCallback.
 */
package com.telritec.bt.client;

import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.core.AccessPointCollection;
import com.telritec.autoconnect.database.DatabaseRunner;
import com.telritec.autoconnect.database.IgnoredNetworkListItems;
import com.telritec.autoconnect.database.NetworkItem;
import com.telritec.autoconnect.util.ConnectivityResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DialogIgnoredNetworksUpdater extends AsyncTask<Void, String, List<AccessPoint>> {
	private static final String _tag = "DialogIgnoredNetworksUpdater";
	
    private final ConnectivityResource _connectionContext;

    private DialogIgnoredNetworks _networks = null;

    public DialogIgnoredNetworksUpdater(DialogIgnoredNetworks networks) {
        _networks = networks;
        // The helper is built from the application context rather than from the activity.
        _connectionContext = new ConnectivityResource(networks.getApplicationContext());
    }
    
	@Override
	protected List<AccessPoint> doInBackground(Void... params) {
		List<AccessPoint> apList = new ArrayList<AccessPoint>();
        try {
        	List<NetworkItem> networks = new DatabaseRunner<NetworkItem>(_connectionContext.getContext())
					.RetrieveList(new IgnoredNetworkListItems(_connectionContext));
    		if (networks.size() != 0) {
    			// Look up each ignored network in the access point collection
    			for (NetworkItem network : networks) {
    				AccessPointCollection accessPointCollection = AccessPointCollection.getInstance();
    				AccessPoint ap = accessPointCollection.findAP(network.BSSID, network.SSID);
    				// Database entries with no match in the collection are dropped without a log.
    				// Matches not flagged ignored are logged and left out.
    				if(ap != null) {
		                if(!ap.getIsIgnored()) {
		                	_connectionContext.log(Log.ERROR, _tag, "Network ignored in db not ignored in access point collection" + ap.toString());
		                } else {
		                    apList.add(ap);
		                }
    				}
                }
    			Collections.sort(apList, sortBySignalStrengthComparator());
    		}
		} catch (Exception ex) {
			// On an exception the list built so far is returned, possibly unsorted, so the dialog
			// still gets a partial result.
			_connectionContext.log(Log.ERROR, _tag, ex);
		}

        return apList;
	}
	
	
    @Override
    protected void onPostExecute(List<AccessPoint> apList) {
        super.onPostExecute(apList);

        _networks.updateNetworksCallback(apList);
    }

    /**
     * The arguments to compareSignalLevel are swapped so the order is descending by RSSI. For
     * example, with lhs at -50 and rhs at -70, compareSignalLevel(-70, -50) is negative, so lhs
     * comes first. Equal RSSI values are ordered by SSID, ignoring case.
     */
    public static Comparator<AccessPoint> sortBySignalStrengthComparator() {
    	return new Comparator<AccessPoint>() {
	        @Override
	        public int compare(AccessPoint lhs, AccessPoint rhs) {
	        	if(lhs.getRssi() == rhs.getRssi()) {
	        		return lhs.getSSID().compareToIgnoreCase(rhs.getSSID());
	        	} else {
	        		return WifiManager.compareSignalLevel(rhs.getRssi(), lhs.getRssi());
	        	}
	        }
    	};
    }
}
