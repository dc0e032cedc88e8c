package com.telritec.library.wifi;

import android.net.NetworkInfo;
import android.os.Build;

public class Util {
    public static final int FIVE_G = 5000;

    /**
     * Treats the captive-portal-check and poor-link-verification states as connected, in addition
     * to whatever isConnected() reports.
     */
    public static boolean isNetworkInfoConnected(NetworkInfo networkInfo) {
        NetworkInfo.DetailedState networkState = networkInfo.getDetailedState();

        // Each state is only referenced on API levels where it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && networkState == NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && networkState == NetworkInfo.DetailedState.VERIFYING_POOR_LINK) {
              return true;
        }
        return networkInfo.isConnected();
    }

    /**
     * Whether the frequency, in MHz, is above the 5 GHz threshold.
     */
    public static boolean is5G(int frequency) {
        // Strictly greater, so exactly 5000 MHz gives false and 5180 gives true.
        return frequency > FIVE_G;
    }
}
