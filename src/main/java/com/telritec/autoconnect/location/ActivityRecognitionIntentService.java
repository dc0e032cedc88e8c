/*
 * Handles activity-recognition intents from Google Play Services. onHandleIntent prepares a date
 * format, extracts the result and logs every probable activity. A most probable activity with
 * confidence of at least 50 is passed to FusedLocationManager. A static last activity, shared by
 * all instances, decides whether to broadcast ACTIVITY_UPDATE_ACTION with the new and previous
 * activities, and only a change of type sends one. Any exception while processing is caught and
 * logged, so it does not leave the handler.
 */
package com.telritec.autoconnect.location;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.telritec.library.R;
import com.telritec.library.log.MessageLogger;
import com.telritec.library.util.ActivityUtil;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Handles Google Play Services activity recognition intents: logs the probable activities,
 * forwards confident results to the FusedLocationManager and broadcasts activity changes.
 */
public class ActivityRecognitionIntentService extends IntentService {

    private static final String _tag = "ActivityRecognitionIntentService";

    private MessageLogger _logger;
    private SimpleDateFormat mDateFormat;

    public static final String ACTIVITY_UPDATE_ACTION = "com.telritec.swarm.location.ActivityRecognitionIntentService.ACTIVITY_UPDATE_ACTION";
    public static final String NEW_ACTIVITY_TYPE_EXTRA = "com.telritec.swarm.location.ActivityRecognitionIntentService.KEY_NEW_ACTIVITY_TYPE";
    public static final String PREVIOUS_ACTIVITY_TYPE_EXTRA = "com.telritec.swarm.location.ActivityRecognitionIntentService.KEY_PREVIOUS_ACTIVITY_TYPE";

    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSSZ";

    /**
     * Static, so it outlives any single service instance; it stays null until the first confident
     * result arrives.
     */
    private static DetectedActivity lastMostProbableActivity = null;


    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
        _logger = new MessageLogger(this, true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // getDateTimeInstance returns a plain DateFormat, so the cast can fail; a failure logs
            // a resource message and drops the intent.
            mDateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance();
        } catch (Exception e) {
            _logger.log(Log.ERROR, _tag, getString(R.string.date_format_error));
            return;
        }

        try {
            mDateFormat.applyPattern(DATE_FORMAT_PATTERN);
            // The fixed pattern is applied first and then re-applied in its localized form, which
            // is derived from it.
            mDateFormat.applyLocalizedPattern(mDateFormat.toLocalizedPattern());


            if (ActivityRecognitionResult.hasResult(intent)) {

                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

                logActivityRecognitionResult(result);

                // only handle activities with a confidence of at least 50
                DetectedActivity mostProbableActivity = result.getMostProbableActivity();

                // Confidence is an integer percentage; for example, a result at 49 is ignored
                // entirely, neither forwarded nor compared.
                if(mostProbableActivity.getConfidence() >= 50) {
                    FusedLocationManager.Instance.setActivity(mostProbableActivity);

                    // On the first confident result, the last activity is seeded with the current
                    // one, so the type check below matches and no broadcast is sent.
                    if(lastMostProbableActivity == null)
                        lastMostProbableActivity = mostProbableActivity;

                    // only broadcast in case of a new activity type
                    if(lastMostProbableActivity.getType() != mostProbableActivity.getType()) {
                        Intent activityUpdate = new Intent(ACTIVITY_UPDATE_ACTION);
                        activityUpdate.putExtra(NEW_ACTIVITY_TYPE_EXTRA, mostProbableActivity);
                        activityUpdate.putExtra(PREVIOUS_ACTIVITY_TYPE_EXTRA, lastMostProbableActivity);

                        sendBroadcast(activityUpdate);
                        // The last activity is replaced only when the type changes; results of the
                        // same type keep the earlier object.
                        lastMostProbableActivity = mostProbableActivity;
                    }
                }
            } else {
                // no activity result in the intent
                _logger.log(Log.ERROR, _tag, "");
            }
        }catch(Exception e) {
            _logger.log(Log.ERROR, _tag, "Unable to process activity intent");
            _logger.log(Log.ERROR, _tag, e);

        }
    }

    /**
     * Logs each probable activity with its confidence.
     */
    private void logActivityRecognitionResult(ActivityRecognitionResult arResult) {
        // Logs every probable activity, not only the most probable one, with its type number, name
        // and confidence.
        for (DetectedActivity da: arResult.getProbableActivities()) {

            int detectedActivityType = da.getType();

            // Get the confidence % (probability)
            int confidence = da.getConfidence();

            // Get the activity name
            String strStatus = ActivityUtil.getNameFromType(detectedActivityType);

            // Log the detected activity
             _logger.log(Log.INFO, _tag, getString(R.string.log_message, Integer.toString(detectedActivityType), strStatus, confidence));

        }
    }
}
