/*
 * Keeps one shared, in-memory set of Wi-Fi access points built from scan results and answers
 * questions about it for connection decisions. update merges each scan under the write lock: it
 * adds new entries, feeds RSSI to known ones and drops ones absent for more than MAX_ABSENT scans.
 * Readers such as contains, findAP, getStrongestAvailable and GetInRange hold the read lock while
 * they walk the map. The map lives in AccessPointConcurrentHashWrapper, keyed by BSSID plus SSID,
 * and its entries are shared AccessPoint objects that callers may change. init must run before
 * update, findAP or getStrongestAvailable, since they log through _logger, which stays null until
 * then.
 */
package com.telritec.autoconnect.core;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.telritec.autoconnect.database.ScanResultItem;
import com.telritec.autoconnect.util.ConnectivityResource;
import com.telritec.autoconnect.util.PreferenceHandler;
import com.telritec.library.entity.BEnum;
import com.telritec.library.entity.IScanResultItem;
import com.telritec.library.log.MessageLogger;
import com.telritec.library.log.Util;
import com.telritec.library.wifi.SecurityMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This is a collection of access points. The underlying collection is a hash map, but
 * the key for retrieval is a composite of the SSID and the BSSID.
 */
public class AccessPointCollection implements Iterable<AccessPoint> {

    private static final String _tag = "AccessPointCollection";
    /**
     * Created eagerly when the class loads, so every caller of getInstance shares this one map and
     * one lock.
     */
    private static final AccessPointCollection _instance = new AccessPointCollection();
    // Number of scans an access point may be absent before it counts as missing.
    private static final int MAX_ABSENT = 2;
    /**
     * Guards every change and multi-step read of _hash: update, clear, add and
     * setInRangeNetworkProperties take the write lock, and the query methods take the read lock. A
     * thread holding the write lock may also take the read lock, which update relies on when it
     * calls dumpToLog and setInRangeNetworkProperties relies on when it iterates this collection.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock _read = readWriteLock.readLock();
    private final Lock _write = readWriteLock.writeLock();
    /**
     * Stores each AccessPoint as its own key, so AccessPoint equality decides which scan results
     * land on the same entry.
     */
    private final AccessPointConcurrentHashWrapper _hash;
    private ConnectivityResource _resource;

    private MessageLogger _logger;

    public static AccessPointCollection getInstance() {
        return _instance;
    }

    private AccessPointCollection() {
        _hash = new AccessPointConcurrentHashWrapper();
    }

    /**
     * Builds the logger from the application context; until this runs _logger is null and any
     * method that reaches a log call fails with NullPointerException.
     */
    public void init(Context context) {

        _resource = new ConnectivityResource(context);
        _logger = new MessageLogger(context.getApplicationContext(), true);
    }

    /**
     * This returns an iterator. The iterator contains an array list copy of the underlying collection, which is also thread locked.
     * Access points that are absent or have an empty SSID are left out.
     */
    @Override
    public Iterator<AccessPoint> iterator() {
        // Copies the values under the read lock so callers can iterate without holding the lock
        // and never see later changes; if copying fails, the snapshot stays empty and the iterator
        // yields nothing.
        Collection<AccessPoint> snapShot = new ArrayList<AccessPoint>();
        _read.lock();
        try {
            snapShot = new ArrayList<AccessPoint>(_hash.values());
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Unable to obtain the values from the inner concurrent hash");
            _logger.log(Log.ERROR, _tag, ex);
        } finally {
            _read.unlock();
        }
        Collection<AccessPoint> apList = new ArrayList<AccessPoint>(snapShot.size());
        // Filters the copy outside the lock, and more strictly than isMissing: an entry with
        // absent count 1 or 2 is still kept by update and returned by findAP but is skipped here,
        // as is any entry with an empty SSID, such as one stored from a null scan SSID.
        for (AccessPoint ap : snapShot) {
            if (ap.getAbsent() <=0 && ap.getSSID().length() != 0) {
                apList.add(ap);
            }
        }

        return apList.iterator();
    }

