/*
 * Runs ScanService under Robolectric and counts scans by the SCAN_RESULTS broadcasts the Wi-Fi
 * shadow sends, clearing them through scansSinceLastLook. The tests check when scans are requested
 * after start, low and okay battery, aggression changes and Wi-Fi on and off. They also check how
 * a scan spreads the newest ignored setting across access points with the same SSID and which
 * candidate is broadcast, and that scans follow signal drops and accelerometer movement. setUp
 * fixes aggression 0 so only the events a test sends cause scans, and tearDown puts back the 0.5
 * level other tests expect.
 */
package com.telritec.autoconnect.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;

import com.telritec.autoconnect.database.LiFiNativeStore;
import com.telritec.autoconnect.util.PreferenceHandler;
import com.telritec.bt.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class ScanningJobsTest
{
	private ServiceController<ScanService> service;

	@Before
	public void setUp()
	{
		AccessPointCollection.getInstance().clear();
		// Level 0: the scan timer waits a minute and the hysteresis is 55 dB, so nothing fires on its own.
		PreferenceHandler.getInstance().setAggressionLevel(0f);
		// Location permission is granted before any service starts; the scans counted here come
		// only after it.
		Host.grantLocation();
		// Default scan results are Home at -70 and Work at -55; the propagation test replaces
		// them.
		shadowOf(Host.wifi()).setScanResults(Arrays.asList(
				Host.network("Home", "00:00:00:00:01:01", "[ESS]", -70, 2412),
				Host.network("Work", "00:00:00:00:01:02", "[ESS]", -55, 2437)));
	}

	@After
	public void tearDown()
	{
		// Only the first test builds the service through a controller; the others start it through
		// the app and leave this field null.
		if (service != null)
			service.destroy();
		Host.stopServices();
		// The level is shared through the PreferenceHandler singleton, so the 0.5 used elsewhere
		// is put back.
		PreferenceHandler.getInstance().setAggressionLevel(0.5f);
	}

	private static void startScanService() throws InterruptedException
	{
		Host.app().startService(new Intent(Host.app(), ScanService.class));
		Host.settle();
	}

	private static void send(Intent intent) throws InterruptedException
	{
		Host.app().sendBroadcast(intent);
		Host.settle();
	}

	/** Broadcasts of this action sent since the last call; a scan shows as SCAN_RESULTS from the Wi-Fi. */
	private static int sent(String action)
	{
		// Counts broadcasts of this action still in the list; scansSinceLastLook also clears the
		// list afterwards.
		return Host.broadcasts(action).size();
	}

	private static int scansSinceLastLook()
	{
		int n = sent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// Clearing makes each call count only the scans since the previous one.
		shadowOf(Host.app()).clearBroadcastIntents();
		return n;
	}

	@Test
	public void scanServiceRequestsScansOnStartAndFollowsBatteryWifiAndAggression() throws Exception
	{
		// create plus one start command has to give exactly one scan.
		service = Robolectric.buildService(ScanService.class).create().startCommand(0, 1);
		Host.settle();
		assertEquals(1, scansSinceLastLook());

		assertTrue(service.get().getHasSufficientPower());
		send(new Intent(Intent.ACTION_BATTERY_LOW));
		// The aggression change comes while the battery is low, and no scan may follow it.
		PreferenceHandler.getInstance().setAggressionLevel(0.1f);
		Host.settle();
		assertEquals(0, scansSinceLastLook());
		assertFalse(service.get().getHasSufficientPower());

		send(new Intent(Intent.ACTION_BATTERY_OKAY));
		// Once the battery is okay again, an aggression change leads to at least one scan; the
		// exact count is left open.
		PreferenceHandler.getInstance().setAggressionLevel(0.2f);
		Host.settle();
		assertTrue(scansSinceLastLook() > 0);

		// The private scheduler is read by reflection to check that turning Wi-Fi off shuts it
		// down.
		Field scheduler = ScanService.class.getDeclaredField("_scheduler");
		scheduler.setAccessible(true);
		assertFalse(((ExecutorService) scheduler.get(service.get())).isShutdown());
		send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		assertTrue(((ExecutorService) scheduler.get(service.get())).isShutdown());
		assertEquals(0, scansSinceLastLook());

		// Turning Wi-Fi back on has to request exactly one scan.
		send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		assertEquals(1, scansSinceLastLook());
	}

	private static void saveNetwork(SQLiteDatabase db, String bssid, String ssid, int ignored, int preferred, String when)
	{
		ContentValues row = new ContentValues();
		row.put("bssid", bssid);
		row.put("ssid", ssid);
		row.put("isignored", ignored);
		row.put("ispreferred", preferred);
		// isportalallowed is fixed at 2 for every row; only the ignored and preferred flags and
		// the timestamp vary.
		row.put("isportalallowed", 2);
		// The timestamp uses the yyyy-MM-dd HH:mm:ss text form that DatesUtil.Compare parses, so
		// rows can be ordered by newest setting.
		row.put("updatetimespan", when);
		// REPLACE overwrites any existing row for the same key instead of failing.
		db.insertWithOnConflict("networks", null, row, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private static int ignoredInDatabase(String bssid)
	{
		SQLiteDatabase db = LiFiNativeStore.getInstance(Host.app()).getReadableDatabase();
		try (Cursor c = db.query("networks", new String[] {"isignored"}, "bssid = ?", new String[] {bssid}, null, null, null))
		{
			// The row is assumed to exist; the tests ask only for BSSIDs they saved.
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void scanPropagatesTheNewestSettingOverEachSsidAndBroadcastsTheStrongestCandidate() throws Exception
	{
		SQLiteDatabase db = LiFiNativeStore.getInstance(Host.app()).getWritableDatabase();
		// Old rows are removed so only the six saved below decide the outcome.
		db.delete("networks", null, null);
		// Cafe: ignored most recently on one access point. Shop: un-ignored most recently.
		saveNetwork(db, "00:00:00:00:02:01", "Cafe", 1, 2, "2024-01-02 10:00:00");
		saveNetwork(db, "00:00:00:00:02:02", "Cafe", 0, 2, "2024-01-01 10:00:00");
		saveNetwork(db, "00:00:00:00:03:01", "Shop", 1, 2, "2024-01-01 10:00:00");
		saveNetwork(db, "00:00:00:00:03:02", "Shop", 0, 2, "2024-01-02 10:00:00");
		saveNetwork(db, "00:00:00:00:01:01", "Home", 2, 1, "2024-01-01 10:00:00");
		saveNetwork(db, "00:00:00:00:01:02", "Work", 2, 1, "2024-01-01 10:00:00");
		shadowOf(Host.wifi()).setScanResults(Arrays.asList(
				Host.network("Cafe", "00:00:00:00:02:01", "[ESS]", -40, 2412),
				Host.network("Cafe", "00:00:00:00:02:02", "[ESS]", -45, 2412),
				Host.network("Shop", "00:00:00:00:03:01", "[ESS]", -42, 2412),
				Host.network("Shop", "00:00:00:00:03:02", "[ESS]", -47, 2412),
				Host.network("Home", "00:00:00:00:01:01", "[ESS]", -70, 2412),
				Host.network("Work", "00:00:00:00:01:02", "[ESS]", -55, 2437)));

		startScanService();

		AccessPointCollection aps = AccessPointCollection.getInstance();
		assertTrue(aps.findAP("00:00:00:00:02:01", "Cafe").getIsIgnored());
		assertTrue(aps.findAP("00:00:00:00:02:02", "Cafe").getIsIgnored());
		assertFalse(aps.findAP("00:00:00:00:03:01", "Shop").getIsIgnored());
		// The winning setting is also written back, so the older Cafe row becomes 1 in the
		// database and the older Shop row becomes 0.
		assertEquals(1, ignoredInDatabase("00:00:00:00:02:02"));
		assertEquals(0, ignoredInDatabase("00:00:00:00:03:01"));
		List<Intent> sent = Host.broadcasts(ScanService.LIFI_RESULTS_AVAILABLE_ACTION);
		// The last broadcast is read, because starting the service may send more than one.
		Intent results = sent.get(sent.size() - 1);
		StrongestCandidateParcelable strongest = results.getParcelableExtra(ScanService.EXTRA_STRONGEST_NETWORK);
		// Cafe and Shop are stronger, yet the candidate is Work at -55, the stronger of Home and
		// Work, the two rows stored with ispreferred 1.
		assertEquals("00:00:00:00:01:02", strongest.getBssid());
	}

	@Test
	public void signalDropOverTheHysteresisRequestsAScan() throws Exception
	{
		startScanService();
		// The supplicant is reported connected first; the RSSI changes that follow are judged
		// against it.
		send(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true));
		// Clears the scans from startup so the counts below start from zero.
		scansSinceLastLook();

		// A rise past the hysteresis (55 dB at level 0) and a small drop: no scan.
		for (int rssi : new int[] {-95, -30, -35})
			send(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, rssi));
		assertEquals(0, sent(SignalManager.SIGNAL_DROPPED_OVER_HYSTERESIS_ACTION));
		assertEquals(0, scansSinceLastLook());

		// From -35 to -95 is a 60 dB drop, more than 55, so one drop broadcast and one scan
		// follow.
		send(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -95));
		assertEquals(1, sent(SignalManager.SIGNAL_DROPPED_OVER_HYSTERESIS_ACTION));
		assertEquals(1, scansSinceLastLook());
	}

	@Test
	public void accelerometerMovementInTheBandRequestsARefresh() throws Exception
	{
		SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		startScanService();
		// Startup broadcasts are cleared so only requests caused by the sensor events are counted.
		shadowOf(Host.app()).clearBroadcastIntents();

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 5f, 9.8f}).build());
		// The first reading only sets the starting point and requests nothing.
		assertEquals(0, sent(ScanService.SCAN_BECAUSE_WE_SAID_TO));

		// The second reading changes y from 5 to -3, and that gives exactly one refresh request.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, -3f, 9.8f}).build());
		assertEquals(1, sent(ScanService.SCAN_BECAUSE_WE_SAID_TO));
		// The requested scan is counted only after Host.settle has waited for the work to finish.
		Host.settle();
		assertEquals(1, scansSinceLastLook());
	}
}
