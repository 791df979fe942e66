// Replacement for the beacon maker's SDK, which no registry serves: how a beacon's firmware stands
// against the newest that the firmware server offers.
package com.brtbeacon.sdk;

public class Hardware {

	private final boolean hardwareNew;

	public Hardware(boolean hardwareNew) {
		this.hardwareNew = hardwareNew;
	}

	public boolean isHardwareNew() {
		return hardwareNew;
	}
}
