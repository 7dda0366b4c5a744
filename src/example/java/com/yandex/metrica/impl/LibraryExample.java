/*
 * Runs the metrics library's jobs one after another inside a single JUnit test under Robolectric
 * and prints what each one returns or sends. run() fixes the order: the two MetricsServer
 * instances are created first, because their URLs become the hosts in the AppSettings that
 * startupSettings posts on the EventBus before any network job runs. Later jobs pass those servers
 * around and tell new traffic from old by taking a server's received-list size before acting and
 * reading only the entries after it. Deeplink handlers run their work on a synchronous executor,
 * and main-looper callbacks run only where a job idles the looper.
 */
package com.yandex.metrica.impl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.yandex.metrica.CounterConfiguration;
import com.yandex.metrica.DeferredDeeplinkParametersListener;
import com.yandex.metrica.InternalReporter;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.impl.ac.GoogleAdvertisingIdGetter;
import com.yandex.metrica.impl.attributes.AppComponentHolder;
import com.yandex.metrica.impl.attributes.AppSettings;
import com.yandex.metrica.impl.attributes.AppSettingsSource;
import com.yandex.metrica.impl.attributes.AttributeStorage;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer;
import com.yandex.metrica.impl.attributes.BackoffRetryPolicy;
import com.yandex.metrica.impl.attributes.BooleanAttribute;
import com.yandex.metrica.impl.attributes.ComponentConfig;
import com.yandex.metrica.impl.attributes.ConditionalFlagChain;
import com.yandex.metrica.impl.attributes.ConditionalUpdateChain;
import com.yandex.metrica.impl.attributes.DeeplinkPreferences;
import com.yandex.metrica.impl.attributes.DoubleAttribute;
import com.yandex.metrica.impl.attributes.DoubleIncrementAttribute;
import com.yandex.metrica.impl.attributes.EventBus;
import com.yandex.metrica.impl.attributes.EventStorage;
import com.yandex.metrica.impl.attributes.ExampleLocationCoordinator;
import com.yandex.metrica.impl.attributes.ForcedAttribute;
import com.yandex.metrica.impl.attributes.IdentifiersBuilder;
import com.yandex.metrica.impl.attributes.KeyNameValidator;
import com.yandex.metrica.impl.attributes.PassThroughHandler;
import com.yandex.metrica.impl.attributes.PreferencesStorage;
import com.yandex.metrica.impl.attributes.ProtoEventMessage;
import com.yandex.metrica.impl.attributes.ProtoMessage;
import com.yandex.metrica.impl.attributes.ProtoStringMessage;
import com.yandex.metrica.impl.attributes.ProvidedRequestReporter;
import com.yandex.metrica.impl.attributes.ProvidedRequests;
import com.yandex.metrica.impl.attributes.ReporterProvider;
import com.yandex.metrica.impl.attributes.ReportingComponent;
import com.yandex.metrica.impl.attributes.RequestProto;
import com.yandex.metrica.impl.attributes.RetryPolicy;
import com.yandex.metrica.impl.attributes.ServiceConfig;
import com.yandex.metrica.impl.attributes.SessionConfig;
import com.yandex.metrica.impl.attributes.SessionType;
import com.yandex.metrica.impl.attributes.StartupConfig;
import com.yandex.metrica.impl.attributes.StartupEvent;
import com.yandex.metrica.impl.attributes.StringAttribute;
import com.yandex.metrica.impl.attributes.ValueConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import standin.AdvertisingIdService;
import standin.MetricsServer;
import standin.PlayStoreReferrerService;

