// Replacement for the beacon maker's SDK, which no registry serves: told how a write into a beacon ends.
package com.brtbeacon.sdk.connection;

import com.brtbeacon.sdk.BRTThrowable;

public interface WriteCallback {

	void onSuccess();

	void onError(BRTThrowable error);
}
