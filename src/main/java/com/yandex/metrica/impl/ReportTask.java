/*
 * Builds one network report from stored sessions and their events, and deletes them once sent.
 * prepareReport refreshes the startup config and, when sending is allowed and hosts exist, counts
 * report items. It then gathers a ReportBatch through loadEvents, which walks sessions and calls
 * loadEventRecord for their events. buildReport assembles the protobuf, which becomes the post
 * data. All steps add to payloadSize, a running size estimate checked against a cap of 250880.
 * After the request, recordEventStats deletes what was sent, matching reportData.sessions to
 * eventIds by index, and onSent logs and drops the batch.
 */
package com.yandex.metrica.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.yandex.metrica.impl.ac.GoogleAdvertisingIdGetter;
import com.yandex.metrica.impl.attributes.ActiveSession;
import com.yandex.metrica.impl.attributes.BigPayload;
import com.yandex.metrica.impl.attributes.BytesTrimmer;
import com.yandex.metrica.impl.attributes.CodedOutputStream;
import com.yandex.metrica.impl.attributes.CursorUtils;
import com.yandex.metrica.impl.attributes.EncryptingMode;
import com.yandex.metrica.impl.attributes.EventStorage;
import com.yandex.metrica.impl.attributes.Logger;
import com.yandex.metrica.impl.attributes.PayloadSettings;
import com.yandex.metrica.impl.attributes.PayloadSettingsListener;
import com.yandex.metrica.impl.attributes.PayloadSettingsProvider;
import com.yandex.metrica.impl.attributes.ProtoMessage;
import com.yandex.metrica.impl.attributes.ProtoStringUtils;
import com.yandex.metrica.impl.attributes.ReportingComponent;
import com.yandex.metrica.impl.attributes.RequestProto;
import com.yandex.metrica.impl.attributes.SessionType;
import com.yandex.metrica.impl.attributes.StartupConfig;
import com.yandex.metrica.impl.attributes.ValueConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Network task that sends stored sessions with their events as a report.
 *
 * @see ReportTask#createFactory()
 */
class ReportTask extends NetworkTask {

    /**
     * Builds a plain ReportTask; a subclass factory overrides create to supply another task.
     */
    static class ReportTaskFactory {
        ReportTask create(final ReportingComponent storageProvider) {
            return new ReportTask(storageProvider);
        }
    }

    static final class ReportBatch {

        /**
         * events and eventIds run in parallel: eventIds.get(i) is the id of events.get(i).
         */
        final List<RequestProto.Report.Session> events;

        final List<Long> eventIds;

        /**
         * Environment of the last added session whose value parsed as JSON; it is sent as the
         * report's environment variables.
         */
        final JSONObject environment;

        ReportBatch(final List<RequestProto.Report.Session> events,
                    final List<Long> eventIds,
                    final JSONObject appEnvironmentValue) {
            this.events = events;
            this.eventIds = eventIds;
            environment = appEnvironmentValue;
        }
    }

    static final class EventResult {

        final RequestProto.Report.Session session;

        final AppEnvironment.Revision environment;

        /**
         * True when loadEventRecord stopped at an event with a different app environment, which
         * ends the batch after this session.
         */
        final boolean partial;

        EventResult(final RequestProto.Report.Session event,
                    final AppEnvironment.Revision appEnvironmentWithRevision,
                    final boolean isPartialResult) {
            session = event;
            environment = appEnvironmentWithRevision;
            partial = isPartialResult;
        }
    }

    @NonNull
    private final ReportingComponent component;

    private final Logger logger;

    /**
     * Limits each event value to 245760 bytes before it is counted and sent.
     */
    private final ValueConverter<byte[]> valueTrimmer =
            new BytesTrimmer(245760, "event value in ReportTask");

    /**
     * Set only when prepareReport finds sessions to send; recordEventStats reads it.
     */
    RequestProto.Report reportData;

    EventStorage eventStorage;

    /**
     * Identifiers of the sessions whose events were added to the report.
     */
    List<Long> eventIds;

    /**
     * Estimated serialized size of the report.
     */
    int payloadSize = 0;

    /**
     * -1 means the environment has not been counted yet. loadEventRecord counts it once per task
     * and adds it to payloadSize.
     */
    int environmentSize = -1;

    /**
     * Kept from prepareReport for logging in onSent, which clears it.
     */
    private ReportBatch batch;

    private StartupConfig requestConfig;

