// Replacement for the beacon maker's SDK, which no registry serves: the beacons of one ranging scan.
package com.brtbeacon.sdk.service;

import java.util.List;

import com.brtbeacon.sdk.BRTBeacon;

public class RangingResult {

	public final List<BRTBeacon> beacons;

	public RangingResult(List<BRTBeacon> beacons) {
		this.beacons = beacons;
	}
}
