/*
 * Process-wide holder of one shared Location, read and replaced under the instance lock from any
 * thread; it starts as null.
 */
package com.telritec.autoconnect.location;

import android.location.Location;

public class LocationStore
{
    private final static LocationStore _instance = new LocationStore();

    private Location _location = null;

    public static LocationStore getInstance()
    {
        return _instance;
    }

    public synchronized Location getLocation()
    {
        return _location;
    }

    public synchronized void setLocation(Location value)
    {
        this._location = value;
    }
}
