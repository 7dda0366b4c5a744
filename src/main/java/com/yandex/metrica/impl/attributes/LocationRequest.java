package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.yandex.metrica.impl.AppEnvironment;
import com.yandex.metrica.impl.AppInfoUtils;
import com.yandex.metrica.impl.EncryptedRequest;
import com.yandex.metrica.impl.JsonUtils;
import com.yandex.metrica.impl.ac.GoogleAdvertisingIdGetter;
import com.yandex.metrica.impl.attributes.RequestProto.Builder.LocationEntry;
import com.yandex.metrica.impl.attributes.RequestProto.Builder.NetworkEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

/**
 * Sends stored location and network records in one encrypted request, and remembers the highest
 * storage key of each batch so those records can be deleted once a response is handled.
 */
class LocationRequest extends EncryptedRequest {

    /**
     * Both keys stay at Long.MIN_VALUE until hasPendingData reads a non-empty batch from the
     * matching storage.
     */
    private long lastLocationKey = Long.MIN_VALUE;
    private long lastNetworkKey = Long.MIN_VALUE;

    @NonNull
    private RequestConfig requestConfig;

    @NonNull
    private final AppEnvironment appEnvironment;
    @NonNull
    private SessionConfig sessionConfig;

    @NonNull
    private LocationStorage locationStorage;
    @NonNull
    private StatusStorage statusStorage;
    @NonNull
    private LocationRecordParser recordParser;
    @NonNull
    private RequestThrottler throttler;
    private long requestId;

    @VisibleForTesting
    LocationRequest(@NonNull final RequestConfig requestConfig,
                    @NonNull final AppEnvironment appEnvironment,
                    @NonNull LocationStorage locationStorage,
                    @NonNull StatusStorage statusStorage,
                    @NonNull LocationRecordParser locationRecordParser,
                    @NonNull RequestThrottler requestThrottler) {

        this.requestConfig = requestConfig;
        this.appEnvironment = appEnvironment;
        this.sessionConfig = this.requestConfig.getConfig();

        this.locationStorage = locationStorage;
        this.statusStorage = statusStorage;

        this.recordParser = locationRecordParser;

        throttler = requestThrottler;
        // Continues from the id kept by the throttler. With nothing stored, the default -1 gives
        // 0.
        requestId = throttler.getLastRequestId(-1L) + 1;

        // These are the hosts from the startup state. While none are set, hasPendingData returns
        // false.
        setHosts(requestConfig.getHosts());
    }

    public LocationRequest(
            @NonNull final Context context,
            @NonNull final RequestConfig requestConfig,
            @NonNull final AppEnvironment appEnvironment) {
        this(
                requestConfig,
                appEnvironment,
                AppComponentHolder.getInstance(context).getLocationStorage(),
                AppComponentHolder.getInstance(context).getStatusStorage(),
                new LocationRecordParser(context),
                new RequestThrottler(AppComponentHolder.getInstance(context).getPreferences())
        );
    }

    /**
     * Reads up to maxRecordsToSend records from each storage, then builds and encrypts one
     * payload. Returns false when sending is disabled, when the device id, uuid or hosts are
     * missing, or when no record parses. Otherwise it returns the result of
     * setEncryptedRequestBody.
     */
    @Override
    public boolean hasPendingData() {
        if (appEnvironment.isSendingDisabled()) {
            return false;
        }

        if (TextUtils.isEmpty(requestConfig.getDeviceId())
                || TextUtils.isEmpty(requestConfig.getUuid())
                || AppInfoUtils.isEmpty(getHosts())) {
            return false;
        }

        Map<Long, String> locations = locationStorage.readRecords(sessionConfig.maxRecordsToSend);
        Map<Long, String> networks = statusStorage.readRecords(sessionConfig.maxRecordsToSend);

        List<LocationWrapper> locationWrappers = new ArrayList<LocationWrapper>();
        List<NetworkRecord> networkRecords = new ArrayList<NetworkRecord>();

        if (locations.size() > 0) {
            // The maximum is taken over every record read, including ones that fail to parse
            // later. Deleting up to this key removes unparseable records with the rest of the
            // batch.
            lastLocationKey = Collections.max(locations.keySet());
            locationWrappers = toLocationWrappers(locations);
        }

        if (networks.size() > 0) {
            lastNetworkKey = Collections.max(networks.keySet());
            networkRecords = toNetworkRecords(networks);
        }


        // Both lists can be empty even though records were read, if every record failed to parse.
        // lastLocationKey is still set in that case, and deleteLastLocation relies on it.
        if (locationWrappers.size() == 0 && networkRecords.size() == 0) {
            return false;
        }

        RequestProto.Builder requestBuilder = buildRequest(locationWrappers, networkRecords);

        return setEncryptedRequestBody(ProtoMessage.toByteArray(requestBuilder));
    }

