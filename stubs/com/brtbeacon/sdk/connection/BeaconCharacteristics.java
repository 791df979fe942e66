// Replacement for the beacon maker's SDK, which no registry serves: a beacon's values, read from it
// over a connection.
package com.brtbeacon.sdk.connection;

import org.json.JSONObject;

import com.brtbeacon.sdk.BRTBeacon;
import com.brtbeacon.sdk.BRTBeaconPower;

public class BeaconCharacteristics extends BRTBeacon {

	public BeaconCharacteristics(JSONObject values) {
		super(values);
	}

	public int getAdvertisingIntervalMillis() {
		return values.optInt("txInterval");
	}

	public BRTBeaconPower getTxPower() {
		return BRTBeaconPower.values()[values.optInt("txPower")];
	}

	public int getDevolMode() {
		return values.optInt("pMode");
	}

	public int getBatteryIntervalMillis() {
		return values.optInt("batteryInterval");
	}

	public int getTemperatureIntervalMillis() {
		return values.optInt("temperatureInterval");
	}

	public int getLightIntervalMillis() {
		return values.optInt("lightInterval");
	}

	public boolean isAutoSleepEnable() {
		return values.optInt("lightSleep") != 0;
	}
}
