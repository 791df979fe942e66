// Replacement for the beacon maker's SDK, which no registry serves: a connection to one beacon in range
// (the device stand-in), authenticated with an app key, that reads, writes and updates it.
package com.brtbeacon.sdk.connection;

import java.util.Collections;

import org.json.JSONObject;

import android.content.Context;

import com.brtbeacon.sdk.BRTBeacon;
import com.brtbeacon.sdk.BRTBeaconConfig;
import com.brtbeacon.sdk.BRTThrowable;
import com.brtbeacon.sdk.Hardware;

import device.BeaconsInRange;
import server.FirmwareServer;

public class BRTBeaconConnection {

	private static final int AUTHENTICATION_ERROR = 1;
	private static final int WRITE_ERROR = 2;
	private static final int UPDATE_ERROR = 3;
	private static final int PACKET_BYTES = 20;

	private final BRTBeacon beacon;
	private final ConnectionCallback callback;
	private String appKey;
	private boolean connected;

	public BRTBeaconConnection(Context context, BRTBeacon beacon, ConnectionCallback callback) {
		this.beacon = beacon;
		this.callback = callback;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void connect() {
		JSONObject values = BeaconsInRange.get(beacon.getMacAddress());
		if (values == null) {
			callback.onDisconnected();
		} else if (!values.optString("key").equals(appKey)) {
			callback.onAuthenticationError(new BRTThrowable(AUTHENTICATION_ERROR, "app key refused by the beacon"));
		} else {
			connected = true;
			callback.onAuthenticated(new BeaconCharacteristics(values));
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public void close() {
		connected = false;
	}

	public void setBeaconCharacteristic(BRTBeaconConfig config, WriteCallback callback) {
		if (writable(callback)) {
			BeaconsInRange.write(beacon.getMacAddress(), config.getValues());
			callback.onSuccess();
		}
	}

	/** Back to the beacon's factory settings; its key stays. */
	public void setDefault(WriteCallback callback) {
		if (writable(callback)) {
			BeaconsInRange.reset(beacon.getMacAddress());
			callback.onSuccess();
		}
	}

	public void resetKey(String key, WriteCallback callback) {
		if (writable(callback)) {
			BeaconsInRange.write(beacon.getMacAddress(), new JSONObject(Collections.singletonMap("key", key)));
			appKey = key;
			callback.onSuccess();
		}
	}

	private boolean writable(WriteCallback callback) {
		JSONObject values = BeaconsInRange.get(beacon.getMacAddress());
		if (connected && values != null && values.optString("key").equals(appKey)) {
			return true;
		}
		callback.onError(new BRTThrowable(WRITE_ERROR, "not connected, or the app key is not the beacon's"));
		return false;
	}

	/** Null when the firmware server offers nothing for the connection's hardware type, or the beacon is gone. */
	public Hardware checkHardware() {
		JSONObject newest = FirmwareServer.newest(beacon.getHardwareType());
		JSONObject values = BeaconsInRange.get(beacon.getMacAddress());
		if (newest == null || values == null) {
			return null;
		}
		return new Hardware(values.optInt("firmware") >= newest.optInt("firmware"));
	}

	/** Sends the newest firmware's image in packets of 20 bytes, telling the progress after each. */
	public void updateHardware(UpdateProgressCallback callback) {
		Hardware hardware = connected ? checkHardware() : null;
		if (hardware == null) {
			callback.onError(new BRTThrowable(UPDATE_ERROR, "not connected, or no firmware known"));
			return;
		}
		if (hardware.isHardwareNew()) {
			callback.isNew();
			return;
		}
		JSONObject newest = FirmwareServer.newest(beacon.getHardwareType());
		int size = newest.optInt("size");
		for (int sent = 0; sent < size;) {
			sent = Math.min(sent + PACKET_BYTES, size);
			callback.progress(size, sent);
		}
		BeaconsInRange.write(beacon.getMacAddress(), new JSONObject(Collections.singletonMap("firmware", newest.optInt("firmware"))));
		callback.onSuccess();
	}
}
