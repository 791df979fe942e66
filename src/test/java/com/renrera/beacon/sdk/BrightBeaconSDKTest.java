/*
 * Exercises the JavaScript methods of BrightBeaconSDK under Robolectric, invoking each through
 * Example as the app engine would and checking the JSON it replies with. Every test starts from a
 * new module on a phone with Bluetooth LE enabled, one beacon in range and no firmware offered.
 * Tests change what the phone sees through the static BeaconsInRange and FirmwareServer, then move
 * the main looper's clock forward a second at a time so that ranging and monitoring scans run.
 * Replies land in a list in the order they arrive, so tests can count them as well as read them.
 */
package com.renrera.beacon.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import device.BeaconsInRange;
import server.FirmwareServer;

@RunWith(RobolectricTestRunner.class)
public class BrightBeaconSDKTest {

	private static final String KEY = "0123456789abcdef0123456789abcdef";
	private static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
	private static final String MAC = "C4:BE:84:00:00:01";

	private BrightBeaconSDK module;

	@Before
	public void setUp() throws Exception {
		// Both keep their state in statics that outlive a test, so they are emptied before the
		// module is built and the beacon is added.
		BeaconsInRange.clear();
		FirmwareServer.clear();
		module = Example.start();
		BeaconsInRange.put(new JSONObject("{mac:'" + MAC + "',name:'door',uuid:'" + UUID + "',major:1,minor:2,rssi:-65}"));
	}

	/** A JavaScript call; the list gathers its replies, each the err object when there is one, else ret. */
	private List<JSONObject> call(String name, String args) throws Exception {
		final List<JSONObject> replies = new ArrayList<JSONObject>();
		// Example.call drains the main looper before it returns, so replies sent at once are
		// already in the list; replies from later scans keep appending to the same list as the
		// clock advances.
		Example.call(module, name, new JSONObject(args), (ret, err, delete) -> replies.add(err != null ? err : ret));
		return replies;
	}

	private JSONObject reply(String name, String args) throws Exception {
		List<JSONObject> replies = call(name, args);
		assertEquals(1, replies.size());
		return replies.get(0);
	}

	private static void scan() {
		// Moves the clock forward one second, which runs the scan that BRTBeaconManager posts
		// SCAN_PERIOD_MILLIS ahead; that scan posts the next one while anything is ranged or
		// monitored, so each call here runs one scan.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private JSONObject connect(String args) throws Exception {
		return reply("connectBeacon", "{mac:'" + MAC + "'" + args + "}");
	}

	@Test
	public void registerAppKeyIsUsedByALaterConnection() throws Exception {
		// The beacon now asks for KEY, and the connection below passes no key, so it can only
		// succeed with the key registered just before it.
		BeaconsInRange.put(new JSONObject("{mac:'" + MAC + "',key:'" + KEY + "'}"));
		assertTrue(reply("registerAppKey", "{key:'" + KEY + "'}").getBoolean("status"));
		assertTrue(connect("").getBoolean("status"));
	}

	@Test
	public void keyRules() throws Exception {
		// A five-character key and an absent key are both refused, each with its own message.
		assertEquals("APPKEY注册失败", reply("registerAppKey", "{key:'short'}").getString("error"));
		assertEquals("key不能为空", reply("registerAppKey", "{}").getString("error"));
		assertTrue("32 zeros with no key registered", connect("").getBoolean("status"));
		// A connection offering KEY to a beacon that was given no key is refused with code 1, the
		// value of the stub's AUTHENTICATION_ERROR.
		assertEquals(1, connect(",key:'" + KEY + "'").getInt("code"));
		assertEquals("mac不能为空", reply("connectBeacon", "{}").getString("error"));
		BeaconsInRange.gone(MAC);
		assertEquals("连接断开", connect("").getString("error"));
	}

