package com.yandex.metrica.impl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.SparseArray;

import com.yandex.metrica.DeferredDeeplinkParametersListener;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.impl.ac.GoogleAdvertisingIdGetter;
import com.yandex.metrica.impl.attributes.AppSettings;
import com.yandex.metrica.impl.attributes.DeeplinkPreferences;
import com.yandex.metrica.impl.attributes.EventBus;
import com.yandex.metrica.impl.attributes.PreferencesStorage;
import com.yandex.metrica.impl.attributes.ServiceConfig;
import com.yandex.metrica.impl.attributes.StartupEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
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

    private static final String VERSION_KEY = "example_library_version";

    private final Application app = RuntimeEnvironment.getApplication();

    private final Executor executor = Runnable::run;

    @Test
    public void run() throws Exception {
        MetricsServer first = new MetricsServer();
        MetricsServer second = new MetricsServer();
        AppSettings settings = startupSettings(first, second);
        advertisingId();
        sendRequest(settings, first, second);
        migrateVersion();
        deeplinkFromInstallReferrer();
        deeplinkSavedByTheApp();
        first.stop();
        second.stop();
    }

    // The settings the library starts with: its hosts are the metrics stand-ins on this machine.
    private AppSettings startupSettings(MetricsServer first, MetricsServer second) {
        AppSettings settings = new AppSettings();
        settings.deviceId = "example-device";
        settings.uuid = "example-uuid";
        settings.hosts = Arrays.asList(first.getUrl(), second.getUrl());
        settings.collectingFlags.advertisingIdCollectingEnabled = true;
        EventBus.getInstance().post(new StartupEvent(settings));
        return settings;
    }

    private void advertisingId() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        AdvertisingIdService playServices = new AdvertisingIdService();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
        ComponentName component = new ComponentName("com.google.android.gms", "AdvertisingIdService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(intent.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, playServices);

        // Off the main thread, while the main looper delivers the bind callback.
        FutureTask<GoogleAdvertisingIdGetter.AdvertisingIdInfo> task = new FutureTask<>(
                () -> GoogleAdvertisingIdGetter.getRestrictedInstance().getAdvertisingInfo(app));
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        GoogleAdvertisingIdGetter.AdvertisingIdInfo info = task.get();
        System.out.println("Advertising id: " + info.advertisingId + ", limit ad tracking: " + info.limitAdTracking);
    }

    private void sendRequest(AppSettings settings, MetricsServer first, MetricsServer second) throws Exception {
        first.failNext(1, 503);
        ExampleRequest request = new ExampleRequest("hello, metrics".getBytes("UTF-8"), settings);
        new NetworkTaskQueueFactory().createQueue(new ServiceConfig("example")).enqueue(request);
        request.finished.await();
        System.out.println("Request sent: " + request.isSuccessful() + ", response code " + request.getResponseCode()
                + ", onResponse ran: " + request.responded);
        System.out.println("First host answered 503, requests it kept: " + first.getReceived().size());
        for (MetricsServer.Received received : second.getReceived()) {
            System.out.println("Second host got " + received.path + "?" + received.query
                    + ": \"" + new String(received.body, "UTF-8") + "\"");
        }
    }

    private static class ExampleRequest extends EncryptedRequest {
        final CountDownLatch finished = new CountDownLatch(1);
        final byte[] body;
        volatile boolean responded;

        ExampleRequest(byte[] body, AppSettings settings) {
            this.body = body;
            setHosts(settings.hosts);
        }

        @Override
        public boolean hasPendingData() {
            return handleEncryptedResponse(body);
        }

        @Override
        protected void appendQueryParams(Uri.Builder uriBuilder) {
            super.appendQueryParams(uriBuilder);
            uriBuilder.appendPath("report");
        }

        @Override
        protected void onResponse() {
            responded = true;
        }

        @Override
        public void onFinish() {
            finished.countDown();
        }
    }

    private void migrateVersion() {
        new PreferencesStorage(app).putInt(VERSION_KEY, 1).commit();
        new ExampleVersionMigrator().migrate(app);
        System.out.println("Version migration: stored version " + new PreferencesStorage(app).getInt(VERSION_KEY, 0));
    }

    private void deeplinkFromInstallReferrer() throws Exception {
        newInstall();
        installPlayStore("utm_source=example&appmetrica_deep_link=a%3D1%26b%3D2");
        new DeferredDeeplinkHandler(new DeeplinkStorage(app), new DeeplinkPreferences(app), executor)
                .requestParameters(printer("Deeplink from the install referrer"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deeplinkSavedByTheApp() {
        newInstall();
        DeferredDeeplinkHandler firstLaunch =
                new DeferredDeeplinkHandler(new DeeplinkStorage(app), new DeeplinkPreferences(app), executor);
        firstLaunch.requestParameters(printer("Deeplink saved by the app, first launch"));
        firstLaunch.saveDeeplink("app://open?appmetrica_deep_link=screen%3Dmap%26id%3D7");
        shadowOf(Looper.getMainLooper()).idle();
        new DeferredDeeplinkHandler(new DeeplinkStorage(app), new DeeplinkPreferences(app), executor)
                .requestParameters(printer("Deeplink saved by the app, later launch"));
    }

    // The app's stored data is gone, as after a new install.
    private void newInstall() {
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
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = service.getPackageName();
        playStore.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(playStore);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(service),
                service, new PlayStoreReferrerService(referrer));
    }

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
            return storage.getInt(VERSION_KEY, 0);
        }

        @Override
        SparseArray<MigrationStep> getMigrations() {
            SparseArray<MigrationStep> steps = new SparseArray<>();
            for (int version = 1; version <= YandexMetrica.getLibraryApiLevel(); version++) {
                final int step = version;
                steps.put(step, context -> System.out.println("Version migration: step " + step));
            }
            return steps;
        }

        @Override
        protected void writeVersion(PreferencesStorage storage, int version) {
            storage.putInt(VERSION_KEY, version);
        }
    }
}
