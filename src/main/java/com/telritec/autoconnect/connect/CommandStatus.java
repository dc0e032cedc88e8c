/*
 * Outcome states for command results; CommandResult starts every result at NONE.
 */
package com.telritec.autoconnect.connect;

/**
 * Reasonable states
 */
public enum CommandStatus {

    NONE, SUCCESS, TERMINATED, TEST_CAPTIVE_PORTAL

}
