/*
 * Decides whether the chosen candidate access point is worth connecting to now, and stores the
 * verdict as a command result rather than returning it. run first applies the preferred-network
 * setting and the Wi-Fi enabled check, then branches on the current Wi-Fi NetworkInfo: a connected
 * network goes to doConnectedSufficient, a non-connected one to doDisconnectedSufficient, and a
 * missing one straight to success. The three outcomes are SUCCESS (connect the candidate),
 * TERMINATED (do not connect) and TEST_CAPTIVE_PORTAL (keep the current connection).
 * setOptimalCandidate must be called before run, and getCommandResult is read after it;
 * _optimalCandidate, _terminationDescription, _connectivityResource and _connectionContext are
 * inherited from BaseCommand.
 */
package com.telritec.autoconnect.connect;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.core.AccessPointFactory;
import com.telritec.autoconnect.core.Handover;
import com.telritec.autoconnect.core.ScanService;
import com.telritec.autoconnect.database.DatabaseRunner;
import com.telritec.autoconnect.database.GetNetworkListItem;
import com.telritec.autoconnect.database.NetworkItem;
import com.telritec.autoconnect.util.PreferenceHandler;
import com.telritec.library.entity.BEnum;
import com.telritec.library.log.Util;
import com.splunk.mint.Mint;

public class SufficientToConnect extends BaseCommand implements IConnectionCommand {
    private static final String _tag = "SufficientToConnect";
    /**
     * Null until run or a failing getIsNetworkAvailable sets it. Each exit path of run overwrites
     * it exactly once, except when doDisconnectedSufficient throws on an unexpected state, which
     * leaves the previous value in place.
     */
    private ICommandResult _commandResult;

    public SufficientToConnect(IConnectionContext connectionContext) {
        super(connectionContext);
    }

    @Override
    public String getName() {
        // The tag doubles as the command name, so the log tag and the reported name always match.
        return _tag;
    }

    @Override
    public void run() {
        _connectivityResource.log(Log.VERBOSE, _tag, "Run");

        // Precondition: run cannot evaluate anything without a candidate, so a missing
        // setOptimalCandidate call fails fast here instead of with a NullPointerException further
        // down.
        if (_optimalCandidate == null)
            throw new IllegalArgumentException("optimal candidate should not be null");

        _connectivityResource.log(Log.DEBUG, _tag, String.format("Check sufficient to connect %s", _optimalCandidate.toString()));

        // In preferred mode only candidates flagged as preferred may pass; any other candidate is
        // terminated before any Wi-Fi state is read.
        if (PreferenceHandler.getInstance().getPreferredMode() && (!_optimalCandidate.getIsPreferred())) {
            _terminationDescription = String.format("Network is not a preferred network. Not sufficient for connection %s", _optimalCandidate.getDescription());
            _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);

            _commandResult = new CommandResult(_optimalCandidate);
            _commandResult.setCommandStatus(CommandStatus.TERMINATED);
            _commandResult.setFailedDescription(_terminationDescription);

            return;
        }

        WifiManager mWifiManager = _connectionContext.getWifiManager();

        // With Wi-Fi disabled there is no connection state to compare against, so the candidate is
        // rejected rather than assumed sufficient.
        boolean isEnabled = mWifiManager.isWifiEnabled();
        if (!isEnabled) {
            _terminationDescription = String.format("No network information available. Not sufficient to connect %s", _optimalCandidate.getDescription());
            _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);

