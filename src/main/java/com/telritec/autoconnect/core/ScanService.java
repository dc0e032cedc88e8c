/*
 * Runs a long-lived Android service that decides when to ask for Wi-Fi scans, handing the scanning
 * itself to ScanIntentService and the handling of results to PropagationIntentService. Broadcasts
 * for Wi-Fi state, scan results, battery, location, activity and aggression changes arrive on a
 * private handler thread. Each leads to either a forced scan or a scan gated by elapsed time.
 * Gated scans restart a single-thread timer whose period comes from the aggression preference,
 * which decays while the device stays still, is in a vehicle or is in an unknown activity. The
 * fields _lastScan, maxInterval, the battery flag and the two aggression baselines are shared by
 * all these paths.
 */
package com.telritec.autoconnect.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.telritec.autoconnect.client.IgnoredListUpdated;
import com.telritec.autoconnect.connect.ConnectionManager;
import com.telritec.autoconnect.connect.ConnectionReceiver;
import com.telritec.autoconnect.location.Activities;
import com.telritec.autoconnect.location.ActivityRecognitionIntentService;
import com.telritec.autoconnect.location.MotionRecognitionListener;
import com.telritec.autoconnect.location.SwarmLocationManager;
import com.telritec.autoconnect.util.ConnectivityResource;
import com.telritec.autoconnect.util.PreferenceHandler;
import com.telritec.library.log.Util;
import com.telritec.library.util.ActivityUtil;
import com.google.android.gms.location.DetectedActivity;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScanService extends Service implements IScan {
	private static final String _tag = "ScanService";

	public static final String SCAN_SERVICE_STARTED_ACTION = "com.forageworks.swarm.scan.SCAN_SERVICE_STARTED_ACTION";
	public static final String SCAN_SERVICE_CREATED_ACTION = "com.forageworks.swarm.scan.SCAN_SERVICE_CREATED_ACTION";
	public static final String SCAN_SERVICE_DESTROYED_ACTION = "com.forageworks.swarm.scan.SCAN_SERVICE_DESTROYED_ACTION";
	private static final int SCAN_SERVICE_NOTIFICATION = 1;
	public static final String SCAN_IF_WE_HAVENT_ACTION = "com.telritec.autoconnect.scan.SCAN_IF_WE_HAVENT_ACTION";
	/**
	 * Upper bound on the computed scan period: 21600000 ms is 6 hours. rescheduleScan clamps to
	 * it, which matters once decayed aggression falls below -10, since the linear branch would
	 * then exceed it.
	 */
	public static final int SCAN_INTERVAL_LIMIT_CONSERVATIVE = 21600000;
	public static final String SCAN_BECAUSE_WE_SAID_TO = "com.forageworks.swarm.scan.LIFI_RESULTS_REFRESH_CANDIDATE";
	public static final String LIFI_RESULTS_AVAILABLE_ACTION = "com.forageworks.swarm.scan.LIFI_RESULTS_AVAILABLE_ACTION";
	public static final String EXTRA_STRONGEST_NETWORK = "com.forageworks.swarm.scan.EXTRA_STRONGEST_BSSID";

	/**
	 * Both receivers take activity-update broadcasts under this alias, and the scan receiver
	 * treats them as a reason to force a scan.
	 */
	private static final String TOAST_UPDATE_ACTION = ActivityRecognitionIntentService.ACTIVITY_UPDATE_ACTION;

	private ConnectivityResource _connectivityResource;
	private HandlerThread _handlerThread;
	private Handler _handler;
	private ConnectionReceiver _connectionReceiver;
	/**
	 * Activity seen on the previous decay step. A different activity resets the decay baseline in
	 * getDecayedAggression.
	 */
	private Activities _lastActivityDetected;
	
	/**
	 * Handle of the periodic task on _scheduler, cancelled in terminateScanSchedule.
	 */
	private ScheduledFuture<?> _scanHandler = null;

	private ScheduledExecutorService _scheduler;
	/**
	 * Set by ACTION_BATTERY_LOW and cleared by ACTION_BATTERY_OKAY. While it is true, both scan
	 * paths return without scanning, and getHasSufficientPower reports false.
	 */
	protected boolean _isBatteryCriticallyLow;
	
	/**
	 * Preference value last seen. It starts at -1, so the first decay step treats any other
	 * preference value as a change and resets instead of decaying.
	 */
	private double _lastAggressionSetting = -1;
	/**
	 * Running decayed aggression. It drops by one decrement per tick in decaying activities and is
	 * reset to the preference on any change or forced scan.
	 */
	private double _lastRecalibratedSetting = -1;

	/**
	 * Created on first use, so logging works from any callback, including onCreate before
	 * super.onCreate.
	 */
	private ConnectivityResource getConnectivityResource() {
		if (null == _connectivityResource) {
			_connectivityResource = new ConnectivityResource(this);
		}

		return _connectivityResource;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(_tag, "onBind");
		// Returning null makes this a started-only service that clients cannot bind to.
		return null;
	}

	/**
	 * Registered without a handler, so it runs on the main thread. It only reads the previous and
	 * new activity extras, and any exception, such as one from missing extras, is logged.
	 */
	private BroadcastReceiver _toastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getConnectivityResource().log(Log.DEBUG, _tag, "Event Received, action: " + intent.getAction());
			DetectedActivity previous;
			DetectedActivity newActivity;

			try {
				if (intent.getAction().equals(TOAST_UPDATE_ACTION)) {
					previous = (DetectedActivity) intent.getExtras().get(ActivityRecognitionIntentService.PREVIOUS_ACTIVITY_TYPE_EXTRA);
					newActivity = (DetectedActivity) intent.getExtras().get(ActivityRecognitionIntentService.NEW_ACTIVITY_TYPE_EXTRA);

					String.format("Activity changed from %s to %s", ActivityUtil.getNameFromType(previous), ActivityUtil.getNameFromType(newActivity));
				}
			} catch (Exception ex) {
				getConnectivityResource().log(Log.ERROR, _tag, "exception caught in onReceive toast", ex);
			}
		}
	};

	/**
	 * Registered with _handler, so every action here runs on the service's own handler thread
	 * rather than the main thread. Any exception, such as the IllegalArgumentException from
	 * handleWiFiStateChanged, is caught and logged so that one bad broadcast does not escape the
	 * receiver.
	 */
	private BroadcastReceiver _scanServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getConnectivityResource().log(Log.DEBUG, _tag, "Event Received, action: " + intent.getAction());

			try {
				if (intent.getAction().equals(TOAST_UPDATE_ACTION)) {
					scanBecauseWeSaidTo();
				} else if (intent.getAction().equals(SCAN_IF_WE_HAVENT_ACTION)) {
					scanIfSufficient();
				} else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
					handleScanResultsAvailableAction();
				} else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					handleWiFiStateChanged(intent);
				} else if (intent.getAction().equals(SCAN_BECAUSE_WE_SAID_TO)) {
					getConnectivityResource().log(Log.DEBUG, _tag, "received event to refresh scan");
					scanBecauseWeSaidTo();
				} else {
					if (intent.getAction().equals(PreferenceHandler.AGGRESSION_CHANGED_ACTION)) {
						scanBecauseWeSaidTo();
					}

					if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
						getConnectivityResource().log(Log.WARN, _tag, "battery is low");
						_isBatteryCriticallyLow = true;
					} else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
						getConnectivityResource().log(Log.WARN, _tag, "battery is okay");
						_isBatteryCriticallyLow = false;
					} else if (intent.getAction().equals("com.telritec.autoconnect.location.SwarmLocationManager.FUSED_LOCATION_CHANGED_ACTION")) {
						getConnectivityResource().log(Log.DEBUG, _tag, "location changed");
						scanIfSufficient();
					} else if (intent.getAction().equals(Intent.ACTION_USER_BACKGROUND)) {
						Bundle data = intent.getExtras();

						int userHandle = data.getInt(Intent.EXTRA_USER_HANDLE);

						getConnectivityResource().log(Log.DEBUG, _tag, "UserHandle " + userHandle);

						stopSelf();
					} else if (intent.getAction().equals(SignalManager.SIGNAL_DROPPED_OVER_HYSTERESIS_ACTION)) {
						scanBecauseWeSaidTo();
					} else if (intent.getAction().equals(PreferenceHandler.AGGRESSION_CHANGED_ACTION)) {
						scanBecauseWeSaidTo();
					}
				}
			} catch (Exception e) {
				getConnectivityResource().log(Log.ERROR, _tag, "exception caught in onReceive", e);
			}
		}
	};

	@Override
	public void onCreate() {
		getConnectivityResource().log(Log.DEBUG, _tag, "onCreate()");

		super.onCreate();

		IntentFilter filter = new IntentFilter();

		filter.addAction(TOAST_UPDATE_ACTION);

		registerReceiver(_toastReceiver, filter, null, null);

		// The handler thread and its Handler must exist before the next two registrations, because
		// both deliver on it.
		_handlerThread = new HandlerThread(_tag);
		_handlerThread.start();

		Looper looper = _handlerThread.getLooper();

		_handler = new Handler(looper);

		filter = new IntentFilter();

		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(SCAN_BECAUSE_WE_SAID_TO);
		filter.addAction(Intent.ACTION_BATTERY_LOW);
		filter.addAction(Intent.ACTION_BATTERY_OKAY);
		filter.addAction(Intent.ACTION_USER_BACKGROUND);
		filter.addAction(Intent.ACTION_USER_FOREGROUND);
		filter.addAction("com.telritec.autoconnect.location.SwarmLocationManager.FUSED_LOCATION_CHANGED_ACTION");
		filter.addAction(TOAST_UPDATE_ACTION);
		filter.addAction(SCAN_IF_WE_HAVENT_ACTION);
		filter.addAction(PreferenceHandler.AGGRESSION_CHANGED_ACTION);
		filter.addAction(SignalManager.SIGNAL_DROPPED_OVER_HYSTERESIS_ACTION);

		registerReceiver(_scanServiceReceiver, filter, null, _handler);

		filter = new IntentFilter();

		filter.addAction(ConnectionManager.NETWORK_CHANGED_ACTION);
		filter.addAction(ConnectionManager.COMMON_CONNECTION_CANDIDATE_ACTION);
		filter.addAction(ConnectionManager.COMMON_DISCONNECT_CANDIDATE_ACTION);
		filter.addAction(IgnoredListUpdated.AVAILABLE_NETWORKS_CHANGED_ACTION);
		filter.addAction(ScanService.LIFI_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(PreferenceHandler.AGGRESSION_CHANGED_ACTION);

		_connectionReceiver = new ConnectionReceiver();

		registerReceiver(_connectionReceiver, filter, null, _handler);

		// Manager startup is guarded, so a failure is logged and the service keeps running with
		// its receivers registered.
		try {
			SwarmLocationManager.Instance.onCreate();
			
			SignalManager.INSTANCE.startListener();
			MotionRecognitionListener.Instance.start();
		} catch (Exception ex) {
			getConnectivityResource().log(Log.ERROR, _tag, "Could not initialize managers", ex);
		}
	}

	/**
	 * Body of the periodic task. It runs on the scheduler's thread and passes through the same
	 * elapsed-time gate as scans driven by broadcasts.
	 */
	final Runnable _scanRunnable = new Runnable() {
		@Override
		public void run() {
			scanIfSufficient();
		}
	};

	/**
	 * Maps decayed aggression to a scan period and replaces the scheduler with a fresh one running
	 * at that fixed rate. It is synchronized with terminateScanSchedule so the two never
	 * interleave on _scheduler and _scanHandler.
	 */
	private synchronized void rescheduleScan() {
		long milToNextScan;
		double decayedAggression = getDecayedAggression();

		getConnectivityResource().log(Log.DEBUG, _tag, "Decayed Aggression " + decayedAggression);

		if (decayedAggression >= 0.0)
		{
			// Non-negative aggression gives 60000 ms at 0 and falls toward 60000 - 57541.28 =
			// about 2459 ms. For example, aggression 1 gives 60000 - 57541.28 * (1 - 0.00072),
			// which is about 2500 ms.
			milToNextScan = (long) (60000.0 - (57541.279263866425 * (1 - Math.exp(-7.239773 * decayedAggression ))));
		} else {
			// Negative aggression grows the period linearly from about 300000 ms. For example,
			// -0.02 gives 42600 + 300000 = 342600 ms.
			milToNextScan = (long) (-2.13E06 * decayedAggression + 299999.999999993);
		}
		
		if(milToNextScan > SCAN_INTERVAL_LIMIT_CONSERVATIVE) {
			milToNextScan = SCAN_INTERVAL_LIMIT_CONSERVATIVE;
		}

		getConnectivityResource().log(Log.DEBUG, _tag, "Aggression decayed manual scan in " + milToNextScan + " milliseconds");

		if (_scheduler != null) {
			_scheduler.shutdownNow();
		}
		
		// maxInterval also serves as the minimum gap that scanIfSufficient requires between scans.
		maxInterval = milToNextScan;

		// The old scheduler was shut down above, so only one periodic task is live at a time.
		_scheduler = Executors.newScheduledThreadPool(1);

		_scanHandler = _scheduler.scheduleAtFixedRate(_scanRunnable, milToNextScan, milToNextScan, TimeUnit.MILLISECONDS);
	}

	/**
	 * Returns the aggression to use for the next period. A changed preference or a changed
	 * activity resets both baselines to the preference and returns it unchanged. Otherwise STILL,
	 * IN_VEHICLE and UNKNOWN lower the running value by one twenty-fifth of the preference per
	 * call. NONE, TILTING, ON_BICYCLE and ON_FOOT return the raw preference and keep the running
	 * value as it was.
	 */
	private double getDecayedAggression() {
		double latestAggressionSetting = PreferenceHandler.getInstance().getAggressionLevel();

		getConnectivityResource().log(Log.DEBUG, _tag, "Aggression setting " + latestAggressionSetting);
		getConnectivityResource().log(Log.DEBUG, _tag, "Last re-calibrated Aggression setting " + _lastRecalibratedSetting);

		try {
			if (_lastAggressionSetting != latestAggressionSetting) {
				getConnectivityResource().log(Log.DEBUG, _tag, String.format("Aggression has changed from %s to %s", _lastAggressionSetting, latestAggressionSetting));

				_lastAggressionSetting = latestAggressionSetting;
				_lastRecalibratedSetting = latestAggressionSetting;
			} else {
				Activities activity = SwarmLocationManager.Instance.getMostProbableActivity();
				double decrement;

				getConnectivityResource().log(Log.DEBUG, _tag, "Latest activity is " + SwarmLocationManager.getActivityDescription(activity));

				if ((_lastActivityDetected == null) || (_lastActivityDetected != activity)) {
					String description;

					if (_lastActivityDetected != null) {
						description = "Activity has changed to " + SwarmLocationManager.getActivityDescription(activity) + " from " + SwarmLocationManager.getActivityDescription(_lastActivityDetected);

						getConnectivityResource().log(Log.DEBUG, _tag, description);
					}

					_lastActivityDetected = activity;
					_lastAggressionSetting = latestAggressionSetting;
					_lastRecalibratedSetting = latestAggressionSetting;
				} else {
					// The step comes from the preference, not the running value, so decay is
					// linear. A preference of 0.5 gives steps of 0.02, reaching 0 after 25
					// decaying calls and going negative after that, which moves rescheduleScan
					// onto its linear branch.
					decrement = latestAggressionSetting / 25;

					getConnectivityResource().log(Log.DEBUG, _tag, "Aggression decrement " + decrement);

					switch (activity) {
					case NONE:
						getConnectivityResource().log(Log.WARN, _tag, "Operating without Google Services.  No activity.  Aggression " + latestAggressionSetting);
						break;
					case STILL:
						latestAggressionSetting = _lastRecalibratedSetting - decrement;
						_lastRecalibratedSetting = latestAggressionSetting;

						getConnectivityResource().log(Log.DEBUG, _tag, String.format("Still, re-calibrated aggression %s", _lastRecalibratedSetting));
						break;
					case TILTING:
						getConnectivityResource().log(Log.DEBUG, _tag, String.format("Tilting, no decay. Aggression is %s", latestAggressionSetting));
						break;
					case IN_VEHICLE:
						latestAggressionSetting = _lastRecalibratedSetting - decrement;
						_lastRecalibratedSetting = latestAggressionSetting;

						getConnectivityResource().log(Log.DEBUG, _tag, "In vehicle, re-calibrated aggression " + _lastRecalibratedSetting);
						break;
					case ON_BICYCLE:
						getConnectivityResource().log(Log.DEBUG, _tag, String.format("On bicycle, no decay. Aggression is %s", latestAggressionSetting));
						break;
					case ON_FOOT:
						getConnectivityResource().log(Log.DEBUG, _tag, String.format("On foot, no decay. Aggression is %s", latestAggressionSetting));
						break;
					case UNKNOWN:
						latestAggressionSetting = _lastRecalibratedSetting - decrement;
						_lastRecalibratedSetting = latestAggressionSetting;

						getConnectivityResource().log(Log.DEBUG, _tag, String.format("Unknown, re-calibrated aggression %s", _lastRecalibratedSetting));
						break;
					default:
						getConnectivityResource().log(Log.ERROR, _tag, "Unrecognized enumeration, recalibrating to latest aggression " + latestAggressionSetting);
						break;
					}
				}
			}
		} catch (Exception ex) {
			// On failure, the value returned is whatever latestAggressionSetting held when the
			// exception occurred.
			_connectivityResource.log(Log.ERROR, _tag, "Error factoring aggression decay", ex);
		}

		return latestAggressionSetting;
	}

	/**
	 * Cancels the periodic task, interrupting it if it is running, and shuts the scheduler down.
	 * maxInterval and _lastScan are left unchanged, so the next gated scan still uses the old gap.
	 */
	private synchronized void terminateScanSchedule() {
		if (_scanHandler != null) {
			_scanHandler.cancel(true);
		}

		if (_scheduler != null) {
			_scheduler.shutdownNow();
		}
	}

	/**
	 * Posts an ongoing notification built from ServiceManager values, which must be set
	 * beforehand. Tapping it opens ServiceManager's home activity.
	 */
	private void showNotification() {
		getConnectivityResource().log(Log.VERBOSE, _tag, "showNotification");

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(ServiceManager.INSTANCE.getIcon()).setOngoing(true)
				.setContentTitle(ServiceManager.INSTANCE.getPublicServiceLabel()).setContentText(ServiceManager.INSTANCE.getPublicNameServiceRunning());

		// Creates an explicit intent for an Activity in your app
		Intent netWorkList = new Intent(this, ServiceManager.INSTANCE.getHome());

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, netWorkList, 0);

		mBuilder.setContentIntent(contentIntent);

		// Reusing SCAN_SERVICE_NOTIFICATION on each start replaces the existing notification
		// instead of adding another, and lets onDestroy cancel it.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The id allows the notification to be cancelled later on.
		mNotificationManager.notify(SCAN_SERVICE_NOTIFICATION, mBuilder.build());
	}

	/**
	 * START_STICKY lets the system restart the service after it is killed, and on that restart
	 * intent may be null; here it is only logged. Each start refreshes the notification, runs the
	 * gated scan and starts the signal listener again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(_tag, "onStartCommand");

		Log.i(_tag, "Received start id " + startId + ": " + intent);

		showNotification();

		scanIfSufficient();
		SignalManager.INSTANCE.startListener();

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Tears down roughly in the reverse order of onCreate. The handler thread's looper is
		// quit, all three receivers are unregistered, the scan schedule is stopped, the managers
		// are shut down and the notification is removed.
		Log.v(_tag, "onDestroy");

		Toast.makeText(this, "ScanService Stopped", Toast.LENGTH_SHORT).show();

		stopForeground(true);

		if (_handlerThread != null) {
			Thread moribund = _handlerThread;

			_handlerThread = null;

			moribund.interrupt();
		}

		if (_handler != null) {
			Looper looper = _handler.getLooper();

			if (looper != null) {
				looper.quit();
			}

			_handler = null;
		}

		unregisterReceiver(_toastReceiver);

		unregisterReceiver(_connectionReceiver);

		unregisterReceiver(_scanServiceReceiver);

		terminateScanSchedule();

		getConnectivityResource().log(Log.DEBUG, _tag, "scanning stopped");

		SwarmLocationManager.Instance.onDestroy();

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(SCAN_SERVICE_NOTIFICATION);
		
		SignalManager.INSTANCE.stopListener();
		MotionRecognitionListener.Instance.destroy();

		super.onDestroy();
	}

	/**
	 * Time of the last scan request or result. scanIfSufficient measures elapsed time from it, and
	 * forced scans and scan results both move it forward, which postpones the next gated scan.
	 */
	Date _lastScan = null;
	/**
	 * Minimum gap in milliseconds for gated scans. It is 0 until the first reschedule, so the
	 * first gated scan is never held back.
	 */
	long maxInterval = 0;

	/**
	 * Each scan-results broadcast records the time and starts PropagationIntentService to process
	 * the results.
	 */
	private void handleScanResultsAvailableAction() {
		getConnectivityResource().log(Log.DEBUG, _tag, "Scan results available");

		_lastScan = new Date();

		Intent intentToStartEnabledPropagation = new Intent(this, PropagationIntentService.class);

		startService(intentToStartEnabledPropagation);
	}

	/**
	 * Only WIFI_STATE_ENABLED triggers a scan, and every other known state stops the periodic
	 * schedule. Enabling does not restart the schedule here; it resumes the next time a gated scan
	 * passes its checks.
	 */
	private void handleWiFiStateChanged(Intent intent) {
		if (!intent.hasExtra(WifiManager.EXTRA_WIFI_STATE)) {
			// The scan receiver catches and logs this exception.
			throw new IllegalArgumentException("wifi state change has no state");
		}

		int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

		getConnectivityResource().log(Log.DEBUG, _tag, "Wifi State changed to " + Util.getWifiStateDescription(state));

		switch (state) {
		case WifiManager.WIFI_STATE_DISABLED:
			getConnectivityResource().log(Log.DEBUG, _tag, "WiFi disabled. Stopping scanning cycle");
			terminateScanSchedule();
			break;
		case WifiManager.WIFI_STATE_DISABLING:
			getConnectivityResource().log(Log.DEBUG, _tag, "WiFi disabled. Stopping scanning cycle");
			terminateScanSchedule();
			break;
		case WifiManager.WIFI_STATE_ENABLING:
			getConnectivityResource().log(Log.DEBUG, _tag, "WiFi is enabling. Stopping scanning cycle");
			terminateScanSchedule();
			break;
		case WifiManager.WIFI_STATE_ENABLED:
			getConnectivityResource().log(Log.DEBUG, _tag, "WiFi enabled. Requesting Scan");
			scanBecauseWeSaidTo();
			break;
		case WifiManager.WIFI_STATE_UNKNOWN:
			getConnectivityResource().log(Log.DEBUG, _tag, "WiFi state is unknown. Stopping scanning cycle");
			terminateScanSchedule();
			break;
		default:
			getConnectivityResource().log(Log.ERROR, _tag, "No such state: " + state);
			break;
		}
	}

	/**
	 * Forces a scan with no elapsed-time gate and no rescheduling. It resets the aggression
	 * baselines to the current preference, so decay restarts from the user's setting. It also
	 * stamps _lastScan even when Wi-Fi is not ready and no scan is started.
	 */
	private void scanBecauseWeSaidTo() {
		getConnectivityResource().log(Log.DEBUG, _tag, "Initiate Scan because we said to");

		if (_isBatteryCriticallyLow) {
			getConnectivityResource().log(Log.DEBUG, _tag, "Battery is low and UI is not visible.  Not going to scan");
		} else {
			_lastScan = new Date();
			_lastAggressionSetting = PreferenceHandler.getInstance().getAggressionLevel();
			_lastRecalibratedSetting = _lastAggressionSetting;

			if (!getConnectivityResource().isWiFiNetworkReady()) {
				getConnectivityResource().log(Log.DEBUG, _tag, "Wifi network is not ready. Do not scan");
			} else {
				Intent intent = new Intent(this, ScanIntentService.class);

				startService(intent);
			}
		}
	}

	/**
	 * Requests a scan only if maxInterval milliseconds have passed since _lastScan and Wi-Fi is
	 * ready, then reschedules the periodic task. For example, with maxInterval 60000, a call 45000
	 * ms after the last scan is skipped, while one at 61000 ms scans.
	 */
	private void scanIfSufficient() {
		getConnectivityResource().log(Log.DEBUG, _tag, "Initiate Scan if sufficient");

		if (_isBatteryCriticallyLow) {
			getConnectivityResource().log(Log.DEBUG, _tag, "Battery is low and UI is not visible.  Not going to scan");
		} else {
			Date now;
			long difference;

			// A missing timestamp is set to now, giving a difference of 0, which still passes
			// while maxInterval is 0.
			if (_lastScan == null) {
				_lastScan = new Date();
			}

			now = new Date();
			difference = now.getTime() - _lastScan.getTime();

			if (difference < maxInterval) {
				getConnectivityResource().log(Log.DEBUG, _tag, String.format("Too recent to scan. Now %s Last Scan %s Difference %d Max Interval %d", now, _lastScan, difference, maxInterval));
			} else {
				if (!getConnectivityResource().isWiFiNetworkReady()) {
					getConnectivityResource().log(Log.DEBUG, _tag, "Wifi network is not ready. Do not scan");
				} else {
					Intent intent = new Intent(this, ScanIntentService.class);

					startService(intent);

					// Rescheduling applies one decay step and restarts the timer, so the next
					// periodic tick comes a full new period from now.
					rescheduleScan();
				}
			}
		}
	}

	/**
	 * Reported through IScan. It is false only between a battery-low and a battery-okay broadcast.
	 */
	@Override
	public boolean getHasSufficientPower() {
		return !_isBatteryCriticallyLow;
	}
}
