/*
 * Builds and holds the values a report carries about the app and the device. Loader.loadBase is
 * the only code that writes the fields: it takes a blank config from the subclass and fills it
 * from the startup settings, the arguments' api key, the package's version info, the build
 * constants, the display metrics and the advertising id. After that the config is read only
 * through getters, and isValid decides whether it can be used for a report.
 */
package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.yandex.metrica.impl.AppInfoUtils;
import com.yandex.metrica.impl.ac.GoogleAdvertisingIdGetter;

import java.util.Locale;

/**
 * What every report carries about the app and the device, besides the component's own settings.
 */
public class CoreConfig extends ComponentConfig {
    /**
     * Copied from the startup settings; a null or empty uuid makes the config invalid.
     */
    private String uuid;
    /**
     * Taken as given from the component's arguments; no length or format is checked here.
     */
    private String apiKey128;
    private String appId;
    private String appVersionName;
    private String appBuildNumber;
    private String osVersion;
    private String locale;
    private String rootStatus;
    private String appFramework;
    private String appPlatform;
    private String model;
    private String manufacturer;
    /**
     * Raw pixels from the display metrics at load time, so the width and height follow the
     * orientation at that moment.
     */
    private int screenWidth;
    private int screenHeight;
    private int screenDpi;
    /**
     * The display's density factor, for example 2.0 for a 320 dpi screen against the 160 dpi
     * baseline.
     */
    private float scaleFactor;
    private String deviceType;
    private String androidId;
    private GoogleAdvertisingIdGetter.AdvertisingIdInfo advertisingIdInfo;
    private AppSettings.ReportingSettings eventSettings;

    /**
     * A report needs the uuid and the api key.
     */
    public boolean isValid() {
        // TextUtils.isEmpty is true for null as well as for an empty string, so a config whose
        // settings had no uuid yet is invalid.
        return !TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(apiKey128);
    }

    public boolean canSendReports() {
        // Gated on the same two values as isValid, so the two always agree.
        return isValid();
    }

    public String getUuid() {
        return uuid;
    }

    public String getApiKey128() {
        return apiKey128;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getAppBuildNumber() {
        return appBuildNumber;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getLocale() {
        return locale;
    }

    public String getRootStatus() {
        return rootStatus;
    }

    public String getAppFramework() {
        return appFramework;
    }

    public String getAppPlatform() {
        return appPlatform;
    }

    public String getModel() {
        return model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenDpi() {
        return screenDpi;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getAndroidId() {
        return androidId;
    }

    /**
     * Distribution clids: the library is given none, so the report leaves them out.
     */
    public String getClidsSet() {
        return null;
    }

    /**
     * Null while the startup settings do not allow collecting it.
     */
    public GoogleAdvertisingIdGetter.AdvertisingIdInfo getAdvertisingIdInfo() {
        return advertisingIdInfo;
    }

    public AppSettings.ReportingSettings getEventSettings() {
        return eventSettings;
    }

    /**
     * Subclasses supply the blank config and the ways to build one; loadBase does the filling they
     * share.
     */
    public abstract static class Loader {
        @NonNull
        private final Context context;
        @NonNull
        private final String packageName;

        public Loader(@NonNull Context context, @NonNull String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        /**
         * Must return a CoreConfig or a subclass of it, because loadBase casts the result and
         * would throw ClassCastException otherwise.
         */
        @NonNull
        protected abstract ComponentConfig createBlankConfig();

        @NonNull
        public abstract ComponentConfig create(@NonNull ComponentConfig.Data data);

        @NonNull
        public abstract ComponentConfig load(@NonNull Object argument);

        /**
         * Fills a blank config with the app's, the device's and the settings' values.
         */
        @NonNull
        public CoreConfig loadBase(@NonNull ComponentConfig.Data data) {
            CoreConfig config = (CoreConfig) createBlankConfig();
            // The device's values by the rules a location request uses, so the two agree.
            RequestBuilder device = new RequestBuilder();
            // The uuid comes from the settings and the api key from the arguments; these are the
            // two values isValid checks.
            config.uuid = data.settings.uuid;
            config.apiKey128 = data.arguments.apiKey;
            // The app id is the loader's own package name, not the package name in the arguments.
            config.appId = packageName;
            config.appVersionName = AppInfoUtils.getAppVersionName(context, packageName);
            config.appBuildNumber = AppInfoUtils.getAppBuildNumber(context, packageName);
            config.osVersion = device.getOsVersion();
            // Read at load time, so a later locale change shows only in configs loaded after it.
            config.locale = Locale.getDefault().toString();
            config.rootStatus = device.getIsRooted();
            config.appFramework = RequestBuilder.APP_FRAMEWORK;
            config.appPlatform = RequestBuilder.APP_PLATFORM;
            config.model = Build.MODEL;
            config.manufacturer = Build.MANUFACTURER;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            config.screenWidth = metrics.widthPixels;
            config.screenHeight = metrics.heightPixels;
            config.screenDpi = metrics.densityDpi;
            config.scaleFactor = metrics.density;
            config.deviceType = device.getDeviceType();
            config.androidId = device.getAndroidId();
            // Fetched during the load, on the calling thread.
            config.advertisingIdInfo = GoogleAdvertisingIdGetter.getRestrictedInstance().getAdvertisingInfo(context);
            config.eventSettings = data.settings.reportingSettings;
            return config;
        }
    }
}