            _commandResult = new CommandResult(_optimalCandidate);
            _commandResult.setCommandStatus(CommandStatus.TERMINATED);
            _commandResult.setFailedDescription(_terminationDescription);
            return;
        }

        // Read only for the log line below; a null WifiInfo just skips logging and does not change
        // the decision.
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            _connectivityResource.log(Log.DEBUG, _tag,
                    "Wifi State: " + Util.getWifiStateDescription(mWifiManager.getWifiState()) + " Supplicant State: " +
                    wifiInfo.getSupplicantState() + " Detailed Supplicant State" + WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState()));
        }

        NetworkInfo networkInfo = _connectionContext.getWifiNetworkInfo();

        if (networkInfo != null) {
            _connectivityResource.log(Log.DEBUG, _tag, String.format("NetworkInfo state is %s", Util.getNetworkInfoDetailedDescription(networkInfo)));
            // A connected network means a switch would drop a live link, so the stricter
            // comparison in doConnectedSufficient applies; any other state is judged by its
            // DetailedState alone.
            if (networkInfo.isConnected()) {

                Mint.logEvent("InitiateHardHandoff");
                doConnectedSufficient(networkInfo);
            } else {

                Mint.logEvent("InitiateSoftHandoff");
                doDisconnectedSufficient(networkInfo);
            }
        } else {

            Mint.logEvent("InitiateSoftHandoff");
            // No NetworkInfo at all is treated like having no connection, so the candidate is
            // accepted without further checks.
            processSufficientToConnect();
        }
    }

    /**
     * Judges a candidate against a live connection. Connection data that looks bogus (null info,
     * no BSSID) falls back to accepting the candidate. The same access point keeps the link.
     * Otherwise the connection's ignored and captive-portal flags are found from scan results or
     * the database, and finally its RSSI is tested against the Handover threshold and hysteresis.
     */
    private void doConnectedSufficient(NetworkInfo networkInfo) {
        WifiInfo connectionInfo = _connectionContext.getWifiConnectionInfo();
        // NetworkInfo said connected but no connection info exists, so the link is treated as
        // absent and the candidate is accepted.
        if (connectionInfo == null) {
            _connectivityResource.log(Log.DEBUG, _tag, String.format("We aren't really connected and we thought we were. %s Network state is %s",
                    _optimalCandidate.toString(), Util.getNetworkInfoDetailedDescription(networkInfo)));

            processSufficientToConnect();

            return;
        }

        _connectivityResource.log(Log.DEBUG, _tag,
                "Supplicant state is : " + Util.getSupplicantStateDescription(connectionInfo.getSupplicantState()));

        // A connection without a BSSID is not associated with an access point, so it cannot be
        // compared and the candidate wins.
        if (Util.isNoBSSID(connectionInfo.getBSSID())) {
            _connectivityResource.log(Log.DEBUG, _tag,
                    String.format("No BSSID, not really connected: %s, candidate looks sufficient %s ",
                            Util.getNetworkInfoDetailedDescription(networkInfo),
                            _optimalCandidate.getBSSID()));

            processSufficientToConnect();
            return;
        }

        _connectivityResource.log(Log.DEBUG, _tag, String.format("Testing candidate against connected network for sufficiency to connect", _optimalCandidate.toString()));
        // Reconnecting to the access point already in use would gain nothing, so the result keeps
        // the candidate but asks for a captive-portal test instead of a connect.
        if (ConnectionManager.INSTANCE.isSameAsConnected(_connectionContext, _optimalCandidate)) {
            _terminationDescription = String.format("BSSID comparison %s (%s) candidate is same as connection", _optimalCandidate.getBSSID(), _optimalCandidate.getSSID());
            _commandResult = new CommandResult(_optimalCandidate);
            _commandResult.setFailedDescription(_terminationDescription);
            _commandResult.setCommandStatus(CommandStatus.TEST_CAPTIVE_PORTAL);
        } else {

            // Defaults used if neither scan data nor the database supplies values: not ignored,
            // portal not allowed, portal state unknown.
            boolean isConnectionPortalAllowed = false;
            boolean isConnectionIgnored = false;
            BEnum isConnectionCaptivePortal = BEnum.Unknown;

            AccessPointFactory apf = new AccessPointFactory(_connectionContext.getContext());
            AccessPoint connectedAP = apf.getAccessPoint(connectionInfo);

            String connectedBSSID = connectionInfo.getBSSID();
            String connectedSSID = Util.stripQuoteOffSSID(connectionInfo.getSSID());

            // The live connection was not matched to a scanned access point, so its flags are
            // looked up in the stored network list by BSSID and unquoted SSID.
            if (connectedAP == null) {
                _connectivityResource.log(Log.WARN, _tag, "Connection not in Scan Results " + connectionInfo);

                DatabaseRunner<NetworkItem> runner = new DatabaseRunner<NetworkItem>(_connectionContext.getContext());

                NetworkItem networkItem = runner.RetrieveItem(new GetNetworkListItem(_connectionContext.getContext(), connectedBSSID, connectedSSID));
                // With no record, nothing is known about the connection; a
                // ScanService.SCAN_BECAUSE_WE_SAID_TO broadcast requests a new scan and this run
                // terminates without connecting.
                if (networkItem == null) {
                    _connectivityResource.log(Log.DEBUG, _tag,
                            String.format("Did not identify network item by %s (%s)", connectedBSSID, connectedSSID));

                    Intent RefreshCandidate = new Intent(ScanService.SCAN_BECAUSE_WE_SAID_TO);
                    _connectionContext.getContext().sendBroadcast(RefreshCandidate);
                    processTerminationWithCause("Couldn't identify connected network scan properties, called scan, aborting");

                    return;
                } else {
                    // BEnum values are converted to plain booleans here, while scan data below
                    // supplies the portal state as a BEnum directly.
                    isConnectionIgnored = BEnum.toBoolean(networkItem.IsIgnored);
                    // On this path isConnectionCaptivePortal becomes True only when the portal is
                    // allowed, so the disallowed-portal check below never fires here.
                    isConnectionPortalAllowed = BEnum.toBoolean(networkItem.IsPortalAllowed); //check to see if its in the allowed portal list
                    if (isConnectionPortalAllowed)
                        isConnectionCaptivePortal = BEnum.True;
                }
            } else {
                isConnectionPortalAllowed = connectedAP.getIsCaptivePortalEnabled();
                isConnectionIgnored = connectedAP.getIsIgnored();
                isConnectionCaptivePortal = connectedAP.getIsCaptivePortal();
            }

            // An ignored connection never holds its place, so the candidate is accepted regardless
            // of either RSSI.
            if (isConnectionIgnored) {
                _connectionContext.log(Log.DEBUG, _tag, "Connection is ignored, take the candidate " + _optimalCandidate.toString());
                processSufficientToConnect();
            } else {
                // A connection known to be a captive portal that is not on the allowed list is
                // given up for the candidate; an Unknown portal state does not trigger this.
                if (isConnectionCaptivePortal == BEnum.True && !isConnectionPortalAllowed) {

                    _connectionContext.log(Log.DEBUG, _tag, "Connection not captive portal allowed, take the candidate " + _optimalCandidate.toString());
                    processSufficientToConnect();

                    return;
                }

                _connectivityResource.log(Log.DEBUG, _tag, String.format("Connected %s (%s), Candidate %s, Connected RSSI %d, Candidate RSSI %d, Threshold %s, Hysteresis %s",
                        connectedSSID, connectedBSSID, _optimalCandidate.getShortDescription(), connectionInfo.getRssi(), _optimalCandidate.getRssi(), Double.toString(Handover.getThreshold()), Double.toString(Handover.getHysteresis())));

                // The signal tests run only for a connection the user has not ignored and that is
                // not a disallowed portal. Threshold and hysteresis values come from Handover, and
                // both comparisons are delegated to it.
                boolean isAtOrBelowThreshold = Handover.connectionIsAtOrBelowThreshold(connectionInfo.getRssi());
                /*
                 * If the connection is above the threshold we don't look to hysteresis
                 */
                if (!isAtOrBelowThreshold) {
                    // A connection above the threshold is kept whatever the candidate's RSSI is,
                    // so hysteresis is never consulted on this branch.
                    Mint.logEvent("IsConnected_ConnectionGoodNoDisconnect");

                    _terminationDescription = String.format("Connected %s (%s) is better than Candidate %s. Connected RSSI %d, Candidate RSSI %d, Threshold %s, Hysteresis %s",
                            connectedSSID, connectedBSSID, _optimalCandidate.getShortDescription(), connectionInfo.getRssi(), _optimalCandidate.getRssi(), Double.toString(Handover.getThreshold()), Double.toString(Handover.getHysteresis()));
                    // Built with the no-argument constructor, so unlike the other results this one
                    // does not carry the candidate.
                    _commandResult = new CommandResult();
                    _commandResult.setFailedDescription(_terminationDescription);
                    _commandResult.setCommandStatus(CommandStatus.TEST_CAPTIVE_PORTAL);
                } else {
                    _connectivityResource.log(Log.DEBUG, _tag, String.format("%s (%s) with RSSI %d is below threshold, continuing to evaluate candidate",
                            connectedSSID, connectedBSSID, connectionInfo.getRssi()));
                    // A weak connection alone is not enough: the candidate must also beat it by
                    // the hysteresis margin as judged by Handover, otherwise the connection is
                    // kept.
                    boolean isAtOrAboveHysteresis = Handover.isAtOrAboveHysteresis(connectionInfo.getRssi(), _optimalCandidate.getRssi());
                    if (!isAtOrAboveHysteresis) {
                        Mint.logEvent("IsConnected_CandidateNotSufficientToConnect");

                        _terminationDescription = String.format("Candidate %s not enough to disrupt connection.  Candidate RSSI %d, Connection RSSI %d, Threshold %s, Hysteresis %s",
                                _optimalCandidate.getShortDescription(), _optimalCandidate.getRssi(), connectionInfo.getRssi(), Double.toString(Handover.getThreshold()), Double.toString(Handover.getHysteresis()));
                        _commandResult = new CommandResult();
                        _commandResult.setFailedDescription(_terminationDescription);
                        _commandResult.setCommandStatus(CommandStatus.TEST_CAPTIVE_PORTAL);
                    } else {
                        Mint.logEvent("IsConnected_CandidateIsSufficientConnect");

                        _connectivityResource.log(Log.DEBUG, _tag,
                                String.format("Candidate %s is better than connection. Candidate RSSI %d, Connection RSSI %d, Threshold %s, Hysteresis %s",
                                        _optimalCandidate.getShortDescription(), _optimalCandidate.getRssi(), connectionInfo.getRssi(), Double.toString(Handover.getThreshold()), Double.toString(Handover.getHysteresis())));
                        processSufficientToConnect();
                    }
                }
            }
        }
    }

    /**
     * Judges a candidate while Wi-Fi is not connected, using only the DetailedState. The
     * CAPTIVE_PORTAL_CHECK, VERIFYING_POOR_LINK and BLOCKED constants exist only from API 17, 16
     * and 14, so each is compared only after the SDK_INT check succeeds; all three mean the
     * platform is still busy with a network and terminate the candidate.
     */
    private void doDisconnectedSufficient(NetworkInfo networkInfo) {
        String networkInfoDescription = Util.getNetworkInfoDetailedDescription(networkInfo);
        NetworkInfo.DetailedState detailState = networkInfo.getDetailedState();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && detailState == NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK) {
            processTerminationWithCause(networkInfoDescription);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && detailState == NetworkInfo.DetailedState.VERIFYING_POOR_LINK) {
            processTerminationWithCause(networkInfoDescription);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && detailState == NetworkInfo.DetailedState.BLOCKED) {
            processTerminationWithCause(networkInfoDescription);
        } else {
            // Settled or failed states accept the candidate; states in the middle of a connection
            // attempt terminate it so that attempt can finish or fail first.
            switch (detailState) {
                /*
                 * These states should indicate that it is okay to disrupt a current
                 * connection with a better candidate network.
                 */
                case FAILED:
                case SUSPENDED:
                case CONNECTED:
                case DISCONNECTED:
                case IDLE:
                    processSufficientToConnect();
                    break;
                /*
                 * These states should indicate that we are in transition from one network to another
                 * and should make sure at least the connection process finishes or fails.
                 */
                case AUTHENTICATING:
                case CONNECTING:
                case DISCONNECTING:
                case SCANNING:
                case OBTAINING_IPADDR:

                    processTerminationWithCause(networkInfoDescription);
                    break;
                /*
                 * Any other state is unexpected here.
                 */

                default:
                    // Thrown out of run, so the caller sees the exception and _commandResult is
                    // not updated for this run.
                    throw new IllegalStateException("unknown OS state encountered: " + networkInfoDescription);
            }
        }
    }

    /**
     * Every accepting path ends here; the result carries the candidate and has no failed
     * description.
     */
    private void processSufficientToConnect() {
        Mint.logEvent("SufficientToConnect");

        _commandResult = new CommandResult(_optimalCandidate);
        _commandResult.setCommandStatus(CommandStatus.SUCCESS);
    }

    /**
     * Every rejecting path that uses this method ends here; the parameter becomes the failed
     * description after a fixed prefix, and the result still carries the candidate.
     */
    private void processTerminationWithCause(String networkInfoDescription) {
        Mint.logEvent("InsufficientToConnect");
        _terminationDescription = "Do not connect candidate: " + networkInfoDescription;

        _commandResult = new CommandResult(_optimalCandidate);
        _commandResult.setFailedDescription(_terminationDescription);
        _commandResult.setCommandStatus(CommandStatus.TERMINATED);
    }

    @Override
    public void setOptimalCandidate(AccessPoint optimalCandidate) {
        _optimalCandidate = optimalCandidate;
    }

    @Override
    public boolean getIsNetworkAvailable() {
        boolean state = true;
        if (!super.getIsNetworkAvailable()) {
            processTerminationWithCause(_terminationDescription);
            state = false;
        }
        return state;
    }

    @Override
    public ICommandResult getCommandResult() {
        return _commandResult;
    }

}
