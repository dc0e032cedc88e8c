/*
 * Watches wifi signal strength and sends SIGNAL_DROPPED_OVER_HYSTERESIS_ACTION when the RSSI falls
 * by more than the Handover hysteresis, either between two readings or across a slow stretch of
 * readings. Init must run first, because the other paths read their context and logger from the
 * shared ConnectivityResource. startListener registers one static receiver for RSSI and
 * supplicant-connection broadcasts on a private HandlerThread, so onReceive, setLatestRSSI and
 * resetConnected run on that thread. stopListener unregisters the receiver and quits the looper. A
 * ReentrantLock guards the two RSSI fields, and the start and stop methods are synchronized on the
 * singleton.
 */
package com.telritec.autoconnect.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.telritec.autoconnect.util.ConnectivityResource;

import java.util.concurrent.locks.ReentrantLock;

/* Enum singleton that tracks the wifi signal strength through a single,
 * dynamically registered broadcast receiver running on its own handler thread.
 */

public enum SignalManager {

	INSTANCE;

	private static final String _tag = "SignalManager";
	public static final String SIGNAL_DROPPED_OVER_HYSTERESIS_ACTION = "com.telritec.autoconnect.core.SIGNAL_DROPPED_OVER_HYSTERESIS_ACTION";
	/**
	 * Zero is the no-baseline sentinel. It is also the fallback when the RSSI extra is absent, and
	 * while _lastRSSI holds it no comparison is made.
	 */
	private static final int _noSignal = 0;
	private static ConnectivityResource _connectivityResource;
	/**
	 * Previous reading, compared with each new one to detect a sharp drop.
	 */
	private int _lastRSSI = _noSignal;
	/**
	 * Reading at which the current stretch began; a slow decline is measured from here.
	 */
	private int _stretchRSSI = _noSignal;
	/**
	 * Shared by setLatestRSSI and resetConnected, so a reset cannot interleave with an update.
	 */
	private ReentrantLock latestRSSILock;

	// Whenever a new RSSI arrives, the action is broadcast if the change from the last RSSI
	// exceeds the hysteresis, or if the stretch RSSI minus the last RSSI exceeds it (in which
	// case a new stretch starts at the last RSSI).

	private static BroadcastReceiver _receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION))
				SignalManager.INSTANCE.setLatestRSSI(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, _noSignal));
			else if (intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
				boolean isConnected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
				// Only a connect clears the readings, so the first RSSI after connecting becomes a
				// fresh baseline instead of being compared with readings taken before it.
				if (isConnected)
					SignalManager.INSTANCE.resetConnected();
			}
		}
	};
	/**
	 * Stops a second startListener call from creating another thread and registering the receiver
	 * twice.
	 */
	private boolean _registered;
	private HandlerThread _handlerThread;
	private Handler _handler;

	public static void Init(Context context) {

		_connectivityResource = new ConnectivityResource(context);

	}

	private void resetConnected() {
		this.latestRSSILock.lock();
		try {
			this._lastRSSI = _noSignal;
			this._stretchRSSI = _noSignal;
		} finally {
			this.latestRSSILock.unlock();
		}
	}

	private void setLatestRSSI(int latestRSSI) {

		this.latestRSSILock.lock();
		try {
			boolean dispatchBroadcast = false;

			if (this._lastRSSI != _noSignal) {

				double hysteresis = Handover.getHysteresis();

				// For example, with hysteresis 5, last -60 and latest -70, the drop is 10 > 5, so
				// the action is sent.
				if ((this._lastRSSI - latestRSSI) > hysteresis) {
					_connectivityResource.log(Log.DEBUG, _tag, String.format("Hysteresis %s exceeded by %s, send action", hysteresis, (this._lastRSSI - latestRSSI)));
					dispatchBroadcast = true;
				} else if ((this._stretchRSSI - this._lastRSSI) > hysteresis) {
					_connectivityResource.log(Log.DEBUG, _tag, String.format("Hysteresis %s of stretch exceeded by %s, send action", hysteresis, (latestRSSI - this._lastRSSI)));
					dispatchBroadcast = true;
					this._stretchRSSI = this._lastRSSI; // start a new stretch
				}
			}
			this._lastRSSI = latestRSSI;

			// Right after a reset both fields were zero, so the first reading seeds the stretch as
			// well as _lastRSSI.
			if (this._stretchRSSI == _noSignal)
				this._stretchRSSI = latestRSSI;

			if (dispatchBroadcast) {
				final Intent intent = new Intent(SIGNAL_DROPPED_OVER_HYSTERESIS_ACTION);
				Context context = _connectivityResource.getContext();
				context.sendBroadcast(intent);
			}

		} finally {
			this.latestRSSILock.unlock();
		}
	}

	public synchronized void startListener() {

		if (this._registered)
			_connectivityResource.log(Log.DEBUG, _tag, "Already registered");
		else {
			_handlerThread = new HandlerThread(_tag);
			_handlerThread.start();
			Looper looper = _handlerThread.getLooper();
			_handler = new Handler(looper);

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);

			Context context = _connectivityResource.getContext();
			// Passing the handler makes onReceive run on the handler thread's looper instead of
			// the main thread; a null permission means any sender is accepted.
			context.registerReceiver(SignalManager._receiver, intentFilter, null, _handler);
			this._registered = true;
		}
	}

	public synchronized void stopListener() {
		Context context = _connectivityResource.getContext();
		context.unregisterReceiver(SignalManager._receiver);
		if (_handlerThread != null) {
			final Thread moribund = _handlerThread;
			_handlerThread = null;
			moribund.interrupt();
		}
		if (_handler != null) {
			// The looper is taken from the handler because _handlerThread was already cleared
			// above; quitting it ends that thread's message loop.
			final Looper looper = _handler.getLooper();
			if (looper != null)
				looper.quit();

			_handler = null;
		}
		this._registered = false;
	}

	private SignalManager() {
		// The lock is created once, in the enum constructor, before any receiver callback can use
		// it.
		this.latestRSSILock = new ReentrantLock();
	}

}
