/*
 * Records in the background whether a captive portal is allowed for a network, then broadcasts a
 * connection request for it when allowed or a disconnect request when not. Both broadcasts carry
 * the BSSID and SSID in a StrongestCandidateParcelable under the same extra key; only the action
 * differs. The database command is run before either broadcast is sent.
 */
package com.telritec.autoconnect.client;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.telritec.autoconnect.connect.ConnectionManager;
import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.autoconnect.core.StrongestCandidateParcelable;
import com.telritec.autoconnect.database.DatabaseRunner;
import com.telritec.autoconnect.database.SetPortalAllowedCommand;

/**
 * 
 * Takes steps to alert other code that a network permissions have been set, and
 * takes any steps other components should know are happening.
 * 
 *
 */
public class PortalAllowedUpdater extends AsyncTask<Void, String, Void> {

	private static final String _tag = "PortalAllowedUpdater";

	private boolean _value;
	private String _bssid;
	private String _ssid;
    private IConnectionContext _swarmContext;
    
    public PortalAllowedUpdater(IConnectionContext swarmContext, String bssid, String ssid, boolean value) {
		
    	_swarmContext = swarmContext;
		_value = value;
		_bssid = bssid;
		_ssid = ssid;
	}
    
    @Override
	protected Void doInBackground(Void... params) {

        _swarmContext.getMessageLogger().log(Log.DEBUG, _tag, "Set CP Allowed with value " + _value);

		DatabaseRunner<Void> dbr = new DatabaseRunner<Void>(_swarmContext.getContext());

		// Unlike the other updaters, this command receives the whole connection context rather
		// than only the Android Context.
		dbr.Run(new SetPortalAllowedCommand(_swarmContext, _bssid, _ssid, _value));
		
    	_swarmContext.getMessageLogger().log(Log.INFO, _tag, "Connect to network as user indicated allowed " + _bssid + " " + _ssid + " " + _value);
		// Example: a true value for bssid B and ssid S sends COMMON_CONNECTION_CANDIDATE_ACTION
		// with a parcel of (B, S). A false value sends COMMON_DISCONNECT_CANDIDATE_ACTION with the
		// same parcel.
		if (_value) {
		    Intent presentCandidate = new Intent(ConnectionManager.COMMON_CONNECTION_CANDIDATE_ACTION);
			
		    StrongestCandidateParcelable parcelable = new StrongestCandidateParcelable(_bssid, _ssid);

		    presentCandidate.putExtra(ConnectionManager.COMMON_CANDIDATE_EXTRA, parcelable);
			
		    _swarmContext.getContext().sendBroadcast(presentCandidate);

		} else {
						
            Intent disconnectCandidate = new Intent(ConnectionManager.COMMON_DISCONNECT_CANDIDATE_ACTION);

            StrongestCandidateParcelable parcelable = new StrongestCandidateParcelable(_bssid, _ssid);
        
            disconnectCandidate.putExtra(ConnectionManager.COMMON_CANDIDATE_EXTRA, parcelable);
		
        	_swarmContext.getContext().sendBroadcast(disconnectCandidate);
		}
		
		return null;
	}


}
