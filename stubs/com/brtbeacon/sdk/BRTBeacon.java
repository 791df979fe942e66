// Replacement for the beacon maker's SDK, which no registry serves: a beacon, as its advertisement gives it.
package com.brtbeacon.sdk;

import org.json.JSONObject;

public class BRTBeacon {

	protected final JSONObject values;
	private String macAddress;
	private int hardwareType;

	public BRTBeacon() {
		this(new JSONObject());
	}

	/** A beacon from the values that it advertises, under the module's own keys. */
	public BRTBeacon(JSONObject values) {
		this.values = values;
		macAddress = values.optString("mac");
		hardwareType = values.optInt("version");
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setHardwareType(int hardwareType) {
		this.hardwareType = hardwareType;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public int getHardwareType() {
		return hardwareType;
	}

	public String getName() {
		return values.optString("name");
	}

	public String getUuid() {
		return values.optString("uuid");
	}

	public int getMajor() {
		return values.optInt("major");
	}

	public int getMinor() {
		return values.optInt("minor");
	}

	public int getMeasuredPower() {
		return values.optInt("mPower");
	}

	public int getRssi() {
		return values.optInt("rssi");
	}

	public int getBattery() {
		return values.optInt("battery");
	}

	public int getTemperature() {
		return values.optInt("temperature");
	}

	public int getLight() {
		return values.optInt("light");
	}

	public int getFirmwareNum() {
		return values.optInt("firmware");
	}

	public int getAdvMode() {
		return values.optInt("broadcastMode");
	}

	public String getUrl() {
		return values.optString("eddystoneUrl");
	}
}
