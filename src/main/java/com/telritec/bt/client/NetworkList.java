/*
 * Shows the Wi-Fi network the device is connected to above a list of scanned access points, and
 * lets the user change settings for each network from a context menu. While the activity is in the
 * foreground, a broadcast receiver reacts to scan results, network state changes and signal
 * changes by calling updateConnectedItem and updateNetworkList, which check Wi-Fi state and start
 * background tasks. setConnectedNetwork fills the connected row and updateNetworksResponse fills
 * the list. onCreateContextMenu records the chosen access point and builds items by title, and
 * onContextItemSelected sends each title to a setter that starts an update task, mirrors the
 * change on the local AccessPoint and refreshes the list. Lifecycle broadcasts announce when the
 * screen is created, resumed, paused and destroyed.
 */
package com.telritec.bt.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telritec.autoconnect.client.IgnoredListUpdated;
import com.telritec.autoconnect.client.PortalAllowedUpdater;
import com.telritec.autoconnect.client.UpdatePreferredNetworkTask;
import com.telritec.autoconnect.connect.ConnectionManager;
import com.telritec.autoconnect.connect.WifiFormActivity;
import com.telritec.autoconnect.core.AccessPoint;
import com.telritec.autoconnect.core.ConfigurationSet;
import com.telritec.autoconnect.core.ScanService;
import com.telritec.autoconnect.core.StrongestCandidateParcelable;
import com.telritec.autoconnect.util.PreferenceHandler;
import com.telritec.bt.R;
import com.telritec.library.entity.BEnum;
import com.telritec.library.log.Util;
import com.telritec.library.wifi.SecurityMode;

import java.security.InvalidParameterException;
import java.util.List;

public class NetworkList extends FusedActivityBase {
    /**
     * Action names broadcast by onCreate, onResume, onPause and onDestroy so other components can
     * track whether this screen is alive and visible.
     */
    public final static String NETWORK_LIST_DESTROYED_ACTION =
            "com.telritec.swarm.client.NETWORK_LIST_DESTROYED_ACTION";

    public final static String NETWORK_LIST_CREATED_ACTION =
            "com.telritec.swarm.client.NETWORK_LIST_CREATED_ACTION";

    public final static String NETWORK_LIST_PAUSED_ACTION =
            "com.telritec.swarm.client.NETWORK_LIST_PAUSED_ACTION";

    public final static String NETWORK_LIST_RESUMED_ACTION =
            "com.telritec.swarm.client.NETWORK_LIST_RESUMED_ACTION";

    private final static String _tag = "NetworkList";

    /**
     * Backs the network ListView; updateNetworksResponse replaces its contents, and
     * onCreateContextMenu reads the long-pressed item by position.
     */
    private AccessPointAdapter _adapter = null;

    /**
     * Header row for the connected network; setConnectedNetwork reassigns it to whatever view
     * loadView returns, so always use this field rather than a cached lookup.
     */
    private View _viewConnectedItem = null;
    /**
     * Holds the access point shown in the header row, which is also the one the header's context
     * menu acts on.
     */
    private NetworkListItem _connectedItem = null;

    private ListView _listViewNetworks = null;
    /**
     * Shown in place of the list by setErrorMessage and hidden again only when
     * updateNetworksResponse receives a non-null list.
     */
    private TextView _errorMessage = null;
    private TextView _networkState = null;

    /**
     * Created in onCreate but registered only between onResume and onPause, so updates arrive only
     * while the screen is visible.
     */
    private BroadcastReceiver _wifiReceiver = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;

