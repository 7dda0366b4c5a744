/*
 * Checks how StartupConfig.StartupConfigFactory builds a StartupConfig. It combines the key in
 * ComponentConfig.Data (api key, app id, config type), the AppSettings (ids, hosts, session
 * timeout, dispatch period) and the flags from an AppSettingsSource. It also checks that null
 * report hosts make the config invalid. The last test checks StartupConfigKey's equals and
 * hashCode.
 */
package com.yandex.metrica.impl.attributes;

import static org.junit.Assert.*;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;

import com.yandex.metrica.CounterConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartupConfigTest {

    /**
     * Only the api key and the location vary; app id, versions, config type MANUAL and the number
     * 5 stay the same across keys.
     */
    private static StartupConfig.StartupConfigKey key(String apiKey, Location location) {
        return new StartupConfig.StartupConfigKey(apiKey, "app.mods.mine.weapons", "1.0", "1", null, location,
                null, null, CounterConfiguration.ConfigType.MANUAL, 5, null, null, null, null);
    }

    /**
     * Each call builds a new Location with the same values, so key equality below depends on
     * values, not identity.
     */
    private static Location location() {
        Location location = new Location("gps");
        location.setTime(1000);
        location.setLatitude(55.7);
        location.setLongitude(37.6);
        return location;
    }

    @Test
    public void buildsFromArgumentsAndSettings() {
        final Context context = RuntimeEnvironment.getApplication();
        AppSettingsSource source = new AppSettingsSource() {
            @NonNull public Context getContext() { return context; }
            // The source's key has api key "k", but the config takes "api-key" from the Data key
            // passed to create.
            @NonNull public ComponentConfig.Arguments getComponentId() { return key("k", null); }
            public boolean isAutoTrackingEnabled() { return true; }
            public boolean isRevenueEnabled() { return false; }
        };
        AppSettings settings = new AppSettings();
        settings.deviceId = "device-1";
        settings.uuid = "uuid-1";
        settings.reportHosts = Arrays.asList("http://127.0.0.1:1");
        settings.sessionTimeout = 30;
        settings.reportingSettings.dispatchPeriod = 60;

        StartupConfig config = (StartupConfig) new StartupConfig.StartupConfigFactory(source)
                .create(new ComponentConfig.Data<StartupConfig.StartupConfigKey>(key("api-key", null), settings));

        // Api key, app id and config type come from the Data key; device id, uuid, hosts, timeout
        // and dispatch period come from the settings.
        assertEquals("api-key", config.getApiKey());
        assertEquals("device-1", config.getDeviceId());
        assertEquals("uuid-1", config.getUuid());
        assertEquals(settings.reportHosts, config.getReportHosts());
        assertEquals(30, config.getSessionTimeout());
        assertEquals(60, config.getDispatchPeriod());
        assertTrue(config.isLocationEnabled() && config.isSessionsEnabled() && config.isAutoTracking());
        assertFalse(config.isTrackingEnabled() || config.isStatsEnabled() || config.isCrashReportingEnabled());
        assertEquals(CounterConfiguration.ConfigType.MANUAL, config.getConfigType());
        assertEquals("app.mods.mine.weapons", config.getAppId());
        assertTrue(config.isValid() && config.canSendReports());

        // With no report hosts, buildConfig gives a config whose isValid is false.
        settings.reportHosts = null;
        assertFalse(new StartupConfig.StartupConfigFactory(source)
                .buildConfig(new ComponentConfig.Data<StartupConfig.StartupConfigKey>(key("api-key", null), settings))
                .isValid());
    }

    @Test
    public void keysWithEqualValuesAreEqual() {
        // Keys built from separate but equal Location objects are equal and hash alike. A
        // different api key, or a null location in place of one, makes them unequal.
        assertEquals(key("a", location()), key("a", location()));
        assertEquals(key("a", location()).hashCode(), key("a", location()).hashCode());
        assertNotEquals(key("a", location()), key("b", location()));
        assertNotEquals(key("a", location()), key("a", null));
    }
}
