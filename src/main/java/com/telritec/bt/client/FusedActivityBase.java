/*
 * Base activity that connects its screens to a shared location and scanning setup. On create it
 * builds the connection context and restores whether a location error is being resolved. Once
 * coarse location is granted, it starts the location manager and may prompt the user to turn on
 * network location. While resumed, it listens for broadcasts about the location client's
 * connection, starts the scan service when permitted and broadcasts a scan request. Permission
 * results either finish that setup or record that the user turned the request down.
 */
package com.telritec.bt.client;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.telritec.autoconnect.connect.IConnectionContext;
import com.telritec.autoconnect.core.ScanService;
import com.telritec.autoconnect.location.SwarmLocationManager;
import com.telritec.autoconnect.util.ConnectivityResource;
import com.telritec.bt.R;
import com.telritec.library.log.MessageLogger;
import com.telritec.library.service.Util;

@SuppressWarnings ( "all" )
public class FusedActivityBase extends AppCompatActivity {
    // Built first in onCreate; every lifecycle method, the receiver and the dialog listener log or
    // get a Context through it, so it must exist before any of them runs.
    protected IConnectionContext _connectionContext;
    private static final String _tag =  "FusedActivityBase";

    // Bundle key that onSaveInstanceState writes and onCreate reads, so the location manager's
    // resolving-error flag survives recreation such as a rotation.
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    static final int RC_REQUEST = 10001;

    // Item ids passed to menu.add and matched in onOptionsItemSelected; an id with no case there
    // goes to the superclass.
    public static final int  MENU_ITEM_EXIT = 0;
    public static final int  MENU_ITEM_SETTINGS = 1;
    public static final int MENU_ITEM_IGNORED_NETWORKS = 2;
    public static final int MENU_ITEM_ABOUT = 3;
    public static final int MENU_ITEM_PREFERRED_NETWORKS = 6;


    public static final int REQUEST_PERMISSION_ACCOUNTS = 0;
    public static final int REQUEST_PERMISSION_ACCOUNTS_SUBSCRIBED = 1;
    public static final int REQUEST_PERMISSION_ACCOUNTS_ONCREATE = 2;

