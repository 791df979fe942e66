// Replacement for the beacon maker's SDK, which no registry serves: told on each scan when a monitored
// region is entered or left.
package com.brtbeacon.sdk;

import java.util.List;

public interface MonitoringListener {

	void onEnteredRegion(BRTRegion region, List<BRTBeacon> beacons);

	void onExitedRegion(BRTRegion region, List<BRTBeacon> beacons);
}
