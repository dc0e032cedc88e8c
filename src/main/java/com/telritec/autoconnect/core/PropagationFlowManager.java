package com.telritec.autoconnect.core;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.autoconnect.database.NetworkItem;
import com.telritec.library.entity.IScanResultItem;
import com.telritec.library.log.MessageLogger;

import java.util.List;
import java.util.Map;

/**
 * This class takes the results of a Wi-Fi scan and propagates network attributes across them
 */
public class PropagationFlowManager
{

    private static final String _tag = "PropagationFlowManager";
    private IConnectionContext _swarmContext;
    private List<IScanResultItem> _resultItems;
    private Map<String, NetworkItem> _updateList;

    /**
     * @param swarmContext swarms context
     * @param scanResultItems - The results of the scan as swarm scan result items
     */
    public PropagationFlowManager(IConnectionContext swarmContext, 
            List<IScanResultItem> scanResultItems)
    {
        // The list is kept by reference and only read in run, so it must be non-null by then.
        _swarmContext = swarmContext;
        _resultItems = scanResultItems;
    }

    /**
     * Initiate the automatic configuration process
     *
     * @throws Exception
     */
    public void run() throws Exception
    {
        _swarmContext.getMessageLogger().log(android.util.Log.DEBUG, _tag,
            "Identified " + _resultItems.size() + " scan results");

        _swarmContext.getMessageLogger().log(android.util.Log.DEBUG,  _tag, "Pre-Update AccessPointCollection count " + AccessPointCollection.getInstance().size());
        // The full dump is written only when the logger level is VERBOSE, the most detailed
        // Android level.
        if (MessageLogger.getLogLevel() <= android.util.Log.VERBOSE)
            AccessPointCollection.getInstance().dumpToLog();

        _swarmContext.getMessageLogger().log(android.util.Log.INFO, _tag, "Update the scan results");
        // The shared collection is updated with this scan before the map is built and before the
        // list updater runs. An exception at any step leaves the update list unset and propagates
        // to the caller.
        AccessPointCollection.getInstance().update(_resultItems);
        _swarmContext.getMessageLogger().log(android.util.Log.DEBUG,  _tag, "Post-Update AccessPointCollection count " + AccessPointCollection.getInstance().size());

        _swarmContext.getMessageLogger().log(android.util.Log.DEBUG,  _tag, "Build Map Structure");
        PropagateMapBuilder pmb = new PropagateMapBuilder(_swarmContext, _resultItems);
        pmb.buildMap();
        Map<String, PropagateStructure> scanItems = pmb.getMap();

        _swarmContext.getMessageLogger().log(android.util.Log.DEBUG
            , _tag, "Map structure has " + scanItems.size() + " networks");
        
        _swarmContext.getMessageLogger().log(android.util.Log.DEBUG, _tag, "Propagate data from structure into AccessPointCollection");

        PropagateListUpdater plu = new PropagateListUpdater(_swarmContext, scanItems);
        plu.UpdateList();
        _updateList = plu.getNetworkListItemsForUpdate();
    }

    /**
     * When complete, use this list to write all the changes to the permanent data store
     * @return map of networks to update - these will already have modified attributes, we are
     * just writing this back to the permanent data store
     */
    public Map<String,NetworkItem> getNetworksToUpdate()
    {
        // Null until run has completed without throwing.
        return _updateList;
    }
}
