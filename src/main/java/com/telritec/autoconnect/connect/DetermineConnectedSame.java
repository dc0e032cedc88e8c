/*
 * Checks whether the device is currently connected to the candidate handed over by the previous
 * command. run checks four things in order: that WifiInfo exists, that it has a BSSID, that the
 * BSSIDs match, and that the SSIDs match. The first failing check produces a TERMINATED result
 * that carries the candidate and the reason, and passing all four produces SUCCESS.
 * setOptimalCandidate must be called before run.
 */
package com.telritec.autoconnect.connect;

import android.net.wifi.WifiInfo;
import android.util.Log;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.library.log.Util;

public class DetermineConnectedSame extends BaseCommand implements IConnectionCommand {

    private static final String _tag = "DetermineConnectedSame";

    /**
     * Kept here rather than in the base class's common result. It stays null until run or a failed
     * getIsNetworkAvailable sets it.
     */
    private CommandResult _commandResult;

    public DetermineConnectedSame(IConnectionContext swarmContext) {
        super(swarmContext);
    }

    @Override
    public String getName() {
        return _tag;
    }

    /**
     * Command makes sure that the strongest network identified is the same as the identified connected AP
     */
    @Override
    public void run() {
        WifiInfo wifiConnectionInfo = _connectionContext.getWifiConnectionInfo();

        if (wifiConnectionInfo == null) {
            _terminationDescription = String.format("WifiInfo null, AccessPoint not the same as connection. %s", _optimalCandidate);
            _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);
            _commandResult = new CommandResult(_optimalCandidate);
            _commandResult.setFailedDescription(_terminationDescription);
            _commandResult.setCommandStatus(CommandStatus.TERMINATED);
            return;
        }
        else if(Util.isNoBSSID(wifiConnectionInfo.getBSSID())){
            _terminationDescription = String.format("No BSSID, we aren't connected.  AccessPoint not the same as connection. %s", _optimalCandidate);
            _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);
            _commandResult = new CommandResult(_optimalCandidate);
            _commandResult.setFailedDescription(_terminationDescription);
            _commandResult.setCommandStatus(CommandStatus.TERMINATED);
            return;
        }
        else if (!Util.isSameBSSID(wifiConnectionInfo.getBSSID(),_optimalCandidate.getBSSID())) {
            _terminationDescription = String.format("BSSID %s not the same, AccessPoint not the same as connection. %s", wifiConnectionInfo.getBSSID(), _optimalCandidate);
            _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);
            _commandResult = new CommandResult(_optimalCandidate);
            _commandResult.setFailedDescription(_terminationDescription);
            _commandResult.setCommandStatus(CommandStatus.TERMINATED);
            return;
        }
        else if (!Util.isSameSSID(wifiConnectionInfo.getSSID(), _optimalCandidate.getSSID()) ) {
            _terminationDescription = String.format("SSID not the same %s (%s), AccessPoint not the same as connection. %s",
                    wifiConnectionInfo.getSSID(), wifiConnectionInfo.getBSSID(), _optimalCandidate);
            _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);
            _commandResult = new CommandResult(_optimalCandidate);
            _commandResult.setFailedDescription(_terminationDescription);
            _commandResult.setCommandStatus(CommandStatus.TERMINATED);
            return;
        }

        // The success result carries the same candidate, so the next command in a chain receives
        // it unchanged.
        _commandResult = new CommandResult(_optimalCandidate);
        _commandResult.setCommandStatus(CommandStatus.SUCCESS);
    }

    @Override
    public boolean getIsNetworkAvailable() {
        // When the base check fails, a TERMINATED result holding the base class's reason is built
        // here, so ConnectionRunner's getCommandResult call after the skipped run returns it
        // instead of null.
        boolean networkAvailable = super.getIsNetworkAvailable();

        if (!networkAvailable) {
            _commandResult = new CommandResult(_optimalCandidate);
            _commandResult.setFailedDescription(_terminationDescription);
            _commandResult.setCommandStatus(CommandStatus.TERMINATED);
            return false;
        }

        return true;
    }

    @Override
    public ICommandResult getCommandResult() {
        return _commandResult;
    }

    @Override
    public void setOptimalCandidate(AccessPoint optimalCandidate) {
        _optimalCandidate = optimalCandidate;
    }
}
