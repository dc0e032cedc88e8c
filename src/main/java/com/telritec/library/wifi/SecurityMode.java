/*
 * Classifies a Wi-Fi network's security as WEP, PSK, EAP, OPEN or ADHOC, from either a saved
 * WifiConfiguration or the capabilities string of a scan result or IScanResultItem. Configurations
 * are checked in a fixed priority, and EAP is detected through WifiEnterpriseConfig on API 18 and
 * later and through reflection on older releases. Scan-based checks use substring tests in the
 * same WEP, PSK, EAP order, and only scan data can yield ADHOC.
 */
package com.telritec.library.wifi;

import android.annotation.TargetApi;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.text.TextUtils;

import com.telritec.library.entity.IScanResultItem;
import com.telritec.library.util.ReflectionUtils;

/**
 * Security mode.
 */
@SuppressWarnings("deprecation")
public enum SecurityMode {
    WEP, PSK, EAP, OPEN, ADHOC;

    /**
     *
     * @param config  {@link WifiConfiguration} to get security mode
     * @return   WEP, PSK, EAP, OPEN
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static SecurityMode getSecurity(WifiConfiguration config) {
        if (config == null) {
            throw new IllegalArgumentException("config should not be null");
        }
        int currentapiVersion = Build.VERSION.SDK_INT;

        // A non-empty value in any one of the four WEP key slots marks the network as WEP, ahead
        // of any PSK or EAP setting.
        if (!TextUtils.isEmpty(config.wepKeys[0])
                || !TextUtils.isEmpty(config.wepKeys[1])
                || !TextUtils.isEmpty(config.wepKeys[2])
                || !TextUtils.isEmpty(config.wepKeys[3])) {
            return WEP;
        }

        if (!TextUtils.isEmpty(config.preSharedKey)) {
            return PSK;
        }

        if(currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (config.enterpriseConfig != null && config.enterpriseConfig.getEapMethod() != WifiEnterpriseConfig.Eap.NONE) {
                return EAP;
            }
        } else {
            // Before API 18, EAP is read by reflection from the config's declared eap field and
            // then that object's value string; if the field is missing, the result is OPEN.
            Object enterpriseField= ReflectionUtils.getField(config,"eap");
            if(enterpriseField == null)return OPEN;
            String enterpriseFieldValue = (String)ReflectionUtils.getField(enterpriseField, "value");
            if (!TextUtils.isEmpty(enterpriseFieldValue)) {
                return EAP;
            }
        }
        return OPEN;
    }

    public static SecurityMode getSecurity(ScanResult result) {
        if (result == null) {
            throw new IllegalArgumentException("result should not be null");
        }
        // Order matters: "[WPA2-PSK-CCMP][ESS]" matches PSK, while a string naming both WEP and
        // PSK reports WEP; empty capabilities count as OPEN.
        return TextUtils.isEmpty(result.capabilities) ? OPEN :
                result.capabilities.contains("WEP") ? WEP :
                        result.capabilities.contains("PSK") ? PSK :
                                result.capabilities.contains("EAP") ? EAP : result.capabilities.contains("IBSS") ? ADHOC : OPEN;
    }

    public static boolean isOpen(WifiConfiguration config) {
        if (config == null) {
            throw new IllegalArgumentException("config should not be null");
        }
        return SecurityMode.getSecurity(config) == OPEN;
    }

    public static boolean isOpen(IScanResultItem result) {
        if (result == null) {
            throw new IllegalArgumentException("result should not be null");
        }
        return SecurityMode.getSecurity(result) == OPEN;
    }

    public static SecurityMode getSecurity(IScanResultItem result) {
        if (result == null) {
            throw new IllegalArgumentException("result should not be null");
        }
        // This is the same chain as for ScanResult, read through the IScanResultItem getter.
        return TextUtils.isEmpty(result.getCapabilities()) ? OPEN :
                result.getCapabilities().contains("WEP") ? WEP :
                        result.getCapabilities().contains("PSK") ? PSK :
                                result.getCapabilities().contains("EAP") ? EAP : result.getCapabilities().contains("IBSS") ? ADHOC : OPEN;
    }
}
