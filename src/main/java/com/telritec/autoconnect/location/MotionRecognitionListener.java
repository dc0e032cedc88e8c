package com.telritec.autoconnect.location;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.telritec.autoconnect.core.ScanService;
import com.telritec.autoconnect.util.ConnectivityResource;

/**
 * Broadcasts a refresh candidate whenever the absolute y acceleration lies strictly between 2 and
 * 4 m/s². Init must run first to create the resource and the sensor thread.
 */
public enum MotionRecognitionListener implements SensorEventListener
{
    Instance;

    private static final String _tag = "MotionRecognitionListener";
    private static ConnectivityResource _connectivityResource;

    private float mAccel; // acceleration apart from gravity
    private double mAccelCurrent; // current acceleration including gravity
    private double mAccelLast; // last acceleration including gravity

    private float[] mGravity;

    private static SensorManager sm;
    private static HandlerThread mSensorThread;
    private static Handler mSensorHandler;

    public static void Init(Context applicationContext)
    {
        _connectivityResource = new ConnectivityResource(applicationContext);
        sm = (SensorManager) applicationContext.getSystemService(Context.SENSOR_SERVICE);
    }

    public void destroy() {
        sm.unregisterListener(Instance);

        int sdk = Build.VERSION.SDK_INT;

        // quitSafely exists only from API 18. On older devices quit is used, which drops any
        // queued messages.
        if(sdk < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mSensorThread.quit();
        } else {
            mSensorThread.quitSafely();
        }

        _connectivityResource.log(Log.DEBUG, _tag, "Tore down motion recognition");
    }

    public void start() {
        // A new thread each start, since destroy quits the last one.
        // Sensor callbacks are delivered on this thread through mSensorHandler, which keeps them
        // off the main thread.
        mSensorThread = new HandlerThread("Sensor thread", Thread.MAX_PRIORITY);
        mSensorThread.start();
        mSensorHandler = new Handler(mSensorThread.getLooper()); // Blocks until looper is prepared, which is fairly quick

        // Registers only the first accelerometer; with none present, no events arrive.
        if(sm.getSensorList(Sensor.TYPE_ACCELEROMETER).size() != 0){
            //gets the accelerometer
            Sensor s = sm.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);

            //registers the sensor for the application to use at a particular rate
            sm.registerListener(Instance, s, SensorManager.SENSOR_DELAY_NORMAL, mSensorHandler);
        }

        _connectivityResource.log(Log.DEBUG, _tag, "Restarted motion recognition");
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        try {
            if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Copied because the platform may reuse the event's values array after this call
                // returns.
                mGravity = event.values.clone();

                // Shake detection
                float x = mGravity[0];
                float y = mGravity[1];
                float z = mGravity[2];

                float yy = Math.abs(mGravity[1]);

                mAccelLast = mAccelCurrent;
                mAccelCurrent = Math.sqrt(x * x + y * y + z * z);
                float delta = (float) (mAccelCurrent - mAccelLast);
                // Decays the running value by 0.9 per event and adds the change in magnitude; it
                // is only logged. At rest the magnitude stays near 9.81, so delta and mAccel
                // settle toward 0.
                mAccel = mAccel * 0.9f + delta;

                // Only react when the absolute y acceleration lies between 2 and 4
                if (yy > 2 && yy < 4) {

                    _connectivityResource.log(Log.DEBUG, _tag,
                            String.format("Activity scan last %s current %s delta %s mAccel %s yabs %s", mAccelLast, mAccelCurrent, delta, mAccel, yy));

                    Intent intent = new Intent(ScanService.SCAN_BECAUSE_WE_SAID_TO);
                    _connectivityResource.getContext().sendBroadcast(intent);
                }
            }
        }
        catch (Exception e) {
            _connectivityResource.log(Log.ERROR, _tag, "Could not process onSensorChanged even", e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
