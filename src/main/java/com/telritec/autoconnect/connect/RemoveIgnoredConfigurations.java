/*
 * Removes the saved configurations for every in-range access point that shares the parcel's SSID,
 * using ConfigurationSet. It does not depend on the network state or on a chained candidate. It
 * stops early with a recorded reason when the SSID is null or nothing is in range. A removal
 * failure is logged and recorded instead of being thrown, so ConnectionRunner sees a normal
 * completion.
 */
package com.telritec.autoconnect.connect;

import android.content.Context;
import android.util.Log;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.core.AccessPointCollection;
import com.telritec.autoconnect.core.ConfigurationSet;
import com.telritec.autoconnect.core.StrongestCandidateParcelable;

import java.util.List;

public class RemoveIgnoredConfigurations extends BaseCommand implements IConnectionCommand {
    private static final String _tag = "RemoveIgnoredConfigurations";
    private StrongestCandidateParcelable _scp;
    private Context _context;

    public RemoveIgnoredConfigurations(IConnectionContext swarmContext, StrongestCandidateParcelable scp) {
        super(swarmContext);
        this._context = swarmContext.getContext();
        this._scp = scp;
    }

    @Override
    public String getName() {
        return _tag;
    }

    @Override
    public void run() {
        final String ssid = _scp.getSsid();

        if (ssid == null) {
            _terminationDescription = "SSID is null, cannot proceed";
            _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);
            return;
        }

        // Example: for an SSID with two access points in range, both are passed to removeAndSave
        // in a single call.
        List<AccessPoint> accessPointList = AccessPointCollection.getInstance().GetInRange(ssid);
        // With no access points in range, nothing is removed and only the reason is recorded.
        if (accessPointList.isEmpty()) {
            _terminationDescription = String.format("There are no networks in range for ssid %s to ignore", ssid);
            _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);
            return;
        }

        try {
            // Any exception here is absorbed, so the command's result comes from the base class
            // with this reason rather than from ConnectionRunner's failure path.
            ConfigurationSet.INSTANCE.removeAndSave(accessPointList);
        } catch (Exception ex) {
            _terminationDescription = "Unable to retrieve all the values";
            _connectivityResource.log(Log.ERROR, _tag, _terminationDescription);
            _connectivityResource.log(Log.ERROR, _tag, ex);
        }
    }

    @Override
    public boolean getIsNetworkAvailable() {
        return true;//Don't depend on current network state.
    }

    @Override
    public ICommandResult getCommandResult() {
        return super.getCommonCommandResult();
    }

    @Override
    public void setOptimalCandidate(AccessPoint optimalCandidate) {
    }

}
