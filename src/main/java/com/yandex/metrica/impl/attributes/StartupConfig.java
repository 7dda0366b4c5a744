/*
 * Holds per-component startup settings (api key, session, dispatch, tracking and location
 * switches, report hosts) and builds them in two layers. StartupConfigFactory fills a fresh
 * instance first from the StartupConfigKey arguments, falling back to fixed defaults for nulls,
 * then from AppSettings through applyStartup, which overwrites session timeout, dispatch period,
 * max report age and the events flag and supplies device id and report hosts. Every factory entry
 * point (create, load, loadBase) ends in buildConfig. StartupConfigKey identifies a config and
 * compares every stored argument, the location field by field.
 */
package com.yandex.metrica.impl.attributes;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.yandex.metrica.CounterConfiguration;
import com.yandex.metrica.impl.AppInfoUtils;

import java.util.List;

public class StartupConfig extends CoreConfig {
    private boolean crashReportingEnabled;
    /**
     * Set directly by buildConfig from the key's apiKey; there is no setter, and nothing else
     * writes it.
     */
    private String apiKey;
    /**
     * Stays null until applyStartup copies the settings' device id.
     */
    private String deviceId;
    /**
     * Written twice during a build: first from the key with a floor of 10, then replaced by the
     * settings' value in applyBasic.
     */
    private int sessionTimeout;
    /**
     * Comes only from the reporting settings; no key argument feeds it.
     */
    private int sessionLimit;
    private int dispatchPeriod;
    private int maxReportAge;
    /**
     * Copied from the settings source in buildConfig; there is no setter.
     */
    private boolean autoTracking;
    private Location location;
    /**
     * Must be non-empty for isValid to pass.
     */
    private List<String> reportHosts;
    private boolean locationEnabled;
    private boolean trackingEnabled;
    private boolean statsEnabled;
    private boolean sessionsEnabled;
    private boolean eventsEnabled;
    private boolean lifecycleEnabled;
    private boolean dispatchEnabled;
    /**
     * Taken from the settings source, not from the key.
     */
    private boolean revenueEnabled;
    /**
     * Copied from the key, where it is declared non-null.
     */
    private CounterConfiguration.ConfigType configType;

    void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Never returns null: an unset device id reads as an empty string.
     */
    @NonNull
    public String getDeviceId() {
        return ValueUtils.stringOrDefault(deviceId, "");
    }

    /**
     * Stores the given list reference as is, so later changes to the caller's list show up here
     * and in isValid.
     */
    public void setReportHosts(List<String> hosts) {
        this.reportHosts = hosts;
    }

