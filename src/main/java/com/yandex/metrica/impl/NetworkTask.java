package com.yandex.metrica.impl;

import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.impl.attributes.SessionType;

/**
 * A request that builds its report itself and sends it once, through the body pipeline.
 */
abstract class NetworkTask extends EncryptedRequest {

    /**
     * Values sent in the query; an empty one is left out or taken from the startup config.
     */
    static class QueryParams {
        String uuid;
        String deviceId;
        String analyticsSdkVersion = String.valueOf(YandexMetrica.getLibraryApiLevel());
        String analyticsSdkVersionName;
        String appVersionName;
        String appBuildNumber;
        String osVersion;
        String osApiLevel = String.valueOf(Build.VERSION.SDK_INT);
        String analyticsSdkBuildNumber;
        String analyticsSdkBuildType;
        String appDebuggable;
        String locale;
        String rootStatus;
        String appFramework;
        String attributionId;
    }

    final QueryParams queryParams = new QueryParams();

    // The sessions read; null reads all of them.
    @Nullable
    SessionType sessionFilter;

    private boolean bodySet;

    /**
     * Builds the report and sets it as the body; false when there is nothing to send.
     */
    public abstract boolean prepareReport();

    protected void setPostData(byte[] data) {
        bodySet = setEncryptedRequestBody(data);
    }

    @Override
    public boolean hasPendingData() {
        bodySet = false;
        return prepareReport() && bodySet;
    }

    @Override
    protected void appendQueryParams(Uri.Builder uriBuilder) {
        super.appendQueryParams(uriBuilder);
        appendParams(uriBuilder);
    }

    protected void appendParams(Uri.Builder builder) {
    }

    /**
     * Runs on a 200 and on a 400: the report was taken or will never be.
     */
    protected abstract void recordEventStats();

    @Override
    protected void onResponse() {
        recordEventStats();
    }

    public boolean isAcceptable() {
        return hasMoreUrls();
    }

    public abstract void onSent();

    @Override
    public void onFinish() {
        onSent();
    }

    @NonNull
    public String describe() {
        return super.getRequestName();
    }

    @NonNull
    @Override
    public String getRequestName() {
        return describe();
    }
}
