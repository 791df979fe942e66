// Stand-in for a device: the phone's radio and the beacons in range of it, by mac, fed by the start's
// "beacon {json}" and "gone MAC" lines. A beacon is held under the module's own reply keys, and its
// app key under "key".
package device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconsInRange {

	private static final String DEFAULTS = "{name:'',uuid:'00000000-0000-0000-0000-000000000000',major:0,minor:0,"
			+ "mPower:-59,rssi:-59,battery:100,temperature:20,light:0,version:772,firmware:1,broadcastMode:0,"
			+ "eddystoneUrl:'',txInterval:500,txPower:2,pMode:0,batteryInterval:0,temperatureInterval:0,"
			+ "lightInterval:0,lightSleep:0,key:'00000000000000000000000000000000'}";

	private static final Map<String, JSONObject> beacons = new LinkedHashMap<String, JSONObject>();
	/** What each beacon held when it came in range: its factory settings. */
	private static final Map<String, JSONObject> factory = new HashMap<String, JSONObject>();

	/** Puts a beacon in range, or changes the one of that mac. */
	public static void put(JSONObject values) throws JSONException {
		String mac = values.getString("mac").toUpperCase(Locale.ROOT);
		beacons.putIfAbsent(mac, new JSONObject(DEFAULTS));
		write(mac, values);
		factory.putIfAbsent(mac, get(mac));
	}

	public static void gone(String mac) {
		beacons.remove(mac.toUpperCase(Locale.ROOT));
		factory.remove(mac.toUpperCase(Locale.ROOT));
	}

	public static void clear() {
		beacons.clear();
		factory.clear();
	}

	/** What the beacons in range advertise now. */
	public static List<JSONObject> inRange() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String mac : beacons.keySet()) {
			list.add(get(mac));
		}
		return list;
	}

	/** What the beacon of that mac holds now, or null when it is not in range. */
	public static JSONObject get(String mac) {
		JSONObject beacon = beacons.get(mac.toUpperCase(Locale.ROOT));
		return beacon == null ? null : merge(new JSONObject(), beacon);
	}

	/** Stores the values given into the beacon of that mac. */
	public static void write(String mac, JSONObject values) {
		merge(beacons.get(mac.toUpperCase(Locale.ROOT)), values);
	}

	/** The beacon's own factory reset: its settings go back to those it came in range with, its key stays. */
	public static void reset(String mac) {
		JSONObject settings = merge(new JSONObject(), factory.get(mac.toUpperCase(Locale.ROOT)));
		settings.remove("key");
		write(mac, settings);
	}

	private static JSONObject merge(JSONObject target, JSONObject values) {
		try {
			for (Iterator<String> keys = values.keys(); keys.hasNext();) {
				String key = keys.next();
				target.put(key, values.get(key));
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return target;
	}
}