    public List<String> getReportHosts() {
        return this.reportHosts;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public boolean isEventsEnabled() {
        return eventsEnabled;
    }

    public void setEventsEnabled(boolean eventsEnabled) {
        this.eventsEnabled = eventsEnabled;
    }

    public boolean isLifecycleEnabled() {
        return lifecycleEnabled;
    }
    public boolean isDispatchEnabled() { return dispatchEnabled; }
    public  boolean isRevenueEnabled() { return revenueEnabled; }

    public void setLifecycleEnabled(boolean lifecycleEnabled) {
        this.lifecycleEnabled = lifecycleEnabled;
    }
    public void setDispatchEnabled(boolean mDispatchEnabled) { this.dispatchEnabled = mDispatchEnabled; }
    public void setRevenueEnabled(boolean mRevenueEnabled) { this.revenueEnabled = mRevenueEnabled; }
    /**
     * Private, so new instances come only from code inside this class, in practice the factory's
     * createConfig.
     */
    private StartupConfig() {
    }

    /**
     * Adds one rule to the base checks: at least one report host. Hosts come only from AppSettings
     * in applyStartup, so settings without hosts give an invalid config.
     */
    @Override
    public boolean isValid() {
        return super.isValid() && !AppInfoUtils.isEmpty(getReportHosts());
    }

    public boolean isAutoTracking() {
        return autoTracking;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean isTrackingEnabled() {
        return this.trackingEnabled;
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public boolean isStatsEnabled() {
        return this.statsEnabled;
    }

    public void setStatsEnabled(boolean statsEnabled) {
        this.statsEnabled = statsEnabled;
    }

    public CounterConfiguration.ConfigType getConfigType() {
        return configType;
    }

    public void setConfigType(CounterConfiguration.ConfigType configType) {
        this.configType = configType;
    }

    public int getSessionTimeout() {
        return this.sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public int getDispatchPeriod() {
        return this.dispatchPeriod;
    }

    public void setDispatchPeriod(int dispatchPeriod) {
        this.dispatchPeriod = dispatchPeriod;
    }

    public boolean isCrashReportingEnabled() {
        return this.crashReportingEnabled;
    }

    public void setCrashReportingEnabled(boolean crashReportingEnabled) {
        this.crashReportingEnabled = crashReportingEnabled;
    }

    public int getMaxReportAge() {
        return this.maxReportAge;
    }

    public void setMaxReportAge(int maxReportAge) {
        this.maxReportAge = maxReportAge;
    }

    public int getSessionLimit() {
        return sessionLimit;
    }

    public void setSessionLimit(int sessionLimit) {
        this.sessionLimit = sessionLimit;
    }

    public boolean isSessionsEnabled() {
        return this.sessionsEnabled;
    }

    public void setSessionsEnabled(boolean sessionsEnabled) {
        this.sessionsEnabled = sessionsEnabled;
    }

    /**
     * Builds configs for the component named by the settings source, whose context and package
     * name go to the base loader. Each public entry point funnels into buildConfig.
     */
    public static class StartupConfigFactory extends CoreConfig.Loader {

        @NonNull
        private final AppSettingsSource startup;

        public StartupConfigFactory(@NonNull AppSettingsSource source) {
            super(source.getContext(), source.getComponentId().getPackageName());
            this.startup = source;
        }

        @NonNull
        @Override
        protected ComponentConfig createBlankConfig() {
            // buildConfig casts the base loader's result to StartupConfig, so the blank config has
            // to be one; createConfig's return type keeps it so for subclasses.
            return createConfig();
        }

        @NonNull
        @Override
        public ComponentConfig create(@NonNull ComponentConfig.Data data) {
            return buildConfig(data);
        }

        @NonNull
        protected StartupConfig createConfig() {
            return new StartupConfig();
        }

        @NonNull
        @Override
        public CoreConfig loadBase(@NonNull ComponentConfig.Data data) {
            // Same result as create; buildConfig calls super.loadBase, so this override is not
            // entered again and there is no recursion.
            return buildConfig(data);
        }

        @NonNull
        @Override
        public ComponentConfig load(@NonNull Object argument) {
            // An argument that is not ComponentConfig.Data throws ClassCastException here, and
            // Data whose arguments are not a StartupConfigKey throws one inside buildConfig.
            return buildConfig((ComponentConfig.Data) argument);
        }

        @NonNull
        public StartupConfig buildConfig(@NonNull ComponentConfig.Data<StartupConfigKey> data) {
            // Base fields are filled first, then the key's arguments, then AppSettings, all on
            // this one instance.
            StartupConfig config = (StartupConfig) super.loadBase(data);

            // The key's api key and the settings source's app-level flags are copied without
            // defaults.
            config.apiKey = data.arguments.apiKey;
            config.autoTracking = startup.isAutoTrackingEnabled();
            config.setRevenueEnabled(startup.isRevenueEnabled());
            // For null arguments, location collection and sessions default to on, while tracking,
            // stats and crash reporting default to off.
            config.setLocationEnabled(ValueUtils.booleanOrDefault(data.arguments.locationEnabled, true));
            config.setLocation(data.arguments.location);
            config.setTrackingEnabled(ValueUtils.booleanOrDefault(data.arguments.trackingEnabled, false));
            config.setStatsEnabled(ValueUtils.booleanOrDefault(data.arguments.statsEnabled, false));
            // Example: an argument of 5 or null becomes 10, and 30 stays 30. applyBasic later
            // replaces the value with the settings' session timeout.
            config.setSessionTimeout(Math.max(10, ValueUtils.intOrDefault(data.arguments.sessionTimeout, 10)));// no less than 10
            // Null arguments give 7 here and 90 for the dispatch period. Reporting settings
            // overwrite both in applyReportingSettings.
            config.setMaxReportAge(ValueUtils.intOrDefault(data.arguments.maxReportAge, 7));
            config.setDispatchPeriod(ValueUtils.intOrDefault(data.arguments.dispatchPeriod, 90));
            config.setCrashReportingEnabled(ValueUtils.booleanOrDefault(data.arguments.crashReportingEnabled, false));
            config.setConfigType(data.arguments.configType);
            config.setSessionsEnabled(ValueUtils.booleanOrDefault(data.arguments.sessionsEnabled, true));

            // Runs last, so where settings and arguments set the same field the settings value
            // wins.
            applyStartup(config, data.settings);

            return config;
        }

        /**
         * Overlays AppSettings: session timeout, events flag, dispatch period, max report age,
         * session limit, device id and report hosts. Both settings and its reportingSettings must
         * be non-null, or a NullPointerException is thrown.
         */
        @VisibleForTesting
        void applyStartup(@NonNull StartupConfig config, @NonNull AppSettings settings) {
            applyBasic(config, settings);
            applyReportingSettings(config, settings);
            config.setDeviceId(settings.deviceId);
            // An empty or null list here makes isValid return false.
            config.setReportHosts(settings.reportHosts);
        }
        void applyBasic(StartupConfig config, AppSettings settings) {
            // The settings value is taken as is, with no minimum of 10.
            config.setSessionTimeout(settings.sessionTimeout);
        }
        void applyReportingSettings(StartupConfig config, AppSettings settings) {
            // These four fields come from reportingSettings and replace any value the key
            // supplied.
            config.setEventsEnabled(settings.reportingSettings.eventsEnabled);
            config.setDispatchPeriod(settings.reportingSettings.dispatchPeriod);
            config.setMaxReportAge(settings.reportingSettings.maxReportAge);
            config.setSessionLimit(settings.reportingSettings.sessionLimit);
        }
    }

    /**
     * Immutable set of startup arguments that identifies a config; a null field means the argument
     * was not given, leaving buildConfig to pick a default. equals and hashCode cover every stored
     * field, the location included.
     */
    public static final class StartupConfigKey extends ComponentConfig.Arguments {

        @NonNull
        public final CounterConfiguration.ConfigType configType;

        @Nullable
        public final String apiKey;
        @Nullable
        public final Boolean locationEnabled;
        @Nullable
        public final Location location;
        @Nullable
        public final Boolean trackingEnabled;
        @Nullable
        public final Boolean statsEnabled;
        @Nullable
        public final Integer sessionTimeout;
        @Nullable
        public final Integer maxReportAge;
        @Nullable
        public final Integer dispatchPeriod;
        @Nullable
        public final Boolean crashReportingEnabled;
        @Nullable
        public final Boolean sessionsEnabled;

        public StartupConfigKey(
                @Nullable String apiKey,
                @Nullable String packageName,
                @Nullable String appVersion,
                @Nullable String appBuildNumber,
                @Nullable Boolean locationEnabled,
                @Nullable Location location,

                @Nullable Boolean trackingEnabled,
                @Nullable Boolean statsEnabled,
                @NonNull CounterConfiguration.ConfigType configType,
                @Nullable Integer sessionTimeout,

                @Nullable Integer maxReportAge,
                @Nullable Integer dispatchPeriod,
                @Nullable Boolean crashReportingEnabled,
                @Nullable Boolean sessionsEnabled) {
            // The api key goes both to the base arguments and to this class's own field.
            super(apiKey, packageName, appVersion);
            this.apiKey = apiKey;
            this.locationEnabled = locationEnabled;
            this.location = location;
            this.trackingEnabled = trackingEnabled;
            this.statsEnabled = statsEnabled;
            this.configType = configType;
            this.sessionTimeout = sessionTimeout;
            this.maxReportAge = maxReportAge;
            this.dispatchPeriod = dispatchPeriod;
            this.crashReportingEnabled = crashReportingEnabled;
            this.sessionsEnabled = sessionsEnabled;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) return true;

            if (obj == null || getClass() != obj.getClass()) return false;

            // The base arguments' own equality has to hold before the fields here are checked.
            if (!super.equals(obj)) return false;
            final StartupConfigKey that = (StartupConfigKey) obj;

            if (apiKey != null ? !apiKey.equals(that.apiKey) : that.apiKey != null) return false;
            if (locationEnabled != null ? !locationEnabled.equals(that.locationEnabled) : that.locationEnabled != null)
                return false;
            if (trackingEnabled != null ? !trackingEnabled.equals(that.trackingEnabled) : that.trackingEnabled != null)
                return false;
            if (statsEnabled != null ? !statsEnabled.equals(that.statsEnabled) : that.statsEnabled != null)
                return false;
            // Enum constants are singletons, so identity comparison is enough.
            if (configType != that.configType) return false;
            if (sessionTimeout != null ? !sessionTimeout.equals(that.sessionTimeout) : that.sessionTimeout != null)
                return false;
            if (maxReportAge != null ? !maxReportAge.equals(that.maxReportAge) : that.maxReportAge != null)
                return false;
            if (dispatchPeriod != null ? !dispatchPeriod.equals(that.dispatchPeriod) : that.dispatchPeriod != null)
                return false;
            if (crashReportingEnabled != null ? !crashReportingEnabled.equals(that.crashReportingEnabled) : that.crashReportingEnabled != null)
                return false;
            if (sessionsEnabled != null ? !sessionsEnabled.equals(that.sessionsEnabled) : that.sessionsEnabled != null)
                return false;
            // Location is compared by its readings, not by reference, so two objects holding the
            // same fix are equal; the same reference, including both null, skips this block.
            if (location != that.location) {
                // One side null, or different fix times, means unequal.
                if (location == null || that.location == null || (location.getTime() != that.location.getTime()))
                    return false;
                // getElapsedRealtimeNanos exists from API 17 on, so older devices leave it out of
                // the comparison.
                if (AppInfoUtils.isApiLevelAtLeast(17)) {
                    if (location.getElapsedRealtimeNanos() != that.location.getElapsedRealtimeNanos()) return false;
                }
                // Double.compare, unlike ==, treats two NaN values as equal and 0.0 and -0.0 as
                // different.
                if (Double.compare(that.location.getLatitude(), location.getLatitude()) != 0) return false;
                if (Double.compare(that.location.getLongitude(), location.getLongitude()) != 0) return false;
                if (Double.compare(that.location.getAltitude(), location.getAltitude()) != 0) return false;
                if (Float.compare(that.location.getSpeed(), location.getSpeed()) != 0) return false;
                if (Float.compare(that.location.getBearing(), location.getBearing()) != 0) return false;
                if (Float.compare(that.location.getAccuracy(), location.getAccuracy()) != 0) return false;
                // The three accuracy getters exist from API 26 on.
                if (AppInfoUtils.isApiLevelAtLeast(26)) {
                    if (Float.compare(that.location.getVerticalAccuracyMeters(), location.getVerticalAccuracyMeters()) != 0) return false;
                    if (Float.compare(that.location.getSpeedAccuracyMetersPerSecond(), location.getSpeedAccuracyMetersPerSecond()) != 0) return false;
                    if (Float.compare(that.location.getBearingAccuracyDegrees(), location.getBearingAccuracyDegrees()) != 0) return false;
                }
                if (location.getProvider() != null ? !location.getProvider().equals(that.location.getProvider()) : that.location.getProvider() != null)
                    return false;
                if (location.getExtras() != null ? !location.getExtras().equals(that.location.getExtras()) : that.location.getExtras() != null)
                    return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier chain over every field equals compares, with location values
            // gated by the same API checks as equals so equal keys hash alike on a given device.
            int result = super.hashCode();
            result = 31 * result + (apiKey != null ? apiKey.hashCode() : 0);
            result = 31 * result + (locationEnabled != null ? locationEnabled.hashCode() : 0);
            // the location contributes a single hash of its own
            int locationHash = 0;
            if (location != null) {
                locationHash = location.getProvider() != null ? location.getProvider().hashCode() : 0;
                // Folds the 64-bit time into 32 bits by XOR of its high and low words, as
                // Long.hashCode does: 4294967297 has high word 1 and low word 1, so it adds 0.
                locationHash = 31 * locationHash + (int) (location.getTime() ^ (location.getTime() >>> 32));
                if (AppInfoUtils.isApiLevelAtLeast(17)) {
                    locationHash = 31 * locationHash + (int) (location.getElapsedRealtimeNanos() ^ (location.getElapsedRealtimeNanos() >>> 32));
                }

                // doubleToLongBits maps every NaN to one pattern and keeps 0.0 and -0.0 apart,
                // matching how Double.compare decides equality above.
                long loc_tmp = Double.doubleToLongBits(location.getLatitude());
                locationHash = 31 * locationHash + (int)(loc_tmp ^ (loc_tmp >>> 32));
                loc_tmp = Double.doubleToLongBits(location.getLongitude());
                locationHash = 31 * locationHash + (int)(loc_tmp ^ (loc_tmp >>> 32));
                loc_tmp = Double.doubleToLongBits(location.getAltitude());
                locationHash = 31 * locationHash + (int)(loc_tmp ^ (loc_tmp >>> 32));
                // -0.0f != 0.0f is false, so both zeros hash to 0 even though Float.compare in
                // equals tells them apart; unequal keys sharing a hash is allowed.
                locationHash = 31 * locationHash + ((location.getSpeed() != 0.0f) ? Float.floatToIntBits(location.getSpeed()) : 0);
                locationHash = 31 * locationHash + ((location.getBearing() != 0.0f) ? Float.floatToIntBits(location.getBearing()) : 0);
                locationHash = 31 * locationHash + ((location.getAccuracy() != 0.0f) ? Float.floatToIntBits(location.getAccuracy()) : 0);
                if (AppInfoUtils.isApiLevelAtLeast(26)) {
                    locationHash = 31 * locationHash + ((location.getVerticalAccuracyMeters() != 0.0f) ? Float.floatToIntBits(location.getVerticalAccuracyMeters()) : 0);
                    locationHash = 31 * locationHash + ((location.getSpeedAccuracyMetersPerSecond() != 0.0f) ? Float.floatToIntBits(location.getSpeedAccuracyMetersPerSecond()) : 0);
                    locationHash = 31 * locationHash + ((location.getBearingAccuracyDegrees() != 0.0f) ? Float.floatToIntBits(location.getBearingAccuracyDegrees()) : 0);
                }
                locationHash = 31 * locationHash + (location.getExtras() != null ? location.getExtras().hashCode() : 0);
            }
            // A null location contributes 0.
            result = 31 * result + locationHash;
            result = 31 * result + (trackingEnabled != null ? trackingEnabled.hashCode() : 0);
            result = 31 * result + (statsEnabled != null ? statsEnabled.hashCode() : 0);
            // configType is declared non-null; a null value throws NullPointerException here.
            result = 31 * result + configType.hashCode();
            result = 31 * result + (sessionTimeout != null ? sessionTimeout.hashCode() : 0);
            result = 31 * result + (maxReportAge != null ? maxReportAge.hashCode() : 0);
            result = 31 * result + (dispatchPeriod != null ? dispatchPeriod.hashCode() : 0);
            result = 31 * result + (crashReportingEnabled != null ? crashReportingEnabled.hashCode() : 0);
            result = 31 * result + (sessionsEnabled != null ? sessionsEnabled.hashCode() : 0);
            return result;
        }
    }
}
