// Replacement for the beacon maker's SDK, which no registry serves: the service that a manager binds
// before it scans; the manifest must declare it. The scans run in the manager.
package com.brtbeacon.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class BeaconService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder();
	}
}
