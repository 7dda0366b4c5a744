/*
 * Converts location wrappers and network records to JSON strings for storage, and back. toJson
 * writes a fix with its collection mode and receive time, and parseLocation rebuilds the Location
 * and the wrapper from those fields; the network pair does the same for the collection time plus
 * optional wifi and cell arrays. The parse methods return null on unreadable input, so a caller
 * can skip a bad record.
 */
package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON form of the stored records: location fixes and records of the networks around.
 */
class LocationRecordParser {

    LocationRecordParser(@NonNull Context context) {
    }

    // null when the fix can't be written (JSON takes no NaN or infinity).
    @Nullable
    public String toJson(@NonNull LocationWrapper wrapper) {
        Location location = wrapper.getLocation();
        try {
            // Accuracy, bearing and speed are floats widened to double for JSONObject;
            // parseLocation narrows them back, so the values round-trip.
            return new JSONObject()
                    .put("collection_mode", wrapper.collectionMode.name())
                    .put("receive_time", wrapper.getReceiveTimestamp())
                    .put("provider", location.getProvider())
                    .put("time", location.getTime())
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", (double) location.getAccuracy())
                    .put("bearing", (double) location.getBearing())
                    .put("speed", (double) location.getSpeed())
                    .put("altitude", location.getAltitude())
                    .toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @NonNull
    public String toJson(long collectionTime, @Nullable JSONArray wifiAccessPoints, @Nullable JSONArray cells) {
        try {
            // putOpt leaves out a null array, and parseNetwork's optJSONArray then returns null,
            // so a missing list is still null after a round trip.
            return new JSONObject()
                    .put("collection_time", collectionTime)
                    .putOpt("wifi", wifiAccessPoints)
                    .putOpt("cells", cells)
                    .toString();
        } catch (JSONException e) {
            // Constant keys and a long value give put no reason to throw; the catch only satisfies
            // the checked exception.
            throw new IllegalStateException(e);
        }
    }

    // The key becomes the wrapper's incremental id; null when the record is unreadable.
    @Nullable
    public LocationWrapper parseLocation(@NonNull Long key, @NonNull String json) {
        try {
            JSONObject object = new JSONObject(json);
            // A record without a provider yields a Location with a null provider instead of
            // failing.
            Location location = new Location(object.optString("provider", null));
            location.setTime(object.getLong("time"));
            location.setLatitude(object.getDouble("latitude"));
            location.setLongitude(object.getDouble("longitude"));
            location.setAccuracy((float) object.getDouble("accuracy"));
            location.setBearing((float) object.getDouble("bearing"));
            location.setSpeed((float) object.getDouble("speed"));
            location.setAltitude(object.getDouble("altitude"));
            // The mode is stored by constant name, so renaming a CollectionMode constant makes
            // older records fail valueOf and parse as null.
            return new LocationWrapper(
                    SessionConfig.CollectionMode.valueOf(object.getString("collection_mode")),
                    object.getLong("receive_time"), location, key);
        } catch (Exception e) {
            // This is reached for any Exception, not only JSONException, because valueOf throws
            // IllegalArgumentException for an unknown name.
            return null;
        }
    }

    @Nullable
    public NetworkRecord parseNetwork(@NonNull Long key, @NonNull String json) {
        try {
            JSONObject object = new JSONObject(json);
            return new NetworkRecord(key, object.getLong("collection_time"),
                    object.optJSONArray("wifi"), object.optJSONArray("cells"));
        } catch (JSONException e) {
            return null;
        }
    }
}
