package com.telritec.autoconnect.core;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.telritec.autoconnect.database.DatabaseRunner;
import com.telritec.autoconnect.database.IDatabaseTransaction;
import com.telritec.autoconnect.database.NetworkItem;
import com.telritec.autoconnect.database.PropagateNetworkListAttributes;
import com.telritec.autoconnect.database.ScanResultItem;
import com.telritec.autoconnect.util.ConnectivityResource;
import com.telritec.library.entity.IScanResultItem;

import java.util.List;
import java.util.Map;

/**
 * This IntentService is responsible for taking the results of a recently-completed Wi-fi scan and
 * propagating attributes such as IsCaptivePortal, IsIgnored, and IsPreferred to areas, hot spots,
 * and nearby networks.
 * <p>
 * On completion, this service updates the database with enriched records, then broadcasts the
 * top scoring Wi-fi network - the best candidate.  A service designed to eventually connect to this network can then
 * listen for the broadcast, get the strongest candidate, write any applicable properties into the app
 * and then attempt a connection.
  */
public class PropagationIntentService extends IntentService
{
    private static final String _tag = "PropagationIntentService";
    private ConnectivityResource _resource;
    private final ConnectivityResource _connectivityResource;

    public PropagationIntentService()
    {
        super(_tag);
        _resource = new ConnectivityResource(this);
        _connectivityResource = new ConnectivityResource(this);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Any failure is caught below
     * and logged, so a failed run sends no broadcast and waits for the next scan.
     */
    @SuppressWarnings("null")
    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        try
        {
            WifiManager wifiManager = _connectivityResource.getWifiManager();
            if (wifiManager == null)
            {
                _connectivityResource.getMessageLogger()
                    .log(android.util.Log.DEBUG, _tag, "WifiManager is null, cannot proceed with process");
                // Returning here also skips the broadcast.
                return;
            }

            List<ScanResult> results = _connectivityResource.getWifiManager().getScanResults();
            List<IScanResultItem> scanResultItems = ScanResultItem.convertScanResultsToItems(results);
            PropagationFlowManager pfm = new PropagationFlowManager(_connectivityResource, scanResultItems);
            pfm.run();

            _connectivityResource.getMessageLogger()
                    .log(android.util.Log.DEBUG, _tag, "Write updates to network items to permanent store");
            // Attribute changes are written to the store before out-of-range networks are removed
            // and before the candidate is chosen.
            doDataBaseUpdate(pfm.getNetworksToUpdate());

            // Remove networks from our configuration that are out of range.
            _connectivityResource.getMessageLogger()
                    .log(android.util.Log.DEBUG, _tag, "Remove out of range networks from configuration");
            ConfigurationSet.INSTANCE.removeOutOfRangeNetworks();

            // Having completed propagation and windowing, identify the strongest candidate available
            _connectivityResource.getMessageLogger()
                    .log(android.util.Log.DEBUG, _tag, "Identify the best candidate");
            
            List<WifiConfiguration> configs = _connectivityResource.getWifiManager().getConfiguredNetworks();
            if (configs == null)
            {
                // Null is only returned if Wi-Fi is off or there is some other failure to fetch the list.
                // There is nothing to do - this service will just have to wait for the next scan.
                _connectivityResource.getMessageLogger()
                        .log(android.util.Log.DEBUG, _tag, "No configurations to process.  Wi-Fi is off or there was some other failure to fetch.");
                // This return also skips the broadcast, unlike the no-candidate case below.
                return;
            }
            
            AccessPoint strongestCandidate = AccessPointCollection.getInstance().getStrongestAvailable(configs);
                                
            // The broadcast goes out even when there is no candidate, so listeners must handle the
            // strongest-candidate extra being absent.
            Intent i = new Intent(ScanService.LIFI_RESULTS_AVAILABLE_ACTION);
    
            if (strongestCandidate != null)
            {
            	_connectivityResource.getMessageLogger().log(android.util.Log.INFO, _tag,
            	         "Strongest candidate has been identified " + strongestCandidate.getBSSID());
            	
            	StrongestCandidateParcelable parcelable = new StrongestCandidateParcelable(strongestCandidate.getBSSID()
            			, strongestCandidate.getSSID());

            	// The parcelable carries both the BSSID and the SSID of the candidate.
            	i.putExtra(ScanService.EXTRA_STRONGEST_NETWORK, parcelable);
            }
            else
            {
            	_connectivityResource.getMessageLogger().log(android.util.Log.DEBUG, _tag,
            			"There was no viable candidate as a result of this last scan");
            }

            _connectivityResource.getMessageLogger().log(android.util.Log.INFO, _tag, "Broadcast Lifi Results Available to bus");
            sendBroadcast(i);
        }
        catch (Exception ex)
        {
            _connectivityResource.getMessageLogger()
                    .log(android.util.Log.ERROR, _tag, "Unable to complete network attribute propogation: " + ex.getMessage());
            _connectivityResource.getMessageLogger().log(android.util.Log.ERROR, _tag, ex);
        }
    }

    /**
     * Once the list for update is determined, we use this to update the data base
     * @param map
     */
    private void doDataBaseUpdate(Map<String, NetworkItem> map)
    {
        // May not be necessary to update the data base
        if (map != null)
        {
            // A null map writes nothing. Otherwise the whole map goes into one transaction.
            IDatabaseTransaction<Void> updateTransaction = new PropagateNetworkListAttributes(_connectivityResource.getContext(), map);
            new DatabaseRunner<Void>(this).Run(updateTransaction);
        }
    }
}
