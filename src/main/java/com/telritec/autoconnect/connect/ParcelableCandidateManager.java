/*
 * Connects to a candidate received as a parcel by running a chain of commands: identify the
 * candidate, check that it is sufficient, then connect. BuildCommands hands the chain to the
 * shared StrongestNetworkCommand singleton. ProcessCandidate iterates whatever that singleton
 * returns, so BuildCommands must run first. Each command receives the access point from the
 * previous result. The chain stops at the first TERMINATED result. A TEST_CAPTIVE_PORTAL result
 * runs a captive portal test and then ends processing.
 */
package com.telritec.autoconnect.connect;

import android.util.Log;

import com.telritec.autoconnect.core.StrongestCandidateParcelable;
import com.telritec.library.log.MessageLogger;
import com.splunk.mint.Mint;

import java.util.ArrayList;

public class ParcelableCandidateManager implements IProcessCandidateBuilder {
    private static final String _tag = "ParcelableCandidateManager";

    private IConnectionContext _context;
    /**
     * Used only to assemble the chain before handing it to the shared singleton; ProcessCandidate
     * does not read it.
     */
    private ArrayList<IConnectionCommand> commands;
    private StrongestCandidateParcelable _candidate;
    private ConnectionRunner _connectionRunner;
    private MessageLogger _logger;

    public ParcelableCandidateManager(IConnectionContext context, StrongestCandidateParcelable candidate) {
        _context = context;
        commands = new ArrayList<IConnectionCommand>();
        _candidate = candidate;
        _connectionRunner = new ConnectionRunner(_context);
        _logger = new MessageLogger(_context.getContext(), true);
    }

    @Override
    public void BuildCommands() {
        IdentifyCandidate ic = new IdentifyCandidate(_candidate, _context);
        // The explicit indexes 0, 1 and 2 fix the run order: identify, then sufficiency check,
        // then connect.
        commands.add(0, ic);

        SufficientToConnect stc = new SufficientToConnect(_context);
        commands.add(1, stc);

        Connect connect = new Connect(_context);
        commands.add(2, connect);

        StrongestNetworkCommand.INSTANCE.bulkCommand(commands);
    }

    @Override
    public void ProcessCandidate() {
        try {
            ICommandResult cr = null;

            Mint.transactionStart("ParcelableCandidateManager");

            for (IConnectionCommand command : StrongestNetworkCommand.INSTANCE.getCommands()) {
                _logger.log(Log.DEBUG, _tag, "Running command: " + command.toString());
                // On the first iteration cr is null, so the first command keeps whatever candidate
                // it already has.
                if (cr != null) {
                    //Pass the access point from the previous command along the chain.
                    command.setOptimalCandidate(cr.getAccessPoint());
                }

                cr = _connectionRunner.Run(command);

                switch (cr.getCommandStatus()) {
                    // SUCCESS moves on to the next command; when the loop finishes, every command
                    // has succeeded.
                    case SUCCESS:
                        break;
                    case TERMINATED:
                        _logger.log(Log.DEBUG, _tag, "Candidate Process terminated: " + cr.getTerminationDescription());
                        return;
                    case TEST_CAPTIVE_PORTAL:
                        // The captive portal test receives the access point from the result that
                        // requested it; its outcome is only logged, and no further chain commands
                        // run.
                        IConnectionCommand c = new TestCaptivePortalCommand(_context);
                        c.setOptimalCandidate(cr.getAccessPoint());
                        cr = _connectionRunner.Run(c);
                        _logger.log(Log.DEBUG, _tag,
                                String.format("Captive Portal resulted in %s %s",
                                        cr.getCommandStatus(), cr.getTerminationDescription()));
                        return;
                    default:
                        // An unhandled status throws, is caught below, is logged, and cancels the
                        // transaction.
                        throw new IllegalStateException("This switch statement does not have all the states: " + cr.getCommandStatus().toString());
                }
            }
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Unable to complete processing commands");
            _logger.log(Log.ERROR, _tag, ex.getMessage());
            Mint.transactionCancel("ParcelableCandidateManager", "Error");
        } finally {
            Mint.transactionStop("ParcelableCandidateManager");
        }
    }

}
