/*
 * Hand-written protobuf messages: each keeps its fields as public members set to defaults by
 * reset, which the constructor calls, and implements computeSerializedSize, writeTo and readFrom,
 * the last reached through mergeFrom. ProtoMessage.toByteArray allocates exactly
 * computeSerializedSize bytes and then calls writeTo, so each pair must include the same fields
 * under the same conditions, or the write runs out of room or leaves bytes unfilled. readFrom
 * loops over tags until tag 0 at the end of input or an end-group tag, skips unknown fields and
 * merges into what the message already holds rather than clearing it first.
 */
package com.yandex.metrica.impl.attributes;

import java.io.IOException;
import java.util.Arrays;

/**
 * Wire messages of the two requests: Report, the sessions and events ReportTask sends, and
 * Builder, the location and network records LocationRequest sends. Empty strings and bytes, zero
 * numbers and null messages, arrays and array elements are left off the wire.
 */
public interface RequestProto {

    /**
     * Report uses fields 3, 4, 7, 8, 9 and 10; a tag for any other field, 1 and 2 among them, is
     * skipped as unknown on read and never written.
     */
    final class Report extends ProtoMessage {

        /**
         * Two strings: uuid as field 1 and deviceId as field 2, each length-delimited.
         */
        public static final class RequestParameters extends ProtoMessage {
            public String uuid;

            public String deviceId;

            /**
             * reset runs before anything else, so every field holds its non-null default before
             * the first read or write; the other messages' constructors do the same.
             */
            public RequestParameters() {
                reset();
            }

            /**
             * The strings start as "" and must stay non-null: writeTo and computeSerializedSize
             * call equals on them.
             */
            public RequestParameters reset() {
                uuid = "";
                deviceId = "";
                // -1 marks the size as unknown, so getCachedSize computes it afresh after a reset.
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputStream output) throws IOException {
                // An empty string is left off; reset makes it "" again on the reading side, so the
                // reader gets the same value back.
                if (!uuid.equals("")) {
                    output.writeString(1, uuid);
                }
                if (!deviceId.equals("")) {
                    output.writeString(2, deviceId);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                // Same conditions as writeTo. Example: uuid "ab" costs computeStringSize(1, "ab")
                // = 1 tag byte + 1 length byte + 2 data bytes = 4 bytes, and an empty deviceId
                // adds nothing.
                int size = super.computeSerializedSize();
                if (!uuid.equals("")) {
                    size += CodedOutputStream.computeStringSize(1, uuid);
                }
                if (!deviceId.equals("")) {
                    size += CodedOutputStream.computeStringSize(2, deviceId);
                }
                return size;
            }

            @Override
            public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
                // Returns the base type to satisfy ProtoMessage; readFrom does the work and
                // returns the concrete type.
                return readFrom(input);
            }

            public RequestParameters readFrom(CodedInputStream input) throws IOException {
                while (true) {
                    int n;
                    // Tag 10 is field 1 and tag 18 field 2, both length-delimited (field * 8 + 2);
                    // if a field appears twice, the later string replaces the earlier.
                    switch (n = input.readTag()) {
                        case 0:
                            return this;
                        case 10:
                            uuid = input.readString();
                            break;
                        case 18:
                            deviceId = input.readString();
                            break;
                        default:
                            // Unknown fields are skipped; a false answer means an end-group tag,
                            // and the message returns with whatever it has read so far.
                            if (!ProtoUtil.parseUnknownField(input, n)) {
                                return this;
                            }
                    }
                }
            }
        }

        /**
         * What a stored session row holds.
         */
        public static final class SessionInfo extends ProtoMessage {
            /**
             * Field 1 as a varint, tag 8; 0 is never written and reads back as 0 from reset.
             */
            public long startTime;

            public SessionInfo() {
                reset();
            }

            public SessionInfo reset() {
                startTime = 0L;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputStream output) throws IOException {
                if (startTime != 0L) {
                    // A negative startTime is non-zero, so it is written, sign-extended to a
                    // 10-byte varint; computeInt64Size counts it the same way.
                    output.writeInt64(1, startTime);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                // A startTime of 0 leaves this message at size 0, yet SessionDescription still
                // writes a non-null SessionInfo as an empty field 2 entry of 2 bytes: the tag and
                // a zero length.
                if (startTime != 0L) {
                    size += CodedOutputStream.computeInt64Size(1, startTime);
                }
                return size;
            }

            @Override
            public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
                return readFrom(input);
            }

            public SessionInfo readFrom(CodedInputStream input) throws IOException {
                while (true) {
                    int n;
                    switch (n = input.readTag()) {
                        case 0:
                            return this;
                        case 8:
                            startTime = input.readInt64();
                            break;
                        default:
                            if (!ProtoUtil.parseUnknownField(input, n)) {
                                return this;
                            }
                    }
                }
            }
        }

        public static final class Session extends ProtoMessage {

            /**
             * Field 1 locale (tag 10), field 2 a nested SessionInfo (tag 18), field 3 sessionType
             * as a varint (tag 24).
             */
            public static final class SessionDescription extends ProtoMessage {
                public String locale;

                public SessionInfo sessionInfo;

                public int sessionType;

                public SessionDescription() {
                    reset();
                }

                public SessionDescription reset() {
                    locale = "";
                    // No SessionInfo until one is set or read, so a fresh description writes no
                    // field 2.
                    sessionInfo = null;
                    sessionType = 0;
                    cachedSize = -1;
                    return this;
                }

                @Override
                public void writeTo(CodedOutputStream output) throws IOException {
                    if (!locale.equals("")) {
                        output.writeString(1, locale);
                    }
                    // Presence goes by the reference, not the content: a non-null SessionInfo is
                    // written even when empty, while null leaves field 2 out.
                    if (sessionInfo != null) {
                        output.writeMessage(2, sessionInfo);
                    }
                    if (sessionType != 0) {
                        output.writeInt32(3, sessionType);
                    }
                    super.writeTo(output);
                }

                @Override
                protected int computeSerializedSize() {
                    int size = super.computeSerializedSize();
                    if (!locale.equals("")) {
                        size += CodedOutputStream.computeStringSize(1, locale);
                    }
                    if (sessionInfo != null) {
                        // Counts the tag, the length prefix and the nested message's own size,
                        // which computeMessageSize gets from the nested computeSerializedSize.
                        size += CodedOutputStream.computeMessageSize(2, sessionInfo);
                    }
                    if (sessionType != 0) {
                        size += CodedOutputStream.computeInt32Size(3, sessionType);
                    }
                    return size;
                }