    @VisibleForTesting
    ReportTask(@NonNull final ReportingComponent storageProvider,
               @NonNull final EventStorage repository,
               @NonNull final StartupConfig startupConfig) {
        component = storageProvider;
        eventStorage = repository;
        requestConfig = startupConfig;
        logger = storageProvider.getLogger();
    }

    public ReportTask(final ReportingComponent storageProvider) {
        this(storageProvider, storageProvider.getEventStorage(), storageProvider.getStartupConfig());
    }

    @VisibleForTesting
    RequestProto.Report buildReport(final ReportBatch reportBatch,
                                    final RequestProto.Report.ReportItem[] sessionSections) {
        final RequestProto.Report report = new RequestProto.Report();

        final RequestProto.Report.RequestParameters identityAttributes =
                new RequestProto.Report.RequestParameters();
        // Values from queryParams win; the startup config fills in when they are empty.
        identityAttributes.uuid = ProtoStringUtils.chooseNotEmpty(queryParams.uuid, requestConfig.getUuid());
        identityAttributes.deviceId = ProtoStringUtils.chooseNotEmpty(queryParams.deviceId, requestConfig.getDeviceId());

        // This size, and those from addPayloadSizes, are added after loadEvents has checked the
        // cap, so they can push the estimate past it.
        payloadSize += CodedOutputStream.computeMessageSize(
                4,
                identityAttributes
        );

        report.requestParameters = identityAttributes;

        addPayloadSizes(report);

        // Sessions keep batch order, the same order as eventIds, which recordEventStats depends
        // on.
        report.sessions = reportBatch.events.toArray(
                new RequestProto.Report.Session[reportBatch.events.size()]
        );
        // parseAttributes returns null for an empty JSON object, which leaves no environment
        // variables.
        report.environment = parseAttributes(reportBatch.environment);
        report.items = sessionSections;
        payloadSize +=
                CodedOutputStream.computeTagSize(8);
        return report;
    }

    void addPayloadSizes(final RequestProto.Report report) {
        final PayloadSettingsProvider payloadSettingsProvider =
                PayloadSettingsProvider.getInstance(component.getContext());
        payloadSettingsProvider.requestSettings(new PayloadSettingsListener() {
            @Override
            public void onSettingsLoaded(final PayloadSettings settings) {
                List<String> smallPayloadSettings =
                        settings.getSmallPayloads();
                if (!AppInfoUtils.isEmptyCollection(smallPayloadSettings)) {
                    // The array is sized to the list. An empty key leaves its slot null and adds
                    // nothing to payloadSize.
                    report.smallPayloads = new String[smallPayloadSettings.size()];
                    for (int i = 0; i < smallPayloadSettings.size(); i++) {
                        String payloadKey = smallPayloadSettings.get(i);
                        if (!TextUtils.isEmpty(payloadKey)) {
                            report.smallPayloads[i] = payloadKey;
                            // Each key costs its string size plus the tag size of field 9; big
                            // payloads below use field 10.
                            payloadSize +=
                                    CodedOutputStream.computeStringSizeNoTag(report.smallPayloads[i]);
                            payloadSize += CodedOutputStream.computeTagSize(
                                    9
                            );
                        }
                    }
                }

                List<BigPayload> bigPayloadSettings =
                        settings.getBigPayloads();
                if (!AppInfoUtils.isEmptyCollection(bigPayloadSettings)) {
                    report.bigPayloads =
                            new RequestProto.Report.Payload[bigPayloadSettings.size()];
                    for (int i = 0; i < bigPayloadSettings.size(); i++) {
                        BigPayload bigPayload = bigPayloadSettings.get(i);
                        report.bigPayloads[i] = JsonUtils.toPayload(bigPayload);
                        payloadSize += CodedOutputStream.computeMessageSizeNoTag(
                                report.bigPayloads[i]
                        );
                        payloadSize += CodedOutputStream.computeTagSize(
                                10
                        );
                    }
                }
            }
        });
    }