        // Exit stops ScanService before finishing so scanning does not continue after the user
        // leaves; every other item goes to the base class.
        if (item.getItemId() == MENU_ITEM_EXIT) {
            Log.v(_tag, "Exit Clicked");
            stopService(new Intent(this, ScanService.class));
            finish();
        } else {
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    /**
     * Wires up the views; both the connected row and the list are registered for context menus,
     * and onCreateContextMenu tells them apart by view id.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _connectionContext.getMessageLogger().log(
                Log.INFO,
                _tag,
                "Create NetworkList");

        setContentView(R.layout.display_scan_list);

        _adapter = new AccessPointAdapter(this);

        _connectedItem = new NetworkListItem(true);
        _viewConnectedItem = this.findViewById(R.id.display_scan_connected_item);
        // Kept hidden until setConnectedNetwork has an access point to show.
        _viewConnectedItem.setVisibility(View.GONE);
        _viewConnectedItem.setLongClickable(true);
        this.registerForContextMenu(_viewConnectedItem);

        _listViewNetworks = (ListView) this.findViewById(R.id.display_scan_listview_networks);
        _listViewNetworks.setAdapter(_adapter);
        this.registerForContextMenu(_listViewNetworks);

        _errorMessage = (TextView) this.findViewById(R.id.display_scan_error_message);
        _errorMessage.setVisibility(View.GONE);

        _networkState = (TextView) this.findViewById(R.id.display_scan_connected_item_header_text);

        // This handler is responsible for updating the network listing.
        _wifiReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context c, Intent intent) {
                // Bad input is thrown into the catch below, so a malformed broadcast is only
                // logged and never crashes the activity.
                try {
                    if (c == null) {
                        throw new InvalidParameterException("context is null");
                    }

                    if (intent == null) {
                        throw new InvalidParameterException("intent is null");
                    }

                    if (intent.getAction() == null) {
                        throw new InvalidParameterException("intent action is null");
                    }

                    // New scan results refresh both the connected row and the list; a state change
                    // updates the header text when network info is attached, then the row; an RSSI
                    // change touches only the row, since signal strength is all it changes.
                    if (intent.getAction().equals(ScanService.LIFI_RESULTS_AVAILABLE_ACTION)) {
                        updateConnectedItem();

                        updateNetworkList();

                    } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                        if (intent.hasExtra(WifiManager.EXTRA_NETWORK_INFO)) {
                            NetworkInfo details = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                            updateConnectionStatus(details.getDetailedState());
                        }

                        updateConnectedItem();

                    } else if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
                        updateConnectedItem();
                    }

                } catch (Exception ex) {
                    _connectionContext.log(Log.ERROR, _tag, "Network List handler " + ex.getMessage());
                    _connectionContext.log(Log.ERROR, _tag, ex);
                }
            }
        };

        // Sent last, once all views and the receiver exist.
        Intent networkListCreatedBroadcast = new Intent(NETWORK_LIST_CREATED_ACTION);
        this.sendBroadcast(networkListCreatedBroadcast);
    }

    /**
     * Registers the receiver and then refreshes at once, so the screen does not show data left
     * over from before the pause.
     */
    public void onResume() {
        Log.v(_tag, "onResume");

        super.onResume();

        try {
            IntentFilter scanFilter = new IntentFilter();
            scanFilter.addAction(ScanService.LIFI_RESULTS_AVAILABLE_ACTION);
            scanFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            scanFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);

            registerReceiver(_wifiReceiver, scanFilter);

            Intent networkListResumedBroadcast = new Intent(NETWORK_LIST_RESUMED_ACTION);
            this.sendBroadcast(networkListResumedBroadcast);

            updateConnectedItem();
            updateNetworkList();

            // Paired with the unregister in onPause so the list's context menu is available again
            // after each resume.
            registerForContextMenu(_listViewNetworks);

        } catch (Exception ex) {
            _connectionContext.log(Log.ERROR, _tag, "onResume error " + ex.getMessage());
            _connectionContext.log(Log.ERROR, _tag, ex);
        }
    }

    public void onPause() {
        Log.v(_tag, "onPause");

        super.onPause();

        // Must match the registerReceiver in onResume; the two calls bracket the visible period.
        unregisterReceiver(_wifiReceiver);

        Intent networkListPausedBroadcast = new Intent(NETWORK_LIST_PAUSED_ACTION);
        this.sendBroadcast(networkListPausedBroadcast);

        unregisterForContextMenu(_listViewNetworks);

    }

