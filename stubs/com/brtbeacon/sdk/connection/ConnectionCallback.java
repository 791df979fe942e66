// Replacement for the beacon maker's SDK, which no registry serves: told how a connection ends up.
package com.brtbeacon.sdk.connection;

import com.brtbeacon.sdk.BRTThrowable;

public interface ConnectionCallback {

	void onAuthenticated(BeaconCharacteristics characteristics);

	void onAuthenticationError(BRTThrowable error);

	void onDisconnected();
}
