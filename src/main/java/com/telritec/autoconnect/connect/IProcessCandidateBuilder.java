/*
 * Two-step contract: BuildCommands queues the command chain, then ProcessCandidate runs it.
 */
package com.telritec.autoconnect.connect;

public interface IProcessCandidateBuilder {
    void BuildCommands();
    void ProcessCandidate();
}
