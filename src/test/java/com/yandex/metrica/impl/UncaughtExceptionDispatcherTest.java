/*
 * Tests UncaughtExceptionDispatcher, which is built around a previous handler that records each
 * throwable, with an UnhandledExceptionReporter added as listener. A crash is raised either on a
 * fresh thread that dies or by calling the dispatcher directly. The tests check three outcomes: an
 * UncaughtExceptionEvent posted on EventBus, the throwable passed to the previous handler, and an
 * event whose value starts with the crash's toString reaching a local MetricsServer. StartupEvent
 * settings point reports at that server and set whether the advertising id is collected. One test
 * checks the reporting flag in the reporter's options.
 */
package com.yandex.metrica.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yandex.metrica.IReporter;
import com.yandex.metrica.InternalReporterConfig;
import com.yandex.metrica.impl.ac.GoogleAdvertisingIdGetterTest;
import com.yandex.metrica.impl.attributes.AppSettings;
import com.yandex.metrica.impl.attributes.EventBus;
import com.yandex.metrica.impl.attributes.EventListener;
import com.yandex.metrica.impl.attributes.EventListenerBuilder;
import com.yandex.metrica.impl.attributes.ManualReporter;
import com.yandex.metrica.impl.attributes.RequestProto;
import com.yandex.metrica.impl.attributes.StartupEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.MetricsServer;

@RunWith(RobolectricTestRunner.class)
public class UncaughtExceptionDispatcherTest {
    /**
     * The previous handler appends to this list, so its size counts the dispatches in one test.
     */
    private final List<Throwable> handedToPreviousHandler = new ArrayList<Throwable>();

    // A thread that dies with `crash`, with the dispatcher as its handler.
    private void die(UncaughtExceptionDispatcher dispatcher, final RuntimeException crash) throws Exception {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The runnable throws the test's own crash instance, so assertSame can match what
                // the handlers get.
                throw crash;
            }
        });
        thread.setUncaughtExceptionHandler(dispatcher);
        thread.start();
        // join returns only after the dying thread has run its uncaught-exception handler, so the
        // handler's effects are visible on return.
        thread.join();
    }

    private UncaughtExceptionDispatcher dispatcher(IReporter reporter, boolean reporting) {
        UncaughtExceptionDispatcher dispatcher = new UncaughtExceptionDispatcher(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                handedToPreviousHandler.add(exception);
            }
        });
        // With reporting false, the reporter must not be called (third test). The previous handler
        // still gets the crash.
        dispatcher.addListener(new UnhandledExceptionReporter(reporter, new ExceptionProcessor.Options(reporting)));
        return dispatcher;
    }

    // A reporter of the test's own, with a reports limit of 1: no other test's events are in its store.
    private static IReporter reporter() {
        ManualReporter reporter = new ManualReporter(ExecutorProvider.getExecutor(), RuntimeEnvironment.getApplication(), "uncaught");
        reporter.activate(InternalReporterConfig.newBuilder("uncaught").withReportsLimit(1).build());
        return reporter;
    }

    private static MetricsServer serverInSettings(boolean advertisingIdCollectingEnabled) throws Exception {
        MetricsServer server = new MetricsServer();
        AppSettings settings = new AppSettings();
        settings.deviceId = "device";
        settings.uuid = "uuid";
        settings.reportHosts = Collections.singletonList(server.getUrl());
        // Only the main-thread test turns this on, which makes the report wait for an advertising
        // id.
        settings.collectingFlags.advertisingIdCollectingEnabled = advertisingIdCollectingEnabled;
        EventBus.getInstance().post(new StartupEvent(settings));
        return server;
    }

    // Whether the crash's event, its stack trace, reaches the server while the main looper runs.
    private static boolean reaches(MetricsServer server, Throwable crash) throws Exception {
        // There are up to 400 rounds of about 10 ms each, roughly 4 seconds, before giving up.
        for (int wait = 0; wait < 400; wait++) {
            // Idling the main looper runs work posted to it, which the report may need before it
            // is sent.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            for (MetricsServer.Received report : server.getReceived()) {
                for (RequestProto.Report.Session session : report.report().sessions) {
                    for (RequestProto.Report.Session.Event event : session.events) {
                        // The event value is read as UTF-8 and matched by prefix, for example
                        // "java.lang.IllegalStateException: pack file is damaged".
                        if (new String(event.value, "UTF-8").startsWith(crash.toString())) {
                            // The server is stopped on both the found and the not-found path.
                            server.stop();
                            return true;
                        }
                    }
                }
            }
        }
        server.stop();
        return false;
    }

    @Test
    public void aCrashIsPostedReportedAndHandedToThePreviousHandler() throws Exception {
        MetricsServer server = serverInSettings(false);
        final List<UncaughtExceptionEvent> posted = new ArrayList<UncaughtExceptionEvent>();
        // The subscription is keyed on this test instance.
        EventBus.getInstance().subscribe(this, UncaughtExceptionEvent.class,
                EventListenerBuilder.of(new EventListener<UncaughtExceptionEvent>() {
                    @Override
                    public void onEvent(UncaughtExceptionEvent event) {
                        posted.add(event);
                    }
                }).build());
        // A late subscriber first gets the latest event, an earlier test's.
        posted.clear();

        IllegalStateException crash = new IllegalStateException("pack file is damaged");
        die(dispatcher(reporter(), true), crash);

        // After the clear above, only this crash's event is in the list.
        assertEquals(1, posted.size());
        assertSame(crash, handedToPreviousHandler.get(0));
        assertTrue(reaches(server, crash));
    }

    // The report that the crash sends waits for the advertising id, whose bind answer comes on the
    // main looper. The timeout interrupts a wait that would hang.
    @Test(timeout = 5000)
    public void aCrashOnTheMainThreadDoesNotWaitForTheAdvertisingId() throws Exception {
        // registerPlayServices from GoogleAdvertisingIdGetterTest binds an advertising id service
        // whose answer is delivered on the main looper.
        GoogleAdvertisingIdGetterTest.registerPlayServices(RuntimeEnvironment.getApplication());
        MetricsServer server = serverInSettings(true);

        IllegalStateException crash = new IllegalStateException("main thread");
        long start = System.currentTimeMillis();
        // This is called directly on the test thread, which Robolectric runs as the main thread,
        // so the bind answer cannot arrive while the call waits.
        dispatcher(reporter(), true).uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedToPreviousHandler.get(0));
        // Returning under 2000 ms shows the call did not block on the id. The 5000 ms test timeout
        // catches a real hang.
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertTrue(reaches(server, crash));
    }

    @Test
    public void withReportingOffNothingIsReported() throws Exception {
        final List<Throwable> reported = new ArrayList<Throwable>();
        IReporter reporter = new IReporter() {
            @Override
            public void reportUnhandledException(Throwable exception) {
                reported.add(exception);
            }
        };
        IllegalStateException crash = new IllegalStateException();
        // With reporting off, nothing reaches reporter. The same crash with reporting on is
        // reported once.
        die(dispatcher(reporter, false), crash);
        assertEquals(0, reported.size());
        die(dispatcher(reporter, true), crash);
        assertEquals(Collections.singletonList(crash), reported);
        // Both dispatchers passed the crash on, so the previous handler got it twice.
        assertEquals(2, handedToPreviousHandler.size());
    }
}
