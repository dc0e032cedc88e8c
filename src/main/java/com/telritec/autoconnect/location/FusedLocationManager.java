/*
 * Singleton that connects a Google Play services client for fused location and activity
 * recognition, rebroadcasts each location fix, and adapts how often activity updates are
 * requested. Init must run first, because the static context and logger feed every other member.
 * onCreate starts the connection and listens for aggression-change broadcasts. onConnected then
 * builds the location request, requests location and activity updates and broadcasts the last
 * known fix. setActivity tracks how long the detected activity stays the same and lengthens the
 * activity interval over time; a change resets that growth, and an aggression broadcast recomputes
 * the interval. Connection failure or suspension removes the updates and broadcasts the event, and
 * connectionFailed later drives error resolution from an Activity.
 */
package com.telritec.autoconnect.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.telritec.autoconnect.database.LocationDetailTable;
import com.telritec.autoconnect.util.PreferenceHandler;
import com.telritec.library.log.MessageLogger;
import com.telritec.library.util.ActivityUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Date;

enum FusedLocationManager implements GoogleApiClient.ConnectionCallbacks
        , GoogleApiClient.OnConnectionFailedListener
        , ISwarmLocationManager
        , LocationListener
{

    /**
     * The single enum constant is passed to the client builder as connection callbacks and to the
     * fused API as location listener, so every callback lands on this one object.
     */
    Instance;

    private static final String _tag = "FusedLocationManager";

    private static MessageLogger _messageLogger;

    private static Context _context;

    /**
     * Holds the last failure from onConnectionFailed until connectionFailed starts its resolution,
     * and is cleared once a resolution has started.
     */
    private ConnectionResult _result;

    /**
     * Set while a resolution is under way, or when no resolution exists, so connectionFailed does
     * nothing more until setResolvingError(false) clears it.
     */
    private boolean _resolvingError;

    /**
     * Request code handed to startResolutionForResult; the Activity gets it back in its result
     * callback.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    /**
     * Time the detected activity last changed or last caused a recalibration; the first
     * setActivity call seeds it.
     */
    private Date _lastTimeActivityChanged;

    // 20 seconds represents the minimum amount of time between forced refresh of the activity recognition
    private static final int ACTIVITY_CHANGES_IN_LAST_MIN_SEC = 20;

    // 20 minutes represents the maximum amount of time between forced refresh of the activity recognition
    private static final int ACTIVITY_CHANGES_IN_LAST_MAX_SEC = 20 * 60;

    /**
     * Subtracted from the aggression level before the activity interval is computed. It grows by
     * aggression/25 each time the activity stays the same past the recalibrate duration, and is
     * reset to 0 when the activity changes.
     */
    private double _dynamicActivityDecrement;

    /**
     * Kept so the same PendingIntent can be handed to removeActivityUpdates.
     */
    private PendingIntent _activityRecognitionPendingIntent;

    /**
     * Built in onConnected, and getLastLocation also uses it, so it is null until the first
     * connection.
     */
    private LocationRequest _locationRequest;

    /**
     * Latest detected activity, set by setActivity; it is null until the first one arrives, which
     * reads as NONE.
     */
    private DetectedActivity _mostProbableActivity;

    /**
     * Guards the flag below so the aggression receiver is registered at most once and unregistered
     * only while registered, since unregisterReceiver throws for a receiver that is not
     * registered.
     */
    private Object _receiverLock = new Object();
    private boolean _isAggressionRegistered;

    /**
     * Must be called with the application context before any other member, since the logger and
     * context are static and used everywhere else, including when the client is built.
     */
    public static void Init(Context applicationContext)
    {
        _messageLogger = new MessageLogger(applicationContext, true);
        _context = applicationContext;
    }

    private void unregisterActivityListener()
    {
        // Removal goes through the client, so it is skipped while disconnected; the pending intent
        // is null until the first registration.
        if (_activityRecognitionPendingIntent != null && getGoogleApiClient().isConnected())
        {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(getGoogleApiClient(),
                    _activityRecognitionPendingIntent);
        }
    }

    private void registerActivityListener()
    {
        Intent i = new Intent(_context, ActivityRecognitionIntentService.class);

        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
        // re-registering replaces the earlier request instead of adding another.
        _activityRecognitionPendingIntent = PendingIntent.getService(_context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Interval in milliseconds, recomputed from the current aggression and decrement on each
        // registration.
        long intervalForActivityRecognition = getIntervalForActivityRecognition();

        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(getGoogleApiClient(), intervalForActivityRecognition,
                _activityRecognitionPendingIntent);

        _messageLogger.log(Log.INFO, _tag, "Activity interval is " + intervalForActivityRecognition);
    }

    private void unregisterLocationListener()
    {
        if (getGoogleApiClient().isConnected())
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(getGoogleApiClient(), Instance);
        }
    }

    private void registerLocationListener()
    {
        // Create the LocationRequest object
        _locationRequest = LocationRequest.create()
                // Balance power use and accuracy
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                // Set the fastest update interval to 5 seconds
                .setFastestInterval(5 * 1000)
                        // Set the interval to one minute
                .setInterval(60 * 1000);

    }

    private void unregisterBroadcastReceiver()
    {
        synchronized (_receiverLock)
        {
            if (_isAggressionRegistered)
            {
                _context.unregisterReceiver(_receiver);
                _isAggressionRegistered = false;
            }
        }
    }

    private void registerBroadcastReceiver()
    {
        synchronized (_receiverLock)
        {
            if (!_isAggressionRegistered)
            {
                IntentFilter filter = new IntentFilter();

                filter.addAction(PreferenceHandler.AGGRESSION_CHANGED_ACTION);

                _context.registerReceiver(_receiver, filter);

                _isAggressionRegistered = true;
            }
        }
    }

    /**
     * Recomputes the activity interval whenever the aggression broadcast arrives; any exception is
     * caught and logged, so it does not propagate out of onReceive.
     */
    private BroadcastReceiver _receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                _messageLogger.log(Log.DEBUG, _tag,
                        "Event Received, action: " + intent.getAction());

                if (intent.getAction().equals(PreferenceHandler.AGGRESSION_CHANGED_ACTION))
                {
                    recalibrateActivityListener();
                }
            }
            catch (Exception ex)
            {
                _messageLogger.log(Log.ERROR, _tag, "Received intent but failed to process", ex);
            }
        }
    };

    private GoogleApiClient googleApiClient;
    /**
     * Built lazily on first use, with this enum instance for callbacks and both the location and
     * activity recognition APIs; it needs _context from Init.
     */
    private GoogleApiClient getGoogleApiClient() {
        if(googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(_context)
                    .addConnectionCallbacks(Instance)
                    .addOnConnectionFailedListener(Instance)
                    .addApi(LocationServices.API)
                    .addApi(ActivityRecognition.API)
                    .build();
        }
        return googleApiClient;
    }

    @Override
    public LocationDetail getLastLocation() throws LocationException
    {
        LocationDetail result = null;

        try
        {
            // Returns null when the client is disconnected or when no fix is known yet.
            if (getGoogleApiClient().isConnected())
            {
                Location l =
                        LocationServices.FusedLocationApi.getLastLocation(
                                getGoogleApiClient());

                if (l != null)
                {
                    result = LocationDetailTable.Convert(l);
                }
                else
                {
                    // No last location known yet, so ask for location updates
                    LocationServices.FusedLocationApi.requestLocationUpdates(getGoogleApiClient(), _locationRequest, this);
                }

            }
            else
            {
                _messageLogger.log(Log.INFO, _tag, "Google API Client is not connected");
            }
        }
        catch (SecurityException securityException) {
            // Missing location permission surfaces as LocationException so callers can react; any
            // other failure is only logged and yields null.
            throw new LocationException(securityException);
        }
        // Don't want to break the app further, just log it
        catch (Exception ex)
        {
            _messageLogger.log(Log.ERROR, _tag, "Couldn't get location, returned null.", ex);
        }

        return result;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        _messageLogger.log(Log.INFO, _tag, "GoogleApiClient connection has failed");
        // Kept for connectionFailed, which needs an Activity to start resolution.
        _result = result;
        unregisterActivityListener();
        unregisterLocationListener();

        Intent intent = new Intent(SwarmLocationManager.GOOGLE_API_CLIENT_CONNECTION_FAILED);

        _context.sendBroadcast(intent);
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        _messageLogger.log(Log.INFO, _tag, "GoogleApiClient connected");

        // Must come before requestLocationUpdates below, which uses _locationRequest.
        registerLocationListener();

        // Starts activity updates at the interval for the current aggression and decrement.
        recalibrateActivityListener();

        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(getGoogleApiClient(), _locationRequest, this);
        } catch (SecurityException security) {
            _messageLogger.log(Log.ERROR, _tag, "User should have already requested permission", security);
        }

        try {
            Location l =
                    LocationServices.FusedLocationApi.getLastLocation(
                            getGoogleApiClient());

            if (l != null)
            {
                // Uses the same action and extra key as onLocationChanged, so receivers get the
                // last known fix on connection in the same form as later updates.
                Intent locationChanged =
                        new Intent("com.telritec.autoconnect.location.SwarmLocationManager.FUSED_LOCATION_CHANGED_ACTION");

                _messageLogger.log(Log.INFO, _tag, "location changed " + l);

                locationChanged.putExtra("com.telritec.autoconnect.location.SwarmLocationManager.FUSED_LOCATION_CHANGED_EXTRA", l);

                _context.sendBroadcast(locationChanged);
            }
        } catch (SecurityException security) {
            _messageLogger.log(Log.ERROR, _tag, "User should have already requested permission", security);
        }
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        _messageLogger.log(Log.INFO, _tag, "GoogleApiClient connection has been suspend");
        unregisterActivityListener();
        unregisterLocationListener();

        Intent intent = new Intent(SwarmLocationManager.GOOGLE_API_CLIENT_CONNECTION_SUSPENDED);

        _context.sendBroadcast(intent);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        Intent locationChanged =
                new Intent("com.telritec.autoconnect.location.SwarmLocationManager.FUSED_LOCATION_CHANGED_ACTION");

        _messageLogger.log(Log.INFO, _tag, "location changed " + location);

        locationChanged.putExtra("com.telritec.autoconnect.location.SwarmLocationManager.FUSED_LOCATION_CHANGED_EXTRA", location);

        _context.sendBroadcast(locationChanged);
    }

    public boolean isConnected()
    {
        return getGoogleApiClient().isConnected();
    }

    public boolean isConnecting()
    {
        return getGoogleApiClient().isConnecting();
    }

    @Override
    public void onCreate()
    {
        _messageLogger.log(Log.INFO, _tag, "Checking GoogleApiClient connection");

        // Avoids a second connect while one is pending or done; the receiver is registered either
        // way, and its flag keeps repeated calls from registering twice.
        if (!getGoogleApiClient().isConnecting() && !getGoogleApiClient().isConnected())
        {
            _messageLogger.log(Log.INFO, _tag, "Connecting activity listener and GoogleApiClient");

            getGoogleApiClient().connect();
        }

        registerBroadcastReceiver();
    }

    @Override
    public void onDestroy()
    {
        _messageLogger.log(Log.INFO, _tag, "Disconnecting activity listener and GoogleApiClient");

        // Updates are removed before disconnecting, because the unregister methods act only while
        // connected.
        unregisterActivityListener();
        unregisterLocationListener();
        unregisterBroadcastReceiver();

        if (getGoogleApiClient().isConnecting() || getGoogleApiClient().isConnected())
        {
            getGoogleApiClient().disconnect();
        }
    }

    @Override
    public void connectionFailed(Activity activity)
    {
        _messageLogger.log(Log.INFO, _tag, "Connection to google play services has failed.");

        // While a resolution is pending or has been marked failed, further calls only log.
        if (_resolvingError)
        {
            // Already attempting to resolve an error.
            _messageLogger.log(Log.DEBUG, _tag, "No resolving error for connection failure.");
        }
        else if (_result != null && _result.hasResolution())
        {
            try
            {
                _messageLogger.log(Log.DEBUG, _tag, "Result has resolution.  Start resolution for result.");
                // The flag is set before resolution starts, so a repeated call during it is
                // ignored; _result is then cleared because the resolution uses it up.
                _resolvingError = true;
                _result.startResolutionForResult(activity, REQUEST_RESOLVE_ERROR);
                _result = null;
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                _messageLogger.log(Log.DEBUG, _tag, "There was an error with the resolution intent. Try again.");
                // Retries the connection through the normal start path.
                onCreate();
            }
        }
        else
        {
            // With no resolvable result, the flag blocks further attempts until
            // setResolvingError(false) is called.
            _messageLogger.log(Log.ERROR, _tag, "resolved error on connection failed event");
            _resolvingError = true;
        }
    }

    @Override
    public boolean getResolvingError()
    {
        return _resolvingError;
    }

    @Override
    public void setResolvingError(boolean resolvingError)
    {
        this._resolvingError = resolvingError;
    }

    @Override
    public Activities getMostProbableActivity()
    {
        Activities activities;

        if (_mostProbableActivity == null)
        {
            activities = Activities.NONE;
        }
        else
        {
            // Only these six library types map across; any other type code gives NONE.
            switch (_mostProbableActivity.getType())
            {
                case DetectedActivity.IN_VEHICLE:
                    activities = Activities.IN_VEHICLE;
                    break;
                case DetectedActivity.ON_BICYCLE:
                    activities = Activities.ON_BICYCLE;
                    break;
                case DetectedActivity.ON_FOOT:
                    activities = Activities.ON_FOOT;
                    break;
                case DetectedActivity.TILTING:
                    activities = Activities.TILTING;
                    break;
                case DetectedActivity.STILL:
                    activities = Activities.STILL;
                    break;
                case DetectedActivity.UNKNOWN:
                    activities = Activities.UNKNOWN;
                    break;
                default:
                    activities = Activities.NONE;
                    break;
            }
        }

        return activities;
    }

    private long getIntervalForActivityRecognition()
    {
        // Read from the preference on each call, so an aggression change takes effect at the next
        // registration.
        double aggressionLevel = PreferenceHandler.getInstance().getAggressionLevel();

        double factoredAggression = aggressionLevel - _dynamicActivityDecrement;

        // The decrement can exceed the level after enough unchanged periods; clamping to 0 yields
        // the 60000 ms maximum.
        if (factoredAggression < 0)
        {
            factoredAggression = 0;
        }

        _messageLogger.log(Log.DEBUG, _tag, String.format("Aggression %s minus Decrement %s is Factored %s", aggressionLevel, _dynamicActivityDecrement, factoredAggression));

        long delay = 0;

        // This maps a value of 0 to one minute, falling towards about two seconds as the value grows
        double exponent = (-8.086103 * factoredAggression);

        try
        {
            // Worked example: a factored value of 0.5 gives an exponent of about -4.04 and exp of
            // about 0.0175, so y is about 60000 - 57000 = 3000 ms.
            double y = 60000 - (58017.848647240826 *(1 - Math.exp(exponent)));

            delay = (long)y;

            _messageLogger.log(Log.DEBUG, _tag, "New aggression factored interval is " + delay);
        }
        catch (Exception ex)
        {
            _messageLogger.log(Log.ERROR, _tag, "Couldn't calculate interval for activity", ex);

            _messageLogger.log(Log.WARN, _tag, "Not working");

            // The fallback treats the truncated aggression level as seconds.
            delay = (long)aggressionLevel * 1000;
        }

        return delay;
    }

    public void setActivity(DetectedActivity nextProbableActivity) throws Exception
    {
        Date now = new Date();

        // The first call seeds the timestamp, so elapsed time counts from the first detection.
        if (_lastTimeActivityChanged == null)
        {
            _lastTimeActivityChanged = now;
        }

        if (_mostProbableActivity == null)
        {
            // The first detection is only stored, with no comparison or recalibration.
            _mostProbableActivity = nextProbableActivity;
        }
        else
        {
            _messageLogger.log(Log.DEBUG, _tag,
                    String.format("Next activity %s Last activity %s",
                            ActivityUtil.getNameFromType(nextProbableActivity),
                            ActivityUtil.getNameFromType(_mostProbableActivity)));

            // Only the type is compared, so differing confidence counts as the same activity.
            if (_mostProbableActivity.getType() != nextProbableActivity.getType())
            {
                String activityChanged = String.format("The activity has changed from %s to %s",
                        ActivityUtil.getNameFromType(_mostProbableActivity), ActivityUtil.getNameFromType(nextProbableActivity));

                _messageLogger.log(Log.DEBUG, _tag, activityChanged);

                _lastTimeActivityChanged = now;
                // A change restores full aggression, but the interval takes it up only at the next
                // recalibration.
                _dynamicActivityDecrement = 0;
            }
            else
            {
                // Elapsed time in whole seconds, truncated.
                long differenceInSeconds = (now.getTime() - _lastTimeActivityChanged.getTime()) / 1000;

                long durationToRecalibrate = getDurationToRecalibrate();

                _messageLogger.log(Log.DEBUG, _tag, String.format("The activity has not changed in %s change when more than %s", differenceInSeconds, durationToRecalibrate));

                // Example with aggression 0.5: the duration is 610 s and each such period adds
                // 0.02 to the decrement. After 25 periods the decrement equals the level, and the
                // interval reaches its 60 s maximum.
                if (differenceInSeconds > durationToRecalibrate)
                {
                    double aggressionLevel = PreferenceHandler.getInstance().getAggressionLevel();

                    _dynamicActivityDecrement = _dynamicActivityDecrement + (aggressionLevel / 25d);

                    _messageLogger.log(Log.DEBUG, _tag, String.format("Decrement aggression by %s", _dynamicActivityDecrement));

                    // Resetting the timestamp means the next increment needs another full duration
                    // of unchanged activity.
                    _lastTimeActivityChanged = now;

                    recalibrateActivityListener();
                }
            }

            _mostProbableActivity = nextProbableActivity;
        }
    }

    private void recalibrateActivityListener()
    {
        _messageLogger.log(Log.DEBUG, _tag, "Recalibrating Activity Listener");

        // The interval is set only when updates are requested, so the old request is removed and a
        // new one is made.
        unregisterActivityListener();
        registerActivityListener();
    }

    private long getDurationToRecalibrate()
    {
        double aggressionLevel = PreferenceHandler.getInstance().getAggressionLevel();

        // Linear in the level, 1200 - 1180 × level: 0 gives 1200 s, 1 gives 20 s and 0.5 gives 610
        // s.
        long seconds = Math.round((ACTIVITY_CHANGES_IN_LAST_MIN_SEC - ACTIVITY_CHANGES_IN_LAST_MAX_SEC) * aggressionLevel + ACTIVITY_CHANGES_IN_LAST_MAX_SEC);

        _messageLogger.log(Log.INFO, _tag, "Calculated activity update interval is " + seconds + " seconds");

        return seconds;
    }
}
