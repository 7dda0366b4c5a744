package com.yandex.metrica.impl;

import android.content.Context;
import android.support.annotation.NonNull;

import com.yandex.metrica.CounterConfiguration;
import com.yandex.metrica.impl.attributes.AppSettings;
import com.yandex.metrica.impl.attributes.AppSettingsSource;
import com.yandex.metrica.impl.attributes.ComponentConfig;
import com.yandex.metrica.impl.attributes.StartupConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The metrics library's example: a caller that runs each of the library's jobs once with input it
 * makes and prints what comes back. Robolectric gives it a Context, SQLite and Android's
 * collections. Run with: mvn test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        startupConfig();
    }

    private void startupConfig() {
        final Context context = RuntimeEnvironment.getApplication();
        final StartupConfig.StartupConfigKey key = new StartupConfig.StartupConfigKey(
                "00000000-0000-0000-0000-000000000000", context.getPackageName(), "1.0", "1", null, null,
                null, null, CounterConfiguration.ConfigType.MANUAL, null, null, null, null, null);
        AppSettings settings = new AppSettings();
        settings.deviceId = "example-device";
        settings.uuid = "example-uuid";
        settings.sessionTimeout = 30;
        settings.reportHosts = Arrays.asList("http://127.0.0.1:8080");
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
}