	@Test
	public void startRangingRepliesEachSecondWithTheBeaconsInRange() throws Exception {
		List<JSONObject> replies = call("startRanging", "{}");
		scan();
		JSONObject beacon = replies.get(0).getJSONArray("list").getJSONObject(0);
		assertEquals(MAC, beacon.getString("mac"));
		// Expects 10 to the power 0.3, about 1.995 metres, for this beacon, compared to within
		// 1e-9.
		assertEquals(Math.pow(10, 6 / 20.0), beacon.getDouble("distance"), 1e-9);
		// The second scan sees only the new beacon, so each reply lists what is in range at that
		// scan, not everything seen so far.
		BeaconsInRange.put(new JSONObject("{mac:'C4:BE:84:00:00:02'}"));
		BeaconsInRange.gone(MAC);
		scan();
		assertEquals("C4:BE:84:00:00:02", replies.get(1).getJSONArray("list").getJSONObject(0).getString("mac"));
	}

	@Test
	public void stopRangingEndsTheReplies() throws Exception {
		List<JSONObject> first = call("startRanging", "{}");
		List<JSONObject> replies = call("startRanging", "{}");
		connect("");
		// This call's replies go to a list that is dropped, so only ranging replies are counted
		// below.
		call("startMonitoring", "{major:1}");
		scan();
		assertTrue(reply("stopRanging", "{}").getBoolean("status"));
		// Scans keep running after the stop because a region is still monitored, so a total of one
		// reply shows that the ranging itself ended.
		scan();
		assertEquals("one reply a scan, and none after the stop", 1, first.size() + replies.size());
	}

	@Test
	public void startMonitoringRepliesOnEnteringAndLeaving() throws Exception {
		BeaconsInRange.gone(MAC);
		// The region's uuid has no dashes and is in lower case; BRTRegion.matches still pairs it
		// with the beacon's dashed, upper-case uuid.
		List<JSONObject> replies = call("startMonitoring", "{uuid:'" + UUID.replace("-", "").toLowerCase() + "',in:1,out:1}");
		scan();
		BeaconsInRange.put(new JSONObject("{mac:'" + MAC + "',uuid:'" + UUID + "'}"));
		scan();
		// A second scan with the beacon still there changes nothing and must send no reply; the
		// scan after it goes sends the exit, carrying the beacons from the scan before.
		scan();
		BeaconsInRange.gone(MAC);
		scan();
		assertEquals(2, replies.size());
		assertEquals(1, replies.get(0).getInt("state"));
		assertEquals(2, replies.get(1).getInt("state"));
		assertEquals(MAC, replies.get(1).getJSONArray("list").getJSONObject(0).getString("mac"));
	}

	@Test
	public void regionRules() throws Exception {
		assertEquals("Region不正确", reply("startMonitoring", "{uuid:'E2C56DB5'}").getString("error"));
		assertEquals("Region不正确", reply("startMonitoring", "{in:1}").getString("error"));
		call("startMonitoring", "{mac:'" + MAC.toLowerCase() + "',in:1}");
		call("startMonitoring", "{major:1,minor:3,in:1}");
		// The latest call's callback, in and out take the events of every region monitored.
		List<JSONObject> replies = call("startMonitoring", "{uuid:'" + UUID + "',out:1}");
		// In this scan the beacon enters the mac and uuid regions, but the latest call asked for
		// no entry events, so nothing is replied yet.
		scan();
		BeaconsInRange.gone(MAC);
		scan();
		assertEquals("the mac and dashed uuid regions leave, major 1 minor 3 never held it", 2, replies.size());
		assertEquals(2, replies.get(0).getInt("state"));
		assertEquals(2, replies.get(1).getInt("state"));
	}

	@Test
	public void stopMonitoringTakesTheRegionOffAndItsEventsStop() throws Exception {
		List<JSONObject> first = call("startMonitoring", "{major:1,in:1,out:1}");
		List<JSONObject> replies = call("startMonitoring", "{minor:9,in:1,out:1}");
		// For the stop to take effect, the region built from {major:1} must equal the one that was
		// started, since BRTRegion.equals compares every field.
		assertTrue(reply("stopMonitoring", "{major:1}").getBoolean("status"));
		scan();
		// The beacon, with minor 2, is outside the minor 9 region, and the major 1 region is gone,
		// so the scan sends no event.
		assertEquals(0, first.size() + replies.size());
		reply("stopMonitoring", "{minor:9}");
		assertEquals("无监听的Regin", reply("monitorRegions", "{}").getString("error"));
	}

