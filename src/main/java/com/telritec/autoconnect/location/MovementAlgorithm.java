/*
 * Base for algorithms that judge each Location passed to testLocation and report it to every
 * registered listener as accepted, ignored or rejected. Static helpers compute straight-line
 * distance between latitude/longitude pairs.
 */
package com.telritec.autoconnect.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public abstract class MovementAlgorithm
{
    public abstract void testLocation(Location location) throws Exception;

    /**
     * A plain unsynchronized list: a listener registered twice is notified twice, and remove drops
     * only the first match.
     */
    List<MovementAlgorithmListener> _listeners = new ArrayList<>();

    public void registerListener(MovementAlgorithmListener listener)
    {
        _listeners.add(listener);
    }

    public void unregisterListener(MovementAlgorithmListener listener)
    {
        _listeners.remove(listener);
    }

    public void unregisterListeners()
    {
        _listeners.clear();
    }

    /**
     * Listeners run in registration order on the caller's thread; registering or unregistering
     * during the loop throws ConcurrentModificationException.
     */
    protected void onAccepted(Location location)
    {
        for (MovementAlgorithmListener listener : _listeners)
        {
            listener.onLocationAccepted(location);
        }
    }

    protected void onIgnored(Location location)
    {
        for (MovementAlgorithmListener listener : _listeners)
        {
            listener.onLocationIgnored(location);
        }
    }

    protected void onRejected(Location location) {

        for (MovementAlgorithmListener listener : _listeners)
        {
            listener.onLocationRejected(location);
        }
    }

    // Straight-line distance between two latitude/longitude points converted to cartesian coordinates
    public static double getDistance(double[] loc1, double[] loc2)
    {
        // Each array is [latitude, longitude] in degrees with at least two elements. The result
        // is in metres of the 6367449 m radius.
        double[] p1 = getPointFromLocation(loc1);
        double[] p2 = getPointFromLocation(loc2);

        double xdistance;

        // These branches give the absolute difference; z below stays signed, since squaring
        // removes the sign.
        if (p1[0] < p2[0])
        {
            xdistance = p2[0] - p1[0];
        }
        else
        {
            xdistance = p1[0] - p2[0];
        }

        double ydistance;

        if (p1[1] < p2[1])
        {
            ydistance = p2[1] - p1[1];
        }
        else
        {
            ydistance = p1[1] - p2[1];
        }

        double zdistance = p1[2] - p2[2];

        // This is the chord through the sphere, shorter than the surface path: [0, 0] to [0, 90]
        // gives about 9,004,900 m, against about 10,001,960 m along the equator.
        double distance = Math.sqrt(xdistance * xdistance + ydistance * ydistance + zdistance * zdistance);

        return distance;
    }

    /**
     * For example, [0, 0] maps to (6367449, 0, 0), and [90, lon] maps to (about 0, about 0,
     * 6367449) for any lon.
     */
    public static double[] getPointFromLocation(double[] location)
    {
        double radius = 6367449.0d;

        // Index 0 is latitude and index 1 is longitude, both in degrees; extra elements are
        // ignored.
        double latRads = Math.toRadians(location[0]);

        double lonRads = Math.toRadians(location[1]);

        double x = Math.cos(latRads) * radius * Math.cos(lonRads);
        double y = Math.cos(latRads) * radius * Math.sin(lonRads);
        double z = radius * Math.sin(latRads);

        return new double[]{x, y, z};
    }
}
