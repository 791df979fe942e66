// Replacement for the beacon maker's SDK, which no registry serves: told once the beacon service is bound.
package com.brtbeacon.sdk;

public interface ServiceReadyCallback {

	void onServiceReady();
}
