/*
 * Reports whether a service of the given class appears among the services the ActivityManager
 * lists as running, by matching fully qualified class names.
 */
package com.telritec.library.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;

public class Util {
    public static <T extends Service> boolean isRunningService(Class<T> c, Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        boolean isServiceRunning = false;
        // Integer.MAX_VALUE requests every running service entry rather than a capped list.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (c.getName().equals(info.service.getClassName()))
                isServiceRunning = true;
        }

        return isServiceRunning;
    }
}
