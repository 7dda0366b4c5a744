package com.yandex.metrica.impl.attributes;

import android.support.annotation.Nullable;

/**
 * Builds the config a network queue checks before it sends a request.
 */
public class RequestConfigBuilder {

    public RequestConfig withUrl(@Nullable String url) {
        RequestConfig config = new RequestConfig(null);
        config.setUrl(url);
        return config;
    }
}