    public void clear() {
        _write.lock();
        try {
            _hash.clear();
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Could not clear the underlying concurrent hash collection");
            _logger.log(Log.ERROR, _tag, ex);
        } finally {
            _write.unlock();
        }
    }

    public boolean isEmpty() {
        _read.lock();
        try {
            // On an exception this falls through to the final return and reports false, meaning
            // not empty.
            return _hash.isEmpty();
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Could not determine if is empty");
            _logger.log(Log.ERROR, _tag, ex);
        } finally {
            _read.unlock();
        }
        return false;
    }

    public int size() {
        _read.lock();
        try {
            // The -1 below means the size could not be read, so callers must check for it before
            // treating the result as a count.
            return _hash.size();
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Could not determine the size");
            _logger.log(Log.ERROR, _tag, ex);
        } finally {
            _read.unlock();
        }
        return -1;
    }

    /**
     * Merges the scan results into the collection: new access points are inserted, known ones
     * get the new RSSI, and access points absent from the results too long are removed.
     */
    public void update(Collection<IScanResultItem> results) {
        // One write lock spans both the merge and the purge, so readers never see a scan half
        // applied.
        _write.lock();
        try {
            for (IScanResultItem result : results) {

                String bssid = result.getBSSId();
                String ssid = result.getSSId();

                _logger.log(Log.DEBUG, _tag, "Process ScanResult for update " + bssid + " (" + ssid + ")");

                // Each result has its own try, so a result that throws is logged and skipped while
                // the rest of the scan is still merged.
                try {
                    SecurityMode mode = SecurityMode.getSecurity(result);
                    // Ad hoc results are never inserted or refreshed; they only take part in the
                    // purge below, as possible matches that keep an entry from counting as absent.
                    if (mode != SecurityMode.ADHOC) {
                        if (bssid == null) {
                            _logger.log(Log.VERBOSE, _tag, "The BSSID of this ScanResult was null.");
                            continue;
                        }

                        if (bssid.length() == 0) {
                            _logger.log(Log.VERBOSE, _tag, "The BSSID of this ScanResult was empty.");
                            continue;
                        }

                        // A null SSID becomes the empty string so the key matches the one findAP
                        // and add build for the same result.
                        if (ssid == null) {
                            _logger.log(Log.VERBOSE, _tag, "The SSID of this ScanResult was null. BSSID: " + bssid);
                            ssid = "";
                        }

                        AccessPoint ap = _hash.get(bssid, ssid);
                        if (ap == null) {
                            // dumpToLog takes the read lock, which is allowed here because this
                            // thread already holds the write lock.
                            if (MessageLogger.getLogLevel() <= Log.VERBOSE) {
                                _logger.log(Log.VERBOSE, _tag, "Did not getNetworkId " + bssid + " (" + ssid + ")");
                                dumpToLog();
                            }

                            ap = new AccessPoint(bssid, ssid, mode);
                            _hash.put(ap);

                            if (ap.getSecurity() == null) {
                                ap.setSecurity(mode);
                            }

                            // Only a new entry gets its frequency set; a known entry keeps the
                            // frequency from its first sighting and just receives another RSSI
                            // reading.
                            ap.addRssi(result.getRSSI());
                            ap.setFrequency(result.getFrequency());
                            _logger.log(Log.DEBUG, _tag, "Inserted " + ap.toString());
                        } else {
                            ap.addRssi(result.getRSSI());
                            _logger.log(Log.VERBOSE, _tag, "Found, no insert " + ap.toString());
                        }
                    }
                } catch (IllegalStateException ex) {
                    _logger.log(Log.ERROR, _tag, "Failed to produce an access point from a result " + bssid + " (" + ssid + ")");
                    _logger.log(Log.ERROR, _tag, ex);
                } catch (Exception ex) {
                    _logger.log(Log.ERROR, _tag, "Failed to produce an access point from a result ");
                    _logger.log(Log.ERROR, _tag, ex);
                }
            }

            _logger.log(Log.DEBUG, _tag, "Purge 'out of range' AccessPoint from local cache");
            // Iterates a copy of the values so entries can be removed from _hash inside the loop.
            // Each stored entry is compared against the whole scan by BSSID and then SSID, so the
            // purge costs entries times results comparisons.
            List<AccessPoint> listCopy = new ArrayList<AccessPoint>(_hash.values());
            for (AccessPoint ap : listCopy) {
                boolean missing = true;
                _logger.log(Log.DEBUG, _tag, "Is this AccessPoint in Scan Results? " + ap.toString());
                for (IScanResultItem result : results) {
                    if (Util.isSameBSSID(result.getBSSId(), ap.getBSSID())) {
                        _logger.log(Log.VERBOSE, _tag, "BSSID match " + result.getBSSId() + " (" + result.getSSId() + ")");
                        if (Util.isSameSSID(result.getSSId(), ap.getSSID())) {
                            _logger.log(Log.VERBOSE, _tag, "SSID match, AccessPoint in Scan Results " + result.getBSSId() + " (" + result.getSSId() + ")");
                            missing = false;
                            break;
                        }
                    }
                }
                // An entry not in this scan gets an addRssi call with no reading. It is removed
                // only once isMissing holds, that is, an absent count above MAX_ABSENT (3 or more
                // with MAX_ABSENT = 2). An entry that is found is left as the merge above set it.
                if (missing) {
                    ap.addRssi();
                    _logger.log(Log.DEBUG, _tag, "AccessPoint not in Scan Results " + ap.toString());

                    if (isMissing(ap)) {
                        _logger.log(Log.DEBUG, _tag, "AccessPoint in Scan Results but missing, remove " + ap.toString());
                        _hash.remove(ap);
                    }
                } else {
                    _logger.log(Log.DEBUG, _tag, "Yes, AccessPoint in Scan Results " + ap.toString());
                }
            }

        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Failed to update list");
            _logger.log(Log.ERROR, _tag, ex);
        } finally {
            _write.unlock();
        }
    }