    @Override
    public boolean handleResponse() {
        boolean res = super.handleResponse();
        // The id is persisted after every handled response, whatever the result, so the next
        // request built gets a new id.
        throttler.setLastRequestId(requestId).commit();
        return res;
    }

    @Override
    protected void onResponse() {
        // Deletes up to the highest keys of the batch. A storage that gave no records still has
        // Long.MIN_VALUE as its key.
        locationStorage.deleteUpTo(lastLocationKey);
        statusStorage.deleteUpTo(lastNetworkKey);
    }

    /**
     * Called when hasPendingData returned false. It clears location records that were read but not
     * sent; the guard skips it when no location batch was read. Network records are left in place.
     */
    public void deleteLastLocation() {
        if (lastLocationKey > -1) {
            locationStorage.deleteUpTo(lastLocationKey);
        }
    }

    @Override
    public boolean isResponseOk() {
        // A 400 response counts as not ok even when the superclass accepts it. The
        // non-short-circuit & evaluates both sides.
        return super.isResponseOk() & (HttpsURLConnection.HTTP_BAD_REQUEST != getResponseCode());
    }

    @NonNull
    List<LocationWrapper> toLocationWrappers(@NonNull Map<Long, String> locations) {
        final List<LocationWrapper> result = new ArrayList<LocationWrapper>();

        for (Map.Entry<Long, String> entry : locations.entrySet()) {
            final Long incrementalId = entry.getKey();
            final String value = entry.getValue();
            // Null values and records the parser rejects are dropped. Their keys still count
            // toward lastLocationKey.
            final LocationWrapper wrapper = value == null ? null : recordParser.parseLocation(incrementalId, value);

            if (null != wrapper) {
                result.add(wrapper);
            }
        }

        return result;
    }


    @NonNull
    List<NetworkRecord> toNetworkRecords(@NonNull Map<Long, String> networks) {
        final List<NetworkRecord> result = new ArrayList<NetworkRecord>();

        for (Map.Entry<Long, String> entry : networks.entrySet()) {
            final Long incrementalId = entry.getKey();
            final String value = entry.getValue();
            // Same rule as for locations: dropped records still count toward lastNetworkKey.
            final NetworkRecord wrapper = value == null ? null : recordParser.parseNetwork(incrementalId, value);

            if (null != wrapper) {
                result.add(wrapper);
            }
        }

        return result;
    }

    @NonNull
    RequestProto.Builder buildRequest(@NonNull List<LocationWrapper> locationWrappers,
                                       @NonNull List<NetworkRecord> networkRecords) {
        RequestProto.Builder requestBuilder = new RequestProto.Builder();

        if (locationWrappers.size() > 0) {
            List<LocationEntry> entries = new ArrayList<LocationEntry>();
            for (LocationWrapper locationWrapper : locationWrappers) {
                entries.add(toLocationProto(locationWrapper));
            }

            requestBuilder.locations = entries.toArray(
                    new LocationEntry[entries.size()]
            );
        }

        if (networkRecords.size() > 0) {
            requestBuilder.networks = buildNetworkArray(networkRecords);
        }

        return requestBuilder;
    }

    private NetworkEntry[] buildNetworkArray(@NonNull List<NetworkRecord> networkRecords) {
        final List<NetworkEntry> entries = new ArrayList<NetworkEntry>();

        for (final NetworkRecord network : networkRecords) {
            entries.add(toNetworkProto(network));
        }

       return entries.toArray(
                new NetworkEntry[entries.size()]
        );

    }

