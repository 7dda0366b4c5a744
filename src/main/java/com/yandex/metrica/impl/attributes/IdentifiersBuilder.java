/*
 * Collects device identifiers into one JSON object under fixed keys and renders it as a string.
 * Identifiers that are null or empty are left out entirely.
 */
package com.yandex.metrica.impl.attributes;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentifiersBuilder {
    private final JSONObject json;

    public IdentifiersBuilder() {
        this.json = new JSONObject();
    }

    public void setUuid(String uuid) {
        put("uuid", uuid);
    }

    public void setDeviceId(String deviceId) {
        put("device_id", deviceId);
    }

    public void setGoogleAid(String googleAid) {
        put("google_aid", googleAid);
    }

    public void setAndroidId(String androidId) {
        put("android_id", androidId);
    }

    private void put(String key, String value) {
        // A second call with the same key replaces the earlier value, and a JSONException from put
        // is swallowed.
        boolean hasDefaultValue = TextUtils.isEmpty(key) || TextUtils.isEmpty(value);
        if (!hasDefaultValue) {
            try {
                this.json.put(key, value);
            }  catch (JSONException ignored) {
            }
        }
    }
    public String toJsonString() throws JSONException {
        return this.json.toString();
    }
}
