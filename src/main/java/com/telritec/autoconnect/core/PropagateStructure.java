package com.telritec.autoconnect.core;

import android.content.Context;

import com.telritec.autoconnect.database.NetworkItem;
import com.telritec.library.entity.BEnum;
import com.telritec.library.log.MessageLogger;
import com.telritec.library.util.DatesUtil;
import com.telritec.library.wifi.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the scan items that share one SSID and folds their IsPreferred, IsPortalAllowed and
 * IsIgnored values into one aggregate NetworkItem, plus a captive-portal flag and a 5 GHz flag.
 * Call add for every item first, then buildAggregateItem. Until then every getAggregate method
 * returns null.
 */
public class PropagateStructure
{
    private NetworkItem _aggregateItem;
    private List<ScanNetworkPropagateItem> _allItems;
    private BEnum _isCaptivePortal;
    private BEnum _has5G;
    private MessageLogger _logger;
    private static final String _tag = "PropagateStructure";
    private String _ssid;

    private NetworkItem _lastIsPreferredSaved;
    private NetworkItem _lastIsPortalAllowedSaved;
    private NetworkItem _lastIsIgnoredSaved;

    public PropagateStructure(Context context, String ssid)
    {
        _logger = new MessageLogger(context, true);
        _allItems = new ArrayList<ScanNetworkPropagateItem>();
        _ssid = ssid;
    }

    /**
     * Items without a NetworkItem are still kept, so they count toward the 5 GHz and
     * captive-portal results. They never become a last saved value.
     */
    public void add(ScanNetworkPropagateItem item)
    {
        if (item.NetworkItem != null)
        {
            doLastIsPortalAllowedSaved(item);
            doLastIsIgnoredSaved(item);
            doLastIsPreferredNetworkSaved(item);
        }
        _allItems.add(item);
    }

    /**
     * If the user has ever archived the fact that this network should always be marked as ignored,
     * then stored that in the last saved value.  This will be used for determining the aggregate
     * value of the group.
     */
    private void doLastIsIgnoredSaved(ScanNetworkPropagateItem item)
    {
        // The first network item seen becomes the initial last saved value
        if (_lastIsIgnoredSaved == null)
        {
            // The first item is taken whatever its value, so the saved value can remain Unknown if
            // no later known item replaces it.
            _lastIsIgnoredSaved = item.NetworkItem;
        }
        else
        {
            // Don't wipe out a good value with an unknown value
            if (item.NetworkItem.IsIgnored == BEnum.Unknown)
            {
                return;
            }
            try
            {
                // The candidate replaces the saved item only when DatesUtil.Compare(saved,
                // candidate) is positive. A tie keeps the item that was added first.
                if (DatesUtil.Compare(_lastIsIgnoredSaved.DateTime, item.NetworkItem.DateTime) > 0)
                {
                    _lastIsIgnoredSaved = item.NetworkItem;
                }
            }
            catch (Exception ex)
            {
                // If the dates can't be compared, the failure is logged and the current saved item
                // is kept.
                _logger.log(android.util.Log.ERROR, _tag, "Couldn't compare dates");
                _logger.log(android.util.Log.ERROR, _tag, ex);
            }
        }
    }

    /**
     * If the user has ever archived the fact that this network should always be marked as preferred,
     * then stored that in the last saved value.  This will be used for determining the aggregate
     * value of the group.
     */
    private void doLastIsPreferredNetworkSaved(ScanNetworkPropagateItem item)
    {
        // The first network item seen becomes the initial last saved value
        if (_lastIsPreferredSaved == null)
        {
            _lastIsPreferredSaved = item.NetworkItem;
        }
        else
        {
            // Don't wipe out a good value with an unknown value
            if (item.NetworkItem.IsPreferred == BEnum.Unknown)
            {
                return;
            }
            try
            {
                // Same date rule and failure handling as for IsIgnored.
                if (DatesUtil.Compare(_lastIsPreferredSaved.DateTime, item.NetworkItem.DateTime) > 0)
                {
                    _lastIsPreferredSaved = item.NetworkItem;
                }
            }
            catch (Exception ex)
            {
                _logger.log(android.util.Log.ERROR, _tag, "Couldn't compare dates");
                _logger.log(android.util.Log.ERROR, _tag, ex);
            }
        }

    }

    /**
     * If the user has ever archived the fact that this network should always be marked as allowed,
     * then stored that in the last saved value.  This will be used for determining the aggregate
     * value of the group.
     */
    private void doLastIsPortalAllowedSaved(ScanNetworkPropagateItem item)
    {
        // The first network item seen becomes the initial last saved value
        if (_lastIsPortalAllowedSaved == null)
        {
            _lastIsPortalAllowedSaved = item.NetworkItem;
        }
        else
        {
            // Don't wipe out a good value with an unknown value
            if (item.NetworkItem.IsPortalAllowed == BEnum.Unknown)
            {
                return;
            }
            try
            {
                if (DatesUtil.Compare(_lastIsPortalAllowedSaved.DateTime, item.NetworkItem.DateTime) > 0)
                {
                    _lastIsPortalAllowedSaved = item.NetworkItem;
                }
            }
            catch (Exception ex)
            {
                _logger.log(android.util.Log.ERROR, _tag, "Couldn't compare dates");
                _logger.log(android.util.Log.ERROR, _tag, ex);
            }
        }
    }

