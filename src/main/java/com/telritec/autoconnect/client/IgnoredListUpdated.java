/*
 * Runs in the background to record whether a network, keyed by BSSID and SSID, is ignored, and
 * then tells the rest of the app by broadcast. When the network is no longer ignored, it announces
 * that available networks changed. When it is ignored, it broadcasts a disconnect request carrying
 * the network as a StrongestCandidateParcelable. If built with a callback context, the callback
 * fires on the UI thread after the background work ends. As an AsyncTask, each instance can be
 * executed only once.
 */
package com.telritec.autoconnect.client;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.telritec.autoconnect.connect.ConnectionManager;
import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.autoconnect.core.StrongestCandidateParcelable;
import com.telritec.autoconnect.database.DatabaseRunner;
import com.telritec.autoconnect.database.SetIgnoredNetwork;

/**
 * 
 * Takes steps to alert other code that a network permissions have been set, and
 * takes any steps other components should know are happening.
 * 
 *
 */
public class IgnoredListUpdated extends AsyncTask<Void, String, Void> {

	/**
	 * Broadcast action sent only when a network stops being ignored; receivers must register for
	 * this exact string.
	 */
	public static final String AVAILABLE_NETWORKS_CHANGED_ACTION = "com.telritec.autoconnect.client.IgnoredListUpdated.SET_INGORED_ACTION";
	
	private static final String _tag = "IgnoredListUpdated";

	private boolean _value;
	private String _bssid;
	private String _ssid;
    private IConnectionContext _swarmContext;
    private ICallBackContext _callBackContext;
    
    public IgnoredListUpdated(IConnectionContext swarmContext, String bssid, String ssid, boolean value) {
		
    	_swarmContext = swarmContext;
		_value = value;
		_bssid = bssid;
		_ssid = ssid;
	}

    /**
     * Takes the connection context from the callback context, so that call must return a usable
     * one. The other constructor leaves the callback null.
     */
    public IgnoredListUpdated(ICallBackContext callBackContext, String bssid, String ssid, boolean value) {
        
        _swarmContext = callBackContext.getSwarmContext();
        _callBackContext = callBackContext;
        _value = value;
        _bssid = bssid;
        _ssid = ssid;
    }
    @Override
	protected Void doInBackground(Void... params) {

		DatabaseRunner<Void> dbr = new DatabaseRunner<Void>(_swarmContext.getContext());

		dbr.Run(new SetIgnoredNetwork(_swarmContext.getContext(), _bssid, _ssid, _value));
		
		// A false value means the network is no longer ignored and may be offered again; a true
		// value means it is now ignored.
		if (!_value) {

		    _swarmContext.getMessageLogger().log(Log.INFO, _tag, "Notify Available Networks Changed as a result of no longer ignoring " + _bssid + " " + _ssid);

			Intent networksChanged = new Intent(AVAILABLE_NETWORKS_CHANGED_ACTION);
        
        	_swarmContext.getContext().sendBroadcast(networksChanged);
		
		} else {
			// If you are ignoring it, it should not be in range.
				
            Intent disconnectCandidate = new Intent(ConnectionManager.COMMON_DISCONNECT_CANDIDATE_ACTION);
			
			StrongestCandidateParcelable parcelable = new StrongestCandidateParcelable(_bssid, _ssid);

			disconnectCandidate.putExtra(ConnectionManager.COMMON_CANDIDATE_EXTRA, parcelable);
					
			_swarmContext.getContext().sendBroadcast(disconnectCandidate);
		}
		
		return null;
	}
    
    @Override
    protected void onPostExecute(Void param) {
        
        super.onPostExecute(param);
        
        // This is null when the task was built with the IConnectionContext constructor, and then
        // no callback runs.
        if (_callBackContext != null) {
            
            _callBackContext.doCallBack();

        }
    }


}
