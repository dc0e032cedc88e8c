/*
 * Looks up items by the key an IKeyBuilder produces and reports how many items it holds.
 */
package com.telritec.autoconnect.database;

public interface IItemDispensor<T>
{
    T retrieve(IKeyBuilder keyBuilder);
    
    int size();
}
