package com.telritec.autoconnect.core;

import com.telritec.autoconnect.util.PreferenceHandler;

/**
 * This class is used to organize fair handover logic which may be re-used across
 * different modules
 */
public class Handover
{
	// The Max and Min Rssi are the hard max and min
	// signals we'll observe.
	public static final int MAX_RSSI = -45;
	public static final int MIN_RSSI = -100;

	//this is a score or score level used to decipher at which score we weight for an aggressive behavior
	private static final int AGGRESSIVE_THRESHOLD_SIGNAL_LEVEL = 4;

	// This is a signal level or score level used to decipher at
	// which point we wait for conservative behavior
	private static final int CONSERVATIVE_THRESHOLD_SIGNAL_LEVEL = 1;

	/**
	 * True when the scanned signal beats the connected one by at least the hysteresis. For
	 * example, -60 against -70 at aggression 1 is a difference of 10, above the margin of about
	 * 4.9.
	 */
	public static boolean isAtOrAboveHysteresis(int connectedSignal, int scanSignal)
	{
		double threshold = getHysteresis();

		int difference = scanSignal - connectedSignal;
		if (difference >= threshold)
		{
			return true;
		}

		return false;
	}

	/**
	 * Only a signal strictly below the threshold counts. A signal equal to it returns false.
	 */
	public static boolean connectionIsAtOrBelowThreshold(int connectedSignal)
	{
		double threshold = getThreshold();
		if (connectedSignal < threshold)
			return true;

		return false;
	}

	// The conservative threshold is scaled towards MAX_RSSI by the aggression level.
	public static double getThreshold()
	{
		// With a range of 55 the conservative value is -100 + 13.75 = -86.25. Level 0 gives
		// -86.25, level 1 gives exactly -45, and level 2 gives about -23.5.
		double AggressionLevel = PreferenceHandler.getInstance().getAggressionLevel();

		double DiffRssi = MAX_RSSI - MIN_RSSI;
		double RssiPerSignal = DiffRssi / 4;
		double CWF_ThresholdRSSI_ConservativeValue = MIN_RSSI + CONSERVATIVE_THRESHOLD_SIGNAL_LEVEL * RssiPerSignal;

		double RssiRatio = MAX_RSSI / CWF_ThresholdRSSI_ConservativeValue;
		double RssiRatioPower = Math.pow(RssiRatio, AggressionLevel);

		double RssiThreshold = CWF_ThresholdRSSI_ConservativeValue * RssiRatioPower;
		return RssiThreshold;
	}

	public static double getHysteresis()
	{
		// The margin is 55 * 0.089^level: 55 at level 0, about 4.9 at level 1 and about 0.44 at
		// level 2.
		double AggressionLevel = PreferenceHandler.getInstance().getAggressionLevel();

		double DiffRssi = MAX_RSSI - MIN_RSSI;
		double RssiHysteresis = DiffRssi * (Math.pow(0.089, AggressionLevel));

		return RssiHysteresis;
	}

}
