/*
 * Mutable holder of a request's parameters: the caller sets the url, settings, ids, app version
 * data and advertising id info, while the device values (device type, OS release and API level,
 * rooted flag, android id) are read again on each getter call and the SDK and platform values are
 * constants. Setters check nothing; isValid looks only at the URL's scheme.
 */
package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.yandex.metrica.impl.ApplicationContext;
import com.yandex.metrica.impl.ac.GoogleAdvertisingIdGetter;

import java.io.File;

/**
 * The parameters a request carries. Values it is not given come from the device or are the
 * library's own.
 */
public class RequestBuilder {
    /**
     * Fixed values the getters below return as they are.
     */
    public static final String SDK_VERSION_NAME = "1.0";
    public static final String SDK_BUILD_NUMBER = "1";
    public static final String SDK_BUILD_TYPE = "release";
    public static final String APP_FRAMEWORK = "native";
    public static final String APP_PLATFORM = "android";

    @Nullable
    private String url;
    private AppSettings startupState;
    private String deviceId;
    private String uuid;
    private String appVersionName;
    private String appBuildNumber;
    private String appId;
    private String packageName;
    @Nullable
    private GoogleAdvertisingIdGetter.AdvertisingIdInfo advertisingIdInfo;

    public void setUrl(@Nullable String url) {
        this.url = url;
    }

    // No URL yet passes: it is built only when the request is sent.
    public boolean isValid() {
        return url == null || url.startsWith("http://") || url.startsWith("https://");
    }

    public AppSettings getStartupState() {
        return startupState;
    }

    /**
     * Stored as startupState and returned by getStartupState.
     */
    public void setAppSettings(AppSettings settings) {
        this.startupState = settings;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public String getAppBuildNumber() {
        return appBuildNumber;
    }

    public void setAppBuildNumber(String appBuildNumber) {
        this.appBuildNumber = appBuildNumber;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Nullable
    public GoogleAdvertisingIdGetter.AdvertisingIdInfo getAdvertisingIdInfo() {
        return advertisingIdInfo;
    }

    public void setAdvertisingIdInfo(@Nullable GoogleAdvertisingIdGetter.AdvertisingIdInfo info) {
        this.advertisingIdInfo = info;
    }

    public String getDeviceType() {
        // Uses the size class of the system resources' configuration, not the app's. Example:
        // SCREENLAYOUT_SIZE_XLARGE ranks above LARGE and gives "tablet"; NORMAL, SMALL and
        // UNDEFINED give "phone".
        int size = Resources.getSystem().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    public String getAnalyticsSdkVersionName() {
        return SDK_VERSION_NAME;
    }

    public String getAnalyticsSdkBuildNumber() {
        return SDK_BUILD_NUMBER;
    }

    public String getAnalyticsSdkBuildType() {
        return SDK_BUILD_TYPE;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public int getOsApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    // "1" when an su binary is on the device.
    public String getIsRooted() {
        // The three paths are checked in order and the first that exists ends the search; the
        // answer is the string "1" or "0", not a boolean.
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                return "1";
            }
        }
        return "0";
    }

    public String getAppFramework() {
        return APP_FRAMEWORK;
    }

    public String getAppPlatform() {
        return APP_PLATFORM;
    }

    @Nullable
    public String getAndroidId() {
        // Null while no application context is available; otherwise whatever Settings.Secure holds
        // for ANDROID_ID, which may itself be null.
        Context context = ApplicationContext.get();
        return context == null ? null
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