/**
 * The metrics library's example: a caller that runs each of the library's jobs once with input it
 * makes and prints what comes back. Robolectric gives it a Context, SQLite and Android's
 * collections. Run with: mvn test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    /**
     * Preferences key that migrateVersion seeds and that ExampleVersionMigrator reads and writes;
     * both sides must use the same key for the migrator to see the seeded version 1.
     */
    private static final String VERSION_KEY = "example_library_version";

    /**
     * Robolectric's application object, the Context for every job; a field initialiser gives each
     * test instance one before run() starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs each command at once on the calling thread, so anything a deeplink handler hands to it
     * has finished when execute returns.
     */
    private final Executor executor = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    /**
     * The order of calls carries state between jobs: profileAttributes returns the storage that
     * serialiseAttributes encodes, and the settings from startupSettings give sendRequest and
     * locations their hosts. The servers are stopped only after the last job returns.
     */
    @Test
    public void run() throws Exception {
        AttributeStorage profile = profileAttributes();
        serialiseAttributes(profile);
        messageRoundTrips();
        retryPolicies();
        identifiers();
        reportMessage();
        locationMessage();
        // first is listed ahead of second in both host lists, and several jobs call failNext on
        // first so that it refuses their next request; sendRequest and reportEvents then read what
        // second received.
        MetricsServer first = new MetricsServer();
        MetricsServer second = new MetricsServer();
        AppSettings settings = startupSettings(first, second);
        advertisingId();
        sendRequest(settings, first, second);
        migrateVersion();
        deeplinkFromInstallReferrer();
        deeplinkSavedByTheApp();
        startupConfig();
        reportEvents(first, second);
        refusedReports(first);
        legacyEvents(first);
        providedRequests(first);
        crashReporting(first);
        locations(settings, first, second);
        first.stop();
        second.stop();
    }

    // The settings the library starts with: its hosts are the metrics stand-ins on this machine.
    private AppSettings startupSettings(MetricsServer first, MetricsServer second) {
        // Both host lists hold first then second in that order. sessionTimeout is 30 in whatever
        // unit AppSettings uses, and advertising-id collection is switched on before the settings
        // are posted.
        AppSettings settings = new AppSettings();
        settings.deviceId = "example-device";
        settings.uuid = "example-uuid";
        settings.hosts = Arrays.asList(first.getUrl(), second.getUrl());
        settings.reportHosts = Arrays.asList(first.getUrl(), second.getUrl());
        settings.sessionTimeout = 30;
        settings.collectingFlags.advertisingIdCollectingEnabled = true;
        // The settings go out on the EventBus singleton before they are returned, so the library
        // holds them before sendRequest, reportEvents and locations run; the same object is handed
        // to those jobs.
        EventBus.getInstance().post(new StartupEvent(settings));
        return settings;
    }

    /**
     * Registers a service component for the advertising-id action and binds it to a local
     * AdvertisingIdService, so a bindService call with the matching intent connects to that
     * object.
     */
    private void advertisingId() throws Exception {
        // Same application object as the field, held in a final local so the anonymous Callable
        // below can capture it.
        final Application app = RuntimeEnvironment.getApplication();
        AdvertisingIdService playServices = new AdvertisingIdService();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
        ComponentName component = new ComponentName("com.google.android.gms", "AdvertisingIdService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        // The intent filter carries only the action, which is enough for the package manager to
        // resolve the intent to the registered component.
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(intent.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, playServices);

        // Off the main thread, while the main looper delivers the bind callback.
        FutureTask<GoogleAdvertisingIdGetter.AdvertisingIdInfo> task = new FutureTask<GoogleAdvertisingIdGetter.AdvertisingIdInfo>(
                new Callable<GoogleAdvertisingIdGetter.AdvertisingIdInfo>() {
                    @Override
                    public GoogleAdvertisingIdGetter.AdvertisingIdInfo call() {
                        return GoogleAdvertisingIdGetter.getRestrictedInstance().getAdvertisingInfo(app);
                    }
                });
        // Until the task is done, the loop idles the main looper every 5 ms so callbacks queued on
        // it run while the getter waits on the other thread. isDone also turns true if the getter
        // throws.
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // get returns the getter's result, or rethrows its exception wrapped in an
        // ExecutionException, which run() propagates.
        GoogleAdvertisingIdGetter.AdvertisingIdInfo info = task.get();
        System.out.println("Advertising id: " + info.advertisingId + ", limit ad tracking: " + info.limitAdTracking);
    }

    private void sendRequest(AppSettings settings, MetricsServer first, MetricsServer second) throws Exception {
        // first refuses exactly one request with 503; the request lists first ahead of second, and
        // the job then prints what second received.
        first.failNext(1, 503);
        ExampleRequest request = new ExampleRequest("hello, metrics".getBytes("UTF-8"), settings);
        // A queue is built for a ServiceConfig named "example", and the request is enqueued on it.
        new NetworkTaskQueueFactory().createQueue(new ServiceConfig("example")).enqueue(request);
        // Waits with no timeout, so this returns only after onFinish has counted the latch down.
        request.finished.await();
        System.out.println("Request sent: " + request.isSuccessful() + ", response code " + request.getResponseCode()
                + ", onResponse ran: " + request.responded);
        System.out.println("First host answered 503, requests it kept: " + first.getReceived().size());
        for (MetricsServer.Received received : second.getReceived()) {
            System.out.println("Second host got " + received.path + "?" + received.query
                    + ": \"" + new String(received.body, "UTF-8") + "\"");
        }
    }

    /**
     * A request with a fixed body that signals completion through a latch. responded is volatile
     * because onResponse may run on the queue's thread while sendRequest reads the flag on its
     * own.
     */
    private static class ExampleRequest extends EncryptedRequest {
        final CountDownLatch finished = new CountDownLatch(1);
        final byte[] body;
        volatile boolean responded;

        ExampleRequest(byte[] body, AppSettings settings) {
            this.body = body;
            // The request gets the settings' host list in its given order, first then second.
            setHosts(settings.hosts);
        }

        @Override
        public boolean hasPendingData() {
            // Pending data is whatever setEncryptedRequestBody reports for the body; the request
            // sends only if this returns true.
            return setEncryptedRequestBody(body);
        }

        @Override
        protected void appendQueryParams(Uri.Builder uriBuilder) {
            // Calls the base class first, so the report path segment goes after anything the base
            // class appends.
            super.appendQueryParams(uriBuilder);
            uriBuilder.appendPath("report");
        }

        @Override
        protected void onResponse() {
            responded = true;
        }

        @Override
        public void onFinish() {
            // The latch starts at 1, so the first onFinish call releases sendRequest's await.
            finished.countDown();
        }
    }

    // Two events through the reporter the library hands out; the first host fails once.
    private void reportEvents(MetricsServer first, MetricsServer second) throws Exception {
        // One refusal from first; before marks how many reports second already held, so only
        // reports caused by these two events are examined.
        first.failNext(1, 503);
        int before = second.getReceived().size();
        InternalReporter reporter = ReporterProvider.getReporter(app);
        reporter.reportEvent("level_started", "{\"level\":1}");
        reporter.reportEvent("level_finished", "{\"score\":120}");
        // Waits for the later of the two event names; the returned list holds every report second
        // received after before, whichever carries each event.
        printReports("Reported events, second host", awaitReports(second, before, "level_finished"));
    }

    // A report answered 500 keeps its events; one answered 400 drops them.
    private void refusedReports(MetricsServer first) throws Exception {
        // A separate ReportingComponent with its own name, so its stored events are not mixed with
        // the other jobs' reporter.
        ReportingComponent component = new ReportingComponent(app, "example-refused", 0);
        component.storeEvent(EventType.REGULAR.getCode(), "purchase", "{\"price\":9.99}");
        first.failNext(1, 500);
        // A fresh ReportTask is built from the factory for each attempt, and executeRequest is
        // called directly on the component's queue instead of enqueuing; storedEvents then counts
        // what is left in storage.
        component.getNetworkTaskQueue().executeRequest(ReportTask.createFactory().create(component));
        System.out.println("Report refused with 500, events kept: " + storedEvents(component.getEventStorage()));
        first.failNext(1, 400);
        component.getNetworkTaskQueue().executeRequest(ReportTask.createFactory().create(component));
        System.out.println("Report refused with 400, events kept: " + storedEvents(component.getEventStorage()));
    }

    // Events an old version stored under session -2 go out as session 0.
    private void legacyEvents(MetricsServer first) throws Exception {
        ReportingComponent component = new ReportingComponent(app, "example-legacy", 0);
        // The ContentValues use the column names type, name, value and time that
        // EventStorage.storeEvent receives here.
        ContentValues event = new ContentValues();
        event.put("type", EventType.REGULAR.getCode());
        event.put("name", "legacy_event");
        event.put("value", "stored by an old version");
        event.put("time", 1700000000000L);
        component.getEventStorage().storeEvent(-2, SessionType.FOREGROUND, event,
                ServiceLocator.getInstance().getAppEnvironment().getRevision());
        int before = first.getReceived().size();
        // first's list is read as soon as executeRequest returns, with no polling, unlike the jobs
        // that use awaitReports.
        component.getNetworkTaskQueue().executeRequest(LegacyReportTask.createLegacyFactory().create(component));
        printReports("Legacy events", first.getReceived().subList(before, first.getReceived().size()));
        System.out.println("Legacy events kept: " + storedEvents(component.getEventStorage()));
    }

    private void providedRequests(MetricsServer first) throws Exception {
        int before = first.getReceived().size();
        ProvidedRequestReporter reporter = new ProvidedRequestReporter(app);
        ProvidedRequests.Http.Request request = new ProvidedRequests.Http.Request("maps", "http://127.0.0.1/maps.json");
        // Schedule, send and result are reported in that order for the same request object; the
        // job waits for the event named provided_request_result, so reports carrying the earlier
        // two are printed only if they arrived after before.
        reporter.reportRequestSchedule(request);
        reporter.reportRequestSend(request);
        reporter.reportRequestResult(new ProvidedRequests.Http.Result(request, ProvidedRequests.Http.Result.Status.COMPLETE,
                200, "[]".getBytes("UTF-8"), null, null, null, NetworkState.Type.WIFI));
        printReports("Provided requests", awaitReports(first, before, "provided_request_result"));
    }

    // A thread dies: the crash is reported, and the previous default handler still gets it.
    private void crashReporting(MetricsServer first) throws Exception {
        int before = first.getReceived().size();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The dispatcher wraps the previous default handler; the reporter is added as a listener
        // so a crash reaches both.
        UncaughtExceptionDispatcher dispatcher = new UncaughtExceptionDispatcher(previous);
        dispatcher.addListener(new UnhandledExceptionReporter(ReporterProvider.getReporter(app),
                new ExceptionProcessor.Options(true)));
        // Set as the process-wide default, so the new thread's uncaught exception goes to the
        // dispatcher.
        Thread.setDefaultUncaughtExceptionHandler(dispatcher);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("pack file is damaged");
            }
        });
        thread.start();
        // join returns after the thread has died, and its uncaught exception goes to the handler
        // before that. The previous handler is restored afterwards so later threads no longer use
        // the dispatcher.
        thread.join();
        Thread.setDefaultUncaughtExceptionHandler(previous);
        // The crash is looked for under an event named by the exception class,
        // java.lang.IllegalStateException.
        printReports("Crash", awaitReports(first, before, IllegalStateException.class.getName()));
    }

    // The reports received after the first `before` ones, once one of them carries the event.
    private static List<MetricsServer.Received> awaitReports(MetricsServer server, int before,
                                                  String lastEvent) throws Exception {
        // Up to 500 polls with a 10 ms sleep after each miss, so it gives up after at least 5
        // seconds of sleeping. Each poll takes a fresh list and needs before to be no larger than
        // its size, or subList throws.
        for (int wait = 0; wait < 500; wait++) {
            List<MetricsServer.Received> received = server.getReceived();
            received = received.subList(before, received.size());
            for (MetricsServer.Received report : received) {
                for (RequestProto.Report.Session session : report.report().sessions) {
                    for (RequestProto.Report.Session.Event event : session.events) {
                        if (event.name.equals(lastEvent)) {
                            // Returns every report after before, not only the one holding the
                            // matching event.
                            return received;
                        }
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new IllegalStateException(lastEvent + " was not received");
    }

    /**
     * Parses each report again and prints its device id and uuid, then every event in every
     * session. Event values are decoded as UTF-8, and a null value would throw
     * NullPointerException.
     */
    private static void printReports(String job, List<MetricsServer.Received> received) throws Exception {
        for (MetricsServer.Received report : received) {
            RequestProto.Report read = report.report();
            System.out.println(job + ": report for device " + read.requestParameters.deviceId + ", uuid "
                    + read.requestParameters.uuid);
            for (RequestProto.Report.Session session : read.sessions) {
                for (RequestProto.Report.Session.Event event : session.events) {
                    System.out.println("  session " + session.id + " event " + event.name + " = "
                            + new String(event.value, "UTF-8"));
                }
            }
        }
    }

    /**
     * Counts stored events across all sessions: each session row supplies its id and type code
     * from the id and type columns, and queryEvents is asked for that pair. For example, two
     * sessions holding 1 and 2 events give 3. Each cursor is closed after use.
     */
    private static int storedEvents(EventStorage storage) {
        int count = 0;
        Cursor sessions = storage.querySessions(null);
        while (sessions.moveToNext()) {
            Cursor events = storage.queryEvents(sessions.getLong(sessions.getColumnIndex("id")),
                    SessionType.fromCode(sessions.getInt(sessions.getColumnIndex("type"))));
            count += events.getCount();
            events.close();
        }
        sessions.close();
        return count;
    }

    private void migrateVersion() {
        // commit writes synchronously, so version 1 is stored before the migrator reads it.
        new PreferencesStorage(app).putInt(VERSION_KEY, 1).commit();
        new ExampleVersionMigrator().migrate(app);
        // A new PreferencesStorage reads back the version the migrator left, with 0 if the key is
        // missing.
        System.out.println("Version migration: stored version " + new PreferencesStorage(app).getInt(VERSION_KEY, 0));
    }

    private void deeplinkFromInstallReferrer() throws Exception {
        newInstall();
        // The deep-link parameter's value a%3D1%26b%3D2 is percent-encoded, so it reads as a=1&b=2
        // once decoded.
        installPlayStore("utm_source=example&appmetrica_deep_link=a%3D1%26b%3D2");
        new DeferredDeeplinkHandler(new DeeplinkStorage(app), new DeeplinkPreferences(app), executor)
                .requestParameters(printer("Deeplink from the install referrer"));
        // Runs callbacks posted to the main looper before the next job clears the preferences
        // again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deeplinkSavedByTheApp() {
        newInstall();
        DeferredDeeplinkHandler firstLaunch =
                new DeferredDeeplinkHandler(new DeeplinkStorage(app), new DeeplinkPreferences(app), executor);
        // Parameters are requested before the deeplink is saved, and saveDeeplink follows on the
        // same handler.
        firstLaunch.requestParameters(printer("Deeplink saved by the app, first launch"));
        firstLaunch.saveDeeplink("app://open?appmetrica_deep_link=screen%3Dmap%26id%3D7");
        shadowOf(Looper.getMainLooper()).idle();
        // A second handler with new DeeplinkStorage and DeeplinkPreferences objects reads the same
        // stored preferences, so it sees what the first handler saved.
        new DeferredDeeplinkHandler(new DeeplinkStorage(app), new DeeplinkPreferences(app), executor)
                .requestParameters(printer("Deeplink saved by the app, later launch"));
    }

    // The app's stored data is gone, as after a new install.
    private void newInstall() {
        // list returns null when the shared_prefs directory does not exist, which the loop treats
        // as no files. Each .xml suffix is removed because deleteSharedPreferences takes the
        // preferences name, not the file name.
        String[] files = new File(app.getDataDir(), "shared_prefs").list();
        for (String file : files == null ? new String[0] : files) {
            app.deleteSharedPreferences(file.replace(".xml", ""));
        }
    }

    // The Play Store, at a version whose install referrer service the client accepts.
    private void installPlayStore(String referrer) throws Exception {
        String action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        // The package is installed with a fixed versionCode, and the service is registered with a
        // filter on the referrer action.
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = service.getPackageName();
        playStore.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(playStore);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        // The intent names both the action and the explicit component, and binding it connects to
        // a PlayStoreReferrerService that serves the given referrer string.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(service),
                service, new PlayStoreReferrerService(referrer));
    }

    /**
     * A listener that prints the job label with either the loaded parameter map or the error and
     * the referrer it came with.
     */
    private static DeferredDeeplinkParametersListener printer(final String job) {
        return new DeferredDeeplinkParametersListener() {
            @Override
            public void onParametersLoaded(Map<String, String> parameters) {
                System.out.println(job + ": " + parameters);
            }

            @Override
            public void onError(Error error, String referrer) {
                System.out.println(job + ": " + error + " (" + referrer + ")");
            }
        };
    }

    private static class ExampleVersionMigrator extends VersionMigrator {

        @Override
        protected int readVersion(PreferencesStorage storage) {
            // A missing key reads as version 0.
            return storage.getInt(VERSION_KEY, 0);
        }

        @Override
        SparseArray<MigrationStep> getMigrations() {
            // One step per version from 1 up to and including the library API level. Each step
            // gets its own final copy of the number, because the anonymous class cannot capture
            // the changing loop variable.
            SparseArray<MigrationStep> steps = new SparseArray<>();
            for (int version = 1; version <= YandexMetrica.getLibraryApiLevel(); version++) {
                final int step = version;
                steps.put(step, new MigrationStep() {
                    @Override
                    public void apply(Context context) {
                        System.out.println("Version migration: step " + step);
                    }
                });
            }
            return steps;
        }

        @Override
        protected void writeVersion(PreferencesStorage storage, int version) {
            // Writes through putInt alone; unlike migrateVersion, this method does not call
            // commit.
            storage.putInt(VERSION_KEY, version);
        }
    }

    private AttributeStorage profileAttributes() {
        AttributeStorage storage = new AttributeStorage();
        KeyNameValidator validator = new KeyNameValidator();
        // Every attribute shares one validator and one handler, while each gets its own chain
        // object.
        PassThroughHandler handler = new PassThroughHandler();
        ValueConverter<String> asIs = new ValueConverter<String>() {
            @Override
            public String convert(String value) {
                return value;
            }
        };
        new StringAttribute("city", "Moscow", asIs, validator,
                new ConditionalUpdateChain(handler)).update(storage);
        new DoubleAttribute("height", 1.7, validator, new ConditionalUpdateChain(handler)).update(storage);
        // Writing height a second time under an update chain shows how that chain treats a key
        // that already has a value.
        new DoubleAttribute("height", 1.8, validator, new ConditionalUpdateChain(handler)).update(storage);
        new BooleanAttribute("subscribed", true, validator, new ConditionalUpdateChain(handler)).update(storage);
        new DoubleIncrementAttribute("purchases", 2.5).update(storage);
        // Two increments on the same key, 2.5 then 1.5, show how an increment combines with the
        // stored counter.
        new DoubleIncrementAttribute("purchases", 1.5).update(storage);
        new StringAttribute("first_source", "ads", asIs, validator,
                new ConditionalFlagChain(handler)).update(storage);
        // Writing first_source a second time under a flag chain shows how that chain treats a key
        // that is already set.
        new StringAttribute("first_source", "search", asIs, validator,
                new ConditionalFlagChain(handler)).update(storage);
        new ForcedAttribute(0, "device_name", validator, handler).update(storage);
        // The last key goes through the same validator, so the printed list shows whether
        // KeyNameValidator accepts it.
        new StringAttribute("appmetrica_reserved", "refused", asIs, validator,
                new ConditionalUpdateChain(handler)).update(storage);
        System.out.println("Profile attributes:");
        for (ProtoAttribute attribute : storage.toProto().attributes) {
            System.out.println("  " + describe(attribute));
        }
        return storage;
    }

    private void serialiseAttributes(AttributeStorage storage) throws Exception {
        // The whole storage is encoded to bytes and merged into an empty container; the printed
        // attribute count can be compared with the list that profileAttributes printed.
        byte[] bytes = ProtoMessage.toByteArray(storage.toProto());
        ProtoAttributesContainer read = ProtoMessage.mergeFrom(new ProtoAttributesContainer(), bytes);
        System.out.println("Attributes serialised to " + bytes.length + " bytes, read back "
                + read.attributes.length + " attributes");
    }

    private void messageRoundTrips() throws Exception {
        ProtoStringMessage string = new ProtoStringMessage();
        string.value = "session";
        string.startTime = 1700000000000L;
        // The raw bytes are printed alongside the decoded fields.
        byte[] stringBytes = ProtoMessage.toByteArray(string);
        ProtoStringMessage stringRead = ProtoMessage.mergeFrom(new ProtoStringMessage(), stringBytes);
        System.out.println("ProtoStringMessage " + Arrays.toString(stringBytes) + " -> value="
                + stringRead.value + " startTime=" + stringRead.startTime);

        ProtoEventMessage event = new ProtoEventMessage();
        event.type = 4;
        event.amount = 9.99;
        // getBytes and new String both use the platform default charset, so the key and nested
        // bytes decode with the charset that encoded them.
        event.key = "purchase".getBytes();
        event.nested = new ProtoEventMessage.ProtoNestedBytesMessage();
        event.nested.first = "receipt".getBytes();
        // The print below dereferences eventRead.nested, so it needs the nested message to come
        // back from decoding.
        ProtoEventMessage eventRead = ProtoMessage.mergeFrom(new ProtoEventMessage(),
                ProtoMessage.toByteArray(event));
        System.out.println("ProtoEventMessage -> type=" + eventRead.type + " amount=" + eventRead.amount
                + " key=" + new String(eventRead.key) + " nested.first=" + new String(eventRead.nested.first));
    }

    private void retryPolicies() {
        RetryPolicy policy = new BackoffRetryPolicy(2);
        int attempts = 0;
        // schedule runs once before the first check, and markFailure always comes before the next
        // schedule; attempts counts how many times shouldRetry answered true before the policy
        // stopped.
        policy.schedule();
        while (policy.shouldRetry()) {
            attempts++;
            policy.markFailure();
            policy.schedule();
        }
        System.out.println("BackoffRetryPolicy(2) made " + attempts + " attempts");
    }

    private void identifiers() throws Exception {
        IdentifiersBuilder builder = new IdentifiersBuilder();
        // Printed before any setter runs, so the output shows the JSON for a builder with no
        // identifiers.
        System.out.println("Identifiers, none set: " + builder.toJsonString());
        builder.setUuid("5f1c2b7e");
        builder.setDeviceId("device-1");
        builder.setAndroidId("");
        System.out.println("Identifiers: " + builder.toJsonString());
    }

    private void reportMessage() throws Exception {
        RequestProto.Report.Session.Event event = new RequestProto.Report.Session.Event();
        event.name = "purchase";
        event.value = "{\"price\":9.99}".getBytes();
        event.time = 1700000000000L;
        RequestProto.Report.Session session = new RequestProto.Report.Session();
        session.id = 1;
        session.description = new RequestProto.Report.Session.SessionDescription();
        session.description.locale = "en_US";
        // The report is built in the same nesting that awaitReports and printReports read: report,
        // sessions, events.
        session.events = new RequestProto.Report.Session.Event[]{event};
        RequestProto.Report report = new RequestProto.Report();
        report.requestParameters = new RequestProto.Report.RequestParameters();
        report.requestParameters.uuid = "5f1c2b7e";
        report.sessions = new RequestProto.Report.Session[]{session};
        byte[] bytes = ProtoMessage.toByteArray(report);
        RequestProto.Report read = ProtoMessage.mergeFrom(new RequestProto.Report(), bytes);
        // Indexing [0] needs at least one session and one event after decoding.
        RequestProto.Report.Session.Event readEvent = read.sessions[0].events[0];
        System.out.println("Report of " + bytes.length + " bytes read back: uuid=" + read.requestParameters.uuid
                + " session " + read.sessions[0].id + " (" + read.sessions[0].description.locale + ") event "
                + readEvent.name + " " + new String(readEvent.value) + " at " + readEvent.time);
    }

    private void locationMessage() throws Exception {
        RequestProto.Builder.LocationEntry location = new RequestProto.Builder.LocationEntry();
        location.incrementalId = 1;
        location.time = 1700000000000L;
        location.latitude = 55.7558;
        location.longitude = 37.6173;
        location.altitude = -12;
        location.provider = 1;
        RequestProto.Builder.NetworkEntry network = new RequestProto.Builder.NetworkEntry();
        network.key = 1;
        network.value = 1700000000000L;
        // One access point in one network entry; the print reads
        // read.networks[0].wifiAccessPoints[0], so both arrays must come back non-empty.
        network.wifiAccessPoints = new RequestProto.Builder.NetworkEntry.WifiAccessPoint[]{
                new RequestProto.Builder.NetworkEntry.WifiAccessPoint()};
        network.wifiAccessPoints[0].ssid = "home";
        RequestProto.Builder message = new RequestProto.Builder();
        message.locations = new RequestProto.Builder.LocationEntry[]{location};
        message.networks = new RequestProto.Builder.NetworkEntry[]{network};
        byte[] bytes = ProtoMessage.toByteArray(message);
        RequestProto.Builder read = ProtoMessage.mergeFrom(new RequestProto.Builder(), bytes);
        RequestProto.Builder.LocationEntry readLocation = read.locations[0];
        System.out.println("Location message of " + bytes.length + " bytes read back: " + readLocation.latitude
                + "," + readLocation.longitude + " altitude " + readLocation.altitude + " provider "
                + readLocation.provider + ", wifi " + read.networks[0].wifiAccessPoints[0].ssid);
    }

    private static String describe(ProtoAttribute attribute) {
        // Needs numberValue, its stringValue, and booleanValue to be set on every attribute; a
        // missing one throws NullPointerException.
        return new String(attribute.name) + " type=" + attribute.type
                + " string=" + new String(attribute.numberValue.stringValue)
                + " number=" + attribute.numberValue.number
                + " counter=" + attribute.numberValue.counter
                + " boolean=" + attribute.numberValue.flag
                + " flags=" + attribute.booleanValue.first + "/" + attribute.booleanValue.second;
    }

    private void startupConfig() {
        final Context context = RuntimeEnvironment.getApplication();
        // The same key object serves as the source's component id and as the Data key passed to
        // create.
        final StartupConfig.StartupConfigKey key = new StartupConfig.StartupConfigKey(
                "00000000-0000-0000-0000-000000000000", context.getPackageName(), "1.0", "1", null, null,
                null, null, CounterConfiguration.ConfigType.MANUAL, null, null, null, null, null);
        AppSettings settings = new AppSettings();
        settings.deviceId = "example-device";
        settings.uuid = "example-uuid";
        settings.sessionTimeout = 30;
        settings.reportHosts = Arrays.asList("http://127.0.0.1:8080");
        // The anonymous source returns the context and key and reports auto-tracking and revenue
        // as off. The cast throws ClassCastException if the factory returns another
        // ComponentConfig type.
        StartupConfig config = (StartupConfig) new StartupConfig.StartupConfigFactory(new AppSettingsSource() {
            @NonNull public Context getContext() { return context; }
            @NonNull public ComponentConfig.Arguments getComponentId() { return key; }
            public boolean isAutoTrackingEnabled() { return false; }
            public boolean isRevenueEnabled() { return false; }
        }).create(new ComponentConfig.Data<StartupConfig.StartupConfigKey>(key, settings));
        System.out.println("Startup config: api key " + config.getApiKey() + ", device id " + config.getDeviceId()
                + ", report hosts " + config.getReportHosts() + ", session timeout " + config.getSessionTimeout()
                + ", location " + config.isLocationEnabled() + ", valid " + config.isValid());
    }

    // Location collection: passive fixes, the last-known fix and the networks around, sent to the
    // settings' hosts (the metrics stand-ins) once three records are stored.
    private void locations(AppSettings settings, MetricsServer first, MetricsServer second) throws Exception {
        // Fine-location permission is granted, and the last-known GPS fix is set at time 4000,
        // before the coordinator starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 4000));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(
                new WifiScanResultBuilder().setBssid("00:11:22:33:44:55").setSsid("\"home\"").setRssi(-45).build()));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(
                Collections.<CellInfo>singletonList(CellInfoGsmBuilder.newBuilder().setCellIdentity(
                        CellIdentityGsmBuilder.newBuilder().setCid(4021).setLac(77).setMcc("250").setMnc("2").build())
                        .build()));
        // The holder is looked up for this application and supplies the location and network
        // storages that the coordinator writes and that the prints below count.
        AppComponentHolder holder = AppComponentHolder.getInstance(app);
        // Records flush by count only: 10 at first, 3 later.
        ExampleLocationCoordinator coordinator = new ExampleLocationCoordinator(app, settings, Looper.getMainLooper(),
                new SessionConfig(SessionConfig.CollectionMode.FOREGROUND, 10, Long.MAX_VALUE, 100),
                holder.getLocationStorage(), holder.getStatusStorage());

        coordinator.startListening();
        // Two network-provider fixes at times 2000 and 3000; idling the main looper delivers them
        // to the coordinator before the record count is read.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 2000));
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 3000));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Locations: two passive fixes, records stored " + holder.getLocationStorage().getRecordsCount()
                + ", last location at " + coordinator.getLastLocation().getTime());
        // startAll is called after the passive fixes, and the counts printed afterwards show what
        // it added to the location and network storages.
        coordinator.startAll();
        System.out.println("Locations: last known at " + coordinator.getLastKnownLocation().getTime()
                + ", records stored " + holder.getLocationStorage().getRecordsCount()
                + ", network records " + holder.getStatusStorage().getRecordsCount());

        // The count drops to 3 before sendRequests, so the stored records are enough for a send.
        coordinator.updateSettings(settings, new SessionConfig(SessionConfig.CollectionMode.FOREGROUND, 3, Long.MAX_VALUE, 100));
        coordinator.sendRequests();
        // Both servers are scanned because the request may reach either host; only entries with
        // the path /location are parsed.
        for (MetricsServer server : new MetricsServer[]{first, second}) {
            for (MetricsServer.Received received : server.getReceived()) {
                if (received.path.equals("/location")) {
                    RequestProto.Builder message = received.location();
                    System.out.println("Locations sent: " + received.path + " request_id "
                            + Uri.parse("?" + received.query).getQueryParameter("request_id") + ", "
                            + message.locations.length + " fixes (first at " + message.locations[0].latitude + ","
                            + message.locations[0].longitude + "), wifi " + message.networks[0].wifiAccessPoints[0].ssid
                            + ", cell " + message.networks[0].cells[0].cellId);
                }
            }
        }
        System.out.println("Locations: records left " + holder.getLocationStorage().getRecordsCount()
                + ", network records left " + holder.getStatusStorage().getRecordsCount());
    }

    private static Location fix(String provider, long time) {
        Location location = new Location(provider);
        location.setTime(time);
        // The fix time is in milliseconds and the elapsed-realtime clock in nanoseconds, so 2000
        // ms becomes 2,000,000,000 ns and the two clocks agree.
        location.setElapsedRealtimeNanos(time * 1000000);
        // Latitude rises by time/1e6, so the fixes at 2000, 3000 and 4000 get offsets of 0.002,
        // 0.003 and 0.004 (for example 55.7558 + 0.002 = 55.7578), and a printed latitude tells
        // which fix it was.
        location.setLatitude(55.7558 + time / 1e6);
        location.setLongitude(37.6173);
        return location;
    }
}