    /**
     * Returns the internal list itself, so changes made through it show up in the next
     * buildAggregateItem.
     */
    public List<ScanNetworkPropagateItem> getAllItems()
    {
        return _allItems;
    }
    
    /**
     * Rebuilds from scratch on every call, because the aggregate and both flags are reset to
     * Unknown first. With no items, the three attributes and the captive-portal flag come out
     * Unknown and has-5G comes out False.
     */
    public void buildAggregateItem()
    {
        if (_lastIsPreferredSaved != null)
        {
            _logger.log(android.util.Log.DEBUG, _tag, "Last saved value for is preferred on this network " + _lastIsPreferredSaved.IsPreferred);
        }
        if (_lastIsPortalAllowedSaved != null)
        {
            _logger.log(android.util.Log.DEBUG, _tag, "Last saved value for is portal allowed on this network " + _lastIsPortalAllowedSaved.IsPortalAllowed);
        }
        if (_lastIsIgnoredSaved != null)
        {
            _logger.log(android.util.Log.DEBUG, _tag, "Last saved value for is ignored on this network " + _lastIsIgnoredSaved.IsIgnored);
        }

        // A new object, not one of the added NetworkItems, so changing the aggregate leaves the
        // scanned records untouched.
        _aggregateItem = new NetworkItem();

        _aggregateItem.IsIgnored = BEnum.Unknown;
        _aggregateItem.IsPortalAllowed = BEnum.Unknown;
        _aggregateItem.IsPreferred = BEnum.Unknown;
        
        _isCaptivePortal = BEnum.Unknown;
        _has5G = BEnum.Unknown;
        _logger.log(android.util.Log.DEBUG, _tag, String.format("%s has  %d item(s)" 
                , _ssid, _allItems.size()));
        
            // Items are read in the order they were added. The last saved values were already
            // fixed in add, so they do not depend on this loop.
            for (ScanNetworkPropagateItem item : _allItems)
            {

                if (item.NetworkItem != null)
                {
                    // Is Preferred - Start
                    switch (_aggregateItem.IsPreferred)
                    {
                        // On a conflict the aggregate takes the last saved value. A later
                        // differing item resolves to that same value again, so the saved value
                        // wins for the rest of the group. If the saved value is Unknown, the next
                        // item's value is taken instead.
                        case False:
                        // If previous item was false, and this one is true, then we have a conflict - resolve
                        // the aggregate value.
                            if (item.NetworkItem.IsPreferred == BEnum.True)
                            {
                                resolveIsPreferred(item);
                            }
                            break;
                        case True:
                        // If previous item was true, and this one is false, then we have a conflict - resolve
                        // the aggregate value.
                            if (item.NetworkItem.IsPreferred == BEnum.False)
                            {
                                resolveIsPreferred(item);
                            }
                            
                            break;
                        // An item whose own value is Unknown leaves the aggregate Unknown, so the
                        // next known value is taken.
                        case Unknown:
                        // This is the first time - take the value and collapse subsequent results.
                            _aggregateItem.IsPreferred = item.NetworkItem.IsPreferred;
                            break;
                        // Any BEnum constant other than True, False and Unknown is rejected.
                        default:
                            throw new IllegalArgumentException();
                    }
                    // Is Preferred - End

                    // Is Portal Allowed - Start
                    switch (_aggregateItem.IsPortalAllowed)
                    {
                        case False:
                        // If previous item was false, and this one is true, then we have a conflict - resolve
                        // the aggregate value.
                            if (item.NetworkItem.IsPortalAllowed == BEnum.True)
                            {
                                resolveIsPortalAllowed(item);
                            }
                            break;
                        case True:
                        // If previous item was true, and this one is false, then we have a conflict - resolve
                        // the aggregate value.
                            if (item.NetworkItem.IsPortalAllowed == BEnum.False)
                            {
                                resolveIsPortalAllowed(item);
                            }
                            break;
                        case Unknown:
                        // This is the first time - take the value and collapse subsequent results.
                            _aggregateItem.IsPortalAllowed = item.NetworkItem.IsPortalAllowed;
                            break;
                        default:
                            throw new IllegalArgumentException();
                    }
                    // Is Portal Allowed - End

                    // Is Ignored - Start
                    switch (_aggregateItem.IsIgnored)
                    {
                        case False:
                        // If previous item was false, and this one is true, then we have a conflict - resolve
                        // the aggregate value.
                            if (item.NetworkItem.IsIgnored == BEnum.True)
                            {
                                resolveIsIgnored(item);
                            }
                            break;
                        case True:
                        // If previous item was true, and this one is false, then we have a conflict - resolve
                        // the aggregate value.
                            if (item.NetworkItem.IsIgnored == BEnum.False)
                            {
                                resolveIsIgnored(item);
                            }
                            break;
                        case Unknown:
                        // This is the first time - take the value and collapse subsequent results.
                            _aggregateItem.IsIgnored = item.NetworkItem.IsIgnored;
                            break;
                        default:
                            throw new IllegalArgumentException();
                    }
                    // Is Ignored - End
                }
            		// capture frequency data
            		if (_has5G == BEnum.Unknown)
            		{
            			// ScanResult must be set on every item, including those without a
            			// NetworkItem. Frequency is in MHz: 2437 leaves the flag Unknown and 5180
            			// sets it True. Once it is True, no later item is checked.
            			if (item.ScanResult.getFrequency() >= Util.FIVE_G)
            			{
    	        			_has5G = BEnum.True;
            			}
            		}
    
            		// The attribute switches run before this call for each item, so the
            		// captive-portal check sees IsPortalAllowed as aggregated up to and including
            		// this item.
            		resolveIsCaptivePortal(item);
            }

        // After the loop the flag is never Unknown: a group with no 5 GHz item gets False.
        if (_has5G == BEnum.Unknown)
        {
        	_has5G = BEnum.False;
        }
        
        _logger.log(android.util.Log.DEBUG, _tag, String.format("%s has  %d item(s) captive portal is %s and has uniform frequency is %s" 
                , _ssid, _allItems.size(), _isCaptivePortal, _has5G));
    }

