/*
 * Exposes whether a scan has sufficient power, as a boolean.
 */
package com.telritec.autoconnect.core;

public interface IScan
{
	public boolean getHasSufficientPower();
}