    /**
     * For this to return true the SSID and BSSID must match.
     * If the WifiConfiguration has no BSSID, then the match is
     * made by SSID, network id and security.
     *
     * @param wifiConfig - The WifiConfiguration that we're interested in.
     * @return True if it is in the range of the collection, false if it is not.
     */
    public boolean contains(WifiConfiguration wifiConfig, MessageLogger logger) {

        // The configuration's SSID is stripped of quotes before any comparison, and a null result
        // is rejected before the lock is taken.
        String ssid = Util.stripQuoteOffSSID(wifiConfig.SSID);

        if (ssid == null) {
            throw new IllegalArgumentException("SSID can not be null");
        }

        boolean contains = false;
        _read.lock();
        try {
            // A BSSID that is null, empty or the literal "any" means the configuration is not tied
            // to one access point, so the lookup falls back to every non-missing entry with the
            // same SSID.
            if (wifiConfig.BSSID == null || wifiConfig.BSSID.length() <= 0 || wifiConfig.BSSID.equals("any")) {
                logger.log(Log.DEBUG, _tag, "No BSSID in configuration have to look up by SSID: " + ssid);
                List<AccessPoint> matchingSSID = new ArrayList<AccessPoint>();
                for (AccessPoint ap : _hash.values()) {
                    if (Util.isSameSSID(ap.getSSID(), ssid)) {
                        if (!isMissing(ap)) {
                            logger.log(Log.VERBOSE, _tag, "The SSID from configuration matches. " + ap.toString());
                            // An entry whose network id equals the configuration's decides at
                            // once. If its BSSID is usable, that BSSID is written into wifiConfig
                            // and pushed to ConfigurationSet, so the caller's configuration object
                            // changes as a side effect.
                            if (ap.hasNetworkId()) {
                                if (ap.getNetworkId() == wifiConfig.networkId) {
                                    _logger.log(Log.DEBUG, _tag, "Network id matches config: " + ap.toString());
                                    if (!Util.isNoBSSID(ap.getBSSID())) {
                                        String bssidPrime = ap.getBSSID();
                                        String itWas = wifiConfig.BSSID;
                                        wifiConfig.BSSID = bssidPrime;
                                        ConfigurationSet.INSTANCE.updateConfiguration(wifiConfig);
                                        logger.log(Log.DEBUG, _tag, "Updated BSSID of " + "WifiConfiguration "
                                                + ConfigurationSet.configToString(wifiConfig) + " it was " + itWas);
                                    }
                                    contains = true;
                                    break;
                                }
                            } else {
                                _logger.log(Log.DEBUG, _tag, "Has no network id: " + ap.toString());
                            }
                            // Reached when the entry has no network id or a different one. A
                            // matching security mode still counts, so an entry with network id 5
                            // matches a configuration with network id 7 when both report the same
                            // SecurityMode.
                            SecurityMode mode = SecurityMode.getSecurity(wifiConfig);
                            if (mode.equals(ap.getSecurity())) {
                                _logger.log(Log.DEBUG, _tag, "Matches by SSID and Security: " + ap.toString());
                                matchingSSID.add(ap);
                            }
                        } else {
                            logger.log(Log.VERBOSE, _tag, "AP is marked absent, is not considered as contained. " + ap.toString());
                        }
                    }
                }
                // A single SSID-and-security match is enough; the list is only used to log its
                // first element.
                if (matchingSSID.size() > 0) {
                    _logger.log(Log.DEBUG, _tag, "True, Found SSID and Security Matches" + matchingSSID.get(0).toString());
                    contains = true;
                }
            } else {
                logger.log(Log.DEBUG, _tag, "BSSID not null or empty " + wifiConfig.BSSID + " (" + ssid + ")");
                // With a concrete BSSID only an exact BSSID and SSID key counts, and the entry's
                // absent count is not consulted, so an entry that is absent but not yet purged
                // still counts as contained.
                if (_hash.containsKey(wifiConfig.BSSID, ssid)) {
                    logger.log(Log.DEBUG, _tag, "Network was found in collection " + wifiConfig.BSSID + " (" + ssid + ")");
                    contains = true;
                } else {
                    logger.log(Log.DEBUG, _tag, "Network was not found in collection " + wifiConfig.BSSID + " (" + ssid + ")");
                    if (MessageLogger.getLogLevel() <= Log.VERBOSE) {
                        dumpToLog();
                    }
                }
            }
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Unable to obtain the values from the inner concurrent hash");
            _logger.log(Log.ERROR, _tag, ex);
        } finally {
            _read.unlock();
        }
        return contains;
    }

