/*
 * Lazily created singleton that caches app settings kept in one private SharedPreferences file.
 * Init stores the application context. The first getInstance then opens the file and fills the
 * aggression, log-level and UUID caches. Getters serve cached values and repair out-of-range ones
 * by writing a default back. Setters update both the cache and the file, and an aggression change
 * is also broadcast.
 */
package com.telritec.autoconnect.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.telritec.library.entity.BEnum;

import java.util.UUID;

public class PreferenceHandler {
    public static final String AGGRESSION_CHANGED_ACTION = "com.telritec.autoconnect.util.PreferenceHandler.AGGRESSION_CHANGED_ACTION";
    public static final String AGGRESSION_CHANGED_EXTRA = "com.telritec.autoconnect.util.PreferenceHandler.AGGRESSION_CHANGED_EXTRA";

    /**
     * These caches are static and so shared by every instance; null means the value has not yet
     * been read from the file.
     */
    private static SharedPreferences sp;
    private static Integer log_level = null;
    private static Context ApplicationContext = null;
    private static String uuid = null;
    private static Float aggression = null;
    private BEnum _captivePortalMode = BEnum.Unknown;
    private static final String _tag = "PreferenceHandler";

    private static final String AGGRESSION_SETTING = "AggressionLevel";
    private static final String LOG_LEVEL = "LOG_LEVEL";
    private static PreferenceHandler instance = null;
    private static final String UUID_VALUE = "UUID_Value";
    private static final String PORTAL_MODE = "PORTAL_MODE";
    private static final String PREFERRED_MODE = "PREFERRED_MODE";
    private static final String PREFERENCES_NAME = "AutoConnectPrefsFile";

    protected PreferenceHandler() {
        // ApplicationContext must already be set by Init, or this throws NullPointerException.
        sp = ApplicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Called for their side effect of filling and validating the caches and saving any
        // defaults.
        getAggressionLevel();
        getLogLevel();
        getUUID();
    }

    public static void Init(Context applicationContext) {
        // Not locking.  Init() needs to be called before any thread
        // may call getInstance().
        ApplicationContext = applicationContext;
    }

    public static PreferenceHandler getInstance() {
        if (instance == null) {
            Log.v(_tag, "PreferenceHandler not yet initialized.");
            instance = new PreferenceHandler();
        }
        return instance;
    }

    public float getAggressionLevel() {
        //  NOTE: setAggressionLevel must be called to force a change
        //  even if SharedPreferences has the same value.
        Log.v(_tag, "Existing Aggression: " + aggression);
        if (aggression == null) {
            // A missing key yields -1, which the range check below turns into the default.
            aggression = sp.getFloat(AGGRESSION_SETTING, -1);
        }
        // Runs on every call: any value outside 0 to 1, such as a stored 1.5, is replaced by 0.5
        // and written back.
        if (0f > aggression || 1f < aggression) {
            aggression = 0.5f; // 50% by default
            SharedPreferences.Editor edit = sp.edit();
            edit.putFloat(AGGRESSION_SETTING, aggression);
            edit.commit();
            Log.v(_tag, "Returning Default Aggression: " + aggression);
        } else {
            Log.v(_tag, "Returning Existing Aggression: " + aggression);
        }
        return aggression;
    }

    public int getLogLevel() {
        Log.v(_tag, "Existing log level: " + log_level);

        if (log_level == null) {
            // -1 marks a missing key and falls outside the accepted range.
            log_level = sp.getInt(LOG_LEVEL, - 1);
        }

        // Accepts only Log.VERBOSE (2) through Log.ASSERT (7). For example, a stored 9 or the
        // missing-key -1 becomes Log.WARN (5) and is saved.
        if (Log.VERBOSE > log_level || Log.ASSERT < log_level) {
            log_level = Log.WARN;
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(LOG_LEVEL, log_level);
            edit.commit();
            Log.v(_tag, "Returning Default log level: " + log_level);
        } else {
            Log.v(_tag, "Returning Existing Log Level: " + log_level);
        }

        return log_level.intValue();
    }

    public String getUUID() {
        Log.v(_tag, "Existing UUID: " + uuid);
        if (uuid == null) {
            // The identifier is generated once, saved with commit, and reused on every later read
            // or process start.
            uuid = sp.getString(UUID_VALUE, null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                SharedPreferences.Editor edit = sp.edit();
                edit.putString(UUID_VALUE, uuid);
                edit.commit();
                Log.v(_tag, "Calculated UUID: " + uuid);
            } else {
                Log.v(_tag, "Using Existing UUID: " + uuid);
            }
        }

        return uuid;
    }

    public synchronized void setAggressionLevel(float x) {
        // Unboxes the cached Float, which the constructor has already filled. An equal value skips
        // both the write and the broadcast. x is stored without a range check; the next
        // getAggressionLevel replaces a value outside 0 to 1 with 0.5.
        if (aggression == x) {
            Log.v(_tag, "Not Changing aggression level which is already set to : " + x);
        } else {
            Log.v(_tag, "Changing aggression level from " + aggression + " to: " + x);
            aggression = x;
            SharedPreferences.Editor edit = sp.edit();
            edit.putFloat(AGGRESSION_SETTING, x);
            edit.commit();
            Intent aggressionIntent = new Intent(AGGRESSION_CHANGED_ACTION);
            aggressionIntent.putExtra(AGGRESSION_CHANGED_EXTRA, aggression);
            // Receivers get the new level as a float extra under AGGRESSION_CHANGED_EXTRA.
            ApplicationContext.sendBroadcast(aggressionIntent);
        }
    }

    public synchronized void setLogLevel(int l) {
        // An unchanged value writes nothing. No range check is applied here, but the next
        // getLogLevel resets values outside VERBOSE to ASSERT.
        if (l == log_level) {
            Log.v(_tag, "Not Changing Log level which is already set to : " + l);
        } else {
            Log.v(_tag, "Setting Log Level to: " + l);
            log_level = l;
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(LOG_LEVEL, l);
            edit.commit();
        }
    }

    // Preference to permit captive portal mode.
    public Boolean getCaptivePortalMode() {
        // TODO remove or permit captive portal mode preference
        if (_captivePortalMode == BEnum.Unknown) {
            boolean portal_mode = sp.getBoolean(PORTAL_MODE, false);
            if (!portal_mode) {
                _captivePortalMode = BEnum.False;
            } else {
                _captivePortalMode = BEnum.True;
            }
        }
        return _captivePortalMode == BEnum.False?
            Boolean.valueOf(false):
            Boolean.valueOf(true);
    }

    public synchronized void setCaptivePortalMode(boolean captivePortalMode) {
        Log.v(_tag, "Setting Captive Portal Mode to : " + captivePortalMode);
        // Writes the file and then updates the cache, so getCaptivePortalMode does not reread it.
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(PORTAL_MODE, captivePortalMode);
        edit.commit();
        if (captivePortalMode) {
            _captivePortalMode = BEnum.True;
        }
        if (!captivePortalMode) {
            _captivePortalMode = BEnum.False;
        }
    }

    public boolean getPreferredMode() {
        return sp.getBoolean(PREFERRED_MODE, false);
    }

    public synchronized void setPreferredMode(boolean permitted) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(PREFERRED_MODE, permitted);
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // unlike the commit used by the other setters.
        edit.apply();
    }
}
