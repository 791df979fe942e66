// Replacement for the beacon maker's SDK, which no registry serves: binds the beacon service, checks the
// phone, and scans the beacons in range (the device stand-in) once a second on the main looper for the
// regions that it ranges and monitors.
package com.brtbeacon.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.brtbeacon.sdk.service.BeaconService;
import com.brtbeacon.sdk.service.RangingResult;
import com.brtbeacon.sdk.utils.L;

import device.BeaconsInRange;

public class BRTBeaconManager {

	private static final long SCAN_PERIOD_MILLIS = 1000;
	private static final String PREFERENCES = "brtbeacon";
	private static final String APP_KEY = "appKey";

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<BRTRegion> ranged = new HashSet<BRTRegion>();
	/** Each monitored region with the beacons that the last scan found in it. */
	private final Map<BRTRegion, List<BRTBeacon>> monitored = new HashMap<BRTRegion, List<BRTBeacon>>();
	private RangingListener rangingListener;
	private MonitoringListener monitoringListener;
	private boolean bound;
	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			scan();
		}
	};

	public BRTBeaconManager(Context context) {
		this.context = context;
	}

	public static void registerApp(Context context, String key) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(APP_KEY, key).apply();
	}

	/** The registered key, or null when none was registered. */
	public static String getAppKey(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(APP_KEY, null);
	}

	/** True only when the manifest gives BLUETOOTH and BLUETOOTH_ADMIN and declares BeaconService. */
	public boolean checkPermissionsAndService() {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getServiceInfo(new ComponentName(context, BeaconService.class), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return pm.checkPermission(Manifest.permission.BLUETOOTH, context.getPackageName()) == PackageManager.PERMISSION_GRANTED
				&& pm.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean hasBluetoothle() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/** Binds the service once; a later call finds it ready. */
	public void connect(final ServiceReadyCallback callback) {
		if (bound) {
			callback.onServiceReady();
			return;
		}
		bound = true;
		context.bindService(new Intent(context, BeaconService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				callback.onServiceReady();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
	}

	public void setRangingListener(RangingListener listener) {
		rangingListener = listener;
	}

	public void setMonitoringListener(MonitoringListener listener) {
		monitoringListener = listener;
	}

	public void startRanging(BRTRegion region) throws RemoteException {
		ranged.add(region);
		scanLater();
	}

	public void stopRanging(BRTRegion region) throws RemoteException {
		ranged.remove(region);
	}

	public void startMonitoring(BRTRegion region) throws RemoteException {
		monitored.put(region, new ArrayList<BRTBeacon>());
		scanLater();
	}

	public void stopMonitoring(BRTRegion region) throws RemoteException {
		monitored.remove(region);
	}

	private void scanLater() {
		handler.removeCallbacks(scan);
		handler.postDelayed(scan, SCAN_PERIOD_MILLIS);
	}

	private void scan() {
		List<BRTBeacon> inRange = new ArrayList<BRTBeacon>();
		for (JSONObject values : BeaconsInRange.inRange()) {
			inRange.add(new BRTBeacon(values));
		}
		L.d("scan: " + inRange.size() + " beacons in range");
		for (BRTRegion region : ranged) {
			rangingListener.onBeaconsDiscovered(new RangingResult(inRegion(region, inRange)));
		}
		for (Map.Entry<BRTRegion, List<BRTBeacon>> entry : monitored.entrySet()) {
			List<BRTBeacon> found = inRegion(entry.getKey(), inRange);
			if (entry.getValue().isEmpty() && !found.isEmpty()) {
				monitoringListener.onEnteredRegion(entry.getKey(), found);
			} else if (!entry.getValue().isEmpty() && found.isEmpty()) {
				monitoringListener.onExitedRegion(entry.getKey(), entry.getValue());
			}
			entry.setValue(found);
		}
		if (!ranged.isEmpty() || !monitored.isEmpty()) {
			scanLater();
		}
	}

	private static List<BRTBeacon> inRegion(BRTRegion region, List<BRTBeacon> beacons) {
		List<BRTBeacon> found = new ArrayList<BRTBeacon>();
		for (BRTBeacon beacon : beacons) {
			if (region.matches(beacon)) {
				found.add(beacon);
			}
		}
		return found;
	}
}
