/*
 * Keeps two VPN-related boolean flags in a private SharedPreferences file behind a lazily created
 * singleton. Init must run before the first getInstance, because the constructor opens the file
 * through the stored context. The VPN-permitted flag is cached in memory after its first read or
 * write, while the open-network flag is read from preferences on every call.
 */
package com.telritec.bt.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.telritec.library.entity.BEnum;

public class SwarmPreferencesHandler {
    private static final String PREFERENCES_NAME = "SwarmPrefsFile";
    private static SharedPreferences sp;
    private static final String VPN_PERMITTED = "VPN_PERMITTED";
    private static final String VPN_OPEN_PERMITTED = "VPN_OPEN_PERMITTED";
    private static Context ApplicationContext = null;
    private static SwarmPreferencesHandler instance = null;
    // Cached value of VPN_PERMITTED; Unknown until first read or write
    private BEnum _VPNPermitted = BEnum.Unknown;

    /**
     * If Init was never called, ApplicationContext is null here and this throws a
     * NullPointerException.
     */
    private SwarmPreferencesHandler() {
        sp = ApplicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void Init(Context c) {
        ApplicationContext = c;
    }

    public static SwarmPreferencesHandler getInstance() {
        if (instance == null) {
            instance = new SwarmPreferencesHandler();
        }
        return instance;
    }

    public boolean getVPNPermitted() {
        boolean ret = false;
        boolean spVpnPermitted = false;
        // The first read loads the stored value, which is false when the key is absent, and caches
        // it as True or False. Later reads answer from the cache.
        if (_VPNPermitted == BEnum.Unknown) {
            spVpnPermitted = sp.getBoolean(VPN_PERMITTED, false);
            if (spVpnPermitted == false) {
                _VPNPermitted = BEnum.False;
            } else {
                _VPNPermitted = BEnum.True;
                ret = true;
            }
        } else if (_VPNPermitted != BEnum.False) {
            ret = true;
        }
        return ret;
    }

    synchronized public void setVPNPermitted(boolean aPermitted) {
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(VPN_PERMITTED, aPermitted);
        // commit writes synchronously before the cache is updated. The open-network setter uses
        // apply, which writes in the background.
        e.commit();
        if (aPermitted == true) _VPNPermitted = BEnum.True;
        if (aPermitted == false) _VPNPermitted = BEnum.False;
    }

    public boolean getVPNOpenNetwork() {
        // This value is not cached, so each call reads preferences and returns false if the key is
        // absent.
        return sp.getBoolean(VPN_OPEN_PERMITTED, false);
    }

    synchronized public void setVPNOpenNetwork(boolean aPermitted) {
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(VPN_OPEN_PERMITTED, aPermitted);
        e.apply();
    }
}
