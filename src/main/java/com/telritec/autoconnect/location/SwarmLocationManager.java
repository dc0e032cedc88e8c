/*
 * Process-wide singleton that picks one location backend at startup and forwards its interface
 * methods to it. Init builds the shared connection context, asks Google Play services whether they
 * are available, and stores either the fused manager or the backup manager in a static field. The
 * remaining methods delegate to that field, so Init must run first; only connectionFailed and
 * getMostProbableActivity tolerate it not having run.
 */
package com.telritec.autoconnect.location;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.autoconnect.util.ConnectivityResource;
import com.google.android.gms.common.GoogleApiAvailability;

public enum SwarmLocationManager implements ISwarmLocationManager {
    Instance;

    // TODO don't export these from swarmlocationmanager as implementations may differ (place into moving strategy)
    public final static String FUSED_LOCATION_CHANGED_ACTION = SwarmLocationManager.class.getName() + ".FUSED_LOCATION_CHANGED_ACTION";
    public final static String FUSED_LOCATION_CHANGED_EXTRA = SwarmLocationManager.class.getName() + ".FUSED_LOCATION_CHANGED_EXTRA";
    public final static String GOOGLE_API_CLIENT_CONNECTION_FAILED = "com.forageworks.swarm.location.SwarmLocationManager.FusedLocationManager.GOOGLE_API_CLIENT_CONNECTION_FAILED";
    public final static String GOOGLE_API_CLIENT_CONNECTION_SUSPENDED = "com.forageworks.swarm.location.SwarmLocationManager.FusedLocationManager.GOOGLE_API_CLIENT_CONNECTION_SUSPENDED";

    public final static String _tag = SwarmLocationManager.class.getSimpleName();

    /**
     * Chosen backend: null until Init runs, and static, so one choice serves the whole process.
     */
    private static ISwarmLocationManager _locationManagerInstance;
    /**
     * Built in Init and used here only to log which backend was chosen.
     */
    private static IConnectionContext _connectionContext;

    @Override
    public LocationDetail getLastLocation() throws LocationException {
        // Throws NullPointerException if Init has not run, as do onDestroy, onCreate and both
        // resolving-error methods.
        return _locationManagerInstance.getLastLocation();
    }

    public static void Init(Context applicationContext) {
        _connectionContext = new ConnectivityResource(applicationContext);
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int status = googleAPI.isGooglePlayServicesAvailable(applicationContext);
        // Any status other than SUCCESS falls through to the backup manager.
        if (status == com.google.android.gms.common.ConnectionResult.SUCCESS) {
            _connectionContext.getMessageLogger().log(Log.INFO, _tag, "Initialized Google Play FusedLocationManager");
            // Each backend's Init runs before its Instance is stored in the shared field.
            FusedLocationManager.Init(applicationContext);
            _locationManagerInstance = FusedLocationManager.Instance;
        } else {
            _connectionContext.getMessageLogger().log(Log.INFO, _tag, "Google Play Services not available, starting back up location manager");
            BackUpLocationManager.Init(applicationContext);
            _locationManagerInstance = BackUpLocationManager.Instance;
        }
    }

    @Override
    public void onDestroy() {
        _locationManagerInstance.onDestroy();
    }

    @Override
    public void onCreate() {
        _locationManagerInstance.onCreate();
    }

    @Override
    public boolean getResolvingError() {
        return _locationManagerInstance.getResolvingError();
    }

    @Override
    public void setResolvingError(boolean resolvingError) {
        _locationManagerInstance.setResolvingError(resolvingError);
    }

    @Override
    public void connectionFailed(Activity activity) {
        if (_locationManagerInstance != null){
            _locationManagerInstance.connectionFailed(activity);
        }
    }

    @Override
    public Activities getMostProbableActivity() {
        // Before Init, reports NONE rather than failing.
        if (_locationManagerInstance == null) {
            return Activities.NONE;
        } else {
            return _locationManagerInstance.getMostProbableActivity();
        }
    }

    /**
     * Probably a better way to do this with an overload in the enum
     */
    public static String getActivityDescription(Activities activity){
        // Maps each listed constant to its own name. Any constant not listed falls through to
        // "default", and a null argument throws NullPointerException at the switch.
        switch (activity){
            case STILL:
                return "STILL";
            case TILTING:
                return "TILTING";
            case ON_BICYCLE:
                return "ON_BICYCLE";
            case UNKNOWN:
                return "UNKNOWN";
            case NONE:
                return "NONE";
            case IN_VEHICLE:
                return "IN_VEHICLE";
            case ON_FOOT:
                return "ON_FOOT";
        }
        return "default";
    }
}
