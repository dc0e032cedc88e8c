/*
 * Manages the device's saved Wi-Fi network configurations through Android's WifiManager: it looks
 * them up, creates WEP, PSK or open entries, removes open ones, reorders priorities, enables,
 * persists and connects. initialize must run first, since most methods use the static _logger and
 * _wifiManager it sets. One static read-write lock guards all of it: lookups take the read lock,
 * changes take the write lock, and because the lock is reentrant the public methods call each
 * other while holding it. The connect path finds or creates a configuration, then connect raises
 * it to top priority, enables and saves it, pins a BSSID and finally enables it exclusively. The
 * removal paths check for open security before removing and save afterwards.
 */
package com.telritec.autoconnect.core;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.telritec.library.entity.BEnum;
import com.telritec.library.log.MessageLogger;
import com.telritec.library.log.Util;
import com.telritec.library.wifi.SecurityMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A single-constant enum serves as the singleton; every field is static, so INSTANCE only carries
 * the instance methods and encloses the inner classes.
 */
public enum ConfigurationSet {
    INSTANCE;

    /**
     * Result of a configure-and-connect attempt. It is an inner class, so it is created from
     * within ConfigurationSet's instance methods. ConfigOutcome starts as NONE and Message stays
     * null unless a failure or special case sets it.
     */
    public class ConfigConnectResult{
        public Outcome ConfigOutcome = Outcome.NONE;
        public String Message;
    }

    /**
     * Use in output to indicate outcome of Configure and Connect activity
     */
    public enum Outcome{
    	/**
    	 * Default and unknown
    	 */
        NONE,
        /**
         * Success
         */
        SUCCESS,
        /**
         * There was a failure with more is conveyed by ConfigConnectResult.Message
         */
        FAIL,
        /**
         * There was no BSSID at the finish.  This is probably OK
         */
        NO_BSSID,
        /**
         * There was an issue and could not set the configuration to highest priority.  
         * This is probably an error
         */
        COULD_NOT_SET_HIGHEST
    };
    

    /**
     * Pairs a saved configuration with the state of its priority update: updated is Unknown until
     * setAsHighestPriority or updatePriorityBestWeCan decides it, then True if the platform
     * accepted the new priority and False if it rejected it.
     */
    private class ConfigStructure{
        public WifiConfiguration wifiConfig;
        public Boolean isTarget;
        public BEnum updated;
    }

    private static final String _tag = "ConfigurationSet";
    /**
     * Logger, context and WifiManager are set by initialize; getConfiguredNetworks may replace a
     * lost WifiManager from the context.
     */
    private static MessageLogger _logger;
    private static Context _context;
    private static WifiManager _wifiManager;
    /**
     * Must be called before the other methods, which log through _logger and call _wifiManager
     * without checking for null. A second call replaces all three references.
     */
    public static void initialize(Context context) {
        _context = context;
        _wifiManager = (WifiManager)_context.getSystemService(Context.WIFI_SERVICE);
        _logger = new MessageLogger(_context, true);
        _logger.log(Log.DEBUG, _tag, "Created ConfigurationSet");
    }
    /**
     * One lock shared by every method. It is reentrant, so a thread holding the write lock may
     * take it or the read lock again, as connect does through setAsHighestPriority and find. A
     * thread holding only the read lock cannot take the write lock, so the read-locked methods
     * here call only other read-locked lookups.
     */
    private static final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private static final Lock _read = readWriteLock.readLock();
    private static final Lock _write = readWriteLock.writeLock();

