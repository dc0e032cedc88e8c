/*
 * Works out whether the Wi-Fi access point the device is connected to is a captive portal, records
 * the verdict and disconnects from portals that are not enabled. run() takes the candidate set
 * through setOptimalCandidate, or builds one from the live WifiInfo. Non-open networks are saved
 * as not a portal without testing. Open networks either act on their stored classification or,
 * when it is unsettled, are tested by checking for a 204 response. On Lollipop and later that test
 * runs in a network callback after run() has returned, with the process bound to a Wi-Fi network.
 * Every verdict passes through SaveCaptivePortalDetails, which also updates the candidate's flag
 * that later steps read.
 */
package com.telritec.autoconnect.connect;

import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.util.Log;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.core.AccessPointFactory;
import com.telritec.autoconnect.database.ConnectionDetail;
import com.telritec.autoconnect.database.DatabaseRunner;
import com.telritec.autoconnect.database.UpdateCaptivePortal;
import com.telritec.library.entity.BEnum;
import com.telritec.library.log.Util;
import com.telritec.library.wifi.CaptivePortalTest;
import com.telritec.library.wifi.SecurityMode;

public class TestCaptivePortalCommand  extends  BaseCommand implements IConnectionCommand {
    private static final String _tag = "TestCaptivePortalCommand";

    public TestCaptivePortalCommand(IConnectionContext connectionContext) {
        super(connectionContext);
    }

