/*
 * Builds a lookup key in two steps, so build must run before getKey returns the key.
 */
package com.telritec.autoconnect.database;

public interface IKeyBuilder {

    void build();
    String getKey();
    
}
