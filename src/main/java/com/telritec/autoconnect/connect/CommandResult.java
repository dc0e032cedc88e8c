/*
 * Mutable holder for a command's outcome: the access point it concerned, a status, and a failure
 * text. BaseCommand builds one from its candidate and sets TERMINATED with the description, or
 * SUCCESS.
 */
package com.telritec.autoconnect.connect;

import com.telritec.autoconnect.core.AccessPoint;

public class CommandResult implements ICommandResult {

	private String _failedDescription;
	private CommandStatus _commandStatus;
	private AccessPoint _ap;

	public CommandResult() {
		_commandStatus = CommandStatus.NONE;
	}

	public CommandResult(AccessPoint ap) {
	    
	    _commandStatus = CommandStatus.NONE;
		_ap = ap;
	}

	@Override
	public AccessPoint getAccessPoint() {

		return _ap;
	}

	@Override
	public CommandStatus getCommandStatus() {

		return _commandStatus;
	}

	@Override
	public void setCommandStatus(CommandStatus status) {

		_commandStatus = status;

	}

	/**
	 * Returns the text stored by setFailedDescription; it is null when none was set.
	 */
	@Override
	public String getTerminationDescription() {

		return _failedDescription;
	}

	@Override
	public void setFailedDescription(String failedDescription) {

		_failedDescription = failedDescription;
	}

}