    public void onStop() {
        Log.v(_tag, "onStop");

        super.onStop();
    }

    public void onStart() {
        Log.v(_tag, "onStart");

        super.onStart();
    }

    public void onDestroy() {
        Log.v(_tag, "onDestroy");

        // The broadcast is sent before super.onDestroy so it goes out while the activity is still
        // valid.
        Intent networkListDestroyedBroadcast = new Intent(NETWORK_LIST_DESTROYED_ACTION);
        this.sendBroadcast(networkListDestroyedBroadcast);

        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu in the base-class field before adding the exit item.
        settingsMenu = menu;
        Log.v(_tag, "onCreateOptionsMenu");

        menu.add(0, MENU_ITEM_EXIT, 0, R.string.stop_service)
                .setIcon(android.R.drawable.ic_menu_close_clear_cancel);

        return super.onCreateOptionsMenu(menu);
    }

    // Access point the context menu was opened for
    private AccessPoint currentSelectedAccessPoint;
    /**
     * Context items are all added with id 0, so onContextItemSelected matches them by title; these
     * strings must stay identical where the menu is built and where it is dispatched.
     */
    public final static String MENU_ITEM_PORTAL_ENABLE = "Enable Captive Portal";
    public final static String MENU_ITEM_PORTAL_DISABLE = "Disable Captive Portal";

