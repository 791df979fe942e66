/*
 * Exposes beacon scanning, region monitoring, local notifications and configuration of a single
 * beacon to JavaScript through the jsmethod_ entry points, each answering with a JSON object
 * through the UZModuleContext success or error callback. Ranging and monitoring share one lazily
 * created BRTBeaconManager. That manager must connect to its service before startRanging or
 * startMonitoring can run, so both run inside onServiceReady. The latest ranging result, or an
 * exit event's beacons, is cached in BeaconList for getBeacon. The write, firmware, reset and
 * key-reset calls all act on the BRTBeaconConnection that connectBeacon builds, and they first
 * check that it exists. Streaming replies (ranging, monitoring, firmware progress) pass false as
 * the last success argument, while one-shot replies pass true.
 */
package com.renrera.beacon.sdk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;

import com.brtbeacon.sdk.BRTBeacon;
import com.brtbeacon.sdk.BRTBeaconConfig;
import com.brtbeacon.sdk.BRTBeaconManager;
import com.brtbeacon.sdk.BRTBeaconPower;
import com.brtbeacon.sdk.BRTRegion;
import com.brtbeacon.sdk.BRTThrowable;
import com.brtbeacon.sdk.Hardware;
import com.brtbeacon.sdk.MonitoringListener;
import com.brtbeacon.sdk.RangingListener;
import com.brtbeacon.sdk.ServiceReadyCallback;
import com.brtbeacon.sdk.Utils;
import com.brtbeacon.sdk.connection.BRTBeaconConnection;
import com.brtbeacon.sdk.connection.BeaconCharacteristics;
import com.brtbeacon.sdk.connection.ConnectionCallback;
import com.brtbeacon.sdk.connection.UpdateProgressCallback;
import com.brtbeacon.sdk.connection.WriteCallback;
import com.brtbeacon.sdk.service.RangingResult;
import com.brtbeacon.sdk.utils.L;
import com.o402213786.zhb.R;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each module instance holds its own manager, connection, cached beacon list and monitored-region
 * list. The JS calls and the SDK callbacks all read and replace these fields.
 */
public class BrightBeaconSDK extends UZModule  {

	/******************* 消息回调编码*****************/
	private static final int successCode100=100;
	private static final int successCode101=101;
	private static final int successCode102=102;
	private static final int successCode103=103;
	private static final int successCode104=104;
	private static final int successCode105=105;
	private static final int successCode106=106;

	private static final int successCode107 = 107;
	private static final int successCode108 = 108;
	private static final int successCode109 = 109;
	private static final int successCode110 = 110;

	private static final int successCode95=95;
	private static final int successCode96=96;
	private static final int successCode98=98;
	private static final int successCodeNone=0;
	private static final int successCodeUnKnown=99;

	private static final int DevelopMode = 0;
	private static final int PublishMode = 1;

	/******************* 信标属性*****************/
	private static final String B_NAME = "name";
	/**
	 * The JSON builders below write these same key strings as literals and do not read these
	 * constants. Renaming a constant therefore leaves the JSON keys unchanged.
	 */
	private static final String B_UUID = "uuid";
	private static final String B_MAJOR = "major";
	private static final String B_MINOR = "minor";
	private static final String B_MEASURED = "mPower";
	private static final String B_INTERVAL = "txInterval";
	private static final String B_TX = "txPower";
	private static final String B_MODE = "pMode";

	private static final String B_BATTERY = "battery";
	private static final String B_TEMPERATURE = "temperature";


	/**
	 * Stays null until startRanging or startMonitoring first runs. jsmethod_stopMonitoring and the
	 * private stop helpers test for that null.
	 */
	private BRTBeaconManager beaconManager;
	/**
	 * connectBeacon replaces this connection each time and closes the old one first.
	 * disconnectBeacon closes it but keeps the reference, so later null checks still pass and only
	 * isConnected() tells the difference.
	 */
	private BRTBeaconConnection beaconConnection;
	/**
	 * Overwritten by every ranging result and by every exit event when "out" is enabled. Enter
	 * events do not touch it. getBeacon serializes whatever it last held.
	 */
	private List<BRTBeacon> BeaconList;
	/**
	 * Created by the first addRegin call. It holds the regions accepted by startMonitoring, and
	 * monitorRegions reports them.
	 */
	private ArrayList<BRTRegion> listRegion;
	/**
	 * A fixed region with only an identifier and null uuid, mac, major and minor. Both
	 * startRanging and jsmethod_stopRanging pass this same object.
	 */
	private BRTRegion brtRegionRanging=new BRTRegion("bb_ranging", null, null, null, null);
	/**
	 * Replaced by every startMonitoring and stopMonitoring call with the caller's filters. The
	 * onServiceReady callback and the private stopMonitoring read whatever it holds when they run.
	 */
	private BRTRegion brtRegionMonitoring=new BRTRegion("bb_monitoring", null, null, null, null);

	/**
	 * Sent as the error text when checkPermissionsAndService() fails in hasBluetoothEnable.
	 */
	private static final String ANDROID_MANIFEST_CONDITIONS_MSG="AndroidManifest.xml does not contain android.permission.BLUETOOTH or android.permission.BLUETOOTH_ADMIN permissions. BeaconService may be also not declared in AndroidManifest.xml.";

