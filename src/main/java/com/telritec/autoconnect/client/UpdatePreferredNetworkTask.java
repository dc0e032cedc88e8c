/*
 * Sets a network's preferred flag in the background and then decides whether to broadcast. Setting
 * it preferred with connectToNetwork true asks for a connection to the network. Setting it
 * preferred without connectToNetwork sends nothing. Clearing the preference asks for a disconnect,
 * whatever connectToNetwork is. Broadcasts carry the BSSID and SSID in a
 * StrongestCandidateParcelable under ConnectionManager's candidate extra key.
 */
package com.telritec.autoconnect.client;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.telritec.autoconnect.connect.ConnectionManager;
import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.autoconnect.core.StrongestCandidateParcelable;
import com.telritec.autoconnect.database.DatabaseRunner;
import com.telritec.autoconnect.database.SetPreferredNetwork;

/**
 * 
 * Takes steps to alert other code that a network permissions have been set, and
 * takes any steps other components should know are happening.
 * 
 *
 */
public class UpdatePreferredNetworkTask extends AsyncTask<Void, String, Void> {

    private static final String _tag = "UpdatePreferredNetworkTask";

    private boolean _setPreferred;
    private String _bssid;
    private String _ssid;
    private IConnectionContext _swarmContext;
    /**
     * Only consulted when _setPreferred is true; it has no effect when the preference is being
     * cleared.
     */
    private boolean _connectToNetwork;

    public UpdatePreferredNetworkTask(IConnectionContext swarmContext, String bssid, String ssid, boolean setPreferred, boolean connectToNetwork) {

        _swarmContext = swarmContext;
        _setPreferred = setPreferred;
        _bssid = bssid;
        _ssid = ssid;
        _connectToNetwork = connectToNetwork;
    }

    @Override
    protected Void doInBackground(Void... params) {

        _swarmContext.getMessageLogger().log(Log.DEBUG, _tag, "Set network preferred with value " + _setPreferred);

        DatabaseRunner<Void> dbr = new DatabaseRunner<Void>(_swarmContext.getContext());

        dbr.Run(new SetPreferredNetwork(_swarmContext.getContext(), _bssid, _ssid, _setPreferred));


        _swarmContext.getMessageLogger().log(Log.INFO, _tag, "Connect to network as user indicated allowed " + _bssid + " " + _ssid + " " + _setPreferred);
        // The branches cover every flag pair: (true, true) connects, (true, false) does nothing,
        // and (false, either) disconnects.
        if (_setPreferred && _connectToNetwork) {
            
            Intent presentCandidate = new Intent(ConnectionManager.COMMON_CONNECTION_CANDIDATE_ACTION);

            StrongestCandidateParcelable parcelable = new StrongestCandidateParcelable(_bssid, _ssid);

            presentCandidate.putExtra(ConnectionManager.COMMON_CANDIDATE_EXTRA, parcelable);

            _swarmContext.getContext().sendBroadcast(presentCandidate);

        }  
        else if (_setPreferred && !_connectToNetwork) {
            
            // Network not connected.  Everything is ok
        }
        else if (!_setPreferred) {

            // Clearing the preference requests a disconnect from this network through the same
            // broadcast action the other updaters use for disconnects.
            Intent disconnectCandidate = new Intent(ConnectionManager.COMMON_DISCONNECT_CANDIDATE_ACTION);

            StrongestCandidateParcelable parcelable = new StrongestCandidateParcelable(_bssid, _ssid);

            disconnectCandidate.putExtra(ConnectionManager.COMMON_CANDIDATE_EXTRA, parcelable);

            _swarmContext.getContext().sendBroadcast(disconnectCandidate);
        }

        return null;
    }


}
