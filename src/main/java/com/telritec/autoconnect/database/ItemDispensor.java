/*
 * Wraps a map of network items keyed by string, so callers can look up an item by passing a key
 * builder.
 */
package com.telritec.autoconnect.database;

import java.util.HashMap;

public class ItemDispensor implements IItemDispensor<NetworkItem>
{
    private HashMap<String, NetworkItem> _items;
    
    public ItemDispensor(HashMap<String, NetworkItem> hashMapOfNetworkItems)
    {
        // Keeps the caller's map by reference, so any later change to that map also shows up here.
        _items = hashMapOfNetworkItems;
    }
    
    /**
     * Runs build before getKey so the key is set, and returns null when no entry has that key.
     */
    @Override
    public NetworkItem retrieve(IKeyBuilder keyBuilder)
    {
        keyBuilder.build();
        return _items.get(keyBuilder.getKey());
    }

    @Override
    public int size()
    {
        return _items.size();
    }

}
