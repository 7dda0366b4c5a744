/*
 * Static converters that build RequestProto messages. Session rows become session info and
 * descriptions, SessionType maps to report codes and back, and BigPayload maps to a payload.
 * EventBuilder fills one event across chained setter calls and turns every null string into an
 * empty one. The two parse methods read JSON arrays of access points and cells back into network
 * entries, skipping non-object entries and defaulting missing fields. Nothing here keeps shared
 * state.
 */
package com.yandex.metrica.impl;

import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.yandex.metrica.impl.attributes.AppSettings;
import com.yandex.metrica.impl.attributes.BigPayload;
import com.yandex.metrica.impl.attributes.EncryptingMode;
import com.yandex.metrica.impl.attributes.Logger;
import com.yandex.metrica.impl.attributes.RequestProto;
import com.yandex.metrica.impl.attributes.RequestProto.Builder.NetworkEntry;
import com.yandex.metrica.impl.attributes.SessionType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns stored rows into the report's messages, and stored network records into the location
 * message's.
 */
public class JsonUtils {
    // Session types in the report; 0 is left for "not set".
    private static final int PROTO_FOREGROUND = 1;
    private static final int PROTO_BACKGROUND = 2;

    @NonNull
    public static RequestProto.Report.SessionInfo toSessionInfo(@NonNull ContentValues session) {
        RequestProto.Report.SessionInfo info = new RequestProto.Report.SessionInfo();
        // getAsLong gives null for a missing key or a value it cannot read as long; both become 0.
        Long startTime = session.getAsLong("start_time");
        info.startTime = startTime == null ? 0L : startTime;
        return info;
    }

    public static int toProtoSessionType(@NonNull SessionType type) {
        // Every type other than BACKGROUND maps to 1, so any further SessionType would be sent as
        // foreground.
        return type == SessionType.BACKGROUND ? PROTO_BACKGROUND : PROTO_FOREGROUND;
    }

    @NonNull
    public static SessionType toSessionType(int protoType) {
        // Unknown codes, including the unset 0, read as FOREGROUND; for example 0 becomes
        // FOREGROUND, which maps back to 1, not 0.
        return protoType == PROTO_BACKGROUND ? SessionType.BACKGROUND : SessionType.FOREGROUND;
    }

    @NonNull
    public static RequestProto.Report.Session.SessionDescription toSessionDescription(
            @Nullable String locale, int sessionType, @NonNull RequestProto.Report.SessionInfo sessionInfo) {
        RequestProto.Report.Session.SessionDescription description =
                new RequestProto.Report.Session.SessionDescription();
        // A null locale is sent as an empty string; the session info object is held, not copied.
        description.locale = locale == null ? "" : locale;
        description.sessionType = sessionType;
        description.sessionInfo = sessionInfo;
        return description;
    }

    /**
     * The library keeps no report items, so there are none to load.
     */
    @Nullable
    public static RequestProto.Report.ReportItem[] loadReportItems(@NonNull Context context) {
        return null;
    }

    @NonNull
    public static RequestProto.Report.Payload toPayload(@NonNull BigPayload bigPayload) {
        RequestProto.Report.Payload payload = new RequestProto.Report.Payload();
        payload.key = bigPayload.key;
        payload.value = bigPayload.value;
        return payload;
    }

    public static void onEventsRemoved() {
        // Checks isEnabled first, so a disabled logger costs only the check.
        if (Logger.getInstance().isEnabled()) {
            Logger.getInstance().info("Sent events removed from the store");
        }
    }

    /**
     * Builds a report event from a stored row; strings left unset are sent empty.
     */
    public static class EventBuilder {
        /**
         * Null when the code matches no EventType; for example 5 gives null here, while event.type
         * still carries 5.
         */
        @Nullable
        private final EventType eventType;
        private final RequestProto.Report.Session.Event event = new RequestProto.Report.Session.Event();

        /**
         * Private, so builders come only from create.
         */
        private EventBuilder(int type) {
            eventType = EventType.fromCode(type);
            event.type = type;
        }

        /**
         * The event settings hold nothing that changes how a stored event is sent.
         */
        @NonNull
        public static EventBuilder create(int type, @Nullable AppSettings.ReportingSettings eventSettings) {
            return new EventBuilder(type);
        }

        @Nullable
        public EventType getEventType() {
            return eventType;
        }

        public EventBuilder setCustomType(@Nullable Integer customType) {
            // Null becomes 0, so an unset custom type and an explicit 0 look the same in the
            // report.
            event.customType = customType == null ? 0 : customType;
            return this;
        }

        public EventBuilder setName(@Nullable String name) {
            event.name = orEmpty(name);
            return this;
        }

        public EventBuilder setValue(@Nullable String value) {
            // The value is sent as UTF-8 bytes; for example "é" becomes two bytes, and null
            // becomes an empty array.
            event.value = orEmpty(value).getBytes(Charset.forName("UTF-8"));
            return this;
        }

        public EventBuilder setTime(long time) {
            event.time = time;
            return this;
        }

