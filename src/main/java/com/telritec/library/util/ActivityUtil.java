/*
 * Maps activity-recognition type codes from Play Services to lowercase string names, taking either
 * a raw int or a DetectedActivity's type.
 */
package com.telritec.library.util;

import com.google.android.gms.location.DetectedActivity;

public class ActivityUtil {
    public static String getNameFromType(int detectedActivityType) {
        switch(detectedActivityType) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.UNKNOWN:
                return "unknown";
            case DetectedActivity.TILTING:
                return "tilting";
        }
        // Any type code without a case above falls through to the same "unknown" name that
        // DetectedActivity.UNKNOWN gets.
        return "unknown";
    }

    public static String getNameFromType(DetectedActivity activity) {
        return getNameFromType(activity.getType());
    }
}