    @Override
    public boolean prepareReport() {
        // Re-read on every call, so the hosts and the permission check use the latest config.
        requestConfig = this.component.getStartupConfig();
        setHosts(requestConfig.getReportHosts());
        boolean result = false;
        // Returns false without reading storage when sending is disabled or no report host is
        // known.
        if (!requestConfig.canSendReports() || AppInfoUtils.isEmptyCollection(getHosts())) {
            // Do nothing
        } else {
            // Cleared first, so a prepare that finds nothing does not keep the ids of an earlier
            // report.
            eventIds = null;
            final RequestProto.Report.ReportItem[] eventItems =
                    loadEventItems();
            batch = loadEvents();
            // A report is built only when there is at least one session; otherwise the method
            // returns false.
            if (!batch.events.isEmpty()) {
                reportData = buildReport(batch, eventItems);
                eventIds = batch.eventIds;
                setPostData(ProtoMessage.toByteArray(reportData));
                result = true;
            }
        }
        return result;
    }

    @VisibleForTesting
    RequestProto.Report.ReportItem[] loadEventItems() {
        // A null result adds no size and is passed on as it is.
        RequestProto.Report.ReportItem[] result = JsonUtils.loadReportItems(component.getContext());
        if (result != null) {
            for (RequestProto.Report.ReportItem eventItem : result) {
                payloadSize += CodedOutputStream.computeMessageSizeNoTag(eventItem);
            }
        }
        return result;
    }

    private static RequestProto.Report.EnvironmentVariable[] parseAttributes(final JSONObject jsonObject) {
        RequestProto.Report.EnvironmentVariable[] attributes = null;
        final int jsonSize = jsonObject.length();
        if(jsonSize > 0) {
            attributes = new RequestProto.Report.EnvironmentVariable[jsonSize];
            int i = 0;
            // i advances with every key, so a key whose value can't be read as a string leaves a
            // null slot at its own position instead of shifting later entries.
            for (Iterator keyIterator = jsonObject.keys(); keyIterator.hasNext(); i++) {
                String key = (String) keyIterator.next();
                try {
                    RequestProto.Report.EnvironmentVariable eventAttribute =
                            new RequestProto.Report.EnvironmentVariable();
                    eventAttribute.name = key;
                    eventAttribute.value = jsonObject.getString(key);
                    attributes[i] = eventAttribute;
                } catch (JSONException jse) {
                    // Skip this value
                }
            }
        }

        return attributes;
    }

    @Override
    protected void appendParams(final Uri.Builder builder) {
        super.appendParams(builder);
        builder.path("report");

        // appendEncodedParam always adds its parameter, preferring the queryParams value and
        // falling back to the config. appendParamIfNotEmpty adds its parameter only when the value
        // is non-empty.
        appendEncodedParam(builder, "deviceid", queryParams.deviceId, requestConfig.getDeviceId());
        appendEncodedParam(builder, "uuid", queryParams.uuid, requestConfig.getUuid());
        appendParamIfNotEmpty(builder, "analytics_sdk_version", queryParams.analyticsSdkVersion);
        appendParamIfNotEmpty(builder, "analytics_sdk_version_name", queryParams.analyticsSdkVersionName);

        appendEncodedParam(builder, "app_version_name", queryParams.appVersionName, requestConfig.getAppVersionName());
        appendEncodedParam(builder, "app_build_number", queryParams.appBuildNumber, requestConfig.getAppBuildNumber());

        appendEncodedParam(builder, "os_version", queryParams.osVersion, requestConfig.getOsVersion());
        appendParamIfNotEmpty(builder, "os_api_level", queryParams.osApiLevel);

        appendParamIfNotEmpty(builder, "analytics_sdk_build_number", queryParams.analyticsSdkBuildNumber);
        appendParamIfNotEmpty(builder, "analytics_sdk_build_type", queryParams.analyticsSdkBuildType);
        appendParamIfNotEmpty(builder, "app_debuggable", queryParams.appDebuggable);

        appendEncodedParam(builder, "locale", queryParams.locale, requestConfig.getLocale());
        appendEncodedParam(builder, "is_rooted", queryParams.rootStatus, requestConfig.getRootStatus());
        appendEncodedParam(builder, "app_framework", queryParams.appFramework, requestConfig.getAppFramework());
        appendParamIfNotEmpty(builder, "attribution_id", queryParams.attributionId);

        // These parameters are always added, straight from the startup config.
        builder.appendQueryParameter("api_key_128", requestConfig.getApiKey128());

        builder.appendQueryParameter("app_id", requestConfig.getAppId());
        builder.appendQueryParameter("app_platform", requestConfig.getAppPlatform());
        builder.appendQueryParameter("model", requestConfig.getModel());
        builder.appendQueryParameter("manufacturer", requestConfig.getManufacturer());

        builder.appendQueryParameter("screen_width", String.valueOf(requestConfig.getScreenWidth()));
        builder.appendQueryParameter("screen_height", String.valueOf(requestConfig.getScreenHeight()));
        builder.appendQueryParameter("screen_dpi", String.valueOf(requestConfig.getScreenDpi()));
        builder.appendQueryParameter("scalefactor", String.valueOf(requestConfig.getScaleFactor()));

        builder.appendQueryParameter("device_type", requestConfig.getDeviceType());
        builder.appendQueryParameter("android_id", requestConfig.getAndroidId());

        appendParamIfNotEmpty(builder, "clids_set", requestConfig.getClidsSet());

        final GoogleAdvertisingIdGetter.AdvertisingIdInfo advertisingIdInfo = requestConfig.getAdvertisingIdInfo();
        // Missing advertising info, or info without an id, sends an empty adv_id.
        // limit_ad_tracking is empty only when the info itself is missing.
        String advertisingId = advertisingIdInfo == null ? "" : advertisingIdInfo.advertisingId;
        if (advertisingId == null) {
            advertisingId = "";
        }
        builder.appendQueryParameter("adv_id", advertisingId);
        builder.appendQueryParameter("limit_ad_tracking", advertisingIdInfo == null ? "" : booleanToString(advertisingIdInfo.limitAdTracking));
    }

