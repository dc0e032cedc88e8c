/*
 * Runs once per process start to set up shared state before any activity or service uses it.
 * onCreate starts crash reporting with Mint, then initializes the preference, storage, access
 * point, configuration, location, signal and motion singletons with the application context. It
 * then applies the stored log level, gives ServiceManager the home activity, notification texts
 * and icon, and finally switches preferred mode on at every start.
 */
package com.telritec.bt.client;

import android.app.Application;
import android.util.Log;

import com.telritec.autoconnect.core.AccessPointCollection;
import com.telritec.autoconnect.core.ConfigurationSet;
import com.telritec.autoconnect.core.ServiceManager;
import com.telritec.autoconnect.core.SignalManager;
import com.telritec.autoconnect.database.LiFiNativeStore;
import com.telritec.autoconnect.location.MotionRecognitionListener;
import com.telritec.autoconnect.location.SwarmLocationManager;
import com.telritec.autoconnect.util.PreferenceHandler;
import com.telritec.bt.R;
import com.telritec.bt.util.SwarmPreferencesHandler;
import com.telritec.library.log.MessageLogger;
import com.splunk.mint.Mint;

/**
 * The application class for this client
 */
public class ClientApplication extends Application
{

	public static final String _tag = "ClientApplication";
	public MessageLogger _logger = null;

	/**
	 * Initialize the client
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
		Mint.enableLogging(true);
		Mint.setLogging("*:E");
		
		_logger = new MessageLogger(this);
		_logger.log(Log.INFO, "SWARM",  "Application Started");

		SwarmPreferencesHandler.Init(getApplicationContext());
		// PreferenceHandler is initialized here, before any getInstance call below; the DEBUG
		// level stored next is read back later for MessageLogger.
		PreferenceHandler.Init(getApplicationContext());
		PreferenceHandler.getInstance().setLogLevel(Log.DEBUG);
		LiFiNativeStore.getInstance(getApplicationContext());
		AccessPointCollection.getInstance().init(getApplicationContext());
		ConfigurationSet.initialize(getApplicationContext());
		SwarmLocationManager.Init(getApplicationContext());
		SignalManager.Init(getApplicationContext());
		MotionRecognitionListener.Init(getApplicationContext());
		
		MessageLogger.setLogLevel(PreferenceHandler.getInstance().getLogLevel());
		
		// Both texts come from string resources, so they follow the device locale when the service
		// notification is configured below.
		CharSequence serviceLabel = getText(R.string.scan_service_notification_label);
		CharSequence notificationText = getText(R.string.scan_service_notification_running);
		ServiceManager.INSTANCE.setHomePage(NetworkList.class);
		ServiceManager.INSTANCE.setPublicServiceLabel(serviceLabel);
        ServiceManager.INSTANCE.setPublicNameServiceRunning(notificationText);
        ServiceManager.INSTANCE.setIcon(R.drawable.ic_launcher);
		
		// set swarm into preferred mode
		PreferenceHandler.getInstance().setPreferredMode(true);
	}
}
