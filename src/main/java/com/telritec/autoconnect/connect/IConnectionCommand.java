/*
 * Contract that ConnectionRunner drives: it checks getIsNetworkAvailable, then calls run, then
 * reads getCommandResult. setOptimalCandidate passes one command's access point to the next.
 */
package com.telritec.autoconnect.connect;

import com.telritec.autoconnect.core.AccessPoint;

public interface IConnectionCommand {
    String getName();
    void run();
    boolean getIsNetworkAvailable();
    ICommandResult getCommandResult();
    void setOptimalCandidate(AccessPoint accessPoint);
}
