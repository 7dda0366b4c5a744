/*
 * Turns the wifi service's last scan results into a JSON array, through one shared wrapper per
 * application context. getInstance holds a static instance and rebuilds it whenever a different
 * application context comes in. getWifiAccessPoints looks up the service on each call. It marks
 * the scanned entry whose BSSID equals the current connection's BSSID. It returns null instead of
 * letting a SecurityException or JSONException escape.
 */
package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * What the device's wifi service reports about the access points around.
 */
public class WifiManagerWrapper {

    private static WifiManagerWrapper instance;

    @NonNull
    private final Context context;

    private WifiManagerWrapper(@NonNull Context context) {
        this.context = context;
    }

    // One wrapper per application context.
    @NonNull
    public static synchronized WifiManagerWrapper getInstance(@NonNull Context context) {
        Context applicationContext = context.getApplicationContext();
        // The comparison is by reference; callers from the same app pass contexts that resolve to
        // the same application context, so they reuse one wrapper.
        if (instance == null || instance.context != applicationContext) {
            instance = new WifiManagerWrapper(applicationContext);
        }
        return instance;
    }

    // The last scan's access points as {mac, ssid, signal_strength, is_connected}; null when the
    // service reports none or refuses.
    @Nullable
    @SuppressWarnings("MissingPermission")
    public JSONArray getWifiAccessPoints() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            List<ScanResult> scanResults = wifi == null ? null : wifi.getScanResults();
            if (scanResults == null || scanResults.isEmpty()) {
                return null;
            }
            WifiInfo connection = wifi.getConnectionInfo();
            String connectedBssid = connection == null ? null : connection.getBSSID();
            JSONArray result = new JSONArray();
            for (ScanResult scanResult : scanResults) {
                result.put(new JSONObject()
                        .put("mac", scanResult.BSSID)
                        .put("ssid", scanResult.SSID)
                        .put("signal_strength", scanResult.level)
                        .put("is_connected", scanResult.BSSID != null && scanResult.BSSID.equals(connectedBssid)));
            }
            return result;
        } catch (SecurityException e) {
            return null;
        } catch (JSONException e) {
            return null;
        }
    }
}
