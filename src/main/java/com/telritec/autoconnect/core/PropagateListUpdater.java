/*
 * Pushes the aggregate settings of each group of scanned networks onto every scan result in that
 * group, and collects the saved-network records that need updating. UpdateList walks
 * PropagateStructure groups, such as those PropagateMapBuilder.getMap returns, and builds each
 * group's aggregate NetworkItem. It copies the captive-portal, 5 GHz, ignored, preferred and
 * portal-allowed values onto each member's ScanResult. It records a pending change wherever a
 * member's stored NetworkItem is missing or disagrees. Call UpdateList before
 * getNetworkListItemsForUpdate, which returns null when no change was recorded.
 */
package com.telritec.autoconnect.core;

import android.util.Log;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.autoconnect.database.NetworkItem;
import com.telritec.library.entity.BEnum;
import com.telritec.library.log.MessageLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PropagateListUpdater
{
	/**
	 * Pending changes keyed by NetworkItem.getKey(), one entry per BSSID and SSID; the add methods
	 * create it lazily, so it stays null until the first change.
	 */
	private HashMap<String, NetworkItem> _updateList;
	private Map<String, PropagateStructure> _scanItems;
	private final String _tag = "PropagateListUpdater";
	private MessageLogger _logger;

	public PropagateListUpdater(IConnectionContext context, Map<String, PropagateStructure> scanItems)
	{
		_scanItems = scanItems;
		_logger = context.getMessageLogger();
	}

	public Map<String, NetworkItem> getNetworkListItemsForUpdate()
	{
		return _updateList;
	}

	public void UpdateList() throws Exception
	{
		Iterator<Map.Entry<String, PropagateStructure>> it = _scanItems.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, PropagateStructure> pairs = it.next();

			PropagateStructure network = pairs.getValue();

			_logger.log(Log.DEBUG, _tag, "PropagateStructure " + pairs.getKey() + " has " + network.getAllItems().size() + " items");

			network.buildAggregateItem();

			NetworkItem networkItem = network.getAggregateItem();

			_logger.log(Log.DEBUG, _tag, "PropagateStructure " + pairs.getKey() + " aggregate network properties are isIgnored: " + networkItem.IsIgnored + " isPortalAllowed " + networkItem.IsPortalAllowed + " isCaptivePortal "
					+ network.getAggregateIsCaptivePortal() + " isPreferred " + networkItem.IsPreferred);

			BEnum captivePortalScan = network.getAggregateIsCaptivePortal();

			for (ScanNetworkPropagateItem thisItem : network.getAllItems())
			{
				thisItem.ScanResult.setIsCaptivePortal(captivePortalScan);

				// now let's see if there's a 5GHz version:
				thisItem.ScanResult.setHas5G_Option(network.getAggregateHas5G());

				// An Unknown aggregate shows the member as not ignored and records no change. A
				// known value is copied, and a change is recorded when the member has no stored
				// NetworkItem or its stored flag differs. Example: aggregate True with stored
				// False gives setIsIgnored(true) and an update entry with IsIgnored True.
				if (networkItem.IsIgnored != BEnum.Unknown)
				{
					boolean isIgnored = false;
					if (networkItem.IsIgnored == BEnum.True)
						isIgnored = true;
					thisItem.ScanResult.setIsIgnored(isIgnored);

					// if the NetworkItem doesn't agree with networkItem then we need to update.
					if (thisItem.NetworkItem != null)
					{
						if (thisItem.NetworkItem.IsIgnored != networkItem.IsIgnored)
							addToUpdateIgnored(thisItem.ScanResult.getBSSID(), thisItem.ScanResult.getSSID(), getBooleanCantBeUnknown(isIgnored));
					}
					else
						addToUpdateIgnored(thisItem.ScanResult.getBSSID(), thisItem.ScanResult.getSSID(), getBooleanCantBeUnknown(isIgnored));
				}
				else
					thisItem.ScanResult.setIsIgnored(false);

				// Unlike the ignored and portal flags, an Unknown preferred value leaves the scan
				// result's preferred flag untouched instead of setting it false.
				if (networkItem.IsPreferred != BEnum.Unknown)
				{
					boolean isPreferred = false;
					if (networkItem.IsPreferred == BEnum.True)
						isPreferred = true;
					thisItem.ScanResult.setIsPreferred(isPreferred);

					if (thisItem.NetworkItem != null)
					{
						if (thisItem.NetworkItem.IsPreferred != networkItem.IsPreferred)
							addToUpdatePreferred(thisItem.ScanResult.getBSSID(), thisItem.ScanResult.getSSID(), getBooleanCantBeUnknown(isPreferred));
					}
					else
						addToUpdatePreferred(thisItem.ScanResult.getBSSID(), thisItem.ScanResult.getSSID(), getBooleanCantBeUnknown(isPreferred));
				}

				// Same pattern for portal permission, which maps to setIsCaptivePortalEnabled;
				// Unknown disables it without recording a change.
				if (networkItem.IsPortalAllowed != BEnum.Unknown)
				{
					boolean isCaptivePortalEnabled = false;
					if (networkItem.IsPortalAllowed == BEnum.True)
						isCaptivePortalEnabled = true;
					thisItem.ScanResult.setIsCaptivePortalEnabled(isCaptivePortalEnabled);

					if (thisItem.NetworkItem != null)
					{
						if (thisItem.NetworkItem.IsPortalAllowed != networkItem.IsPortalAllowed)
							addIsPortalAllowed(thisItem.ScanResult.getBSSID(), thisItem.ScanResult.getSSID(), getBooleanCantBeUnknown(isCaptivePortalEnabled));
					}
					else
						addIsPortalAllowed(thisItem.ScanResult.getBSSID(), thisItem.ScanResult.getSSID(), getBooleanCantBeUnknown(isCaptivePortalEnabled));
				}
				else
				{
					thisItem.ScanResult.setIsCaptivePortalEnabled(false);
				}

			}
		}
	}

	/**
	 * Sets IsPreferred on the pending entry for this BSSID and SSID, creating the entry with the
	 * other two flags Unknown if it is absent. An existing entry keeps any ignored or portal value
	 * an earlier call set, so several changes to one network merge into a single NetworkItem.
	 */
	private void addToUpdatePreferred(String bssid, String ssid, BEnum isPreferred) throws Exception
	{
		// The Unknown check runs first; a null value passes it and is then rejected by the second
		// check. Callers in this class pass values from getBooleanCantBeUnknown, which yields only
		// True or False.
		if (isPreferred == BEnum.Unknown)
			throw new Exception("Don't pass in an unknown value");
		if (isPreferred == null)
			throw new Exception("Don't pass in null value");

		if (_updateList == null)
		{
			_updateList = new HashMap<String, NetworkItem>();
			NetworkItem n = new NetworkItem();
			n.BSSID = bssid;
			n.SSID = ssid;
			n.IsPortalAllowed = BEnum.Unknown;
			n.IsIgnored = BEnum.Unknown;
			n.IsPreferred = isPreferred;
			_updateList.put(n.getKey(), n);
		}
		else
		{
			// A probe item with just BSSID and SSID set supplies the key for the lookup, and it is
			// itself stored only when no entry exists yet.
			NetworkItem n = new NetworkItem();
			n.BSSID = bssid;
			n.SSID = ssid;
			NetworkItem thisNetworkInMap = _updateList.get(n.getKey());
			if (thisNetworkInMap != null)
			{
				thisNetworkInMap.IsPreferred = isPreferred;
			}
			else
			{
				n.IsPreferred = isPreferred;
				n.IsIgnored = BEnum.Unknown;
				n.IsPortalAllowed = BEnum.Unknown;
				_updateList.put(n.getKey(), n);
			}
		}

	}

	/**
	 * Same merge as addToUpdatePreferred, applied to IsPortalAllowed.
	 */
	private void addIsPortalAllowed(String bssid, String ssid, BEnum isPortalAllowed) throws Exception
	{
		if (isPortalAllowed == BEnum.Unknown)
			throw new Exception("Don't pass in an unknown value");
		if (isPortalAllowed == null)
			throw new Exception("Don't pass in null value");

		if (_updateList == null)
		{
			_updateList = new HashMap<String, NetworkItem>();
			NetworkItem n = new NetworkItem();
			n.BSSID = bssid;
			n.SSID = ssid;
			n.IsPortalAllowed = isPortalAllowed;
			n.IsIgnored = BEnum.Unknown;
			n.IsPreferred = BEnum.Unknown;
			_updateList.put(n.getKey(), n);
		}
		else
		{
			NetworkItem n = new NetworkItem();
			n.BSSID = bssid;
			n.SSID = ssid;
			NetworkItem thisNetworkInMap = _updateList.get(n.getKey());
			if (thisNetworkInMap != null)
			{
				thisNetworkInMap.IsPortalAllowed = isPortalAllowed;
			}
			else
			{
				n.IsPortalAllowed = isPortalAllowed;
				n.IsIgnored = BEnum.Unknown;
				n.IsPreferred = BEnum.Unknown;
				_updateList.put(n.getKey(), n);
			}
		}

	}

	/**
	 * Same merge, applied to IsIgnored. For example, a network first given IsPreferred True and
	 * then IsIgnored False ends up as one entry with both set and IsPortalAllowed Unknown.
	 */
	private void addToUpdateIgnored(String bssid, String ssid, BEnum isIgnored) throws Exception
	{
		if (isIgnored == BEnum.Unknown)
			throw new Exception("Don't pass in an unknown value");
		if (isIgnored == null)
			throw new Exception("Don't pass in null value");

		if (_updateList == null)
		{
			_updateList = new HashMap<String, NetworkItem>();
			NetworkItem n = new NetworkItem();
			n.BSSID = bssid;
			n.SSID = ssid;
			n.IsIgnored = isIgnored;
			n.IsPortalAllowed = BEnum.Unknown;
			n.IsPreferred = BEnum.Unknown;
			_updateList.put(n.getKey(), n);
		}
		else
		{
			NetworkItem n = new NetworkItem();
			n.BSSID = bssid;
			n.SSID = ssid;
			NetworkItem thisNetworkInMap = _updateList.get(n.getKey());
			if (thisNetworkInMap != null)
			{
				thisNetworkInMap.IsIgnored = isIgnored;
			}
			else
			{
				n.IsIgnored = isIgnored;
				n.IsPortalAllowed = BEnum.Unknown;
				n.IsPreferred = BEnum.Unknown;
				_updateList.put(n.getKey(), n);
			}
		}

	}

	/**
	 * Maps true to BEnum.True and false to BEnum.False, so the add methods never receive Unknown
	 * or null from it.
	 */
	private BEnum getBooleanCantBeUnknown(boolean bool) throws Exception
	{
		if (bool)
		{
			return BEnum.True;
		}
		return BEnum.False;
	}
}
