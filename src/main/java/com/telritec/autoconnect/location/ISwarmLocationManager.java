/*
 * Contract for a location provider's lifecycle, connection-error resolution, current activity and
 * last known location.
 */
package com.telritec.autoconnect.location;

import android.app.Activity;

public interface ISwarmLocationManager
{
    void onCreate();

    void onDestroy();

    void connectionFailed(Activity activity);

    boolean getResolvingError();

    void setResolvingError(boolean resolvingError);

    Activities getMostProbableActivity();

    LocationDetail getLastLocation() throws LocationException;
}
