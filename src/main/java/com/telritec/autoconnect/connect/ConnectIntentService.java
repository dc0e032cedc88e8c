/*
 * Handles each incoming broadcast on the IntentService worker and turns it into connection work.
 * Each intent's action picks a handler: scan candidates go to ParcelableCandidateManager or a
 * Connect command, and disconnect candidates have their ignored configurations removed and the
 * link dropped if it matches them. Most paths end in processNetworkStateChanged, which reads the
 * Wi-Fi NetworkInfo and routes its detailed state to runConnected or runDisconnected. Commands
 * built here run through a fresh ConnectionRunner that shares one IConnectionContext. The last
 * detailed state is kept in a static field, so one intent can compare against the state seen while
 * handling an earlier one.
 */
package com.telritec.autoconnect.connect;

import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.telritec.autoconnect.client.IgnoredListUpdated;
import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.core.AccessPointCollection;
import com.telritec.autoconnect.core.AccessPointFactory;
import com.telritec.autoconnect.core.ScanService;
import com.telritec.autoconnect.core.StrongestCandidateParcelable;
import com.telritec.autoconnect.database.ConnectionDetail;
import com.telritec.autoconnect.database.DatabaseRunner;
import com.telritec.autoconnect.database.SaveConnectionEvent;
import com.telritec.autoconnect.util.ConnectivityResource;
import com.telritec.autoconnect.util.PreferenceHandler;
import com.telritec.library.entity.BEnum;
import com.telritec.library.log.Util;
import com.telritec.library.wifi.SecurityMode;

public class ConnectIntentService extends IntentService {
    private static final String _tag = "ConnectIntentService";
    /**
     * Static, so the state carries over to the next instance. It starts as null when the process
     * starts. runDisconnected(DetailedState) treats null as "no earlier state", so the first
     * DISCONNECTED after that sends no refresh broadcast.
     */
    private static NetworkInfo.DetailedState _lastDetailedState;
    /**
     * One context per service instance, built at field initialization and handed to every command,
     * runner and log call in this class; it also supplies the NetworkInfo, WifiInfo and DhcpInfo
     * read here.
     */
    private IConnectionContext _connectionContext = new ConnectivityResource(this);

