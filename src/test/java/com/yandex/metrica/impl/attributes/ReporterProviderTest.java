/*
 * Runs reporters end to end against two local MetricsServer instances. Before each test, both
 * server URLs are set as report hosts, first then second, in AppSettings published on the shared
 * EventBus as a StartupEvent. Tests report events, then poll the servers with events(...) until
 * the expected count arrives, checking the device and uuid of every report. They then poll the
 * reporter's EventStorage until sent events are gone. The crash test reads the storage directly,
 * without waiting.
 */
package com.yandex.metrica.impl.attributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.yandex.metrica.InternalReporter;
import com.yandex.metrica.InternalReporterConfig;
import com.yandex.metrica.impl.EventType;
import com.yandex.metrica.impl.ExecutorProvider;
import com.yandex.metrica.impl.NetworkState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.MetricsServer;

@RunWith(RobolectricTestRunner.class)
public class ReporterProviderTest {
    /**
     * The Robolectric application serves as the context for every reporter in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MetricsServer first;
    private MetricsServer second;

    @Before
    public void start() throws Exception {
        // Fresh servers for each test keep one test's requests from being seen by the next.
        first = new MetricsServer();
        second = new MetricsServer();
        AppSettings settings = new AppSettings();
        settings.deviceId = "device";
        settings.uuid = "uuid";
        settings.sessionTimeout = 30;
        settings.reportHosts = Arrays.asList(first.getUrl(), second.getUrl());
        EventBus.getInstance().post(new StartupEvent(settings));
    }

    @After
    public void stop() {
        first.stop();
        second.stop();
    }

    // "name=value" of each event the servers got, in their order, once all expected are there.
    private static List<String> events(int count, MetricsServer... servers) throws Exception {
        List<String> events = new ArrayList<String>();
        // Polls every 10 ms, up to 500 times (about 5 s). It returns whatever was collected even
        // if fewer than count, so a missing event shows up as a failed list comparison.
        for (int wait = 0; wait < 500 && events.size() < count; wait++) {
            Thread.sleep(10);
            // The list is rebuilt on each pass from every server's received reports, so the result
            // reflects one snapshot.
            events.clear();
            // Reports are joined in the order the servers are passed, and that order sets the
            // order of the returned events.
            List<MetricsServer.Received> reports = new ArrayList<MetricsServer.Received>();
            for (MetricsServer server : servers) {
                reports.addAll(server.getReceived());
            }
            for (MetricsServer.Received received : reports) {
                RequestProto.Report report = received.report();
                assertEquals("device", report.requestParameters.deviceId);
                assertEquals("uuid", report.requestParameters.uuid);
                assertTrue(received.query.contains("deviceid=device&uuid=uuid"));
                for (RequestProto.Report.Session session : report.sessions) {
                    for (RequestProto.Report.Session.Event event : session.events) {
                        // Values are decoded as UTF-8; an event reported with a null value appears
                        // as "closed=" with nothing after the sign.
                        events.add(event.name + "=" + new String(event.value, "UTF-8"));
                    }
                }
            }
        }
        return events;
    }

    // Waits for the reporter's sends to remove what they sent.
    private void assertStoreEmptied() throws Exception {
        // The cast to BaseReporter reaches the component behind the app's reporter, whose storage
        // holds events not yet removed after sending.
        EventStorage storage = ((BaseReporter) ReporterProvider.getReporter(app)).component.getEventStorage();
        for (int wait = 0; wait < 500 && storedEvents(storage) > 0; wait++) {
            Thread.sleep(10);
        }
        assertEquals(0, storedEvents(storage));
    }

    /**
     * Counts stored events over all sessions. Each session row gives its id in column 0 and its
     * type code in column 1. Each events cursor is closed before moving on.
     */
    private static int storedEvents(EventStorage storage) {
        int count = 0;
        Cursor sessions = storage.querySessions(null);
        while (sessions.moveToNext()) {
            Cursor events = storage.queryEvents(sessions.getLong(0), SessionType.fromCode(sessions.getInt(1)));
            count += events.getCount();
            events.close();
        }
        sessions.close();
        return count;
    }

    @Test
    public void reportedEventsReachTheSecondHostWhenTheFirstFailsAndLeaveTheStore() throws Exception {
        // The first host answers its next request with 503, so delivery of that send must move on
        // to the second host.
        first.failNext(1, 503);
        InternalReporter reporter = ReporterProvider.getReporter(app);
        reporter.reportEvent("opened", "map 7");
        reporter.reportEvent("closed", null);

        // A send made before the second event was stored takes the first host back for it.
        assertEquals(Arrays.asList("opened=map 7", "closed="), events(2, second, first));
        // The send that failed on the first host delivered "opened" to the second host, so the
        // second host's first event is "opened".
        assertEquals("opened=map 7", events(1, second).get(0));
        assertStoreEmptied();
    }

    @Test
    public void providedRequestsAreSentAsEventsWithTheSerializersJson() throws Exception {
        // The result is an ERROR with code 404, no body, headers or exception, on a cellular
        // network.
        ProvidedRequests.Http.Request request = new ProvidedRequests.Http.Request("r1", "http://127.0.0.1/a");
        ProvidedRequests.Http.Result result = new ProvidedRequests.Http.Result(request,
                ProvidedRequests.Http.Result.Status.ERROR, 404, null, null, null, null, NetworkState.Type.CELL);
        ProvidedRequestReporter reporter = new ProvidedRequestReporter(app);
        reporter.reportRequestSchedule(request);
        reporter.reportRequestSend(request);
        reporter.reportRequestResult(result);

        RequestSerializer serializer = new RequestSerializer();
        // The three calls become three events named provided_request_schedule, _send and _result.
        // Their values are the serializer's JSON, and they reach the first host in call order. The
        // expected text comes from a separate RequestSerializer, so its output must be the same
        // for the same input.
        assertEquals(Arrays.asList("provided_request_schedule=" + serializer.serializeRequest(request),
                "provided_request_send=" + serializer.serializeRequest(request),
                "provided_request_result=" + serializer.serializeResult(result)), events(3, first));
        assertStoreEmptied();
    }

    @Test
    public void anUnhandledExceptionIsStoredAsACrashEventBeforeTheCallReturns() {
        // A ManualReporter on the shared executor with the key "crash-test"; it is activated
        // before anything is reported.
        ManualReporter reporter = new ManualReporter(ExecutorProvider.getExecutor(), app, "crash-test");
        reporter.activate(InternalReporterConfig.newBuilder("crash-test").build());
        // The storage is read right after this call with no waiting, so the crash event must
        // already be written when the call returns.
        reporter.reportUnhandledException(new IllegalStateException("broken"));

        Cursor sessions = reporter.component.getEventStorage().querySessions(null);
        assertTrue(sessions.moveToFirst());
        Cursor events = reporter.component.getEventStorage().queryEvents(sessions.getLong(0), SessionType.FOREGROUND);
        assertTrue(events.moveToFirst());
        // The crash is stored in the FOREGROUND session as an event of the CRASH type. Its name is
        // the exception class name, and its value starts with "class: message".
        assertEquals(EventType.CRASH.getCode(), events.getInt(events.getColumnIndex("type")));
        assertEquals("java.lang.IllegalStateException", events.getString(events.getColumnIndex("name")));
        assertTrue(events.getString(events.getColumnIndex("value")).startsWith("java.lang.IllegalStateException: broken"));
        events.close();
        sessions.close();
    }
}
