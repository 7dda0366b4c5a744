package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.yandex.metrica.impl.AppIdProvider;
import com.yandex.metrica.impl.AppInfoUtils;
import com.yandex.metrica.impl.ac.GoogleAdvertisingIdGetter;

import java.util.List;

/**
 * Request parameters plus the session config in force when the config was built. That session
 * config may be null.
 */
public class RequestConfig extends RequestBuilder {

    @Nullable
    private final SessionConfig config;

    RequestConfig(@Nullable final SessionConfig sessionConfig) {
        this.config = sessionConfig;
    }

    @Nullable
    public SessionConfig getConfig() {
        return config;
    }

    @Nullable
    List<String> getHosts() {
        // May be null. LocationRequest then has no hosts and never reports pending data.
        return getStartupState().hosts;
    }

    protected static class RequestConfigBuilder
            implements Builder<RequestConfig, RequestConfigInput> {

        @NonNull
        private final Context context;

        protected RequestConfigBuilder(@NonNull final Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public RequestConfig build(final RequestConfigInput input) {

            RequestConfig requestConfig = new RequestConfig(input.sessionConfig);

            requestConfig.setAppVersionName(AppInfoUtils.getAppVersionName(context, context.getPackageName()));
            requestConfig.setAppBuildNumber(AppInfoUtils.getAppBuildNumber(context, context.getPackageName()));
            requestConfig.setAppSettings(input.settings);
            requestConfig.setAppId(AppIdProvider.getAppId(context));
            requestConfig.setPackageName(context.getPackageName());
            requestConfig.setDeviceId(input.settings.deviceId);
            requestConfig.setUuid(input.settings.uuid);
            requestConfig.setAdvertisingIdInfo(GoogleAdvertisingIdGetter.getRestrictedInstance()
                    .getAdvertisingInfo(context));

            return requestConfig;
        }

    }

    public static class RequestConfigInput {
        public final AppSettings settings;
        public final SessionConfig sessionConfig;

        public RequestConfigInput(AppSettings settings, SessionConfig sessionConfig) {
            this.settings = settings;
            this.sessionConfig = sessionConfig;
        }
    }
}