    //region ICommand Interface Methods
    @Override
    public void run() {
        try
        {
            _connectivityResource.log(Log.VERBOSE, _tag, "Run");
            // This value is captured by the callback below and passed to doCaptivePortalCheck,
            // which re-reads the connection before trusting it.
            WifiInfo wifiInfo =  _connectionContext.getWifiConnectionInfo();
            if (wifiInfo == null) {
                _terminationDescription = "No connection info from WiFi, passing on testing captive portal";
                _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);
                return;
            }


            // A candidate preset through setOptimalCandidate is used as is; only when none was
            // given is it derived from the current connection.
            if(_optimalCandidate==null)
            {
                _connectivityResource.log(Log.DEBUG, _tag, "Conditions sufficient to begin testing for captive portal.");
                AccessPointFactory apf = new AccessPointFactory(_connectionContext.getContext());
                AccessPoint connectedNetwork = apf.getAccessPoint(wifiInfo);
                if(connectedNetwork==null)
                {
                    _connectivityResource.log(Log.DEBUG, _tag, "Couldn't identify access points.");
                    return;
                }
                else {
                    _optimalCandidate = connectedNetwork;
                }
            }

            // A missing DhcpInfo is only logged; the test goes on and null is passed into the
            // saved connection detail.
            DhcpInfo dhcpInfo = _connectionContext.getDhcpInfo();
            if(dhcpInfo==null)
                _connectivityResource.log(Log.WARN, _tag, "Disconnected, could not retrieve Dhcp info");

            // Any security mode other than OPEN is recorded as BEnum.False, so these networks are
            // never probed.
            if(_optimalCandidate.getSecurity() != SecurityMode.OPEN) {
                // if security mode is not open - test is not needed
                SaveCaptivePortalDetails(_optimalCandidate, wifiInfo, dhcpInfo, BEnum.False);
                _connectivityResource.log(Log.DEBUG, _tag, String.format("No need to test for CP, Connection not Open %s", _optimalCandidate.getDescription()));
            }
            else {
                _connectivityResource.log(Log.DEBUG, _tag, String.format("testForCaptivePortal %s-(%s) ",_optimalCandidate.getBSSID(), _optimalCandidate.getSSID()));
                _connectivityResource.log(Log.DEBUG, _tag, String.format("%s-(%s) Is CP %s Is CP Enabled %s",_optimalCandidate.getBSSID(), _optimalCandidate.getSSID(), _optimalCandidate.getIsCaptivePortal(), _optimalCandidate.getIsCaptivePortalEnabled()));
                // Decision table: a portal that is not enabled is dropped; a portal that is
                // enabled, or a non-portal that is not enabled, is already settled. Every other
                // pairing (Unknown, or False but enabled) falls to the test branch.
                if (_optimalCandidate.getIsCaptivePortal() == BEnum.True && _optimalCandidate.getIsCaptivePortalEnabled() == false ) {
                    if (!disconnectCaptivePortal())
                    {
                        _terminationDescription = "Should have disconnected from captive portal.";
                        _connectivityResource.log(Log.ERROR, _tag, _terminationDescription);
                    }
                } else if (_optimalCandidate.getIsCaptivePortal() == BEnum.True && _optimalCandidate.getIsCaptivePortalEnabled() == true ) {
                    // already categorised, nothing to test
                } else if (_optimalCandidate.getIsCaptivePortal() == BEnum.False && _optimalCandidate.getIsCaptivePortalEnabled() == false) {
                    // already categorised, nothing to test
                } else {
                    _connectivityResource.log(Log.DEBUG, _tag, String.format("%s-(%s) Continuing CP Test",_optimalCandidate.getBSSID(), _optimalCandidate.getSSID()));

                    // if we don't have correct connection info just move on.
                    NetworkInfo networkInfo = _connectionContext.getWifiNetworkInfo();
                    // Returning here saves nothing, so the candidate keeps its earlier
                    // classification and is tested again on a later run.
                    if (networkInfo == null || !networkInfo.isConnected()) {
                        _terminationDescription = String.format("Not connected, connection required for captive portal test: %s",
                                _optimalCandidate.getDescription());
                        _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);
                        return;
                    }

                    // This is a very simple implementation of the test for captive portal.
                    if (networkInfo.getExtraInfo() != null && networkInfo.getExtraInfo().equals("captive_portal_detected")) {
                        SaveCaptivePortalDetails(_optimalCandidate, wifiInfo, dhcpInfo, BEnum.True);
                        if (!disconnectCaptivePortal())
                        {
                            _terminationDescription = "Should have disconnected from captive portal.";
                            _connectivityResource.log(Log.ERROR, _tag, _terminationDescription);
                        }
                    }
                    // we haven't correctly categorized the captive portal state so lets see if we can
                    else {
                        final ConnectivityManager manager = _connectionContext.getConnectivityManager();

                        // This only affects versions of android with multinet capability
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The request is limited to the Wi-Fi transport so the probe cannot go
                            // out over mobile data.
                            final NetworkRequest.Builder builder = new NetworkRequest.Builder();
                            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

                            // onAvailable runs later on a callback thread, outside the surrounding
                            // try, so its own try/catch is the only thing that catches a failed
                            // check.
                            ConnectivityManager.NetworkCallback networkListener = new ConnectivityManager.NetworkCallback() {
                                @Override
                                public void onAvailable(Network network) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        manager.bindProcessToNetwork(network);
                                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                        ConnectivityManager.setProcessDefaultNetwork(network);

                                    try {
                                        doCaptivePortalCheck(wifiInfo,dhcpInfo);
                                    } catch (Exception e) {
                                        _terminationDescription = "Attempt to complete captive portal test failed.";
                                        _connectivityResource.log(Log.ERROR, _tag, _terminationDescription, e);
                                    }
                                    finally {
                                        // Binding is undone in finally so the rest of the
                                        // process's traffic is not left pinned to this network,
                                        // even when the check throws.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                            manager.bindProcessToNetwork(null);
                                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                            ConnectivityManager.setProcessDefaultNetwork(null);
                                    }
                                    // Unregistering after the first callback keeps later
                                    // availability events from repeating the check and saving
                                    // again.
                                    manager.unregisterNetworkCallback(this);
                                }
                            };

                            // The callback stays registered until a Wi-Fi network becomes
                            // available; run() returns at once without a verdict.
                            manager.requestNetwork(builder.build(), networkListener);
                        } else {
                            // Before Lollipop the check runs on the caller's thread, using the
                            // default network.
                            doCaptivePortalCheck(wifiInfo,dhcpInfo);
                        }

                    }
                }
            }
        } catch (Exception ex) {
            _connectivityResource.log(Log.ERROR,
                    _tag,
                    "An exception occurred trying to test captive portal");
            _connectivityResource.log(Log.ERROR, _tag, ex);
        }
    }

    /**
     * Maps the probe onto a portal verdict: no 204 (False) is saved as a portal, a 204 (True) as
     * not a portal, and Unknown as Unknown. The verdict is saved only if the device is still on
     * the candidate's BSSID.
     */
    private void doCaptivePortalCheck(WifiInfo wifiInfo, DhcpInfo dhcpInfo) {
        // Does it answer with a 204? Then not CP
        BEnum received204 = CaptivePortalTest.didReceive204(wifiInfo, _connectivityResource.getContext());
        _connectivityResource.log(Log.DEBUG, _tag, String.format("%s-(%s) received 204 %s",_optimalCandidate.getBSSID(), _optimalCandidate.getSSID(), received204 ));

        // do a check to make sure that we are still connected to the optimal candidate before saving the results
        wifiInfo = _connectionContext.getWifiConnectionInfo();
        if ( wifiInfo!=null && wifiInfo.getBSSID()!=null && Util.isSameBSSID(_optimalCandidate.getBSSID(), wifiInfo.getBSSID()))  {
            switch (received204) {
                case False:
                    SaveCaptivePortalDetails(_optimalCandidate, wifiInfo, dhcpInfo, BEnum.True);
                    break;
                case True:
                    SaveCaptivePortalDetails(_optimalCandidate, wifiInfo, dhcpInfo, BEnum.False);
                    break;
                case Unknown:
                    // No break here, so execution falls into default and leaves the switch just
                    // the same.
                    SaveCaptivePortalDetails(_optimalCandidate, wifiInfo, dhcpInfo, BEnum.Unknown);
                default:
                    break;
            }
            // The values logged here are the ones just set by SaveCaptivePortalDetails.
            _connectivityResource.log(Log.DEBUG, _tag, String.format("%s-(%s) DB Updated. Is CP %s Is CP Enabled %s", _optimalCandidate.getBSSID(), _optimalCandidate.getSSID(), _optimalCandidate.getIsCaptivePortal(), _optimalCandidate.getIsCaptivePortalEnabled()));

            // no 204 came back, so it is treated as a captive portal and disconnected unless allowed
            if(received204!=BEnum.True && received204 == BEnum.False && !_optimalCandidate.getIsCaptivePortalEnabled()) {
                disconnectCaptivePortal();
            }
        }
        else {
            // Nothing is saved on this path, so the candidate's stored state stays as it was
            // before the probe.
            _connectivityResource.log(Log.DEBUG, _tag, String.format("testForCaptivePortal bssid changed from %s to %s while testing for captive portal.", _optimalCandidate.getBSSID(), wifiInfo != null ? wifiInfo.getBSSID() : null));
            return;
        }
    }


    @Override
    public void setOptimalCandidate(AccessPoint access) {
        _optimalCandidate = access;
    }

    @Override
    public boolean getIsNetworkAvailable() {
        return super.getIsNetworkAvailable();
    }

    @Override
    public String getName() {
        return _tag;
    }

    @Override
    public ICommandResult getCommandResult() {
        return super.getCommonCommandResult();
    }
    //endregion

    private boolean disconnectCaptivePortal()
    {
        boolean result = true;

        ConnectionRunner cr = new ConnectionRunner(_connectionContext);
        Disconnect dc = new Disconnect(_connectionContext);
        ICommandResult commandResult = cr.Run(dc);
        if (commandResult.getCommandStatus() != CommandStatus.SUCCESS) {
            _connectivityResource.log(Log.DEBUG, _tag, "Attempted to onDestroy but was not able to for the following reasons. " + commandResult.getTerminationDescription() + " " + commandResult.getCommandStatus());
            result = false;
        }
        return result;
    }
    /**
     * The database update runs first. The in-memory flag is then set on the same AccessPoint, so
     * later reads in this command, such as the log in doCaptivePortalCheck, see the new verdict.
     */
    private void SaveCaptivePortalDetails(AccessPoint accessPoint, WifiInfo wifiInfo, DhcpInfo dhcpInfo, BEnum isCaptivePortal) {
        DatabaseRunner dbr = new DatabaseRunner(_connectionContext.getContext());
        dbr.Run(new UpdateCaptivePortal(_connectionContext, accessPoint,
                ConnectionDetail.convertInfoToConnectionDetail(wifiInfo, dhcpInfo, isCaptivePortal)));

        accessPoint.setIsCaptivePortal(isCaptivePortal);
    }
}
