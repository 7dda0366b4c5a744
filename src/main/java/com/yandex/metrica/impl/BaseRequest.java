package com.yandex.metrica.impl;

import android.support.annotation.NonNull;

/**
 * A request whose answer is judged by a ResponseHandler.
 */
public abstract class BaseRequest extends NetworkRequest {
    @NonNull
    private final ResponseHandler responseHandler;

    public BaseRequest(@NonNull ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    @Override
    public boolean handleResponse() {
        return responseHandler.onResponse(getResponseCode(), getResponseBody(), getResponseHeaders());
    }

    @Override
    public boolean shouldRetry() {
        return hasPendingData();
    }

    // Subclasses say whether they have something to send.
    public boolean hasPendingData() {
        return false;
    }

    // Another host may still be tried: none is left after the last one, or after a 400 or a 500.
    public boolean isResponseOk() {
        return hasMoreUrls();
    }

    @NonNull
    public RequestPolicy getRequestPolicy() {
        return new RequestPolicy();
    }
}
