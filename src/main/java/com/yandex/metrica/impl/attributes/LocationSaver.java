package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * Persists each fix as JSON in LocationStorage, keyed by the fix time.
 */
class LocationSaver extends LocationRequestBase {

    @NonNull
    private LocationStorage storage;
    @NonNull
    private LocationRecordParser recordParser;
    @NonNull
    private Clock timeProvider;

    public LocationSaver(@NonNull Context context,
                         @Nullable RequestHolder parent) {
        this(parent,
                AppComponentHolder.getInstance(context).getLocationStorage(),
                new LocationRecordParser(context),
                new Clock()
        );
    }

    @Override
    public void onLocationReceived(@Nullable Location location, @Nullable SessionConfig sessionConfig) {
        // Fixes are dropped when there is no active session. The collection mode is taken from the
        // session at receipt.
        if (sessionConfig != null && location != null) {
            LocationWrapper wrapper = new LocationWrapper(sessionConfig.getCollectionMode(),
                    timeProvider.currentTimeMillis(),
                    location);
            String json = recordParser.toJson(wrapper);
            // Empty JSON from the parser is not stored.
            if (!TextUtils.isEmpty(json)) {
                // The key is the fix time, not the receive time. LocationRequest later deletes up
                // to the highest key it read.
                storage.insert(location.getTime(), json);
            }
        }
    }

    LocationSaver(@Nullable RequestHolder parent,
                  @NonNull LocationStorage storage,
                  @NonNull LocationRecordParser recordParser,
                  @NonNull Clock timeProvider) {
        super(parent);
        this.storage = storage;
        this.recordParser = recordParser;
        this.timeProvider = timeProvider;
    }
}
