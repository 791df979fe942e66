// Replacement for the beacon maker's SDK, which no registry serves: told on each scan of the beacons of
// a ranged region.
package com.brtbeacon.sdk;

import com.brtbeacon.sdk.service.RangingResult;

public interface RangingListener {

	void onBeaconsDiscovered(RangingResult rangingResult);
}
