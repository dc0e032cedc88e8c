package com.telritec.autoconnect.location;

/**
 * Different classes of activities to define methods for
 */
public enum Activities {
    /**
     * Managers without activity recognition report NONE rather than UNKNOWN.
     */
    UNKNOWN,
    IN_VEHICLE,
    ON_BICYCLE,
    ON_FOOT,
    STILL,
    TILTING,
    NONE // none is where we know that an activity recognition mechanism doesn't exist, vs. unknown which may mean one exists but is not working or hasn't started yet
}