    /**
     * Creates or updates the configuration for the given network with its key, then hands off to
     * connect. The outcome is normalised at the end: an exception gives FAIL with a message, and
     * any outcome other than NONE or FAIL is reported as SUCCESS.
     */
    public ConfigConnectResult addAndConnect(String BSSID, String SSID, String password, SecurityMode security) {
        // Stays empty unless the catch block runs; the check after the finally block uses it to
        // tell an exception from a normal return.
        String resultMessageForCatchBlock = "";
        ConfigConnectResult result  = new ConfigConnectResult();
        try {
            // Held across lookup, add or update, and connect, so no other thread changes the saved
            // networks between finding a configuration and acting on it.
            _write.lock();
            // findConfiguration catches its own argument errors, so a null or empty BSSID yields
            // null here and a new configuration is built instead of an exception being raised.
            WifiConfiguration networkConfig = findConfiguration(BSSID, SSID, security);
            int updateResult;
            int networkId;
            if (networkConfig == null) {
                networkConfig = new WifiConfiguration();
                // The platform expects plain-text SSIDs in double quotes, so Cafe is stored as
                // "Cafe" with the quotes included.
                networkConfig.SSID = "\"" + SSID + "\"";
            	// WEP uses no key management, WEP40 and WEP104 group ciphers and both open and
            	// shared authentication. A mode other than WEP or PSK leaves the new configuration
            	// with only its SSID set.
            	if(security==SecurityMode.WEP){
                	networkConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    networkConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    networkConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    networkConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    networkConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                    networkConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    networkConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    networkConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    networkConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    
                    // The platform reads an unquoted WEP key as hex digits and a quoted one as
                    // ASCII text, so the quoting has to follow the key's form.
                    if(isHexNumber(password)){
                    	networkConfig.wepKeys[0] = password;
                    } else {
                    	networkConfig.wepKeys[0] = "\"".concat(password).concat("\"");
                    }
                    // Transmit index 0 matches the slot written above; isAlreadyConfigured later
                    // checks wepKeys at this index.
                    networkConfig.wepTxKeyIndex = 0;
                }
                // PSK allows both the WPA and RSN protocols with WPA-PSK key management and all
                // the listed ciphers.
                if(security==SecurityMode.PSK){
                	networkConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    networkConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                
                	networkConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    networkConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    networkConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    networkConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    networkConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    networkConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    networkConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    
                	// A quoted pre-shared key is read by the platform as a passphrase rather than
                	// as a 64-digit hex key.
                	networkConfig.preSharedKey = "\"".concat(password).concat("\"");
                }
                // addNetwork returns -1 on failure; that id then reaches connect, where
                // setAsHighestPriority finds no matching entry and the result becomes FAIL.
                networkId = _wifiManager.addNetwork(networkConfig);
            }
            else{
            	// Existing entry: only the key is rewritten, so its other settings and its network
            	// id are kept.
            	networkId = networkConfig.networkId;
            	if(security==SecurityMode.WEP){
                    if(isHexNumber(password)){
                    	networkConfig.wepKeys[0] = password;
                    } else {
                    	networkConfig.wepKeys[0] = "\"".concat(password).concat("\"");
                    }
                    networkConfig.wepTxKeyIndex = 0;
                    // A failed WEP update is only logged; networkId keeps the existing id, so the
                    // connect attempt still goes ahead with the stored key.
                    updateResult = _wifiManager.updateNetwork(networkConfig);
                    if (updateResult == -1) {
                        _logger.log(Log.DEBUG, _tag, "failed to update");
                    }
                }
                if(security==SecurityMode.PSK){
                	networkConfig.preSharedKey = "\"".concat(password).concat("\"");
                	// Unlike the WEP branch, the update's return value replaces networkId, so a
                	// failed PSK update leaves -1 and connect then fails.
                	networkId = _wifiManager.updateNetwork(networkConfig);
                    if (networkId == -1) {
                        _logger.log(Log.DEBUG, _tag, "failed to update");
                    }
                }
            }

            if (networkConfig == null) {
                result.ConfigOutcome = Outcome.FAIL;
                return result;
            }
            // connect runs under this same write lock and takes it again reentrantly for each of
            // its steps.
            result = connect(networkId, BSSID, SSID, security);

        } catch (Exception ex) {
            resultMessageForCatchBlock = "Unable to complete configuring connection";
            _logger.log(Log.ERROR, _tag, resultMessageForCatchBlock);
            _logger.log(Log.ERROR,_tag, ex);
           
        } finally {
            _write.unlock();
        }
        if (resultMessageForCatchBlock.compareTo("") != 0) {
            result.ConfigOutcome = Outcome.FAIL;
            result.Message = resultMessageForCatchBlock;
        }
        else{
        	// Example: connect returning COULD_NOT_SET_HIGHEST or NO_BSSID is reported as SUCCESS
        	// here, while NONE and FAIL pass through unchanged.
        	if(result.ConfigOutcome != Outcome.NONE && result.ConfigOutcome != Outcome.FAIL){
        		result.ConfigOutcome = Outcome.SUCCESS;
        	}
        }
        return result;
    }
    