    /**
     * Picks the access point from the view: the adapter item at the pressed position for the list,
     * _connectedItem's access point for the header, and no menu for any other view. An ignore
     * toggle is always added. With preferred mode purchased and on, a preferred network gets
     * remove-preferred, a portal toggle when it is a captive portal, and Connect on API 23+ when
     * not connected and the portal flag is False or Unknown; a non-preferred one gets only
     * add-preferred. Example: mode on, preferred, portal Unknown, not connected, API 26 gives
     * add-to-ignored, remove-preferred and Connect.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        Log.v(_tag, "onCreateContextMenu");

        AccessPoint ap = null;

        if (view.getId() == R.id.display_scan_listview_networks) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ap = _adapter.getItem(info.position);
        } else if (view.getId() == R.id.display_scan_connected_item) {
            ap = _connectedItem.getAccessPoint();
        } else {
            return;
        }

        if (ap == null) {
            throw new IllegalStateException("ap should not be null");
        }

        menu.setHeaderTitle(ap.getSSID());
        // Saved because onContextItemSelected receives only the MenuItem, not the view or position
        // it came from.
        currentSelectedAccessPoint = ap;

        if (ap.getIsIgnored()) {
            menu.add(0, 0, 0, DialogIgnoredNetworks.MENU_ITEM_REMOVE_BLACKLIST);
        } else {
            menu.add(0, 0, 0, DialogIgnoredNetworks.MENU_ITEM_ADD_BLACKLIST);
        }

        // Computed once and used to hide Connect for a network that is already connected.
        final boolean connectedAP = ConnectionManager.INSTANCE.isConnectedAny(_connectionContext, ap);

        if (mPurchasedPreferred && PreferenceHandler.getInstance().getPreferredMode()) {
            if (ap.getIsPreferred()) {
                menu.add(0, 0, 0, PreferredNetworksActivity.MENU_ITEM_REMOVE_PREFERRED);
                if (ap.getIsCaptivePortal() == BEnum.True) {
                    if (ap.getIsCaptivePortalEnabled()) {
                        menu.add(0, 0, 0, MENU_ITEM_PORTAL_DISABLE);
                    } else {
                        menu.add(0, 0, 0, MENU_ITEM_PORTAL_ENABLE);
                    }
                }
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!connectedAP)
                        && ((ap.getIsCaptivePortal() == BEnum.False) || (ap.getIsCaptivePortal() == BEnum.Unknown))) {
                    menu.add(0, 0, 0, WifiFormActivity.MENU_WIFI_CONNECT);
                }
            } else {
                menu.add(0, 0, 0, PreferredNetworksActivity.MENU_ITEM_ADD_PREFERRED);
            }
        } else {
            // Without preferred mode, Connect depends only on API level and connection state, not
            // on captive-portal status.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!connectedAP)) {
                menu.add(0, 0, 0, WifiFormActivity.MENU_WIFI_CONNECT);
            }

            if (ap.getIsCaptivePortal() == BEnum.True) {
                if (ap.getIsCaptivePortalEnabled()) {
                    menu.add(0, 0, 0, MENU_ITEM_PORTAL_DISABLE);
                } else {
                    menu.add(0, 0, 0, MENU_ITEM_PORTAL_ENABLE);
                }
            }
        }
    }

    /**
     * Dispatches on the item title; both Connect and Connect-retry go to connectToWifi. Every
     * selection, even one that matches no title, then broadcasts a request for a fresh scan.
     * Returning false lets Android continue its normal context-menu handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        _connectionContext.log(Log.DEBUG, _tag, "onContextItemSelected");

        try {

            // Reached if no context menu was built first, since only onCreateContextMenu sets this
            // field.
            if (currentSelectedAccessPoint == null) {
                throw new IllegalStateException("ap should not be null");
            }

            if (item.getTitle().equals(DialogIgnoredNetworks.MENU_ITEM_ADD_BLACKLIST)) {
                this.setIsIgnored(currentSelectedAccessPoint, true);
            } else if (item.getTitle().equals(DialogIgnoredNetworks.MENU_ITEM_REMOVE_BLACKLIST)) {
                this.setIsIgnored(currentSelectedAccessPoint, false);
            } else if (item.getTitle().equals(MENU_ITEM_PORTAL_ENABLE)) {
                this.setCaptivePortalEnabled(currentSelectedAccessPoint, true);
            } else if (item.getTitle().equals(MENU_ITEM_PORTAL_DISABLE)) {
                this.setCaptivePortalEnabled(currentSelectedAccessPoint, false);
            } else if (item.getTitle().equals(PreferredNetworksActivity.MENU_ITEM_ADD_PREFERRED)) {
                this.promptConnectToPreferred(currentSelectedAccessPoint, true);
            } else if (item.getTitle().equals(PreferredNetworksActivity.MENU_ITEM_REMOVE_PREFERRED)) {
                this.promptConnectToPreferred(currentSelectedAccessPoint, false);
            } else if (item.getTitle().equals(WifiFormActivity.MENU_WIFI_CONNECT)) {
                this.connectToWifi(currentSelectedAccessPoint);
            } else if (item.getTitle().equals(WifiFormActivity.MENU_WIFI_CONNECT_RETRY)) {
                this.connectToWifi(currentSelectedAccessPoint);
            }

            Intent intent = new Intent(ScanService.SCAN_BECAUSE_WE_SAID_TO);
            this.sendBroadcast(intent);

        } catch (Exception e) {
            _connectionContext.log(Log.ERROR, _tag, e);
        }

        return false;
    }

    /**
     * Starts IgnoredListUpdated for the BSSID and SSID, mirrors the flag on the local object, and
     * refreshes the list. Ignoring a network also clears its preferred flag, so locally a network
     * is never both ignored and preferred.
     */
    private void setIsIgnored(AccessPoint ap, boolean value) {
        Log.v(_tag, "setIsIgnored");

        try {
            (new IgnoredListUpdated(_connectionContext, ap.getBSSID(), ap.getSSID(), value)).execute();
            ap.setIsIgnored(value);
            if (value) {
                ap.setIsPreferred(false);
            }
            _connectionContext.log(Log.DEBUG, _tag, String.format("%s to/from blacklist %s", (value ? "added" : "removed"), ap.getDescription()));
            updateNetworkList();
        } catch (Exception e) {
            _connectionContext.log(Log.ERROR, _tag, e);
        }
    }

