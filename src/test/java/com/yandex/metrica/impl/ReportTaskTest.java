/*
 * Tests ReportTask and LegacyReportTask against a local MetricsServer. Before each test, a
 * StartupEvent posted on EventBus carries a device id, a uuid and the server as the only report
 * host, and then a ReportingComponent is built. Each test stores events through the component's
 * EventStorage and runs a task built by a factory through the component's queue. It then checks
 * what the storage still holds and what the server received. The three tests cover: events kept or
 * dropped depending on the refusal code, legacy session -2 handled only by the legacy task, and
 * events split by app environment revision.
 */
package com.yandex.metrica.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.database.Cursor;

import com.yandex.metrica.impl.attributes.AppSettings;
import com.yandex.metrica.impl.attributes.EventBus;
import com.yandex.metrica.impl.attributes.EventStorage;
import com.yandex.metrica.impl.attributes.ReportingComponent;
import com.yandex.metrica.impl.attributes.RequestProto;
import com.yandex.metrica.impl.attributes.SessionType;
import com.yandex.metrica.impl.attributes.StartupEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import standin.MetricsServer;

@RunWith(RobolectricTestRunner.class)
public class ReportTaskTest {
    private MetricsServer server;
    private ReportingComponent component;
    /**
     * This revision is stamped on each stored event. The third test replaces it between two
     * stores.
     */
    private AppEnvironment.Revision environment = new AppEnvironment().getRevision();

    @Before
    public void start() throws Exception {
        server = new MetricsServer();
        AppSettings settings = new AppSettings();
        settings.deviceId = "device";
        settings.uuid = "uuid";
        settings.reportHosts = Collections.singletonList(server.getUrl());
        // The settings are posted before the component is created, with the server URL as the
        // single report host.
        EventBus.getInstance().post(new StartupEvent(settings));
        component = new ReportingComponent(RuntimeEnvironment.getApplication(), "report-task-test", 0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private void store(long session, String name) {
        ContentValues event = new ContentValues();
        // Every event has the same type and time. Only the session id and the name vary.
        event.put("type", EventType.REGULAR.getCode());
        event.put("name", name);
        event.put("time", 1000L);
        // This class always uses the FOREGROUND session type.
        component.getEventStorage().storeEvent(session, SessionType.FOREGROUND, event, environment);
    }

    private void send(ReportTask task) throws InterruptedException {
        // The tests check results right after this returns, so the request has ended by then.
        component.getNetworkTaskQueue().executeRequest(task);
    }

    private int storedEvents(long session) {
        Cursor events = component.getEventStorage().queryEvents(session, SessionType.FOREGROUND);
        int count = events.getCount();
        // The cursor is closed here, so callers only get the count.
        events.close();
        return count;
    }

    private RequestProto.Report.Session lastSession() throws Exception {
        // This takes the latest report the server received and requires it to carry exactly one
        // session.
        RequestProto.Report report = server.getReceived().get(server.getReceived().size() - 1).report();
        assertEquals(1, report.sessions.length);
        return report.sessions[0];
    }

    @Test
    public void aReportRefusedWith500KeepsItsEventsAndOneRefusedWith400DropsThem() throws Exception {
        store(1, "kept");
        // A 500 leaves the event stored (count 1). A 400 then removes it (count 0). Neither
        // refused request is recorded by the server, so its received list stays empty.
        server.failNext(1, 500);
        send(ReportTask.createFactory().create(component));
        assertEquals(1, storedEvents(1));

        server.failNext(1, 400);
        send(ReportTask.createFactory().create(component));
        assertEquals(0, storedEvents(1));
        assertEquals(0, server.getReceived().size());
    }

    @Test
    public void legacyEventsAreLeftByReportTaskAndSentByLegacyReportTaskAsSession0() throws Exception {
        store(-2, "legacy");
        ReportTask plain = ReportTask.createFactory().create(component);
        // Events in session -2 are not pending data for the plain task.
        assertFalse(plain.hasPendingData());

        // The legacy task sends the -2 events as session 0, then deletes both the events and the
        // session row, so no sessions remain.
        send(LegacyReportTask.createLegacyFactory().create(component));
        RequestProto.Report.Session session = lastSession();
        assertEquals(0, session.id);
        assertEquals("legacy", session.events[0].name);
        assertEquals(0, storedEvents(-2));
        Cursor sessions = component.getEventStorage().querySessions(null);
        assertEquals(0, sessions.getCount());
        sessions.close();
    }

    @Test
    public void eventsOfAnotherAppEnvironmentGoInTheNextReportWithTheirEnvironment() throws Exception {
        store(1, "before");
        // The second event gets a different revision than the first, which splits the two into
        // separate reports.
        environment = new AppEnvironment.Revision("{\"screen\":\"map\"}", 1L);
        store(1, "after");

        send(ReportTask.createFactory().create(component));
        // The first report carries only "before" (length 1), because "after" has another
        // environment.
        assertEquals("before", lastSession().events[0].name);
        assertEquals(1, lastSession().events.length);
        send(ReportTask.createFactory().create(component));
        assertEquals("after", lastSession().events[0].name);
        RequestProto.Report.EnvironmentVariable variable =
                server.getReceived().get(1).report().environment[0];
        assertEquals("screen=map", variable.name + "=" + variable.value);
        // Both reports were accepted, so session 1 is empty.
        assertEquals(0, storedEvents(1));
    }
}