    /**
     * Finds an access point in the collection
     */
    public AccessPoint findAP(String bssid, String ssid) {
        AccessPoint ap = null;
        // Validation and the null-SSID substitution happen before locking. An empty BSSID throws,
        // while a null SSID is treated as empty, matching how update stores such results.
        if (bssid == null || bssid.length() == 0) {
            throw new IllegalArgumentException("bssid should not be null or empty");
        }

        if (ssid == null) {
            _logger.log(Log.DEBUG, _tag, "SSID was null for network: " + bssid);
            ssid = "";
        }

        _logger.log(Log.DEBUG, _tag, "findAP: " + bssid + " (" + ssid + ")");
        _read.lock();
        try {
            ap = _hash.get(bssid, ssid);
            if (ap == null) {
                _logger.log(Log.DEBUG, _tag, "This network could not be found " + bssid + " (" + ssid + ")");
            } else {
                // Entries still stored but absent for more than MAX_ABSENT scans are reported as
                // not found; entries absent for only one or two scans are still returned.
                if (isMissing(ap)) {
                    _logger.log(Log.DEBUG, _tag, "This network has gone missing too long " + bssid + " (" + ssid + ")"
                            + "absent for " + ap.getAbsent());
                    ap = null;
                }
            }
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Unable to getNetworkId ap: " + bssid + " " + ssid);
            _logger.log(Log.ERROR, _tag, ex);
            ap = null;
        } finally {
            _read.unlock();
        }
        return ap;
    }

