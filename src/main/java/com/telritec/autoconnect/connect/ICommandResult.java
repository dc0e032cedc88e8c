/*
 * Outcome of a connection command: a status, the access point it concerns, and why it terminated.
 * Status and description are settable, so ConnectionRunner can mark a failed run as TERMINATED.
 */
package com.telritec.autoconnect.connect;

import com.telritec.autoconnect.core.AccessPoint;

public interface ICommandResult {
    CommandStatus getCommandStatus();
    void setCommandStatus(CommandStatus value);
    AccessPoint getAccessPoint();
    String getTerminationDescription();
    void setFailedDescription(String failedDescription);
}