    static boolean mSubscribedToVPN = false;
    static boolean mPurchasedPreferred = true;
    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    protected Menu settingsMenu;
    // Registered in onResume and unregistered in onPause, so it only acts while the activity is in
    // the foreground. It dispatches on the action string. Any exception, including a
    // NullPointerException from a broadcast with no action, is logged instead of thrown.
    private BroadcastReceiver _baseReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new MessageLogger(context).log(Log.DEBUG, _tag, "Base Receiver Action: " + intent.getAction());
            try{
                if(intent.getAction().equals(SwarmLocationManager.GOOGLE_API_CLIENT_CONNECTION_FAILED)){
                    onConnectionFailed();
                }
                else if (intent.getAction().equals(SwarmLocationManager.GOOGLE_API_CLIENT_CONNECTION_SUSPENDED)){
                    // The broadcast is not read for a cause, so a fixed 0 is passed.
                    onConnectionSuspended(0);
                }else if (intent.getAction().equals("com.telritec.autoconnect.location.SwarmLocationManager.FUSED_LOCATION_CHANGED_ACTION")){
                    if(intent.hasExtra("com.telritec.autoconnect.location.SwarmLocationManager.FUSED_LOCATION_CHANGED_EXTRA")){
                        Location l = intent.getParcelableExtra("com.telritec.autoconnect.location.SwarmLocationManager.FUSED_LOCATION_CHANGED_EXTRA");

                    }

                }
            }
            catch(Exception ex){
                _connectionContext.log(Log.ERROR, _tag, "exception caught in onReceive");
                _connectionContext.log(Log.ERROR, _tag, ex);
            }
        }
    };

    @Override
    protected void onRestart() {
        _connectionContext.log(Log.INFO, _tag, "onRestart()");
        super.onRestart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //- get connection context
        _connectionContext = new ConnectivityResource(getApplicationContext());
        _connectionContext.log(Log.INFO, _tag, "Created Fuse Activity base");

        super.onCreate(savedInstanceState);

        try{
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                Toast.makeText(this, "Your version of android is not supported by this study", Toast.LENGTH_LONG).show();
            }

            // A null bundle (fresh start) or a bundle without the key yields false; only a state
            // saved by an earlier instance can restore true.
            boolean resolvingOnError = (savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false));
            _connectionContext.log(Log.INFO, _tag, "Set resolving error to " + resolvingOnError );
            SwarmLocationManager.Instance.setResolvingError(resolvingOnError);
            // When permission is missing, mayRequestLocation has already asked for it, and
            // onRequestPermissionsResult calls setUpLocation once it is granted.
            if (mayRequestLocation()) {
                setUpLocation();
            }
        }
        catch(Exception ex){
            _connectionContext.log(Log.ERROR, _tag, "Failed to execute OnCreate");
            _connectionContext.log(Log.ERROR, _tag, ex);
        }
    }

    // Starts the location manager and logs a SecurityException instead of crashing. On M and later
    // it then checks the network provider. If that check throws, network_enabled stays false, so
    // the dialog is still shown.
    private void setUpLocation() {
        try{
            SwarmLocationManager.Instance.onCreate();
        }catch(SecurityException ex){
            _connectionContext.log(Log.ERROR, _tag, "Do not have location permission", ex);
        }
        //- prompt the user to enable location when the network provider is off
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager lm = (LocationManager) _connectionContext.getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean network_enabled = false;
            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                _connectionContext.log(Log.ERROR, _tag, "Unable to retrieve the Network Provider");
                _connectionContext.log(Log.ERROR, _tag, ex);
            }
            if (!network_enabled) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(R.string.turn_on_location_marshmallow);
                alert.setNeutralButton(R.string.neutral_location_ack, onSetNeutralListener);
                alert.setTitle(R.string.title_location_not_enabled);
                alert.show();
            }
        }
    }

    @Override
    public void onStop() {
        _connectionContext.log(Log.DEBUG, _tag, "onStop()");
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept in a protected field so subclasses can change the menu after it is built.
        settingsMenu = menu;
        Log.v(_tag, "onCreateOptionsMenu");
        // The third argument sets the display order: settings 1, ignored 2, about 3, preferred 6.
        menu.add(0, MENU_ITEM_SETTINGS, 1, R.string.settings).setIcon(android.R.drawable.ic_menu_manage);
        menu.add(0, MENU_ITEM_IGNORED_NETWORKS, 2, R.string.blacklist).setIcon(android.R.drawable.ic_input_get);
        menu.add(0, MENU_ITEM_ABOUT, 3, R.string.about).setIcon(android.R.drawable.ic_menu_info_details);

        menu.add(0, MENU_ITEM_PREFERRED_NETWORKS, 6, R.string.preferred_list).setIcon(android.R.drawable.ic_input_get);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(_tag, "onOptionsItemSelected");
        boolean result = true;
        Intent i = null;


        switch (item.getItemId()) {
            case MENU_ITEM_SETTINGS:
                i = new Intent(this, DialogSettings.class);
                startActivity(i);
                break;
            case MENU_ITEM_IGNORED_NETWORKS:
                i = new Intent(this, DialogIgnoredNetworks.class);
                startActivity(i);
                break;
            case MENU_ITEM_ABOUT:
                i = new Intent(this, DialogAbout.class);
                startActivity(i);
                break;
            case MENU_ITEM_PREFERRED_NETWORKS:
                i = new Intent(this, PreferredNetworksActivity.class);
                startActivity(i);
                break;
            default:
                // Ids not added here, such as the home button or items added by a subclass, get
                // the superclass's answer.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // Handles the alert's single button by showing a toast and opening the system location source
    // settings.
    private DialogInterface.OnClickListener onSetNeutralListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            _connectionContext.log(Log.INFO, _tag, "User opting to turn on location");
            Toast.makeText(_connectionContext.getContext(), R.string.turn_on_location_marshmallow, Toast.LENGTH_LONG).show();

            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // The activity is started through the connection context's Context rather than through
            // this activity; a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or startActivity
            // throws.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _connectionContext.getContext().startActivity(myIntent);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        _connectionContext.log(Log.INFO, _tag, "onResume called.  Register receiver");


        //- We register our receiver to listen for the google API.  We only need one
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SwarmLocationManager.GOOGLE_API_CLIENT_CONNECTION_FAILED);
        intentFilter.addAction(SwarmLocationManager.GOOGLE_API_CLIENT_CONNECTION_SUSPENDED);
        intentFilter.addAction("com.telritec.autoconnect.location.SwarmLocationManager.FUSED_LOCATION_CHANGED_ACTION");

        // Each resume adds the receiver and the matching pause removes it, so it is never
        // registered twice.
        registerReceiver(_baseReceiver, intentFilter);


        // While permission is still missing, every resume re-issues the permission request (unless
        // the user turned it down on this screen) instead of starting the scan.
        if(mayRequestLocation())
            startScanService();

        // Sent on every resume, even without permission. When startScanService has just run, this
        // is a second scan request.
        Intent refreshCandidate = new Intent(ScanService.SCAN_BECAUSE_WE_SAID_TO);
        sendBroadcast(refreshCandidate);
    }

    // Starts ScanService only if Util reports that it is not running. It then broadcasts a scan
    // request so that a service that is already running also rescans.
    private void startScanService() {
        //- Startup the scanning service
        if(!Util.isRunningService(ScanService.class, this)){
            startService(new Intent(this, ScanService.class));
        }

        Intent refreshCandidate = new Intent(ScanService.SCAN_BECAUSE_WE_SAID_TO);
        sendBroadcast(refreshCandidate);

    }

    @Override
    protected void onPause() {
        super.onPause();
        _connectionContext.log(Log.INFO, _tag, "onPause called.  Unregister receiver");
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(_baseReceiver);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _connectionContext.log(Log.DEBUG, _tag, "onSaveInstanceState called");
        // Writes the manager's current flag under the key that onCreate reads back.
        outState.putBoolean(STATE_RESOLVING_ERROR, SwarmLocationManager.Instance.getResolvingError());
    }



    private void onConnectionSuspended(int cause){
        _connectionContext.log(Log.INFO, _tag, "Connection suspended");

    }

    // Hands the failure to the location manager, with this activity as the argument. Any exception
    // from that handler is logged, so a broadcast cannot crash the screen.
    private void onConnectionFailed(){
        _connectionContext.log(Log.INFO, _tag, "Connection failed");
        try{
            //- call the connection failed handler
            SwarmLocationManager.Instance.connectionFailed(this);
        }
        catch(Exception ex){
            _connectionContext.log(Log.ERROR, _tag, "Error handling intent");
            _connectionContext.log(Log.ERROR, _tag, ex);
        }
    }

    // Code that mayRequestLocation passes to requestPermissions and that
    // onRequestPermissionsResult matches.
    private static final int REQUEST_PERMISSION_LOCATION = 3;
    // Set when the user turns the request down, so that this screen does not ask again.
    private boolean _locationDenied;
    // Returns true when coarse location is usable: always on versions below M, otherwise only if
    // already granted. When it returns false, a permission request has already been made, unless
    // the user turned it down on this screen.
    public boolean mayRequestLocation() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission( android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (!_locationDenied)
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_LOCATION);
                result = false;
            }
        }

        return result;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Only the first result is checked, because a single permission is requested. An empty
            // array, as when the request is interrupted, counts as not granted; for the location
            // code, _locationDenied is then set and this screen stops asking.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                switch (requestCode) {

                    case REQUEST_PERMISSION_LOCATION:
                        // This is the work that onCreate and onResume skipped while permission was
                        // missing: set up location, then start scanning.
                        setUpLocation();
                        startScanService();
                        break;
                    default:
                        break;
                }
            }
            else if (requestCode == REQUEST_PERMISSION_LOCATION) {
                _locationDenied = true;
            }
        }
        catch(Exception ex){
            // Any exception here is logged with its stack through the message logger, so a failure
            // inside setUpLocation or startScanService does not end the activity.
            _connectionContext.getMessageLogger().log(Log.ERROR, _tag, "Request Permission Result failed.", ex);
        }

    }
}
