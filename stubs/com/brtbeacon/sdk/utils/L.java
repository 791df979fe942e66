// Replacement for the beacon maker's SDK, which no registry serves: its debug log.
package com.brtbeacon.sdk.utils;

import android.util.Log;

public class L {

	private static boolean debug;

	public static void enableDebugLogging(boolean enable) {
		debug = enable;
	}

	public static void d(String message) {
		if (debug) {
			Log.d("BRTBeacon", message);
		}
	}
}
