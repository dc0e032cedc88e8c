/*
 * Runs connection commands one at a time and reports each one's result. A static lock serialises
 * commands across every runner instance, and each run is wrapped in a Mint transaction named after
 * the command. An exception from the command becomes a TERMINATED result, so callers always get a
 * result object back.
 */
package com.telritec.autoconnect.connect;

import android.util.Log;

import com.telritec.library.log.MessageLogger;
import com.splunk.mint.Mint;

public class ConnectionRunner {
    private static final String _tag = "ConnectionRunner";
    /**
     * Static, so two runners created for different candidates still never run commands at the same
     * time.
     */
    private static Object _lockObject;
    private MessageLogger _logger;
    static{
        _lockObject = new Object();
    }

    public ConnectionRunner(IConnectionContext context){
        _logger = new MessageLogger(context.getContext(), true);
    }

    /**
     * Runs the command under a shared lock and returns its result
     *
     * @param cmd The IConnectionCommand
     */
    public ICommandResult Run(IConnectionCommand cmd) {
        ICommandResult cr = null;
        synchronized (_lockObject) {

            try {

                Mint.transactionStart(cmd.getName());
                // When the command reports the network as unavailable, run is skipped and the
                // command's own result is returned, which such a command may already have set
                // inside getIsNetworkAvailable.
                if (cmd.getIsNetworkAvailable()) {
                    cmd.run();
                } else {
                    _logger.log(Log.DEBUG, _tag, "Network not available");
                }
                cr = cmd.getCommandResult();
            } catch (Exception ex) {
                final String errorMessage = ex.getMessage();
                if (errorMessage != null) {
                    _logger.log(Log.ERROR, _tag, errorMessage);
                }
                _logger.log(Log.ERROR, _tag, ex);
                // The failure result carries no access point, so a following command in a chain
                // would receive null as its candidate.
                cr = new CommandResult(null);
                cr.setCommandStatus(CommandStatus.TERMINATED);
                cr.setFailedDescription(ex.getLocalizedMessage());
                Mint.transactionCancel(cmd.getName(), "Error");
            } finally {
                // Runs after the cancel as well, so every started transaction is stopped.
                Mint.transactionStop(cmd.getName());
            }
            return cr;
        }
    }
}