    /**
     * True is sticky. Unknown takes the first known item value, False can only move to True, and
     * True never moves back.
     */
    private void resolveIsCaptivePortal(ScanNetworkPropagateItem item)
    {
        if (_isCaptivePortal == BEnum.Unknown)
        {
            if (item.IsCaptivePortal != BEnum.Unknown)
                _isCaptivePortal = item.IsCaptivePortal;
        }
        else if(_isCaptivePortal == BEnum.False && item.IsCaptivePortal == BEnum.True)
        {
            _isCaptivePortal = item.IsCaptivePortal;
        }

        // A portal-allowed aggregate forces the flag True, even when no item reported a captive
        // portal.
        if (_isCaptivePortal == BEnum.Unknown || _isCaptivePortal == BEnum.False)
        {
            if (_aggregateItem.IsPortalAllowed == BEnum.True)
            {
                _isCaptivePortal = BEnum.True;
            }
        }
    }
    
    /**
     * The last saved value overrides the aggregate. It is non-null in practice, because a conflict
     * needs at least one added item with a NetworkItem. If it were null, the aggregate would keep
     * its current value.
     */
    private void resolveIsPreferred(ScanNetworkPropagateItem item)
    {
        _logger.log(android.util.Log.WARN, _tag, String.format("Conflict with Network %s (%s) IsPreferred"
                , item.NetworkItem.SSID, item.NetworkItem.BSSID));

        _logger.log(android.util.Log.WARN, _tag, String.format("%s Does not match aggregate value %s"
                , item.NetworkItem.IsPreferred, _aggregateItem.IsPreferred));

        if (_lastIsPreferredSaved != null)
        {
            _aggregateItem.IsPreferred = _lastIsPreferredSaved.IsPreferred;
            _logger.log(android.util.Log.WARN, _tag
                    , "Using the last saved value for is preferred on this network " + _lastIsPreferredSaved.IsPreferred);
        }

    }

    private void resolveIsPortalAllowed(ScanNetworkPropagateItem item)
    {
        _logger.log(android.util.Log.WARN, _tag, String.format("Conflict with Network %s (%s) IsPortalAllowed"
                , item.NetworkItem.SSID, item.NetworkItem.BSSID));

        _logger.log(android.util.Log.WARN, _tag, String.format("%s Does not match aggregate value %s"
                , item.NetworkItem.IsPortalAllowed, _aggregateItem.IsPortalAllowed));

        if (_lastIsPortalAllowedSaved != null)
        {
            _aggregateItem.IsPortalAllowed = _lastIsPortalAllowedSaved.IsPortalAllowed;
            _logger.log(android.util.Log.WARN, _tag
                    , "Using the last saved value for is portal allowed on this network " + _lastIsPortalAllowedSaved.IsPortalAllowed);
        }
    }

    private void resolveIsIgnored(ScanNetworkPropagateItem item)
    {
        _logger.log(android.util.Log.WARN, _tag, String.format("Conflict with Network %s (%s) IsIgnored"
                , item.NetworkItem.SSID, item.NetworkItem.BSSID));

        _logger.log(android.util.Log.WARN, _tag, String.format("%s Does not match aggregate value %s"
                , item.NetworkItem.IsIgnored, _aggregateItem.IsIgnored));

        if (_lastIsIgnoredSaved != null)
        {
            _aggregateItem.IsIgnored = _lastIsIgnoredSaved.IsIgnored;
            _logger.log(android.util.Log.WARN, _tag
                    , "Using the last saved value for is ignored on this network " + _lastIsIgnoredSaved.IsIgnored);
        }
    }
    public BEnum getAggregateIsCaptivePortal()
    {
        return _isCaptivePortal;
    }

    public BEnum getAggregateHas5G()
    {
        return _has5G;
    }
    
    public NetworkItem getAggregateItem()
    {
        return _aggregateItem;
    }
}
