package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.yandex.metrica.impl.RequestSender;
import com.yandex.metrica.impl.SendScheduler;
import com.yandex.metrica.impl.ServiceLocator;

/**
 * Decides when stored records are flushed and drives the send loop for one LocationRequest at a
 * time.
 */
class LocationRequestSender {

    @NonNull
    private final Context context;

    @Nullable
    private SessionConfig sessionConfig;

    @NonNull
    private AppSettings settings;
    @NonNull
    private RequestSender sender;
    @NonNull
    private LocationStorage locationStorage;

    @NonNull
    private StatusStorage statusStorage;

    @NonNull
    private TimeProvider timeProvider;
    @NonNull
    private LocationRequestFactory requestCreator;

    private boolean initialized = false;

    @NonNull
    private final SendScheduler sendScheduler;

    public LocationRequestSender(@NonNull Context context,
                                 @NonNull AppSettings appSettings,
                                 @Nullable SessionConfig sessionConfig,
                                 @NonNull LocationStorage locationStorage,
                                 @NonNull StatusStorage statusStorage) {
        this(
                context,
                appSettings,
                sessionConfig,
                new RequestSender(),
                locationStorage,
                statusStorage,
                new Clock(),
                new LocationRequestFactory(),
                ServiceLocator.getInstance().getSendScheduler()
        );
    }

    @VisibleForTesting
    LocationRequestSender(@NonNull Context context,
                                 @NonNull AppSettings appSettings,
                                 @Nullable SessionConfig sessionConfig,
                                 @NonNull RequestSender sender,
                                 @NonNull LocationStorage locationStorage,
                                 @NonNull StatusStorage statusStorage,
                                 @NonNull TimeProvider timeProvider,
                                 @NonNull LocationRequestFactory requestCreator,
                                 @NonNull SendScheduler sendScheduler) {
        this.context = context;
        this.sessionConfig = sessionConfig;
        this.settings = appSettings;
        this.sender = sender;
        this.locationStorage = locationStorage;
        this.statusStorage = statusStorage;
        this.timeProvider = timeProvider;
        this.requestCreator = requestCreator;
        this.sendScheduler = sendScheduler;
    }

    /**
     * Nothing is sent without a session config or before either storage reaches the flush
     * threshold or ages past flushInterval.
     */
    public void sendLocations() {
        boolean shouldSendLocations = hasEnoughData(locationStorage);
        boolean shouldSendNetworks = hasEnoughData(statusStorage);

        if (shouldSendLocations || shouldSendNetworks) {
            // The scheduler is started only once, the first time enough data is found.
            if (!initialized) {
                sendScheduler.start();
                initialized = true;
            }

            if (null != sessionConfig) {
                LocationRequest request = requestCreator.createLocationRequest(context, settings, sessionConfig);

                // hasPendingData already reads, parses and encrypts the batch.
                boolean shouldProcess = request.hasPendingData();

                if (shouldProcess) {

                    // When the policy refuses, the request is dropped and the stored records stay
                    // for a later call.
                    if (request.getRequestPolicy().canSend()) {
                        // Re-sends the same request while handleResponse returns false and the
                        // response is still ok. Interrupting the thread stops the loop.
                        while (!Thread.currentThread().isInterrupted() && shouldProcess) {
                            sender.send(request);
                            shouldProcess = !request.handleResponse() && request.isResponseOk();
                        }
                    }
                } else {
                    // Nothing could be sent, so read location records are cleared to avoid reading
                    // them again. Network records are kept.
                    request.deleteLastLocation();
                }
            }
        }
    }

    private boolean hasEnoughData(StorageItem storage) {
        // Example: with recordsCountToFlush 100 and flushInterval 60000, a storage flushes at 100
        // records, or when its last insert is more than 60000 ms old.
        return null != sessionConfig && (
                storage.getRecordsCount() >= sessionConfig.recordsCountToFlush
                        || timeProvider.currentTimeMillis() - storage.getLastInsertTime() > sessionConfig.flushInterval);
    }

    /**
     * Takes effect on the next sendLocations call.
     */
    public void updateSettings(@NonNull AppSettings appSettings, @Nullable SessionConfig sessionConfig) {
        this.settings = appSettings;
        this.sessionConfig = sessionConfig;
    }

}
