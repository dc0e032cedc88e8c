/*
 * Probes a fixed HTTP endpoint that is expected to answer with no content, and maps the reply to a
 * tri-state. A 204 gives True. An error status, an I/O failure or a bad URL gives Unknown. Any
 * other status gives False, including redirects, because they are not followed. The start and the
 * outcome are logged with the network's BSSID and SSID.
 */
package com.telritec.library.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.util.Log;

import com.telritec.library.entity.BEnum;
import com.telritec.library.log.MessageLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CaptivePortalTest {

    private static final String _tag = "CaptivePortalTest";

    public static BEnum didReceive204(WifiInfo info, Context context) {
        BEnum result = BEnum.False;
        MessageLogger ml = new MessageLogger(context, true);
        ml.log(Log.DEBUG, _tag, String.format("Initiating Captive Portal 204 test for %s",
                com.telritec.library.log.Util.getWifiInfoQuickString(info.getBSSID(), info.getSSID())));
        
        try {
            URL url = new URL("http://captive-check.example/ping/NoResponse.php");
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // With redirects unfollowed, a 3xx status is seen as-is and lands in the False
                // branch instead of reporting the target page's status.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                // Opening and closing the body sends the request; the response code read next
                // comes from that same exchange.
                urlConnection.getInputStream().close();

                if (urlConnection.getResponseCode() == 204) {
                    result = BEnum.True;
                } else if(urlConnection.getResponseCode() >= 400) {
                    result = BEnum.Unknown;
                } else {
                    result = BEnum.False;
                }
                urlConnection.disconnect();
            } catch (IOException ex) {
                ml.log(Log.DEBUG, _tag, "Captive portal 204 test failed", ex);
                result = BEnum.Unknown;
            }
        } catch (MalformedURLException e) {
            ml.log(Log.ERROR, _tag, "Captive portal 204 test failed to create URL");
            ml.log(Log.ERROR, _tag, e);
            result = BEnum.Unknown;
            return result;
        }

        ml.log(Log.DEBUG, _tag, String.format("Captive Portal 204 result for %s-(%s) is %s",
                info.getBSSID(),
                info.getSSID(),
                result));

        return result;
    }
}
