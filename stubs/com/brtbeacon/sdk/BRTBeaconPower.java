// Replacement for the beacon maker's SDK, which no registry serves: the transmit power levels, in the
// order of their values 0 to 3: -23 dBm, -6 dBm, 0 dBm, 4 dBm.
package com.brtbeacon.sdk;

public enum BRTBeaconPower {
	BRTBeaconPowerLevelMinus23, BRTBeaconPowerLevelMinus6, BRTBeaconPowerLevelDefault, BRTBeaconPowerLevelPlus4
}
