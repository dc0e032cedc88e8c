/*
 * Disconnects the device from its current Wi-Fi network. getIsNetworkAvailable decides whether
 * disconnecting makes sense: it rejects a network that is already disconnected or disconnecting,
 * or that has no WifiInfo or BSSID. It also stores the WifiInfo that run later uses, so it must be
 * called first, as ConnectionRunner does. run tells ConnectionManager to disconnect, marks the
 * connection's configuration for removal, then asks WifiManager to disconnect. Failures are logged
 * and recorded in the termination description rather than thrown.
 */
package com.telritec.autoconnect.connect;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.core.ConfigurationSet;
import com.telritec.library.log.Util;

public class Disconnect extends BaseCommand implements IConnectionCommand {
    private static final String _tag = "Disconnect";
    /**
     * Set only by getIsNetworkAvailable, so run depends on that call having happened and having
     * found WifiInfo.
     */
    private WifiInfo _connectionInfo;

    public Disconnect(IConnectionContext connectionContext) {
        super(connectionContext);
    }

    @Override
    public String getName() {
        return _tag;
    }

    @Override
    public void run() {
        // Order matters: the app-level disconnect and the configuration removal happen before the
        // platform disconnect request below.
        ConnectionManager.INSTANCE.disconnect();
        _connectivityResource.log(Log.DEBUG, _tag, "Conditions sufficient to onDestroy.");
        _connectivityResource.log(Log.DEBUG, _tag,
                String.format("onDestroy from network %s", _connectionInfo.toString()));

        ConfigurationSet.INSTANCE.configureForRemoval(_connectionInfo);

        try {
            _connectivityResource.log(Log.DEBUG, _tag,
                    String.format("Disconnecting from %s-(%s)", _connectionInfo.getBSSID(), _connectionInfo.getSSID()));
            WifiManager wifiManager = _connectionContext.getWifiManager();
            if (wifiManager == null) {
                _terminationDescription = "There is no Wifi Manager to onDestroy from";
                _connectivityResource.log(Log.ERROR, _tag, _terminationDescription);
            }
            // WifiManager.disconnect returns false when the request is not accepted; this is
            // recorded as a failure without throwing.
            if (!wifiManager.disconnect()) {
                _terminationDescription = "error disconnecting";
                _connectivityResource.log(Log.ERROR, _tag, _terminationDescription);
            }
        } catch (Exception ex) {
            // Any exception replaces an earlier description with this generic one naming the BSSID
            // and SSID.
            _terminationDescription = String.format("Disconnecting Failed for %s-(%s)", _connectionInfo.getBSSID(), _connectionInfo.getSSID());
            _connectivityResource.log(Log.ERROR, _tag, _terminationDescription);
            _connectivityResource.log(Log.ERROR, _tag, ex);
        }
    }

    /**
     * Command makes sure that it is not currently disconnected, and that there are sufficient conditions for connection
     * until we know it is going to be successful, we aren't going to request a connection or report success on connection attempt
     *
     * @return False if the state of the network is such that it is not prudent to proceed further.
     */
    @Override
    public boolean getIsNetworkAvailable() {

        // Starts false, so every early return below reports the network as unavailable.
        boolean isAvailable = false;

        NetworkInfo wifiNetworkInfo = _connectionContext.getWifiNetworkInfo();

        // A null NetworkInfo skips this state check, and the code below then treats the network as
        // available.
        if (wifiNetworkInfo != null) {
            _connectivityResource.log(Log.DEBUG, _tag, String.format("New Network State is: %s",
                    Util.getNetworkInfoDetailedDescription(wifiNetworkInfo)));

            //If we are not connected, this is also an instance we shouldn't bother proceeding.
            if (wifiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED
                    ||
                    wifiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTING) {
                _terminationDescription = "Network is disconnecting or disconnected already";
                _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);
                return isAvailable;
            }
        }
        // Stored even when null; the null case returns before run is allowed.
        WifiInfo wifiConnectionInfo = _connectionContext.getWifiConnectionInfo();
        _connectionInfo = wifiConnectionInfo;
        if (wifiConnectionInfo == null) {
            _terminationDescription = "No connection info from WiFi, not connected";
            _connectivityResource.log(Log.WARN, _tag, _terminationDescription);
            return isAvailable;
        } else {

            String bssid = wifiConnectionInfo.getBSSID();
            if (Util.isNoBSSID(bssid)) {
                _terminationDescription = "Did not identify BSSID in WifiInfo";
                _connectivityResource.log(Log.WARN, _tag, _terminationDescription);
                return isAvailable;
            }
            String networkStateDescription = Util.getNetworkInfoDetailedDescription(wifiNetworkInfo);
            _connectivityResource.log(Log.DEBUG, _tag,
                    String.format("Initiate connection determination. " +
                            "Network State is: %s", networkStateDescription));
            // Example: NetworkInfo is null and WifiInfo has a BSSID, so the network counts as
            // available without any state inspection.
            if (wifiNetworkInfo == null) {
                isAvailable = true;
            } else {
                NetworkInfo.DetailedState networkState = wifiNetworkInfo.getDetailedState();

                // States only present on newer API levels are checked before the switch
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                        networkState == NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK) {
                    isAvailable = true;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                        networkState == NetworkInfo.DetailedState.VERIFYING_POOR_LINK) {
                    isAvailable = true;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                        networkState == NetworkInfo.DetailedState.BLOCKED) {
                    isAvailable = true;
                }
                else {
                    // Every listed state except DISCONNECTING and DISCONNECTED counts as
                    // available. Those two were already rejected above, so they cannot be reached
                    // here.
                    switch (networkState) {

                        case AUTHENTICATING:
                            isAvailable = true;
                            break;
                        case CONNECTING:
                            isAvailable = true;
                            break;
                        case DISCONNECTING:
                            break;
                        case DISCONNECTED:
                            break;
                        case SCANNING:
                            isAvailable = true;
                            break;
                        case OBTAINING_IPADDR:
                            isAvailable = true;
                            break;
                        case FAILED:
                            isAvailable = true;
                            break;
                        case SUSPENDED:
                            isAvailable = true;
                            break;
                        case CONNECTED:
                            isAvailable = true;
                            break;
                        case IDLE:
                            isAvailable = true;
                            break;
                        default:
                            // The exception leaves getIsNetworkAvailable; ConnectionRunner catches
                            // it and returns a TERMINATED result.
                            throw new IllegalStateException("unknown OS state encountered: " + networkStateDescription);
                    }
                }
            }
        }

        return isAvailable;
    }


    @Override
    public ICommandResult getCommandResult() {
        // Reads the result kept by BaseCommand rather than a field of this class.
        return super.getCommonCommandResult();
    }

    @Override
    public void setOptimalCandidate(AccessPoint accessPoint) {
        //Not used by this command.
    }

}
