/*
 * Carries out one connection attempt to a candidate access point, which must be handed in through
 * setOptimalCandidate before run. run checks, in order, that the candidate has a BSSID, that a
 * WifiManager exists, that the candidate is not already connected, and that it appears in the
 * latest scan results. It then configures the network through ConfigurationSet, forces a
 * disconnect if another network is connected or connecting, and calls reconnect. Any step that
 * stops the attempt stores a text in _terminationDescription, which getCommandResult turns into
 * TERMINATED; otherwise the result is SUCCESS.
 */
package com.telritec.autoconnect.connect;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.core.ConfigurationSet;
import com.telritec.library.log.Util;

import java.util.List;

/**
 * Command to Connect to a candidate, as specified by a candidate chooser, use assigned resources.
 * 
 *
 */
public class Connect extends BaseCommand implements IConnectionCommand {

    private final static String _tag = "Connect";
	
	public Connect(IConnectionContext swarmContext) {
	    
		super(swarmContext);
	}

	@Override
	public String getName() {
		return "Connect";
	}

	@Override
	public void run() {

		_connectivityResource.log(Log.DEBUG, _tag, "Connect Command");
		
		// A missing candidate throws instead of setting a termination description, so run requires
		// a prior setOptimalCandidate call with a non-null access point.
		if(null == _optimalCandidate) {
			throw new IllegalArgumentException("connect candidate should not be null");
		}
		
		if (Util.isNoBSSID(_optimalCandidate.getBSSID())){
	
            _terminationDescription = "Candidate has no BSSID, cannot connect";
            
            _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);

		} else {

		    ConnectionManager connectionManager = ConnectionManager.INSTANCE;
			
			WifiManager wifiManager = _connectionContext.getWifiManager();

			if (wifiManager == null) {
			
			    _terminationDescription = "Couldn't obtain a Wifi Manager";

                _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);

			} else {

                _connectivityResource.log(Log.DEBUG, _tag, "Retrieved WiFi Manager");

			    // Leaving an existing connection alone still sets a description, so
			    // getCommandResult reports TERMINATED even though nothing failed.
			    if (connectionManager.isSameAsConnected(_connectionContext, _optimalCandidate)){
					
                    _terminationDescription = String.format("strongest candidate, %s (%s), is the same as the connected network.  Leave connection alone.", _optimalCandidate.getBSSID(), _optimalCandidate.getSSID());

                    _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);
					
				} else {

                    _connectivityResource.log(Log.DEBUG, _tag, "Candidate is not the same as connected");
					
                    _connectivityResource.log(Log.DEBUG, _tag, String.format("Connect to this network %s (%s)", _optimalCandidate.getBSSID(), _optimalCandidate.getSSID()));
				
                    // This is checked before configuration, so configureConnection is never called
                    // for a candidate absent from the scan results.
                    if(!isCandidateInRange(wifiManager, _optimalCandidate)) {
				        
						_terminationDescription = String.format("strongest candidate, %s (%s), cannot be found in ScanResults.  Out of range.", _optimalCandidate.getBSSID(), _optimalCandidate.getSSID());

	                    _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);

				    	return;
				    }
					
					ConfigurationSet configSet = ConfigurationSet.INSTANCE;
					
			        ConfigurationSet.ConfigConnectResult result = configSet.configureConnection(_optimalCandidate);
					
			        // NONE throws and FAIL ends the attempt. COULD_NOT_SET_HIGHEST and NO_BSSID
			        // only log and continue, and they are checked again below on Android M and
			        // later.
			        switch (result.ConfigOutcome) {

        			case NONE:
        			    throw new IllegalArgumentException("Should not be NONE");

			            
			        case SUCCESS:
	                    _connectivityResource.log(Log.DEBUG, _tag, "Configured connection was a success.");
	                    break;
			        case FAIL:
			            
			            _terminationDescription = "Failed to configure connection " + result.Message;	
			            
	                    _connectivityResource.log(Log.ERROR, _tag, _terminationDescription);

	                    return;
	                    
			        case COULD_NOT_SET_HIGHEST:

	                    _connectivityResource.log(Log.DEBUG, _tag, "Setting up the configured candidate to be highest priority failed. " + result.Message);
	                    break;

	                case NO_BSSID:

                        _connectivityResource.log(Log.DEBUG, _tag, "Couldn't identify the BSSID " + result.Message);
	                    break;
			        }
			        
                    _connectivityResource.log(Log.DEBUG, _tag, "Completed configuration steps");
			        
                    NetworkInfo info = _connectionContext.getWifiNetworkInfo();
			        
                    // A null NetworkInfo counts as not connected, so no disconnect is forced.
                    boolean isConnectedOrConnecting = info != null && info.isConnectedOrConnecting();
                    
