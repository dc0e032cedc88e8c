/*
 * Receives a Location with one of three verdicts: accepted, rejected or ignored.
 */
package com.telritec.autoconnect.location;

import android.location.Location;

public interface MovementAlgorithmListener {
        void onLocationAccepted(Location location);
        void onLocationRejected(Location location);
        void onLocationIgnored(Location location);
}