	/**
	 * Fallback key for connectBeacon when neither an argument nor a registered key is available.
	 * resetBeaconAppKey writes it too.
	 */
	private static final String DEFAULTKEY="00000000000000000000000000000000";

	public BrightBeaconSDK(UZWebView webView) {
		super(webView);
	}

	@UzJavascriptMethod
	public void jsmethod_registerAppKey(final UZModuleContext moduleContext){
		// A missing key is answered with code 0 and the method returns before any SDK call.
		if(moduleContext.isNull("key")){
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", successCodeNone);
				ret.put("error", "key不能为空");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);
			return;
		}
		String key = moduleContext.optString("key");


		JSONObject ret = new JSONObject();
		try{
			// Only a key of exactly 32 characters is registered. No dashes are stripped here, so a
			// 36-character key written with four dashes is rejected, unlike a uuid in
			// startMonitoring.
			if(key==null || (key!=null&&key.length()!=32)){				
				ret.put("code", DevelopMode);
				ret.put("error", "APPKEY注册失败");
				moduleContext.error(null, ret, true);
			}else{
				// The SDK keeps the registered key. connectBeacon reads it back through getAppKey
				// when no "key" argument is given, and an already built connection gets the key at
				// once.
				BRTBeaconManager.registerApp(mContext, key);
				if(beaconConnection!=null){
					beaconConnection.setAppKey(key);
				}
				ret.put("status", true);
				moduleContext.success(ret, true);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Appends without a duplicate check. Starting the same region twice lists it twice, and each
	 * removeRegin call removes only one occurrence.
	 */
	private void addRegin(BRTRegion brtRegion){
		if(listRegion==null){
			listRegion=new ArrayList<BRTRegion>();
		}
		listRegion.add(brtRegion);
	}

	/**
	 * contains and remove both match through BRTRegion.equals. The call does nothing when the list
	 * was never created or holds no equal region.
	 */
	private void removeRegin(BRTRegion brtRegion){
		if(listRegion!=null){
			if(listRegion.contains(brtRegion)){
				listRegion.remove(brtRegion);
			}
		}
	}



	//--------------ranging

	@UzJavascriptMethod
	public void jsmethod_startRanging(final UZModuleContext moduleContext )
	{
		// When the check fails, hasBluetoothEnable has already sent the error reply, so nothing
		// else happens here.
		if(hasBluetoothEnable(moduleContext)){
			// The first start call makes the manager. Later start calls and the stop methods use
			// that same one.
			if(beaconManager==null){
				beaconManager = new BRTBeaconManager(getContext());
			}
			// Each call installs a new listener bound to this call's moduleContext. Ranging
			// results are sent to that context.
			beaconManager.setRangingListener(new RangingListener() {
				@Override
				public void onBeaconsDiscovered(RangingResult rangingResult) {
					// Cached so getBeacon can return the most recent scan without waiting for the
					// next one.
					BeaconList = rangingResult.beacons;
					JSONObject ret = new JSONObject();
					try {
						//成功扫描到信标列表。
						ret.put("status", true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					JSONArray array = new JSONArray();
					try {
						// Each beacon becomes one object through beaconToJson. An empty scan still
						// replies with status true and an empty "list".
						for(int i=0;i<rangingResult.beacons.size();i++){
							BRTBeacon brtBeacon = rangingResult.beacons.get(i);
							array.put(beaconToJson(brtBeacon));
						}
						ret.put("list", array);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// false marks this as a repeating reply: one success fires per ranging result.
					moduleContext.success(ret, false);
				}
			});

			// startRanging is issued only once connect() reports the service ready. A
			// RemoteException at that point becomes a one-shot error reply carrying the exception
			// message.
			beaconManager.connect(new ServiceReadyCallback() {
				@Override
				public void onServiceReady() {
					try {
						beaconManager.startRanging(brtRegionRanging);
					} catch (RemoteException e) {
						JSONObject ret = new JSONObject();
						try {
							ret.put("code", successCodeNone);
							ret.put("error", e.getMessage());
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						moduleContext.error(null, ret, true);
						e.printStackTrace();
					}
				}
			});
		}
	}


	/**
	 * Builds the connected-beacon form of the JSON from the characteristics read after
	 * authentication. mac comes from the argument, and distance and rssi are the string "0"
	 * because no scan reading is involved. It adds the interval, sleep and broadcast settings that
	 * beaconToJson lacks, and it has no "light" key.
	 */
	private JSONObject beaconCharacteristicsToJson(String mac,BeaconCharacteristics brtBeacon){
		JSONObject json = new JSONObject();
		try {
			//声明信标，名称-UUID-MAjor-Minor-距离-txPower-txInterval-version-firmwareNo-pMode-battery-temperature
			json.put("name", brtBeacon.getName());
			json.put("distance", "0");
			json.put("mac", mac);
			json.put("uuid", brtBeacon.getUuid());
			json.put("major", brtBeacon.getMajor());
			json.put("minor", brtBeacon.getMinor());
			json.put("mPower", brtBeacon.getMeasuredPower());

			json.put("txInterval", brtBeacon.getAdvertisingIntervalMillis());
			// txPower is the ordinal of the BRTBeaconPower value, not a dBm figure.
			json.put("txPower", brtBeacon.getTxPower().ordinal());
			json.put("pMode", brtBeacon.getDevolMode());
			json.put("battery", brtBeacon.getBattery());
			json.put("temperature", brtBeacon.getTemperature());

			json.put("rssi", "0");
			json.put("version", brtBeacon.getHardwareType());
			json.put("firmware", brtBeacon.getFirmwareNum());

			json.put("batteryInterval", brtBeacon.getBatteryIntervalMillis());
			json.put("temperatureInterval", brtBeacon.getTemperatureIntervalMillis());
			json.put("lightInterval", brtBeacon.getLightIntervalMillis());
			json.put("lightSleep", brtBeacon.isAutoSleepEnable());
			json.put("broadcastMode", brtBeacon.getAdvMode());
			json.put("eddystoneUrl", brtBeacon.getUrl());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  json;
	}
	/**
	 * Builds the scan form of the JSON for one beacon, with distance estimated by
	 * Utils.computeAccuracy from the beacon's readings. txInterval, txPower and pMode are sent as
	 * empty strings, so a scan entry has those keys but no values for them.
	 */
	private JSONObject beaconToJson(BRTBeacon brtBeacon){
		JSONObject json = new JSONObject();
		try {
			//声明信标，名称-UUID-MAjor-Minor-距离-txPower-txInterval-version-firmwareNo-pMode-battery-temperature
			json.put("name", brtBeacon.getName());
			json.put("distance", Utils.computeAccuracy(brtBeacon));
			json.put("mac", brtBeacon.getMacAddress());
			json.put("uuid", brtBeacon.getUuid());
			json.put("major", brtBeacon.getMajor());
			json.put("minor", brtBeacon.getMinor());
			json.put("mPower", brtBeacon.getMeasuredPower());

			json.put("txInterval", "");
			json.put("txPower", "");
			json.put("pMode", "");

			json.put("version", brtBeacon.getHardwareType());
			json.put("firmware", brtBeacon.getFirmwareNum());
			json.put("battery", brtBeacon.getBattery());
			json.put("temperature", brtBeacon.getTemperature());
			json.put("rssi", brtBeacon.getRssi());
			json.put("light", brtBeacon.getLight());

			json.put("broadcastMode", brtBeacon.getAdvMode());
			json.put("eddystoneUrl", brtBeacon.getUrl());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  json;
	}

	@UzJavascriptMethod
	public void jsmethod_stopRanging(final UZModuleContext moduleContext )
	{
		// A non-null manager does not prove ranging was started, since startMonitoring also sets
		// it.
		if(beaconManager==null){
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", successCodeNone);
				ret.put("error", "This method does not call the stopRanging");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);
			return;
		}

		try {
			// Stops the same fixed region that startRanging used. The ranging listener is not
			// cleared. A RemoteException is only printed, and the caller then gets no reply.
			beaconManager.stopRanging(brtRegionRanging);
			JSONObject ret = new JSONObject();
			try {
				ret.put("status", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.success(ret, true);


		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	//-------------------------------Monitoring

	@UzJavascriptMethod
	public void jsmethod_startMonitoring(final UZModuleContext moduleContext )
	{

		if(hasBluetoothEnable(moduleContext)){

			String uuid = null;
			Integer major=null;
			Integer minor=null;
			// non-zero enables the enter / exit callbacks
			final Integer in=moduleContext.isNull("in") ? 0 : moduleContext.optInt("in");
			final Integer out=moduleContext.isNull("out") ? 0 : moduleContext.optInt("out");
			String mac=null;
			// Each filter is taken only when the argument is present. Absent ones stay null and
			// reach BRTRegion as null.
			if(!moduleContext.isNull("uuid")){
				uuid = moduleContext.optString("uuid");
			}
			if(!moduleContext.isNull("major")){
				major = moduleContext.optInt("major");
			}
			if(!moduleContext.isNull("minor")){
				minor = moduleContext.optInt("minor");
			}

			if(!moduleContext.isNull("mac")){
				mac = moduleContext.optString("mac");
			}

			// Rejects the call when a uuid is given whose length without dashes is not 32, or when
			// no filter at all is given. A 36-character uuid with four dashes strips to 32 and
			// passes, and a call giving only mac passes with uuid null.
			if((uuid!=null&&uuid.replaceAll("-", "").length()!=32)||(uuid==null&&mac==null&&major==null&&minor==null)){
				JSONObject ret = new JSONObject();
				try {
					ret.put("code", successCodeNone);
					ret.put("error", "Region不正确");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				moduleContext.error(null, ret, true);
				return ;
			}
			if(uuid!=null&&uuid.replaceAll("-", "").length()!=32){
				JSONObject ret = new JSONObject();
				try {
					ret.put("code", successCodeNone);
					ret.put("error", "uuid格式不正确");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				moduleContext.error(null, ret, true);
				return ;
			}
			// The field is replaced before connect(). onServiceReady reads the field when it runs,
			// not the value it held when this call scheduled it.
			brtRegionMonitoring=new BRTRegion("bb_monitoring", uuid, mac, major, minor);
			// Recorded for monitorRegions as soon as validation passes, before the service has
			// connected or monitoring has started.
			addRegin(brtRegionMonitoring);
			if(beaconManager==null){
				beaconManager = new BRTBeaconManager(getContext());
			}

			// One listener serves every monitored region and is bound to this call's context and
			// its in/out flags. brtRegion tells the caller which region fired.
			beaconManager.setMonitoringListener(new MonitoringListener() {
				@Override
				public void onExitedRegion(BRTRegion brtRegion, List<BRTBeacon> beacons) {
					// With out equal to 0, exit events are dropped entirely. When enabled, the
					// exit's beacons also replace BeaconList.
					if(out!=0){
					BeaconList = beacons;
					JSONObject ret = new JSONObject();
					try {
						ret.put("status", true);
						// state 2 marks an exit, and display is always 0. uuid, major and minor
						// come from the region that fired.
						ret.put("state", 2);//监听类型 1:进入 2：离开
						ret.put("display", 0);
						ret.put("uuid", brtRegion.getUuid());
						ret.put("major", brtRegion.getMajor());
						ret.put("minor", brtRegion.getMinor());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					JSONArray array = new JSONArray();
					try {
						for(int i=0;i<beacons.size();i++){
							BRTBeacon brtBeacon = beacons.get(i);
							array.put(beaconToJson(brtBeacon));
						}
						ret.put("list", array);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					moduleContext.success(ret, false);
					}
				}

				@Override
				public void onEnteredRegion(BRTRegion brtRegion, List<BRTBeacon> beacons) {
					// With in equal to 0, enter events are dropped. Unlike exits, enter events
					// leave BeaconList as it was.
					if(in!=0){
					JSONObject ret = new JSONObject();
					try {
						ret.put("status", true);
						ret.put("state", 1);//监听类型 1:进入 2：离开
						ret.put("display", 0);
						ret.put("uuid", brtRegion.getUuid());
						ret.put("major", brtRegion.getMajor());
						ret.put("minor", brtRegion.getMinor());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					JSONArray array = new JSONArray();
					try {
						for(int i=0;i<beacons.size();i++){
							BRTBeacon brtBeacon = beacons.get(i);
							array.put(beaconToJson(brtBeacon));
						}
						ret.put("list", array);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					moduleContext.success(ret, false);
					}
				}

			});


			// As with ranging, monitoring starts only once the service is ready. A RemoteException
			// there is sent back as a one-shot error.
			beaconManager.connect(new ServiceReadyCallback() {
				@Override
				public void onServiceReady() {
					try {
						beaconManager.startMonitoring(brtRegionMonitoring);
					} catch (RemoteException e) {
						JSONObject ret = new JSONObject();
						try {
							ret.put("code", successCodeNone);
							ret.put("error", e.getMessage());
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						moduleContext.error(null, ret, true);
						e.printStackTrace();
					}
				}
			});
		}
	}

	@UzJavascriptMethod
	public void jsmethod_stopMonitoring(final UZModuleContext moduleContext )
	{
		// With no manager the error reply carries only code 0 and no message.
		if(beaconManager==null){
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", successCodeNone);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);
			return;
		}

		String uuid = null;
		Integer major=null;
		Integer minor=null;
		String mac=null;
		if(!moduleContext.isNull("uuid")){
			uuid = moduleContext.optString("uuid");
		}
		if(!moduleContext.isNull("major")){
			major = moduleContext.optInt("major");
		}
		if(!moduleContext.isNull("minor")){
			minor = moduleContext.optInt("minor");
		}
		if(!moduleContext.isNull("mac")){
			mac = moduleContext.optString("mac");
		}

		// Same uuid length rule as startMonitoring. A call with no filters at all is not rejected
		// here and goes on with an all-null region.
		if(uuid!=null && uuid.replaceAll("-", "").length()!=32){
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", successCodeNone);
				ret.put("error", "uuid格式不正确");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);
			return ;
		}
		// The region to stop is rebuilt from the arguments. Removing it from listRegion works only
		// if it equals the stored region under BRTRegion.equals, so the caller must pass the same
		// filters used at start.
		brtRegionMonitoring=new BRTRegion("bb_monitoring", uuid, mac, major, minor);
		removeRegin(brtRegionMonitoring);
		try {
			beaconManager.stopMonitoring(brtRegionMonitoring);
			JSONObject ret = new JSONObject();
			try {
				ret.put("status", true);
				// A second removeRegin drops one more equal occurrence. A region started twice
				// therefore leaves the list fully on a single stop.
				removeRegin(brtRegionMonitoring);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.success(ret, true);
		} catch (RemoteException e) {
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", successCodeNone);
				ret.put("error", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			moduleContext.error(null, ret, true);
			e.printStackTrace();
		}
	}
	@UzJavascriptMethod
	public void jsmethod_requestStateForRegions(final UZModuleContext moduleContext )
	{
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", false);
			ret.put("error", "Android暂不支持此功能");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Always an error with status false, with the same object passed as both arguments.
		moduleContext.error(ret, ret, true);

	}
	@UzJavascriptMethod
	public void jsmethod_isMonitorRegion(final UZModuleContext moduleContext )
	{
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", false);
			ret.put("error", "Android暂不支持此功能");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Always an error with status false, like requestStateForRegions.
		moduleContext.error(ret, ret, true);

	}
	@UzJavascriptMethod
	public void jsmethod_sendLocalNotification(final UZModuleContext moduleContext )
	{
		String action = null;
		String msg = null;
		String userInfo = null;
		// Absent arguments stay null and are passed to postNotification that way.
		if(!moduleContext.isNull("action")){
			action = moduleContext.optString("action");
		}

		if(!moduleContext.isNull("msg")){
			msg = moduleContext.optString("msg");
		}
		if(!moduleContext.isNull("userInfo")){
			userInfo = moduleContext.optString("userInfo");
		}

		// Success is reported as soon as postNotification returns. The reply does not depend on
		// what the user does with the notification.
		postNotification(action, msg, userInfo);

		JSONObject ret = new JSONObject();
		try {
			ret.put("status", true);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		moduleContext.success(ret, true);
	}

	/**
	 * Tapping a notification opens EntranceActivity with "userInfo" as an extra, while action
	 * becomes the title and msg the body. Each call's PendingIntent takes the notification's id as
	 * its request code, so tapping a notification delivers its own userInfo.
	 */
	@SuppressLint("NewApi") private void postNotification(String contentTitle, String contentText, String param) {

		NotificationManager manager = (NotificationManager) getContext().getSystemService(getContext().NOTIFICATION_SERVICE);
		Intent notifyIntent = new Intent(getContext(), EntranceActivity.class);
		notifyIntent.putExtra("userInfo", param);  
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);  
		// notifyId ranges from 0 to 9999. Two notifications that draw the same id share one slot:
		// the later replaces the earlier, and FLAG_UPDATE_CURRENT overwrites the shared
		// PendingIntent's userInfo.
		Random r=new Random();//生成一个随机数
		int notifyId=r.nextInt(10000);
		PendingIntent contentIntent = PendingIntent.getActivities(getContext(), notifyId,new Intent[]{notifyIntent} , PendingIntent.FLAG_UPDATE_CURRENT);


		// Notification.Builder needs API 11 and build() needs API 16, which is why the method
		// carries the NewApi suppression.
		Notification notification = new Notification.Builder(getContext())
				.setSmallIcon(R.drawable.beacon_gray)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.build();	
		// Sound and lights are ORed into defaults after build(), so the builder's other settings
		// stay as they are.
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		manager.notify(notifyId, notification);
	}

	@UzJavascriptMethod
	public void jsmethod_getBeacon(final UZModuleContext moduleContext )
	{
		JSONObject ret = new JSONObject();
		JSONArray array = new JSONArray();
		try {

			// Returns the cached list from the last ranging result or handled exit event, without
			// scanning. With nothing cached it still succeeds with an empty list.
			if(BeaconList!=null){
				for(int i=0;i<BeaconList.size();i++){
					array.put(beaconToJson(BeaconList.get(i)));
				}
			}
			ret.put("status", true);
			ret.put("list", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(ret, true);
	}
	@UzJavascriptMethod
	public void jsmethod_disconnectBeacon(final UZModuleContext moduleContext )
	{
		// Without a connection this still replies success, carrying code 0 instead of a status
		// field.
		if(beaconConnection==null){
			JSONObject json = new JSONObject();
			try {
				json.put("code", successCodeNone);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.success(json, true);
			return;
		}
		// close() leaves beaconConnection set, so isBeaconConnected afterwards answers from
		// isConnected().
		beaconConnection.close();

		JSONObject ret = new JSONObject();
		try {
			ret.put("status", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(ret, true);
	}
	@UzJavascriptMethod
	public void jsmethod_connectBeacon(final UZModuleContext moduleContext )
	{

		if(hasBluetoothEnable(moduleContext)){

			// mac is required. Without it the call ends with an error and no connection is
			// touched.
			if(moduleContext.isNull("mac")){
				JSONObject ret = new JSONObject();
				try {
					ret.put("code", successCodeNone);
					ret.put("error", "mac不能为空");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				moduleContext.error(null, ret, true);		
			}else{
				String key =null;
				if(!moduleContext.isNull("key")){
					key=moduleContext.optString("key");
				}
				// Hardware type defaults to 0x0304 when "version" is omitted.
				int version = 0x0304;
				if(!moduleContext.isNull("version")){
					version=moduleContext.optInt("version");
				}

				final String mac = moduleContext.optString("mac");

				// A BRTBeacon holding only the mac and hardware type tells the connection which
				// device to reach.
				BRTBeacon brtBeacon = new BRTBeacon();
				brtBeacon.setMacAddress(mac);
				brtBeacon.setHardwareType(version);

				// The connection is built first, then given a key, and connect() runs last so
				// authentication uses that key. The key comes from the "key" argument, else the
				// key saved by registerApp, else DEFAULTKEY. An earlier connection is closed first.
				if(beaconConnection!=null){
					beaconConnection.close();
				}
				beaconConnection = new BRTBeaconConnection(mContext, brtBeacon,
						createConnectionCallback(mac, moduleContext));

				// An empty "key" string counts as absent and falls through to the registered key.
				if(!TextUtils.isEmpty(key)){
					beaconConnection.setAppKey(key);
				}else{
					if(BRTBeaconManager.getAppKey(mContext)!=null){
						beaconConnection.setAppKey(BRTBeaconManager.getAppKey(mContext));

					}else{
						beaconConnection.setAppKey(DEFAULTKEY);
					}
				}

				// The outcome arrives later through createConnectionCallback: success once
				// authenticated, or an error on disconnect or failed authentication.
				beaconConnection.connect();
			}
		}
	}

	/**
	 * Stops the region currently held in brtRegionMonitoring. It does nothing without a manager,
	 * and a RemoteException is only printed.
	 */
	private void stopMonitoring(){
		if(beaconManager!=null){
			try {
				beaconManager.stopMonitoring(brtRegionMonitoring);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private void stopRanging(){
		if(beaconManager!=null){
			try {
				beaconManager.stopRanging(brtRegionMonitoring);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each of the three callbacks sends a one-shot reply to the connectBeacon caller's context.
	 * mac is captured so onAuthenticated can include it in the beacon JSON.
	 */
	private ConnectionCallback createConnectionCallback(final String mac,
			final UZModuleContext moduleContext) {
		return new ConnectionCallback() {

			@Override
			public void onDisconnected() {
				// A disconnect is reported as an error with code 0 and a fixed message.
				JSONObject ret = new JSONObject();
				try {
					ret.put("code", successCodeNone);
					ret.put("error", "连接断开");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				moduleContext.error(null, ret, true);
			}

			@Override
			public void onAuthenticationError(BRTThrowable e) {

				JSONObject ret = new JSONObject();
				try {
					// The SDK's own error code and message are passed through unchanged.
					ret.put("code", e.getCode());
					ret.put("error", e.getError());
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				moduleContext.error(null, ret, true);
			}

			@Override
			public void onAuthenticated(BeaconCharacteristics bc) {
				JSONObject ret = new JSONObject();
				try {
					ret.put("status", true);
					// On success the reply nests the characteristics read from the device under
					// "beacon".
					ret.put("beacon", beaconCharacteristicsToJson(mac, bc));
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				moduleContext.success(ret, true);
			}
		};
	}

	@UzJavascriptMethod
	public void jsmethod_isBeaconConnected(final UZModuleContext moduleContext )
	{
		// Only a never-created connection is an error. A closed one succeeds with status false.
		if(beaconConnection==null){
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", successCodeNone);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);
			return;
		}

		JSONObject ret = new JSONObject();
		try {
			ret.put("status", beaconConnection.isConnected());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(ret, true);
	}
	@UzJavascriptMethod
	public void jsmethod_writeBeaconValues(final UZModuleContext moduleContext )
	{

		// Only a null connection is rejected here. Unlike the firmware and reset calls, there is
		// no isConnected() check before writing.
		if(beaconConnection==null){
			JSONObject json = new JSONObject();
			try {
				//not connected
				json.put("code", successCodeNone);
				json.put("error", "设备未连接成功");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, json, true);
			return;
		}

		// parserParams returns null for a null context, or a call with none of the fields.
		BRTBeaconConfig config = parserParams(moduleContext);
		if(config==null){
			JSONObject json = new JSONObject();
			try {
				json.put("code", successCodeNone);
				json.put("error", "没有需要配置的属性");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, json, true);
			return;
		}
		// The write result comes back asynchronously. onSuccess sends status true, and onError
		// sends code 0 with the SDK's error text.
		beaconConnection.setBeaconCharacteristic(config, new WriteCallback() {

			@Override
			public void onSuccess() {

				JSONObject ret = new JSONObject();
				try {
					ret.put("status", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				moduleContext.success(ret, true);
			}

			@Override
			public void onError(BRTThrowable error) {

				JSONObject ret =new JSONObject();
				try {
					ret.put("code", successCodeNone);
					ret.put("error", error.getError());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				moduleContext.error(null, ret, true);
			}
		});


	}

	/**
	 * Only keys present and non-null in the call are copied, so any property not named is left
	 * unset in the config. A call with none of them gives null.
	 */
	private BRTBeaconConfig parserParams(final UZModuleContext moduleContext){
		if(moduleContext==null){
			return null;
		}
		BRTBeaconConfig beaconConfig=new BRTBeaconConfig();
		if(!moduleContext.isNull("name")){
			beaconConfig.setName(moduleContext.optString("name"));
		}
		if(!moduleContext.isNull("uuid")){
			beaconConfig.setUuid(moduleContext.optString("uuid"));
		}
		if(!moduleContext.isNull("major")){
			beaconConfig.setMajor(moduleContext.optInt("major"));
		}
		if(!moduleContext.isNull("minor")){
			beaconConfig.setMinor(moduleContext.optInt("minor"));
		}
		if(!moduleContext.isNull("mPower")){
			beaconConfig.setMeasuredPower(moduleContext.optInt("mPower"));
		}

		if(!moduleContext.isNull("txInterval")){
			beaconConfig.setAdIntervalMillis(moduleContext.optInt("txInterval"));
		}
		// txPower is read as text and parsed. "3" becomes 3 and maps to BRTBeaconPowerLevelPlus4,
		// while "abc" fails to parse, stays 0 and maps to BRTBeaconPowerLevelMinus23.
		if(!moduleContext.isNull("txPower")){
			int value=0;
			try {
				value = Integer.parseInt(moduleContext.optString("txPower"));
			} catch (Exception e) {
			}
			beaconConfig.setTxPower(matchTXValue(value));
		}
		if(!moduleContext.isNull("pMode")){
			beaconConfig.setdevolMode(moduleContext.optInt("pMode"));
		}
		if(!moduleContext.isNull("batteryInterval")){
			beaconConfig.setBatteryIntervalMillis(moduleContext.optInt("batteryInterval"));
		}
		if(!moduleContext.isNull("temperatureInterval")){
			beaconConfig.setTemperatureIntervalMillis(moduleContext.optInt("temperatureInterval"));
		}
		if(!moduleContext.isNull("lightInterval")){
			beaconConfig.setLightIntervalMillis(moduleContext.optInt("lightInterval"));
		}
		if(!moduleContext.isNull("lightSleep")){
			// lightSleep is passed on as an int, not a boolean.
			beaconConfig.setAutoSleepEnable(moduleContext.optInt("lightSleep"));
		}
		if(!moduleContext.isNull("broadcastMode")){
			beaconConfig.setAdvMode(moduleContext.optInt("broadcastMode"));
		}
		if(!moduleContext.isNull("eddystoneUrl")){
			beaconConfig.setUrl(moduleContext.optString("eddystoneUrl"));
		}
		// getValues() of length 0 means no setter above wrote anything, so there is nothing to
		// send to the beacon.
		if(beaconConfig.getValues().length()==0){
			return null;
		}
		return beaconConfig;
	}

	/**
	 * -23 dBm 0x00，-6 dBm 0x01，0 dBm 0x02，4 dBm 0x03
	 */
	private BRTBeaconPower matchTXValue(int value){
		switch (value) {
		case 0:
			return BRTBeaconPower.BRTBeaconPowerLevelMinus23;

		case 1:
			return BRTBeaconPower.BRTBeaconPowerLevelMinus6;

		case 2:
			return BRTBeaconPower.BRTBeaconPowerLevelDefault;

		case 3:
			return BRTBeaconPower.BRTBeaconPowerLevelPlus4;

		// Out-of-range numbers such as 7 or -1 get the default level, the same as 2.
		default:
			return BRTBeaconPower.BRTBeaconPowerLevelDefault;
		}
	}


	@UzJavascriptMethod
	public void jsmethod_checkBeaconFirmwareUpdate(final UZModuleContext moduleContext )
	{

		if(beaconConnection==null){
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", successCodeNone);
				ret.put("error", "对象为空");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);
			return;
		}
		// A connection that exists but is no longer connected is refused before any hardware
		// query.
		if(!beaconConnection.isConnected()){
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", successCodeNone);
				ret.put("error", "设备未连接");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);	
			return;
		}


		// checkHardware returns its result directly rather than through a callback. A null result
		// is reported as a failed check.
		Hardware h=beaconConnection.checkHardware();

		if(h==null){
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", successCodeNone);
				ret.put("error", "检查固件更新失败");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);	
			return ;
		}else{
			JSONObject ret = new JSONObject();
			try {
				ret.put("status", true);
				// update is the negation of isHardwareNew(): firmware that is not new gives update
				// true.
				ret.put("update", h.isHardwareNew()?false:true);
				moduleContext.success(ret, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


	} 


	public int percent(int max, int progress) {  
		int percent = 0;
		try {

			double p3 = (double)progress/max;  
			NumberFormat nt = NumberFormat.getPercentInstance();  
			nt.setMinimumFractionDigits(0); 
			String pp = nt.format(p3);

			pp = pp.replace("%", "");
			percent = Integer.parseInt(pp);
		} catch (Exception e) {
		}
		return percent;  
	}

	@UzJavascriptMethod
	public void jsmethod_updateBeaconFirmwareWithProgress(final UZModuleContext moduleContext )
	{

		if(beaconConnection==null){
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", successCodeNone);
				ret.put("error", "对象为空");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);
			return;
		}
		if(!beaconConnection.isConnected()){
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", successCodeNone);
				ret.put("error", "设备未连接");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);	

			return;
		}
		// Progress, completion and errors all arrive through this callback object, each sending
		// its own reply.
		beaconConnection.updateHardware(new UpdateProgressCallback() {

			@Override
			public void progress(int max, int current) {
				JSONObject ret = new JSONObject();
				try {
					ret.put("status", true);
					// Computed directly rather than through percent() and truncated: 45 of 200
					// gives 22.5, reported as 22.
					int percent=(int) ((current/(max*1.00))*100);
					ret.put("progress", percent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// false lets each progress step reach the caller as a separate success.
				moduleContext.success(ret, false);
			}

			// No reply is sent here, so the caller's last message is the final progress update.
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(BRTThrowable error) {
				JSONObject ret = new JSONObject();
				try {
					ret.put("code", error.getCode());
					ret.put("error", error.getError());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				moduleContext.error(null, ret, true);	
			}

			// Firmware that is already current is reported as progress 100 in a single one-shot
			// reply.
			@Override
			public void isNew() {
				JSONObject ret = new JSONObject();
				try {
					ret.put("status", true);
					ret.put("progress", 100);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				moduleContext.success(ret, true);
			}
		});
	}
	@UzJavascriptMethod
	public void jsmethod_resetBeacon(final UZModuleContext moduleContext )
	{

		if(beaconConnection==null){
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", successCodeNone);
				ret.put("error", "设备未连接");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);	
			return;
		}
		if(!beaconConnection.isConnected()){
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", successCodeNone);
				ret.put("error", "设备未连接");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);	
			return;
		}
		// setDefault writes the beacon's default settings. Both outcomes are one-shot replies, and
		// an error carries the SDK's code.
		beaconConnection.setDefault(new WriteCallback() {

			@Override
			public void onSuccess() {
				JSONObject ret = new JSONObject();
				try {
					ret.put("status", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				moduleContext.success(ret, true);
			}

			@Override
			public void onError(BRTThrowable throwable) {
				JSONObject ret = new JSONObject();
				try {
					ret.put("code", throwable.getCode());
					ret.put("error", throwable.getError());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				moduleContext.error(null, ret, true);
			}
		});
	}
	@UzJavascriptMethod
	public void jsmethod_resetBeaconAppKey(final UZModuleContext moduleContext )
	{

		if(beaconConnection==null){
			JSONObject ret = new JSONObject();
			try {
				ret.put("error", "设备未连接");
				ret.put("code", successCodeNone);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);	
			return;
		}

		// Shared by both write callbacks. Only one of them fills and sends it.
		final JSONObject result = new JSONObject();

		if(!beaconConnection.isConnected()){
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", successCodeNone);
				ret.put("error", "设备未连接");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);	

			return;
		} 

		// Writes DEFAULTKEY to the beacon as its new key. The key this connection authenticates
		// with is not changed here.
		beaconConnection.resetKey(DEFAULTKEY,new WriteCallback() {

			@Override
			public void onSuccess() {
				try {
					result.put("status", true);
				}catch (JSONException e) {
					e.printStackTrace();
				}
				moduleContext.success(result, true);
			}

			@Override
			public void onError(BRTThrowable throwable) {
				try {
					result.put("code", throwable.getCode());
					result.put("error", throwable.getError());
				}catch (JSONException e) {
					e.printStackTrace();
				}
				moduleContext.error(null, result, true);

			}
		});
	}

	//---------------------------------------不支持
	@UzJavascriptMethod
	public void jsmethod_startAdvertising(final UZModuleContext moduleContext )
	{
		// Advertising is not offered. This call and stopAdvertising always reply with status false
		// and the same error.
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", false);
			ret.put("error", "Android暂不支持此功能");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		moduleContext.error(ret, ret, true);
	}
	@UzJavascriptMethod
	public void jsmethod_stopAdvertising(final UZModuleContext moduleContext )
	{
		JSONObject ret = new JSONObject();
		try { 
			ret.put("status", false);
			ret.put("error", "Android暂不支持此功能");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		moduleContext.error(ret, ret, true);
	}

	@UzJavascriptMethod
	public void jsmethod_monitorRegions(final UZModuleContext moduleContext )
	{ 
		JSONObject  ret = new JSONObject();
		try {

			// An empty or never-created region list is an error, not a success with an empty
			// array.
			if(listRegion!=null&&listRegion.size()>0){
				JSONArray array = new JSONArray();
				for(int i=0;i<listRegion.size();i++){
					JSONObject obj = new JSONObject();
					// JSONObject.put with a null value removes the key, so a filter whose getter
					// returns null is left out of that entry.
					obj.put("uuid", listRegion.get(i).getUuid());
					obj.put("major", listRegion.get(i).getMajor());
					obj.put("minor", listRegion.get(i).getMinor());
					obj.put("mac", listRegion.get(i).getMacAddress());
					array.put(obj);
				}
				ret.put("status", true);
				ret.put("regions", array);
				moduleContext.success(ret, true);
				return;
			}else{
				ret.put("code", successCodeNone);
				ret.put("error", "无监听的Regin");
				moduleContext.error(null, ret, true);
				return;
			}
		} catch (JSONException e1) {
			// If building the reply throws, a second error reply with code 0 and the exception
			// message is attempted.
			try {
				ret.put("code", successCodeNone);
				ret.put("error", e1.getMessage());
				moduleContext.error(null, ret, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			e1.printStackTrace();
		}
	}
	/**
	 * Checks permissions, BLE support and Bluetooth state; reports an error to the caller if any is missing.
	 */
	private boolean hasBluetoothEnable(final UZModuleContext moduleContext){
		// The checks use a manager of their own, so the one that the start calls made stays.
		BRTBeaconManager manager = new BRTBeaconManager(getContext());
		// SDK debug logging is switched on every time the check runs.
		L.enableDebugLogging(true);
		// Checks run in order: manifest permissions and service, then BLE hardware, then whether
		// Bluetooth is on. The first failure sends its error and returns false.
		if(!manager.checkPermissionsAndService()){
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", successCodeNone);
				ret.put("error", ANDROID_MANIFEST_CONDITIONS_MSG);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);
			return false;
		}
		if(!manager.hasBluetoothle()){
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", successCodeNone);
				ret.put("error", "该设备不支持ibeacon功能");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);
			return false;
		}
		if(!manager.isBluetoothEnabled()){
			JSONObject ret = new JSONObject();
			try {
				ret.put("code", successCodeNone); 
				ret.put("error", "此功能需要开启蓝牙");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(null, ret, true);
			return false;
		}
		return true;
	}
}
