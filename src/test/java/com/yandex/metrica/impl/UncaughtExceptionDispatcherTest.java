package com.yandex.metrica.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.yandex.metrica.IReporter;
import com.yandex.metrica.impl.attributes.AppSettings;
import com.yandex.metrica.impl.attributes.EventBus;
import com.yandex.metrica.impl.attributes.EventListener;
import com.yandex.metrica.impl.attributes.EventListenerBuilder;
import com.yandex.metrica.impl.attributes.ReporterProvider;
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
    private final List<Throwable> previousHandler = new ArrayList<Throwable>();

    // A thread that dies with `crash`, with the dispatcher as its handler.
    private void die(UncaughtExceptionDispatcher dispatcher, final RuntimeException crash) throws Exception {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw crash;
            }
        });
        thread.setUncaughtExceptionHandler(dispatcher);
        thread.start();
        thread.join();
    }

    private UncaughtExceptionDispatcher dispatcher(IReporter reporter, boolean reporting) {
        UncaughtExceptionDispatcher dispatcher = new UncaughtExceptionDispatcher(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                previousHandler.add(exception);
            }
        });
        dispatcher.addListener(new UnhandledExceptionReporter(reporter, new ExceptionProcessor.Options(reporting)));
        return dispatcher;
    }

    @Test
    public void aCrashIsPostedReportedAndHandedToThePreviousHandler() throws Exception {
        MetricsServer server = new MetricsServer();
        AppSettings settings = new AppSettings();
        settings.deviceId = "device";
        settings.uuid = "uuid";
        settings.reportHosts = Collections.singletonList(server.getUrl());
        EventBus.getInstance().post(new StartupEvent(settings));
        final List<UncaughtExceptionEvent> posted = new ArrayList<UncaughtExceptionEvent>();
        EventBus.getInstance().subscribe(this, UncaughtExceptionEvent.class,
                EventListenerBuilder.of(new EventListener<UncaughtExceptionEvent>() {
                    @Override
                    public void onEvent(UncaughtExceptionEvent event) {
                        posted.add(event);
                    }
                }).build());

        IllegalStateException crash = new IllegalStateException("pack file is damaged");
        die(dispatcher(ReporterProvider.getReporter(RuntimeEnvironment.getApplication()), true), crash);

        assertEquals(1, posted.size());
        assertSame(crash, previousHandler.get(0));
        String received = null;
        for (int wait = 0; wait < 500 && received == null; wait++) {
            Thread.sleep(10);
            for (MetricsServer.Received report : server.getReceived()) {
                for (RequestProto.Report.Session.Event event : report.report().sessions[0].events) {
                    received = event.name.equals(crash.getClass().getName()) ? new String(event.value, "UTF-8") : received;
                }
            }
        }
        server.stop();
        assertTrue(received, received.startsWith("java.lang.IllegalStateException: pack file is damaged"));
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
        die(dispatcher(reporter, false), crash);
        assertEquals(0, reported.size());
        die(dispatcher(reporter, true), crash);
        assertEquals(Collections.singletonList(crash), reported);
        assertEquals(2, previousHandler.size());
    }
}
