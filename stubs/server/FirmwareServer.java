// Stand-in for the beacon maker's firmware server, which can't be had: the newest firmware it offers
// for each hardware type, {"version":TYPE,"firmware":NUMBER,"size":BYTES}, fed by the start's
// "firmware {json}" lines.
package server;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FirmwareServer {

	private static final Map<Integer, JSONObject> newest = new HashMap<Integer, JSONObject>();

	public static void offer(JSONObject firmware) {
		newest.put(firmware.optInt("version"), firmware);
	}

	/** The newest firmware for that hardware type, or null when none is offered. */
	public static JSONObject newest(int hardwareType) {
		return newest.get(hardwareType);
	}

	public static void clear() {
		newest.clear();
	}
}