                @Override
                public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
                    return readFrom(input);
                }

                public SessionDescription readFrom(CodedInputStream input) throws IOException {
                    while (true) {
                        int n;
                        switch (n = input.readTag()) {
                            case 0:
                                return this;
                            case 10:
                                locale = input.readString();
                                break;
                            case 18:
                                // A second field 2 merges into the SessionInfo already held
                                // instead of replacing it, so fields the later entry lacks keep
                                // their earlier values.
                                if (sessionInfo == null) {
                                    sessionInfo = new SessionInfo();
                                }
                                // readMessage reads the length prefix and limits the nested
                                // readFrom to that many bytes, so tag 0 inside it marks the end of
                                // the nested message, not of the whole input.
                                input.readMessage(sessionInfo);
                                break;
                            case 24:
                                sessionType = input.readInt32();
                                break;
                            default:
                                if (!ProtoUtil.parseUnknownField(input, n)) {
                                    return this;
                                }
                        }
                    }
                }
            }

            /**
             * One stored event row: every value ReportTask's event builder sets.
             */
            public static final class Event extends ProtoMessage {
                /**
                 * One shared zero-length array per class, made on first use. The volatile field
                 * and the second check inside the shared lock mean threads racing on the first
                 * call all return the same instance; sharing it is harmless because an empty array
                 * has no element to change.
                 */
                private static volatile Event[] EMPTY_ARRAY;

                public static Event[] emptyArray() {
                    if (EMPTY_ARRAY == null) {
                        synchronized (ProtoInternal.LAZY_INIT_LOCK) {
                            if (EMPTY_ARRAY == null) {
                                EMPTY_ARRAY = new Event[0];
                            }
                        }
                    }
                    return EMPTY_ARRAY;
                }

                /**
                 * Fields are numbered 1 to 18 in the order declared: the ints and the long are
                 * varints, the strings and value are length-delimited.
                 */
                public int type;

                public int customType;

                public String name;

                public byte[] value;

                public long time;

                public int number;

                public int bytesTruncated;

                public String cellInfo;

                public String locationInfo;

                public String wifiNetworkInfo;

                public String errorEnvironment;

                public String userInfo;

                public int connectionType;

                public String cellularConnectionType;

                public String wifiAccessPoint;

                public String profileId;

                public int encryptingMode;

                public int firstOccurrenceStatus;

                public Event() {
                    reset();
                }

                public Event reset() {
                    type = 0;
                    customType = 0;
                    name = "";
                    // value starts as the shared empty array and, like the strings, must stay
                    // non-null for writeTo and computeSerializedSize.
                    value = ProtoUtil.EMPTY_BYTES;
                    time = 0L;
                    number = 0;
                    bytesTruncated = 0;
                    cellInfo = "";
                    locationInfo = "";
                    wifiNetworkInfo = "";
                    errorEnvironment = "";
                    userInfo = "";
                    connectionType = 0;
                    cellularConnectionType = "";
                    wifiAccessPoint = "";
                    profileId = "";
                    encryptingMode = 0;
                    firstOccurrenceStatus = 0;
                    cachedSize = -1;
                    return this;
                }

                @Override
                public void writeTo(CodedOutputStream output) throws IOException {
                    // Each field is checked on its own against its default, so a field set back to
                    // 0 or "" drops out of the output, and the reader gets that default from
                    // reset.
                    if (type != 0) {
                        output.writeInt32(1, type);
                    }
                    if (customType != 0) {
                        output.writeInt32(2, customType);
                    }
                    if (!name.equals("")) {
                        output.writeString(3, name);
                    }
                    // Arrays.equals compares contents, so any zero-length array is left off, not
                    // only the shared EMPTY_BYTES instance.
                    if (!Arrays.equals(value, ProtoUtil.EMPTY_BYTES)) {
                        output.writeBytes(4, value);
                    }
                    if (time != 0L) {
                        output.writeInt64(5, time);
                    }
                    if (number != 0) {
                        output.writeInt32(6, number);
                    }
                    if (bytesTruncated != 0) {
                        output.writeInt32(7, bytesTruncated);
                    }
                    if (!cellInfo.equals("")) {
                        output.writeString(8, cellInfo);
                    }
                    if (!locationInfo.equals("")) {
                        output.writeString(9, locationInfo);
                    }
                    if (!wifiNetworkInfo.equals("")) {
                        output.writeString(10, wifiNetworkInfo);
                    }
                    if (!errorEnvironment.equals("")) {
                        output.writeString(11, errorEnvironment);
                    }
                    if (!userInfo.equals("")) {
                        output.writeString(12, userInfo);
                    }
                    if (connectionType != 0) {
                        output.writeInt32(13, connectionType);
                    }
                    if (!cellularConnectionType.equals("")) {
                        output.writeString(14, cellularConnectionType);
                    }
                    if (!wifiAccessPoint.equals("")) {
                        output.writeString(15, wifiAccessPoint);
                    }
                    if (!profileId.equals("")) {
                        output.writeString(16, profileId);
                    }
                    // Fields 17 and 18 have tags 136 and 144, which are 128 or more, so each tag
                    // takes two varint bytes where fields 1 to 15 take one; field 16's tag 130
                    // does too.
                    if (encryptingMode != 0) {
                        output.writeInt32(17, encryptingMode);
                    }
                    if (firstOccurrenceStatus != 0) {
                        output.writeInt32(18, firstOccurrenceStatus);
                    }
                    super.writeTo(output);
                }

