// Replacement for the beacon maker's SDK, which no registry serves.
package com.brtbeacon.sdk;

public class Utils {

	/** The distance in metres by the log-distance path-loss model in free space: mPower is the rssi at one metre. */
	public static double computeAccuracy(BRTBeacon beacon) {
		return Math.pow(10, (beacon.getMeasuredPower() - beacon.getRssi()) / 20.0);
	}
}
