package com.yandex.metrica.impl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.yandex.metrica.impl.ac.GoogleAdvertisingIdGetter;
import com.yandex.metrica.impl.attributes.AppSettings;
import com.yandex.metrica.impl.attributes.EventBus;
import com.yandex.metrica.impl.attributes.ServiceConfig;
import com.yandex.metrica.impl.attributes.StartupEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import standin.AdvertisingIdService;
import standin.MetricsServer;

/**
 * The metrics library's example: a caller that runs each of the library's jobs once with input it
 * makes and prints what comes back. Robolectric gives it a Context, SQLite and Android's
 * collections. Run with: mvn test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        MetricsServer first = new MetricsServer();
        MetricsServer second = new MetricsServer();
        AppSettings settings = startupSettings(first, second);
        advertisingId();
        sendRequest(settings, first, second);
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
}
