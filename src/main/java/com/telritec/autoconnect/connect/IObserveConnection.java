/*
 * Callbacks for Wi-Fi readiness changes, connection and disconnection.
 */
package com.telritec.autoconnect.connect;

public interface IObserveConnection {
    void onWifiReadyForConnection(boolean isReady);

    void onConnected();

    void onDisconnect();
}
