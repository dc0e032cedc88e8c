/*
 * Takes a single access point off the ignored list. On a background thread it clears the ignored
 * flag in the database, clears the flag on the object itself and broadcasts a network-changed
 * intent. Back on the UI thread it removes that same object from the adapter it was given.
 */
package com.telritec.bt.client;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.telritec.autoconnect.connect.ConnectionManager;
import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.database.DatabaseRunner;
import com.telritec.autoconnect.database.SetIgnoredNetwork;
import com.telritec.library.log.MessageLogger;

public class DoNotIgnoreAccessPointAsyncTask extends AsyncTask<AccessPoint, String, AccessPoint> {
	private static final String _tag = "DoNotIgnoreAccessPointAsyncTask";	
    AccessPointAdapter _adapter = null;

    private Context _context;
    private MessageLogger _logger;

    public DoNotIgnoreAccessPointAsyncTask(AccessPointAdapter adapter, Context context) {
        _adapter = adapter;
        _context = context;
        _logger = new MessageLogger(_context);
    }

    @Override
    protected AccessPoint doInBackground(AccessPoint... apList) {
        // Only the first argument is used. Calling execute with no access point fails at this
        // index.
        AccessPoint ap = apList[0];

        // Remove from db
        new DatabaseRunner<>(_context).Run(new SetIgnoredNetwork(_context, ap.getBSSID(), ap.getSSID(), false));
        _logger.log(Log.INFO, _tag, String.format("removed from blacklist %s", ap.getDescription()));

        // Mark the access point as no longer ignored
        ap.setIsIgnored(false);

        // Notify that the network state changed
		Intent networkChanged = new Intent(ConnectionManager.NETWORK_CHANGED_ACTION);
		_context.sendBroadcast(networkChanged);
		
		return ap;
    }

    @Override
    protected void onPostExecute(AccessPoint ap) {
        super.onPostExecute(ap);
        
        // The returned object is the same instance that was passed in, so the adapter can find and
        // remove it.
        _adapter.remove(ap);
    }
}