                @Override
                protected int computeSerializedSize() {
                    int size = super.computeSerializedSize();
                    // Mirrors writeTo case by case. Example: an event with only type 1 and name
                    // "x" costs 2 bytes for field 1 (tag, value) plus 3 for field 3 (tag, length,
                    // one character), 5 bytes in all.
                    if (type != 0) {
                        size += CodedOutputStream.computeInt32Size(1, type);
                    }
                    if (customType != 0) {
                        size += CodedOutputStream.computeInt32Size(2, customType);
                    }
                    if (!name.equals("")) {
                        size += CodedOutputStream.computeStringSize(3, name);
                    }
                    if (!Arrays.equals(value, ProtoUtil.EMPTY_BYTES)) {
                        size += CodedOutputStream.computeBytesSize(4, value);
                    }
                    if (time != 0L) {
                        size += CodedOutputStream.computeInt64Size(5, time);
                    }
                    if (number != 0) {
                        size += CodedOutputStream.computeInt32Size(6, number);
                    }
                    if (bytesTruncated != 0) {
                        size += CodedOutputStream.computeInt32Size(7, bytesTruncated);
                    }
                    if (!cellInfo.equals("")) {
                        size += CodedOutputStream.computeStringSize(8, cellInfo);
                    }
                    if (!locationInfo.equals("")) {
                        size += CodedOutputStream.computeStringSize(9, locationInfo);
                    }
                    if (!wifiNetworkInfo.equals("")) {
                        size += CodedOutputStream.computeStringSize(10, wifiNetworkInfo);
                    }
                    if (!errorEnvironment.equals("")) {
                        size += CodedOutputStream.computeStringSize(11, errorEnvironment);
                    }
                    if (!userInfo.equals("")) {
                        size += CodedOutputStream.computeStringSize(12, userInfo);
                    }
                    if (connectionType != 0) {
                        size += CodedOutputStream.computeInt32Size(13, connectionType);
                    }
                    if (!cellularConnectionType.equals("")) {
                        size += CodedOutputStream.computeStringSize(14, cellularConnectionType);
                    }
                    if (!wifiAccessPoint.equals("")) {
                        size += CodedOutputStream.computeStringSize(15, wifiAccessPoint);
                    }
                    if (!profileId.equals("")) {
                        size += CodedOutputStream.computeStringSize(16, profileId);
                    }
                    if (encryptingMode != 0) {
                        size += CodedOutputStream.computeInt32Size(17, encryptingMode);
                    }
                    if (firstOccurrenceStatus != 0) {
                        size += CodedOutputStream.computeInt32Size(18, firstOccurrenceStatus);
                    }
                    return size;
                }

                @Override
                public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
                    return readFrom(input);
                }

                public Event readFrom(CodedInputStream input) throws IOException {
                    while (true) {
                        int n;
                        // Varints are field * 8 and length-delimited fields field * 8 + 2.
                        switch (n = input.readTag()) {
                            case 0:
                                return this;
                            case 8:
                                type = input.readInt32();
                                break;
                            case 16:
                                customType = input.readInt32();
                                break;
                            case 26:
                                name = input.readString();
                                break;
                            case 34:
                                // readBytes gives the field's whole contents; a repeated field 4
                                // replaces the earlier array rather than appending to it.
                                value = input.readBytes();
                                break;
                            case 40:
                                time = input.readInt64();
                                break;
                            case 48:
                                number = input.readInt32();
                                break;
                            case 56:
                                bytesTruncated = input.readInt32();
                                break;
                            case 66:
                                cellInfo = input.readString();
                                break;
                            case 74:
                                locationInfo = input.readString();
                                break;
                            case 82:
                                wifiNetworkInfo = input.readString();
                                break;
                            case 90:
                                errorEnvironment = input.readString();
                                break;
                            case 98:
                                userInfo = input.readString();
                                break;
                            case 104:
                                connectionType = input.readInt32();
                                break;
                            case 114:
                                cellularConnectionType = input.readString();
                                break;
                            case 122:
                                wifiAccessPoint = input.readString();
                                break;
                            // Tag 130 is field 16, length-delimited; tags from 128 up arrive as
                            // two-byte varints, but readTag returns them as plain ints, so they
                            // match here like the rest.
                            case 130:
                                profileId = input.readString();
                                break;
                            case 136:
                                encryptingMode = input.readInt32();
                                break;
                            case 144:
                                firstOccurrenceStatus = input.readInt32();
                                break;
                            default:
                                if (!ProtoUtil.parseUnknownField(input, n)) {
                                    return this;
                                }
                        }
                    }
                }
            }

            /**
             * The same lazily made shared empty array as Event's, used as the Report's default
             * sessions.
             */
            private static volatile Session[] EMPTY_ARRAY;

            public static Session[] emptyArray() {
                if (EMPTY_ARRAY == null) {
                    synchronized (ProtoInternal.LAZY_INIT_LOCK) {
                        if (EMPTY_ARRAY == null) {
                            EMPTY_ARRAY = new Session[0];
                        }
                    }
                }
                return EMPTY_ARRAY;
            }

            /**
             * Always written: ReportTask sizes it as a field 1 int64.
             */
            public long id;

            /**
             * Field 2; null means no description on the wire, and reading field 2 creates one.
             */
            public SessionDescription description;

            public Event[] events;

            public Session() {
                reset();
            }

            public Session reset() {
                id = 0L;
                description = null;
                // events starts as Event's shared empty array, so a fresh Session writes no field
                // 3 entry.
                events = Event.emptyArray();
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputStream output) throws IOException {
                // id goes out even when 0: field 1 with value 0 still costs 2 bytes, tag 8 and a
                // one-byte zero, and computeSerializedSize counts it the same way.
                output.writeInt64(1, id);
                if (description != null) {
                    output.writeMessage(2, description);
                }
                // A null array and null elements are both skipped; each non-null event becomes its
                // own field 3 entry, in array order.
                if (events != null) {
                    for (Event element : events) {
                        if (element != null) {
                            output.writeMessage(3, element);
                        }
                    }
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                size += CodedOutputStream.computeInt64Size(1, id);
                if (description != null) {
                    size += CodedOutputStream.computeMessageSize(2, description);
                }
                if (events != null) {
                    for (Event element : events) {
                        if (element != null) {
                            size += CodedOutputStream.computeMessageSize(3, element);
                        }
                    }
                }
                return size;
            }

            @Override
            public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
                return readFrom(input);
            }