    private static void appendEncodedParam(final Uri.Builder uriBuilder,
                                           final String paramName,
                                           final String preferredValue,
                                           final String fallbackValue) {
        uriBuilder.appendQueryParameter(
                paramName,
                StringUtils.chooseNotEmpty(preferredValue, fallbackValue)
        );
    }

    private static void appendParamIfNotEmpty(final Uri.Builder uriBuilder,
                                              final String paramName,
                                              final String paramValue) {
        if (!TextUtils.isEmpty(paramValue)) {
            uriBuilder.appendQueryParameter(paramName, paramValue);
        }
    }

    @Override
    protected void recordEventStats() {
        final RequestProto.Report.Session[] events =
                reportData.sessions;
        // eventIds.get(i) must be the id of sessions[i]; both come from the same batch in
        // prepareReport.
        for (int i = 0; i < events.length; i++) {
            final RequestProto.Report.Session event =
                    events[i];
            final long itemId = eventIds.get(i);
            final SessionType type =
                    JsonUtils.toSessionType(event.description.sessionType);
            // Removes as many events of this session and type as were sent; a session reported
            // with 3 events passes a count of 3.
            eventStorage.removeEvents(
                    itemId,
                    type.getCode(),
                    event.events.length
            );
            JsonUtils.onEventsRemoved();
        }
        final ActiveSession session =
                component.getSessionManager().getCurrentSession();
        final long[] keptSession =
                session == null ? new long[0] : new long[]{session.getId()};
        // Then every stored session is removed except the current one. With no current session,
        // the empty array keeps none.
        eventStorage.removeSessionsExcept(keptSession);
    }

    @Override
    public boolean isAcceptable() {
        // Response code 400 makes the result false whatever the superclass returns; & evaluates
        // both sides.
        return super.isAcceptable() & (400 != getResponseCode());
    }

    @Override
    public void onSent() {
        // Logs each sent session only after a successful request with logging enabled; the batch
        // is dropped either way.
        if (isSuccessful() && logger.isEnabled()) {
            for (int i = 0; i < batch.events.size(); i++) {
                logger.logSession(batch.events.get(i), "Event sent");
            }
        }
        batch = null;
    }

