package com.telritec.autoconnect.core;

import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.telritec.autoconnect.connect.BaseCommand;
import com.telritec.autoconnect.connect.ICommandResult;
import com.telritec.autoconnect.connect.IConnectionCommand;
import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.library.log.Util;

/**
 * A command for scanning for Wi-Fi networks.
 * <p>
 * Basically, this class can be understood in two parts:
 * <p>
 * 1)  Look into the system to determine if the radio is already busy, for example because the OS is
 * connecting, authenticating or scanning.
 * <p>
 * 2)  Initiate a single scan.
 */
public class ScanCommand extends BaseCommand implements IConnectionCommand
{
    private static final String _tag = "ScanCommand";
    /**
     * Set only by getIsNetworkAvailable, which must therefore be called before run; otherwise run
     * dereferences null.
     */
    private WifiManager _wifiManager;

    /**
     * Constructs a scan command.
     * @param connectionContext an initialized context
     */
    public ScanCommand(IConnectionContext connectionContext)
    {
        super(connectionContext);
    }

    /**
     * A friendly name for logging, message boxes, etc.
     * @return the human readable name of the command.
     */
    @Override
    public String getName()
    {
    	
        return _tag;
    }

    /**
     * Having tested to see that the conditions are sufficient, this method will call startScan on the OS,
     * queuing up a scan result.
     */
    @Override
    public void run()
    {
        _connectivityResource.log(android.util.Log.INFO, _tag, "Initiating scan");
    	
        // startScan only requests a scan, and results arrive later, so a true return does not mean
        // results are ready.
        boolean result = _wifiManager.startScan();
        if (!result)
        {
            // A false return is recorded as the termination description rather than thrown.
            _terminationDescription = "Was unable to start the scan";
        }
    }

    /**
     * Since scans can always be initiated, if the device is ready to scan, according to the OS, we return true.
     * <p>
     * However, if we are trying to connect or scan, we will return false.
     */
    @Override
	public boolean getIsNetworkAvailable()
    {
    	// Returns false when the Wi-Fi manager is missing, the radio is off, or the OS reports a
    	// busy state. With no Wi-Fi network info at all, a scan is allowed.
    	boolean returnValue = false;
    	
        // Check with the connection context to see if there are any impediment to connecting
        _wifiManager = _connectionContext.getWifiManager();
        if (_wifiManager == null)
        {
            _connectivityResource.log(android.util.Log.DEBUG, _tag, "Wifi Manager was null, cannot proceed to scan");
        	return false;        	
        }
        
        if (_wifiManager.isWifiEnabled() == false)
        {
            _connectivityResource.log(android.util.Log.DEBUG, _tag, "Wifi radio is off, cannot proceed to scan");
        	return false;        	
        }

        NetworkInfo activeNetworkInfo = _connectionContext.getWifiNetworkInfo();
        if (activeNetworkInfo == null)
        {
        	returnValue = true;
        }
        else
        {
            String detailedState = Util.getNetworkInfoDetailedDescription(activeNetworkInfo);
            _connectivityResource.log(android.util.Log.DEBUG, _tag, String.format("Initiate connection determination. Network State is: %s", detailedState));

	        // Now check the state of the OS
	        NetworkInfo.DetailedState networkInfoState = activeNetworkInfo.getDetailedState();               
	        
	        // Each newer detailed state is compared only on platform levels that define it, so
	        // older devices never touch the constant.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
	        		&& networkInfoState == NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK)
	        {
	        	returnValue = true;
	        }
	        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
	        		&& networkInfoState == NetworkInfo.DetailedState.VERIFYING_POOR_LINK)
	        {
	        	returnValue = true;
	        }
	        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
	        		&& networkInfoState == NetworkInfo.DetailedState.BLOCKED)
	        {
	        	returnValue = true;
	        }
	        else
	        {
		        // Supported States
		        switch (networkInfoState)
		        {
		            case FAILED:
		                returnValue = true;
		                break;
		                
		            case CONNECTED:
		                returnValue = true;
		                break;
		                
		            case DISCONNECTED:
		                 returnValue = true;
		                 break;
		                                
		            case DISCONNECTING:
		                returnValue = true;
		                break;
		               
		            case IDLE:                
		                returnValue = true;
		                break;
		                
		            case SUSPENDED:
		                returnValue = true;
		                break;
		            
		            // The radio is busy
		            case SCANNING:
			        case AUTHENTICATING:
			        case CONNECTING:
			        case OBTAINING_IPADDR:
			        	returnValue = false;
		                break;

		            // Any state not listed throws. ScanIntentService catches and logs it, so no
		            // scan is started.
		            default:
			            throw new IllegalStateException("unknown OS state encountered: " + detailedState);
		        }
	        }
        }
    
        return returnValue;
    }
    
    @Override
    public ICommandResult getCommandResult()
    {
        return super.getCommonCommandResult();
    }

	@Override
	public void setOptimalCandidate(AccessPoint optimalCandidate) 
	{
		// No action needed here.
	}

}