    /**
     * Accuracy, bearing, speed and altitude are rounded to whole units, so an accuracy of 12.6 is
     * sent as 13 and one of 12.4 as 12.
     */
    @NonNull
    LocationEntry toLocationProto(@NonNull LocationWrapper locationWrapper) {
        LocationEntry entry = new LocationEntry();
        Location location = locationWrapper.getLocation();

        entry.incrementalId = locationWrapper.getIncrementalId();
        entry.time = location.getTime();

        // collection mode codes: foreground = 0, background = 1
        switch (locationWrapper.collectionMode) {
            case BACKGROUND:
                entry.collectionMode = 1;
                break;
            case FOREGROUND:
                entry.collectionMode = 0;
                break;
            // Any mode other than BACKGROUND is sent as foreground.
            default:
                entry.collectionMode = 0;
        }

        entry.receiveTimestamp = locationWrapper.getReceiveTimestamp();
        entry.latitude = location.getLatitude();
        entry.longitude = location.getLongitude();
        entry.accuracy = Math.round(location.getAccuracy());
        entry.bearing = Math.round(location.getBearing());
        entry.speed = Math.round(location.getSpeed());
        entry.altitude = (int) Math.round(location.getAltitude());

        // A null provider name fails both equals checks and is sent as 0.
        String provider = location.getProvider();

        // provider codes: gps = 1, network = 2, other = 0
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            entry.provider = 1;
        }
        else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            entry.provider = 2;
        }
        else {
            entry.provider = 0;
        }

        return entry;
    }

    @NonNull
    NetworkEntry toNetworkProto(@NonNull NetworkRecord networkRecord) {
        final NetworkEntry entry = new NetworkEntry();

        entry.key = networkRecord.getKey();
        entry.value = networkRecord.getValue();
        final JSONArray wifi = networkRecord.getWifiAccessPoints();

        // When the wifi or cell arrays are absent, the matching entry fields are left unset.
        if (wifi != null) {
            entry.wifiAccessPoints = JsonUtils.parseWifiAccessPoints(wifi);
        }

        final JSONArray cells = networkRecord.getCells();
        if (cells != null) {
            entry.cells = JsonUtils.parseCells(cells);
        }

        return entry;
    }

    @Override
    protected void appendQueryParams(@NonNull final Uri.Builder builder) {
        super.appendQueryParams(builder);

        builder.appendPath("location");
        builder.appendQueryParameter("deviceid", requestConfig.getDeviceId());

        builder.appendQueryParameter("device_type", requestConfig.getDeviceType());
        builder.appendQueryParameter("uuid", requestConfig.getUuid());

        builder.appendQueryParameter("analytics_sdk_version_name", requestConfig.getAnalyticsSdkVersionName());
        builder.appendQueryParameter("analytics_sdk_build_number", requestConfig.getAnalyticsSdkBuildNumber());
        builder.appendQueryParameter("analytics_sdk_build_type", requestConfig.getAnalyticsSdkBuildType());

        builder.appendQueryParameter("app_version_name", requestConfig.getAppVersionName());
        builder.appendQueryParameter("app_build_number", requestConfig.getAppBuildNumber());

        builder.appendQueryParameter("os_version", requestConfig.getOsVersion());
        builder.appendQueryParameter("os_api_level", String.valueOf(requestConfig.getOsApiLevel()));

        builder.appendQueryParameter("is_rooted", requestConfig.getIsRooted());

        builder.appendQueryParameter("app_framework", requestConfig.getAppFramework());

        builder.appendQueryParameter("app_id", requestConfig.getAppId());
        builder.appendQueryParameter("app_platform", requestConfig.getAppPlatform());

        builder.appendQueryParameter("android_id", requestConfig.getAndroidId());
        builder.appendQueryParameter("request_id", String.valueOf(requestId));

        final GoogleAdvertisingIdGetter.AdvertisingIdInfo advertisingIdInfo =
                requestConfig.getAdvertisingIdInfo();

        // A missing info object and a missing id both become "", so adv_id is always appended.
        String advertisingIdentifier =
                advertisingIdInfo == null ?
                        "" : advertisingIdInfo.advertisingId;
        advertisingIdentifier =
                (advertisingIdentifier == null) ?
                        "" : advertisingIdentifier;
    
        builder.appendQueryParameter("adv_id", advertisingIdentifier);
        // limit_ad_tracking is empty only when there is no advertising info at all.
        builder.appendQueryParameter("limit_ad_tracking", null == advertisingIdInfo ?
                "" : booleanToString(advertisingIdInfo.limitAdTracking));
    }
}
