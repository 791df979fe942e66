// The start: does the app engine's part and no more. Under Robolectric, the Android host, it builds the
// module as the engine does and runs the calls file given as -Dcalls=FILE (see README.md).
package com.renrera.beacon.sdk;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import device.BeaconsInRange;
import server.FirmwareServer;

/**
 * Runs as a JUnit test so that Robolectric builds the Android host; without -Dcalls,
 * System.getProperty returns null and run fails at Paths.get.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/** Builds the module as the engine does, on a phone with Bluetooth LE and its Bluetooth on. */
	static BrightBeaconSDK start() {
		// The feature and the adapter are set before construction, so the module starts on a phone
		// that passes its checks; a test may switch either off afterwards.
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return new BrightBeaconSDK(new UZWebView(application));
	}

	/** A JavaScript call: jsmethod_NAME with the arguments given; each reply goes to callback. */
	static void call(BrightBeaconSDK module, String name, JSONObject args, UZModuleContext.Callback callback) throws Exception {
		// getMethod finds only public methods, and it looks the name up with the jsmethod_ prefix,
		// so startRanging calls jsmethod_startRanging.
		Method method = BrightBeaconSDK.class.getMethod("jsmethod_" + name, UZModuleContext.class);
		// Refuses a public method that lacks UzJavascriptMethod, so only methods exposed to
		// JavaScript can be run this way.
		if (!method.isAnnotationPresent(UzJavascriptMethod.class)) {
			throw new NoSuchMethodException(name);
		}
		method.invoke(module, new UZModuleContext(args, callback));
		// Runs the tasks already due on the main looper without moving its clock, so replies
		// posted at once arrive before call returns, while scans posted a second ahead wait.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		BrightBeaconSDK module = start();
		NotificationManager notifications = module.getContext().getSystemService(NotificationManager.class);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			// The first word is the command and the rest, spaces kept, is its argument: gone
			// C4:BE:84:00:00:01 gives the command gone with the mac as its argument.
			String[] words = line.trim().split("\\s+", 2);
			String arg = words.length > 1 ? words[1] : "";
			if (words[0].isEmpty() || words[0].startsWith("#")) {
				continue;
			} else if (words[0].equals("beacon")) {
				BeaconsInRange.put(new JSONObject(arg));
			} else if (words[0].equals("gone")) {
				BeaconsInRange.gone(arg);
			} else if (words[0].equals("firmware")) {
				FirmwareServer.offer(new JSONObject(arg));
			} else if (words[0].equals("bluetooth")) {
				// Any argument other than on turns Bluetooth off.
				shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(arg.equals("on"));
			} else if (words[0].equals("wait")) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
			} else {
				final String name = words[0];
				// The notifications already posted are kept, so only those this call posts get
				// printed.
				List<Notification> before = shadowOf(notifications).getAllNotifications();
				// A method line with no argument is called with an empty JSON object.
				call(module, name, new JSONObject(arg.isEmpty() ? "{}" : arg), (ret, err, delete) ->
						System.out.println(name + " ret=" + ret + " err=" + err + " delete=" + delete));
				for (Notification n : shadowOf(notifications).getAllNotifications()) {
					if (!before.contains(n)) {
						System.out.println("notification title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
								+ " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
								+ " userInfo=" + shadowOf(n.contentIntent).getSavedIntents()[0].getStringExtra("userInfo"));
					}
				}
			}
		}
	}
}
