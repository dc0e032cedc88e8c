package com.telritec.autoconnect.connect;

import android.util.Log;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.core.AccessPointCollection;
import com.telritec.autoconnect.core.AccessPointFactory;
import com.telritec.autoconnect.core.StrongestCandidateParcelable;
import com.telritec.library.entity.BEnum;

/**
 * This item contains a minimal amount of information, so it needs the AccessPointCollection instance
 * to fill out all the information the access point contains.
 */
public class IdentifyCandidate extends BaseCommand implements IConnectionCommand {

    /**
     * The tag string differs from the class name; log filters must use this value.
     */
    private static final String _tag = "IdentifyStrongestNetwork";
    private StrongestCandidateParcelable _scp;

    public IdentifyCandidate(StrongestCandidateParcelable scp, IConnectionContext swarmContext) {
        super(swarmContext);
        _scp = scp;
    }

    @Override
    public String getName() {
        return _tag;
    }

    /**
     * Command to find the access point we want to determine the connection status for.
     */
    @Override
    public void run() {
        _connectivityResource.log(Log.DEBUG, _tag, "Run");
        // The collection is searched first because its entries hold fuller information than the
        // parcelable. Scan results are only the fallback.
        _optimalCandidate = AccessPointCollection.getInstance().findAP(_scp.getBssid(), _scp.getSsid());

        //Nothing yet? Make sure we have absolutely no clue about the current situation
        if (_optimalCandidate == null) {
            _connectivityResource.log(Log.DEBUG, _tag, "Couldn't identify parcilable candidate in access point collection: " + _scp.getBssid() + " (" + _scp.getSsid() + ")");
            //Fall back to looking the candidate up in the scan results.
            AccessPointFactory apf = new AccessPointFactory(_connectionContext.getContext());
            _optimalCandidate = apf.getAccessPointFromScanResults(_scp.getBssid(), _scp.getSsid());

            //Nothing still? weird, bail out
            if (_optimalCandidate == null) {
                // Only a termination description is recorded and _optimalCandidate stays null. The
                // result is then built from this state by getCommonCommandResult.
                _terminationDescription = "Couldn't identify parcilable candidate in result collection: " + _scp.getBssid() + " (" + _scp.getSsid() + ")";
                _connectivityResource.log(Log.WARN, _tag, _terminationDescription);
                return;
            } else {
                _connectivityResource.log(Log.DEBUG, _tag, "Identified candidate from scan results: " + _optimalCandidate.getDescription());
            }
        }

        _connectivityResource.log(Log.INFO, _tag, String.format("Identified strongest access point %s", _optimalCandidate.getDescription()));

        // A captive portal that is not enabled only records a termination description. The
        // candidate stays set and run() returns normally.
        if (_optimalCandidate.getIsCaptivePortal() == BEnum.True && !_optimalCandidate.getIsCaptivePortalEnabled()) {
            _terminationDescription = String.format("The candidate is captive portal and is not captive portal enabled %s (%s), not sufficient for connection", _optimalCandidate.getBSSID(), _optimalCandidate.getSSID());
            _connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);
        }

    }

    /**
     * This command does not depend on the current network state.
     *
     * @return Always true.
     */
    @Override
    public boolean getIsNetworkAvailable() {
        return true;
    }

    @Override
    public ICommandResult getCommandResult() {
        return super.getCommonCommandResult();
    }

    /**
     * The candidate always comes from the parcelable given to the constructor, so a value passed
     * here is ignored.
     */
    @Override
    public void setOptimalCandidate(AccessPoint accessPoint) {
    }

}
