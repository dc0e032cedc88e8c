/*
 * Checks whether Wi-Fi conditions allow a scan and, if they do, starts one. On each intent it
 * builds a fresh scan command and asks it whether the network is available. If so, it hands the
 * command to a connection runner and logs the reason when the run ends terminated. Any exception
 * is logged rather than thrown.
 */
package com.telritec.autoconnect.core;

import android.app.IntentService;
import android.content.Intent;

import com.telritec.autoconnect.connect.CommandStatus;
import com.telritec.autoconnect.connect.ConnectionRunner;
import com.telritec.autoconnect.connect.ICommandResult;
import com.telritec.autoconnect.connect.IConnectionCommand;
import com.telritec.autoconnect.util.ConnectivityResource;

/**
 * This IntentService is responsible for testing the network conditions and, if appropriate, calling
 * Wi-Fi manager to begin a scan.
 */
public class ScanIntentService extends IntentService
{
    private static final String _tag = "ScanIntentService";
    private final ConnectivityResource _connectionContext;

    public ScanIntentService()
    {
        super(_tag);
        // One resource serves every intent this service handles, as both the command's connection
        // context and the logger.
        _connectionContext = new ConnectivityResource(this);
    }

    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        try
        {
            IConnectionCommand scanCommand = new ScanCommand(_connectionContext);
            _connectionContext.log(android.util.Log.DEBUG, _tag, "Evaluate conditions for scanning");
            // This check must come first: it stores the WifiManager that the command's run uses.
            // It returns false when the manager is null, the radio is off, or the radio is busy
            // scanning, authenticating, connecting or obtaining an address.
            if (scanCommand.getIsNetworkAvailable())
            {
                ConnectionRunner cr = new ConnectionRunner(_connectionContext);
                _connectionContext.log(android.util.Log.DEBUG, _tag, "Scan");
                ICommandResult cmdResult = cr.Run(scanCommand);
                // Only a terminated result is logged. Its description is the one the command
                // recorded, such as when startScan returns false.
                if(cmdResult.getCommandStatus() == CommandStatus.TERMINATED)
                {
                    _connectionContext.log(android.util.Log.DEBUG, _tag, cmdResult.getTerminationDescription());
                }
            }
            else
            {
                _connectionContext.log(android.util.Log.DEBUG, _tag, "Conditions not sufficient to scan");
            }
        }
        catch (Exception ex)
        {
            // Catching every exception keeps a failed attempt from leaving onHandleIntent.
            _connectionContext.log(android.util.Log.ERROR, _tag, "Couldn't initiate a scan: " + ex.getMessage());
            _connectionContext.log(android.util.Log.ERROR, _tag, ex);
        }
    }
}