	@Test
	public void monitorRegionsListsTheRegionsStarted() throws Exception {
		assertEquals(0, reply("monitorRegions", "{}").getInt("code"));
		call("startMonitoring", "{uuid:'" + UUID + "',major:1}");
		call("startMonitoring", "{mac:'" + MAC + "'}");
		JSONObject regions = reply("monitorRegions", "{}");
		assertEquals(2, regions.getJSONArray("regions").length());
		assertEquals(UUID, regions.getJSONArray("regions").getJSONObject(0).getString("uuid"));
		assertEquals(MAC, regions.getJSONArray("regions").getJSONObject(1).getString("mac"));
	}

	@Test
	public void getBeaconReturnsTheLastRangedListOrTheLastExit() throws Exception {
		assertEquals(0, reply("getBeacon", "{}").getJSONArray("list").length());
		BeaconsInRange.put(new JSONObject("{mac:'C4:BE:84:00:00:02'}"));
		call("startRanging", "{}");
		scan();
		call("stopRanging", "{}");
		// The list from the last ranging scan, two beacons, is still there after ranging stops;
		// leaving the mac region later replaces it with the one beacon that region held.
		assertEquals(2, reply("getBeacon", "{}").getJSONArray("list").length());
		call("startMonitoring", "{mac:'" + MAC + "',out:1}");
		scan();
		BeaconsInRange.gone(MAC);
		scan();
		assertEquals(1, reply("getBeacon", "{}").getJSONArray("list").length());
	}

	@Test
	public void sendLocalNotificationPostsIt() throws Exception {
		assertTrue(reply("sendLocalNotification", "{action:'Welcome',msg:'door',userInfo:'door'}").getBoolean("status"));
		reply("sendLocalNotification", "{action:'Welcome',msg:'hall',userInfo:'hall'}");
		NotificationManager manager = module.getContext().getSystemService(NotificationManager.class);
		// Each notification must open with the userInfo of its own message, so posting the second
		// must not change the intent extras of the first.
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			assertEquals("Welcome", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			String msg = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
			assertEquals("each opens with its own userInfo", msg, shadowOf(n.contentIntent).getSavedIntents()[0].getStringExtra("userInfo"));
		}
	}

	@Test
	public void connectBeaconRepliesWithTheBeaconsValues() throws Exception {
		JSONObject beacon = connect(",key:'00000000000000000000000000000000'").getJSONObject("beacon");
		assertEquals("door", beacon.getString("name"));
		assertEquals(MAC, beacon.getString("mac"));
		assertEquals(2, beacon.getInt("minor"));
	}

	@Test
	public void isBeaconConnectedAfterConnecting() throws Exception {
		connect("");
		assertTrue(reply("isBeaconConnected", "{}").getBoolean("status"));
	}

	@Test
	public void disconnectBeaconClosesTheConnection() throws Exception {
		connect("");
		assertTrue(reply("disconnectBeacon", "{}").getBoolean("status"));
		assertFalse(reply("isBeaconConnected", "{}").getBoolean("status"));
		assertEquals("not connected", 0, reply("writeBeaconValues", "{major:7}").getInt("code"));
	}

	@Test
	public void writeBeaconValuesChangesOnlyTheValuesGiven() throws Exception {
		connect("");
		assertTrue(reply("writeBeaconValues", "{major:7,txPower:3,lightSleep:1}").getBoolean("status"));
		// Connecting again rereads the beacon's values, so the reply shows what was written; minor
		// was not written and keeps its setUp value of 2.
		JSONObject beacon = connect("").getJSONObject("beacon");
		assertEquals(7, beacon.getInt("major"));
		assertEquals(2, beacon.getInt("minor"));
		assertEquals(3, beacon.getInt("txPower"));
		assertTrue(beacon.getBoolean("lightSleep"));
		// The test expects a txPower that is not a number to become level 0, and an out-of-range 9
		// to become level 2, the ordinal of BRTBeaconPowerLevelDefault.
		reply("writeBeaconValues", "{txPower:'loud'}");
		assertEquals(0, connect("").getJSONObject("beacon").getInt("txPower"));
		reply("writeBeaconValues", "{txPower:9}");
		assertEquals(2, connect("").getJSONObject("beacon").getInt("txPower"));
	}

