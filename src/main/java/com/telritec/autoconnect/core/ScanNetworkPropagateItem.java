package com.telritec.autoconnect.core;

import com.telritec.autoconnect.database.NetworkItem;
import com.telritec.library.entity.BEnum;

/**
 * Helper class to fetch for update.
 * This particular class is a management device of sorts, designed to aggregate values and filter
 * irrelevant data from consideration.
 */
public class ScanNetworkPropagateItem
{
    // This field can be null if a scan result has been added to the map, but a network list item
    // has not been added yet.
    public NetworkItem NetworkItem;
    /**
     * PropagateStructure reads its frequency without a null check, so it must be set on every
     * item.
     */
    public AccessPoint ScanResult;
    /**
     * Unknown means this item has no opinion on captive portal.
     */
    public BEnum IsCaptivePortal;
}
