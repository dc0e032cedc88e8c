/*
 * Turns Wi-Fi broadcast intents, NetworkInfo, SupplicantState and WifiManager values into readable
 * strings for logging, and adds small helpers to compare SSIDs and BSSIDs, format an int IP
 * address and stamp GMT times. Each intent reader pulls one extra. If the extra is missing, it
 * logs a debug line under the shared tag and returns fixed placeholder text; otherwise it hands
 * the value to the matching description method. The description methods test constants tied to an
 * API level before their general switch, so those constants are read only when the running SDK
 * level is new enough. All methods are static and keep no state.
 */
package com.telritec.library.log;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class Util {
	/**
	 * Debug log tag used by every intent reader below when an extra is missing.
	 */
	private static final String tag = "log.Util";
	
	/**
	 * Reads EXTRA_NEW_RSSI, an int extra, as text. Without that extra the result is "No RSSI".
	 */
	public static String getRSSIIFFConnected(Intent intent){
		// hasExtra is tested first because getIntExtra alone would return the 0 default for a
		// missing extra, and that could not be told apart from a real reading.
		String rssi = intent.hasExtra(WifiManager.EXTRA_NEW_RSSI) ? String.valueOf(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0)) : null;
		
		//Are we connected?
		if (rssi == null) {
			Log.d(tag, "No RSSI within intent");
			rssi = "No RSSI";	
			return rssi;
		}
		return rssi;
	}
	
	public static String getBSSIDIfConnected(Intent intent)
	{
		String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
		
		if (bssid == null) {
			Log.d(tag, "No BSSID within intent");
			bssid = "No BSSID";
			return bssid;
		}
		
		return bssid;
	}
	
	public static String getDetailedNetworkState(Intent intent) {
		String detailedNetworkStateString = "";
		
		// A present extra is cast to NetworkInfo without a type check; a missing one yields the
		// placeholder text instead of a description.
		Parcelable networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (networkInfo == null) {
			Log.d(tag, "No parcelable network info");
			detailedNetworkStateString = "No network info";
		}
		else {
			NetworkInfo info = (NetworkInfo) networkInfo;
			NetworkInfo.DetailedState detailedState = info.getDetailedState();
			detailedNetworkStateString = Util.getDetailedState(detailedState);
		}
		
		return detailedNetworkStateString;
	}
	
	public static String getWifiState(Intent intent) {
		// -1 is the sentinel for a missing extra. A present value that is not one of the five
		// WifiManager state constants comes back as null from getWifiStateDescription.
		int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
		
		String wifiStateDescription = "";
		
		if (wifiState == -1) {
			Log.d(tag, "No value stored for WifiManager.EXTRA_WIFI_STATE");
			wifiStateDescription = "No WiFi state";
			return wifiStateDescription;
		}
		else {
			wifiStateDescription = getWifiStateDescription(wifiState);
		}
		
		return wifiStateDescription;	
	}
	
	public static String getPreviousWifiState(Intent intent) {
		// Same sentinel handling as getWifiState, applied to the previous-state extra.
		int oldWifiState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1);
		
		String previousWifiStateDescription = "";
		
		if (oldWifiState == -1) {
			Log.d(tag, "No value stored for WifiManager.EXTRA_PREVIOUS_WIFI_STATE");
			previousWifiStateDescription = "No previous WiFi state";
			return previousWifiStateDescription;
		}
		else {
			previousWifiStateDescription = getWifiStateDescription(oldWifiState);
		}
		
		return previousWifiStateDescription;
	}
	
	public static String getSupplicantNewState(Intent intent) {
		// A present extra is cast to SupplicantState; a missing one returns the placeholder before
		// any description lookup.
		Parcelable object = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
		
		String newSupplicantStateDescription = "";
		
		if (object == null) {
			Log.d(tag, "No Parcelable Supplicant value found");
			newSupplicantStateDescription = "No Supplicant value";
			return newSupplicantStateDescription;
		}
		else {
			SupplicantState newSupplicantState = (SupplicantState) object;
			newSupplicantStateDescription = getSupplicantStateDescription(newSupplicantState);
		}
		
		return newSupplicantStateDescription;
	}
	
	/**
	 * The default case leaves the description unset, so any int outside the five listed constants
	 * returns null rather than text.
	 */
	public static String getWifiStateDescription(int wifiState){
		String wifiStateDescription = null;
		
		switch (wifiState) {
		
		case WifiManager.WIFI_STATE_DISABLING:
			wifiStateDescription = "Disabling Wifi State";
			break;
		case WifiManager.WIFI_STATE_DISABLED:
			wifiStateDescription = "Wifi State Disabled";
			break;
		case WifiManager.WIFI_STATE_ENABLING:
			wifiStateDescription = "Enabling Wifi State";
			break;
		case WifiManager.WIFI_STATE_ENABLED:
			wifiStateDescription = "Wifi State Enabled";
			break;
		case WifiManager.WIFI_STATE_UNKNOWN:
			wifiStateDescription = "Unknown Wifi State";
			break;
		default:
			break;
		}
		
		return wifiStateDescription;
	}
	
	/**
	 * There is no default case, so a State constant not listed here returns null. A null state
	 * throws NullPointerException from the enum switch.
	 */
	public static String getNetworkInfoStateDescription(NetworkInfo.State state)
	{
		String stateDescription = null;
		switch (state)
		{
			case CONNECTING:
				stateDescription = "Connecting to Network";
				break;
			case CONNECTED:
				stateDescription = "Connected to Network";
				break;
			case DISCONNECTED:
				stateDescription = "Disconnected from Network";
				break;
			case DISCONNECTING:
				stateDescription = "Disconnecting from Network";
				break;
			case SUSPENDED:
				stateDescription = "Suspended Network";
				break;
			case UNKNOWN:
				stateDescription = "Unknown Network change";
				break;
		}
		return stateDescription;
	}
	
	/**
	 * INTERFACE_DISABLED is matched before the switch and only on Ice Cream Sandwich or later, so
	 * the constant is read only where the running platform has it.
	 */
	public static String getSupplicantStateDescription(SupplicantState state) {
		String supplicantState = null;
		
		//Add a special case for the Interface Disabled supplicant state
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			if (state == SupplicantState.INTERFACE_DISABLED) {
				supplicantState = "Interface Disabled";
				return supplicantState;
			}
		
		// Any state not matched above and not listed here falls to the default fallback text.
		switch (state) {
		case ASSOCIATED:
			supplicantState = "Associated";
			break;
		case ASSOCIATING:
			supplicantState = "Associating";
			break;
		case AUTHENTICATING:
			supplicantState = "Authenticating";
			break;
		case COMPLETED:
			supplicantState = "Completed";
			break;
		case DISCONNECTED:
			supplicantState = "Disconnected";
			break;
		case DORMANT:
			supplicantState = "Dormant";
			break;
		case FOUR_WAY_HANDSHAKE:
			supplicantState = "Four way handshake";
			break;
		case GROUP_HANDSHAKE:
			supplicantState = "Group handshake";
			break;
		case INACTIVE:
			supplicantState = "Inactive";
			break;
		case INVALID:
			supplicantState = "Invalid";
			break;
		case SCANNING:
			supplicantState = "Scanning";
			break;
		case UNINITIALIZED:
			supplicantState = "Unitialized";
			break;
		default:
			supplicantState = "Unidentified Suplicant State";
			break;
		}

		return supplicantState;
	}
	
	public static String getDetailedState(DetailedState detailedState)
	{
		String detailedStateString = null;
		
		//Add special states for API levels that have them.
		//These level specific checks happen before the general switch below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (detailedState == DetailedState.CAPTIVE_PORTAL_CHECK) {
				detailedStateString = "Captive Portal Check";
				return detailedStateString;
			}	
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (detailedState == DetailedState.VERIFYING_POOR_LINK) {
				detailedStateString = "Verifying Poor Link";
				return detailedStateString;
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (detailedState == DetailedState.BLOCKED) {
				detailedStateString = "Blocked";
				return detailedStateString;
			}
		}

		// Unlisted constants, including the level-specific ones on platforms too old for their
		// checks, get "Unknown".
		switch (detailedState) {
		case AUTHENTICATING:
			detailedStateString = "Authenticating";
			break;
		case CONNECTING:
			detailedStateString = "Connecting";
			break;
		case DISCONNECTING:
			detailedStateString = "Disconnecting";
			break;
		case SCANNING:
			detailedStateString = "Scanning";
			break;
		case OBTAINING_IPADDR:
			detailedStateString = "Obtaining IP Address";
			break;
		case FAILED:
			detailedStateString = "Failed";
			break;
		case SUSPENDED:
			detailedStateString = "Suspended";
			break;
		case CONNECTED:
			detailedStateString = "Connected";
			break;
		case DISCONNECTED:
			detailedStateString = "Disconnected";
			break;
		case IDLE:
			detailedStateString = "Idle";
			break;
		default:
			detailedStateString = "Unknown";
			break;
		}
		
		return detailedStateString;
	}
	
	public static String getSupplicantError(Intent intent) {
		// -1 marks a missing extra, 0 reads as no error, and ERROR_AUTHENTICATING has its own
		// text. Any other code is returned as its digits, so 7 becomes "7".
		int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);

		String errorDescription = "";

		if (error == -1) {
			Log.d(tag, "No WifiManager.EXTRA_SUPPLICANT_ERROR value is stored");
			errorDescription = "Undeterminable Error";
			return errorDescription;
		} else if (error == 0)
			errorDescription = "No Error";
		else if (error == WifiManager.ERROR_AUTHENTICATING)
			errorDescription = "Error authenticating";
		else
			errorDescription = String.valueOf(error);

		return errorDescription;
	}
		
	public static String getSupplicantConnected(Intent intent) {
		
		String connected = "";
		
		// hasExtra is tested first because the false default of getBooleanExtra would hide a
		// missing extra. When the extra is present, the result is "true" or "false".
		if(intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED)) {
			connected = String.valueOf(intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false));
		}
		else {
			Log.d(tag, "No value stored for WifiManager.EXTRA_SUPPLICANT_CONNECTED");
			connected = "No Supplicant Connected Data";
		}
		
		return connected;
	}
		
	public static String getExtraInfo(NetworkInfo networkInfo) {
		// A null extra-info value becomes an empty string. A null networkInfo throws
		// NullPointerException.
		return (networkInfo.getExtraInfo() == null) ? "" : networkInfo.getExtraInfo();
	}
	
	public static String getReason(NetworkInfo networkInfo) {
		return (networkInfo.getReason() == null) ? "" : networkInfo.getReason();
	}
	
	public static boolean isNoBSSID(String bssid) {
		// Null, empty and the exact literal 00:00:00:00:00:00 count as no BSSID. The comparison is
		// exact and case-sensitive, so the "No BSSID" placeholder from getBSSIDIfConnected returns
		// false.
		if(bssid == null || bssid.length() == 0 || bssid.equals("00:00:00:00:00:00"))
			return true;
			
		return false;
	}
	
	public static String IntegerToIPAddress( int ipAddress)
	{
        return ( ipAddress & 0xFF) + "." +
                    ((ipAddress >> 8 ) & 0xFF) + "." +
                        ((ipAddress >> 16 ) & 0xFF) + "." +
                        ( ipAddress >> 24 & 0xFF ) ;
	}
	
	public static boolean isSameBSSID(String BSSID1, String BSSID2) {
		// If either side is null the result is false, even when both are null; otherwise it is an
		// exact, case-sensitive match.
		if (BSSID1 == null || BSSID2 == null)
			return false;
		
		return BSSID1.equals(BSSID2);
	}
	
	public static boolean isSameSSID(String SSID1, String SSID2) {
		
		if (SSID1 == null || SSID2 == null)
			return false;
		// Every double quote is removed, not only those at the ends, so "\"Home\"" and "Home"
		// compare equal; case still matters.
		String tempSSID1 = SSID1.replaceAll("\"", "");
		String tempSSID2 = SSID2.replaceAll("\"", "");
		
		//we are matching SSID, so we don't care about quotes
		return tempSSID1.equals(tempSSID2);
	}
	
	public static String getWifiInfoQuickString(String bssid, String ssid) {
		
		// Nulls are swapped for the text "null" before stripping, so bssid null with ssid
		// "\"Home\"" gives "null(Home)".
		if (bssid == null)
			bssid = "null";
		
		if (ssid == null)
			ssid = "null";
		
		ssid = Util.stripQuoteOffSSID(ssid);
		
		return bssid + "(" + ssid +")";
	}
	
	public static String stripQuoteOffSSID(String ssid) {
		// Null is passed through as null, and empty text comes back unchanged; otherwise every
		// double quote is removed.
		if (ssid == null)
			return null;
		if (ssid.length() == 0)
			return ssid;
		
		String tempSSID = ssid.replaceAll("\"", "");
		return tempSSID;
	}
	
	public static String getGMTTimeWithMilliseconds() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// The four-letter S field pads milliseconds to four digits, so 7 ms prints as "0007", and
		// a colon rather than a dot separates it from the seconds.
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss:SSSS");
		dateFormat.setTimeZone(cal.getTimeZone());
		String time = dateFormat.format(cal.getTime());
		return time;
	}
	
	public static String getDate() {
		// The date is taken in GMT, so near midnight it can differ from the device's local date.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		dateFormat.setTimeZone(cal.getTimeZone());
		String date = dateFormat.format(cal.getTime());
		return date;
	}
	
	public static String getGMTTime() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		dateFormat.setTimeZone(cal.getTimeZone());
		String time = dateFormat.format(cal.getTime());
		return time;
	}
	
	public static String getNetworkInfoDetailedDescription(NetworkInfo networkInfo)
	{
		// Unlike the other NetworkInfo helpers, a null argument raises IllegalArgumentException
		// here instead of NullPointerException.
		if (networkInfo == null)
			throw new IllegalArgumentException("NetworkInfo is null.");
		
		String extraInfo = "None";
		String reason = "None";
		String networkSubtype = "None";
		String networkType = "None";
		
		if (networkInfo.getExtraInfo() != null)
			extraInfo = networkInfo.getExtraInfo();
		if (networkInfo.getReason() != null)
			reason = networkInfo.getReason();
		if (networkInfo.getSubtypeName() != null)
			networkSubtype = networkInfo.getSubtypeName();
		if (networkInfo.getTypeName() != null)
			networkType = networkInfo.getTypeName();
		
		// The eleven %s placeholders are filled in argument order, so adding a field means
		// changing the format text and the argument list together.
		String networkInfoDetailedString = String.format("State %s DetailedState %s isConnected %s isAvailable " +
				"%s isConnectedOrConnecting %s isFailover %s isRoaming " +
				"%s Extra Info %s reason %s networkSubtype " +
				"%s networkType %s", 
				networkInfo.getState(), 
				networkInfo.getDetailedState(), 
				networkInfo.isConnected(), 
				networkInfo.isAvailable(),
				networkInfo.isConnectedOrConnecting(),
				networkInfo.isFailover(),
				networkInfo.isRoaming(),
				extraInfo,
				reason,
				networkSubtype,
				networkType);
		
		return networkInfoDetailedString;
	}
	
	public static String getCoarseGrainedState(NetworkInfo networkInfo)
	{
		// A null networkInfo throws NullPointerException, and an unlisted state gives null.
		return getNetworkInfoStateDescription(networkInfo.getState());
	}
}
