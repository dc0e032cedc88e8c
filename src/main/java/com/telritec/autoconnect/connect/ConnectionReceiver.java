/*
 * Forwards selected system and app broadcasts to ConnectIntentService. onReceive first rejects a
 * null context, intent or action, then logs the intent. For each of seven recognised actions it
 * builds an explicit service intent with the same action and the incoming extras, and starts the
 * service. Any other action is only logged. Exceptions raised after the null checks are caught and
 * logged, so the broadcast delivery itself does not fail.
 */
package com.telritec.autoconnect.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.telritec.autoconnect.client.IgnoredListUpdated;
import com.telritec.autoconnect.core.ScanService;
import com.telritec.library.log.MessageLogger;

/**
 * Receive intents from the OS, and push them to the connection service (ConnectIntentService)
 */
public class ConnectionReceiver extends BroadcastReceiver {
    
    private static final String _tag = "ConnectionReceiver";

    /**
     * Created on first use and then reused for the lifetime of this receiver instance.
     */
    private MessageLogger _logger;

    /**
     * Builds the logger from the first context it is given; later calls return the cached instance
     * even if a different context is passed.
     */
    private MessageLogger getLogger(Context context){
        if(_logger == null){
            _logger = new MessageLogger(context);
        }
        return _logger;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // These checks sit outside the try block, so their exceptions reach the caller instead of
        // only being logged.
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }
        if (intent == null) {
            throw new IllegalArgumentException("intent should not be null");
        }
        if (intent.getAction() == null) {
            throw new IllegalArgumentException("action should not be null");
        }
        try {
            getLogger(context).log(Log.DEBUG, _tag, intent);
            // An explicit intent addresses ConnectIntentService directly; each branch below sets
            // the action so the service can tell which event triggered it.
            Intent localIntent = new Intent(context, ConnectIntentService.class);

            if (intent.getAction().equals(ConnectionManager.NETWORK_CHANGED_ACTION)) {
                localIntent.setAction(ConnectionManager.NETWORK_CHANGED_ACTION);
                // putExtras(intent) copies every extra of the incoming broadcast into the service
                // intent.
                localIntent.putExtras(intent);
                context.startService(localIntent);
            } else if (intent.getAction().equals(ScanService.LIFI_RESULTS_AVAILABLE_ACTION)) {
                localIntent.setAction(ScanService.LIFI_RESULTS_AVAILABLE_ACTION);
                localIntent.putExtras(intent);
                context.startService(localIntent);
            } else if (intent.getAction().equals(ConnectionManager.COMMON_CONNECTION_CANDIDATE_ACTION)) {
                localIntent.setAction(ConnectionManager.COMMON_CONNECTION_CANDIDATE_ACTION);
                localIntent.putExtras(intent);
                context.startService(localIntent);
            } else if(intent.getAction().equals(ConnectionManager.COMMON_DISCONNECT_CANDIDATE_ACTION)){
                localIntent.setAction(ConnectionManager.COMMON_DISCONNECT_CANDIDATE_ACTION);
                localIntent.putExtras(intent);
                context.startService(localIntent);
            } else if (intent.getAction().equals(IgnoredListUpdated.AVAILABLE_NETWORKS_CHANGED_ACTION)) {
                localIntent.setAction(IgnoredListUpdated.AVAILABLE_NETWORKS_CHANGED_ACTION);
                localIntent.putExtras(intent);
                context.startService(localIntent);
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                localIntent.setAction(ConnectivityManager.CONNECTIVITY_ACTION);
                localIntent.putExtras(intent);
                context.startService(localIntent);
            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // A network state change is forwarded only when it carries the network info extra.
                // Without it the exception below is caught by the outer handler, logged, and no
                // service is started.
                if (intent.hasExtra(WifiManager.EXTRA_NETWORK_INFO)) {
                    localIntent.setAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    localIntent.putExtras(intent);
                    context.startService(localIntent);
                } else {
                    throw new IllegalStateException("intent network state change does not have network info extra");
                }
            }
        } catch (Exception ex) {
            getLogger(context).log(Log.ERROR, _tag, "caught exception in onReceive");
            getLogger(context).log(Log.ERROR, _tag, ex);
        }
    }

    /**
     * General form of the forwarding done inline in onReceive: copies the action and extras onto
     * an explicit intent for the given service class and starts it.
     */
    private void pushIntentToWriter(Context context, Intent intent, Class<?> writerClass) {

        Intent localIntent = new Intent(context, writerClass);
        localIntent.setAction(intent.getAction());
        localIntent.putExtras(intent);
        context.startService(localIntent);
    }

}