    /**
     * Picks the strongest available access point. Between access points of the same SSID,
     * 5G is preferred unless the other one is better by 1.5 times the hysteresis.
     */
    public AccessPoint getStrongestAvailable(Collection<WifiConfiguration> configurations) {
        if (configurations == null) {
            throw new IllegalArgumentException("configuration should not be null");
        }

        AccessPoint strongest = null;
        _logger.log(Log.DEBUG, _tag, "Get Strongest Available");

        _read.lock();
        try {
            // Walks the live entry set under the read lock and keeps a running best, so the
            // outcome of the 5G rules below is decided pair by pair in map iteration order.
            for (Map.Entry<AccessPoint, AccessPoint> cursor : _hash.entrySet()) {
                AccessPoint ap = cursor.getValue();
                // Skips non-preferred entries when preferred mode is on, ignored entries, known
                // captive portals whose captive portal use is not enabled, and entries missing for
                // more than MAX_ABSENT scans.
                if ((PreferenceHandler.getInstance().getPreferredMode() && !ap.getIsPreferred())
                        || ap.getIsIgnored()
                        || (ap.getIsCaptivePortal() == BEnum.True && !ap.getIsCaptivePortalEnabled())
                        || isMissing(ap)) {
                    continue;
                }

                // isAvailable drops entries that no saved configuration covers, except open
                // networks.
                if (isAvailable(configurations, ap)) {
                    _logger.log(Log.DEBUG, _tag, "Available " + ap);
                    if (strongest == null) {
                        strongest = ap;
                    } else {
                        _logger.log(Log.DEBUG, _tag, "Strongest " + strongest);
                        _logger.log(Log.DEBUG, _tag, "Next" + ap);
                        // Different SSIDs are compared purely by signal level; the 5G bias applies
                        // only between access points of the same SSID.
                        if (Util.isSameSSID(strongest.getSSID(), ap.getSSID())) {
                            _logger.log(Log.DEBUG, _tag, "Same SSID as strongest");
                            if (com.telritec.library.wifi.Util.is5G(strongest.getFrequency())) {
                                if (com.telritec.library.wifi.Util.is5G(ap.getFrequency())) {
                                    _logger.log(Log.DEBUG, _tag, "Both 5G, Go for signal quality");
                                    // compareSignalLevel returns a negative value when its first
                                    // argument is weaker, so ap replaces strongest only if its
                                    // RSSI is higher.
                                    int c = WifiManager.compareSignalLevel(strongest.getRssi(), ap.getRssi());
                                    if (c < 0) {
                                        strongest = ap;
                                    }
                                } else {
                                    _logger.log(Log.DEBUG, _tag, "Strongest is 5G but Next Isn't");
                                    // Worked example: if the hysteresis were 4, the bar would be
                                    // 6. A 5G strongest at -70 and a non-5G ap at -63 give dif 7,
                                    // so the ap wins. With the ap at -65, dif is 5 and the 5G
                                    // entry stays.
                                    int dif = (ap.getRssi()) - (strongest.getRssi());
                                    _logger.log(Log.DEBUG, _tag, String.format("next(%s) - st(%s) = %s, must exceed by  %s", ap.getRssi(),
                                            strongest.getRssi(), dif, Handover.getHysteresis() * 1.5));
                                    if (dif > Handover.getHysteresis() * 1.5) {
                                        _logger.log(Log.DEBUG, _tag, "Next better by " + Handover.getHysteresis() * 1.5);
                                        strongest = ap;
                                    }
                                }
                            } else {
                                if (com.telritec.library.wifi.Util.is5G(ap.getFrequency())) {
                                    _logger.log(Log.DEBUG, _tag, "Next is 5G but Strongest Isn't");
                                    // Here the 5G ap wins unless the non-5G strongest is ahead by
                                    // more than the bar. With the same bar of 6, a strongest at
                                    // -60 and a 5G ap at -65 give dif 5, so the 5G ap is taken; a
                                    // 5G ap at -68 gives dif 8 and loses.
                                    int dif = (strongest.getRssi()) - (ap.getRssi());
                                    _logger.log(Log.DEBUG, _tag, String.format("st(%s) - next(%s) = %s, must exceed by  %s",
                                                        strongest.getRssi(),
                                                        ap.getRssi(),
                                                        dif, Handover.getHysteresis() * 1.5));
                                    boolean better = dif > Handover.getHysteresis() * 1.5;
                                    if (!better) {
                                        _logger.log(Log.DEBUG, _tag, "Next 5G good enough by " + Handover.getHysteresis() * 1.5);
                                        strongest = ap;
                                    }
                                } else {
                                    _logger.log(Log.DEBUG, _tag, "Neither 5G");
                                    int c = WifiManager.compareSignalLevel(strongest.getRssi(), ap.getRssi());
                                    if (c < 0) {
                                        strongest = ap;
                                    }
                                }
                            }
                        } else {
                            int c = WifiManager.compareSignalLevel(strongest.getRssi(), ap.getRssi());
                            if (c < 0) {
                                strongest = ap;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Unable to the strongest available from configurations");
            _logger.log(Log.ERROR, _tag, ex);
        } finally {
            _read.unlock();
        }
        if (strongest != null) {
            _logger.log(Log.DEBUG, _tag, "Strongest identified " + strongest);
        } else {
            _logger.log(Log.DEBUG, _tag, "Unable to identify strongest");
        }
        return strongest;
    }

    /**
     * With MAX_ABSENT = 2, an absent count of 3 or more counts as missing; update, contains,
     * findAP and getStrongestAvailable all use this same threshold.
     */
    private boolean isMissing(AccessPoint ap) {
        return ap.getAbsent() > MAX_ABSENT;
    }

    /**
     * Decides whether ap can be joined with what is already saved. Open networks always can;
     * otherwise the answer comes from ConfigurationSet.isAlreadyConfigured for the first
     * configuration that matches.
     */
    private boolean isAvailable(Collection<WifiConfiguration> configurations, AccessPoint ap) {
        boolean isAvailable = false;
        if (configurations == null) {
            throw new IllegalArgumentException("configuration should not be null");
        }

        if (ap == null) {
            throw new IllegalArgumentException("ap should not be null");
        }

        if (ap.getBSSID() == null) {
            throw new IllegalArgumentException("ap BSSID should not be null");
        }

        // Open networks need no configuration.
        if (ap.getSecurity() == SecurityMode.OPEN) {
            return true;
        }

        // A BSSID match returns immediately even when isAlreadyConfigured says false, so later
        // configurations are never tried for that ap.
        for (WifiConfiguration configuration : configurations) {
            if (Util.isSameBSSID(configuration.BSSID, ap.getBSSID())) {
                return ConfigurationSet.INSTANCE.isAlreadyConfigured(ap, configuration);
            } else {
                // A configuration without a BSSID matches by SSID and security.
                if ((configuration.BSSID == null || configuration.BSSID.equals("any"))
                        && Util.isSameSSID(configuration.SSID, ap.getSSID())) {
                    if (SecurityMode.getSecurity(configuration) == ap.getSecurity()) {
                        isAvailable = ConfigurationSet.INSTANCE.isAlreadyConfigured(ap, configuration);
                        break;
                    }
                }
            }
        }
        return isAvailable;
    }

    /**
     * Logs every stored entry, absent ones included, under the read lock; the calls in this class
     * only reach it at verbose log level because it touches every entry.
     */
    public void dumpToLog() {
        _read.lock();
        try {
            for (AccessPoint ap : _hash.values()) {
                _logger.log(Log.DEBUG, _tag, ap.toString());
            }
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Unable to dump the values in the collection");
            _logger.log(Log.ERROR, _tag, ex);
        } finally {
            _read.unlock();
        }
    }

    /**
     * Searches the given list rather than the collection, so it takes no lock, and returns the
     * first item matching both BSSID and SSID. Unlike findAP, a null SSID yields null instead of
     * being treated as empty.
     */
    public IScanResultItem FindScanResult(List<IScanResultItem> scanResultItems, String bssid, String ssid) {

        if (Util.isNoBSSID(bssid)) {
            return null;
        }

        if (ssid == null) {
            return null;
        }

        for (IScanResultItem s : scanResultItems) {
            if (ScanResultItem.isSameBSSID(s, bssid) && ScanResultItem.isSameSSID(s, ssid)) {
                return s;
            }
        }

        return null;
    }

    /**
     * Adds an access point built from the scan result to the collection.
     */
    public AccessPoint add(IScanResultItem scanResult) {

        // Unlike update, add does not look for an existing entry and records no RSSI. Putting an
        // equal key replaces the stored value, so an AccessPoint already tracked for the same
        // BSSID and SSID is swapped for this fresh one.
        AccessPoint thisAp;

        _write.lock();
        try {

            // Security is derived before the BSSID check, so a result for which getSecurity throws
            // returns null through the catch below.
            SecurityMode mode = SecurityMode.getSecurity(scanResult);

            if (Util.isNoBSSID(scanResult.getBSSId())) {
                _logger.log(Log.DEBUG, _tag, "The BSSID of this IScanResult was no good, did not add.");
                return null;
            }

            String bssid = scanResult.getBSSId();
            String ssid = scanResult.getSSId();
            if (ssid == null) {
                _logger.log(Log.DEBUG, _tag, "The SSID of this ScanResult was null. BSSID: " + bssid);
                ssid = "";
            }

            thisAp = new AccessPoint(bssid, ssid, mode);
            thisAp.setFrequency(scanResult.getFrequency());

            _hash.put(thisAp);

        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Failed to add to list");
            _logger.log(Log.ERROR, _tag, ex);
            return null;
        } finally {
            _write.unlock();
        }

        return thisAp;
    }

    /**
     * Sets the captive portal and ignored properties on every access point in range
     * that has the same SSID as the given one. Unknown values leave a property unchanged.
     */
    public void setInRangeNetworkProperties(AccessPoint ap, BEnum isCp, BEnum isCpEnabled, BEnum isIgnored) {

        _write.lock();
        try {

            // Iterating this calls iterator(), which takes the read lock; the write lock held here
            // allows that. The snapshot it returns leaves out entries with a positive absent count
            // or an empty SSID, so only access points currently in range are changed.
            for (AccessPoint thisAp : this) {

                if (Util.isSameSSID(ap.getSSID(), thisAp.getSSID())) {

                    // Once an entry is marked as a captive portal (True), this never clears the
                    // mark; other values only replace a state that is not True.
                    if (isCp != BEnum.Unknown) {
                        if (thisAp.getIsCaptivePortal() != BEnum.True) {
                            thisAp.setIsCaptivePortal(isCp);
                        }
                    }

                    // True and False map onto the boolean setter, and Unknown leaves the current
                    // value untouched.
                    if (isCpEnabled != BEnum.Unknown) {
                        if (isCpEnabled == BEnum.True) {
                            thisAp.setIsCaptivePortalEnabled(true);
                        } else {
                            thisAp.setIsCaptivePortalEnabled(false);
                        }
                    }

                    if (isIgnored != BEnum.Unknown) {
                        if (isIgnored == BEnum.True) {
                            thisAp.setIsIgnored(true);
                        } else {
                            thisAp.setIsIgnored(false);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Unable to set in range attributes");
            _logger.log(Log.ERROR, _tag, ex);
        } finally {
            _write.unlock();
        }
    }

    /**
     * Gets the access points that have the given SSID
     *
     * @param ssid to use as the filter
     * @return the access points that meet the SSID criteria
     */
    public List<AccessPoint> GetInRange(String ssid) {

        // Unlike iterator(), this includes entries that are absent or missing but not yet purged.
        // The result is a new list, empty if nothing matches or reading fails.
        List<AccessPoint> inRange = new ArrayList<AccessPoint>();

        _read.lock();
        try {
            for (AccessPoint ap : _hash.values()) {
                if (Util.isSameSSID(ssid, ap.getSSID())) {
                    inRange.add(ap);
                }
            }
        } catch (Exception ex) {
            _logger.log(Log.ERROR, _tag, "Unable to retrieve all the values");
            _logger.log(Log.ERROR, _tag, ex);
        } finally {
            _read.unlock();
        }

        return inRange;
    }
}
