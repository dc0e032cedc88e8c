/*
 * Resolves which access point to show as the current connection and passes it to NetworkList. On a
 * background thread it looks up the matching entry in the shared AccessPointCollection by BSSID
 * and SSID, falling back to the object it was given. It then writes the IP address, MAC address
 * and link speed from the WifiInfo into it. The result and that WifiInfo go to setConnectedNetwork
 * on the UI thread.
 */
package com.telritec.bt.client;

import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.core.AccessPointCollection;
import com.telritec.autoconnect.util.ConnectivityResource;

public class FindAccessPointAsyncTask extends AsyncTask<AccessPoint, String, AccessPoint> {
	private static final String _tag = "FindAccessPointAsyncTask";
	
	private final ConnectivityResource _connectionContext;
    private final NetworkList _networkList;
    private final WifiInfo _wifiInfo;

    /**
     * The WifiInfo is captured here, so the addresses and link speed written later reflect its
     * state at construction, not at execution time.
     */
    public FindAccessPointAsyncTask(NetworkList networkList, WifiInfo wifiInfo) {
        _networkList = networkList;
        _connectionContext = new ConnectivityResource(networkList.getApplicationContext());
        _wifiInfo = wifiInfo;
    }

    @Override
    protected AccessPoint doInBackground(AccessPoint... apList) {
        AccessPoint apToDisplay = null;
        try {
        	AccessPoint ap = apList[0];
        	_connectionContext.log(Log.DEBUG, _tag, "Find access point to display" + ap.getBSSID() + " (" + ap.getSSID() + ")");
            // Both BSSID and SSID must match for an entry from the collection to be used instead
            // of the argument.
            apToDisplay = AccessPointCollection.getInstance().findAP(ap.getBSSID(), ap.getSSID());
            if (apToDisplay == null) {
                _connectionContext.log(Log.DEBUG, _tag, "Could not find the access point we'll get it next time, displaying what we have");
                // Falling back to the argument means a result is still shown before the collection
                // contains this access point.
                apToDisplay = apList[0];
            }
            // When the lookup succeeded, these setters write into the collection's own instance,
            // so other holders of that entry see the new values.
            apToDisplay.setIPAddress(_wifiInfo.getIpAddress());
            apToDisplay.setMACAddress(_wifiInfo.getMacAddress());
            apToDisplay.setLinkspeed(_wifiInfo.getLinkSpeed());
        } catch  (Exception ex) {
        	_connectionContext.log(Log.ERROR, _tag, "Couldn't find the access point", ex);
        	// On any exception, including a missing argument or a null WifiInfo, null is returned.
        	// setConnectedNetwork then receives null along with the WifiInfo.
        	apToDisplay = null;
        }
        
        return apToDisplay;
    }

    @Override
    protected void onPostExecute(AccessPoint ap) {
        super.onPostExecute(ap);

        _networkList.setConnectedNetwork(ap, _wifiInfo);
    }
}
