/*
 * Mutable holder for one location fix plus _locationId, with getters and setters only and no
 * validation. Fields stay 0 or null until set.
 */
package com.telritec.autoconnect.location;

public class LocationDetail
{
    private long _locationId;

    private String _provider;

    private double _latitude;

    private double _longitude;

    private float _accuracy;

    private double _altitude;

    private float _speed;

    private float _bearing;

    private long _time;

    public long getLocationId()
    {
        return _locationId;
    }

    public String getProvider()
    {
        return _provider;
    }

    public double getLatitude()
    {
        return _latitude;
    }

    public double getLongitude()
    {
        return _longitude;
    }

    public float getAccuracy()
    {
        return _accuracy;
    }

    public double getAltitude() {
        return _altitude;
    }

    public float getSpeed() {
        return _speed;
    }

    public float getBearing() {
        return _bearing;
    }

    public long getTime()
    {
        return _time;
    }

    /**
     * Takes a boxed Long and unboxes it, so passing null throws NullPointerException.
     */
    public void setLocationId(Long locationId)
    {
        this._locationId = locationId;
    }

    public void setProvider(String provider)
    {
        this._provider = provider;
    }

    public void setLatitude(double latitude)
    {
        this._latitude = latitude;
    }

    public void setLongitude(double longitude)
    {
        this._longitude = longitude;
    }

    public void setAccuracy(float accuracy)
    {
        this._accuracy = accuracy;
    }

    public void setAltitude(double altitude)
    {
        this._altitude = altitude;
    }

    public void setSpeed(float speed)
    {
        this._speed = speed;
    }

    public void setBearing(float bearing)
    {
        this._bearing = bearing;
    }

    public void setTime(long time)
    {
        this._time = time;
    }
}