			        if (isConnectedOrConnecting) {
			            
			            // Checked again after configuration, so an existing connection to the
			            // candidate is kept rather than torn down and rebuilt.
			            if(connectionManager.isSameAsConnected(_connectionContext, _optimalCandidate)){
			            	_terminationDescription = String.format("Candidate, %s (%s), is the same as the connected network.", _optimalCandidate.getBSSID(), _optimalCandidate.getSSID());

                            _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);

			            	return;
			            	
			            }
			            
			            // When the configuration could not pin the BSSID or priority, leave an
			            // existing connection to the same SSID alone.
			            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (result.ConfigOutcome == ConfigurationSet.Outcome.NO_BSSID || result.ConfigOutcome == ConfigurationSet.Outcome.COULD_NOT_SET_HIGHEST)) {

			                WifiInfo wifiInfo = _connectionContext.getWifiConnectionInfo();
			                
			                // With no connection info the attempt ends here, and neither
			                // disconnect nor reconnect is called.
			                if (wifiInfo == null) {

	                            _terminationDescription = String.format("We aren't connected." , _optimalCandidate.getBSSID(), _optimalCandidate.getSSID());

	                            _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);

	                            return;
			                    
			                } else {
				                
				                // Example: with a NO_BSSID outcome and the device on another
				                // access point whose SSID equals the candidate's, the attempt ends
				                // here and that connection is kept.
				                if (Util.isSameSSID(wifiInfo.getSSID(), _optimalCandidate.getSSID())){
				                    
				                    _terminationDescription = String.format("Connected SSID %s (%s) is the same as candidate SSID %s", wifiInfo.getBSSID(), wifiInfo.getSSID(), _optimalCandidate);
                                
	                                _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);
	
	                                return;
				                }
			                }
			            }
			            
			            // Otherwise break the connection in the usual way.
                        _connectivityResource.log(Log.DEBUG, _tag, "Connected or Connecting, Force Disconnection");

			            // A failed disconnect only logs a warning; reconnect is still attempted.
			            boolean disconnectSuccess = wifiManager.disconnect();
			            
			            if (!disconnectSuccess){
			                
	                        _connectivityResource.log(Log.WARN, _tag, "Error disconnecting");
			            }
			        }
			        
			        _connectivityResource.log(Log.INFO, _tag, String.format("Connection is in range. %s (%s) Signal strength %d. Attempt connection",  _optimalCandidate.getBSSID(), _optimalCandidate.getSSID(), _optimalCandidate.getRssi()));
			        
			        // reconnect only starts the attempt; the connection may not yet be obtained
			        boolean isConnectSuccess = wifiManager.reconnect();

			        // A false return sets the description, so getCommandResult reports TERMINATED.
			        if (!isConnectSuccess){
			
                        _terminationDescription = "error connecting";

                        _connectivityResource.log(Log.ERROR, _tag, _terminationDescription);
					

			        } else {

                        _connectivityResource.log(Log.INFO, _tag, "Swarm Initiated Connection to " + _optimalCandidate);
					}
		    	}
			}
		}

	}
	
	/**
	 * Searches the latest scan results one by one, comparing BSSIDs with Util.isSameBSSID, and an
	 * empty list gives false. SSIDs are not compared, so another access point with the same SSID
	 * does not count as in range.
	 */
	private boolean isCandidateInRange(WifiManager wifiManager, AccessPoint candidate) {

		List<ScanResult> scanResults = wifiManager.getScanResults();
	    
	    Boolean foundNetworkInResults = false;
	    
	    for (ScanResult result : scanResults){
	        
	        if (Util.isSameBSSID(result.BSSID, candidate.getBSSID())){
	            
	            foundNetworkInResults = true;
	            break;
	        }
	        
	    }
	    
	    return foundNetworkInResults;
	}

	/**
	 * Adds two checks ahead of the base ones. A null WifiManager or a failed supplicant ping
	 * returns false and stores a description. Otherwise the base class decides from whether Wi-Fi
	 * is enabled, the connection info, and the detailed network state.
	 */
	@Override
	public boolean getIsNetworkAvailable() {

		boolean available = false;
		
        WifiManager manager = _connectionContext.getWifiManager();
       
        if (manager == null) {
            
            _terminationDescription = "WifiManager was null on retrieval, network not available";

            _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);
            
        } else {
            
            if(!manager.pingSupplicant()) {
            
                _terminationDescription = "Unable to communicate with the supplicant, connection not possible";

                _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);
                
            } else {
                
                available = super.getIsNetworkAvailable();
               
            }
            
        }
        
        return available;
	}

	/**
	 * The status comes from _terminationDescription: any stored text gives TERMINATED and none
	 * gives SUCCESS. The access point is the candidate set on this command.
	 */
	@Override
	public ICommandResult getCommandResult() {

		return super.getCommonCommandResult();
	}

    /**
     * Must be called before run. The base class availability check also uses this candidate in its
     * descriptions.
     */
    @Override
    public void setOptimalCandidate(AccessPoint accessPoint) {
        
        _optimalCandidate = accessPoint;
        
    }
}