            public Session readFrom(CodedInputStream input) throws IOException {
                while (true) {
                    int n;
                    switch (n = input.readTag()) {
                        case 0:
                            return this;
                        case 8:
                            id = input.readInt64();
                            break;
                        case 18:
                            if (description == null) {
                                description = new SessionDescription();
                            }
                            input.readMessage(description);
                            break;
                        case 26:
                            // getRepeatedFieldArrayLength counts the run of consecutive field 3
                            // entries starting with this one and rewinds to just after the first
                            // tag. Example: 2 events held and a run of 3 give a 5-element array;
                            // the old 2 are copied to slots 0 and 1, and the new ones fill 2, 3
                            // and 4.
                            int arraySize = ProtoUtil.getRepeatedFieldArrayLength(input, 26);
                            int i = events == null ? 0 : events.length;
                            Event[] newArray = new Event[i + arraySize];
                            if (i != 0) {
                                System.arraycopy(events, 0, newArray, 0, i);
                            }
                            // Each entry but the last is followed by readTag, which moves past the
                            // next entry's tag in the run; the last is read without it, so the
                            // outer loop's readTag sees whatever field follows the run.
                            for (; i < newArray.length - 1; i++) {
                                newArray[i] = new Event();
                                input.readMessage(newArray[i]);
                                input.readTag();
                            }
                            newArray[i] = new Event();
                            input.readMessage(newArray[i]);
                            // The field is assigned only after the whole run is read, so a read
                            // that throws partway leaves the events held before untouched.
                            events = newArray;
                            break;
                        default:
                            if (!ProtoUtil.parseUnknownField(input, n)) {
                                return this;
                            }
                    }
                }
            }
        }

        /**
         * A name and a value, fields 1 and 2 (tags 10 and 18); a report carries any number of them
         * as field 7 entries.
         */
        public static final class EnvironmentVariable extends ProtoMessage {
            private static volatile EnvironmentVariable[] EMPTY_ARRAY;

            public static EnvironmentVariable[] emptyArray() {
                if (EMPTY_ARRAY == null) {
                    synchronized (ProtoInternal.LAZY_INIT_LOCK) {
                        if (EMPTY_ARRAY == null) {
                            EMPTY_ARRAY = new EnvironmentVariable[0];
                        }
                    }
                }
                return EMPTY_ARRAY;
            }

            public String name;

            public String value;

            public EnvironmentVariable() {
                reset();
            }

            public EnvironmentVariable reset() {
                name = "";
                value = "";
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputStream output) throws IOException {
                // Either string is left off when empty, so an all-empty variable is still sent as
                // a zero-length field 7 entry.
                if (!name.equals("")) {
                    output.writeString(1, name);
                }
                if (!value.equals("")) {
                    output.writeString(2, value);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (!name.equals("")) {
                    size += CodedOutputStream.computeStringSize(1, name);
                }
                if (!value.equals("")) {
                    size += CodedOutputStream.computeStringSize(2, value);
                }
                return size;
            }

            @Override
            public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
                return readFrom(input);
            }

            public EnvironmentVariable readFrom(CodedInputStream input) throws IOException {
                while (true) {
                    int n;
                    switch (n = input.readTag()) {
                        case 0:
                            return this;
                        case 10:
                            name = input.readString();
                            break;
                        case 18:
                            value = input.readString();
                            break;
                        default:
                            if (!ProtoUtil.parseUnknownField(input, n)) {
                                return this;
                            }
                    }
                }
            }
        }

        /**
         * An item the report carries beside its sessions. Nothing fills one yet, so it has no
         * fields.
         */
        public static final class ReportItem extends ProtoMessage {
            /**
             * Shared empty array, the default for Report.items after reset.
             */
            private static volatile ReportItem[] EMPTY_ARRAY;

            public static ReportItem[] emptyArray() {
                if (EMPTY_ARRAY == null) {
                    synchronized (ProtoInternal.LAZY_INIT_LOCK) {
                        if (EMPTY_ARRAY == null) {
                            EMPTY_ARRAY = new ReportItem[0];
                        }
                    }
                }
                return EMPTY_ARRAY;
            }

            public ReportItem() {
                reset();
            }

            /**
             * No fields to clear, only the cached size.
             */
            public ReportItem reset() {
                cachedSize = -1;
                return this;
            }

            /**
             * writeTo and computeSerializedSize are not overridden, so the base versions write
             * nothing and report 0; each item in Report.items still costs a tag byte and a zero
             * length byte.
             */
            @Override
            public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
                return readFrom(input);
            }

            public ReportItem readFrom(CodedInputStream input) throws IOException {
                while (true) {
                    int n;
                    // Every tag other than 0 goes to parseUnknownField, so anything inside a field
                    // 8 entry is skipped, not kept.
                    switch (n = input.readTag()) {
                        case 0:
                            return this;
                        default:
                            if (!ProtoUtil.parseUnknownField(input, n)) {
                                return this;
                            }
                    }
                }
            }
        }

        /**
         * A big payload: its key and its bytes.
         */
        public static final class Payload extends ProtoMessage {
            /**
             * Shared empty array, the default for Report.bigPayloads after reset.
             */
            private static volatile Payload[] EMPTY_ARRAY;

            public static Payload[] emptyArray() {
                if (EMPTY_ARRAY == null) {
                    synchronized (ProtoInternal.LAZY_INIT_LOCK) {
                        if (EMPTY_ARRAY == null) {
                            EMPTY_ARRAY = new Payload[0];
                        }
                    }
                }
                return EMPTY_ARRAY;
            }

            /**
             * key is field 1 and value field 2, as bytes; both start empty and must stay non-null
             * for the writes below.
             */
            public String key;

            public byte[] value;

            public Payload() {
                reset();
            }

            public Payload reset() {
                key = "";
                value = ProtoUtil.EMPTY_BYTES;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputStream output) throws IOException {
                if (!key.equals("")) {
                    output.writeString(1, key);
                }
                // A zero-length value is left off by its contents, whatever array instance holds
                // it.
                if (!Arrays.equals(value, ProtoUtil.EMPTY_BYTES)) {
                    output.writeBytes(2, value);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (!key.equals("")) {
                    size += CodedOutputStream.computeStringSize(1, key);
                }
                if (!Arrays.equals(value, ProtoUtil.EMPTY_BYTES)) {
                    size += CodedOutputStream.computeBytesSize(2, value);
                }
                return size;
            }

            @Override
            public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
                return readFrom(input);
            }

            public Payload readFrom(CodedInputStream input) throws IOException {
                while (true) {
                    int n;
                    switch (n = input.readTag()) {
                        case 0:
                            return this;
                        case 10:
                            key = input.readString();
                            break;
                        case 18:
                            value = input.readBytes();
                            break;
                        default:
                            if (!ProtoUtil.parseUnknownField(input, n)) {
                                return this;
                            }
                    }
                }
            }
        }

        /**
         * Field 3: each Session becomes its own length-delimited entry.
         */
        public Session[] sessions;

        /**
         * Field 4, a single nested message; null leaves it out.
         */
        public RequestParameters requestParameters;

        public EnvironmentVariable[] environment;

        /**
         * Field 8: one entry per item, each empty on the wire.
         */
        public ReportItem[] items;

        /**
         * Field 9: each string is its own entry, written directly rather than as a nested message.
         */
        public String[] smallPayloads;

        /**
         * Field 10: one nested Payload per entry.
         */
        public Payload[] bigPayloads;

        public Report() {
            reset();
        }

        /**
         * Repeated fields go back to the shared empty arrays and the one nested message to null,
         * so a fresh Report serializes to 0 bytes.
         */
        public Report reset() {
            sessions = Session.emptyArray();
            requestParameters = null;
            environment = EnvironmentVariable.emptyArray();
            items = ReportItem.emptyArray();
            smallPayloads = ProtoUtil.EMPTY_STRING_ARRAY;
            bigPayloads = Payload.emptyArray();
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Fields are written in increasing field number, 3, 4, 7, 8, 9, 10; null arrays and
            // null elements are skipped throughout.
            if (sessions != null) {
                for (Session element : sessions) {
                    if (element != null) {
                        output.writeMessage(3, element);
                    }
                }
            }
            // A non-null requestParameters is written even when both its strings are empty, as 2
            // bytes: tag 34 and a zero length.
            if (requestParameters != null) {
                output.writeMessage(4, requestParameters);
            }
            if (environment != null) {
                for (EnvironmentVariable element : environment) {
                    if (element != null) {
                        output.writeMessage(7, element);
                    }
                }
            }
            if (items != null) {
                for (ReportItem element : items) {
                    if (element != null) {
                        output.writeMessage(8, element);
                    }
                }
            }
            // Unlike a single string field, an empty string here is written; only null elements
            // are dropped. Example: ["", "a"] costs 2 + 3 = 5 bytes, tag and zero length for the
            // first, tag, length and one character for the second.
            if (smallPayloads != null) {
                for (String element : smallPayloads) {
                    if (element != null) {
                        output.writeString(9, element);
                    }
                }
            }
            if (bigPayloads != null) {
                for (Payload element : bigPayloads) {
                    if (element != null) {
                        output.writeMessage(10, element);
                    }
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Must skip the same nulls as writeTo, element by element, so the array toByteArray
            // sizes with it is filled exactly.
            int size = super.computeSerializedSize();
            if (sessions != null) {
                for (Session element : sessions) {
                    if (element != null) {
                        size += CodedOutputStream.computeMessageSize(3, element);
                    }
                }
            }
            if (requestParameters != null) {
                size += CodedOutputStream.computeMessageSize(4, requestParameters);
            }
            if (environment != null) {
                for (EnvironmentVariable element : environment) {
                    if (element != null) {
                        size += CodedOutputStream.computeMessageSize(7, element);
                    }
                }
            }
            if (items != null) {
                for (ReportItem element : items) {
                    if (element != null) {
                        size += CodedOutputStream.computeMessageSize(8, element);
                    }
                }
            }
            if (smallPayloads != null) {
                for (String element : smallPayloads) {
                    if (element != null) {
                        size += CodedOutputStream.computeStringSize(9, element);
                    }
                }
            }
            if (bigPayloads != null) {
                for (Payload element : bigPayloads) {
                    if (element != null) {
                        size += CodedOutputStream.computeMessageSize(10, element);
                    }
                }
            }
            return size;
        }

        @Override
        public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
            return readFrom(input);
        }

        /**
         * Repeated fields append the run of entries read to those already held, as in
         * AttributesProto.
         */
        public Report readFrom(CodedInputStream input) throws IOException {
            while (true) {
                int n;
                int arraySize;
                int i;
                switch (n = input.readTag()) {
                    case 0:
                        return this;
                    case 26:
                        // Tag 26 is field 3. Sessions use the same run-and-append scheme as
                        // Session.events: count the run, copy what is held, read every entry but
                        // the last with a trailing readTag, then assign.
                        arraySize = ProtoUtil.getRepeatedFieldArrayLength(input, 26);
                        i = sessions == null ? 0 : sessions.length;
                        Session[] newSessions = new Session[i + arraySize];
                        if (i != 0) {
                            System.arraycopy(sessions, 0, newSessions, 0, i);
                        }
                        for (; i < newSessions.length - 1; i++) {
                            newSessions[i] = new Session();
                            input.readMessage(newSessions[i]);
                            input.readTag();
                        }
                        newSessions[i] = new Session();
                        input.readMessage(newSessions[i]);
                        sessions = newSessions;
                        break;
                    case 34:
                        // A repeated field 4 merges into the RequestParameters already held
                        // instead of replacing it.
                        if (requestParameters == null) {
                            requestParameters = new RequestParameters();
                        }
                        input.readMessage(requestParameters);
                        break;
                    case 58:
                        // Tag 58 is field 7; environment variables are appended with the same run
                        // scheme.
                        arraySize = ProtoUtil.getRepeatedFieldArrayLength(input, 58);
                        i = environment == null ? 0 : environment.length;
                        EnvironmentVariable[] newEnvironment = new EnvironmentVariable[i + arraySize];
                        if (i != 0) {
                            System.arraycopy(environment, 0, newEnvironment, 0, i);
                        }
                        for (; i < newEnvironment.length - 1; i++) {
                            newEnvironment[i] = new EnvironmentVariable();
                            input.readMessage(newEnvironment[i]);
                            input.readTag();
                        }
                        newEnvironment[i] = new EnvironmentVariable();
                        input.readMessage(newEnvironment[i]);
                        environment = newEnvironment;
                        break;
                    case 66:
                        // Tag 66 is field 8; items are appended the same way, and each item's own
                        // contents are skipped by ReportItem.readFrom.
                        arraySize = ProtoUtil.getRepeatedFieldArrayLength(input, 66);
                        i = items == null ? 0 : items.length;
                        ReportItem[] newItems = new ReportItem[i + arraySize];
                        if (i != 0) {
                            System.arraycopy(items, 0, newItems, 0, i);
                        }
                        for (; i < newItems.length - 1; i++) {
                            newItems[i] = new ReportItem();
                            input.readMessage(newItems[i]);
                            input.readTag();
                        }
                        newItems[i] = new ReportItem();
                        input.readMessage(newItems[i]);
                        items = newItems;
                        break;
                    case 74:
                        // Tag 74 is field 9. Strings are read straight from the stream, with no
                        // nested message, but the run count and the trailing readTag work as for
                        // the message fields.
                        arraySize = ProtoUtil.getRepeatedFieldArrayLength(input, 74);
                        i = smallPayloads == null ? 0 : smallPayloads.length;
                        String[] newSmallPayloads = new String[i + arraySize];
                        if (i != 0) {
                            System.arraycopy(smallPayloads, 0, newSmallPayloads, 0, i);
                        }
                        for (; i < newSmallPayloads.length - 1; i++) {
                            newSmallPayloads[i] = input.readString();
                            input.readTag();
                        }
                        newSmallPayloads[i] = input.readString();
                        smallPayloads = newSmallPayloads;
                        break;
                    case 82:
                        // Tag 82 is field 10, length-delimited; big payloads are appended with the
                        // same run scheme.
                        arraySize = ProtoUtil.getRepeatedFieldArrayLength(input, 82);
                        i = bigPayloads == null ? 0 : bigPayloads.length;
                        Payload[] newBigPayloads = new Payload[i + arraySize];
                        if (i != 0) {
                            System.arraycopy(bigPayloads, 0, newBigPayloads, 0, i);
                        }
                        for (; i < newBigPayloads.length - 1; i++) {
                            newBigPayloads[i] = new Payload();
                            input.readMessage(newBigPayloads[i]);
                            input.readTag();
                        }
                        newBigPayloads[i] = new Payload();
                        input.readMessage(newBigPayloads[i]);
                        bigPayloads = newBigPayloads;
                        break;
                    default:
                        // Same end rule as the nested messages: an end-group tag ends this
                        // Report's read with what has been merged so far.
                        if (!ProtoUtil.parseUnknownField(input, n)) {
                            return this;
                        }
                }
            }
        }
    }

    /**
     * The location message: location fixes and network records.
     */
    final class Builder extends ProtoMessage {

        /**
         * One location fix. Every field is written, zero or not.
         */
        public static final class LocationEntry extends ProtoMessage {
            /**
             * Shared empty array, the default for Builder.locations after reset.
             */
            private static volatile LocationEntry[] EMPTY_ARRAY;

            public static LocationEntry[] emptyArray() {
                if (EMPTY_ARRAY == null) {
                    synchronized (ProtoInternal.LAZY_INIT_LOCK) {
                        if (EMPTY_ARRAY == null) {
                            EMPTY_ARRAY = new LocationEntry[0];
                        }
                    }
                }
                return EMPTY_ARRAY;
            }

            /**
             * Fields 1 to 11 in declared order: the longs and ints are varints, latitude and
             * longitude fixed 64-bit doubles.
             */
            public long incrementalId;

            public long time;

            /**
             * 0 foreground, 1 background.
             */
            public int collectionMode;

            public long receiveTimestamp;

            public double latitude;

            public double longitude;

            public int accuracy;

            public int bearing;

            public int speed;

            public int altitude;

            /**
             * 0 other, 1 gps, 2 network.
             */
            public int provider;

            public LocationEntry() {
                reset();
            }

            public LocationEntry reset() {
                incrementalId = 0L;
                time = 0L;
                collectionMode = 0;
                receiveTimestamp = 0L;
                latitude = 0.0D;
                longitude = 0.0D;
                accuracy = 0;
                bearing = 0;
                speed = 0;
                altitude = 0;
                provider = 0;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputStream output) throws IOException {
                // No field is checked first, so an all-zero entry costs 36 bytes: 2 for each of
                // the nine varint fields (tag and a one-byte zero) and 9 for each of the two
                // doubles (tag and 8 bytes). A negative int such as altitude -5 is sign-extended
                // to a 10-byte varint, so that field alone costs 11.
                output.writeInt64(1, incrementalId);
                output.writeInt64(2, time);
                output.writeInt32(3, collectionMode);
                output.writeInt64(4, receiveTimestamp);
                output.writeDouble(5, latitude);
                output.writeDouble(6, longitude);
                output.writeInt32(7, accuracy);
                output.writeInt32(8, bearing);
                output.writeInt32(9, speed);
                output.writeInt32(10, altitude);
                output.writeInt32(11, provider);
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                // The double sizes take only the field number, since a fixed64 value is 8 bytes
                // whatever it holds.
                return super.computeSerializedSize()
                        + CodedOutputStream.computeInt64Size(1, incrementalId)
                        + CodedOutputStream.computeInt64Size(2, time)
                        + CodedOutputStream.computeInt32Size(3, collectionMode)
                        + CodedOutputStream.computeInt64Size(4, receiveTimestamp)
                        + CodedOutputStream.computeDoubleSize(5)
                        + CodedOutputStream.computeDoubleSize(6)
                        + CodedOutputStream.computeInt32Size(7, accuracy)
                        + CodedOutputStream.computeInt32Size(8, bearing)
                        + CodedOutputStream.computeInt32Size(9, speed)
                        + CodedOutputStream.computeInt32Size(10, altitude)
                        + CodedOutputStream.computeInt32Size(11, provider);
            }

            @Override
            public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
                return readFrom(input);
            }

            /**
             * Tags 8 to 32 and 56 to 88 are the varint fields; a field seen twice keeps the later
             * value.
             */
            public LocationEntry readFrom(CodedInputStream input) throws IOException {
                while (true) {
                    int n;
                    // 41 and 49 are fields 5 and 6 as fixed64; the rest are varints.
                    switch (n = input.readTag()) {
                        case 0:
                            return this;
                        case 8:
                            incrementalId = input.readInt64();
                            break;
                        case 16:
                            time = input.readInt64();
                            break;
                        case 24:
                            collectionMode = input.readInt32();
                            break;
                        case 32:
                            receiveTimestamp = input.readInt64();
                            break;
                        case 41:
                            latitude = input.readDouble();
                            break;
                        case 49:
                            longitude = input.readDouble();
                            break;
                        case 56:
                            accuracy = input.readInt32();
                            break;
                        case 64:
                            bearing = input.readInt32();
                            break;
                        case 72:
                            speed = input.readInt32();
                            break;
                        case 80:
                            altitude = input.readInt32();
                            break;
                        case 88:
                            provider = input.readInt32();
                            break;
                        default:
                            if (!ProtoUtil.parseUnknownField(input, n)) {
                                return this;
                            }
                    }
                }
            }
        }

        /**
         * One network record: its storage key, its collection time (value) and the wifi access
         * points and cells seen then, each null when the record has none.
         */
        public static final class NetworkEntry extends ProtoMessage {

            /**
             * A wifi access point: mac and ssid strings (fields 1 and 2, tags 10 and 18),
             * signalStrength as an int32 varint (field 3, tag 24) and isConnected as a bool (field
             * 4, tag 32).
             */
            public static final class WifiAccessPoint extends ProtoMessage {
                public String mac;

                public String ssid;

                public int signalStrength;

                public boolean isConnected;

                public WifiAccessPoint() {
                    reset();
                }

                public WifiAccessPoint reset() {
                    mac = "";
                    ssid = "";
                    signalStrength = 0;
                    isConnected = false;
                    cachedSize = -1;
                    return this;
                }

                @Override
                public void writeTo(CodedOutputStream output) throws IOException {
                    if (!mac.equals("")) {
                        output.writeString(1, mac);
                    }
                    if (!ssid.equals("")) {
                        output.writeString(2, ssid);
                    }
                    if (signalStrength != 0) {
                        output.writeInt32(3, signalStrength);
                    }
                    // false is the default and is left off; true costs 2 bytes, tag 32 and a
                    // one-byte 1.
                    if (isConnected) {
                        output.writeBool(4, isConnected);
                    }
                    super.writeTo(output);
                }

                @Override
                protected int computeSerializedSize() {
                    int size = super.computeSerializedSize();
                    if (!mac.equals("")) {
                        size += CodedOutputStream.computeStringSize(1, mac);
                    }
                    if (!ssid.equals("")) {
                        size += CodedOutputStream.computeStringSize(2, ssid);
                    }
                    if (signalStrength != 0) {
                        size += CodedOutputStream.computeInt32Size(3, signalStrength);
                    }
                    if (isConnected) {
                        // Only the field number is passed: a bool's size does not depend on its
                        // value.
                        size += CodedOutputStream.computeBoolSize(4);
                    }
                    return size;
                }

                @Override
                public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
                    return readFrom(input);
                }

                public WifiAccessPoint readFrom(CodedInputStream input) throws IOException {
                    while (true) {
                        int n;
                        switch (n = input.readTag()) {
                            case 0:
                                return this;
                            case 10:
                                mac = input.readString();
                                break;
                            case 18:
                                ssid = input.readString();
                                break;
                            case 24:
                                signalStrength = input.readInt32();
                                break;
                            case 32:
                                // readBool turns any non-zero varint into true.
                                isConnected = input.readBool();
                                break;
                            default:
                                if (!ProtoUtil.parseUnknownField(input, n)) {
                                    return this;
                                }
                        }
                    }
                }
            }

            /**
             * A cell: cellId, lac, mcc, mnc and signalStrength as int32 varints, fields 1 to 5
             * with tags 8 to 40; each is left off when 0.
             */
            public static final class Cell extends ProtoMessage {
                public int cellId;

                public int lac;

                public int mcc;

                public int mnc;

                public int signalStrength;

                public Cell() {
                    reset();
                }

                public Cell reset() {
                    cellId = 0;
                    lac = 0;
                    mcc = 0;
                    mnc = 0;
                    signalStrength = 0;
                    cachedSize = -1;
                    return this;
                }

                @Override
                public void writeTo(CodedOutputStream output) throws IOException {
                    if (cellId != 0) {
                        output.writeInt32(1, cellId);
                    }
                    if (lac != 0) {
                        output.writeInt32(2, lac);
                    }
                    if (mcc != 0) {
                        output.writeInt32(3, mcc);
                    }
                    if (mnc != 0) {
                        output.writeInt32(4, mnc);
                    }
                    // A negative signalStrength is non-zero and so is written, sign-extended to a
                    // 10-byte varint; computeInt32Size counts it the same way.
                    if (signalStrength != 0) {
                        output.writeInt32(5, signalStrength);
                    }
                    super.writeTo(output);
                }

                @Override
                protected int computeSerializedSize() {
                    int size = super.computeSerializedSize();
                    if (cellId != 0) {
                        size += CodedOutputStream.computeInt32Size(1, cellId);
                    }
                    if (lac != 0) {
                        size += CodedOutputStream.computeInt32Size(2, lac);
                    }
                    if (mcc != 0) {
                        size += CodedOutputStream.computeInt32Size(3, mcc);
                    }
                    if (mnc != 0) {
                        size += CodedOutputStream.computeInt32Size(4, mnc);
                    }
                    if (signalStrength != 0) {
                        size += CodedOutputStream.computeInt32Size(5, signalStrength);
                    }
                    return size;
                }

                @Override
                public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
                    return readFrom(input);
                }

                public Cell readFrom(CodedInputStream input) throws IOException {
                    while (true) {
                        int n;
                        switch (n = input.readTag()) {
                            case 0:
                                return this;
                            case 8:
                                cellId = input.readInt32();
                                break;
                            case 16:
                                lac = input.readInt32();
                                break;
                            case 24:
                                mcc = input.readInt32();
                                break;
                            case 32:
                                mnc = input.readInt32();
                                break;
                            case 40:
                                signalStrength = input.readInt32();
                                break;
                            default:
                                if (!ProtoUtil.parseUnknownField(input, n)) {
                                    return this;
                                }
                        }
                    }
                }
            }

            /**
             * Shared empty array, the default for Builder.networks after reset.
             */
            private static volatile NetworkEntry[] EMPTY_ARRAY;

            public static NetworkEntry[] emptyArray() {
                if (EMPTY_ARRAY == null) {
                    synchronized (ProtoInternal.LAZY_INIT_LOCK) {
                        if (EMPTY_ARRAY == null) {
                            EMPTY_ARRAY = new NetworkEntry[0];
                        }
                    }
                }
                return EMPTY_ARRAY;
            }

            /**
             * key (field 1) and value (field 2) are always written, even when 0.
             */
            public long key;

            public long value;

            public WifiAccessPoint[] wifiAccessPoints;

            public Cell[] cells;

            public NetworkEntry() {
                reset();
            }

            /**
             * Unlike the other repeated fields, wifiAccessPoints and cells reset to null, not to a
             * shared empty array; writeTo, computeSerializedSize and readFrom all treat null as
             * holding none.
             */
            public NetworkEntry reset() {
                key = 0L;
                value = 0L;
                wifiAccessPoints = null;
                cells = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputStream output) throws IOException {
                output.writeInt64(1, key);
                output.writeInt64(2, value);
                // A null array and an empty one give the same bytes, no field 3; an entry read
                // with no field 3 keeps null from reset, so an empty array comes back as null.
                if (wifiAccessPoints != null) {
                    for (WifiAccessPoint element : wifiAccessPoints) {
                        if (element != null) {
                            output.writeMessage(3, element);
                        }
                    }
                }
                if (cells != null) {
                    for (Cell element : cells) {
                        if (element != null) {
                            output.writeMessage(4, element);
                        }
                    }
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                size += CodedOutputStream.computeInt64Size(1, key);
                size += CodedOutputStream.computeInt64Size(2, value);
                if (wifiAccessPoints != null) {
                    for (WifiAccessPoint element : wifiAccessPoints) {
                        if (element != null) {
                            size += CodedOutputStream.computeMessageSize(3, element);
                        }
                    }
                }
                if (cells != null) {
                    for (Cell element : cells) {
                        if (element != null) {
                            size += CodedOutputStream.computeMessageSize(4, element);
                        }
                    }
                }
                return size;
            }

            @Override
            public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
                return readFrom(input);
            }

            public NetworkEntry readFrom(CodedInputStream input) throws IOException {
                while (true) {
                    int n;
                    int arraySize;
                    int i;
                    switch (n = input.readTag()) {
                        case 0:
                            return this;
                        case 8:
                            key = input.readInt64();
                            break;
                        case 16:
                            value = input.readInt64();
                            break;
                        case 26:
                            // Tag 26 is field 3. With null held, i starts at 0 and nothing is
                            // copied, so the new array holds just the run read now.
                            arraySize = ProtoUtil.getRepeatedFieldArrayLength(input, 26);
                            i = wifiAccessPoints == null ? 0 : wifiAccessPoints.length;
                            WifiAccessPoint[] newWifiAccessPoints = new WifiAccessPoint[i + arraySize];
                            if (i != 0) {
                                System.arraycopy(wifiAccessPoints, 0, newWifiAccessPoints, 0, i);
                            }
                            for (; i < newWifiAccessPoints.length - 1; i++) {
                                newWifiAccessPoints[i] = new WifiAccessPoint();
                                input.readMessage(newWifiAccessPoints[i]);
                                input.readTag();
                            }
                            newWifiAccessPoints[i] = new WifiAccessPoint();
                            input.readMessage(newWifiAccessPoints[i]);
                            // Assigned only after the whole run is read, as in the other repeated
                            // fields.
                            wifiAccessPoints = newWifiAccessPoints;
                            break;
                        case 34:
                            // Tag 34 is field 4; runs of cells are counted, appended and read the
                            // same way.
                            arraySize = ProtoUtil.getRepeatedFieldArrayLength(input, 34);
                            i = cells == null ? 0 : cells.length;
                            Cell[] newCells = new Cell[i + arraySize];
                            if (i != 0) {
                                System.arraycopy(cells, 0, newCells, 0, i);
                            }
                            for (; i < newCells.length - 1; i++) {
                                newCells[i] = new Cell();
                                input.readMessage(newCells[i]);
                                input.readTag();
                            }
                            newCells[i] = new Cell();
                            input.readMessage(newCells[i]);
                            cells = newCells;
                            break;
                        default:
                            if (!ProtoUtil.parseUnknownField(input, n)) {
                                return this;
                            }
                    }
                }
            }
        }

        /**
         * Field 1: one length-delimited entry per location fix.
         */
        public LocationEntry[] locations;

        /**
         * Field 2: one entry per network record.
         */
        public NetworkEntry[] networks;

        public Builder() {
            reset();
        }

        /**
         * Both arrays go back to their shared empty arrays, so a fresh Builder serializes to 0
         * bytes.
         */
        public Builder reset() {
            locations = LocationEntry.emptyArray();
            networks = NetworkEntry.emptyArray();
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // locations (field 1) go before networks (field 2); null elements in either array are
            // skipped.
            if (locations != null) {
                for (LocationEntry element : locations) {
                    if (element != null) {
                        output.writeMessage(1, element);
                    }
                }
            }
            if (networks != null) {
                for (NetworkEntry element : networks) {
                    if (element != null) {
                        output.writeMessage(2, element);
                    }
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Skips nulls exactly as writeTo does, so the computed size matches the bytes written.
            int size = super.computeSerializedSize();
            if (locations != null) {
                for (LocationEntry element : locations) {
                    if (element != null) {
                        size += CodedOutputStream.computeMessageSize(1, element);
                    }
                }
            }
            if (networks != null) {
                for (NetworkEntry element : networks) {
                    if (element != null) {
                        size += CodedOutputStream.computeMessageSize(2, element);
                    }
                }
            }
            return size;
        }

        @Override
        public ProtoMessage mergeFrom(CodedInputStream input) throws IOException {
            return readFrom(input);
        }

        public Builder readFrom(CodedInputStream input) throws IOException {
            while (true) {
                int n;
                int arraySize;
                int i;
                switch (n = input.readTag()) {
                    case 0:
                        return this;
                    case 10:
                        // Tag 10 is field 1, length-delimited: a run of location entries appended
                        // to any already held.
                        arraySize = ProtoUtil.getRepeatedFieldArrayLength(input, 10);
                        i = locations == null ? 0 : locations.length;
                        LocationEntry[] newLocations = new LocationEntry[i + arraySize];
                        if (i != 0) {
                            System.arraycopy(locations, 0, newLocations, 0, i);
                        }
                        for (; i < newLocations.length - 1; i++) {
                            newLocations[i] = new LocationEntry();
                            input.readMessage(newLocations[i]);
                            input.readTag();
                        }
                        newLocations[i] = new LocationEntry();
                        input.readMessage(newLocations[i]);
                        locations = newLocations;
                        break;
                    case 18:
                        // Tag 18 is field 2: network entries, appended the same way.
                        arraySize = ProtoUtil.getRepeatedFieldArrayLength(input, 18);
                        i = networks == null ? 0 : networks.length;
                        NetworkEntry[] newNetworks = new NetworkEntry[i + arraySize];
                        if (i != 0) {
                            System.arraycopy(networks, 0, newNetworks, 0, i);
                        }
                        for (; i < newNetworks.length - 1; i++) {
                            newNetworks[i] = new NetworkEntry();
                            input.readMessage(newNetworks[i]);
                            input.readTag();
                        }
                        newNetworks[i] = new NetworkEntry();
                        input.readMessage(newNetworks[i]);
                        networks = newNetworks;
                        break;
                    default:
                        // An end-group tag stops the read and returns what has been merged so far.
                        if (!ProtoUtil.parseUnknownField(input, n)) {
                            return this;
                        }
                }
            }
        }
    }
}
