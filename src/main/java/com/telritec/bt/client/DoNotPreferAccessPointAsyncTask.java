/*
 * Takes a single access point off the preferred list, following the same sequence as the un-ignore
 * task. In the background it clears the preferred flag in the database and on the object, then
 * broadcasts a network-changed intent. On the UI thread it removes that object from the adapter it
 * was given. The logger and context are also exposed through getters.
 */
package com.telritec.bt.client;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.telritec.autoconnect.connect.ConnectionManager;
import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.database.DatabaseRunner;
import com.telritec.autoconnect.database.SetPreferredNetwork;
import com.telritec.library.log.MessageLogger;

public class DoNotPreferAccessPointAsyncTask extends AsyncTask<AccessPoint, String, AccessPoint> {
	private static final String _tag = "DoNotPreferAccessPointAsyncTask";	
    AccessPointAdapter _adapter = null;

    private Context _context;
    private MessageLogger _logger;

    public DoNotPreferAccessPointAsyncTask(AccessPointAdapter adapter, Context context) {
        _adapter = adapter;
        _context = context;
        _logger = new MessageLogger(_context);
    }

    @Override
    protected AccessPoint doInBackground(AccessPoint... apList) {
        // Only the first argument is read. An empty argument list fails here.
        AccessPoint ap = apList[0];

        // Remove from db
        new DatabaseRunner<>(_context).Run(new SetPreferredNetwork(_context, ap.getBSSID(), ap.getSSID(), false));
        _logger.log(Log.INFO, _tag, String.format("removed from preferred List %s", ap.getDescription()));

        // Mark the access point as no longer preferred
        ap.setIsPreferred(false);

        // Notify that the network state changed
		Intent networkChanged = new Intent(ConnectionManager.NETWORK_CHANGED_ACTION);
		// getContext returns the context passed to the constructor, so this is the same context
		// used for the database call.
		this.getContext().sendBroadcast(networkChanged);
		
		return ap;
    }

    @Override
    protected void onPostExecute(AccessPoint ap) {
        super.onPostExecute(ap);
        
        _adapter.remove(ap);
    }

	/**
	 * This returns the logger created in the constructor, which is bound to the same context.
	 */
	public MessageLogger getMessageLogger() {
		return _logger;
	}
	public WifiManager getWifiManager() {
		// Not Implemented
		return null;
	}
	public Context getContext() {
		return _context;
	}
}