    /**
     * True only for a hex WEP key: 10, 26 or 58 hex digits. Other text, such as a 5, 13 or 16
     * character ASCII key made of hex letters, gives false. "1A2B3C4D5E" gives true.
     */
    private static boolean isHexNumber(String text) {
        boolean ret = false;
        if (text != null && text.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}")) {
            ret = true;
        }
        return ret;
    }

    /**
     * Adds an open configuration with no key management, pinned to the given BSSID, and returns
     * its network id. It returns -1 when the platform refuses it, an argument is null or anything
     * throws. This method does not call save.
     */
    private int add(final String BSSID, final String SSID) {
        _write.lock();
        int networkId = -1;
        try {
            // Thrown inside the try, so a null argument is caught below and reported as -1 rather
            // than reaching the caller.
            if (BSSID == null) {
                throw new IllegalArgumentException("BSSID should not be null");
            }
            if (SSID == null) {
                throw new IllegalArgumentException("SSID should not be null");
            }

            _logger.log(Log.DEBUG, _tag, String.format("add configuration %s-(%s)", BSSID, SSID));

            WifiConfiguration newConfig = new WifiConfiguration();
            newConfig.BSSID = BSSID;
            newConfig.SSID = "\"" + SSID + "\"";
            newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            networkId = _wifiManager.addNetwork(newConfig);

            _wifiManager.updateNetwork(newConfig);
            if (networkId == -1) {
                _logger.log(Log.WARN, _tag, String.format("add failed to add configuration %s", configToString(newConfig)));
            } else
                _logger.log(Log.DEBUG, _tag, String.format("added configuration %s with id %d", configToString(newConfig), networkId));

        } catch (Exception ex) {
            networkId = -1;
            _logger.log(Log.ERROR, _tag, "Unable to add network " + BSSID + " " + SSID);
            _logger.log(Log.ERROR,_tag, ex);
        } finally {
            _write.unlock();
        }
        return networkId;
    }
    
    /**
     * Tries removeNetwork first and falls back to disableNetwork when removal is refused. Returns
     * true if either succeeded, false if both failed, the id was -1 or a call threw. It does not
     * save, so callers call save after their removals.
     */
    private boolean removeOrDisable(int networkId) {
        boolean ok = true;
        _write.lock();
        try {
            if (networkId == -1) {
                throw new IllegalArgumentException("network id should not be -1");
            }
            _logger.log(Log.DEBUG, _tag, String.format("remove networkId %d", networkId));

            if (!_wifiManager.removeNetwork(networkId)) {
                _logger.log(Log.VERBOSE, _tag, String.format("remove failed to remove networkId %d", networkId));
                if (!_wifiManager.disableNetwork(networkId)) {
                    _logger.log(Log.ERROR, _tag, String.format("disable failed to disable networkId %d", networkId));
                    ok = false;
                }
                else{
                	_logger.log(Log.DEBUG, _tag, String.format("could not remove but disabled networkId %d", networkId));
                }
            } else
                _logger.log(Log.DEBUG, _tag, String.format("removed configuration %d", networkId));

        } catch (Exception ex) {
            ok = false;
            _logger.log(Log.ERROR, _tag, "Unable to to remove networkId " + networkId);
            _logger.log(Log.ERROR,_tag, ex);
            // unable to remove network

        } finally {
            _write.unlock();
        }
        return ok;
    }

    /**
     * Passes the configuration straight to updateNetwork under the write lock and returns the
     * network id on success, or -1 on platform failure or exception.
     */
    public int updateConfiguration(WifiConfiguration config) {
        _write.lock();
        try {
            return _wifiManager.updateNetwork(config);
        } catch (Exception ex) {
            return -1;
        } finally {
            _write.unlock();
        }
    }
    /**
     * Removes a single configuration only when its security is open, then saves. The result is
     * true when removeOrDisable succeeded, and the return value of save does not change it. A
     * non-open configuration returns false at once, with the finally block still releasing the
     * lock.
     */
    public boolean removeAndSave(WifiConfiguration config) {
        boolean result;
        _write.lock();
        try {

            if(SecurityMode.isOpen(config) == false){
                _logger.log(Log.WARN, _tag, "Will not remove networks which are not open");
                return false;
            }
            _logger.log(Log.DEBUG, _tag, String.format("removeAndSave networkId %d", config.networkId));
            result = false;
            if (!removeOrDisable(config.networkId)) {
                _logger.log(Log.ERROR, _tag, String.format("removeAndSave failed to remove configuration %d", config.networkId));
            } else {
                _logger.log(Log.DEBUG, _tag, String.format("removeAndSave removed configuration %d", config.networkId));
                result = true;
            }
            if (result)
                save();
        } catch (Exception ex) {
            result = false;
            _logger.log(Log.ERROR, _tag, "Unable to to remove or save networkId " + config.networkId);
            _logger.log(Log.ERROR,_tag, ex);

        } finally {
            _write.unlock();
        }

        return result;


    }

    /**
     * Returns the platform's list of saved networks, or a new empty list when the context is
     * missing, no WifiManager can be obtained or the platform returns null, so callers can iterate
     * without a null check. Takes no lock; each caller in this class already holds one.
     */
    private List<WifiConfiguration> getConfiguredNetworks(){
    	List<WifiConfiguration> currentConfigurations = new ArrayList<WifiConfiguration>();
    	if(_context == null){
    		_logger.log(Log.ERROR, _tag, "Can't get configured networks, context is null");
    	}
        else{    
    		if(_wifiManager == null){
    			_logger.log(Log.WARN, _tag, "We lost the reference to _wifiManager and had to create another one");
    			// Re-obtains the manager from the stored context when the static reference is
    			// null.
    			_wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
    		}
    		if(_wifiManager == null){
    			_logger.log(Log.ERROR, _tag, "WifiManager is null");
    			return currentConfigurations;
    		}
    		
    		List<WifiConfiguration> getConfiguredNetworksResult = _wifiManager.getConfiguredNetworks();
            if (getConfiguredNetworksResult == null) {
                _logger.log(Log.WARN, _tag, "Can't get configured networks");
            } else {
            	currentConfigurations = getConfiguredNetworksResult;
            }
    	}
        return currentConfigurations;
    }

    /**
     * Removes, then saves, open configurations that AccessPointCollection no longer contains.
     * Non-open configurations are never touched here. save runs once after the loop whenever at
     * least one entry was chosen, even if every removal failed.
     */
    public void removeOutOfRangeNetworks() {
        _write.lock();
        try {
            _logger.log(Log.DEBUG, _tag, "removeOutOfRangeNetworks");
            try {

                List<WifiConfiguration> configs = getConfiguredNetworks();
                if (!configs.isEmpty()) {
                    // Chosen entries are collected first and removed only after the whole list has
                    // been checked.
                    List<WifiConfiguration> forRemoval = new ArrayList<WifiConfiguration>();
                    _logger.log(Log.DEBUG, _tag, String.format("there are %d configured networks", configs.size()));
                    for (WifiConfiguration item : configs) {

                        // only remove open networks which are no longer in range
                        if(SecurityMode.isOpen(item) == false){
                            _logger.log(Log.VERBOSE, _tag, String.format("skipping configuration %d for %s (%s) (is not open)", item.networkId, item.BSSID, item.SSID));
                            continue;
                        }
                        // Entries AccessPointCollection still contains are kept; only the ones it
                        // lacks are chosen for removal.
                        if (AccessPointCollection.getInstance().contains(item, _logger)) {
                            _logger.log(Log.VERBOSE, _tag, String.format("skipping configuration %d for %s (%s) (still in range)", item.networkId, item.BSSID, item.SSID));
                        } else {
                            _logger.log(Log.DEBUG, _tag, String.format("Configuration is out of range %s", configToString(item)));
                            forRemoval.add(item);
                        }

                    }
                    if (!forRemoval.isEmpty()) {
                        for (WifiConfiguration itemForRemoval : forRemoval) {
                            if (!removeOrDisable(itemForRemoval.networkId)) {
                                _logger.log(Log.ERROR, _tag, String.format("failed to remove configuration %s", configToString(itemForRemoval)));
                            } else
                                _logger.log(Log.DEBUG, _tag, String.format("removed out of range configuration %s", configToString(itemForRemoval)));
                        }
                        _logger.log(Log.DEBUG, _tag, "Identified networks to remove, removed them, now saving configurations.");
                        save();
                    }
                } else
                    _logger.log(Log.DEBUG, _tag, "There were no networks to remove");
            } catch (Exception ex) {
                _logger.log(Log.ERROR, _tag, String.format("Unable to complete removing out of range networks. %s", ex.getMessage()));
                _logger.log(Log.ERROR,_tag, ex);
            }
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Unable to to remove our of range networks");
            _logger.log(Log.ERROR,_tag, ex);

        } finally {
            _write.unlock();
        }


    }
    /**
     * Linear scan of the saved networks for the first entry with this id; returns null when none
     * matches or the lookup throws. Takes the read lock, which a thread holding the write lock may
     * also take.
     */
    public WifiConfiguration find(int networkId) {
        WifiConfiguration result = null;
        _read.lock();
        try {
            _logger.log(Log.DEBUG, _tag, String.format("find configuration by networkId", networkId));

            List<WifiConfiguration> configs = getConfiguredNetworks();
            for(WifiConfiguration item : configs){
                if(item.networkId == networkId){
                    result =  item;
                    _logger.log(Log.DEBUG, _tag, "Found Config" + item.toString().replaceAll("[\t\n\r]",","));
                    break;
                }
            }
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Unable find network by networkId");
            _logger.log(Log.ERROR,_tag, ex);

        } finally {
            _read.unlock();
        }
        return result;
    }
    /**
     * Resolves the configuration of the current connection through find, by its network id; null
     * when connectionInfo is null or nothing matches.
     */
    private WifiConfiguration findConfiguration( WifiInfo connectionInfo){
        if(connectionInfo==null)
            return null;
        WifiConfiguration result = null;

        _read.lock();
        try {
            result = find(connectionInfo.getNetworkId());
        } catch (Exception ex) {
            result = null;
            _logger.log(Log.ERROR, _tag, "Unable to find network configuration from connection info " + connectionInfo.getBSSID() + " " + connectionInfo.getSSID() + ex.getMessage());
            _logger.log(Log.ERROR,_tag, ex);

        } finally {
            _read.unlock();
        }
        return result;
    }

    /**
     * Chooses a saved configuration in three tiers. A non-hidden entry matching both SSID and
     * BSSID wins at once. Otherwise, among SSID matches with no BSSID or BSSID "any", the first
     * whose security equals mode is taken, else the first of them. Example: request bb, Cafe,
     * OPEN; entry A (Cafe, aa) fails on BSSID, B (Cafe, any, PSK) and C (Cafe, no BSSID, OPEN)
     * become candidates, and C is returned. A null or empty BSSID is caught and gives null.
     */
    public WifiConfiguration findConfiguration(String BSSID, String SSID, SecurityMode mode) {

        WifiConfiguration result = null;
        _read.lock();
        try {
            if (BSSID == null || BSSID.length()==0) {
                throw new IllegalArgumentException("BSSID should not be null or empty");
            }
            if (SSID == null) {
                throw new IllegalArgumentException("SSID should not be null, but it can be empty");
            }
            _logger.log(Log.DEBUG, _tag, String.format("Find configuration %s-(%s)", BSSID, SSID));

            // hidden configurations are collected separately and are not matched by SSID
            List<WifiConfiguration> candidates = new ArrayList<WifiConfiguration>();
            List<WifiConfiguration> hiddenSSIDS = new ArrayList<WifiConfiguration>();

            List<WifiConfiguration> configs = getConfiguredNetworks();
            for (WifiConfiguration item : configs) {
                if(item.hiddenSSID)
                    hiddenSSIDS.add(item);
                else if (Util.isSameSSID(item.SSID, SSID)) {
                    _logger.log(Log.DEBUG, _tag, "Matched configuration by SSID: "+ SSID);
                    // The break stops at the first exact match, so later entries with the same
                    // SSID and BSSID are never looked at.
                    if (Util.isSameBSSID(item.BSSID, BSSID)) {
                        _logger.log(Log.DEBUG, _tag, String.format("found configuration by BSSID SSID %s-(%s)", BSSID, SSID));
                        result = item;
                        break;
                    } else {
                        _logger.log(Log.DEBUG, _tag, "Could not match this configuration " + item.BSSID + " (" + SSID + ") by BSSID: "+ BSSID);
                        // configurations without a specific BSSID are still candidates for the SSID
                        if(Util.isNoBSSID(item.BSSID) ||item.BSSID.equals("any")){
                            candidates.add(item);
                        }
                    }

                }
            }
            // no exact match, prefer an SSID candidate whose security matches
            if(result == null)
            {
                List<WifiConfiguration> matchingSecurityToSSID = new ArrayList<WifiConfiguration>();
                for (WifiConfiguration item : candidates) {
                    // A null mode matches nothing here, so the first SSID candidate is used
                    // whatever its security.
                    if(mode!=null && mode.getSecurity(item)==mode){
                        matchingSecurityToSSID.add(item);
                    }
                }
                if(matchingSecurityToSSID.size()>0) {
                    _logger.log(Log.DEBUG, _tag, String.format("found %d configuration(s) by SSID and Security %s-(%s) %s", matchingSecurityToSSID.size(), BSSID, SSID, SecurityMode.getSecurity(matchingSecurityToSSID.get(0))));
                    result = matchingSecurityToSSID.get(0);
                }
                else if(candidates.size()>0){
                    _logger.log(Log.DEBUG, _tag, String.format("found configuration by SSID %s-(%s) there were %d to pick from.  We took the first", BSSID, SSID, candidates.size()));
                    result = candidates.get(0);
                }
            }
            if (result == null) {
                _logger.log(Log.DEBUG, _tag, String.format("did not find configuration %s-(%s)", BSSID, SSID));
            }
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Unable to find network " + BSSID + " " + SSID + " " + mode + " " + ex.getMessage());
            _logger.log(Log.ERROR,_tag, ex);

        } finally {
            _read.unlock();
        }
        return result;
    }

    /**
     * Returns the network id of the configuration that findConfiguration selects, or -1 when none
     * is found or an argument is invalid; the nested findConfiguration takes the read lock again.
     */
    public int getNetworkId(final String BSSID, final String SSID, final SecurityMode security) {
        int result = -1;
        _read.lock();
        try {
            if (BSSID == null || BSSID.length()==0) {
                throw new IllegalArgumentException("BSSID should not be null or empty");
            }
            if (SSID == null) {
                throw new IllegalArgumentException("SSID should not be null or empty");
            }
            
            _logger.log(Log.DEBUG, _tag, String.format("find %s-(%s)", BSSID, SSID));
            WifiConfiguration config = findConfiguration(BSSID, SSID, security);
            if (config != null) {
                result = config.networkId;
            } else {
                _logger.log(Log.DEBUG, _tag, String.format("did not find %s-(%s)", BSSID, SSID));
            }
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Unable to find network " + BSSID + " " + SSID+" "+security);
            _logger.log(Log.ERROR, _tag, ex);

        } finally {
            _read.unlock();
        }
        return result;
    }

    /**
     * Makes the given network the highest-priority saved network and returns its ConfigStructure,
     * which records whether that worked. Returns null when there are no saved networks, the id is
     * not among them or anything throws. If the target already is the highest entry, it is marked
     * True with no platform calls. Otherwise every entry is re-prioritised by
     * updatePriorityBestWeCan.
     */
    public ConfigStructure setAsHighestPriority(int networkId) {

        ConfigStructure result = null;
        _write.lock();
        try {
            List<WifiConfiguration> items = getConfiguredNetworks();
            if (items.size() == 0)
                return result;
            WifiConfiguration highestPriorityConfig = null;
            List<ConfigStructure> issueList = new ArrayList<ConfigStructure>();
            for (WifiConfiguration item : items) {
                ConfigStructure structure = new ConfigStructure();
                structure.wifiConfig = item;
                structure.updated = BEnum.Unknown;
                issueList.add(structure);
                // result keeps the first entry with this id; the same object stays in issueList,
                // so a change made through one is seen through the other.
                if (result == null && item.networkId== networkId) {
                    result = structure;
                }

                if (highestPriorityConfig == null)
                    highestPriorityConfig = item;
                else {
                    // Strictly greater keeps the earliest of several equal top priorities.
                    // Example: the target and another entry both at 9, with the other listed
                    // first, means the other counts as highest and a reorder still runs.
                    if (item.priority > highestPriorityConfig.priority)
                        highestPriorityConfig = item;
                }
            }
            if (result == null) {
                return result;
            }
            if (result.wifiConfig.networkId == highestPriorityConfig.networkId) {
                // done nothing to do, our candidate is already the highest priority
                result.updated = BEnum.True;
            } else {
                updatePriorityBestWeCan(issueList, result, highestPriorityConfig);
            }
        } catch (Exception ex) {
            result = null;
            _logger.log(Log.ERROR, _tag, "Unable to find networkId " + networkId);
            _logger.log(Log.ERROR,_tag, ex);

        } finally {
            _write.unlock();
        }

        return result;
    }

    /**
     * Gives the target the current top priority value and renumbers every other entry below it in
     * descending order. Example: target 3, X 7, Y 5. The target is set to 7 and, if accepted, the
     * next value is 6; after sorting, X gets 6 and Y gets 5. If the platform rejects the target,
     * it goes back to 3 and the others get 2 and 1. Each entry's updated field records its own
     * result.
     */
    private void updatePriorityBestWeCan(List<ConfigStructure> issueList, ConfigStructure targetConfig, WifiConfiguration highestWiFiConfig){
        int lastPriority = targetConfig.wifiConfig.priority;
        targetConfig.wifiConfig.priority = highestWiFiConfig.priority;
        int nextPriority;
        // update the target configuration
        if (_wifiManager.updateNetwork(targetConfig.wifiConfig) == -1) {
            targetConfig.updated = BEnum.False;
            targetConfig.wifiConfig.priority = lastPriority;
            // the next item gets a lower priority than the target
            nextPriority = lastPriority - 1;
            _logger.log(Log.DEBUG, _tag, "Could not update target network priority " + configToString(targetConfig.wifiConfig));
        }
        else{
            targetConfig.updated = BEnum.True;
            nextPriority = targetConfig.wifiConfig.priority-1;

        }
        // Sorting ascending by current priority, with the target's new or restored value, lets the
        // loop below go from highest to lowest by walking backwards.
        Collections.sort(issueList, priorityConfigStructureComparator());
        // walk from the highest priority down, giving each other configuration the next lower priority
        for(int ii=issueList.size()-1;ii>=0;ii--){
            ConfigStructure currentConfigStructure = issueList.get(ii);
            // The target's list entry is the same object as targetConfig, so it is skipped and
            // keeps the priority set above.
            if(currentConfigStructure.wifiConfig.networkId == targetConfig.wifiConfig.networkId){
                // already did this one
                currentConfigStructure.updated = targetConfig.updated;
                continue;
            }
            lastPriority = currentConfigStructure.wifiConfig.priority;
            currentConfigStructure.wifiConfig.priority = nextPriority;
            // A rejected update restores the old priority locally and marks the entry False; the
            // next value is still used up, so the following entry does not take this one's slot.
            if(_wifiManager.updateNetwork(currentConfigStructure.wifiConfig)== -1){
                _logger.log(Log.DEBUG, _tag, "Unable to update network to reorder priority " + configToString(currentConfigStructure.wifiConfig));
                currentConfigStructure.updated = BEnum.False;
                currentConfigStructure.wifiConfig.priority = lastPriority;
            }
            else
                currentConfigStructure.updated = BEnum.True;
            // Values never drop below 0: once 0 is reached, every remaining entry gets 0. Example:
            // a next value of 1 with three entries left gives 1, 0 and 0.
            if(nextPriority!=0)
                nextPriority -= 1;
        }
    }
    /**
     * Enables the network through enableNetwork; with disableOthers true the platform disables
     * every other saved network, which is how connect selects this one. Returns false for id -1, a
     * platform refusal or an exception.
     */
    public boolean enable(int networkId, boolean disableOthers) {
        boolean result = false;
        _write.lock();
        try {
            if (networkId == -1) {
                throw new IllegalArgumentException("networkId is invalid");
            }
            if (!_wifiManager.enableNetwork(networkId, disableOthers)) {
                _logger.log(Log.ERROR, _tag, "unable to enable network id " + networkId);
            } else
                result = true;
        } catch (Exception ex) {
            result = false;
            _logger.log(Log.ERROR, _tag, "Unable to enable networkId " + networkId);
            _logger.log(Log.ERROR,_tag, ex);
        } finally {
            _write.unlock();
        }

        return result;
    }
    /**
     * Persists the platform's saved-network list through saveConfiguration and returns false when
     * the platform reports failure. Removal paths and connect call it after their changes.
     */
    public boolean save() {
        boolean result = true;
        _write.lock();
        try {
        	_logger.log(Log.WARN, _tag, "Save");
            if (!_wifiManager.saveConfiguration()) {
                // failed to persist configuration
                result = false;
                _logger.log(Log.ERROR, _tag, "failed to persist configurations");
            }
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Unable to save");
            _logger.log(Log.ERROR,_tag, ex);
        } finally {
            _write.unlock();
        }
        return result;
    }

    /**
     * Flattens the multi-line toString of a configuration into a single log line by turning tabs
     * and line breaks into commas.
     */
    public static String configToString(WifiConfiguration config) {
        return config.toString().replaceAll("[\t\n\r]", ",");
    }

    /**
     * Orders entries by ascending priority; updatePriorityBestWeCan sorts with it and then walks
     * the list backwards.
     */
    public static Comparator<ConfigStructure> priorityConfigStructureComparator() {
        return new Comparator<ConfigStructure>() {
        	public int compare(ConfigStructure arg0, ConfigStructure arg1) {
                Integer p0 = arg0.wifiConfig.priority;
                Integer p1 = arg1.wifiConfig.priority;
                return p0.compareTo(p1);
            }
        };
    }
    public static Comparator<WifiConfiguration> priorityComparator() {
        return new Comparator<WifiConfiguration>() {
            public int compare(WifiConfiguration arg0, WifiConfiguration arg1) {
                return (arg0.priority - arg1.priority);
            }
        };
    }
    /**
     * Logs every saved configuration at the given level, or a single line when there are none,
     * under the read lock.
     */
    public void dumpConfigurationSetToLog(int logLevel) {
        _read.lock();
        try {
            _logger.log(logLevel, _tag, "dumpConfigurationSetToLog");
            List<WifiConfiguration> configs = getConfiguredNetworks();
            if (configs.isEmpty()) {
                _logger.log(logLevel, _tag, "no configurations");
                return;
            }

            for (WifiConfiguration item : configs) {
                String itemText = configToString(item);
                _logger.log(logLevel, _tag, itemText);
            }
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, ex);
        } finally {
            _read.unlock();
        }
    }

    // Removes the configurations of the open access points in the list and saves if anything was removed
    public void removeAndSave(List<AccessPoint> apList) {
        _write.lock();
        try {
            boolean needToSave = false;
            for (AccessPoint item : apList) {
                if(item.getSecurity() == SecurityMode.OPEN) {
                    // getNetworkId takes the read lock while this thread holds the write lock,
                    // which the reentrant lock allows. A result of -1 means no saved entry, so
                    // there is nothing to remove.
                    final int networkId = ConfigurationSet.INSTANCE.getNetworkId(item.getBSSID(), item.getSSID(), item.getSecurity());
                    if (networkId == -1) {
                        _logger.log(Log.DEBUG, _tag, String.format("Could not find %s %s so no need to remove it", item.getBSSID(), item.getSSID()));
                        continue;
                    }
                    String text = String.format("remove networkId %d", networkId);
                    _logger.log(Log.DEBUG, _tag, text);
                    if (!removeOrDisable(networkId)) {
                        _logger.log(Log.ERROR, _tag, String.format("removeAndSave failed to remove configuration %d", networkId));
                    } else {
                        _logger.log(Log.DEBUG, _tag, String.format("removeAndSave removed configuration %d", networkId));
                        needToSave = true;
                    }
                }
            }
            // One save after the loop covers all the removals; nothing is saved when every lookup
            // or removal failed.
            if(needToSave) {
                save();
            }
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Unable to to complete removeAndSave");
            _logger.log(Log.ERROR,_tag, ex);

        } finally {
            _write.unlock();
        }
    }
    /**
     * Removes and saves the configuration of the current connection, found by its network id. A
     * network id of -1 means no connection and stops early. removeAndSave still refuses non-open
     * configurations, so a secured current network stays saved.
     */
    public  void configureForRemoval(WifiInfo connectionInfo){
        _write.lock();
        try {
            if (connectionInfo.getNetworkId() == -1) {
                _logger.log(Log.ERROR, _tag, "We expected that connectionInfo is connected and therefore has a network id");
                return;
            }
            WifiConfiguration config = findConfiguration(connectionInfo);
            if (config == null) {
                // if things are working, we find configuration items by their network ID
                _logger.log(Log.ERROR, _tag, String.format("We expected that if we have a network id that we could find the configuration", connectionInfo.toString()));
                return;
            }
            _logger.log(Log.DEBUG, _tag, String.format(String.format("removeAndSave %s NetworkId %d", connectionInfo.getBSSID(), config.networkId)));
            removeAndSave(config);
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Unable to to complete configureForeRemoval");
            _logger.log(Log.ERROR,_tag, ex);
        } finally {
            _write.unlock();
        }
    }
    /**
     * Prepares a connection to the chosen access point without taking a password. The network id
     * is resolved in order: the candidate's stored id if a saved entry still has it, then a lookup
     * by BSSID, SSID and security, then a new open entry unless the SSID is empty. The saved entry
     * must already hold the key its security needs, or the result is FAIL before connect runs.
     */
    public ConfigConnectResult configureConnection(AccessPoint optimalCandidate) {
        ConfigConnectResult result = new ConfigConnectResult();
        _write.lock();
        String resultMessageForCatchBlock = "";
        try {
            int networkId;
            _logger.log(Log.DEBUG, _tag, "Find or Create a WifiConfiguration for Optimal Candidate: " + optimalCandidate);

            // see if we have a network id
            if (optimalCandidate.hasNetworkId()) {
                networkId = optimalCandidate.getNetworkId();
                // is it still in the configuration?
                WifiConfiguration anItem = find(networkId);
                if (anItem == null) {
                    _logger.log(Log.WARN, _tag, "optimalCandidate had networkId " + networkId + "but that network id is not in configuration");
                    networkId = getNetworkId(optimalCandidate.getBSSID(), optimalCandidate.getSSID(), optimalCandidate.getSecurity());
                    // Writes the looked-up id, possibly -1, back to the candidate; a -1 here is
                    // replaced further down if add succeeds.
                    optimalCandidate.setNetworkId(networkId);
                }
            } else {
                _logger.log(Log.DEBUG, _tag, "Optimal candidate does not have a network id, find it.");
                networkId = getNetworkId(optimalCandidate.getBSSID(), optimalCandidate.getSSID(), optimalCandidate.getSecurity());
            }

            if (networkId == -1) {
                _logger.log(Log.DEBUG, _tag, String.format("Didn't find. Strongest candidate, %s (%s) with security %s try to add new configuration",
                        optimalCandidate.getBSSID(), optimalCandidate.getSSID(), optimalCandidate.getSecurity()));
                // An empty SSID cannot name a new configuration, so creation is refused with FAIL.
                if (optimalCandidate.getSSID().equals("")) {
                    result.ConfigOutcome = Outcome.FAIL;
                    result.Message = String.format("strongest candidate, %s (%s) %s, SSID is empty, new configuration denied",
                            optimalCandidate.getBSSID(), optimalCandidate.getSSID(), optimalCandidate.getSecurity());
                    return result;
                } else {
                    // add writes no WEP key or pre-shared key into the new entry; the credential
                    // check below reads the entry back from the platform.
                    networkId = add(optimalCandidate.getBSSID(), optimalCandidate.getSSID());
                    _logger.log(Log.DEBUG, _tag, String.format("Added configuration %s (%s) with id %d", optimalCandidate.getBSSID(), optimalCandidate.getSSID(), networkId));
                    optimalCandidate.setNetworkId(networkId);
                }
            } else
                _logger.log(Log.DEBUG, _tag, String.format("we already have a configuration, networkid %d for the candidate %s (%s)", networkId, optimalCandidate.getBSSID(), optimalCandidate.getSSID()));

            if (networkId == -1) {
                result.ConfigOutcome = Outcome.FAIL;
                result.Message = String.format("was not able to find or add configured network for candidate %s (%s)",
                        optimalCandidate.getBSSID(), optimalCandidate.getSSID());
                return result;
            }

            WifiConfiguration config = find(networkId);
            // Stops before connect for a WEP or PSK network whose saved entry lacks its key;
            // addAndConnect is the path that supplies a password.
            boolean isAlreadyConfigured = isAlreadyConfigured(optimalCandidate, config);
            if(!isAlreadyConfigured){
                result.ConfigOutcome = Outcome.FAIL;
                result.Message = "not configured to connect needs password";
                return result;
            }

            result = connect(networkId, optimalCandidate.getBSSID(), optimalCandidate.getSSID(), optimalCandidate.getSecurity());
        } catch (Exception ex) {
            resultMessageForCatchBlock = "Unable to complete configuring connection";
            _logger.log(Log.ERROR, _tag, resultMessageForCatchBlock);
            _logger.log(Log.ERROR,_tag, ex);
        }  finally {
            _write.unlock();
        }
		// Unlike addAndConnect, outcomes from connect such as NO_BSSID are returned unchanged;
		// only an exception replaces them with FAIL.
		if (resultMessageForCatchBlock.compareTo("") != 0) {
			result.ConfigOutcome = Outcome.FAIL;
			result.Message = resultMessageForCatchBlock;
		}
        return result;
    }
    /**
     * True when a saved configuration exists for the candidate and holds the credentials its
     * security needs; false when none is found or the check throws.
     */
    public boolean isAlreadyConfigured(AccessPoint optimalCandidate) {
        boolean result = false;
        try {
            _read.lock();
            WifiConfiguration config = findConfiguration(
                    optimalCandidate.getBSSID(),
                    optimalCandidate.getSSID(),
                    optimalCandidate.getSecurity());
            if (config == null)
                return result;
            result = isAlreadyConfigured(optimalCandidate, config);
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Could not determine if valid",  ex);
        }
        finally {
            _read.unlock();
        }
        return result;
    }

    /**
     * Checks only the passed configuration and takes no lock. WEP needs a key at the transmit
     * index, PSK needs a pre-shared key, and any other security mode counts as configured. The
     * decision follows the candidate's security, not the configuration's.
     */
    public boolean isAlreadyConfigured(AccessPoint optimalCandidate, WifiConfiguration config) {
        boolean result = false;
        _logger.log(Log.DEBUG, _tag, "isAlreadyConfigured " + config.toString().replaceAll("[\t\n\r]", ","));

        if (optimalCandidate.getSecurity() == SecurityMode.WEP) {
            if (config.wepKeys[config.wepTxKeyIndex] != null)
                result = true;
        } else if (optimalCandidate.getSecurity() == SecurityMode.PSK) {
            if (config.preSharedKey != null)
                result = true;
        } else {
            // networks without a key, such as open ones, need no credentials
            result = true;
        }

        return result;
    }

    /**
     * Runs the connection steps for a network that already has a saved entry; both callers hold
     * the write lock. The order is: raise it to top priority, enable it without disabling others,
     * save, read it back, pin a BSSID when it has none, then enable it with disableOthers. Each
     * failure sets FAIL with a message, and a successful final enable sets SUCCESS, overwriting
     * COULD_NOT_SET_HIGHEST or NO_BSSID set earlier.
     */
    private ConfigConnectResult connect(final int networkId, String BSSID, String SSID, SecurityMode security){
        ConfigConnectResult result = new ConfigConnectResult();

        ConfigStructure cs = setAsHighestPriority(networkId);
        // Null means the id was not among the saved networks or the step threw; Unknown means
        // priorities were never processed. Either way nothing is enabled.
        if (cs == null || cs.updated == BEnum.Unknown) {
            if(cs != null && cs.updated == BEnum.Unknown)
                _logger.log(Log.ERROR, _tag, "Priority processing was not completed");
            result.ConfigOutcome = Outcome.FAIL;
            result.Message = String.format("strongest candidate, %s (%s) %s, Error state from configuration, don't connect.",
                    BSSID, SSID, security);
        } else if(cs.wifiConfig == null) {
            result.ConfigOutcome = Outcome.FAIL;
            result.Message = String.format("strongest candidate, %s (%s) %s, could not identify WiFi Configuration, don't connect.",
                    BSSID, SSID, security);
        }
        else {

            _logger.log(Log.DEBUG, _tag, "high priority config " + configToString(cs.wifiConfig));
            // A rejected priority update is recorded, but it does not stop the connection; the
            // later steps still run.
            if (cs.updated == BEnum.False) {
                result.ConfigOutcome = Outcome.COULD_NOT_SET_HIGHEST;
                result.Message = String.format("strongest candidate, %s (%s) %s, Error state from configuration, don't connect.",
                        BSSID, SSID, security);
            }
            // Enabling without disabling others and then saving stores the new priorities and the
            // enabled state before the exclusive enable below.
            if (!enable(networkId, false)) {
                result.ConfigOutcome = Outcome.FAIL;
                result.Message = String.format("error enabling network id %s", networkId);
            } else {
                if (!save()) {
                    result.ConfigOutcome = Outcome.FAIL;
                    result.Message = "Could not save. Error saving configurations";
                } else {
                    // Read again after saving, so the BSSID check below sees the stored entry.
                    WifiConfiguration config = find(networkId);
                    if (config == null) {
                        String message = String.format("The configuration for the candidate %s %s can no longer be found.  We should have found it because we just created it.",
                                BSSID, SSID);
                        _logger.log(Log.ERROR, _tag, message);
                        result.ConfigOutcome = Outcome.FAIL;
                        result.Message = message;
                    } else {
                        _logger.log(Log.DEBUG, _tag, "Connecting Config" + configToString(config));
                        // a configuration without a specific BSSID is pinned to the candidate's BSSID
                        if ((config.BSSID == null || config.BSSID.equals("any")) && BSSID != null) {
                            _logger.log(Log.DEBUG, _tag, "Config BSSID null or 'any' assigning BSSID from candidate: " + configToString(config));
                            config.BSSID = BSSID;
                            _wifiManager.updateNetwork(config);
                        } else if (config.BSSID == null && BSSID == null) {
                            if (result.ConfigOutcome == Outcome.NONE) {
                                result.ConfigOutcome = Outcome.NO_BSSID;
                                result.Message = String.format("Found the configuration but there is no BSSID %s %s on the configuration or available from the candidate",
                                        BSSID, SSID);
                            }
                        }

                        // Android log levels rise from VERBOSE to ERROR, so the full list is
                        // dumped only when the logger is set to DEBUG or VERBOSE.
                        if (MessageLogger.getLogLevel() <= Log.DEBUG) {
                            _logger.log(MessageLogger.getLogLevel(), _tag, String.format("Highest priority %s", configToString( config)));
                            dumpConfigurationSetToLog(MessageLogger.getLogLevel());
                        }
                        // With disableOthers true, this becomes the only enabled saved network, so
                        // the platform connects to it.
                        if (!enable(networkId, true)) {
                            result.ConfigOutcome = Outcome.FAIL;
                            result.Message = String.format("error enabling network id %s for new connection candidate %s %s", networkId, BSSID, SSID);
                        } else {
                            result.ConfigOutcome = Outcome.SUCCESS;
                        }
                    }
                }
            }
        }
        return result;
    }
}
