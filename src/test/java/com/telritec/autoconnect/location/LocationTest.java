/*
 * Checks the location layer in four parts: the fallback manager used when Play services are
 * missing, the fused manager's broadcasts of a new fix and of a suspended client, the
 * activity-recognition service, and the movement-average filter. The activity service is reached
 * through the same kind of PendingIntent that Play services would fire. Host.settle runs the
 * services that the app asks to start, and Host.broadcasts reads sent broadcasts back by action.
 * Log lines are matched by their ending through Robolectric's ShadowLog. tearDown destroys the
 * services a test left running.
 */
package com.telritec.autoconnect.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.telritec.bt.Host;
import com.telritec.bt.R;
import com.telritec.bt.client.NetworkList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Location and activity, on this host and fed as Play services would feed them. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest
{
	@After
	public void tearDown()
	{
		Host.stopServices();
	}

	@Test
	public void withoutPlayServicesTheAppRunsOnBackUpLocationManager() throws Exception
	{
		// Under Robolectric, Play services reports SERVICE_INVALID; the log checks below show the
		// app falling back to BackUpLocationManager.
		assertEquals(ConnectionResult.SERVICE_INVALID,
				GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Host.app()));
		shadowOf(Host.wifi()).setScanResults(Arrays.asList(Host.network("Alpha", "00:00:00:00:00:0a", "[ESS]", -50, 2412)));
		Host.grantLocation();
		// setup takes the activity through create, start and resume; settle then runs the services
		// it started.
		NetworkList list = Robolectric.buildActivity(NetworkList.class).setup().get();
		Host.settle();

		assertTrue(logged("BackUpLocationManager", "Initializing BackUpLocationManager with no Google Play Services"));
		assertTrue(logged("BackUpLocationManager", "Connect isn't possible here"));
		// The fallback reports no activity and no last fix.
		assertEquals(Activities.NONE, SwarmLocationManager.Instance.getMostProbableActivity());
		assertNull(SwarmLocationManager.Instance.getLastLocation());
		// The one scanned network is still listed without Play services.
		assertEquals(1, ((ListView) list.findViewById(R.id.display_scan_listview_networks)).getAdapter().getCount());
	}

	@Test
	public void fusedLocationCallbackBroadcastsTheLocation()
	{
		// Init must come before Instance is used.
		FusedLocationManager.Init(Host.app());
		Location fix = new Location("fused");
		fix.setLatitude(51.5);
		fix.setLongitude(-0.12);
		FusedLocationManager.Instance.onLocationChanged(fix);

		List<Intent> sent = Host.broadcasts(SwarmLocationManager.FUSED_LOCATION_CHANGED_ACTION);
		// The newest matching broadcast carries the fix as a parcelable extra; the latitude is
		// compared with zero tolerance.
		Location carried = sent.get(sent.size() - 1).getParcelableExtra(SwarmLocationManager.FUSED_LOCATION_CHANGED_EXTRA);
		assertEquals(51.5, carried.getLatitude(), 0);
	}

	@Test
	public void activityRecognitionLogsStoresTheConfidentActivityAndBroadcastsAChange() throws Exception
	{
		FusedLocationManager.Init(Host.app());
		// Both detected activities are logged with their type number and name, and only the one at
		// 80 is stored.
		recognise(new DetectedActivity(DetectedActivity.STILL, 80), new DetectedActivity(DetectedActivity.ON_FOOT, 15));
		assertTrue(logged("ActivityRecognitionIntentService", "Activity 3 (still) with confidence 80"));
		assertTrue(logged("ActivityRecognitionIntentService", "Activity 2 (on_foot) with confidence 15"));
		assertEquals(Activities.STILL, FusedLocationManager.Instance.getMostProbableActivity());

		// Below 50: neither stored nor announced.
		recognise(new DetectedActivity(DetectedActivity.IN_VEHICLE, 45));
		assertEquals(Activities.STILL, FusedLocationManager.Instance.getMostProbableActivity());
		// No update has been broadcast yet: storing STILL as the first activity sent none either.
		assertEquals(0, Host.broadcasts(ActivityRecognitionIntentService.ACTIVITY_UPDATE_ACTION).size());

		recognise(new DetectedActivity(DetectedActivity.ON_BICYCLE, 90));
		assertEquals(Activities.ON_BICYCLE, FusedLocationManager.Instance.getMostProbableActivity());
		List<Intent> updates = Host.broadcasts(ActivityRecognitionIntentService.ACTIVITY_UPDATE_ACTION);
		// Only the change from STILL to ON_BICYCLE was announced, and that broadcast carries both
		// the new and the previous activity.
		assertEquals(1, updates.size());
		assertEquals(DetectedActivity.ON_BICYCLE, ((DetectedActivity) updates.get(0)
				.getParcelableExtra(ActivityRecognitionIntentService.NEW_ACTIVITY_TYPE_EXTRA)).getType());
		assertEquals(DetectedActivity.STILL, ((DetectedActivity) updates.get(0)
				.getParcelableExtra(ActivityRecognitionIntentService.PREVIOUS_ACTIVITY_TYPE_EXTRA)).getType());
	}

	@Test
	public void movementAverageRejectsAFixOnTheStoredOnesAndAcceptsOneFarAwayAlsoAlongTheEquator() throws Exception
	{
		// Traced in order: the first fix is accepted. The same point at accuracy 20 and again at
		// 10 is rejected. 0.01 degrees further north, about 1.1 km away, is accepted.
		assertEquals(Arrays.asList("accepted", "rejected", "rejected", "accepted"),
				judge(fix(51.5, -0.12, 10, 1000), fix(51.5, -0.12, 20, 2000), fix(51.5, -0.12, 10, 3000), fix(51.51, -0.12, 10, 4000)));
		// 1.1 km east on the equator.
		assertEquals(Arrays.asList("accepted", "accepted"), judge(fix(0, 0, 10, 1000), fix(0, 0.01, 10, 2000)));
	}

	@Test
	public void aSuspendedPlayServicesConnectionIsAnnounced() throws Exception
	{
		FusedLocationManager.Init(Host.app());
		// Activity updates were requested while the client was connected.
		Field pending = FusedLocationManager.class.getDeclaredField("_activityRecognitionPendingIntent");
		pending.setAccessible(true);
		pending.set(FusedLocationManager.Instance, PendingIntent.getService(Host.app(), 0,
				new Intent(Host.app(), ActivityRecognitionIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT));
		try
		{
			FusedLocationManager.Instance.onConnectionSuspended(GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED);
		}
		finally
		{
			pending.set(FusedLocationManager.Instance, null);
		}
		// The action is matched as this literal string.
		assertEquals(1, Host.broadcasts("com.forageworks.swarm.location.SwarmLocationManager.FusedLocationManager.GOOGLE_API_CLIENT_CONNECTION_SUSPENDED").size());
	}

	/** What the algorithm makes of each fix in turn. */
	private static List<String> judge(Location... fixes) throws Exception
	{
		final List<String> outcomes = new ArrayList<>();
		// A new algorithm on each call, so no fix from an earlier call is remembered.
		MovementAlgorithmAverage algorithm = new MovementAlgorithmAverage();
		// The listener records each outcome in the order the fixes were tested.
		algorithm.registerListener(new MovementAlgorithmListener()
		{
			public void onLocationAccepted(Location location) { outcomes.add("accepted"); }
			public void onLocationRejected(Location location) { outcomes.add("rejected"); }
			public void onLocationIgnored(Location location) { outcomes.add("ignored"); }
		});
		for (Location fix : fixes)
			algorithm.testLocation(fix);
		return outcomes;
	}

	/** What Play services does with the PendingIntent FusedLocationManager hands it. */
	private static void recognise(DetectedActivity... activities) throws Exception
	{
		Intent result = new Intent();
		// The result is serialized into the extra name that Play services uses, so the service can
		// recover it from the Intent.
		SafeParcelableSerializer.serializeToIntentExtra(new ActivityRecognitionResult(Arrays.asList(activities),
				System.currentTimeMillis(), SystemClock.elapsedRealtime()), result, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
		// send merges the result's extras into the PendingIntent's intent; Robolectric only
		// records the start request, and settle then runs the service.
		PendingIntent.getService(Host.app(), 0, new Intent(Host.app(), ActivityRecognitionIntentService.class),
				PendingIntent.FLAG_UPDATE_CURRENT).send(Host.app(), 0, result);
		Host.settle();
	}

	private static Location fix(double latitude, double longitude, float accuracy, long time)
	{
		Location location = new Location("fused");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		// Time in milliseconds, as Location.setTime takes it.
		location.setTime(time);
		return location;
	}

	private static boolean logged(String tag, String text)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.endsWith(text))
				return true;
		return false;
	}
}
