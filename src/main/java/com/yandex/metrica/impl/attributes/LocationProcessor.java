package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes each fix to a LocationProvider chosen by provider name and creates one on first sight.
 * All providers share a single LocationSaver.
 */
class LocationProcessor {

    @NonNull
    private Context context;

    @NonNull
    private LocationRequestSender requestSender;
    @NonNull
    private StatusHolder statusHolder;

    @NonNull
    private AppSettings settings;

    @Nullable
    private SessionConfig sessionConfig;

    /**
     * HashMap accepts a null key, so fixes without a provider name share one handler.
     */
    @NonNull
    private Map<String, LocationProvider> providerHandlers = new HashMap<String, LocationProvider>();

    @NonNull
    private LocationStorageFactory storageFactory;

    @NonNull
    private LocationReaderFactory readerFactory;

    @NonNull
    private LocationProviderFactory providerFactory;

    @Nullable
    private LocationSaver storage;
    @Nullable
    private LocationReader lastLocationReader;

    public LocationProcessor(@NonNull Context context,
                             @NonNull AppSettings appSettings,
                             @Nullable SessionConfig sessionConfig,
                             @NonNull LocationRequestSender requestSender,
                             @NonNull StatusHolder statusHolder) {
        this(context,
                appSettings,
                sessionConfig,
                new LocationStorageFactory(),
                new LocationReaderFactory(),
                new LocationProviderFactory(),
                requestSender,
                statusHolder
        );
    }

    @VisibleForTesting
    LocationProcessor(@NonNull Context context,
                             @NonNull AppSettings appSettings,
                             @Nullable SessionConfig sessionConfig,
                             @NonNull LocationStorageFactory storageFactory,
                             @NonNull LocationReaderFactory readerFactory,
                             @NonNull LocationProviderFactory providerFactory,
                             @NonNull LocationRequestSender requestSender,
                             @NonNull StatusHolder statusHolder) {
        this.context = context;
        this.settings = appSettings;
        this.sessionConfig = sessionConfig;

        this.storageFactory = storageFactory;
        this.readerFactory = readerFactory;
        this.providerFactory = providerFactory;
        this.requestSender = requestSender;
        this.statusHolder = statusHolder;
    }


    /**
     * The saver and reader are created lazily on the first fix, and getLastLocation returns null
     * until then.
     */
    public void processLocation(@NonNull Location location) {
        String providerName = location.getProvider();
        LocationProvider provider = providerHandlers.get(providerName);
        if (provider == null) {
            if (storage == null) {
                storage = storageFactory.createStorage(context, null);
            }
            if (lastLocationReader == null) {
                lastLocationReader = readerFactory.createReader(storage);
            }
            // A new provider receives only the session config. Settings reach it through
            // updateSettings on its later fixes.
            provider = providerFactory.createProvider(
                    providerName,
                    sessionConfig,
                    storage,
                    requestSender,
                    statusHolder
            );
            providerHandlers.put(providerName, provider);
        } else {
            // Settings are pushed before every fix, so values from updateConfig reach a provider
            // on its next location.
            provider.updateSettings(settings, sessionConfig);
        }
        provider.processLocation(location);
    }

    @Nullable
    public Location getLastLocation() {
        return lastLocationReader == null ? null : lastLocationReader.getLastLocation();
    }

    /**
     * Only stores the values. No provider changes until the next processLocation.
     */
    public void updateConfig(@NonNull AppSettings appSettings, @Nullable SessionConfig sessionConfig) {
        this.settings = appSettings;
        this.sessionConfig = sessionConfig;
    }

    /**
     * These factories let the test constructor inject substitutes.
     */
    public static class LocationStorageFactory {
        @NonNull
        public LocationSaver createStorage(@NonNull Context context, @Nullable RequestHolder requestHolder) {
            return new LocationSaver(context, requestHolder);
        }
    }

    public static class LocationReaderFactory {
        @NonNull
        public LocationReader createReader(RequestHolder storage) {
            return new LocationReader(storage);
        }
    }

    public static class LocationProviderFactory {
        @NonNull
        public LocationProvider createProvider(@Nullable String providerName,
                                                      @Nullable SessionConfig sessionConfig,
                                                      @NonNull LocationSaver locationStorage,
                                                      @NonNull LocationRequestSender requestSender,
                                                      @NonNull StatusHolder statusHolder) {
            return new LocationProvider(
                    providerName,
                    sessionConfig,
                    locationStorage,
                    requestSender,
                    statusHolder
            );
        }
    }
}
