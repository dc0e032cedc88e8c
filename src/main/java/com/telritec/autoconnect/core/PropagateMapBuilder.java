/*
 * Groups every AccessPoint in the shared AccessPointCollection by SSID into PropagateStructure
 * objects, attaching each access point's saved NetworkItem and captive-portal status. buildMap
 * loads the saved network list and the connection details through DatabaseRunner for the given
 * scan results. It then looks up each access point in both by a key built from its BSSID and SSID.
 * getMap returns the result; it is null until buildMap has run, and again after a failed run.
 */
package com.telritec.autoconnect.core;

import android.util.Log;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.autoconnect.database.ConnectionDetailManager;
import com.telritec.autoconnect.database.DatabaseRunner;
import com.telritec.autoconnect.database.IConnectionDetail;
import com.telritec.autoconnect.database.IItemDispensor;
import com.telritec.autoconnect.database.IKeyBuilder;
import com.telritec.autoconnect.database.NetworkItem;
import com.telritec.autoconnect.database.NetworkListRetriever;
import com.telritec.library.entity.BEnum;
import com.telritec.library.entity.IScanResultItem;
import com.telritec.library.log.MessageLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PropagateMapBuilder
{
	private IConnectionContext _context;
	private Map<String, PropagateStructure> _map;
	private final String _tag = "PropagateMapBuilder";
	private MessageLogger _logger;
	private List<IScanResultItem> _scanResults;

	public PropagateMapBuilder(IConnectionContext context, List<IScanResultItem> scanResults)
	{
		_context = context;
		_logger = context.getMessageLogger();
		_scanResults = scanResults;
	}

	public void buildMap()
	{
		// Get the saved network list for the scanned networks.
		DatabaseRunner<NetworkItem> ntd = new DatabaseRunner<NetworkItem>(_context.getContext());
		NetworkListRetriever retriever = new NetworkListRetriever(_context, _scanResults);
		IItemDispensor<NetworkItem> list = ntd.RetrieveDispensor(retriever);

		// Without the saved list nothing is built and the map is set to null, so callers of getMap
		// must check for null.
		if (list == null)
		{
			String message = "The saved network list is null.  Something went wrong.  Nothing to do but bail out.";
			_logger.log(Log.ERROR, _tag, message);
			_map = null;
			return;
		}

		Map<String, PropagateStructure> propagateStructures = new HashMap<String, PropagateStructure>();

		// The connection details tell us whether or not a network is a captive portal.
		ConnectionDetailManager cdRetriever = new ConnectionDetailManager(_context, _scanResults);
		DatabaseRunner<IConnectionDetail> CDdr = new DatabaseRunner<IConnectionDetail>(_context.getContext());
		IItemDispensor<IConnectionDetail> connectionDetails = CDdr.RetrieveDispensor(cdRetriever);

		// The loop walks the shared collection, not _scanResults; the scan results are only passed
		// to the two retrievers.
		Iterator<AccessPoint> iter = AccessPointCollection.getInstance().iterator();
		while (iter.hasNext())
		{
			AccessPoint nextAp = iter.next();
			ScanNetworkPropagateItem item = new ScanNetworkPropagateItem();
			item.ScanResult = nextAp; 

			// Access points are grouped by SSID.
			PropagateStructure dps = propagateStructures.get(item.ScanResult.getSSID());
			if (dps == null)
			{
				dps = new PropagateStructure(_context.getContext(), item.ScanResult.getSSID());

				propagateStructures.put(item.ScanResult.getSSID(), dps);
			}
			// One key built from BSSID and SSID serves both the connection-detail lookup and the
			// saved-list lookup.
			IKeyBuilder keyBuilder = NetworkItem.getKeyBuilder(nextAp.getBSSID(), nextAp.getSSID());
			// The connection details may be missing as a whole; then, as with an unmatched key,
			// the item gets IsCaptivePortal Unknown.
			IConnectionDetail connectionDetail = connectionDetails == null ? null : connectionDetails.retrieve(keyBuilder);
			if (connectionDetail != null) 
			{
				item.IsCaptivePortal = connectionDetail.getIsCaptivePortal();
			}
			else
			{
				item.IsCaptivePortal = BEnum.Unknown;
			}

			// Get the NetworkItem from the network list
			NetworkItem value = list.retrieve(keyBuilder);
			// If no saved entry matches, item.NetworkItem is not assigned here and keeps whatever
			// value the new item was constructed with.
			if (value != null)
				item.NetworkItem = value;

			dps.add(item);
		}

		_map = propagateStructures;
	}

	public Map<String, PropagateStructure> getMap()
	{
		return _map;
	}
}
