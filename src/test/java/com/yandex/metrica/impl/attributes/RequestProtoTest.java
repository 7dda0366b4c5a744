/*
 * Checks the protobuf encoding of the Report and Builder messages. fieldNumbers(...) encodes a
 * message and lists the field number of each top-level tag, which shows which fields are written
 * and how often. The tests then decode the bytes into a new message and require re-encoding to
 * give identical bytes. They also check that null array elements, null arrays and unset nested
 * arrays are not written.
 */
package com.yandex.metrica.impl.attributes;

import static org.junit.Assert.*;

import com.yandex.metrica.impl.attributes.RequestProto.Builder;
import com.yandex.metrica.impl.attributes.RequestProto.Builder.LocationEntry;
import com.yandex.metrica.impl.attributes.RequestProto.Builder.NetworkEntry;
import com.yandex.metrica.impl.attributes.RequestProto.Report;
import com.yandex.metrica.impl.attributes.RequestProto.Report.Session;
import com.yandex.metrica.impl.attributes.RequestProto.Report.Session.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestProtoTest {

    /** The field numbers of the message's top-level fields, in wire order. */
    private static List<Integer> fieldNumbers(ProtoMessage message) throws Exception {
        CodedInputStream input = CodedInputStream.newInstance(ProtoMessage.toByteArray(message));
        List<Integer> fields = new ArrayList<Integer>();
        for (int tag = input.readTag(); tag != 0; tag = input.readTag()) {
            fields.add(tag >>> 3);
            ProtoUtil.parseUnknownField(input, tag);
        }
        return fields;
    }

    /**
     * The value is the name's bytes in the default charset, so the read-back value can be compared
     * with name.getBytes().
     */
    private static Event event(String name, int type) {
        Event event = new Event();
        event.name = name;
        event.type = type;
        event.value = name.getBytes();
        return event;
    }

    /**
     * Every session shares the same description: locale en_US, session type 1 and a fixed start
     * time.
     */
    private static Session session(long id, Event... events) {
        Session session = new Session();
        session.id = id;
        session.description = new Session.SessionDescription();
        session.description.locale = "en_US";
        session.description.sessionType = 1;
        session.description.sessionInfo = new Report.SessionInfo();
        session.description.sessionInfo.startTime = 1700000000L;
        session.events = events;
        return session;
    }

    @Test
    public void reportReadsBackEqualWithItsFieldNumbers() throws Exception {
        Event full = event("purchase", 4);
        full.customType = 2;
        full.time = 12L;
        full.number = -3;
        full.bytesTruncated = 100;
        full.cellInfo = "c";
        full.locationInfo = "l";
        full.wifiNetworkInfo = "w";
        full.errorEnvironment = "e";
        full.userInfo = "u";
        full.connectionType = 1;
        full.cellularConnectionType = "lte";
        full.wifiAccessPoint = "ap";
        full.profileId = "p";
        full.encryptingMode = 1;
        full.firstOccurrenceStatus = 2;
        // Name, type and value plus the 15 fields set above make 18, so every set field of the
        // event is written once.
        assertEquals(18, fieldNumbers(full).size());

        Report report = new Report();
        report.requestParameters = new Report.RequestParameters();
        report.requestParameters.uuid = "uuid-1";
        report.requestParameters.deviceId = "device-1";
        report.sessions = new Session[]{session(1L, full, event("open", 1)), session(0L, event("close", 2))};
        Report.EnvironmentVariable variable = new Report.EnvironmentVariable();
        variable.name = "build";
        variable.value = "debug";
        // The null entries here and in smallPayloads test that null elements are skipped rather
        // than written as empty.
        report.environment = new Report.EnvironmentVariable[]{variable, null};
        report.items = new Report.ReportItem[]{new Report.ReportItem()};
        report.smallPayloads = new String[]{"small", null};
        report.bigPayloads = new Report.Payload[]{new Report.Payload()};
        report.bigPayloads[0].key = "big";
        report.bigPayloads[0].value = new byte[]{1, 2};

        // The two sessions give field 3 twice. The other five numbers are one each for
        // requestParameters and for the single non-null entry of each of the four arrays, so the
        // nulls add nothing.
        assertEquals(Arrays.asList(3, 3, 4, 7, 8, 9, 10), fieldNumbers(report));
        // The first session writes its id (1), its description (2) and one field 3 for each of its
        // two events.
        assertEquals(Arrays.asList(1, 2, 3, 3), fieldNumbers(report.sessions[0]));
        // A zero id is still written.
        assertEquals(Arrays.asList(1, 2, 3), fieldNumbers(report.sessions[1]));

        byte[] bytes = ProtoMessage.toByteArray(report);
        Report read = ProtoMessage.mergeFrom(new Report(), bytes);
        assertArrayEquals(bytes, ProtoMessage.toByteArray(read));
        assertEquals("device-1", read.requestParameters.deviceId);
        assertEquals(2, read.sessions.length);
        assertEquals(1, read.sessions[0].description.sessionType);
        assertEquals(1700000000L, read.sessions[1].description.sessionInfo.startTime);
        Event readFull = read.sessions[0].events[0];
        assertEquals(-3, readFull.number);
        assertEquals("lte", readFull.cellularConnectionType);
        assertEquals(2, readFull.firstOccurrenceStatus);
        assertArrayEquals("purchase".getBytes(), readFull.value);
        // Only the non-null variable was written, so one comes back.
        assertEquals(1, read.environment.length);
        assertArrayEquals(new String[]{"small"}, read.smallPayloads);
        assertArrayEquals(new byte[]{1, 2}, read.bigPayloads[0].value);

        // Null arrays are skipped too.
        report.environment = null;
        report.items = null;
        // Fields 7 and 8 disappear, so they belong to environment and items, the two arrays set to
        // null here.
        assertEquals(Arrays.asList(3, 3, 4, 9, 10), fieldNumbers(report));
    }

    @Test
    public void locationMessageReadsBackEqual() throws Exception {
        // The negative longitude and altitude check that signed values come back unchanged.
        LocationEntry location = new LocationEntry();
        location.incrementalId = 5L;
        location.time = 1700000000000L;
        location.collectionMode = 1;
        location.latitude = 55.75;
        location.longitude = -37.61;
        location.accuracy = 13;
        location.altitude = -28;
        location.provider = 2;
        NetworkEntry withRadios = new NetworkEntry();
        withRadios.key = 7L;
        withRadios.value = 1700000000500L;
        withRadios.wifiAccessPoints = new NetworkEntry.WifiAccessPoint[]{new NetworkEntry.WifiAccessPoint()};
        withRadios.wifiAccessPoints[0].mac = "00:11:22:33:44:55";
        withRadios.wifiAccessPoints[0].signalStrength = -60;
        withRadios.wifiAccessPoints[0].isConnected = true;
        withRadios.cells = new NetworkEntry.Cell[]{new NetworkEntry.Cell(), new NetworkEntry.Cell()};
        withRadios.cells[0].mcc = 250;
        withRadios.cells[1].cellId = 42;
        // An entry with only a key: its access point and cell arrays are not written and come back
        // null, not empty.
        NetworkEntry bare = new NetworkEntry();
        bare.key = 8L;
        Builder message = new Builder();
        // The second location is left at its defaults yet is still encoded as an entry, so two
        // locations come back.
        message.locations = new LocationEntry[]{location, new LocationEntry()};
        message.networks = new NetworkEntry[]{withRadios, bare};

        byte[] bytes = ProtoMessage.toByteArray(message);
        Builder read = ProtoMessage.mergeFrom(new Builder(), bytes);
        assertArrayEquals(bytes, ProtoMessage.toByteArray(read));
        assertEquals(-28, read.locations[0].altitude);
        assertEquals(-37.61, read.locations[0].longitude, 0);
        assertEquals(2, read.locations.length);
        assertEquals(-60, read.networks[0].wifiAccessPoints[0].signalStrength);
        assertTrue(read.networks[0].wifiAccessPoints[0].isConnected);
        assertEquals(42, read.networks[0].cells[1].cellId);
        assertNull(read.networks[1].wifiAccessPoints);
        assertNull(read.networks[1].cells);
        assertEquals(8L, read.networks[1].key);
    }
}
