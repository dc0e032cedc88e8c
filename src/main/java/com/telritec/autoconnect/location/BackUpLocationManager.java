/*
 * Implements the location-manager interface without Google Play Services. Lifecycle calls only log
 * warnings, getLastLocation returns null and getMostProbableActivity returns NONE. Init must be
 * called first, because every logging method uses the static logger it creates.
 */
package com.telritec.autoconnect.location;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.telritec.library.log.MessageLogger;

public enum BackUpLocationManager implements ISwarmLocationManager {

    Instance, SwarmLocationManager;

    private static MessageLogger _messageLogger;

    private static final String _tag = "BackUpLocationManager";

    /**
     * Unlike the static logger, this flag is held per enum constant; it is simply stored and
     * returned.
     */
    private boolean resolvingError;

    public static void Init(Context context) {

        _messageLogger = new MessageLogger(context, true);

        _messageLogger.log(Log.INFO, _tag, "Initializing BackUpLocationManager with no Google Play Services");
    }

    @Override
    public void connectionFailed(Activity activity) {

    }

    @Override
    public void setResolvingError(boolean resolvingError) {
        this.resolvingError = resolvingError;
    }

    @Override
    public boolean getResolvingError() {
        return resolvingError;
    }

    @Override
    public LocationDetail getLastLocation()  {

        _messageLogger.log(Log.WARN, _tag, "No location detail");

        return null;
    }

    @Override
    public void onDestroy() {

        _messageLogger.log(Log.WARN, _tag, "Disconnect isn't possible here");
    }

    @Override
    public void onCreate() {

        _messageLogger.log(Log.WARN, _tag, "Connect isn't possible here");
    }

    @Override
    public Activities getMostProbableActivity() {

        _messageLogger.log(Log.WARN, _tag, "No Google Play Services, no activity");

        // NONE rather than UNKNOWN tells callers that no activity recognition exists here at all.
        return Activities.NONE;
    }
}