    public ConnectIntentService()
    {
        super("ConnectIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without logging.
        if (intent != null) {
            // Any exception from a handler is logged here and swallowed, so it does not propagate
            // out of onHandleIntent.
            try {
                _connectionContext.log(Log.DEBUG, _tag, intent.getAction());

                // A scan result first acts on the candidate it carries; the Wi-Fi state check runs
                // only after that step returns.
                if (intent.getAction().equals(ScanService.LIFI_RESULTS_AVAILABLE_ACTION)) {
                    processResultsAvailable(intent);
                    processNetworkStateChanged();
                }
                else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    _connectionContext.log(Log.DEBUG, _tag, "WifiManager.NETWORK_STATE_CHANGED_ACTION");

                    processNetworkStateChanged();
                }
                else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                    if (reason != null) {
                        _connectionContext.log(Log.DEBUG, _tag, "Connectivity action "+reason);
                    }
                    // Only an explicit EXTRA_NO_CONNECTIVITY of true takes the disconnect path and
                    // returns early, skipping the state check; a missing extra or a false value
                    // falls through to processNetworkStateChanged.
                    if (intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                        boolean isDisconnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                        if (isDisconnected) {
                            runDisconnected();
                            return;
                        }
                    }

                    processNetworkStateChanged();
                }
                else if (intent.getAction().equals(ConnectionManager.NETWORK_CHANGED_ACTION)) {
                    processNetworkStateChanged();
                }
                else if (intent.getAction().equals(ConnectionManager.COMMON_CONNECTION_CANDIDATE_ACTION)) {
                    processResultsAvailable(intent);
                    processNetworkStateChanged();
                }
                else if (intent.getAction().equals(ConnectionManager.COMMON_DISCONNECT_CANDIDATE_ACTION)) {
                    StrongestCandidateParcelable scp = intent.getParcelableExtra(ConnectionManager.COMMON_CANDIDATE_EXTRA);
                    if (scp == null)
                    {
                        _connectionContext.log(Log.DEBUG, _tag, "PortalAllowedUpdater Parcelable Candidate is missing.");
                    }
                    else {
                        // Order matters here: ignored configurations for the candidate are removed
                        // first, then the link is dropped only if it matches the candidate, and
                        // finally a fresh scan is requested with SCAN_BECAUSE_WE_SAID_TO.
                        removeIgnoredConfiguration(scp);
                        processDisconnectIfConnected(scp);

                        // Ask the scan service to refresh its candidate.
                        Intent initiateAScan = new Intent(ScanService.SCAN_BECAUSE_WE_SAID_TO);
                        sendBroadcast(initiateAScan);
                    }
                }
                else if (intent.getAction().equals(IgnoredListUpdated.AVAILABLE_NETWORKS_CHANGED_ACTION)) {
                    _connectionContext.log(Log.DEBUG, _tag, "Received IgnoredListUpdated.AVAILABLE_NETWORKS_CHANGED_ACTION");
                    processNetworkStateChanged();
                }
            }
            catch (Exception ex)
            {
                _connectionContext.log(Log.ERROR, _tag, "exception caught while processing intent to connect."+ex.getMessage());
                _connectionContext.log(Log.ERROR, _tag, ex);
            }
        }
    }

    /**
     * A non-SUCCESS status is only logged, and the caller carries on to the disconnect check
     * regardless.
     */
    private void removeIgnoredConfiguration(StrongestCandidateParcelable scp) {
        IConnectionCommand removeCommand = new RemoveIgnoredConfigurations(_connectionContext, scp);
        ConnectionRunner cr = new ConnectionRunner(_connectionContext);
        ICommandResult result = cr.Run(removeCommand);
        if (result.getCommandStatus() != CommandStatus.SUCCESS)
        {
            _connectionContext.log(Log.ERROR, _tag, "Expected to remove all ignored configurations."+result.getTerminationDescription());
        }
    }

    /**
     * Resolves the parcel to a known AccessPoint by BSSID and SSID in the shared
     * AccessPointCollection. An unknown candidate is only logged. A known one triggers
     * disconnect() only when isSameAsConnected finds both its BSSID and SSID on the current link.
     */
    private void processDisconnectIfConnected(StrongestCandidateParcelable scp) {
        _connectionContext.log(Log.DEBUG, _tag, "Received Possible Candidate from Indication to Enable CP");

        AccessPoint newConnection = AccessPointCollection.getInstance().findAP(scp.getBssid(), scp.getSsid());
        if (newConnection == null) {
            _connectionContext.log(Log.DEBUG, _tag, "PortalAllowedUpdater Parcelable Candidate could not be identified in AP.");
        }
        else
        {
            boolean isConnectionSame = ConnectionManager.INSTANCE.isSameAsConnected(_connectionContext, newConnection);
            if (isConnectionSame)
            {
                _connectionContext.getMessageLogger().log(Log.DEBUG, _tag, "Disconnect candidate the same as connected, onDestroy");
                disconnect();
            }
            else
            {
                _connectionContext.getMessageLogger().log(Log.DEBUG, _tag, "Disconnect candidate not the same as connected, do not onDestroy");
            }
        }
    }

    /**
     * Picks one candidate source in priority order: EXTRA_STRONGEST_NETWORK from ScanService wins
     * over COMMON_CANDIDATE_EXTRA even if both are present. With neither extra, a
     * TestCaptivePortalCommand runs with no candidate set. A present extra whose parcel is null is
     * only logged.
     */
    private void processResultsAvailable(Intent intent) {
        _connectionContext.log(Log.DEBUG,_tag, "Network Pre-Conditions met. Continue results available.");

        if (intent.hasExtra(ScanService.EXTRA_STRONGEST_NETWORK)) {
            StrongestCandidateParcelable scp = intent.getParcelableExtra(ScanService.EXTRA_STRONGEST_NETWORK);
            if (scp == null)
            {
                _connectionContext.log(Log.DEBUG, _tag, "ScanService Parcelable Candidate is missing.");
            }
            else {
                _connectionContext.log(Log.DEBUG, _tag, "Received Possible Candidate from Scan Service");

                IProcessCandidateBuilder cm = new ParcelableCandidateManager(_connectionContext, scp);
                cm.BuildCommands();
                cm.ProcessCandidate();
            }
        }
        else if (intent.hasExtra(ConnectionManager.COMMON_CANDIDATE_EXTRA)) {
            StrongestCandidateParcelable scp = intent.getParcelableExtra(ConnectionManager.COMMON_CANDIDATE_EXTRA);
            if (scp == null)
            {
                _connectionContext.log(Log.DEBUG, _tag, "Common Connection Candidate is missing.");
            }
            else {
                _connectionContext.log(Log.DEBUG, _tag, "Common Connection Candidate received");
                doUserIntentConnect(scp);
            }
        }
        else {
            ConnectionRunner cr = new ConnectionRunner(_connectionContext);
            IConnectionCommand cpCommand = new TestCaptivePortalCommand(_connectionContext);
            ICommandResult result = cr.Run(cpCommand);
            _connectionContext.log(Log.DEBUG, _tag, String.format("Captive Portal resulted in %s %s", result.getCommandStatus(), result.getTerminationDescription()));
        }
    }

    /**
     * Connects only when the candidate is a known access point and is not already the current link
     * by BSSID and SSID, so repeating the same request does not reconnect.
     */
    private void doUserIntentConnect(StrongestCandidateParcelable scp) {
        AccessPoint newConnection = AccessPointCollection.getInstance().findAP(scp.getBssid(), scp.getSsid());
        if (newConnection == null) {
            _connectionContext.log(Log.DEBUG, _tag, "Parcelable Candidate could not be identified in AP.");
        }
        else
        {
            boolean isAlreadyConnected = ConnectionManager.INSTANCE.isSameAsConnected(_connectionContext, newConnection);
            if (isAlreadyConnected)
            {
                _connectionContext.getMessageLogger().log(Log.DEBUG, _tag, newConnection + " is the same network, abort connection command.");
            }
            else
            {
                IConnectionCommand connectCommand = new Connect(_connectionContext);
                connectCommand.setOptimalCandidate(newConnection);
                ConnectionRunner cr = new ConnectionRunner(_connectionContext);
                ICommandResult result = cr.Run(connectCommand);
                _connectionContext.log(Log.DEBUG, _tag, "Connect command status is "+result.getCommandStatus()+" "+result.getTerminationDescription());
            }
        }
    }

    private void processNetworkStateChanged() {
        // When Wi-Fi is not ready, readiness observers receive isWiFiNetworkReady() as queried
        // again, and no state handling runs.
        if (!_connectionContext.isWiFiNetworkReady()) {
            ConnectionManager.INSTANCE.notifyWifiNetworkReady(_connectionContext.isWiFiNetworkReady());
        }
        else {
            NetworkInfo info = _connectionContext.getWifiNetworkInfo();
            // With no NetworkInfo, observers get the readiness value and the stateless
            // runDisconnected requests a scan; the stored last state is left unchanged.
            if (info == null) {
                _connectionContext.log(Log.DEBUG, _tag, "No networkInfo available at this time");
                ConnectionManager.INSTANCE.notifyWifiNetworkReady(_connectionContext.isWiFiNetworkReady());
                runDisconnected();
            }
            else {
                _connectionContext.log(Log.DEBUG, _tag, String.format("New Network State is: %s", Util.getNetworkInfoDetailedDescription(info)));

                NetworkInfo.DetailedState detailedState = info.getDetailedState();
                // The version checks guard enum constants added in later API levels.
                // CAPTIVE_PORTAL_CHECK on API 17+ and VERIFYING_POOR_LINK on API 16+ count as
                // connected. BLOCKED on API 14+ counts as disconnected through the overload that
                // does not store the state. None of these three store the state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && detailedState == NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK)
                    runConnected();
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && detailedState == NetworkInfo.DetailedState.VERIFYING_POOR_LINK)
                    runConnected();
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && detailedState == NetworkInfo.DetailedState.BLOCKED) {
                    runDisconnected();
                }
                else
                    switch (detailedState) {
                        // AUTHENTICATING, CONNECTING and OBTAINING_IPADDR call the empty
                        // runConnecting and leave the stored state alone. So a CONNECTED,
                        // CONNECTING, DISCONNECTED sequence still compares DISCONNECTED against
                        // CONNECTED.
                        case AUTHENTICATING:
                            runConnecting();
                            break;
                        case CONNECTED:
                            // CONNECTED is the only connected-side state that is stored, and it is
                            // stored before runConnected, so a later DISCONNECTED is seen as a
                            // transition.
                            setLastDetailedState(detailedState);
                            runConnected();
                            break;
                        case CONNECTING:
                            runConnecting();
                            break;
                        case DISCONNECTED:
                            runDisconnected(detailedState);
                            break;
                        case DISCONNECTING:
                            runDisconnected(detailedState);
                            break;
                        case FAILED:
                            runDisconnected(detailedState);
                            break;
                        case IDLE:
                            runDisconnected(detailedState);
                            break;
                        case OBTAINING_IPADDR:
                            runConnecting();
                            break;
                        case SCANNING:
                            runDisconnected(detailedState);
                            break;
                        case SUSPENDED:
                            runDisconnected(detailedState);
                            break;
                    }
            }
        }
    }

    /**
     * Runs a Disconnect command and reads its outcome from the command's own getCommandResult
     * rather than from the runner's return value.
     */
    private void disconnect() {
        Disconnect dsc = new Disconnect(_connectionContext);
        ConnectionRunner runner = new ConnectionRunner(_connectionContext);
        runner.Run(dsc);

        _connectionContext.log(Log.DEBUG,_tag, String.format("Disconnect was %s, termination description is %s", dsc.getCommandResult().getCommandStatus().name(), dsc.getCommandResult().getTerminationDescription()));
    }

    private void runConnecting() {
    }

    /**
     * Static and synchronized, so reads and writes of the shared last state lock on the class
     * object.
     */
    private static synchronized NetworkInfo.DetailedState getLastDetailedState() {
        return _lastDetailedState;
    }

    private static synchronized void setLastDetailedState(NetworkInfo.DetailedState newState) {
        _lastDetailedState = newState;
    }

    /**
     * Stateless disconnect path: it tells readiness observers false and broadcasts
     * SCAN_IF_WE_HAVENT_ACTION, without reading or updating the stored last state.
     */
    private void runDisconnected() {
        _connectionContext.log(Log.DEBUG,_tag, "network state changed but not connected");
        _connectionContext.log(Log.DEBUG,_tag, "Request Scan from Scan Service");
        ConnectionManager.INSTANCE.notifyWifiNetworkReady(false);

        Intent initiateAScan = new Intent(ScanService.SCAN_IF_WE_HAVENT_ACTION);
        sendBroadcast(initiateAScan);
    }

    /**
     * Stores the new state, then compares it with the old one. If the old state was CONNECTED and
     * the new one is DISCONNECTED, observers get notifyWifiNetworkReady(false) twice and both
     * SCAN_BECAUSE_WE_SAID_TO and SCAN_IF_WE_HAVENT_ACTION are sent. If the old state was
     * DISCONNECTED or null, or the new state is something like SCANNING, only the second notify
     * and SCAN_IF_WE_HAVENT_ACTION follow.
     */
    private void runDisconnected(NetworkInfo.DetailedState reportedDetailedState) {
        NetworkInfo.DetailedState oldState = getLastDetailedState();
        setLastDetailedState(reportedDetailedState);
        if (reportedDetailedState == NetworkInfo.DetailedState.DISCONNECTED
                && oldState != null
                && oldState != NetworkInfo.DetailedState.DISCONNECTED) {

            ConnectionManager.INSTANCE.notifyWifiNetworkReady(false);

            Intent initiateAScan = new Intent(ScanService.SCAN_BECAUSE_WE_SAID_TO);
            sendBroadcast(initiateAScan);
        }

        _connectionContext.log(Log.DEBUG,_tag, "network state changed but not connected");
        _connectionContext.log(Log.DEBUG,_tag, "Request Scan from Scan Service");
        ConnectionManager.INSTANCE.notifyWifiNetworkReady(false);

        Intent initiateAScan = new Intent(ScanService.SCAN_IF_WE_HAVENT_ACTION);
        sendBroadcast(initiateAScan);
    }

    /**
     * Checks the connected access point against the user rules in order. An ignored network, a
     * known captive portal that is not enabled, or a non-preferred network while preferred mode is
     * on each lead to disconnect() and nothing more. Only a network passing all three checks is
     * saved, announced, possibly tested, and followed by a scan request.
     */
    private void runConnected() {
        // Find connected AP
        WifiInfo wifiConnectionInfo = _connectionContext.getWifiConnectionInfo();
        if (wifiConnectionInfo == null)
            _connectionContext.log(Log.DEBUG, _tag, "No connected Wifi Information to run connected procedures");
        else {
            // AccessPointFactory maps the WifiInfo to an AccessPoint; a null result means the
            // network could not be identified, and nothing further runs.
            AccessPointFactory apf = new AccessPointFactory(this);

            AccessPoint connectedAccessPoint = apf.getAccessPoint(wifiConnectionInfo);
            if (connectedAccessPoint == null)
                _connectionContext.log(Log.DEBUG, _tag, "No identifiable connected network to report on");
            else {
                // If ignored, then disconnect.
                if (connectedAccessPoint.getIsIgnored()) {
                    disconnect();
                }
                else if ((connectedAccessPoint.getIsCaptivePortal() == BEnum.True)
                        && (!connectedAccessPoint.getIsCaptivePortalEnabled())) {
                    disconnect();
                }
                else if (PreferenceHandler.getInstance().getPreferredMode() && !connectedAccessPoint.getIsPreferred()) {
                    disconnect();
                }
                else {
                    // Store the details of the connection.
                    _connectionContext.log(Log.DEBUG, _tag, "Connected network not ignored and not captive portal, that we know of");

                    DhcpInfo dhcpInfo = _connectionContext.getDhcpInfo();

                    // Details are saved before observers are notified, and the captive portal flag
                    // stored is the value known before any test below runs.
                    SaveConnectionDetails(connectedAccessPoint.getIsCaptivePortal(), wifiConnectionInfo, dhcpInfo);

                    // Notify connect observers.
                    ConnectionManager.INSTANCE.connected();

                    // If open and captive portal is unknown, then test.
                    if (connectedAccessPoint.getSecurity() == SecurityMode.OPEN
                            && connectedAccessPoint.getIsCaptivePortal() == BEnum.Unknown) {
                        // Only open networks with an Unknown captive portal flag are tested, after
                        // connect observers have already been told. A TERMINATED result is just
                        // logged, and the scan request still follows.
                        TestCaptivePortalCommand testCaptivePortal = new TestCaptivePortalCommand(_connectionContext);
                        testCaptivePortal.setOptimalCandidate(connectedAccessPoint);
                        ConnectionRunner connectionRunner = new ConnectionRunner(_connectionContext);
                        ICommandResult result = connectionRunner.Run(testCaptivePortal);
                        if (result.getCommandStatus() == CommandStatus.TERMINATED) {
                            _connectionContext.log(Log.DEBUG, _tag, "We are connected but couldn't test captive portal");
                        }
                    }

                    // Request a scan if one hasn't happened yet.
                    Intent initiateAScan = new Intent(ScanService.SCAN_IF_WE_HAVENT_ACTION);
                    sendBroadcast(initiateAScan);
                }
            }
        }
    }

    /**
     * Converts the WifiInfo, DhcpInfo and captive portal flag into a ConnectionDetail and persists
     * it as a SaveConnectionEvent through DatabaseRunner.
     */
    private void SaveConnectionDetails(BEnum isCaptivePortal, WifiInfo wifiInfo, DhcpInfo dhcpInfo) {
        new DatabaseRunner<>(this)
                .Run(new SaveConnectionEvent(_connectionContext,
                ConnectionDetail.convertInfoToConnectionDetail(wifiInfo, dhcpInfo, isCaptivePortal)));
    }
}
