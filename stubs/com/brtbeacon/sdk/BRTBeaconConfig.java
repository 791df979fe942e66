// Replacement for the beacon maker's SDK, which no registry serves: the values to write into a beacon;
// what is not set is not written.
package com.brtbeacon.sdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BRTBeaconConfig {

	private final Map<String, Object> values = new HashMap<String, Object>();

	/** The values set, under the beacon's keys. */
	public JSONObject getValues() {
		return new JSONObject(values);
	}

	public void setName(String name) {
		values.put("name", name);
	}

	public void setUuid(String uuid) {
		values.put("uuid", uuid);
	}

	public void setMajor(int major) {
		values.put("major", major);
	}

	public void setMinor(int minor) {
		values.put("minor", minor);
	}

	public void setMeasuredPower(int measuredPower) {
		values.put("mPower", measuredPower);
	}

	public void setAdIntervalMillis(int millis) {
		values.put("txInterval", millis);
	}

	public void setTxPower(BRTBeaconPower power) {
		values.put("txPower", power.ordinal());
	}

	public void setdevolMode(int mode) {
		values.put("pMode", mode);
	}

	public void setBatteryIntervalMillis(int millis) {
		values.put("batteryInterval", millis);
	}

	public void setTemperatureIntervalMillis(int millis) {
		values.put("temperatureInterval", millis);
	}

	public void setLightIntervalMillis(int millis) {
		values.put("lightInterval", millis);
	}

	public void setAutoSleepEnable(int enable) {
		values.put("lightSleep", enable);
	}

	public void setAdvMode(int mode) {
		values.put("broadcastMode", mode);
	}

	public void setUrl(String url) {
		values.put("eddystoneUrl", url);
	}
}