    protected ReportBatch loadEvents() {
        List<RequestProto.Report.Session> events = new ArrayList<RequestProto.Report.Session>();
        List<Long> keptEventIds = new ArrayList<Long>();
        JSONObject appEnvironmentValue = new JSONObject();
        AppEnvironment.Revision currentEnvironment = null;
        Cursor cursor = null;
        try {
            cursor = queryEvents();
            // A null cursor throws here, and the exception is caught below, giving an empty batch.
            // Any exception ends the loop and keeps what was already collected.
            while (cursor.moveToNext()) {
                ContentValues contentValues = new ContentValues();
                CursorUtils.copyRow(cursor, contentValues);

                final long id = contentValues.getAsLong("id");
                final SessionType type =
                        SessionType.fromCode(contentValues.getAsInteger("type"));
                // Sentinel sessions are skipped before any size is added.
                if (!isSentinelId(id)) {
                    final RequestProto.Report.SessionInfo nativeEventInfo =
                            JsonUtils.toSessionInfo(contentValues);
                    final int nativeEventType =
                            JsonUtils.toProtoSessionType(type);
                    final RequestProto.Report.Session.SessionDescription encodedEvent =
                            JsonUtils.toSessionDescription(
                                    requestConfig.getLocale(),
                                    nativeEventType,
                                    nativeEventInfo
                            );
                    // Uses Long.MAX_VALUE in place of the actual id when sizing the id field.
                    payloadSize += CodedOutputStream.computeInt64Size(
                            1,
                            Long.MAX_VALUE
                    );
                    payloadSize += CodedOutputStream.computeMessageSize(
                            2,
                            encodedEvent
                    );
                    // Stops before reading this session's events once the estimate reaches the
                    // cap; the sizes already added for this session stay counted.
                    if (payloadSize >= 250880) {
                        break;
                    }
                    EventResult newEventWithEnvironment =
                            loadEventRecord(id, encodedEvent);
                    if (newEventWithEnvironment != null) {
                        // The first session with events fixes the environment. A session with a
                        // different one ends the batch without being added.
                        if (currentEnvironment == null) {
                            currentEnvironment = newEventWithEnvironment.environment;
                        } else if (!currentEnvironment.equals(newEventWithEnvironment.environment)) {
                            break;
                        }
                        keptEventIds.add(id);
                        events.add(newEventWithEnvironment.session);
                        try {
                            // A value that fails to parse keeps the previous environment JSON.
                            appEnvironmentValue = new JSONObject(newEventWithEnvironment.environment.value);
                        } catch (JSONException keepMostRecentAppEnvironment) {
                            // Do nothing
                        }
                        // Stops the batch after this session, because its remaining events belong
                        // to another environment.
                        if (newEventWithEnvironment.partial) {
                            // This is a partial result
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Fail
        } finally {
            AppInfoUtils.closeQuietly(cursor);
        }

        // The lists may be empty; prepareReport then builds no report.
        return new ReportBatch(events, keptEventIds, appEnvironmentValue);
    }

    /**
     * Counts the size of the app environment in bytes.
     * @param appEnvironment app environment providing the data
     * @return size of the serialized part of app environment
     */
    private static int countEnvironmentSize(AppEnvironment.Revision appEnvironment) {
        int environmentSize = 0;
        try {
            JSONObject environmentJson = new JSONObject(appEnvironment.value);
            RequestProto.Report.EnvironmentVariable[] requestEnvironment = parseAttributes(environmentJson);
            if (requestEnvironment != null) {
                for (final RequestProto.Report.EnvironmentVariable attribute : requestEnvironment) {
                    environmentSize += CodedOutputStream.computeMessageSize(7,
                            attribute);
                }
            }
        } catch (JSONException e) {
            // An unreadable environment takes no space
        }
        return environmentSize;
    }

    /**
     * Builds a session record with the stored events that share one app environment.
     *
     * @param currentEventId identifier of the session
     * @param encodedReadableEvent description of the session
     * @return the session record with its app environment and whether events of another
     * app environment were left out, or null if reading finished without an event to add
     */
    protected EventResult loadEventRecord(final long currentEventId,
                                          final RequestProto.Report.Session.SessionDescription encodedReadableEvent) {
        // Events are read through queryEventsByType(currentEventId, type). Overrides may read from
        // another session than the id written here.
        RequestProto.Report.Session result = new RequestProto.Report.Session();
        Cursor cursor = null;
        result.id = currentEventId;
        result.description = encodedReadableEvent;
        List<RequestProto.Report.Session.Event> binaryEventRecords =
                new ArrayList<RequestProto.Report.Session.Event>();
        final SessionType eventType =
                JsonUtils.toSessionType(encodedReadableEvent.sessionType);
        AppEnvironment.Revision appEnvironmentWithRevision = null;
        AppEnvironment.Revision previousEnvironmentWithRevision = null;
        boolean isPartialResult = false;
        try {
            cursor = queryEventsByType(
                    currentEventId,
                    eventType
            );
            // Events whose type the builder does not know, or that build to null, are skipped
            // without affecting size or environment.
            while (cursor.moveToNext()) {
                final ContentValues values =
                        new ContentValues();
                CursorUtils.copyRow(cursor, values);

                // Fill in the saved event data
                JsonUtils.EventBuilder eventData = JsonUtils.EventBuilder
                        .create(values.getAsInteger("type").intValue(), requestConfig.getEventSettings())
                        .setCustomType(values.getAsInteger("custom_type"))
                        .setName(values.getAsString("name"))
                        .setValue(values.getAsString("value"))
                        .setTime(values.getAsLong("time").longValue())
                        .setNumber(values.getAsInteger("number").intValue())
                        .setCellInfo(values.getAsString("cell_info"))
                        .setLocationInfo(values.getAsString("location_info"))
                        .setWifiNetworkInfo(values.getAsString("wifi_network_info"))
                        .setErrorEnvironment(values.getAsString("error_environment"))
                        .setUserInfo(values.getAsString("user_info"))
                        .setTruncated(values.getAsInteger("truncated").intValue())
                        .setConnectionType(values.getAsInteger("connection_type").intValue())
                        .setCellularConnectionType(values.getAsString("cellular_connection_type"))
                        .setWifiAccessPoint(values.getAsString("wifi_access_point"))
                        .setProfileId(values.getAsString("profile_id"))
                        .setEncryptingMode(EncryptingMode.fromValue(values.getAsInteger("encrypting_mode").intValue()))
                        .setFirstOccurrenceStatus(FirstOccurrenceStatus.fromValue(values.getAsInteger("first_occurrence_status")));

                // Adds the event while its app environment matches the previous events
                if (eventData.getEventType() != null) {
                    RequestProto.Report.Session.Event binaryEventRecord =
                            eventData.build();
                    if (binaryEventRecord != null) {
                        appEnvironmentWithRevision = new AppEnvironment.Revision(
                                values.getAsString("app_environment"),
                                values.getAsLong("app_environment_revision")
                        );
                        // The first kept event fixes this session's environment. The environment
                        // size is counted once per task, since all sessions in a batch share one
                        // environment.
                        if (null == previousEnvironmentWithRevision) {
                            previousEnvironmentWithRevision = appEnvironmentWithRevision;
                            if (environmentSize < 0) {
                                environmentSize = countEnvironmentSize(appEnvironmentWithRevision);
                                payloadSize += environmentSize;
                            }
                        } else if (!previousEnvironmentWithRevision.equals(appEnvironmentWithRevision)) {
                            // Events from the differing environment onward are left out, and the
                            // session is marked partial, which ends the batch in loadEvents.
                            isPartialResult = true;
                            break;
                        }
                        byte[] trimmedValue = valueTrimmer.convert(binaryEventRecord.value);
                        // Compares array identity, so only a new array from the trimmer counts as
                        // a change. Its shortfall is added to bytesTruncated: 250000 bytes trimmed
                        // to 245760 adds 4240.
                        if (!binaryEventRecord.value.equals(trimmedValue)) {
                            binaryEventRecord.bytesTruncated +=
                                    (binaryEventRecord.value.length - trimmedValue.length);
                            binaryEventRecord.value = trimmedValue;
                        }
                        payloadSize += CodedOutputStream.computeMessageSize(
                                3, binaryEventRecord
                        );
                        // The event that reaches the cap is not added, but its size stays in
                        // payloadSize, so loadEvents stops at its next size check.
                        if (payloadSize < 250880) {
                            binaryEventRecords.add(binaryEventRecord);
                        } else {
                            break;
                        }
                    }
                }
            }
            if (binaryEventRecords.size() > 0) {
                result.events = binaryEventRecords.toArray(
                        new RequestProto.Report.Session.Event[binaryEventRecords.size()]
                );
            } else {
                // A session left with no events returns null, so loadEvents skips it.
                return null;
            }
        } catch (Exception e) {
            // it's crash safe
        } finally {
            AppInfoUtils.closeQuietly(cursor);
        }

        // Also reached after a swallowed exception, returning the record as far as it was built.
        return new EventResult(result, previousEnvironmentWithRevision, isPartialResult);
    }

    protected Cursor queryEvents() {
        // Lists the sessions that match the inherited sessionFilter.
        return eventStorage.querySessions(sessionFilter);
    }

    protected Cursor queryEventsByType(final long bound, final SessionType type) {
        return eventStorage.queryEvents(
                bound,
                type
        );
    }

    protected boolean isSentinelId(long id) {
        // Session id -2 is skipped by this class; BackgroundReportTask and LegacyReportTask
        // override this to read it.
        return -2L == id;
    }

    public static ReportTaskFactory createFactory() {
        return new ReportTaskFactory();
    }
}
