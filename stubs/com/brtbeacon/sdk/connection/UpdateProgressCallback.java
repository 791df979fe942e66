// Replacement for the beacon maker's SDK, which no registry serves: told how a firmware update goes.
package com.brtbeacon.sdk.connection;

import com.brtbeacon.sdk.BRTThrowable;

public interface UpdateProgressCallback {

	void progress(int max, int current);

	void onSuccess();

	void onError(BRTThrowable error);

	/** The beacon has the newest firmware already. */
	void isNew();
}