	@Test
	public void checkBeaconFirmwareUpdate() throws Exception {
		connect("");
		// The firmware server offers nothing yet, so checkHardware returns null and the module
		// replies with an error.
		assertEquals("检查固件更新失败", reply("checkBeaconFirmwareUpdate", "{}").getString("error"));
		FirmwareServer.offer(new JSONObject("{version:772,firmware:5,size:100}"));
		assertTrue(reply("checkBeaconFirmwareUpdate", "{}").getBoolean("update"));
	}

	@Test
	public void updateBeaconFirmwareWithProgressRisesTo100() throws Exception {
		FirmwareServer.offer(new JSONObject("{version:772,firmware:5,size:50}"));
		connect("");
		List<JSONObject> replies = call("updateBeaconFirmwareWithProgress", "{}");
		// With size 50, updateHardware sends 20, 40, then 50 bytes, one progress reply each, and
		// 20 of 50 is the 40 percent of the first reply.
		assertEquals(3, replies.size());
		assertEquals(40, replies.get(0).getInt("progress"));
		assertEquals(100, replies.get(2).getInt("progress"));
		// The update wrote the offered firmware number into the beacon, so it is now current;
		// updating again gets isNew, which the module answers with progress 100.
		assertFalse(reply("checkBeaconFirmwareUpdate", "{}").getBoolean("update"));
		assertEquals(100, reply("updateBeaconFirmwareWithProgress", "{}").getInt("progress"));
	}

	@Test
	public void resetBeaconRestoresItsFactorySettings() throws Exception {
		connect("");
		reply("writeBeaconValues", "{major:7,name:'hall'}");
		assertTrue(reply("resetBeacon", "{}").getBoolean("status"));
		JSONObject beacon = connect("").getJSONObject("beacon");
		assertEquals(1, beacon.getInt("major"));
		assertEquals("door", beacon.getString("name"));
	}

	@Test
	public void resetBeaconAppKeySetsTheKeyTo32Zeros() throws Exception {
		BeaconsInRange.put(new JSONObject("{mac:'" + MAC + "',key:'" + KEY + "'}"));
		connect(",key:'" + KEY + "'");
		assertTrue(reply("resetBeaconAppKey", "{}").getBoolean("status"));
		assertTrue(connect("").getBoolean("status"));
		// After the reset the old key is refused with code 1, which shows that the beacon's key
		// really changed.
		assertEquals(1, connect(",key:'" + KEY + "'").getInt("code"));
	}

	@Test
	public void callsThatAndroidLacks() throws Exception {
		for (String name : new String[] { "requestStateForRegions", "isMonitorRegion", "startAdvertising", "stopAdvertising" }) {
			assertEquals("Android暂不支持此功能", reply(name, "{}").getString("error"));
		}
	}

	@Test
	public void percent() {
		// The first argument is the total and the second the part: 1 of 4 is 25 percent, and a
		// total of 0 gives 0.
		assertEquals(25, module.percent(4, 1));
		assertEquals(0, module.percent(0, 1));
	}

	@Test
	public void checksBeforeScanningAndConnecting() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		for (String name : new String[] { "startRanging", "startMonitoring", "connectBeacon" }) {
			assertEquals("此功能需要开启蓝牙", reply(name, "{major:1,mac:'" + MAC + "'}").getString("error"));
		}
		shadowOf(module.getContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// Bluetooth is still off, yet the reply is the missing-feature error, so that check runs
		// before the Bluetooth one.
		assertEquals("该设备不支持ibeacon功能", reply("startRanging", "{}").getString("error"));
	}

	@Test
	public void errorsWithNoConnection() throws Exception {
		assertEquals(0, reply("isBeaconConnected", "{}").getInt("code"));
		assertEquals(0, reply("disconnectBeacon", "{}").getInt("code"));
		assertEquals("设备未连接成功", reply("writeBeaconValues", "{major:1}").getString("error"));
		assertEquals("对象为空", reply("checkBeaconFirmwareUpdate", "{}").getString("error"));
		assertEquals("对象为空", reply("updateBeaconFirmwareWithProgress", "{}").getString("error"));
		assertEquals("设备未连接", reply("resetBeacon", "{}").getString("error"));
		assertEquals("设备未连接", reply("resetBeaconAppKey", "{}").getString("error"));
	}
}