        public EventBuilder setNumber(int number) {
            event.number = number;
            return this;
        }

        public EventBuilder setCellInfo(@Nullable String cellInfo) {
            event.cellInfo = orEmpty(cellInfo);
            return this;
        }

        public EventBuilder setLocationInfo(@Nullable String locationInfo) {
            event.locationInfo = orEmpty(locationInfo);
            return this;
        }

        public EventBuilder setWifiNetworkInfo(@Nullable String wifiNetworkInfo) {
            event.wifiNetworkInfo = orEmpty(wifiNetworkInfo);
            return this;
        }

        public EventBuilder setErrorEnvironment(@Nullable String errorEnvironment) {
            event.errorEnvironment = orEmpty(errorEnvironment);
            return this;
        }

        public EventBuilder setUserInfo(@Nullable String userInfo) {
            event.userInfo = orEmpty(userInfo);
            return this;
        }

        /**
         * Records the truncated byte count as given, with no check against the value's length.
         */
        public EventBuilder setTruncated(int truncated) {
            event.bytesTruncated = truncated;
            return this;
        }

        public EventBuilder setConnectionType(int connectionType) {
            event.connectionType = connectionType;
            return this;
        }

        public EventBuilder setCellularConnectionType(@Nullable String cellularConnectionType) {
            event.cellularConnectionType = orEmpty(cellularConnectionType);
            return this;
        }

        public EventBuilder setWifiAccessPoint(@Nullable String wifiAccessPoint) {
            event.wifiAccessPoint = orEmpty(wifiAccessPoint);
            return this;
        }

        public EventBuilder setProfileId(@Nullable String profileId) {
            event.profileId = orEmpty(profileId);
            return this;
        }

        public EventBuilder setEncryptingMode(@NonNull EncryptingMode encryptingMode) {
            // Only the mode's int value goes into the event, not the enum.
            event.encryptingMode = encryptingMode.getValue();
            return this;
        }

        public EventBuilder setFirstOccurrenceStatus(@NonNull FirstOccurrenceStatus firstOccurrenceStatus) {
            // Stored as its int code; UNKNOWN goes out as 0.
            event.firstOccurrenceStatus = firstOccurrenceStatus.getValue();
            return this;
        }

        @NonNull
        public RequestProto.Report.Session.Event build() {
            // Returns the same event object on every call, so setters called after build still
            // change the event already returned.
            return event;
        }

        @NonNull
        private static String orEmpty(@Nullable String value) {
            return value == null ? "" : value;
        }
    }

    // The access points as WifiManagerWrapper writes them; entries that are not objects are skipped.
    @NonNull
    public static NetworkEntry.WifiAccessPoint[] parseWifiAccessPoints(@NonNull JSONArray wifiAccessPoints) {
        List<NetworkEntry.WifiAccessPoint> result = new ArrayList<NetworkEntry.WifiAccessPoint>();
        for (int i = 0; i < wifiAccessPoints.length(); i++) {
            // optJSONObject gives null for non-object entries and for JSON null, and those are
            // dropped instead of failing the whole array.
            JSONObject object = wifiAccessPoints.optJSONObject(i);
            if (object != null) {
                NetworkEntry.WifiAccessPoint accessPoint = new NetworkEntry.WifiAccessPoint();
                // Missing fields take defaults: "" for strings, 0 for ints and false for booleans.
                // For example {"mac":"x"} gives ssid "", strength 0 and not connected.
                accessPoint.mac = object.optString("mac");
                accessPoint.ssid = object.optString("ssid");
                accessPoint.signalStrength = object.optInt("signal_strength");
                accessPoint.isConnected = object.optBoolean("is_connected");
                result.add(accessPoint);
            }
        }
        // The result can be shorter than the input; for example [{}, 5] gives one access point
        // with every field defaulted.
        return result.toArray(new NetworkEntry.WifiAccessPoint[result.size()]);
    }

    // The cells as DeviceInfoHolder writes them; entries that are not objects are skipped.
    @NonNull
    public static NetworkEntry.Cell[] parseCells(@NonNull JSONArray cells) {
        List<NetworkEntry.Cell> result = new ArrayList<NetworkEntry.Cell>();
        for (int i = 0; i < cells.length(); i++) {
            // As with access points, non-object entries are skipped rather than failing the array.
            JSONObject object = cells.optJSONObject(i);
            if (object != null) {
                NetworkEntry.Cell cell = new NetworkEntry.Cell();
                // Missing numbers become 0, and optInt also reads numeric strings, so "12" becomes
                // 12.
                cell.cellId = object.optInt("cell_id");
                cell.lac = object.optInt("lac");
                cell.mcc = object.optInt("mcc");
                cell.mnc = object.optInt("mnc");
                cell.signalStrength = object.optInt("signal_strength");
                result.add(cell);
            }
        }
        // Sized from the kept entries, so skipped ones leave no gaps.
        return result.toArray(new NetworkEntry.Cell[result.size()]);
    }
}
