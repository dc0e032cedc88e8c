package com.telritec.autoconnect.connect;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.util.ConnectivityResource;
import com.telritec.library.log.Util;

/**
 * 
 * Has common properties and methods for command operations
 * 
 */
public abstract class BaseCommand {

	private static final String _tag = "BaseCommand";
	/**
	 * A non-null value marks the command as terminated. Neither this class nor Connect resets it,
	 * so once set, the command keeps reporting TERMINATED.
	 */
	protected String _terminationDescription;
	protected AccessPoint _optimalCandidate;
	protected ConnectivityResource _connectivityResource;

	protected IConnectionContext _connectionContext;

	public BaseCommand(IConnectionContext context) {

		_connectionContext = context;
		_connectivityResource = new ConnectivityResource(context.getContext());
	}

	/**
	 * The status is SUCCESS unless a termination description was recorded. The candidate is
	 * attached in either case and may be null.
	 */
	protected ICommandResult getCommonCommandResult() {

		CommandResult cr = new CommandResult(_optimalCandidate);
		
		if (_terminationDescription != null) {
			
			cr.setCommandStatus(CommandStatus.TERMINATED);
			cr.setFailedDescription(_terminationDescription);
		
		} else {
			
			cr.setCommandStatus(CommandStatus.SUCCESS);
		}

		return cr;
	}

	/**
	 * Returns true if the WiFi state allows a connection to be initiated, false
	 * if WiFi is unavailable or a connection attempt is already in progress.
	 * 
	 * @return true if swarm should initiate connection, false otherwise
	 */
	public boolean getIsNetworkAvailable() {

		boolean shouldInitiate = false;

		WifiManager wifiManager = _connectionContext.getWifiManager();

		if (!wifiManager.isWifiEnabled()) {

			shouldInitiate = false;
			_terminationDescription = "WiFi is not enabled. Can't process candidate";

			if (_optimalCandidate != null) {
				
				_terminationDescription = String.format("WiFi is not enabled. Can't process candidate %s", _optimalCandidate.getDescription());
			}
			
			_connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);

		} else {

			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			if (wifiInfo == null) {

				shouldInitiate = false;
				_terminationDescription = "No WiFiInfo available.";

				if (_optimalCandidate != null) {
					
					_terminationDescription = String.format("No WiFiInfo available. Can't process candidate %s", _optimalCandidate.getDescription());
				}
				
				_connectivityResource.log(Log.DEBUG, _tag, _terminationDescription);

			} else {

				NetworkInfo info = _connectionContext.getWifiNetworkInfo(); 
				
				// No NetworkInfo for WiFi is treated as free to connect.
				if (info == null) {

					shouldInitiate = true;

				} else {

					String detailedState = Util.getNetworkInfoDetailedDescription(info);
					
					_connectivityResource.log(Log.DEBUG, _tag, String.format("Initiate connection determination. Network State is: %s", detailedState));

					NetworkInfo.DetailedState state = info.getDetailedState();
					// Each SDK check guards a DetailedState constant that older platforms lack: 17
					// for CAPTIVE_PORTAL_CHECK, 16 for VERIFYING_POOR_LINK, 14 for BLOCKED. These
					// states are handled here because the switch below would throw on them.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && (state == NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK)) {
						shouldInitiate = true;
					} else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (state == NetworkInfo.DetailedState.VERIFYING_POOR_LINK)) {
						shouldInitiate = true;
					} else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (state == NetworkInfo.DetailedState.BLOCKED)) {
						// By Review, this may refer to a wifi that is less than
						// ideal but otherwise usable, perhaps we don't really
						// want to connect, on the other hand, online checking may
						// be can't sense if turning wifi off and on again may
						// lead to a usable connection.
						shouldInitiate = true;

					} else {

						switch (state) {
						case CONNECTED:
							// A request for a connection to an Access Point,
							// after IP is configured, is
							// actually a request to reconnect, at a minimum
							// we should force disconnect first
							// and then re-connect.
							shouldInitiate = true;
							break;
						case FAILED:
							// Currently many operations areas failed. Over
							// time we will have more feedback and make more
							// intelligent choices. Our failures may have been
							// recorded as an unconnectable state.
							shouldInitiate = true;

							break;
						case IDLE:
							shouldInitiate = true;
							break;

						case SUSPENDED:
							// Dead zone, though closed
							// networks can show up as failed behavior, unless
							// the user is in a dead zone, they ought to be
							// open or they'll show up again.
							shouldInitiate = true;
							break;

						case DISCONNECTED:
							// By review, in practice we can initiate from here
							shouldInitiate = true;
							break;

						case CONNECTING:
							// Don't override an attempt to connect.
							shouldInitiate = false;
							break;

						case SCANNING:
							// Scanning is not a connection attempt, so a
							// connection may be initiated.
							shouldInitiate = true;
							break;

						case DISCONNECTING:
							// We have had trouble with a candidate, just give up
							// and back away.
							shouldInitiate = false;
							break;

						// Mid-connection steps are left alone so an ongoing attempt is not
						// interrupted.
						case OBTAINING_IPADDR:
						case AUTHENTICATING:
							shouldInitiate = false;
							break;

						// Any state not listed, including states added in later platforms, throws
						// to the caller instead of returning false.
						default:
							throw new IllegalStateException("unknown OS state encountered: " + detailedState);
						}
					}
				}
			}
		}

		return shouldInitiate;
	}
}
