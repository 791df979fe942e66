// Replacement for the beacon maker's SDK, which no registry serves: a region of beacons; a null value
// filters nothing.
package com.brtbeacon.sdk;

import java.util.Objects;

public class BRTRegion {

	private final String id;
	private final String uuid;
	private final String macAddress;
	private final Integer major;
	private final Integer minor;

	public BRTRegion(String id, String uuid, String macAddress, Integer major, Integer minor) {
		this.id = id;
		this.uuid = uuid;
		this.macAddress = macAddress;
		this.major = major;
		this.minor = minor;
	}

	public String getUuid() {
		return uuid;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public Integer getMajor() {
		return major;
	}

	public Integer getMinor() {
		return minor;
	}

	/** A uuid matches with or without dashes and in either case, a mac in either case. */
	boolean matches(BRTBeacon beacon) {
		return (uuid == null || uuid.replace("-", "").equalsIgnoreCase(beacon.getUuid().replace("-", "")))
				&& (macAddress == null || macAddress.equalsIgnoreCase(beacon.getMacAddress()))
				&& (major == null || major == beacon.getMajor())
				&& (minor == null || minor == beacon.getMinor());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BRTRegion)) {
			return false;
		}
		BRTRegion r = (BRTRegion) o;
		return Objects.equals(id, r.id) && Objects.equals(uuid, r.uuid) && Objects.equals(macAddress, r.macAddress)
				&& Objects.equals(major, r.major) && Objects.equals(minor, r.minor);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, uuid, macAddress, major, minor);
	}
}