    /**
     * Same pattern as setIsIgnored, using PortalAllowedUpdater for the captive-portal flag.
     */
    private void setCaptivePortalEnabled(AccessPoint ap, boolean value) {
        try {
            (new PortalAllowedUpdater(_connectionContext, ap.getBSSID(), ap.getSSID(), value)).execute();
            ap.setIsCaptivePortalEnabled(value);
            _connectionContext.log(Log.DEBUG, _tag, String.format("%s captive portal for %s", (value ? "enabled" : "disabled"), ap.getDescription()));
            updateNetworkList();
        } catch (Exception e) {
            _connectionContext.log(Log.ERROR, _tag, e);
        }
    }

    /**
     * Only adding an open network as preferred asks whether to connect: Yes passes connect=true,
     * No passes false. Secured networks and removals skip the dialog and never request a
     * connection. Example: adding a secured network calls setIsPreferred(ap, true, false) at once.
     */
    private void promptConnectToPreferred(final AccessPoint ap, final boolean setPreferred) {
        if (setPreferred) {
            if (ap.getSecurity() != SecurityMode.OPEN) {
                setIsPreferred(ap, setPreferred, false);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("Connect to " + ap.getSSID())
                        .setMessage("Do you want to connect to " + ap.getSSID() + "?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setIsPreferred(ap, setPreferred, true);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setIsPreferred(ap, setPreferred, false);
                            }
                        })
                        .show();
            }
        } else {
            setIsPreferred(ap, setPreferred, false);
        }
    }

    private void connectToWifi(AccessPoint ap) {
        try {
            // Open or already configured networks need no credentials, so a connection candidate
            // is broadcast straight to the connection manager.
            if ((ap.getSecurity() == SecurityMode.OPEN) || (ConfigurationSet.INSTANCE.isAlreadyConfigured(ap))) {
                Intent presentCandidate = new Intent(ConnectionManager.COMMON_CONNECTION_CANDIDATE_ACTION);
                StrongestCandidateParcelable candidate = new StrongestCandidateParcelable(ap.getBSSID(), ap.getSSID());
                presentCandidate.putExtra(ConnectionManager.COMMON_CANDIDATE_EXTRA, candidate);
                this.sendBroadcast(presentCandidate);
            } else {
                // Other networks open the Wi-Fi form with BSSID, SSID and security mode so the
                // user can enter credentials.
                Intent startFormIntent = new Intent(this, WifiFormActivity.class);
                startFormIntent.putExtra(WifiFormActivity.BSSID, ap.getBSSID());
                startFormIntent.putExtra(WifiFormActivity.SSID, ap.getSSID());
                startFormIntent.putExtra(WifiFormActivity.SECURITY, ap.getSecurity());
                startActivity(startFormIntent);
            }
        } catch (Exception e) {
            _connectionContext.log(Log.ERROR, _tag, e);
        }
    }

    /**
     * Starts UpdatePreferredNetworkTask with the connect flag, then mirrors locally; preferring a
     * network clears its ignored flag, the inverse of setIsIgnored.
     */
    private void setIsPreferred(AccessPoint ap, boolean isPreferred, boolean connectToNetwork) {
        try {
            (new UpdatePreferredNetworkTask(_connectionContext, ap.getBSSID(), ap.getSSID(),
                    isPreferred, connectToNetwork)).execute();
            ap.setIsPreferred(isPreferred);
            if (isPreferred) {
                ap.setIsIgnored(false);
            }
            _connectionContext.log(Log.DEBUG, _tag, String.format("%s to/from preferred %s", (isPreferred ? "added" : "removed"), ap.getDescription()));
            updateNetworkList();
        } catch (Exception e) {
            _connectionContext.log(Log.ERROR, _tag, e);
        }
    }

    /**
     * Sets the header text from the detailed state and then refreshes the connected row.
     */
    private void updateConnectionStatus(final NetworkInfo.DetailedState state) {

        _connectionContext.log(Log.DEBUG, _tag, "received detailed state " + state.toString());

        NetworkInfo.DetailedState alternateState = state;

        // Connected without an IP address yet is shown as still connecting
        if (state == NetworkInfo.DetailedState.CONNECTED) {
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);

            WifiInfo wifi = wm.getConnectionInfo();
            if (wifi != null) {
                int ipAddress = wifi.getIpAddress();
                // getIpAddress returns 0 when no address has been assigned, so a CONNECTED state
                // still waiting on an address is shown as CONNECTING.
                if (ipAddress == 0) {
                    alternateState = NetworkInfo.DetailedState.CONNECTING;
                }
            }
        }

        _networkState.setText(Util.getDetailedState(alternateState));
        updateConnectedItem();
    }

    /**
     * Runs a chain of checks (connectivity service, WifiManager, Wi-Fi enabled, connection info,
     * BSSID, SSID); whichever fails first hides the connected row. When all pass, it starts
     * FindAccessPointAsyncTask with a fresh AccessPoint and the WifiInfo, and the row keeps its
     * previous state until that task finishes. The thread id is logged to tell apart calls from
     * different threads.
     */
    private void updateConnectedItem() {
        long threadId = Thread.currentThread().getId();

        logMessageWithThreadId(threadId, Log.DEBUG, "updateConnectedItem");

        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                logMessageWithThreadId(threadId, Log.DEBUG, "No network information about Wi-Fi to display");
                _viewConnectedItem.setVisibility(View.GONE);
                return;
            }

            WifiManager wm = _connectionContext.getWifiManager();

            if (wm == null) {
                logMessageWithThreadId(threadId, Log.DEBUG, "WifiManager is null, no network info to display");
                _viewConnectedItem.setVisibility(View.GONE);
                return;
            }

            if (!wm.isWifiEnabled()) {
                logMessageWithThreadId(threadId, Log.DEBUG, "Wifi is not enabled, no network info to display");
                _viewConnectedItem.setVisibility(View.GONE);
                return;
            }

            WifiInfo wifi = wm.getConnectionInfo();
            if (wifi == null) {
                logMessageWithThreadId(threadId, Log.DEBUG, "Could not identifiy wifi information, no network info to display");
                _viewConnectedItem.setVisibility(View.GONE);
                return;
            }

            logMessageWithThreadId(threadId, Log.DEBUG, "Wi-Fi Information Available");

            String bssid = wifi.getBSSID();
            if (bssid == null) {
                logMessageWithThreadId(threadId, Log.DEBUG, "bssid was null, no network info to display");
                _viewConnectedItem.setVisibility(View.GONE);
            } else {
                String ssid = wifi.getSSID();
                if (ssid == null) {
                    logMessageWithThreadId(threadId, Log.DEBUG, "ssid was null, no network info to display");
                    _viewConnectedItem.setVisibility(View.GONE);
                } else {
                    // WifiInfo.getSSID can return the name wrapped in double quotes, so they are
                    // stripped before the SSID is used.
                    ssid = Util.stripQuoteOffSSID(ssid);
                    if (ssid == null) {
                        logMessageWithThreadId(threadId, Log.DEBUG, "ssid was null, no network info to display");
                        _viewConnectedItem.setVisibility(View.GONE);
                    } else {
                        // When Util.isNoBSSID flags the BSSID, the row is hidden and the Wi-Fi and
                        // supplicant states are logged instead.
                        if (Util.isNoBSSID(bssid)) {
                            logMessageWithThreadId(threadId, Log.DEBUG,
                                    "We have WifiInfo but no BSSID.  " +
                                            "Wifi State: " +
                                            Util.getWifiStateDescription(wm.getWifiState()) +
                                            " Supplicant State: " + wifi.getSupplicantState() +
                                            " Detailed Supplicant State" +
                                            WifiInfo.getDetailedStateOf(wifi.getSupplicantState()));

                            _viewConnectedItem.setVisibility(View.GONE);
                        } else {
                            FindAccessPointAsyncTask faa = new FindAccessPointAsyncTask(this, wifi);
                            AccessPoint ap = new AccessPoint(bssid, ssid);

                            faa.execute(ap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            _connectionContext.log(Log.ERROR, _tag, e);

            // Any failure here takes over the list area with the error message, falling back to
            // generic text when the exception has none.
            setErrorMessage((e.getMessage() != null) ? e.getMessage() : "Error updating the connected item");
        }
    }

    /**
     * Stores the access point and its RSSI in _connectedItem, lets loadView build or reuse the row
     * view, and makes it visible. From then on the header's context menu acts on this access
     * point.
     */
    public void setConnectedNetwork(AccessPoint connectedNetwork, WifiInfo wifiInfo) {

        try {
            _connectionContext.log(Log.DEBUG, _tag, "Update connected network " + connectedNetwork);

            _connectedItem.setAccessPoint(connectedNetwork);
            _connectedItem.setConnectedRssi(wifiInfo.getRssi());
            _viewConnectedItem = _connectedItem.loadView(_viewConnectedItem);
            _viewConnectedItem.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
            _connectionContext.log(Log.ERROR, _tag, "Couldn't update the connected network", ex);
        }
    }

    /**
     * A null list shows "No networks found"; any other list, even an empty one, hides the error
     * and replaces the adapter contents entirely, so an empty list shows as a blank list rather
     * than an error.
     */
    public void updateNetworksResponse(List<AccessPoint> accessPoints) {

        _connectionContext.log(Log.DEBUG, _tag, "Update UI List");
        try {
            if (accessPoints == null) {
                setErrorMessage("No networks found");
            } else {
                _errorMessage.setVisibility(View.GONE);
                _listViewNetworks.setVisibility(View.VISIBLE);
                _adapter.clear();
                for (AccessPoint ap : accessPoints) {
                    _adapter.add(ap);
                }
            }

        } catch (Exception e) {
            _connectionContext.log(Log.ERROR, _tag, e);
            setErrorMessage("Error.  Stand by.");
        }
    }

    /**
     * Shows an error when WifiManager is missing, Wi-Fi is not fully enabled or the scan is empty;
     * otherwise starts AccessPointUpdater. Within this class the list itself changes only in
     * updateNetworksResponse.
     */
    private void updateNetworkList() {
        WifiManager wm = _connectionContext.getWifiManager();

        if (wm == null) {
            setErrorMessage("Wi-Fi is not enabled");
        } else {
            int state = wm.getWifiState();

            // Any state other than WIFI_STATE_ENABLED, including enabling or disabling, counts as
            // not enabled.
            if (state != WifiManager.WIFI_STATE_ENABLED) {
                setErrorMessage("Wi-Fi is not enabled");
            } else {
                List<ScanResult> scanResults = wm.getScanResults();
                if (scanResults.isEmpty()) {
                    setErrorMessage("No networks found");
                } else {
                    AccessPointUpdater apu = new AccessPointUpdater(this);
                    apu.execute();
                }
            }
        }
    }

    /**
     * Prefixes messages with the thread id captured by the caller, so every line from one
     * updateConnectedItem call carries the same id.
     */
    private void logMessageWithThreadId(
            long threadId,
            int logLevel,
            String message) {

        _connectionContext.log(logLevel, _tag, "ThreadId " + threadId + " " + message);
    }

    /**
     * Hides the list and shows the message in its place; only a non-null list passed to
     * updateNetworksResponse brings the list back.
     */
    private void setErrorMessage(String message) {
        _listViewNetworks.setVisibility(View.GONE);
        _errorMessage.setVisibility(View.VISIBLE);
        _errorMessage.setText(message);
    }
}
